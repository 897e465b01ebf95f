/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class ManagedObjectReference {
   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) o;
      return Objects.equals(type, other.type) && Objects.equals(value, other.value)
            && Objects.equals(serverGuid, other.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return type + ":" + value + (serverGuid == null ? "" : ":" + serverGuid);
   }
}
