/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.usersession;

/** The user's host session and the servers it is logged in to. */
public class UserSession {
   public String clientId;
   public String userName;
   public ServerInfo[] serversInfo;
}
