/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim.ext;

public class ManagedByInfo {
   public String extensionKey;
   public String type;

   public String getExtensionKey() {
      return extensionKey;
   }

   public String getType() {
      return type;
   }
}
