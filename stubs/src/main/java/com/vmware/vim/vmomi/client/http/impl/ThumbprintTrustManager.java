/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain that the trust store validates; otherwise hands the leaf certificate's
 * thumbprint (in the given digest algorithm) to the verifier, and trusts it only on MATCH and a
 * successful onSuccess. Everything else is refused.
 */
public class ThumbprintTrustManager implements X509TrustManager {
   private final X509TrustManager _storeTrust;
   private final ThumbprintVerifier _verifier;
   private final String _algorithm;
   private final Set<Certificate> _trusted = ConcurrentHashMap.newKeySet();

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier, String algorithm)
         throws KeyStoreException, NoSuchAlgorithmException {
      _verifier = verifier;
      _algorithm = algorithm;
      _storeTrust = trustStore == null || trustStore.size() == 0 ? null : storeTrust(trustStore);
   }

   private static X509TrustManager storeTrust(KeyStore trustStore)
         throws KeyStoreException, NoSuchAlgorithmException {
      TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trustStore);
      for (TrustManager tm : factory.getTrustManagers()) {
         if (tm instanceof X509TrustManager) {
            return (X509TrustManager) tm;
         }
      }
      throw new KeyStoreException("No X509 trust manager for the trust store");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("Empty certificate chain");
      }
      if (!isTrustedByStore(chain, authType)) {
         checkThumbprint(chain);
      }
      _trusted.add(chain[0]);
   }

   private boolean isTrustedByStore(X509Certificate[] chain, String authType) {
      if (_storeTrust == null) {
         return false;
      }
      try {
         _storeTrust.checkServerTrusted(chain, authType);
         return true;
      } catch (CertificateException e) {
         return false;
      }
   }

   private void checkThumbprint(X509Certificate[] chain) throws CertificateException {
      if (_verifier == null) {
         throw new CertificateException("Server certificate is not trusted");
      }
      String thumbprint;
      try {
         thumbprint = SslUtil.computeCertificateThumbprint(chain[0], _algorithm);
      } catch (NoSuchAlgorithmException e) {
         throw new CertificateException(e);
      }
      ThumbprintVerifier.Result result = _verifier.verify(thumbprint);
      if (result != ThumbprintVerifier.Result.MATCH) {
         throw new CertificateException("Server certificate thumbprint " + thumbprint + " is not trusted");
      }
      try {
         _verifier.onSuccess(chain, thumbprint, result, false, false);
      } catch (SSLException e) {
         throw new CertificateException(e);
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      throw new CertificateException("Client certificates are not accepted");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   /** Accepts the host of a server whose certificate this trust manager trusted. */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            Certificate[] peer = session.getPeerCertificates();
            return peer.length > 0 && _trusted.contains(peer[0]);
         } catch (SSLPeerUnverifiedException e) {
            return false;
         }
      }
   }
}
