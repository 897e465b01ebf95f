/*
 * Builds stubs for a vCenter server described by a ServerInfo. The version10 VMODL context is
 * created and loaded once per class load. Each instance connects to the server's service URL,
 * checks the server by its thumbprint through the verifier, and attaches the given session cookie.
 */
package com.vmware.draasclientplugin.vmomi;

import com.vmware.draasclientplugin.model.Constants;
import com.vmware.draasclientplugin.util.ClassLoaderUtil;
import com.vmware.draasclientplugin.vmomi.osgi.VmodlContextInitializer;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.usersession.ServerInfo;

import java.lang.annotation.Annotation;
import java.net.URISyntaxException;

/**
 * VC stub factory.
 */
public class VcStubFactory extends StubFactory<ServiceInstance> {

   /**
    * Shared by all instances; it is loaded while this class's loader is the context loader, and
    * the previous loader is restored even on failure.
    */
   private static final VmodlContextInitializer VC_INIT;
   private static final Class<? extends Annotation> VERSION = version10.class;

   static {
      try {
         // Use this class's loader as context class loader while the VMODL
         // context is created and loaded.
         ClassLoaderUtil.switchLoader(VcStubFactory.class.getClassLoader());

         VC_INIT = new VmodlContextInitializer(
               VmodlContext.createContext(new String[0], false), VERSION);
         VC_INIT.load();
      } finally {
         ClassLoaderUtil.restoreLoader();
      }
   }

   /**
    * Constructor.
    */
   public VcStubFactory(final ServerInfo vcServerInfo)
         throws URISyntaxException {
      // A null vcServerInfo fails with a NullPointerException before StubFactory's own checks run.
      // No key store is passed. The service instance reference uses Constants.SERVICE_INSTANCE as
      // both type and value and carries the server guid.
      super(vcServerInfo.serviceUrl,
            ClientUtils.createVerifier(vcServerInfo.thumbprint),
            null,
            vcServerInfo.sessionCookie,
            VC_INIT,
            VERSION,
            ClientUtils.createMoRef(Constants.SERVICE_INSTANCE,
                        Constants.SERVICE_INSTANCE,
                        vcServerInfo.serviceGuid));
   }
}
