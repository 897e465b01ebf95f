/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/** Turns an HTTP configuration into the TLS settings that a client's connections use. */
public interface HttpConfigurationCompiler {

   Compiled compile(HttpConfiguration config) throws GeneralSecurityException;

   class Compiled {
      public final SSLSocketFactory socketFactory;
      public final HostnameVerifier hostnameVerifier;

      public Compiled(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier) {
         this.socketFactory = socketFactory;
         this.hostnameVerifier = hostnameVerifier;
      }
   }
}
