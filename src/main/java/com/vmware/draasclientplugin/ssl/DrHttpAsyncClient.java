/*
 * Builds a single TLS 1.2 asynchronous HTTP client whose server certificates are checked by a
 * thumbprint trust manager (SHA-256). That trust manager is given the same verifier object that
 * receives addThumbprint calls, so thumbprints can be added at run time after the client is built.
 * As a Spring bean, the client is started in afterPropertiesSet and closed in destroy, and
 * getHttpClient hands the shared instance to callers.
 */
package com.vmware.draasclientplugin.ssl;

import com.vmware.draasclientplugin.util.ConnectionUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class DrHttpAsyncClient implements InitializingBean, DisposableBean {

   private static final Log LOGGER = LogFactory.getLog(DrHttpAsyncClient.class);

   /**
    * Both timeouts are in milliseconds (30 seconds). They are set on the default request config,
    * so they apply to every request unless that request sets its own config.
    */
   private static final int SOCKET_TIMEOUT = 30_000;

   private static final int CONNECTION_TIMEOUT = 30_000;

   private static final String PROT_TLS12 = "TLSv1.2";

   /**
    * Digest algorithm the trust manager uses to compute the certificate thumbprint that is
    * compared with the known thumbprints.
    */
   private static final String ALG_SHA_256 = "SHA-256";

   private final DynamicVerifier _dynamicVerifier;

   private final CloseableHttpAsyncClient _httpClient;

   public DrHttpAsyncClient() throws CertificateException, NoSuchAlgorithmException,
         KeyStoreException, KeyManagementException, IOException {
      // The verifier is kept in a field, not only passed to the builder, so that addThumbprint can
      // reach the instance the trust manager consults.
      _dynamicVerifier = new DynamicVerifier();
      _httpClient = buildHttpClient(_dynamicVerifier);
   }

   private static CloseableHttpAsyncClient buildHttpClient(ThumbprintVerifier verifier)
         throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException,
         KeyManagementException {
      SSLContext sslcontext = SSLContext.getInstance(PROT_TLS12);
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(
            ConnectionUtil.createTrustStore(), verifier, ALG_SHA_256);
      // Null key managers and a null SecureRandom leave those choices to the installed security
      // provider. Only the thumbprint trust manager is supplied.
      sslcontext.init(null, new TrustManager[] { trustManager }, null);
      // The hostname verifier is an inner class of this trust manager instance, so host checks go
      // through the same trust manager as the certificate checks.
      SSLIOSessionStrategy sslSessionStrategy = new SSLIOSessionStrategy(sslcontext,
            trustManager.new HostnameVerifier());
      RequestConfig requestConfig =
            RequestConfig.custom().setSocketTimeout(SOCKET_TIMEOUT).setConnectTimeout(CONNECTION_TIMEOUT).build();
      return HttpAsyncClients.custom().setSSLStrategy(sslSessionStrategy)
            .setDefaultRequestConfig(requestConfig).build();
   }

   @Override
   public void afterPropertiesSet() {
      LOGGER.debug("Starting http client.");
      // The async client does not run requests until it is started, so this must happen before any
      // execute call.
      _httpClient.start();
   }

   @Override
   public void destroy() {
      LOGGER.debug("Closing http client.");
      try {
         // A failure to close is logged and not rethrown, so bean shutdown continues.
         _httpClient.close();
      } catch (IOException e) {
         LOGGER.error("Unable to close http client.", e);
      }
   }

   public HttpAsyncClient getHttpClient() {
      return _httpClient;
   }

   public void addThumbprint(String thumbprint) {
      LOGGER.debug("Adding thumbprint: " + thumbprint);
      _dynamicVerifier.addThumbprint(thumbprint);
   }

}
