/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.option.OptionValue;

public class ConfigInfo {
   public FaultToleranceConfigInfo ftInfo;
   public ManagedByInfo managedBy;
   public OptionValue[] extraConfig;

   public FaultToleranceConfigInfo getFtInfo() {
      return ftInfo;
   }

   public ManagedByInfo getManagedBy() {
      return managedBy;
   }

   public OptionValue[] getExtraConfig() {
      return extraConfig;
   }
}
