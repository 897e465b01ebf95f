/*
 * Reads properties and uids of objects for callers that hold an encoded object id. The id is first
 * decoded into a reference through the object reference service, then handed to DataServiceHelper
 * or to that service's getUid. The constructor also passes the reference service to
 * DataServiceHelper through a static setter.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.helper.DataServiceHelper;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetch property values for an object from data service
 */
public class DrDataAccessServiceImpl implements DrDataAccessService {

   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;

   @Autowired
   public DrDataAccessServiceImpl(DataService dataService, ObjectReferenceService objectReferenceService) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
      DataServiceHelper.setObjectReferenceService(objectReferenceService);
   }

   @Override
   public PropertyValue[] getProperties(String encodedObjectId, String[] properties) throws Exception {
      final Object ref = getDecodedReference(encodedObjectId);
      return getProperties(ref, properties);
   }

   @Override
   public PropertyValue[] getProperties(Object objectRef, String[] properties) throws Exception {
      return DataServiceHelper.getProperties(_dataService, objectRef, properties);
   }

   @Override
   public String getObjectUid(String encodedObjectId) throws Exception {
      final Object ref = getDecodedReference(encodedObjectId);
      return _objectReferenceService.getUid(ref);
   }

   private Object getDecodedReference(String encodedObjectId) throws Exception {
      // A null reference becomes a checked Exception naming the id, so getProperties and
      // getObjectUid never go on with a missing object.
      final Object ref  = _objectReferenceService.getReference(encodedObjectId, true);
      if (ref == null) {
         throw new Exception("Object not found with id: " + encodedObjectId);
      }
      return ref;
   }
}
