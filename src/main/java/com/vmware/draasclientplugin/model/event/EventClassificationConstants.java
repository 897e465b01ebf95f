/*
 * Holds the string names shared by the event classification service and its clients: a type name,
 * a property name and two result keys.
 */
package com.vmware.draasclientplugin.model.event;

/**
 * Constants for event classification service and client
 */
public class EventClassificationConstants {

   public static final String EVENT_CLASSIFICATION_TYPE = "EventClassification";
   public static final String OBJ_TYPE_PROPERTY = "objectType";
   public static final String ALL_EVENTS = "allEvents";
   public static final String EVENTS_BY_OBJ_TYPE = "eventsByObjectType";
}
