/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.types;

/** Looks up the types of a VMODL context by name. */
public interface VmodlTypeMap {
   /** @return the type registered under the name, or null. */
   VmodlType getVmodlType(String name);
}
