/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.AllowFirstThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Decides whether a server certificate that the trust store does not validate is trusted, by its
 * thumbprint. ThumbprintTrustManager calls verify and, on MATCH, onSuccess on the same thread.
 */
public interface ThumbprintVerifier {

   enum Result {
      MATCH,
      MISMATCH
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain,
                  String thumbprint,
                  Result verifyResult,
                  boolean trustedChain,
                  boolean verifiedAssertions) throws SSLException;

   class Factory {
      /** @return a verifier that trusts the first thumbprint it sees and then only that one. */
      public static ThumbprintVerifier createAllowFirstThumbprintVerifier() {
         return new AllowFirstThumbprintVerifier();
      }
   }
}
