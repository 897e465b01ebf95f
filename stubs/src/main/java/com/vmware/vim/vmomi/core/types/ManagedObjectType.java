/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.types;

/** A managed object type: the interface that calls it. */
public class ManagedObjectType extends VmodlType {
   private final Class<?> _typeClass;

   ManagedObjectType(Class<?> typeClass) {
      _typeClass = typeClass;
   }

   @SuppressWarnings("unchecked")
   public <T> Class<T> getTypeClass() {
      return (Class<T>) _typeClass;
   }
}
