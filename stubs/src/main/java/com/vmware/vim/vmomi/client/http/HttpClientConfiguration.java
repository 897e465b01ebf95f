/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;

/** The HTTP configuration of a client and the compiler that turns it into TLS settings. */
public class HttpClientConfiguration {
   private HttpConfiguration _httpConfiguration;
   private HttpConfigurationCompiler _compiler = new HttpConfigurationCompilerImpl();

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   public HttpConfiguration getHttpConfiguration() {
      return _httpConfiguration;
   }

   public void setHttpConfigurationCompiler(HttpConfigurationCompiler compiler) {
      _compiler = compiler;
   }

   public HttpConfigurationCompiler getHttpConfigurationCompiler() {
      return _compiler;
   }
}
