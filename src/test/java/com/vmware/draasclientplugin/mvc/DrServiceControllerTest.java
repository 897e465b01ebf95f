/*
 * Drives the plug-in's /services endpoints over HTTP against the shared host from Standins,
 * posting form parameters as the UI does and checking the JSON answers. Successful calls answer
 * 200 with the payload under "result". Failures answer 500 with exceptionClass, exceptionMessage
 * and causeClass fields and no-cache headers. All tests share one host and its filled data files,
 * so expected values come from that data, with appliance URLs built on its free port.
 */
package com.vmware.draasclientplugin.mvc;

import static com.vmware.draasclientplugin.Standins.appliance;
import static com.vmware.draasclientplugin.Standins.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vmware.draasclientplugin.Standins;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs served to the UI, over HTTP through the plug-in's wiring in the host stand-in. */
public class DrServiceControllerTest {
   private static String _thumbprint;

   @BeforeClass
   public static void startHost() throws Exception {
      // Calling keys() starts the host before any test runs and gives the thumbprint that the
      // appliance's certificate matches.
      _thumbprint = Standins.keys().thumbprint;
   }

   private static JsonObject result(Standins.Answer answer) {
      // Uses the JSON body as the assertion message, so a failing call shows the server's error.
      assertEquals(answer.json.toString(), 200, answer.status);
      return answer.json;
   }

   @Test
   public void getLocalVcsListsSessionVcsWithTheirSrmAndVrItems() throws Exception {
      JsonArray vcs = result(post("/services/getLocalVcs")).getAsJsonArray("result");
      // Only the VCs of the user session are listed, here vc-1 alone, although the lookup service
      // registers three.
      assertEquals(1, vcs.size());
      JsonObject vc = vcs.get(0).getAsJsonObject();
      assertEquals("vc-1", vc.get("vcGuid").getAsString());
      assertEquals("vc-one", vc.get("vcName").getAsString());

      JsonObject vr = vc.getAsJsonObject("vr");
      assertEquals("hms-1", vr.get("serverGuid").getAsString());
      assertEquals("8.8.0.12345", vr.get("version").getAsString());
      // VR items carry "unknown" here, while SRM items carry "ok" or "notCompatible".
      assertEquals("unknown", vr.get("status").getAsString());
      // url is the bare host and not a full URL, the same form isCloud takes as vrServiceUrl.
      assertEquals("127.0.0.1", vr.get("url").getAsString());
      assertEquals(_thumbprint, vr.get("serverThumbprint").getAsString());
      // Points at the appliance's free port because Standins rewrote the 9443 URLs in ls.json.
      assertEquals(appliance("/hms/health?ui=1"), vr.get("healthServiceUrl").getAsString());
      assertEquals("https://127.0.0.1:5480", vr.get("vamiUrl").getAsString());

      JsonArray srms = vc.getAsJsonArray("srms");
      assertEquals("com.vmware.vcDr", srms.get(0).getAsJsonObject().get("extensionKey").getAsString());
      assertEquals("ok", srms.get(0).getAsJsonObject().get("status").getAsString());
      JsonObject linuxSrm = srms.get(1).getAsJsonObject();
      // A Linux SRM is reported notCompatible but still carries its VAMI and vmomi URLs.
      assertEquals("notCompatible", linuxSrm.get("status").getAsString());
      assertTrue(linuxSrm.get("isLinux").getAsBoolean());
      assertEquals("https://127.0.0.1:5480", linuxSrm.get("vamiUrl").getAsString());
      assertEquals(appliance("/vcdr/vmomi/sdk"), linuxSrm.get("vmomiServiceUrl").getAsString());
   }

   @Test
   public void getDrClientLocationAnswersTheFirstHealthyUi() throws Exception {
      // Sends "VC-1" in upper case and still expects vc-1's answer, so the guid lookup must ignore
      // case.
      JsonObject location = result(post("/services/getDrClientLocation", "vcGuid", "VC-1"))
            .getAsJsonObject("result");
      // The SRM UI is chosen because the HMS UI, probed first, reports CONFIG_ERROR (see the
      // getLatestDrClientLocation test).
      assertEquals(appliance("/srm-ui"), location.get("url").getAsString());
   }

   @Test
   public void getDrClientLocationWithoutHealthyUiAnswersTheMessageKey() throws Exception {
      // vc-2 has no DR UI; vc-3's DR UI answers 200 with a body that is not JSON.
      for (String guid : new String[] { "vc-2", "vc-3" }) {
         JsonObject location = result(post("/services/getDrClientLocation", "vcGuid", guid))
               .getAsJsonObject("result");
         // Both cases answer 200 with the message key rather than failing.
         assertEquals("dr.ui.noHealthyUi", location.get("errorMessage").getAsString());
      }
      JsonArray uis = result(post("/services/getLatestDrClientLocation", "vcGuid", "vc-3")).getAsJsonArray("result");
      // A health body that is not JSON is reported as UNKNOWN rather than as an error.
      assertEquals("UNKNOWN", uis.get(0).getAsJsonObject().get("healthStatus").getAsString());
   }

   @Test
   public void unknownOrEmptyVcGuidIsAnError() throws Exception {
      for (String path : new String[] { "/services/getDrClientLocation", "/services/getLatestDrClientLocation" }) {
         // An unknown guid and a blank one both answer 500 with invalid.vc.guid on both endpoints.
         for (String guid : new String[] { "vc-9", " " }) {
            Standins.Answer answer = post(path, "vcGuid", guid);
            assertEquals(500, answer.status);
            assertEquals("invalid.vc.guid", answer.json.get("exceptionMessage").getAsString());
         }
      }
   }

   @Test
   public void getLatestDrClientLocationListsProbedUisUpToTheHealthyOne() throws Exception {
      JsonArray uis = result(post("/services/getLatestDrClientLocation", "vcGuid", "vc-1"))
            .getAsJsonArray("result");
      // Probing stops at the first healthy UI: HMS comes first with CONFIG_ERROR and is marked
      // latest, then SRM with OK is marked shouldUse.
      assertEquals(2, uis.size());
      JsonObject hmsUi = uis.get(0).getAsJsonObject();
      assertEquals("hms-1", hmsUi.get("serverGuid").getAsString());
      assertEquals("CONFIG_ERROR", hmsUi.get("healthStatus").getAsString());
      assertTrue(hmsUi.get("latest").getAsBoolean());
      assertFalse(hmsUi.get("shouldUse").getAsBoolean());
      JsonObject srmUi = uis.get(1).getAsJsonObject();
      assertEquals("OK", srmUi.get("healthStatus").getAsString());
      assertFalse(srmUi.get("latest").getAsBoolean());
      assertTrue(srmUi.get("shouldUse").getAsBoolean());
   }

   private static JsonObject vrHealth(String path, String thumbprint) throws Exception {
      return result(post("/services/getVrHealthStatus", "vrHealthServiceUrl", appliance(path),
                         "vrHealthServiceThumbprint", thumbprint)).getAsJsonObject("result");
   }

   @Test
   public void getVrHealthStatusReadsTheAppliancesHealth() throws Exception {
      // Uses the same path with ?ui=1 that getLocalVcs reported as healthServiceUrl.
      assertEquals("ok", vrHealth("/hms/health?ui=1", _thumbprint).get("vrStatus").getAsString());
   }

   @Test
   public void getVrHealthStatusMapsEachKindOfAnswer() throws Exception {
      // Each path on the appliance serves a different health body, and the test checks the status,
      // message key and params mapped from each.
      JsonObject warning = vrHealth("/vr-warning/health", _thumbprint);
      assertEquals("insufficientDiskSpaceWarning", warning.get("vrStatus").getAsString());
      assertEquals("warning.high.disk.space.usage", warning.get("msgId").getAsString());
      assertEquals("85", warning.getAsJsonArray("params").get(0).getAsString());
      JsonObject numbers = vrHealth("/vr-numbers/health", _thumbprint);
      assertEquals("insufficientDiskSpaceWarning", numbers.get("vrStatus").getAsString());
      // Both params come back as JSON strings, with "2.5" kept as written.
      assertEquals("[\"85\",\"2.5\"]", numbers.getAsJsonArray("params").toString());
      JsonObject error = vrHealth("/vr-error/health", _thumbprint);
      assertEquals("insufficientDiskSpaceError", error.get("vrStatus").getAsString());
      assertEquals("97", error.getAsJsonArray("params").get(0).getAsString());
      JsonObject unconfigured = vrHealth("/vr-unconfigured/health", _thumbprint);
      assertEquals("notConfigured", unconfigured.get("vrStatus").getAsString());
      assertEquals("appliance.not.configured", unconfigured.get("msgId").getAsString());
      // An appliance that does not answer maps to notAccessible, the same status a wrong
      // thumbprint gets below.
      assertEquals("notAccessible", vrHealth("/vr-down/health", _thumbprint).get("vrStatus").getAsString());
   }

   @Test
   public void wrongThumbprintIsRefused() throws Exception {
      // Swaps the first two hex digits for "00", or for "11" when they already are "00".
      // String.replace changes every copy of that pair, which still leaves a different thumbprint.
      // Example: "AB:CD:…" becomes "00:CD:…".
      String wrong = _thumbprint.replace(_thumbprint.substring(0, 2), _thumbprint.startsWith("00") ? "11" : "00");
      // A thumbprint mismatch answers notAccessible rather than 500.
      assertEquals("notAccessible", vrHealth("/hms/health", wrong).get("vrStatus").getAsString());
      // isCloud gets only the host and reaches the appliance on port 443, which Standins also
      // makes the appliance answer.
      Standins.Answer cloud = post("/services/isCloud", "vrServiceUrl", "127.0.0.1", "vrServiceThumbprint", wrong);
      assertFalse(result(cloud).get("result").getAsBoolean());
   }

   @Test
   public void getSrmHealthStatusChecksTheSrmUrl() throws Exception {
      JsonObject ok = result(post("/services/getSrmHealthStatus", "srmServiceUrl", appliance("/vcdr/vmomi/sdk")))
            .getAsJsonObject("result");
      assertEquals("ok", ok.get("srmStatus").getAsString());
      // The answer's srmServiceUrl is only scheme, host and port, with the path removed.
      assertEquals(appliance(""), ok.get("srmServiceUrl").getAsString());
      JsonObject missing = result(post("/services/getSrmHealthStatus", "srmServiceUrl", appliance("/missing")))
            .getAsJsonObject("result");
      // A path the appliance does not serve gives notAccessible inside a 200 answer.
      assertEquals("notAccessible", missing.get("srmStatus").getAsString());
   }

   @Test
   public void malformedAndEmptyUrlsAreErrors() throws Exception {
      // Each row holds the path, parameter name, value and expected exceptionMessage. "no-scheme"
      // fails URL parsing with a key for each endpoint, while a blank url answers invalid.url.
      String[][] calls = {
         { "/services/getSrmHealthStatus", "srmServiceUrl", "no-scheme", "srm.health.status.malformedurl.error" },
         { "/services/getVrHealthStatus", "vrHealthServiceUrl", "no-scheme", "vr.health.status.malformedurl.error" },
         { "/services/isUrlReachable", "url", "no-scheme", "check.reachable.malformedurl.error" },
         { "/services/isUrlReachable", "url", " ", "invalid.url" },
      };
      for (String[] call : calls) {
         // getVrHealthStatus also needs a thumbprint, so only its row adds one.
         Standins.Answer answer = call[1].equals("vrHealthServiceUrl")
               ? post(call[0], call[1], call[2], "vrHealthServiceThumbprint", _thumbprint)
               : post(call[0], call[1], call[2]);
         assertEquals(500, answer.status);
         assertEquals(call[3], answer.json.get("exceptionMessage").getAsString());
      }
   }

   @Test
   public void getRepConfigAnswersTheSpecAndEncryption() throws Exception {
      // The vmId is a urn ending with vc-1, the VC that has a session.
      JsonObject data = result(post("/services/getRepConfig", "vmId", "urn:vmomi:VirtualMachine:vm-1:vc-1"))
            .getAsJsonObject("result");
      assertTrue(data.get("encrypted").getAsBoolean());
      assertEquals("GID-1", data.getAsJsonObject("repConfig").get("vmReplicationId").getAsString());
      assertEquals(60, data.getAsJsonObject("repConfig").get("rpo").getAsInt());
   }

   @Test
   public void pingSessionKeepsTheSessionAlive() throws Exception {
      // The time is taken before the call, so a ping recorded during it is greater than or equal
      // to before.
      long before = System.currentTimeMillis();
      assertTrue(result(post("/services/pingSession")).get("result").getAsBoolean());
      assertTrue(Standins.host().getUserSessions().getLastPing() >= before);
   }

   @Test
   public void isCloudAsksTheApplianceOnHttps() throws Exception {
      Standins.Answer cloud = post("/services/isCloud", "vrServiceUrl", "127.0.0.1", "vrServiceThumbprint", _thumbprint);
      assertTrue(result(cloud).get("result").getAsBoolean());
   }

   @Test
   public void isUrlReachableAnswersWhetherTheUrlAnswers2xx() throws Exception {
      // "/" answers 2xx and "/missing" does not; the latter gives false rather than a 500.
      assertTrue(result(post("/services/isUrlReachable", "url", appliance("/"))).get("result").getAsBoolean());
      assertFalse(result(post("/services/isUrlReachable", "url", appliance("/missing"))).get("result").getAsBoolean());
   }

   @Test
   public void failuresAnswer500WithTheExceptionAndNoCacheHeaders() throws Exception {
      // vc-9 has no client session, so getRepConfig fails with a RuntimeException.
      Standins.Answer answer = post("/services/getRepConfig", "vmId", "urn:vmomi:VirtualMachine:vm-1:vc-9");
      assertEquals(500, answer.status);
      assertEquals("java.lang.RuntimeException", answer.json.get("exceptionClass").getAsString());
      assertEquals("No client session to requested VC.", answer.json.get("exceptionMessage").getAsString());
      assertEquals("no-cache, no-store, must-revalidate", answer.cacheControl);

      Standins.Answer caused = post("/services/getSrmHealthStatus", "srmServiceUrl", "no-scheme");
      // causeClass names the underlying MalformedURLException, while exceptionMessage carries the
      // endpoint's message key.
      assertEquals("java.net.MalformedURLException", caused.json.get("causeClass").getAsString());
      // Successful answers carry the same no-cache header as failures.
      assertEquals("no-cache, no-store, must-revalidate", post("/services/pingSession").cacheControl);
   }
}
