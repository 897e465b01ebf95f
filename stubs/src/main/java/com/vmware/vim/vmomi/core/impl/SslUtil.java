/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslUtil {
   /**
    * @return the digest of the certificate's DER encoding as uppercase hex pairs joined by ':'.
    */
   public static String computeCertificateThumbprint(X509Certificate cert, String algorithm)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
      StringBuilder sb = new StringBuilder(digest.length * 3);
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b));
      }
      return sb.toString();
   }
}
