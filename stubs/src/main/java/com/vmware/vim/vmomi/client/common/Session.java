/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.common;

/** A server session, known by its cookie. */
public class Session {
   private final String _cookie;

   public Session(String cookie) {
      _cookie = cookie;
   }

   public String getCookie() {
      return _cookie;
   }
}
