package com.vmware.draasclientplugin.service.event;

import com.vmware.draasclientplugin.helper.UserSessionServiceHelper;
import com.vmware.draasclientplugin.model.event.DrEventClassification;
import com.vmware.draasclientplugin.model.event.EventClassificationConstants;
import com.vmware.draasclientplugin.vmomi.VcStubFactory;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.type;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides the query results for EventClassification parametrized data object.
 * The result contains two properties: allEvents and eventsByObjectType. The first one is a
 * map containing all DR-related events of the VC servers referenced in the request and the
 * second one is a Set of the events occurring on the requested object type.
 * <p>
 * The result set contains a single item whose URI id is {@value #URI_ID}.
 */

@type(EventClassificationConstants.EVENT_CLASSIFICATION_TYPE)
public class DrEventAdapter extends EventClassificationAdapterBase {
   private static final Log LOGGER = LogFactory.getLog(DrEventAdapter.class);

   // PP name and URI id for EventClassification
   private static final String URI_ID = "drEvents";

   // File where the event and object type mapping is kept
   private static final String EVENTS_FILE_PATH = "events.properties";

   // Event base constants
   private static final String SRM_EVENT_KEY = "com.vmware.vcDr";
   private static final String HMS_EVENT_KEY = "com.vmware.vcHms";
   private static final String HBR_EVENT_KEY = "hbr.primary";

   private final UserSessionService _userSessionService;

   // this is used to make the request for event classification synchronous,
   // ie. block other requesting threads until the events were loaded.
   private BlockingFuture<Void> _initFuture = null;

   /**
    * {@inheritDoc}
    */
   @Override
   public Response getData(RequestSpec request) {
      // The first caller to find no pending load creates the future and loads the events. Callers
      // that arrive while that load runs get the same future and wait on it, then start over, so
      // one load runs at a time. The future is cleared after each load, so every request triggers
      // a load of its own VCs.
      BlockingFuture<Void> future;
      synchronized(this) {
         future = _initFuture;
         if (_initFuture == null) {
            _initFuture = new BlockingFuture<>();
         }
      }
      // A non-null future means another thread is loading the events of its own request's VCs.
      // Wait for it, whether it succeeds or fails, then start over to load this request's VCs.
      if (future != null) {
         try {
            future.get();
         } catch (ExecutionException e) {
            LOGGER.debug("Another request's load of DR events failed.", e);
         } catch (Exception e) {
            LOGGER.error("Cannot get DR events.", e);
            throw new RuntimeException(e);
         }
         return getData(request);
      } else {
         // The exception is kept so that the finally block can pass it to waiting threads through
         // the future.
         Exception ex = null;
         try {
            loadEvents(request);
            return super.getData(request);
         } catch (Exception e) {
            ex = e;
            LOGGER.error("Cannot get DR events.", ex);
            throw new RuntimeException(e);
         } finally {
            // The future is completed and cleared under the same lock that creates it. Threads
            // holding this future are released, and the next request starts a new load.
            synchronized(this) {
               if (ex != null) {
                  _initFuture.setException(ex);
               } else {
                  _initFuture.set();
               }
               _initFuture = null;
            }
         }
      }
   }

   /**
    * Constructor for DrEventAdapter.
    *
    * @param userSessionService The user session service.
    */
   public DrEventAdapter(UserSessionService userSessionService) {
      _userSessionService = userSessionService;
   }

   /**
    * @see EventClassificationAdapterBase#getEventClassification()
    */
   @Override
   protected Map<String, Set<String>> getEventClassification() {
      // A copy of the static classification of the most recent load, taken while that load still
      // holds the future, so that a later load does not change an answer already given.
      return new HashMap<>(DrEventClassification.getObjTypesByEvent());
   }

   /**
    * @see EventClassificationAdapterBase#getEventClassification(String)
    */
   @Override
   protected Set<String> getEventClassification(String objectType) {
      return DrEventClassification.getEventsByObjType(objectType);
   }

   /**
    * @see EventClassificationAdapterBase#getUriId()
    */
   @Override
   protected String getUriId() {
      return URI_ID;
   }

   /**
    * Method for pulling DR related events from VC.
    * <p>SRM event keys are looked up in the events file by the SRM event base followed by
    * the last part of the key.
    *
    * @param serverGuid The uuid for the VC.
    * @return List of DR related event infos.
    */
   private List<DrEventClassification.EventInfo> getDrEvents(String serverGuid)
         throws Exception {
      // Without a client session for the VC, the whole load fails, not just this VC.
      ServerInfo vc = UserSessionServiceHelper.getServerInfoObject(serverGuid, _userSessionService);
      if (vc == null) {
         throw new RuntimeException("No client session to requested VC.");
      } else {
         List<DrEventClassification.EventInfo> drEvents = new ArrayList<>();
         // The stub factory is closed by try-with-resources once the descriptions have been read.
         try (VcStubFactory vcStubFactory = new VcStubFactory(vc)) {
            EventManager eventManager = vcStubFactory.createStub(
                  vcStubFactory.getServiceInstance().getContent().getEventManager());
            EventDescription eventDescription = eventManager.getDescription();

            Properties eventTargets = new Properties();
            InputStream input = null;
            try {
               input = getClass().getClassLoader().getResourceAsStream(EVENTS_FILE_PATH);
               // The events file is read from the classpath on every load. If the resource is
               // missing, the stream is null and loading fails.
               eventTargets.load(input);
               for (EventDescription.EventDetail eventDetail : eventDescription.getEventInfo()) {
                  String eventInfo = eventDetail.getFullFormat();
                  if (eventInfo.startsWith(SRM_EVENT_KEY) || eventInfo.startsWith(HMS_EVENT_KEY)
                        || eventInfo.startsWith(HBR_EVENT_KEY)) {
                     // The event key is the text before the first '|'. The pipe is escaped because
                     // split takes a regex.
                     String[] eventInfoSplit = eventInfo.split("\\|");
                     String eventKey = eventInfoSplit[0];
                     String eventTargetsKey = eventKey;
                     if(eventKey.startsWith(SRM_EVENT_KEY)) {
                        // SRM keys are looked up by the base plus the last dotted segment. For
                        // example, "com.vmware.vcDr.a.b.Name" is looked up as
                        // "com.vmware.vcDr.Name". The substring keeps the leading dot.
                        int lastDotIndex = eventKey.lastIndexOf(".");
                        String suffix = eventKey.substring(lastDotIndex);
                        eventTargetsKey = SRM_EVENT_KEY + suffix;
                     }
                     String target = eventTargets.getProperty(eventTargetsKey);
                     // An event with no entry, or an empty entry, in the file is only logged and
                     // then skipped.
                     if (target != null && target.length() != 0) {
                        drEvents.add(new DrEventClassification.EventInfo(eventKey, target));
                     } else {
                        LOGGER.warn("Unknown event found: " + eventInfo
                              + ". Events property file should probably be updated.");
                     }
                  }
               }
            } finally {
               if (input != null) {
                  input.close();
               }
            }
         }
         return drEvents;
      }
   }

   /**
    * Re-loads events for the VCs present in the request spec.
    *
    * @param request The request object for which we need to generate the event classification.
    */
   private void loadEvents(RequestSpec request)
         throws Exception {
      Set<String> vcGuids = getVcGuids(request);
      // The maps are cleared before reloading, so they hold only events from the VCs in this
      // request. If one VC fails, the maps keep only the VCs loaded before it.
      DrEventClassification.clearEventsByObjTypeMap();
      DrEventClassification.getObjTypesByEvent().clear();
      for (String vcGuid : vcGuids) {
         DrEventClassification.addEvents(getDrEvents(vcGuid));
      }
   }

   /**
    * Method for retrieving the guids of the VCs referenced in the request.
    *
    * @param request Request contains query specs whose parameters reference VC objects.
    * @return Set of VC server guids.
    */
   private Set<String> getVcGuids(RequestSpec request) {
      // A set, so a VC referenced by several parameters is queried once.
      Set<String> guids = new HashSet<>();
      QuerySpec[] querySpecs = request.querySpec;
      for (QuerySpec querySpec : querySpecs) {
         ResourceSpec resourceSpec = querySpec.resourceSpec;
         for (PropertySpec propertySpec : resourceSpec.propertySpecs) {
            ParameterSpec[] parameterSpecs = propertySpec.parameters;
            if (parameterSpecs != null) {
               for (ParameterSpec parameterSpec : parameterSpecs) {
                  if (parameterSpec.parameter instanceof ManagedObjectReference) {
                     ManagedObjectReference moref = (ManagedObjectReference) parameterSpec.parameter;
                     guids.add(moref.getServerGuid());
                  }
               }
            }
         }
      }
      return guids;
   }
}
