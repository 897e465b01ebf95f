/*
 * Orderings for sorting server registrations by UI version, SRM items by extension key, and VC
 * items by their best service status and then by name. Each comparator places null keys toward the
 * end.
 */
package com.vmware.draasclientplugin.util;

import com.vmware.draasclientplugin.ls.model.ServerRegistration;
import com.vmware.draasclientplugin.ls.model.ServerType;
import com.vmware.draasclientplugin.ls.model.VersionedEndpoint;
import com.vmware.draasclientplugin.model.ServiceStatus;
import com.vmware.draasclientplugin.model.SrmListItem;
import com.vmware.draasclientplugin.model.VcListItem;

import java.util.Comparator;

/**
 * Comparators utility.
 */
public class Comparators {

   /**
    * Compares server registrations by highest uiEndpoint version
    * (descending).
    */
   public static class ServerRegistrationByUiVersion implements
         Comparator<ServerRegistration> {

      @Override
      public int compare(final ServerRegistration s1, final ServerRegistration s2) {
         final VersionedEndpoint ui1 = s1.getUiEndpoint();
         final VersionedEndpoint ui2 = s2.getUiEndpoint();

         // A missing endpoint on s1 puts s1 last even when s2 has none either; one missing only on
         // s2 puts s2 last.
         if (ui1 == null) {
            return 1;
         }
         if (ui2 == null) {
            return -1;
         }

         // a missing version sorts last
         if (ui1.getVersion() == null) {
            return ui2.getVersion() == null ? 0 : 1;
         }
         if (ui2.getVersion() == null) {
            return -1;
         }
         // Comparing ui2 to ui1 gives descending order: if s1's version is greater, the result is
         // negative and s1 comes first.
         if (ui2.getVersion().compareTo(ui1.getVersion()) == 0) {
            // on equal versions HMS comes first, then by server GUID
            if (ServerType.HMS.equals(s1.getServerType())) {
               return -1;
            }
            else if (ServerType.HMS.equals(s2.getServerType())) {
               return 1;
            }
            else if (s1.getServerGuid() == null) {
               return 1;
            }
            else {
               // On a tie with neither side HMS, GUIDs ascend in their natural order.
               return s1.getServerGuid().compareTo(s2.getServerGuid());
            }
         } else {
            return ui2.getVersion().compareTo(ui1.getVersion());
         }
      }
   }

   /**
    * Sorts SRMs by extension key.
    */
   public static class SrmExtensionComparator implements Comparator<SrmListItem> {
      @Override
      public int compare(final SrmListItem srm1, final SrmListItem srm2) {
         // A null key on srm1 sorts it after; otherwise keys ascend in natural order.
         if (srm1.getExtensionKey() == null) {
            return 1;
         }
         return srm1.getExtensionKey().compareTo(
               srm2.getExtensionKey());
      }
   }

   public static class VcStatusComparator implements Comparator<VcListItem> {
      @Override
      public int compare(final VcListItem vcListItem1, final VcListItem vcListItem2) {
         // Each item is ranked by the lowest status among its VR and SRMs, where smaller by
         // compareTo means better.
         ServiceStatus status1 = findBestStatusAmongServers(vcListItem1);
         ServiceStatus status2 = findBestStatusAmongServers(vcListItem2);

         if (status1 != status2) {
            // a null status sorts last
            if (status1 == null) {
               return 1;
            }
            if (status2 == null) {
               return -1;
            }
            return status1.compareTo(status2);
         } else {
            // Equal statuses, including both null, fall back to ascending VC name.
            return vcListItem1.getVcName().compareTo(vcListItem2.getVcName());
         }

      }

      private ServiceStatus findBestStatusAmongServers(final VcListItem vc) {
         // With no VR, the starting value is notInstalled, and any SRM whose status compares lower
         // replaces it, so the result is the minimum over VR and all SRMs.
         ServiceStatus status = vc.getVr() == null ? ServiceStatus.notInstalled : vc.getVr().getStatus();
         final SrmListItem[] srms = vc.getSrms();

         if (srms == null || srms.length == 0) {
            return status;
         }

         for (final SrmListItem srm : srms) {
            if (srm.getStatus().compareTo(status) < 0) {
               // a lower status is a better one
               status = srm.getStatus();
            }
         }
         return status;
      }
   }

}
