/*
 * Tests the adapter behind EventClassification data, once over the host's HTTP route and otherwise
 * by calling getData with RequestSpecs built here, one ServiceInstance parameter per VC. allEvents
 * maps each DR event found in the classification list to object types, and eventsByObjectType
 * lists the events for the constrained type. whileLoading holds a first request inside its load
 * through a wrapped UserSessionService, sends a second one meanwhile, then releases them, to show
 * that each answer covers only its own VCs.
 */
package com.vmware.draasclientplugin.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.vmware.draasclientplugin.Standins;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** EventClassification data, asked of the host's data service for the VCs named as parameters. */
public class DrEventAdapterTest {
   private static final Set<String> LISTED_EVENTS =
         new TreeSet<>(Set.of("hbr.primary.SyncStartedEvent", "hbr.primary.DeltaCompletedEvent"));

   @Test
   public void classifiesTheListedDrEventsOfTheVc() throws Exception {
      // The VC comes as a ServiceInstance URN parameter, and the objectType filter selects what
      // eventsByObjectType lists.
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
      // eventsByObjectType arrives as a JSON array, so it is copied into a set before comparing;
      // for VirtualMachine it holds the same two events as allEvents.
      properties.getAsJsonArray("eventsByObjectType").forEach(e -> byType.add(e.getAsString()));
      assertEquals(LISTED_EVENTS, byType);
   }

   /** @return a request of allEvents and eventsByObjectType, for the VCs given as parameters. */
   private static RequestSpec request(String property, Comparator comparator, Object value, String... vcGuids) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.propertyName = property;
      constraint.comparator = comparator;
      constraint.comparableValue = value;
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = new String[] { "allEvents", "eventsByObjectType" };
      // One ParameterSpec per VC GUID, each a ServiceInstance reference whose server GUID is that
      // VC; with no GUIDs the array is empty and the query names no VC.
      propertySpec.parameters = new ParameterSpec[vcGuids.length];
      for (int i = 0; i < vcGuids.length; i++) {
         propertySpec.parameters[i] = new ParameterSpec();
         propertySpec.parameters[i].parameter = new ManagedObjectReference("ServiceInstance", "ServiceInstance", vcGuids[i]);
      }
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      query.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      return request;
   }

   private static RequestSpec request(String... vcGuids) {
      return request("objectType", Comparator.EQUALS, "VirtualMachine", vcGuids);
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Set<String>> allEvents(Response response) {
      // Reads the first property of the first item of the first result set, which is allEvents
      // because it is first in propertyNames; the cast takes the value as a map from event name to
      // object types.
      return (Map<String, Set<String>>) response.resultSet[0].items[0].properties[0].value;
   }

   private static String constraintError(String property, Comparator comparator, Object value) throws Exception {
      RequestSpec request = request(property, comparator, value);
      DrEventAdapter adapter = Standins.bean(DrEventAdapter.class);
      // getData wraps the constraint failure in a RuntimeException, so the message checked is the
      // cause's; the request names no VC.
      return assertThrows(RuntimeException.class, () -> adapter.getData(request)).getCause().getMessage();
   }

   @Test
   public void eachAnswerHoldsTheEventsOfItsOwnVcsOnly() throws Exception {
      DrEventAdapter adapter = Standins.bean(DrEventAdapter.class);
      Response vc1 = adapter.getData(request("vc-1"));
      // With no VC parameters the answer holds an empty allEvents map, even though the same
      // adapter has just loaded the events of vc-1.
      Response none = adapter.getData(request());
      assertEquals(Map.of(), allEvents(none));
      assertEquals(LISTED_EVENTS, allEvents(vc1).keySet());
   }

   /**
    * @return what a request of the second VCs answers when it arrives while a request of the first
    * VCs loads its events.
    */
   private static Callable<Response> whileLoading(String firstVc, String secondVc) throws Exception {
      UserSessionService sessions = Standins.bean(UserSessionService.class);
      CountDownLatch loading = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      // The first getUserSession call, made while the first request loads, counts loading down and
      // blocks until release; later calls go straight to the real session service.
      DrEventAdapter adapter = new DrEventAdapter(new UserSessionService() {
         @Override
         public UserSession getUserSession() {
            if (loading.getCount() > 0) {
               loading.countDown();
               try {
                  release.await();
               } catch (InterruptedException e) {
                  throw new IllegalStateException(e);
               }
            }
            return sessions.getUserSession();
         }

         @Override
         public void ping() {
         }
      });
      FutureTask<Response> first = new FutureTask<>(() -> adapter.getData(request(firstVc)));
      new Thread(first).start();
      loading.await();
      FutureTask<Response> second = new FutureTask<>(() -> adapter.getData(request(secondVc)));
      Thread waiter = new Thread(second);
      waiter.start();
      // Polls every 10 ms until the second thread is WAITING, so that it has reached a blocked
      // state before the first load is released.
      while (waiter.getState() != Thread.State.WAITING) {
         Thread.sleep(10);
      }
      release.countDown();
      try {
         first.get();
      } catch (ExecutionException e) {
         // the first request's own failure
      }
      // Returns a callable instead of the response, so the caller chooses whether to expect a
      // failure; second::get rethrows the second request's failure as an ExecutionException.
      return second::get;
   }

   @Test
   public void aRequestArrivingDuringAnotherLoadLoadsItsOwnVcs() throws Exception {
      // vc-9 has no client session, so the second request fails with that message, two causes down
      // under ExecutionException and the adapter's wrapping exception, instead of answering from
      // the vc-1 load.
      Throwable failure = assertThrows(ExecutionException.class, whileLoading("vc-1", "vc-9")::call);
      assertEquals("No client session to requested VC.", failure.getCause().getCause().getMessage());
      // Reversed, the first load of vc-9 fails, yet the waiting vc-1 request still loads and
      // answers its own events.
      assertEquals(LISTED_EVENTS, allEvents(whileLoading("vc-9", "vc-1").call()).keySet());
   }

   @Test
   public void onlyAnObjectTypeEqualsConstraintIsAccepted() throws Exception {
      // Each invalid part of the constraint has its own message: a property other than objectType,
      // a comparator other than EQUALS, and a null value.
      assertEquals("Invalid constraint: property name not supported",
                   constraintError("name", Comparator.EQUALS, "VirtualMachine"));
      assertEquals("Invalid constraint: comparator CONTAINS not supported",
                   constraintError("objectType", Comparator.CONTAINS, "VirtualMachine"));
      assertEquals("Invalid constraint: null comparable value",
                   constraintError("objectType", Comparator.EQUALS, null));
   }
}
