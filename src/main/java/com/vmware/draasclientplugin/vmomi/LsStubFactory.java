/*
 * Builds stubs for the lookup service. A single VMODL context for the version2 bindings and a
 * fixed service instance reference are prepared once per class load. Every instance passes them to
 * StubFactory with no session cookie.
 */
package com.vmware.draasclientplugin.vmomi;

import com.vmware.draasclientplugin.model.Constants;
import com.vmware.draasclientplugin.util.ClassLoaderUtil;
import com.vmware.draasclientplugin.vmomi.osgi.VmodlContextInitializer;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.internal.version2;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.security.KeyStore;

/**
 * LS stub factory.
 */
public class LsStubFactory extends StubFactory<ServiceInstance> {

   private static final Class<? extends Annotation> VERSION = version2.class;

   /**
    * Shared by all instances; it is loaded once in the static block, and each constructor waits on
    * it through ClientUtils.
    */
   private static final VmodlContextInitializer LS_INIT;
   private static final ManagedObjectReference SERVICE_INSTANCE;

   static {
      try {
         // Use this class's loader as context class loader while the VMODL
         // context is created and loaded.
         ClassLoaderUtil.switchLoader(LsStubFactory.class.getClassLoader());

         // The context is created with an empty package array and handed to the initializer
         // together with the binding version.
         LS_INIT = new VmodlContextInitializer(
               VmodlContext.createContext(new String[0], false), VERSION);
         // The reference carries no server guid and is built before load is called, though it does
         // not depend on it.
         SERVICE_INSTANCE = ClientUtils
               .createMoRef(Constants.LS_SERVICE_INSTANCE_TYPE,
                            Constants.LS_SERVICE_INSTANCE, null);
         LS_INIT.load();
      } finally {
         // The previous context class loader is restored even if creation or loading throws; such
         // a throw fails class initialization with ExceptionInInitializerError.
         ClassLoaderUtil.restoreLoader();
      }
   }

   /**
    * Constructor.
    */
   public LsStubFactory(final String url,
                        final ThumbprintVerifier verifier,
                        final KeyStore keyStore)
         throws URISyntaxException {
      // A null session cookie means no session is attached; the verifier and key store are passed
      // on unchecked.
      super(url, verifier, keyStore, null, LS_INIT, VERSION, SERVICE_INSTANCE);
   }
}
