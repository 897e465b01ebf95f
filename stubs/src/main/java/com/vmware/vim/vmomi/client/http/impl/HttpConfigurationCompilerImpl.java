/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfigurationCompiler;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Builds the TLS settings from the trust store that loadTrustStore answers and the configured
 * thumbprint verifier; thumbprints are handed to the verifier as SHA-1.
 */
public class HttpConfigurationCompilerImpl implements HttpConfigurationCompiler {
   private static final String THUMBPRINT_ALGORITHM = "SHA-1";

   @Override
   public Compiled compile(HttpConfiguration config) throws GeneralSecurityException {
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(
            loadTrustStore(config), config.getThumbprintVerifier(), THUMBPRINT_ALGORITHM);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { trustManager }, null);
      return new Compiled(context.getSocketFactory(), trustManager.new HostnameVerifier());
   }

   protected KeyStore loadTrustStore(HttpConfiguration config) {
      return config.getTrustStore();
   }
}
