/*
 * Part of the stand-in servers (not plug-in code): the TLS setup they share. A stand-in serves
 * HTTPS with the key pair of a key store that its user makes with keytool (see README.md).
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class Tls {
   private Tls() {
   }

   /** @return an HTTPS server on the loopback port, not yet started. */
   static HttpsServer createServer(int port, String keyStorePath, String password)
         throws IOException, GeneralSecurityException {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(keyStorePath)) {
         keyStore.load(in, password.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      server.setExecutor(Executors.newCachedThreadPool(task -> {
         Thread thread = new Thread(task, "standin-https");
         thread.setDaemon(true);
         return thread;
      }));
      return server;
   }
}
