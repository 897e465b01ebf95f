/*
 * Turns a base64 certificate string into its SHA-256 thumbprint in three steps: decode the text,
 * parse the bytes as an X.509 certificate, then hash it through SslUtil. Bad base64 and
 * certificate bytes that cannot be parsed both come out as CertificateException, so callers have
 * one error type for malformed input.
 */
package com.vmware.draasclientplugin.ssl;

import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Certificate helpers for lookup service registrations.
 */
public class CertificateUtil {

   private static final String SHA256 = "SHA-256";

   /**
    * @param sslTrust a base64 DER certificate, as an endpoint's sslTrust holds it.
    * @return the certificate's SHA-256 thumbprint: uppercase hex pairs joined by ':'.
    */
   public static String getThumbprint(String sslTrust)
         throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException {
      byte[] der;
      try {
         // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
         // wrapped text decodes as well. A null sslTrust fails here with NullPointerException.
         der = Base64.getMimeDecoder().decode(sslTrust.getBytes("US-ASCII"));
      } catch (IllegalArgumentException e) {
         // Wraps the decoder's unchecked IllegalArgumentException so the failure matches the
         // checked exceptions the method declares.
         throw new CertificateException("SSL trust is not base64", e);
      }
      // The X.509 factory returns X509Certificate instances, which makes the cast hold; bytes it
      // cannot parse throw CertificateException from generateCertificate.
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
      return SslUtil.computeCertificateThumbprint(cert, SHA256);
   }
}
