/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfigurationCompiler;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends each call as one HTTP POST to the server URI: a JSON object with the moref, the method
 * name and the arguments. The reply is {"result": ...} decoded into the method's return type, or
 * {"fault": {"type", "message"}} thrown as that fault type.
 */
public class JsonClient extends Client {
   public static final String MOREF = "moref";
   public static final String METHOD = "method";
   public static final String ARGS = "args";
   public static final String RESULT = "result";
   public static final String FAULT = "fault";
   public static final String FAULT_TYPE = "type";
   public static final String FAULT_MESSAGE = "message";
   public static final String SESSION_COOKIE = "vmware_soap_session";

   private static final Gson GSON = new Gson();

   private final URI _server;
   private final HttpConfiguration _config;
   private final HttpConfigurationCompiler.Compiled _tls;
   private final Semaphore _connections;
   private final ProtocolBinding _binding = new ProtocolBinding();
   private volatile boolean _shutdown;

   public JsonClient(URI server, Class<?> version, VmodlContext context,
                     HttpClientConfiguration config) {
      _server = server;
      _config = config.getHttpConfiguration();
      try {
         _tls = config.getHttpConfigurationCompiler().compile(_config);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot set up TLS for " + server, e);
      }
      _connections = new Semaphore(Math.max(1, _config.getMaxConnections()));
   }

   @Override
   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      InvocationHandler handler = (proxy, method, args) -> {
         switch (method.getName()) {
            case "_getRef":
               return ref;
            case "toString":
               return ref.toString();
            case "hashCode":
               return ref.hashCode();
            case "equals":
               return proxy == args[0];
            default:
               return call(ref, method, args);
         }
      };
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
   }

   private Object call(ManagedObjectReference ref, Method method, Object[] args) {
      if (_shutdown) {
         throw new IllegalStateException("Client is shut down");
      }
      JsonObject request = new JsonObject();
      request.add(MOREF, GSON.toJsonTree(ref));
      request.addProperty(METHOD, method.getName());
      JsonArray jsonArgs = new JsonArray();
      if (args != null) {
         for (Object arg : args) {
            jsonArgs.add(GSON.toJsonTree(arg));
         }
      }
      request.add(ARGS, jsonArgs);

      JsonObject reply;
      _connections.acquireUninterruptibly();
      try {
         reply = post(request.toString());
      } catch (IOException e) {
         throw new UncheckedIOException("Call to " + _server + " failed", e);
      } finally {
         _connections.release();
      }
      if (reply.has(FAULT)) {
         throw toFault(reply.getAsJsonObject(FAULT), method);
      }
      JsonElement result = reply.get(RESULT);
      if (method.getReturnType() == void.class || result == null || result.isJsonNull()) {
         return null;
      }
      return GSON.fromJson(result, method.getGenericReturnType());
   }

   private JsonObject post(String body) throws IOException {
      HttpURLConnection connection =
            (HttpURLConnection) _server.toURL().openConnection(_config.getDefaultProxy());
      if (connection instanceof HttpsURLConnection) {
         ((HttpsURLConnection) connection).setSSLSocketFactory(_tls.socketFactory);
         ((HttpsURLConnection) connection).setHostnameVerifier(_tls.hostnameVerifier);
      }
      connection.setConnectTimeout(_config.getConnectTimeoutMs());
      connection.setReadTimeout(_config.getTimeoutMs());
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      Session session = _binding.getSession();
      if (session != null) {
         connection.setRequestProperty("Cookie", SESSION_COOKIE + "=" + session.getCookie());
      }
      try {
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
         }
         int status = connection.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server " + _server + " answered HTTP " + status);
         }
         try (InputStream in = connection.getInputStream();
              Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
         }
      } finally {
         connection.disconnect();
      }
   }

   private static RuntimeException toFault(JsonObject fault, Method method) {
      String type = fault.get(FAULT_TYPE).getAsString();
      String message = fault.has(FAULT_MESSAGE) ? fault.get(FAULT_MESSAGE).getAsString() : null;
      try {
         Class<?> faultClass = Class.forName(type, true, method.getDeclaringClass().getClassLoader());
         if (MethodFault.class.isAssignableFrom(faultClass)) {
            return (RuntimeException) faultClass.getConstructor(String.class).newInstance(message);
         }
      } catch (ReflectiveOperationException e) {
         // Not a fault type of the bindings; reported as a plain fault below.
      }
      return new MethodFault(type + ": " + message);
   }

   @Override
   public ProtocolBinding getBinding() {
      return _binding;
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }
}
