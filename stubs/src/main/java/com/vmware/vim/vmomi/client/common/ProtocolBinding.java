/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.common;

/** Holds the session that every call of a client carries. */
public class ProtocolBinding {
   private volatile Session _session;

   public Session createSession(String cookie) {
      return new Session(cookie);
   }

   public void setSession(Session session) {
      _session = session;
   }

   public Session getSession() {
      return _session;
   }
}
