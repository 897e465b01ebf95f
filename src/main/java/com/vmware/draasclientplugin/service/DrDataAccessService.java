package com.vmware.draasclientplugin.service;

import com.vmware.vise.data.query.PropertyValue;

/**
 * Fetch property values for an object from data service
 */
public interface DrDataAccessService {
   /**
    * Fetch property values for an object from data service
    * @param encodedObjectId encoded object ID to fetch data for
    * @param properties all properties to get values for
    * @throws Exception
    */
   public PropertyValue[] getProperties(String encodedObjectId, String[] properties) throws Exception;

   /**
    * Fetch property values for an object from data service
    * @param objectRef value to fetch data for
    * @param properties all properties to get values for
    * @throws Exception
    */
   public PropertyValue[] getProperties(Object objectRef, String[] properties) throws Exception;

   /**
    * Gets object uid for a server object id
    * @param encodedObjectId object id of the server object
    * @throws Exception
    */
   public String getObjectUid(String encodedObjectId) throws Exception;

}
