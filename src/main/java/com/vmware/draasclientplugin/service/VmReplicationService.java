/*
 * Contract for reading a VM's replication configuration, by id string or by managed object
 * reference, and for checking whether a VM is encrypted or eligible for replication.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URISyntaxException;

public interface VmReplicationService {

   ReplicationConfigSpec getReplicationConfig(String vmId) throws Exception;
   /**
    * DrPropertyProviderAdapterImpl treats a null result from this overload as the VM not being
    * replicated.
    */
   ReplicationConfigSpec getReplicationConfig(ManagedObjectReference vmRef)
      throws URISyntaxException;
   boolean isEncrypted(String vmId) throws URISyntaxException;
   boolean isReplicationEligible(ManagedObjectReference moRef) throws URISyntaxException;
}
