package com.vmware.draasclientplugin.certificates;

import java.security.KeyStore;

/**
 * Interface that allows to get the keystore for SSL access.
 *
 */
public interface KeystoreService {

   /**
    * Gets the trusted key store
    *
    * @return the key store.
    */
   KeyStore getTrustedKeystore();
}
