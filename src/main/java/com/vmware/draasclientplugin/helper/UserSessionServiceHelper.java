/*
 * Finds, among the servers of the current user session, the entry whose service GUID matches the
 * given GUID, returning the first match or null. A missing session throws IllegalStateException
 * instead.
 */
package com.vmware.draasclientplugin.helper;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSessionServiceHelper {

   private static final Log LOGGER = LogFactory.getLog(UserSessionServiceHelper.class);

   public static ServerInfo getServerInfoObject(final String serverGuid, UserSessionService userSessionService) {
      LOGGER.debug("Looking for VC: " + serverGuid + " in user session logged in servers.");
      final UserSession userSession = userSessionService.getUserSession();
      if (userSession != null) {
         for (final ServerInfo sinfo : userSession.serversInfo) {
            // Case is ignored, so "ABC-1" matches "abc-1".
            if (sinfo.serviceGuid.equalsIgnoreCase(serverGuid)) {
               return sinfo;
            }
         }
      } else {
         throw new IllegalStateException("invalid.user.session");
      }
      LOGGER.warn("Could not find VC: " + serverGuid + " in user session logged in servers.");
      return null;
   }

}
