/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vmodl;

/** Base of the faults that a server method answers with. */
public class MethodFault extends RuntimeException {
   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }
}
