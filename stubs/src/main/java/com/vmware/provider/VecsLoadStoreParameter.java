/*
 * Stand-in for the host's VECS key store provider (outside code that no registry serves): names the
 * VECS store that a "VKS" key store loads.
 */
package com.vmware.provider;

import java.security.KeyStore;

public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
   private final String _storeName;

   public VecsLoadStoreParameter(String storeName) {
      _storeName = storeName;
   }

   public String getStoreName() {
      return _storeName;
   }

   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
