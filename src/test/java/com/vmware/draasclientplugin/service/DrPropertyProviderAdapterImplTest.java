/*
 * Asks the host data route for the four draas flags of one VM at a time and compares them for a VM
 * on a VC that supports HMS and a VM on a VC without it. The helper builds the query from the
 * fixed PROPERTIES list and returns only the properties object of the first result item, so each
 * test reads just the flags.
 */
package com.vmware.draasclientplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.vmware.draasclientplugin.Standins;

import org.junit.Test;

/** The draas:* VM properties, asked of the host's data service as a host request. */
public class DrPropertyProviderAdapterImplTest {
   private static final String PROPERTIES = "draas:isVrReplicated,draas:isSiteRecoverySupported,"
         + "draas:isVrReplAndSupported,draas:isVrReplEligibleAndSupported";

   private static JsonObject properties(String vmId) throws Exception {
      Standins.Answer answer = Standins.get("/host/data?objectId=" + vmId + "&properties=" + PROPERTIES);
      assertEquals(answer.json.toString(), 200, answer.status);
      // If the items array is empty, get(0) throws and the test fails.
      JsonObject item = answer.json.getAsJsonArray("items").get(0).getAsJsonObject();
      return item.getAsJsonObject("properties");
   }

   @Test
   public void replicatedVmOfAVcWithSupportedHms() throws Exception {
      JsonObject vm = properties("urn:vmomi:VirtualMachine:vm-1:vc-1");
      assertTrue(vm.get("draas:isVrReplicated").getAsBoolean());
      assertTrue(vm.get("draas:isSiteRecoverySupported").getAsBoolean());
      assertTrue(vm.get("draas:isVrReplAndSupported").getAsBoolean());
      assertTrue(vm.get("draas:isVrReplEligibleAndSupported").getAsBoolean());
   }

   @Test
   public void vmOfAVcWithoutHmsIsNotSupported() throws Exception {
      JsonObject vm = properties("urn:vmomi:VirtualMachine:vm-1:vc-2");
      // The VM still counts as replicated; only the flags that also need Site Recovery support on
      // its VC turn false.
      assertTrue(vm.get("draas:isVrReplicated").getAsBoolean());
      assertFalse(vm.get("draas:isSiteRecoverySupported").getAsBoolean());
      assertFalse(vm.get("draas:isVrReplAndSupported").getAsBoolean());
      assertFalse(vm.get("draas:isVrReplEligibleAndSupported").getAsBoolean());
   }
}
