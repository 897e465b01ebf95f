/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent {
   public ManagedObjectReference serviceRegistration;
}
