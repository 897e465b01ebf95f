/*
 * Creates a fresh RSA key pair in a PKCS12 file with the JDK's keytool, loads its certificate
 * back, and derives the base64 and thumbprint forms once in the constructor. The instance methods
 * write that same certificate out as a trust store, as a PEM file, or into example data files. The
 * static developmentMode method writes or deletes webclient.properties under VMWARE_CFG_DIR and
 * does not depend on any key. Tests call create first, then use the fields and the file writers.
 */
package com.vmware.draasclientplugin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

/**
 * Test helper: a key pair for a stand-in server made with keytool, as the README tells its users,
 * with the forms in which the plug-in is told to trust it.
 */
public final class StandinKeys {
   /**
    * Used for both -storepass and -keypass, and again when trustStore and developmentMode write
    * their files.
    */
   public static final String PASSWORD = "changeit";

   public final Path keyStore;
   /** Base64 DER certificate, as a lookup service endpoint's sslTrust holds it. */
   public final String sslTrust;
   /** SHA-256 thumbprint: uppercase hex pairs joined by ':'. */
   public final String thumbprint;
   private final Certificate _cert;

   private StandinKeys(Path keyStore, Certificate cert) throws Exception {
      this.keyStore = keyStore;
      _cert = cert;
      // The standard encoder adds no line breaks, so sslTrust is a single line of base64.
      sslTrust = Base64.getEncoder().encodeToString(cert.getEncoded());
      StringBuilder sb = new StringBuilder();
      // Hashes the DER bytes. Example: digest bytes 0x0A and 0xFF become "0A:FF", so the 32
      // SHA-256 bytes give 64 hex digits plus 31 colons, 95 characters in all.
      for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
         // A colon goes before every pair except the first, because only the first append finds
         // the builder empty.
         sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      thumbprint = sb.toString();
   }

   public static StandinKeys create(Path dir, String alias) throws Exception {
      Files.createDirectories(dir);
      Path keyStore = dir.resolve(alias + ".p12");
      // keytool -genkeypair refuses an alias that already exists in the store, so the old file is
      // removed before a repeat run.
      Files.deleteIfExists(keyStore);
      Process keytool = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
            "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
            .inheritIO().start();
      // A non-zero exit code stops here, before any attempt to load a store file that may not
      // exist.
      if (keytool.waitFor() != 0) {
         throw new IOException("keytool failed");
      }
      // Reads the file with the JVM's default store type, the same default keytool used to write
      // it.
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(keyStore.toFile())) {
         store.load(in, PASSWORD.toCharArray());
      }
      return new StandinKeys(keyStore, store.getCertificate(alias));
   }

   /** @return a key store file that trusts this certificate. */
   public Path trustStore(Path file) throws Exception {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) creates an empty store, and it must run before setCertificateEntry.
      store.load(null, null);
      // A certificate-only entry, so the written store trusts this certificate but holds no
      // private key.
      store.setCertificateEntry("standin", _cert);
      try (OutputStream out = new FileOutputStream(file.toFile())) {
         store.store(out, PASSWORD.toCharArray());
      }
      return file;
   }

   /** @return a PEM file of this certificate. */
   public Path pem(Path file) throws Exception {
      // The MIME encoder wraps the base64 at 76 characters with CRLF breaks, the usual layout of a
      // PEM body.
      Files.write(file, ("-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(_cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
      return file;
   }

   /**
    * @return the README's example data file written to a file, with @SSL_TRUST@, @THUMBPRINT@
    * and the given text and replacement pairs filled in.
    */
   public Path fill(String example, Path file, String... replacements) throws IOException {
      // The example directory is resolved against the working directory, and each placeholder is
      // replaced everywhere it occurs.
      String text = Files.readString(Path.of("example", example));
      text = text.replace("@SSL_TRUST@", sslTrust).replace("@THUMBPRINT@", thumbprint);
      // Replacements come as text and value pairs, applied in order. An odd count throws
      // ArrayIndexOutOfBoundsException at the last text.
      for (int i = 0; i < replacements.length; i += 2) {
         text = text.replace(replacements[i], replacements[i + 1]);
      }
      Files.write(file, text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /** Writes webclient.properties for development mode, or removes it when lsUrl is null. */
   public static void developmentMode(String cmUrl, Path trustStore) throws IOException {
      // VMWARE_CFG_DIR must be set; a null value makes Path.of throw NullPointerException.
      Path file = Path.of(System.getenv("VMWARE_CFG_DIR"), "vsphere-client", "webclient.properties");
      // The file is always deleted first, so a null cmUrl leaves no file and a new file never
      // mixes with old content.
      Files.deleteIfExists(file);
      if (cmUrl != null) {
         Files.createDirectories(file.getParent());
         Files.write(file, ("cm.url=" + cmUrl + "\nkeystore.jks.path=" + trustStore
               + "\nkeystore.jks.password=" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
      }
   }
}
