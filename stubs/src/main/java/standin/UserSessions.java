/*
 * Part of the host stand-in (the host client is not rebuilt): its UserSessionService. The user's
 * logins to VCs come from a JSON configuration file in the form of UserSession (clientId,
 * userName, serversInfo with serviceGuid, name, serviceUrl, sessionCookie, sessionKey,
 * thumbprint).
 */
package standin;

import com.google.gson.Gson;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UserSessions implements UserSessionService {
   private final UserSession _session;
   private volatile long _lastPing;

   public UserSessions(String sessionFile) throws IOException {
      try (Reader reader = Files.newBufferedReader(Paths.get(sessionFile), StandardCharsets.UTF_8)) {
         _session = new Gson().fromJson(reader, UserSession.class);
      }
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
