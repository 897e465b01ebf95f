/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Trusts only the thumbprints it is given (compared ignoring case). */
public class AllowKnownThumbprintVerifier implements ThumbprintVerifier {
   private final Set<String> _known = new HashSet<>();

   public AllowKnownThumbprintVerifier(String[] thumbprints) {
      for (String thumbprint : thumbprints) {
         if (thumbprint != null) {
            _known.add(thumbprint.toUpperCase(Locale.ROOT));
         }
      }
   }

   @Override
   public Result verify(String thumbprint) {
      return thumbprint != null && _known.contains(thumbprint.toUpperCase(Locale.ROOT))
            ? Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
                         boolean trustedChain, boolean verifiedAssertions) {
   }
}
