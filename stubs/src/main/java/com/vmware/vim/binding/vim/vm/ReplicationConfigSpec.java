/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim.vm;

/** A VM's replication settings; the plug-in hands them to its UI as JSON through the getters. */
public class ReplicationConfigSpec {
   public long generation;
   public String vmReplicationId;
   public String destination;
   public int port;
   public long rpo;
   public boolean quiesceGuestEnabled;
   public boolean paused;
   public boolean oppUpdatesEnabled;
   public boolean netCompressionEnabled;
   public boolean netEncryptionEnabled;

   public long getGeneration() {
      return generation;
   }

   public String getVmReplicationId() {
      return vmReplicationId;
   }

   public String getDestination() {
      return destination;
   }

   public int getPort() {
      return port;
   }

   public long getRpo() {
      return rpo;
   }

   public boolean isQuiesceGuestEnabled() {
      return quiesceGuestEnabled;
   }

   public boolean isPaused() {
      return paused;
   }

   public boolean isOppUpdatesEnabled() {
      return oppUpdatesEnabled;
   }

   public boolean isNetCompressionEnabled() {
      return netCompressionEnabled;
   }

   public boolean isNetEncryptionEnabled() {
      return netEncryptionEnabled;
   }
}
