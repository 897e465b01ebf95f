/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;

/** Connection settings of a VMOMI client. */
public class HttpConfiguration {
   private Proxy _proxy = Proxy.NO_PROXY;
   private ThumbprintVerifier _thumbprintVerifier;
   private KeyStore _trustStore;
   private int _maxConnections = 20;
   private int _maxConnectionsPerRoute = 20;
   private int _connectTimeoutMs;
   private int _timeoutMs;

   public static class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }

   public void setDefaultProxy(String host, int port, String scheme) {
      _proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port < 0 ? 80 : port));
   }

   public Proxy getDefaultProxy() {
      return _proxy;
   }

   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }

   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   public KeyStore getTrustStore() {
      return _trustStore;
   }

   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   public void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   /** A client talks to one server, so the smaller of the two limits applies. */
   public int getMaxConnections() {
      return Math.min(_maxConnections, _maxConnectionsPerRoute);
   }

   public void setConnectTimeoutMs(int connectTimeoutMs) {
      _connectTimeoutMs = connectTimeoutMs;
   }

   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   public int getTimeoutMs() {
      return _timeoutMs;
   }
}
