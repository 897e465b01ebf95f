/*
 * Opens HTTPS connections that trust servers by certificate thumbprint, and reads their response
 * bodies. Both connect paths build a thumbprint verifier, either for one known thumbprint or from
 * the factory when none is known. They pass it to the private connect, which wraps it in a
 * ThumbprintTrustManager over an empty key store, installs a TLSv1.2 socket factory and the
 * manager's hostname verifier, sets the connect timeout and connects. Callers own the returned
 * connection and must disconnect it, as checkUrlIsReachable does in its finally block.
 * getResponseBody turns the result into one string.
 */
package com.vmware.draasclientplugin.util;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for creating and managing connections.
 */
public class ConnectionUtil {

   private static final Log LOGGER = LogFactory.getLog(ConnectionUtil.class);

   /**
    * Milliseconds, so this is 30 seconds.
    */
   private static final int CONNECTION_TIMEOUT = 30 * 1000;

   private static final String PROT_TLS12 = "TLSv1.2";
   private static final String ALG_SHA_256 = "SHA-256";

   /**
    * Retrieve response body from connection.
    *
    * @param connection connection
    * @return string response body
    * @throws IOException
    */
   public static String getResponseBody(final HttpsURLConnection connection) throws IOException {
      // The status code decides which stream holds the body: 2xx uses the input stream and
      // anything else the error stream, which try-with-resources closes when reading ends.
      final int responseCode = connection.getResponseCode();
      try(InputStream is = isConnectionStatusOk(responseCode) ? connection.getInputStream() : connection.getErrorStream()) {
         // An error answer without a body has no error stream.
         if (is == null) {
            return "";
         }
         // readLine drops line endings, so "a\nb" comes back as "ab"; decoding uses the platform
         // default charset.
         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         final StringBuilder sb = new StringBuilder();
         String output;
         while ((output = reader.readLine()) != null) {
            sb.append(output);
         }

         return sb.toString();
      }
   }

   /**
    * Retrieve response body from input stream.
    *
    * @param is InputStream
    * @return string response body
    * @throws IOException
    */
   public static String getResponseBody(final InputStream is) throws IOException {
      try {
         // Closing the reader also closes the given stream, so the caller cannot reuse it
         // afterwards.
         try(BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            final StringBuilder sb = new StringBuilder();
            String output;
            while ((output = reader.readLine()) != null) {
               sb.append(output);
            }
            return sb.toString();
         }
      } catch (IOException e) {
         // The failure is logged and then rethrown unchanged.
         LOGGER.warn("Unable to parse input stream.", e);
         throw e;
      }
   }

   /**
    * Establish connected connection with url.
    *
    * @param url        url to connect
    * @param thumbPrint certificate thumbprint for the remote server
    * @return established connection
    * @throws IOException
    * @throws GeneralSecurityException
    */
   public static HttpsURLConnection connect(final URL url, final String thumbPrint) throws IOException, GeneralSecurityException {
      LOGGER.debug("Connecting to: " + url);
      // The single thumbprint is wrapped in an array, because the verifier takes a list of known
      // ones.
      return connect(url, new AllowKnownThumbprintVerifier(new String[] { thumbPrint }));
   }

   /**
    * Checks the connection to the specified URL.
    *
    * @param url A URL.
    * @return <code>true</code> if the URL is reachable, <code>false</code>
    *         otherwise.
    */
   public static boolean checkUrlIsReachable(final URL url) {
      HttpsURLConnection connection = null;
      try {
         // An exception from connecting or reading the status is logged and reported as false; a
         // status outside 2xx also gives false.
         connection = connect(url);
         return isConnectionStatusOk(connection.getResponseCode());
      }
      catch (Exception e) {
         LOGGER.warn("Problem occurred while checking connection to " + url, e);
         return false;
      }
      finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Establish connected connection with url.
    *
    * @param url url to connect
    * @return established connection
    * @throws IOException
    * @throws GeneralSecurityException
    */
   private static HttpsURLConnection connect(URL url) throws IOException, GeneralSecurityException {
      LOGGER.debug("Connecting without thumbprint to: " + url);
      // Used only by checkUrlIsReachable, where no thumbprint is known in advance.
      return connect(url, ThumbprintVerifier.Factory.createAllowFirstThumbprintVerifier());
   }

   /**
    * Establish connected connection with url.
    *
    * @param url      url to connect
    * @param verifier verifier used to check server certificate
    * @return established connection
    * @throws IOException
    * @throws GeneralSecurityException
    */
   private static HttpsURLConnection connect(final URL url, final ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
      final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      // The trust store passed here holds no certificates; SHA-256 is the digest the manager is
      // given for thumbprints.
      ThumbprintTrustManager ttm = new ThumbprintTrustManager(createTrustStore(), verifier, ALG_SHA_256);
      // An inner-class instance bound to ttm, so the hostname check works with the same trust
      // manager that the socket factory uses.
      final HostnameVerifier hostnameVerifier = ttm.new HostnameVerifier();

      connection.setSSLSocketFactory(createSocketFactory(ttm));
      connection.setHostnameVerifier(hostnameVerifier);
      // Set connection timeout to 30 sec, otherwise plugin might hang in case of bad connection
      connection.setConnectTimeout(CONNECTION_TIMEOUT);
      connection.connect();
      return connection;
   }

   /**
    * Creates socket factory for certain trust manager.
    *
    * @param tm trust manager
    * @return created socket factory
    * @throws NoSuchAlgorithmException
    * @throws KeyManagementException
    */
   private static SSLSocketFactory createSocketFactory(TrustManager tm) throws NoSuchAlgorithmException, KeyManagementException {
      final TrustManager[] trustManagers = new TrustManager[] { tm };
      final SSLContext ctx = SSLContext.getInstance(PROT_TLS12);
      // Null key managers and random source let the installed providers supply defaults, while the
      // one given trust manager judges the server.
      ctx.init(null, trustManagers, null);
      return ctx.getSocketFactory();
   }

   /**
    * Checks that connection status represents valid result.
    *
    * @param statusCode status code
    * @return <code>true</code> if status code is valid.
    */
   private static boolean isConnectionStatusOk(int statusCode) {
      // Inclusive range: 204 counts as OK, while 301 and 404 do not.
      return statusCode >= 200 && statusCode <= 299;
   }

   public static KeyStore createTrustStore() throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream initializes an empty store; a KeyStore must be loaded before it
      // can be used.
      trustStore.load(null, null);
      return trustStore;
   }
}
