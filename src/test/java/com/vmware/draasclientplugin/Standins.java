/*
 * Starts one HostStandin per JVM on first use and hands it to every test. host() creates a temp
 * directory and keys, reserves three free ports, fills the example data files, writes
 * host.properties, clears development mode and starts the host. Later calls return the same
 * instance. keys, bean and the HTTP helpers all go through host(), so any of them triggers
 * startup. post and get send form or query requests to the host's port and turn the JSON body into
 * an Answer whatever the status.
 */
package com.vmware.draasclientplugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.HostStandin;

/**
 * Test helper: the host stand-in loading the plug-in through its own wiring, with the lookup
 * service, VC and appliance stand-ins on loopback, started once for all tests. The appliance
 * answers on a free port and on 443 (isCloud's fixed port).
 */
public final class Standins {
   /**
    * The three fields are written only inside the synchronized host(); keys() reads _keys only
    * after host() has returned.
    */
   private static HostStandin _host;
   private static StandinKeys _keys;
   private static int _appliancePort;

   /**
    * Synchronized so that test classes running at the same time still start only one host.
    */
   public static synchronized HostStandin host() throws Exception {
      if (_host == null) {
         Path dir = Files.createTempDirectory("standins");
         _keys = StandinKeys.create(dir, "standin");
         // Each call binds port 0 so the OS picks an unused port, then releases it for the server
         // to bind later.
         int lsPort = freePort();
         int vcPort = freePort();
         _appliancePort = freePort();
         _keys.fill("ls.json", dir.resolve("ls.json"), "https://127.0.0.1:9443", appliance(""));
         _keys.fill("vc.json", dir.resolve("vc.json"));
         _keys.fill("appliance.json", dir.resolve("appliance.json"));
         // user-session.json names its VC at port 8443; the rewrite points it at the VC server's
         // port.
         _keys.fill("user-session.json", dir.resolve("user-session.json"),
                    "127.0.0.1:8443", "127.0.0.1:" + vcPort);
         // host.port=0 lets the host choose its own port, which request reads back through
         // getPort. The appliance listens on both its free port and 443.
         Files.write(dir.resolve("host.properties"), String.join("\n",
               "host.port=0",
               "user.session=user-session.json",
               "platform.ls.url=https://127.0.0.1:" + lsPort + "/lookupservice/sdk",
               "vecs.TRUSTED_ROOTS=" + _keys.pem(dir.resolve("roots.pem")),
               "tls.keystore=" + _keys.keyStore,
               "tls.password=" + StandinKeys.PASSWORD,
               "ls.port=" + lsPort, "ls.data=ls.json",
               "vc.port=" + vcPort, "vc.data=vc.json",
               "appliance.ports=" + _appliancePort + ",443", "appliance.data=appliance.json")
               .getBytes(StandardCharsets.UTF_8));
         // Deletes any webclient.properties left by an earlier test before the host starts.
         StandinKeys.developmentMode(null, null);
         _host = HostStandin.start(dir.resolve("host.properties"));
      }
      return _host;
   }

   public static StandinKeys keys() throws Exception {
      host();
      return _keys;
   }

   /** @return the URL of a path on the appliance stand-in's free port. */
   public static String appliance(String path) {
      // Returns a URL with port 0 until host() has run; tests call keys() or post first, so their
      // expected values carry the real port.
      return "https://127.0.0.1:" + _appliancePort + path;
   }

   public static <T> T bean(Class<T> type) throws Exception {
      // Starts the host if needed, then returns the bean of that type from the plug-in's context.
      return host().getPluginContext().getBean(type);
   }

   private static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /** An answer of the host: HTTP status, Cache-Control header and JSON body. */
   public static final class Answer {
      public final int status;
      public final String cacheControl;
      public final JsonObject json;

      Answer(int status, String cacheControl, JsonObject json) {
         this.status = status;
         this.cacheControl = cacheControl;
         this.json = json;
      }
   }

   /** POSTs form parameters (name, value, ...) to a path of the host, as the plug-in's UI does. */
   public static Answer post(String path, String... params) throws Exception {
      StringBuilder form = new StringBuilder();
      // Params come as name and value pairs, and only the values are URL-encoded. Example:
      // post(path, "vcGuid", " ") sends "vcGuid=+".
      for (int i = 0; i < params.length; i += 2) {
         form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
               .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
      }
      return request("POST", path, form.toString());
   }

   /** GETs a path with its query from the host. */
   public static Answer get(String pathAndQuery) throws Exception {
      return request("GET", pathAndQuery, null);
   }

   private static Answer request(String method, String path, String form) throws Exception {
      // Plain HTTP on loopback to the port the host chose; the path must start with '/'.
      HttpURLConnection connection = (HttpURLConnection)
            new URL("http://127.0.0.1:" + host().getPort() + path).openConnection();
      connection.setRequestMethod(method);
      if (form != null) {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
         }
      }
      int status = connection.getResponseCode();
      // HttpURLConnection throws from getInputStream when the status is 400 or higher, so error
      // bodies are read from the error stream. Either body must be a JSON object or parsing fails.
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
         String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         // getHeaderField returns null when the header is absent, so cacheControl is null then.
         return new Answer(status, connection.getHeaderField("Cache-Control"),
                           JsonParser.parseString(body).getAsJsonObject());
      }
   }
}
