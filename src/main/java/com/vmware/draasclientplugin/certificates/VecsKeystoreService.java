/*
 * Supplies the trusted-roots KeyStore, choosing between a file on disk and a provider-backed store
 * based on the development-mode configuration. getTrustedKeystore asks the configuration whether
 * development mode is on. If it is, the keystore path and password are read from that same
 * configuration and loaded as the JVM default keystore type. Otherwise the store is loaded through
 * a load-parameter class found by reflection. Checked failures from either path are logged and
 * rethrown as RuntimeException.
 */
package com.vmware.draasclientplugin.certificates;

import com.vmware.draasclientplugin.configuration.DevelopmentModeConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keystore service that reads VECS key store.
 */
public class VecsKeystoreService implements KeystoreService {

   private static final Log LOGGER = LogFactory.getLog(VecsKeystoreService.class);

   /**
    * Type name passed to KeyStore.getInstance; if no installed provider offers it, getInstance
    * throws KeyStoreException, which getTrustedKeystore wraps.
    */
   private static final String KEYSTORE_VECS = "VKS";

   /**
    * Resolved by name at run time, so the class need not be present at compile time; if it is
    * absent, Class.forName throws ClassNotFoundException.
    */
   private static final String VECS_LOADSTORE_PARAM_CLASS = "com.vmware.provider.VecsLoadStoreParameter";

   private final DevelopmentModeConfiguration _config;

   /**
    * Initializes the VecsKeystoreService.
    *
    * @param config the configuration telling whether a local keystore is used.
    */
   public VecsKeystoreService(DevelopmentModeConfiguration config) {
      _config = config;
   }

   /**
    * Gets the key store.
    *
    * @return the key store.
    */
   @Override
   public KeyStore getTrustedKeystore() {
      try {
         KeyStore keyStore;

         // Lower environment for testing and development of new features
         if (_config.inDevelopmentMode()) {
            // Path and password are only requested in this branch because the configuration throws
            // when they are read outside development mode.
            keyStore = loadLocalKeyStore(_config.getKeystorePath(),
                                         _config.getKeystorePassword());
         }
         else {
            keyStore = loadVecsKeyStore();
         }

         return keyStore;
      }
      catch (GeneralSecurityException | IOException | ReflectiveOperationException e) {
         // The cause is kept in both the log entry and the unchecked exception, so the underlying
         // security, I/O or reflection error stays visible.
         LOGGER.error("Unable to load trusted roots keystore", e);

         throw new RuntimeException("Unable to load trusted roots keystore", e);
      }
   }

   private KeyStore loadVecsKeyStore() throws GeneralSecurityException, IOException, ReflectiveOperationException {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_VECS);

      // The class must have a public constructor taking a single String; the resulting object is
      // cast to LoadStoreParameter and handed to load.
      Class<?> vecsClass = Class.forName(VECS_LOADSTORE_PARAM_CLASS);
      Constructor<?> constructor = vecsClass.getConstructor(String.class);
      KeyStore.LoadStoreParameter param =
         (KeyStore.LoadStoreParameter) constructor.newInstance("TRUSTED_ROOTS");
      keyStore.load(param);

      return keyStore;
   }

   /**
    * Package-private rather than private, so code in the same package can load any keystore file
    * directly.
    */
   KeyStore loadLocalKeyStore(String path, String password)
      throws GeneralSecurityException, IOException {

      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // try-with-resources closes the stream even when load throws.
      try (FileInputStream inputStream = new FileInputStream(path)) {
         // A null password is passed on as a null char array rather than being dereferenced.
         char[] passwordArray = password != null ? password.toCharArray() : null;

         keyStore.load(inputStream, passwordArray);
      }

      return keyStore;
   }
}
