package com.vmware.draasclientplugin.ls;

import com.vmware.draasclientplugin.certificates.KeystoreService;
import com.vmware.draasclientplugin.configuration.DevelopmentModeConfiguration;
import com.vmware.draasclientplugin.vmomi.LsStubFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements VMOMI communication with the LookupService using LookupService VMOMI WSDLs.
 */
public class LookupLookupServiceConnection implements LookupServiceQuery<ServiceRegistration.Info> {

   private final DevelopmentModeConfiguration _config;
   private final ServiceRegistration _serviceRegistration;
   private final KeystoreService _keystoreService;
   private final LsStubFactory _lsService;

   /**
    * Initializes the configuration for querying through the VMOMI interface of the LookUpService.
    *
    * @param config the configuration providing the lookup service url.
    * @param keystoreService the service providing the trusted keystore.
    *
    * @throws GeneralSecurityException
    * @throws IOException
    * @throws ReflectiveOperationException
    * @throws URISyntaxException
    */
   public LookupLookupServiceConnection(DevelopmentModeConfiguration config, KeystoreService keystoreService)
      throws GeneralSecurityException, IOException, ReflectiveOperationException, URISyntaxException {

      _config = config;
      _keystoreService = keystoreService;
      // Must follow the two assignments above, since createLsService reads both fields.
      _lsService = createLsService();

      // The constructor contacts the lookup service at once, so connection or certificate failures
      // surface from construction; the registration stub is then reused by every query.
      ManagedObjectReference srMoref = _lsService.getServiceInstance().retrieveServiceContent().serviceRegistration;
      _serviceRegistration = _lsService.createStub(srMoref);
   }


   @Override
   public List<ServiceRegistration.Info> query(ServiceRegistration.ServiceType type) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();

      filter.setServiceType(type);

      ServiceRegistration.Info[] infos = _serviceRegistration.list(filter);

      // A null answer becomes an empty list; otherwise the list is a fixed-size view over the
      // returned array.
      return infos == null ? Collections.<ServiceRegistration.Info>emptyList() : Arrays.asList(infos);
   }

   private LsStubFactory createLsService() throws URISyntaxException {
      // Throws RuntimeException when the key store cannot be loaded, before any URL is resolved.
      KeyStore keyStore = _keystoreService.getTrustedKeystore();
      String lookupServiceUrl = _config.getLookupServiceUrl();

      return new LsStubFactory(lookupServiceUrl, null, keyStore);
   }
}
