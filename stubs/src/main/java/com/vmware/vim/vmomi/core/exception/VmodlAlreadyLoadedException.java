/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.exception;

/** Thrown when a package is loaded into a context a second time. */
public class VmodlAlreadyLoadedException extends RuntimeException {
   public VmodlAlreadyLoadedException(String pkg) {
      super("Vmodl package already loaded: " + pkg);
   }
}
