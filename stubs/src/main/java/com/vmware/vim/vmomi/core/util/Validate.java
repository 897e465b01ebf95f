/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.util;

public class Validate {
   /** @throws IllegalArgumentException with the message when the object is null. */
   public static void notNull(String message, Object object) {
      if (object == null) {
         throw new IllegalArgumentException(message);
      }
   }
}
