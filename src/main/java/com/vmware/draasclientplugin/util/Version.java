/*
 * Splits a version string into int parts once, in the constructor, so compareTo only walks arrays.
 * The one-argument constructor passes NO_BUILD. For example "8.8" and "8.8.0" have equal parts,
 * because the missing third part counts as 0, so only their builds decide the order.
 */
package com.vmware.draasclientplugin.util;

import java.util.Arrays;

/**
 * A dotted numeric version with an optional build number. Versions compare part by part
 * numerically, a missing part counting as 0, then by build; -1 means no build number.
 */
public class Version implements Comparable<Version> {

   private static final int NO_BUILD = -1;

   private final String _version;
   private final int[] _parts;
   private final int _build;

   public Version(String version) {
      this(version, NO_BUILD);
   }

   public Version(String version, int build) {
      if (version == null) {
         throw new IllegalArgumentException("version");
      }
      // The trimmed text is what toString prints, so surrounding spaces are dropped from the
      // output as well.
      _version = version.trim();
      _build = build;
      // Example: "8.8.0" gives [8, 8, 0]. An empty string splits into one empty part and gives
      // [0]. "8.8." drops the trailing empty part and gives [8, 8]. A part whose digits exceed the
      // int range makes Integer.parseInt throw NumberFormatException.
      _parts = Arrays.stream(_version.split("\\."))
            .mapToInt(Version::parsePart)
            .toArray();
   }

   /**
    * Reads the leading digits of a part, so "0a" counts as 0 and a part without digits as 0.
    */
   private static int parsePart(String part) {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
         end++;
      }
      return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
   }

   @Override
   public int compareTo(Version other) {
      int length = Math.max(_parts.length, other._parts.length);
      for (int i = 0; i < length; i++) {
         int result = Integer.compare(part(i), other.part(i));
         if (result != 0) {
            return result;
         }
      }
      // Reached only when all parts are equal. NO_BUILD is -1, so a version without a build sorts
      // before the same version with build 0 or higher.
      return Integer.compare(_build, other._build);
   }

   private int part(int i) {
      return i < _parts.length ? _parts[i] : 0;
   }

   @Override
   public String toString() {
      // Example: new Version("8.8.0", 12345) prints "8.8.0.12345", the form the discovery test
      // expects for the HMS version.
      return _build == NO_BUILD ? _version : _version + "." + _build;
   }
}
