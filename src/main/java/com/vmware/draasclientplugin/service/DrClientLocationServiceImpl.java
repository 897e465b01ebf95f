/*
 * Resolves the DR UI URL for one vCenter. It validates the guid, scans the vCenter registrations
 * from service discovery for a case-insensitive guid match, asks DrUiUtil.findDrClient for that
 * server's DR UI locations and returns the chosen one in a UiUrlInfo. A blank or unmatched guid
 * throws, while a matched vCenter with no usable location yields a UiUrlInfo that carries an error
 * message instead of a URL.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.ls.ServiceDiscovery;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.model.UiUrlInfo;
import com.vmware.draasclientplugin.ssl.DrHttpConnection;
import com.vmware.draasclientplugin.util.DrUiUtil;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrClientLocationServiceImpl implements DrClientLocationService {

   private static final Log LOGGER = LogFactory.getLog(DrClientLocationServiceImpl.class);

   private final ServiceDiscovery _lsppDiscovery;
   private final DrHttpConnection _drHttpConnection;

   public DrClientLocationServiceImpl(ServiceDiscovery lsppDiscovery, DrHttpConnection drHttpConnection) {
      _lsppDiscovery = lsppDiscovery;
      _drHttpConnection = drHttpConnection;
   }

   @Override
   public UiUrlInfo getDrClientLocation(String vcGuid) throws URISyntaxException {
      // Null, empty and whitespace-only guids are rejected before any lookup, with the same
      // message used for an unknown guid.
      if (vcGuid == null || vcGuid.trim().length() == 0) {
         throw new RuntimeException(LocalizedMessages.INVALID_VC_GUID);
      }
      List<VcServer> vcs = _lsppDiscovery.getVcRegistrations();
      for (VcServer vc : vcs) {
         if (!vc.getGuid().equalsIgnoreCase(vcGuid)) {
            continue;
         }

         String clientInfoUrl = null;

         try {
            List<DrUiUtil.DrUiLocation> drClients = DrUiUtil.findDrClient(_drHttpConnection, vc);
            // If several locations are marked to be used, the last one in the list wins, because
            // the loop does not stop at the first match.
            for (DrUiUtil.DrUiLocation drClient : drClients) {
               if (drClient.isShouldUse()) {
                  clientInfoUrl = drClient.getLocation();
               }
            }
         } catch (InterruptedException e) {
            String msg = "Cannot find UI endpoint for VC server with guid: " + vc.getGuid();
            LOGGER.error(msg, e);
            // Restores the interrupt flag before rethrowing, so callers further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(msg, e);
         }

         UiUrlInfo result = new UiUrlInfo(); 
         // An empty location string is treated like no location and leads to the error message
         // path.
         if (clientInfoUrl != null && !clientInfoUrl.equals("")) {
            result.setUrl(clientInfoUrl);
         } else {
            String msg = "No healthy UI or incomplete DR UI extension for VC " + vcGuid;
            LOGGER.error(msg);
            result.setErrorMessage(LocalizedMessages.NO_HEALTHY_UI_FOUND);
         }

         // Returns from inside the loop, so only the first vCenter whose guid matches is
         // consulted.
         return result;
      }
      RuntimeException e = new RuntimeException(LocalizedMessages.INVALID_VC_GUID);
      LOGGER.error("No VC in LS has guid " + vcGuid , e);
      throw e;
   }
}
