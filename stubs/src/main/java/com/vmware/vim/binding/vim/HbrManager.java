/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface HbrManager extends ManagedObject {
   ReplicationConfigSpec retrieveReplicationConfig(ManagedObjectReference vm);
}
