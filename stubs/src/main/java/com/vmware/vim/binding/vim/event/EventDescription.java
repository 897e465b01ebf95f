/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim.event;

public class EventDescription {
   public EventDetail[] eventInfo;

   public EventDetail[] getEventInfo() {
      return eventInfo;
   }

   public static class EventDetail {
      public String key;
      public String fullFormat;

      public String getFullFormat() {
         return fullFormat;
      }
   }
}
