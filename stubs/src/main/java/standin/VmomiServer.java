/*
 * Part of the stand-in servers (not plug-in code): the server side of the VMOMI client replacement
 * in stubs/. It answers the JSON calls that JsonClient sends by invoking the managed object
 * registered under the call's moref (type and value) and sending back the result or the fault.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.JsonClient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Starts serving HTTPS when constructed and replies with status 200 whether a call succeeds or
 * faults. A call goes to the first public method of the registered interface, in getMethods order,
 * whose name and argument count match; Gson decodes the arguments to that method's generic
 * parameter types. A session cookie the predicate rejects, an unknown moref and an unmatched
 * method become NotAuthenticated, ManagedObjectNotFound and MethodNotFound faults, and runtime
 * exceptions such as malformed JSON become faults too.
 */
public class VmomiServer implements Closeable {
   private static final Gson GSON = new Gson();

   private final HttpsServer _server;
   private final Predicate<String> _sessions;
   private final Map<String, Target> _targets = new ConcurrentHashMap<>();

   private static class Target {
      final Class<?> iface;
      final Object impl;

      Target(Class<?> iface, Object impl) {
         this.iface = iface;
         this.impl = impl;
      }
   }

   /**
    * @param sessions accepts the session cookies that may call; null lets every call through.
    */
   public VmomiServer(int port, String keyStorePath, String password, Predicate<String> sessions)
         throws IOException, GeneralSecurityException {
      _sessions = sessions;
      _server = Tls.createServer(port, keyStorePath, password);
      _server.createContext("/", this::handle);
      _server.start();
   }

   /** @return the JSON data file read as the type. */
   static <T> T readJson(String file, Type type) throws IOException {
      try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
         return GSON.fromJson(reader, type);
      }
   }

   public <T> void register(String type, String value, Class<T> iface, T impl) {
      _targets.put(type + ":" + value, new Target(iface, impl));
   }

   public int getPort() {
      return _server.getAddress().getPort();
   }

   private void handle(HttpExchange exchange) throws IOException {
      JsonObject reply;
      try (InputStreamReader reader =
                 new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
         reply = answer(JsonParser.parseReader(reader).getAsJsonObject(),
                        exchange.getRequestHeaders().getFirst("Cookie"));
      } catch (RuntimeException e) {
         reply = fault(e);
      }
      byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private JsonObject answer(JsonObject request, String cookieHeader) {
      if (_sessions != null && !_sessions.test(sessionCookie(cookieHeader))) {
         return fault("com.vmware.vim.binding.vim.fault.NotAuthenticated", "Not authenticated");
      }
      ManagedObjectReference ref =
            GSON.fromJson(request.get(JsonClient.MOREF), ManagedObjectReference.class);
      Target target = _targets.get(ref.getType() + ":" + ref.getValue());
      if (target == null) {
         return fault("com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound", "Unknown object " + ref);
      }
      String methodName = request.get(JsonClient.METHOD).getAsString();
      JsonArray jsonArgs = request.getAsJsonArray(JsonClient.ARGS);
      for (Method method : target.iface.getMethods()) {
         if (method.getName().equals(methodName) && method.getParameterCount() == jsonArgs.size()) {
            Type[] types = method.getGenericParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
               args[i] = GSON.fromJson(jsonArgs.get(i), types[i]);
            }
            try {
               JsonObject reply = new JsonObject();
               reply.add(JsonClient.RESULT, GSON.toJsonTree(method.invoke(target.impl, args)));
               return reply;
            } catch (InvocationTargetException e) {
               return fault(e.getCause());
            } catch (IllegalAccessException e) {
               return fault(e);
            }
         }
      }
      return fault("com.vmware.vim.binding.vmodl.fault.MethodNotFound", methodName + " on " + ref);
   }

   private static String sessionCookie(String cookieHeader) {
      if (cookieHeader != null) {
         for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(JsonClient.SESSION_COOKIE)) {
               return pair[1];
            }
         }
      }
      return null;
   }

   private static JsonObject fault(Throwable t) {
      return fault(t.getClass().getName(), t.getMessage());
   }

   private static JsonObject fault(String type, String message) {
      JsonObject fault = new JsonObject();
      fault.addProperty(JsonClient.FAULT_TYPE, type);
      fault.addProperty(JsonClient.FAULT_MESSAGE, message);
      JsonObject reply = new JsonObject();
      reply.add(JsonClient.FAULT, fault);
      return reply;
   }

   @Override
   public void close() {
      _server.stop(0);
   }
}
