package com.vmware.draasclientplugin.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.vmware.draasclientplugin.Standins;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** EventClassification data, asked of the host's data service for the VCs named as parameters. */
public class DrEventAdapterTest {
   private static final Set<String> LISTED_EVENTS =
         new TreeSet<>(Set.of("hbr.primary.SyncStartedEvent", "hbr.primary.DeltaCompletedEvent"));

   @Test
   public void classifiesTheListedDrEventsOfTheVc() throws Exception {
      Standins.Answer answer = Standins.get("/host/data?type=EventClassification"
            + "&properties=allEvents,eventsByObjectType&objectType=VirtualMachine"
            + "&parameter=urn:vmomi:ServiceInstance:ServiceInstance:vc-1");
      assertEquals(answer.json.toString(), 200, answer.status);
      JsonObject item = answer.json.getAsJsonArray("items").get(0).getAsJsonObject();
      assertEquals("urn:vri:EventClassification:drEvents", item.get("resourceObject").getAsString());
      JsonObject properties = item.getAsJsonObject("properties");
      // The SRM event (looked up as com.vmware.vcDr.RecoveryStartedEvent) and the unknown HMS
      // event are not in events.properties, so they are skipped.
      JsonObject allEvents = properties.getAsJsonObject("allEvents");
      assertEquals(LISTED_EVENTS, allEvents.keySet());
      assertEquals("VirtualMachine", allEvents.getAsJsonArray("hbr.primary.SyncStartedEvent").get(0).getAsString());
      Set<String> byType = new TreeSet<>();
      properties.getAsJsonArray("eventsByObjectType").forEach(e -> byType.add(e.getAsString()));
      assertEquals(LISTED_EVENTS, byType);
   }

   private static String constraintError(String property, Comparator comparator, Object value) throws Exception {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.propertyName = property;
      constraint.comparator = comparator;
      constraint.comparableValue = value;
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = new String[] { "eventsByObjectType" };
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      query.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      DrEventAdapter adapter = Standins.bean(DrEventAdapter.class);
      return assertThrows(RuntimeException.class, () -> adapter.getData(request)).getCause().getMessage();
   }

   @Test
   public void onlyAnObjectTypeEqualsConstraintIsAccepted() throws Exception {
      assertEquals("Invalid constraint: property name not supported",
                   constraintError("name", Comparator.EQUALS, "VirtualMachine"));
      assertEquals("Invalid constraint: comparator CONTAINS not supported",
                   constraintError("objectType", Comparator.CONTAINS, "VirtualMachine"));
      assertEquals("Invalid constraint: null comparable value",
                   constraintError("objectType", Comparator.EQUALS, null));
   }
}
