/*
 * Builds URIs of the form "urn:vri:TYPE:ID", escaping the ID so that its colons cannot be confused
 * with the separator after TYPE. createUri checks both parts, passes the ID through
 * escapeUriComponent, and hands the joined text to java.net.URI.
 */
package com.vmware.draasclientplugin.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utility for creating resource URIs of the form:
 * <p/>
 * URI:  URN:VRI:&lt;TYPE&gt;:&lt;ID&gt;
 * Where
 * <ul>
 *  <li>URN :  is the URN protocol
 *  <li>VRI: is the vm resource identifies namespace.
 *  <li>TYPE: is the type of the resource that the URI identifies.
 *  <li>ID: is the resource identification data (e.g. primary key, assigned
 *      URI component, etc.)
 * </ul>
 * <p/>
 * The URI scheme uses the symbol ':' twice. The first usage separates the part of the URI that is used to identify the type of
 * the URI(urn:vri) from the resource type.
 * The second usage separates the resource type from the resource identification part(&lt;ID&gt;). The resource
 * identification component might contain one or more ':' characters. To cope with this, the utility
 * escapes all ':' characters that are a part of the resource identification component
 * with the pattern !_ and all '!' characters with the pattern !!
 */
public class DefaultUriSchemeUtil {

   /**
    * Common prefix for all vm resource identifiers. This prefix is used to
    * identify the namespace of the resource type.
    */
   static final String PREFIX = "urn:vri";
   /**
    * Separates the type from the resource identification data
    */
   private static final char TYPE_DELIMITER = ':';

   /**
    * Character used to escape ':' and '!' that are a part of the resource
    * identification component of the URI.
    */
   static final char ESCAPE_CHAR = '!';

   /**
    * Character that follows the escape character to represent an escaped ':'.
    */
   static final char ESCAPE_CHAR_FOR_DELIMITER = '_';

   /**
    * Creates URI that has the following form:
    * <pre>
    * urn:vri:TYPE:ID
    *  </pre>
    *
    * @param type type of the resource. Must not be null and must not be empty
    * @param id   abstract ID of the resource. Must not be null and must not be
    *             empty.
    * @return URI The created URI
    * @throws IllegalArgumentException in case code specifies invalid URI or the
    *                                  passed arguments are null or empty.
    */
   public static URI createUri(String type, String id) {

      // These checks run before escaping, so an empty ID is rejected here rather than returned
      // unchanged by escapeUriComponent.
      if (type == null || type.length() == 0) {
         throw new IllegalArgumentException(
               "The type of the resource that the URI identifies should be specified!");
      }

      if (id == null || id.length() == 0) {
         throw new IllegalArgumentException(
               "The resource identification part of the URI should be specified!");
      }

      // Only the ID is escaped; the type is used as given, so a colon inside it would read as one
      // more separator.
      id = escapeUriComponent(id);

      try {
         // The three-argument URI constructor joins scheme, ':' and the scheme-specific part, so
         // type "vm" with ID "a:b" yields "urn:vri:vm:a!_b"; a syntax failure becomes
         // IllegalArgumentException.
         return new URI(PREFIX, type + TYPE_DELIMITER + id,
               null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Escape all ':' and '!' characters in the 'str' using our escape scheme.
    *
    * @param str to be escaped.
    * @return the escaped string, or 'str' if nothing needs escaping.
    */
   static String escapeUriComponent(final String str) {

      // Null or empty input comes back unchanged.
      if (str == null || str.length() == 0) {
         return str;
      }

      if ((str.indexOf(ESCAPE_CHAR) < 0) && (str.indexOf(TYPE_DELIMITER) < 0)) {
         // There is no character that needs escaping in the 'str'.
         return str;
      }

      int len = str.length();
      // Ten spare characters cover a few escapes, and the builder grows if more are needed.
      StringBuilder sb = new StringBuilder(len + 10);

      for (int i = 0; i < len; i++) {
         char ch = str.charAt(i);
         // Escaping '!' as well keeps decoding unambiguous: "!_" in the output always stands for
         // ':', since a literal "!_" becomes "!!_". For example, "a:b!c" becomes "a!_b!!c".
         if (ch == TYPE_DELIMITER) {
            sb.append(ESCAPE_CHAR);
            sb.append(ESCAPE_CHAR_FOR_DELIMITER);
         } else if (ch == ESCAPE_CHAR) {
            sb.append(ESCAPE_CHAR);
            sb.append(ESCAPE_CHAR);
         } else {
            sb.append(ch);
         }
      }

      return sb.toString();
   }
}
