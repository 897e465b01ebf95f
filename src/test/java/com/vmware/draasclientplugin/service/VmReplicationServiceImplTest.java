/*
 * Checks VmReplicationService, fetched again as a bean on each call, against fixed VMs on vc-1:
 * which of them yield a replication config and which are eligible for replication.
 */
package com.vmware.draasclientplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.draasclientplugin.Standins;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.Test;

/** The replication rules that getRepConfig and the VM properties rest on, against the VC stand-in. */
public class VmReplicationServiceImplTest {

   private static VmReplicationService service() throws Exception {
      return Standins.bean(VmReplicationService.class);
   }

   /**
    * Builds a VirtualMachine reference on vc-1; getReplicationConfig is called both with this form
    * and with a URN string.
    */
   private static ManagedObjectReference vm(String value) {
      return new ManagedObjectReference("VirtualMachine", value, "vc-1");
   }

   @Test
   public void noSpecWithoutPrivilegeOrReplication() throws Exception {
      assertEquals("GID-1", service().getReplicationConfig("urn:vmomi:VirtualMachine:vm-1:vc-1").getVmReplicationId());
      // vm-3 is replicated, but the session holds no privilege on it.
      assertNull(service().getReplicationConfig(vm("vm-3")));
      // vm-2, which the data-access test also reports as not replicated, gives null, and so does
      // the unknown vm-invalid, rather than an exception.
      assertNull(service().getReplicationConfig(vm("vm-2")));
      assertNull(service().getReplicationConfig(vm("vm-invalid")));
      assertFalse(service().isEncrypted("urn:vmomi:VirtualMachine:vm-2:vc-1"));
   }

   @Test
   public void ftSecondaryPlaceholderAndEamAgentVmsAreNotEligible() throws Exception {
      assertTrue(service().isReplicationEligible(vm("vm-1")));
      assertFalse(service().isReplicationEligible(vm("vm-ft")));
      assertFalse(service().isReplicationEligible(vm("vm-placeholder")));
      assertFalse(service().isReplicationEligible(vm("vm-eam")));
   }
}
