/*
 * Runs LookupServiceDiscovery against a LookupServiceStandin on a loopback port chosen by the OS,
 * which presents this class's own key pair. It tests three routes: a development-mode file
 * pointing at the server's cm URL with a trust store, the production route through system
 * properties for the AFD location and the VECS store, and a trust store that does not hold the
 * server's certificate. _dir, _keys and _ls are set once in @BeforeClass. Each test rewrites
 * webclient.properties before it builds its configuration, because the file outlives each test;
 * @AfterClass deletes it.
 */
package com.vmware.draasclientplugin.ls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.af.VmAfClient;
import com.vmware.draasclientplugin.StandinKeys;
import com.vmware.draasclientplugin.certificates.VecsKeystoreService;
import com.vmware.draasclientplugin.configuration.DevelopmentModeConfiguration;
import com.vmware.draasclientplugin.ls.model.HmsServer;
import com.vmware.draasclientplugin.ls.model.SrmServer;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.provider.VecsProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LookupServiceStandin;
import standin.VmomiServer;

public class LookupServiceDiscoveryTest {
   private static Path _dir;
   private static StandinKeys _keys;
   private static VmomiServer _ls;

   /** The host's platform LS object; it knows no URL, so the AFD fallback answers. */
   public static class PlatformLs {
      public String getServiceUrl() {
         return null;
      }
   }

   @BeforeClass
   public static void startLookupService() throws Exception {
      _dir = Files.createTempDirectory("ls-test");
      _keys = StandinKeys.create(_dir, "ls");
      Path data = _keys.fill("ls.json", _dir.resolve("ls.json"));
      // Port 0 lets the server pick its port; cmUrl reads it back through getPort.
      _ls = LookupServiceStandin.start(0, _keys.keyStore.toString(), StandinKeys.PASSWORD, data.toString());
   }

   @AfterClass
   public static void stopLookupService() throws Exception {
      _ls.close();
      // Removes the development-mode file so later test classes do not inherit it.
      StandinKeys.developmentMode(null, null);
   }

   private static String cmUrl() {
      return "https://127.0.0.1:" + _ls.getPort() + "/cm/sdk/";
   }

   private static List<VcServer> discover(DevelopmentModeConfiguration config) throws Exception {
      // The same configuration goes to both the connection and VecsKeystoreService.
      LookupLookupServiceConnection connection =
            new LookupLookupServiceConnection(config, new VecsKeystoreService(config));
      return new LookupServiceDiscovery(connection).getVcRegistrations();
   }

   @Test
   public void findsVcHmsSrmAndUiRegistrationsInDevelopmentMode() throws Exception {
      // The trust store holds only this server's certificate, and the written file points
      // discovery at it and at the cm URL.
      StandinKeys.developmentMode(cmUrl(), _keys.trustStore(_dir.resolve("trust.p12")));
      List<VcServer> vcs = discover(new DevelopmentModeConfiguration(new PlatformLs()));

      // Three VCs are registered, and the test relies on list order with vc-1 first.
      assertEquals(3, vcs.size());
      VcServer vc1 = vcs.get(0);
      assertEquals("vc-1", vc1.getGuid());
      HmsServer hms = vc1.getHms();
      assertEquals("hms-1", hms.getServerGuid());
      assertEquals("vc-1", hms.getVcGuid());
      assertEquals("8.8.0.12345", hms.getVersion().toString());
      // Compared with the thumbprint StandinKeys computes from the same certificate, which pins
      // discovery to the uppercase, colon-joined form.
      assertEquals(_keys.thumbprint, hms.getThumbprint());
      assertEquals("https://127.0.0.1:9443/hms/sdk", hms.getUri().toString());
      assertEquals("https://127.0.0.1:9443/hms/health", hms.getHealthUri().toString());
      assertEquals("https://127.0.0.1:9443/dr-ui/health", hms.getUiEndpoint().getUiHealthUrl());

      List<SrmServer> srms = vc1.getSrmServers();
      assertEquals(2, srms.size());
      SrmServer srm1 = srms.get(0);
      assertEquals("com.vmware.vcDr", srm1.getExtension());
      assertEquals(false, srm1.getIsLinux());
      assertEquals("https://127.0.0.1:9443/srm-ui/health", srm1.getUiEndpoint().getUiHealthUrl());
      SrmServer srm2 = srms.get(1);
      assertTrue(srm2.getIsLinux());
      // The Linux SRM exposes a VAMI URI on port 5480 and no UI endpoint.
      assertEquals("https://127.0.0.1:5480", srm2.getVamiUri().toString());
      assertNull(srm2.getUiEndpoint());

      VcServer vc2 = vcs.get(1);
      // vc-2 has no HMS and no SRM registration, and both come back null rather than empty.
      assertNull(vc2.getHms());
      assertNull(vc2.getSrmServers());
   }

   @Test
   public void findsRegistrationsThroughAfdAndVecsInProduction() throws Exception {
      // Deletes the development-mode file so discovery must take the production route.
      StandinKeys.developmentMode(null, null);
      // Adds the provider to the whole JVM; it stays installed for any later test in the same run.
      Security.addProvider(new VecsProvider());
      // These system properties also stay set after the test and point at this class's server.
      System.setProperty(VmAfClient.LS_LOCATION_PROPERTY, "https://127.0.0.1:" + _ls.getPort() + "/lookupservice/sdk");
      // The TRUSTED_ROOTS store is read from a PEM file holding the server's certificate.
      System.setProperty(VecsProvider.STORE_FILE_PROPERTY_PREFIX + "TRUSTED_ROOTS",
                         _keys.pem(_dir.resolve("roots.pem")).toString());

      // The expected three VCs show the production route reached the same data as the development
      // route.
      List<VcServer> vcs = discover(new DevelopmentModeConfiguration(new PlatformLs()));
      assertEquals(3, vcs.size());
      assertEquals("hms-1", vcs.get(0).getHms().getServerGuid());
   }

   @Test
   public void refusesLookupServiceWhoseCertificateIsNotTrusted() throws Exception {
      // A second key pair in the same directory, so the trust store written from it does not hold
      // the server's certificate.
      StandinKeys other = StandinKeys.create(_dir, "other");
      StandinKeys.developmentMode(cmUrl(), other.trustStore(_dir.resolve("other-trust.p12")));
      DevelopmentModeConfiguration config = new DevelopmentModeConfiguration(new PlatformLs());
      // The handshake failure reaches the test wrapped in a RuntimeException.
      Throwable refused = assertThrows(RuntimeException.class, () -> discover(config));
      // Walks the cause chain until it finds SSLHandshakeException. A chain without one ends in
      // null, and the next getCause throws NullPointerException, which fails the test.
      while (!(refused instanceof SSLHandshakeException)) {
         refused = refused.getCause();
      }
   }
}
