/*
 * Builds the VMOMI client stack in steps. createHttpConfig fills an HTTP configuration with an
 * optional proxy, a thumbprint verifier, a trust store, pool limits and the timeouts from
 * ConnectionParams. createClientConfig wraps that configuration and installs a compiler that hands
 * back the same trust store. createVmomiClient blocks until the VMODL context has loaded and then
 * creates the client against that context. getType and createMoRef build and resolve managed
 * object references for stub creation, and each step consumes the result of the step before it.
 */
package com.vmware.draasclientplugin.vmomi;

import com.vmware.draasclientplugin.ssl.VlsiThumbprintVerifier;
import com.vmware.draasclientplugin.util.Exceptions;
import com.vmware.draasclientplugin.vmomi.osgi.VmodlContextInitializer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

/**
 * Responsible for constructing VMOMI client.
 */
class ClientUtils {

   /**
    * Connection pool limits.
    */
   private static final int MAX_CONNECTIONS = 20;
   /**
    * Both limits are 20, so a single route may take the whole connection pool.
    */
   private static final int MAX_CONNECTIONS_PER_ROUTE = 20;

   /**
    * Private impl to override trust store.
    */
   private static class Compiler extends HttpConfigurationCompilerImpl {

      /**
       * The key store handed to the HTTP layer in place of whatever the configuration would load
       * itself.
       */
      private final KeyStore _trustStore;

      Compiler(KeyStore trustStore) {
         _trustStore = trustStore;
      }

      /**
       * Returns the store given at construction and ignores config, so the store set in
       * createHttpConfig is the one in effect.
       */
      protected KeyStore loadTrustStore(HttpConfiguration config) {
         return _trustStore;
      }
   }

   /**
    * Wraps the thumbprint in a VlsiThumbprintVerifier; neither null nor its format is checked
    * here.
    */
   public static ThumbprintVerifier createVerifier(String thumbprint) {
      return new VlsiThumbprintVerifier(thumbprint);
   }

   public static HttpConfiguration createHttpConfig(URI proxy,
                                                    ThumbprintVerifier verifier,
                                                    KeyStore keyStore) {
      HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();

      // A null proxy leaves the default proxy unset; otherwise host, port and scheme come from the
      // URI, and a URI without an explicit port gives -1 from getPort.
      if (proxy != null) {
         httpConfig.setDefaultProxy(proxy.getHost(),
                                    proxy.getPort(),
                                    proxy.getScheme());
      }

      httpConfig.setThumbprintVerifier(verifier);
      httpConfig.setTrustStore(keyStore);
      httpConfig.setMaxConnections(MAX_CONNECTIONS);
      httpConfig.setDefaultMaxConnectionsPerRoute(MAX_CONNECTIONS_PER_ROUTE);
      // Both timeouts are in milliseconds and are never below 20000 for connect and 30000 for
      // read, because ConnectionParams clamps them.
      httpConfig.setConnectTimeoutMs(ConnectionParams.getConnectTimeout());
      httpConfig.setTimeoutMs(ConnectionParams.getSocketTimeout());

      return httpConfig;
   }

   public static HttpClientConfiguration
   createClientConfig(HttpConfiguration httpConfig) {
      HttpClientConfiguration clientConfig =
            HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(httpConfig);
      // The compiler receives the trust store read back from httpConfig, so the store must already
      // be set on httpConfig before this call.
      clientConfig.setHttpConfigurationCompiler(new Compiler(httpConfig.getTrustStore()));
      return clientConfig;
   }

   public static Client createVmomiClient(URI server,
                                          Class<? extends Annotation> vmodlVersion,
                                          HttpClientConfiguration clientConfig,
                                          VmodlContextInitializer vmodlInitializer) {
      // Checked before waiting, because waitToComplete would otherwise fail with a
      // NullPointerException.
      if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlInitializer");
      }

      // Blocks the calling thread until the VMODL context has loaded; a load failure or an
      // interrupt becomes a runtime exception, and no client is created.
      waitToComplete(vmodlInitializer);

      return Client.Factory.createClient(server,
                                         vmodlVersion,
                                         vmodlInitializer.getVmodlContext(),
                                         clientConfig);
   }

   public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      // A null reference, or one without a type name, is rejected before any lookup.
      if (ref == null || ref.getType() == null) {
         throw new IllegalArgumentException("ref");
      }

      VmodlType vmodlType = typeMap.getVmodlType(ref.getType());
      // instanceof is also false for a null lookup result, so an unknown type name and a type that
      // is not a managed object both end in this RuntimeException.
      if (!(vmodlType instanceof ManagedObjectType)) {
         throw new RuntimeException("No class registered for " + ref);
      }
      return (ManagedObjectType)vmodlType;
   }

   public static ManagedObjectReference createMoRef(String type, String value, String guid) {
      return new ManagedObjectReference(type, value, guid);
   }

   private static VmodlContext waitToComplete(VmodlContextInitializer loader) {
      try {
         // createVmomiClient discards the returned context and reads it again from the
         // initializer.
         loader.waitToComplete();
         return loader.getVmodlContext();
      } catch (VmodlContextInitializer.VmodlContextInitException e) {
         throw Exceptions.getRuntimeException(e);
      } catch (InterruptedException e) {
         // Restores the interrupt flag that catching InterruptedException cleared, so code further
         // up can still see that the thread was interrupted.
         Thread.currentThread().interrupt();
         throw Exceptions.getRuntimeException(e);
      }
   }
}
