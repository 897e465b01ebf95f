/*
 * Builds one data-service query for the properties of a single object and returns the values from
 * the first item of the result. The object reference service sits in a static field that
 * setObjectReferenceService must fill before getProperties runs. getProperties uses it to get the
 * object's type, which both the identity constraint and the property spec need. Only the first
 * result set and its first item are read, because the request holds exactly one query pinned to
 * one object.
 */
package com.vmware.draasclientplugin.helper;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;

/**
 * Queries the host's data service for the properties of one object.
 */
public class DataServiceHelper {

   /**
    * Static, so all callers share it; it stays null until the setter runs, and getProperties
    * throws NullPointerException if called before then.
    */
   private static ObjectReferenceService _objectReferenceService;

   public static void setObjectReferenceService(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   /**
    * @return the object's values of the properties, or an empty array when the data service found
    * no such object; a query error is thrown.
    */
   public static PropertyValue[] getProperties(DataService dataService, Object objectRef, String[] properties)
         throws Exception {
      String type = _objectReferenceService.getResourceObjectType(objectRef);

      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = objectRef;
      constraint.targetType = type;

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.type = type;
      propertySpec.propertyNames = properties;

      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      query.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };

      Response response = dataService.getData(request);
      // The request carried exactly one query, so the single result set sits at index 0.
      ResultSet resultSet = response.resultSet[0];
      // A query error is rethrown as it is, so it reaches the caller rather than looking like an
      // empty result.
      if (resultSet.error != null) {
         throw resultSet.error;
      }
      // A null array and an empty array both mean the object was not found, and both give the
      // caller a zero-length array rather than null.
      if (resultSet.items == null || resultSet.items.length == 0) {
         return new PropertyValue[0];
      }
      // The identity constraint targets one object, so at most the first item matters and any
      // further items are ignored.
      return resultSet.items[0].properties;
   }
}
