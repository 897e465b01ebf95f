/*
 * Stand-in for the host's VECS key store provider (outside code that no registry serves). The
 * certificate store service is not rebuilt: key store type "VKS" reads the certificates of a store
 * from the PEM file that the system property vecs.store.<store name> names (the host stand-in sets
 * it from its configuration). The host registers the provider with java.security.Security.
 */
package com.vmware.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;

public class VecsProvider extends Provider {
   public static final String STORE_FILE_PROPERTY_PREFIX = "vecs.store.";

   public VecsProvider() {
      super("VECS", 1.0, "VECS key store stand-in");
      put("KeyStore.VKS", VecsKeyStore.class.getName());
   }

   /** A VECS store held in memory once loaded. */
   public static class VecsKeyStore extends KeyStoreSpi {
      private final KeyStore _store;

      public VecsKeyStore() throws KeyStoreException {
         _store = KeyStore.getInstance(KeyStore.getDefaultType());
      }

      @Override
      public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
         if (!(param instanceof VecsLoadStoreParameter)) {
            throw new IllegalArgumentException("A VecsLoadStoreParameter is required");
         }
         String storeName = ((VecsLoadStoreParameter) param).getStoreName();
         String file = System.getProperty(STORE_FILE_PROPERTY_PREFIX + storeName);
         if (file == null) {
            throw new IOException("No VECS store " + storeName);
         }
         engineLoad(null, null);
         try (InputStream in = new FileInputStream(file)) {
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
               _store.setCertificateEntry(storeName + "-" + i++, cert);
            }
         } catch (KeyStoreException e) {
            throw new IOException(e);
         }
      }

      @Override
      public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
         // Ignores the stream and password and always resets the store to empty, unlike
         // KeyStoreSpi.engineLoad, which loads entries from the given stream; the other overload
         // calls this first, so each load starts empty.
         _store.load(null, null);
      }

      @Override
      public void engineStore(OutputStream stream, char[] password) {
         // Always refuses, where KeyStoreSpi.engineStore writes the store to the stream.
         throw new UnsupportedOperationException("VECS stores are read only here");
      }

      @Override
      public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
         try {
            return _store.getKey(alias, password);
         } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public Certificate[] engineGetCertificateChain(String alias) {
         return call(() -> _store.getCertificateChain(alias));
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         return call(() -> _store.getCertificate(alias));
      }

      @Override
      public Date engineGetCreationDate(String alias) {
         return call(() -> _store.getCreationDate(alias));
      }

      @Override
      public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
         _store.setKeyEntry(alias, key, password, chain);
      }

      @Override
      public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
         _store.setKeyEntry(alias, key, chain);
      }

      @Override
      public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
         _store.setCertificateEntry(alias, cert);
      }

      @Override
      public void engineDeleteEntry(String alias) throws KeyStoreException {
         _store.deleteEntry(alias);
      }

      @Override
      public Enumeration<String> engineAliases() {
         return call(_store::aliases);
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return call(() -> _store.containsAlias(alias));
      }

      @Override
      public int engineSize() {
         return call(_store::size);
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return call(() -> _store.isKeyEntry(alias));
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         return call(() -> _store.isCertificateEntry(alias));
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         return call(() -> _store.getCertificateAlias(cert));
      }

      private interface StoreCall<T> {
         T run() throws KeyStoreException;
      }

      private static <T> T call(StoreCall<T> call) {
         try {
            return call.run();
         } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
         }
      }
   }
}
