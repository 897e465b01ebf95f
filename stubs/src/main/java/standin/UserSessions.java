/*
 * Part of the host stand-in (the host client is not rebuilt): its UserSessionService. The user's
 * logins to VCs come from a JSON configuration file in the form of UserSession (clientId,
 * userName, serversInfo with serviceGuid, name, serviceUrl, sessionCookie, sessionKey,
 * thumbprint).
 */
package standin;

import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.IOException;

public class UserSessions implements UserSessionService {
   private final UserSession _session;
   private volatile long _lastPing;

   public UserSessions(String sessionFile) throws IOException {
      _session = VmomiServer.readJson(sessionFile, UserSession.class);
      _lastPing = System.currentTimeMillis();
   }

   @Override
   public UserSession getUserSession() {
      return _session;
   }

   /** Marks the session alive now. */
   @Override
   public void ping() {
      _lastPing = System.currentTimeMillis();
   }

   /** @return when the session was last marked alive, in milliseconds since the epoch. */
   public long getLastPing() {
      return _lastPing;
   }
}
