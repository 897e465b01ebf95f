/*
 * Checks a server certificate against one expected thumbprint, both during the TLS handshake and
 * as a hostname verifier. The constructor decides from the thumbprint's format whether SHA-256 or
 * SHA-1 is used when recomputing it. verify compares the reported thumbprint and stores the
 * outcome per thread; onSuccess must follow on the same thread, clears that value and recomputes
 * the leaf thumbprint only when needed. verifyCert is the shared recomputation used by onSuccess
 * and by the hostname check.
 */
package com.vmware.draasclientplugin.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Verifies that the received certificate has the specified thumbprint.
 */
public class VlsiThumbprintVerifier implements ThumbprintVerifier, HostnameVerifier {
   private static final ThreadLocal<Boolean> VERIFIED =
         new ThreadLocal<Boolean>();
   private static final Pattern SHA256_PATTERN =
         Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}");
   private static final String SHA256 = "SHA-256";
   private static final String SHA1 = "SHA-1";

   private final String _thumbprint;
   /**
    * True only for 95-character, colon-separated upper-case hex pairs; any other expected value is
    * compared against a SHA-1 computation.
    */
   private final boolean _isSHA256;

   /**
    * Constructor
    *
    * @param thumbprint The expected certificate thumbprint.
    */
   public VlsiThumbprintVerifier(String thumbprint) {
      if (thumbprint == null) {
         throw new IllegalArgumentException("thumbprint");
      }
      _thumbprint = thumbprint;
      _isSHA256 = _thumbprint.length() == 95 &&
            SHA256_PATTERN.matcher(thumbprint).matches();
   }

   @Override
   public Result verify(String thumbprint) {
      boolean verified = _thumbprint.equals(thumbprint);
      // An unknown thumbprint is only let through when the expected one is
      // SHA-256; it is then checked again in onSuccess.
      if (verified || _isSHA256) {
         // Only a MATCH leaves a value for onSuccess to read; after MISMATCH nothing is stored.
         VERIFIED.set(verified);
         return Result.MATCH;
      }
      return Result.MISMATCH;
   }

   @Override
   public boolean verify(String s, SSLSession session) {
      try {
         Certificate[] certificates = session.getPeerCertificates();
         verifyCert((X509Certificate)certificates[0]);
         return true;
      } catch (SSLException e) {
         return false;
      }
   }

   @Override
   public void onSuccess(X509Certificate[] chain,
                         String thumbprint,
                         Result verifyResult,
                         boolean trustedChain,
                         boolean verifiedAssertions)
         throws SSLException {
      Boolean verified = VERIFIED.get();
      // Removing the value first means no stale flag survives a failing call on this thread.
      VERIFIED.remove();
      if (verified == null) {
         throw new IllegalStateException("Not verified.");
      }
      // Skip the check if the thumbprint already matched or the chain is
      // trusted and its assertions are verified.
      if (verified || trustedChain && verifiedAssertions) {
         return;
      }
      if (chain == null || chain.length == 0) {
         throw new IllegalArgumentException("chain");
      }

      // Verify only the leaf certificate.
      verifyCert(chain[0]);
   }

   private void verifyCert(final X509Certificate cert)
         throws SSLException {
      String thumbprint;
      try {
         thumbprint = SslUtil.computeCertificateThumbprint(cert,
               _isSHA256 ?
                     SHA256 :
                     SHA1);
      } catch (CertificateEncodingException e) {
         throw new SSLException(e);
      } catch (NoSuchAlgorithmException e) {
         throw new SSLException(e);
      }
      // Exact string comparison, so the expected thumbprint must use the same letter case and
      // separators as the computed one.
      if (!_thumbprint.equals(thumbprint)) {
         throw new SSLException("Certificate thumbprint mismatch.");
      }
   }
}
