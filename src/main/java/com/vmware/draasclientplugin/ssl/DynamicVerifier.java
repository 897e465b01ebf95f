/*
 * Keeps a growing set of known certificate thumbprints and checks a TLS server against it in two
 * steps. verify looks the reported thumbprint up in a sorted array and records the outcome in a
 * per-thread flag. onSuccess must follow on the same thread: it reads and clears that flag and,
 * when the first step did not match and the chain is not both trusted and assertion-verified,
 * recomputes the leaf certificate's SHA-256 thumbprint and checks that against the set.
 * addThumbprint and addThumbprints grow the set by swapping in a whole new array with
 * compare-and-set, so readers always search a complete sorted snapshot.
 */
package com.vmware.draasclientplugin.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verifies the presence of the certificate's thumbprint among a set of known thumbprints.
 */
public class DynamicVerifier implements ThumbprintVerifier {

   private static final Log LOGGER = LogFactory.getLog(DynamicVerifier.class);
   /**
    * Static, so it is shared by all instances; it carries the result of verify to the onSuccess
    * call on the same thread and is cleared there.
    */
   private static final ThreadLocal<Boolean> VERIFIED =
         new ThreadLocal<Boolean>();
   private static final String SHA256 = "SHA-256";
   private static final String[] EMPTY_ARR = new String[0];
   /**
    * Thirty-two colon-separated pairs of upper-case hex digits, which is 32*2 + 31 = 95
    * characters; isSHA256 checks that length before running the regex.
    */
   private static final Pattern SHA256_PATTERN =
         Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}");

   private static boolean isSHA256(String thumbprint) {
      if (thumbprint == null) {
         throw new IllegalArgumentException("thumbprint");
      }
      return thumbprint.length() == 95 &&
            SHA256_PATTERN.matcher(thumbprint).matches();
   }

   /**
    * Always sorted in String natural order, which Arrays.binarySearch needs; the array is never
    * changed in place, only replaced whole.
    */
   private final AtomicReference<String[]> _thumbprintsRef =
         new AtomicReference<String[]>(EMPTY_ARR);
   /**
    * Set once any SHA-256-shaped thumbprint has been added and never cleared again.
    */
   private final AtomicBoolean _containsSHA256 = new AtomicBoolean(false);

   @Override
   public Result verify(String thumbprint) {
      boolean verified =
            Arrays.binarySearch(_thumbprintsRef.get(), thumbprint) >= 0;
      VERIFIED.set(verified);
      // Even without a match, MATCH is returned once a SHA-256 thumbprint is known, so that
      // onSuccess can compare the certificate's own SHA-256 thumbprint instead.
      return verified || _containsSHA256.get() ?
            Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain,
                         String thumbprint,
                         Result verifyResult,
                         boolean trustedChain,
                         boolean verifiedAssertions)
         throws SSLException {
      Boolean verified = VERIFIED.get();
      // Removing the value before any check means a failing call leaves no stale flag for the next
      // handshake on this thread.
      VERIFIED.remove();
      // Null means verify did not run on this thread first.
      if (verified == null) {
         throw new IllegalStateException("Not verified.");
      }
      if (verified || trustedChain && verifiedAssertions) {
         return;
      }

      if (chain == null || chain.length == 0) {
         throw new IllegalArgumentException("chain");
      }
      String computed;
      try {
         computed =
               SslUtil.computeCertificateThumbprint(chain[0], SHA256);
      } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
         throw new SSLException(e);
      }
      // The computed SHA-256 value, not the reported thumbprint, is looked up, so it only matches
      // if the set holds that exact string form.
      if (Arrays.binarySearch(_thumbprintsRef.get(), computed) < 0) {
         throw new SSLException("Certificate thumbprint mismatch.");
      }
      // Stores the reported thumbprint so that a later verify of the same string matches directly;
      // a null or empty value makes addThumbprint throw.
      addThumbprint(thumbprint);
   }

   /**
    * Adds specified thumbprint to the set of the known thumbprints.
    *
    * @param thumbprint A thumbprint.
    */
   public void addThumbprint(String thumbprint) {
      if (thumbprint == null || "".equals(thumbprint)) {
         throw new IllegalArgumentException("thumbprint");
      }
      if (isSHA256(thumbprint)) {
         _containsSHA256.set(true);
      }
      int i;
      String[] thumbprints, myThumbprints;
      // Retries from a fresh snapshot whenever another thread replaced the array between get and
      // compareAndSet, so no concurrent addition is lost.
      do {
         thumbprints = _thumbprintsRef.get();
         // A duplicate returns early, without logging.
         if ((i = Arrays.binarySearch(thumbprints, thumbprint)) >= 0) {
            // The thumbprint is already added.
            return;
         }

         // A miss returns -(insertion point) - 1; inserting "BB" into ["AA", "CC"] gives -2, so i
         // = 1.
         i = Math.abs(i) - 1;
         myThumbprints = new String[thumbprints.length + 1];
         // Entries below i are copied, the new one goes at i, and the rest shift up one: ["AA",
         // "CC"] becomes ["AA", "BB", "CC"].
         System.arraycopy(thumbprints, 0, myThumbprints, 0, i);
         myThumbprints[i] = thumbprint;
         System.arraycopy(thumbprints,
            i,
            myThumbprints,
            i + 1,
            thumbprints.length - i);
      } while (!_thumbprintsRef.compareAndSet(thumbprints, myThumbprints));

      LOGGER.info("Added thumbprint '" + thumbprint + "'.");
   }

   /**
    * Adds the thumbprints of the certificates from the specified keystore to
    * the set of the known thumbprints.
    *
    * @param store A keystore with certificates.
    */
   public void addThumbprints(KeyStore store) {
      if (store == null) {
         throw new IllegalArgumentException("store");
      }

      String[] thumbprints;
      try {
         // All thumbprints are computed before any is added, so a failure leaves the set
         // unchanged; it is rethrown as an unchecked exception.
         thumbprints = computeThumbprints(store);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException("Unable to compute certificate thumbprints.", e);
      }

      for (String tp : thumbprints) {
         addThumbprint(tp);
      }
   }

   private static String [] computeThumbprints(final KeyStore trustStore)
         throws GeneralSecurityException {
      final List<X509Certificate> certificates = getCertificates(trustStore);
      final ArrayList<String> result = new ArrayList<>(certificates.size());
      for(final X509Certificate cert : certificates) {
         result.add(SslUtil.computeCertificateThumbprint(cert, SHA256));
      }
      return result.toArray(new String [result.size()]);
   }

   private static List<X509Certificate> getCertificates(final KeyStore trustStore) throws KeyStoreException {
      final ArrayList<X509Certificate> result = new ArrayList<>(trustStore.size());
      for(final String alias : Collections.list(trustStore.aliases())) {
         // Only certificate entries count; key entries are skipped.
         if (!trustStore.isCertificateEntry(alias)) {
            continue;
         }
         final X509Certificate cert;
         try {
            cert = (X509Certificate) trustStore.getCertificate(alias);
         }
         catch (KeyStoreException exc) {
            // One unreadable alias is logged and skipped rather than failing the whole store.
            LOGGER.warn("Unable to get certificate for alias '" + alias + "'.");
            continue;
         }
         result.add(cert);
      }
      return result;
   }
}
