/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

/** Trusts the first thumbprint it sees, then only that one. */
public class AllowFirstThumbprintVerifier implements ThumbprintVerifier {
   private final AtomicReference<String> _first = new AtomicReference<>();

   @Override
   public Result verify(String thumbprint) {
      _first.compareAndSet(null, thumbprint);
      return _first.get().equalsIgnoreCase(thumbprint) ? Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
                         boolean trustedChain, boolean verifiedAssertions) {
   }
}
