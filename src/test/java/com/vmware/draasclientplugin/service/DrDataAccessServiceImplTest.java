/*
 * Checks the data access service two ways: over the host's HTTP data-access route, where a VM's
 * uid and two draas properties come back as JSON, and directly as a bean, where an unknown object
 * id throws an exception with a fixed message.
 */
package com.vmware.draasclientplugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.vmware.draasclientplugin.Standins;

import org.junit.Test;

/** The plug-in's data access service over the host's data service. */
public class DrDataAccessServiceImplTest {

   @Test
   public void readsPropertyValuesAndUidOfAnObject() throws Exception {
      Standins.Answer answer = Standins.get("/host/dataAccess?objectId=urn:vmomi:VirtualMachine:vm-2:vc-1"
            + "&properties=draas:isVrReplicated,draas:isSiteRecoverySupported");
      // Passing the JSON body as the assertion message shows what the server answered whenever the
      // status is not 200.
      assertEquals(answer.json.toString(), 200, answer.status);
      assertEquals("urn:vmomi:VirtualMachine:vm-2:vc-1", answer.json.get("uid").getAsString());
      JsonObject properties = answer.json.getAsJsonObject("properties");
      assertEquals(false, properties.get("draas:isVrReplicated").getAsBoolean());
      assertEquals(true, properties.get("draas:isSiteRecoverySupported").getAsBoolean());
   }

   @Test
   public void unknownObjectIdIsAnError() throws Exception {
      DrDataAccessService service = Standins.bean(DrDataAccessService.class);
      Exception e = assertThrows(Exception.class, () -> service.getObjectUid("not-an-id"));
      assertEquals("Object not found with id: not-an-id", e.getMessage());
   }
}
