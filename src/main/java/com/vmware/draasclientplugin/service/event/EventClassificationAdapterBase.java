package com.vmware.draasclientplugin.service.event;

import com.vmware.draasclientplugin.model.event.EventClassificationConstants;
import com.vmware.draasclientplugin.util.DefaultUriSchemeUtil;
import com.vmware.draasclientplugin.util.query.PCQueryUtil;
import com.vmware.vim.vmomi.core.util.Validate;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Serves one fixed item per query, identified by the URI from getUriId(). Subclasses supply the
 * event data.
 */
public abstract class EventClassificationAdapterBase implements DataProviderAdapter {
   /**
    * {@inheritDoc}
    */
   @Override
   public Response getData(RequestSpec request) {
      Validate.notNull("Request cannot be null", request);
      QuerySpec[] querySpecs = request.querySpec;
      // Each query gets exactly one result set, at the same index as its QuerySpec.
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec query = querySpecs[i];
         // process the spec for filter, sort and page applying them as needed
         ResultSet result = processQuerySpec(query);
         // Filter, sort and paging are applied to the single built item after it is created.
         result = PCQueryUtil.applyFilterSortPage(result, query);
         resultSets[i] = result;
      }
      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   protected abstract String getUriId();

   protected abstract Map<String, Set<String>> getEventClassification();

   protected abstract Set<String> getEventClassification(String objectType);

   /**
    * Method for processing the query spec and returning the corresponding result set.
    * Throws if one of prerequisites is not fulfilled, eg. resource spec is null, etc.
    *
    * @param querySpec The query spec to process.
    * @return The result set.
    */
   private ResultSet processQuerySpec(QuerySpec querySpec) {
      // A constraint is required even when no object type is wanted. Without one the query is
      // rejected.
      if (querySpec == null || querySpec.resourceSpec == null
            || querySpec.resourceSpec.constraint == null) {
         throw new IllegalArgumentException("Invalid query spec");
      }
      return buildResultSet(querySpec);
   }

   /**
    * Method for building the ResultSet. In this case we expect the result set to have only one
    * item having as a uri the same uri as the PP.
    *
    * @param querySpec The query spec specifying result properties.
    * @return The result set.
    */
   private ResultSet buildResultSet(QuerySpec querySpec) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = DefaultUriSchemeUtil.createUri(
            EventClassificationConstants.EVENT_CLASSIFICATION_TYPE, getUriId());
      resultItem.properties = buildResultProperties(querySpec);

      ResultSet resultSet = new ResultSet();
      resultSet.queryName = querySpec.name;
      // The count is always 1, whatever properties were requested.
      resultSet.totalMatchedObjectCount = 1;
      resultSet.items = new ResultItem[] { resultItem };
      return resultSet;
   }

   /**
    * Method for building the list of properties, this might vary based on what properties the
    * client wants to pull. For now we check for allEvents and eventsByObjectType.
    *
    * @param querySpec The query spec specifying the requested properties.
    * @return Array of property values.
    */
   private PropertyValue[] buildResultProperties(QuerySpec querySpec) {
      ArrayList<PropertyValue> result = new ArrayList<>();
      // Either property, both or neither may be requested. Neither yields an empty properties
      // array.
      if (allEventsAreRequested(querySpec)) {
         result.add(buildAllEventsProperty());
      }
      if (eventsByMoTypeAreRequested(querySpec)) {
         result.add(buildEventsByTypeProperty(querySpec));
      }
      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * Are all events requested?
    *
    * @param querySpec The request contains a list of properties. The method returns true
    * if there is an 'allEvents' property among them.
    */
   private boolean allEventsAreRequested(QuerySpec querySpec) {
      // A null or empty propertySpecs array means nothing was requested. Each propertyNames array
      // is assumed non-null.
      if ((querySpec.resourceSpec.propertySpecs == null) ||
            (querySpec.resourceSpec.propertySpecs.length == 0)) {
         return false;
      }
      PropertySpec[] propSpecs = querySpec.resourceSpec.propertySpecs;
      for (PropertySpec propSpec : propSpecs) {
         for (String property : propSpec.propertyNames) {
            if (EventClassificationConstants.ALL_EVENTS.equals(property)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Are events by object type requested?
    *
    * @param querySpec The request contains a list of properties. The method returns true
    * if there is an 'eventsByObjectType' property among them.
    */
   private boolean eventsByMoTypeAreRequested(QuerySpec querySpec) {
      if ((querySpec.resourceSpec.propertySpecs == null) ||
            (querySpec.resourceSpec.propertySpecs.length == 0)) {
         return false;
      }
      PropertySpec[] propSpecs = querySpec.resourceSpec.propertySpecs;
      for (PropertySpec propSpec : propSpecs) {
         for (String property : propSpec.propertyNames) {
            if (EventClassificationConstants.EVENTS_BY_OBJ_TYPE.equals(property)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Method for building the value of allEvents property.
    *
    * @return The PropertyValue object.
    */
   private PropertyValue buildAllEventsProperty() {
      Map<String, Set<String>> allEvents = getEventClassification();
      PropertyValue pv = new PropertyValue();
      pv.propertyName = EventClassificationConstants.ALL_EVENTS;
      pv.value = allEvents;
      return pv;
   }

   /**
    * Method for building the value of eventsByObjectType property.
    *
    * @return The PropertyValue object.
    */
   private PropertyValue buildEventsByTypeProperty(QuerySpec querySpec) {
      Set<String> eventsByType = null;
      String objectType = getObjectType(querySpec);
      // Without an objectType constraint the value is null, not an empty set.
      if (objectType != null){
         eventsByType = getEventClassification(objectType);
      }
      PropertyValue pv = new PropertyValue();
      pv.propertyName = EventClassificationConstants.EVENTS_BY_OBJ_TYPE;
      pv.value = eventsByType;
      return pv;
   }

   /**
    * The method finds the object type, which is specified by the QuerySpec constraint.
    *
    * @return The object type or null if no objectType constraint is specified (which is OK).
    */
   private String getObjectType(QuerySpec querySpec) {
      // A constraint that is not a PropertyConstraint is ignored. A PropertyConstraint must be
      // objectType EQUALS with a non-null value, or the query is rejected.
      if (!(querySpec.resourceSpec.constraint instanceof PropertyConstraint)) {
         return null;
      } else {
         PropertyConstraint pc = (PropertyConstraint) querySpec.resourceSpec.constraint;
         if (!pc.propertyName.equals(EventClassificationConstants.OBJ_TYPE_PROPERTY)) {
            throw new IllegalArgumentException("Invalid constraint: property " + pc.propertyName
                  + " not supported");
         }
         if (!Comparator.EQUALS.equals(pc.comparator)) {
            throw new IllegalArgumentException("Invalid constraint: comparator " + pc.comparator
                  + " not supported");
         }
         if (pc.comparableValue == null) {
            throw new IllegalArgumentException("Invalid constraint: null comparable value");
         }
         return pc.comparableValue.toString();
      }
   }
}
