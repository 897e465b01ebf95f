/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.usersession;

/** One server that the user is logged in to. */
public class ServerInfo {
   public String serviceGuid;
   public String name;
   public String serviceUrl;
   public String sessionCookie;
   public String sessionKey;
   public String thumbprint;
}
