/*
 * Keeps a process-wide, two-way index between event ids and object type names, built from the
 * EventInfo key and target pairs passed to addEvents. Each pair goes into both static maps, so the
 * event-to-types map and the type-to-events map mirror each other until clearEventsByObjTypeMap
 * empties only the type side.
 */
package com.vmware.draasclientplugin.model.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrEventClassification {

   public static class EventInfo {
      private String _key;
      private String _target;

      public EventInfo(String key, String target){
         _key = key;
         _target = target;
      }

      String getKey() {
         return _key;
      }

      String getTarget() {
         return _target;
      }

   }

   /**
    * Shared by all callers for the life of the class. getObjTypesByEvent hands out this map
    * itself, so any change made through it shows up here.
    */
   private final static Map<String, Set<String>> _objTypesByEvent = new HashMap<String, Set<String>>();
   private final static Map<String, Set<String>> _eventsByObjType = new HashMap<String, Set<String>>();

   public static Map<String, Set<String>> getObjTypesByEvent() {
      return _objTypesByEvent;
   }

   public static void clearEventsByObjTypeMap() {
      _eventsByObjType.clear();
   }

   /**
    * Returns null, not an empty set, for a type that was never added or after the map has been
    * cleared.
    */
   public static Set<String> getEventsByObjType(String objectType) {
      return _eventsByObjType.get(objectType);
   }

   public static void addEvents(List<EventInfo> events) {
      for (EventInfo event : events) {
         addEvent(event.getKey(), event.getTarget());
      }
   }

   /**
    * Repeated pairs change nothing because both sides use sets. For example, adding (e1, VM) twice
    * leaves e1 -> {VM} and VM -> {e1}.
    */
   private static void addEvent(String eventId, String typeName) {
      Set<String> objectTypes = _objTypesByEvent.get(eventId);
      if (objectTypes == null) {
         objectTypes = new HashSet<String>();
         _objTypesByEvent.put(eventId, objectTypes);
      }
      objectTypes.add(typeName);

      Set<String> eventIds = _eventsByObjType.get(typeName);
      if (eventIds == null) {
         eventIds = new HashSet<String>();
         _eventsByObjType.put(typeName, eventIds);
      }
      eventIds.add(eventId);
   }

}
