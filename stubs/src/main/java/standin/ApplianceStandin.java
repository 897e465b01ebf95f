/*
 * Stand-in for the recovery appliances' HTTPS endpoints that the plug-in probes (DR UI health, VR
 * health, /draas/isvmc, SRM reachability); the appliances are not rebuilt. Over HTTPS with its own
 * certificate, on each given loopback port, it answers each path (without its query) with the
 * status and body that its data file gives, and 404 for any other path.
 *
 * Data file: {"/path": {"status": 200, "body": "..."}, ...}
 * Usage: ApplianceStandin <port[,port...]> <key store> <key store password> <appliance.json>
 */
package standin;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplianceStandin implements Closeable {

   static class Answer {
      int status;
      String body;
   }

   private final List<HttpsServer> _servers = new ArrayList<>();
   private final Map<String, Answer> _answers;

   public static void main(String[] args) throws Exception {
      start(args[0], args[1], args[2], args[3]);
      System.out.println("Appliance stand-in on port(s) " + args[0]);
   }

   public static ApplianceStandin start(String ports, String keyStore, String password, String dataFile)
         throws IOException, GeneralSecurityException {
      Map<String, Answer> answers =
            VmomiServer.readJson(dataFile, new TypeToken<Map<String, Answer>>() { }.getType());
      ApplianceStandin appliance = new ApplianceStandin(answers);
      for (String port : ports.split(",")) {
         HttpsServer server = Tls.createServer(Integer.parseInt(port.trim()), keyStore, password);
         server.createContext("/", appliance::handle);
         server.start();
         appliance._servers.add(server);
      }
      return appliance;
   }

   private ApplianceStandin(Map<String, Answer> answers) {
      _answers = answers;
   }

   /** @return the port of the i-th server. */
   public int getPort(int i) {
      return _servers.get(i).getAddress().getPort();
   }

   private void handle(HttpExchange exchange) throws IOException {
      Answer answer = _answers.get(exchange.getRequestURI().getPath());
      byte[] body = (answer == null || answer.body == null ? "" : answer.body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(answer == null ? 404 : answer.status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   @Override
   public void close() {
      for (HttpsServer server : _servers) {
         server.stop(0);
      }
   }
}
