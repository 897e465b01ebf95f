/*
 * Wraps one VMOMI client for one server and turns managed object references into typed proxy
 * stubs. The constructor checks its arguments, builds the HTTP and client configurations through
 * ClientUtils, and blocks until the shared VMODL context has loaded. It then attaches a session
 * built from a cookie, if one is given. createStub resolves each reference's class through that
 * context's type map while this class's loader is the context loader, and getServiceInstance uses
 * it for the configured service instance. close shuts the client down and only logs any failure.
 */
package com.vmware.draasclientplugin.vmomi;

import com.vmware.draasclientplugin.util.ClassLoaderUtil;
import com.vmware.draasclientplugin.vmomi.osgi.VmodlContextInitializer;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stub factory.
 */
public abstract class StubFactory<S extends ManagedObject> implements Closeable {

   private static final Log LOGGER = LogFactory.getLog(StubFactory.class);

   /**
    * Template for getServiceInstance; only its type and value are used there.
    */
   private final ManagedObjectReference _siRef;
   private final Client _vmomiClient;
   private final VmodlContextInitializer _vmodlInitializer;

   /**
    * Constructor.
    */
   StubFactory(String server,
               ThumbprintVerifier verifier,
               KeyStore store,
               String sessionCookie,
               VmodlContextInitializer vmodlInitializer,
               Class<? extends Annotation> version,
               ManagedObjectReference siRef)
         throws URISyntaxException {
      LOGGER.debug("Creating stub factory for server: " + server);

      // Only server, version, initializer and service reference are required; verifier, store and
      // sessionCookie are passed on even when null.
      if (server == null) {
         throw new IllegalArgumentException("server");
      }

      if (version == null) {
         throw new IllegalArgumentException("version");
      }

      if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlContextInitializer");
      }

      if (siRef == null) {
         throw new IllegalArgumentException("serviceInstance");
      }

      _vmodlInitializer = vmodlInitializer;
      _siRef = siRef;

      // Passing null here means these clients never use a proxy.
      HttpConfiguration httpConfig = ClientUtils.createHttpConfig(null, verifier, store);

      HttpClientConfiguration clientConfig = ClientUtils.createClientConfig(httpConfig);

      // new URI throws URISyntaxException for a malformed server string, and this call also blocks
      // until the VMODL context has finished loading.
      _vmomiClient = ClientUtils.createVmomiClient(new URI(server), version, clientConfig,
            vmodlInitializer);
      if (sessionCookie != null) {
         // The session is built from the cookie and set on the binding, so calls made through this
         // client carry that session.
         final Session s = _vmomiClient.getBinding().createSession(sessionCookie);
         _vmomiClient.getBinding().setSession(s);
      }
   }

   /**
    * Creates proxy object for requested MO.
    *
    * @param moRef MO reference.
    * @return stub.
    */
   public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
      // Use this class's loader as context class loader while the stub is created.
      ClassLoaderUtil.switchLoader(StubFactory.class.getClassLoader());

      try {
         // getType throws for a null or unregistered reference, and the finally block still
         // restores the previous loader.
         ManagedObjectType moType = ClientUtils.getType(moRef, getTypeMap());
         Class<T> moBackingClass = moType.getTypeClass();
         // The cast to T is unchecked, so a mismatch between T and the registered class surfaces
         // as a ClassCastException where the caller assigns the result.
         return (T)_vmomiClient.createStub(moBackingClass, moRef);
      } finally {
         ClassLoaderUtil.restoreLoader();
      }
   }

   /**
    * @return service instance proxy object.
    */
   public S getServiceInstance() {
      // A fresh reference is built from type and value with a null guid, so the guid held in
      // _siRef is not passed on and the stored reference itself never reaches the client.
      ManagedObjectReference copyRef =
            ClientUtils.createMoRef(_siRef.getType(), _siRef.getValue(), null);
      return createStub(copyRef);
   }

   @Override
   public void close() {
      try {
         // A failure of any Exception type is logged as a warning and not rethrown, so close does
         // not propagate shutdown exceptions.
         _vmomiClient.shutdown();
      } catch (Exception e) {
         LOGGER.warn("Vmomi client shutdown failed.", e);
      }
   }

   private VmodlTypeMap getTypeMap() {
      // Reads the type map from the shared initializer's context on each call, so it reflects
      // whatever that context holds once loading has completed.
      return _vmodlInitializer.getVmodlContext().getVmodlTypeMap();
   }
}
