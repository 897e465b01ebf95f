/*
 * Stand-in for the AFD client of the host platform (outside code that no registry serves). The
 * platform daemon is not rebuilt: the client answers the lookup service location that the host's
 * configuration gives in the system property vmafd.lsLocation.
 */
package com.vmware.af;

public class VmAfClient {
   public static final String LS_LOCATION_PROPERTY = "vmafd.lsLocation";

   private final String _host;

   public VmAfClient(String host) {
      _host = host;
   }

   public String getLSLocation() {
      String location = System.getProperty(LS_LOCATION_PROPERTY);
      if (location == null || location.isEmpty()) {
         throw new IllegalStateException("No lookup service location known to AFD on " + _host);
      }
      return location;
   }
}
