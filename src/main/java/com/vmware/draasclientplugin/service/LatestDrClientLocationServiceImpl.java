/*
 * Resolves a vCenter guid to its ServiceDiscovery registration and passes that registration, with
 * the shared DrHttpConnection, to DrUiUtil.findDrClient to obtain the DR UI locations. Blank or
 * unknown guids and lookup failures are all reported as RuntimeExceptions carrying localized
 * message keys.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.ls.ServiceDiscovery;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.ssl.DrHttpConnection;
import com.vmware.draasclientplugin.util.DrUiUtil;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LatestDrClientLocationServiceImpl implements LatestDrClientLocationService {

   private static final Log LOGGER = LogFactory
      .getLog(LatestDrClientLocationServiceImpl.class);

   /** Service to retrieve services registrations data */
   private final ServiceDiscovery _lsppDiscovery;
   private final DrHttpConnection _drHttpConnection;

   public LatestDrClientLocationServiceImpl(ServiceDiscovery lsppDiscovery,
      DrHttpConnection drHttpConnection) {
      _lsppDiscovery = lsppDiscovery;
      _drHttpConnection = drHttpConnection;
   }

   /**
    * Get the DR UI locations for the VC with the given guid
    *
    * @return DR UI locations
    */

   @Override
   public List<DrUiUtil.DrUiLocation> getLatestDrClientLocation(String vcGuid) {
      if (vcGuid == null || vcGuid.trim().length() == 0) {
         throw new RuntimeException(LocalizedMessages.INVALID_VC_GUID);
      }

      VcServer vc = null;
      // Guids match case-insensitively and the first match wins; a registration with a null guid
      // never matches, because equalsIgnoreCase returns false for null.
      for (VcServer vcReg : _lsppDiscovery.getVcRegistrations()) {
         if (vcGuid.equalsIgnoreCase(vcReg.getGuid())) {
            vc = vcReg;
            break;
         }
      }

      if (vc == null) {
         RuntimeException e = new RuntimeException(LocalizedMessages.INVALID_VC_GUID);
         LOGGER.error("No VC in LS has guid " + vcGuid, e);
         throw e;
      }

      // Interruption and URI errors from the search are both mapped to the no-healthy-UI message.
      try {
         return DrUiUtil.findDrClient(_drHttpConnection, vc);
      } catch (InterruptedException e) {
         // Setting the interrupt flag again before rethrowing lets code further up the call stack
         // still see that the thread was interrupted.
         RuntimeException re = new RuntimeException(LocalizedMessages.NO_HEALTHY_UI_FOUND, e);
         LOGGER.error("Cannot find UI endpoint for VC server with guid: " + vc.getGuid(), e);

         // Restore interrupted status
         Thread.currentThread().interrupt();
         throw re;
      } catch (URISyntaxException e) {
         RuntimeException re = new RuntimeException(LocalizedMessages.NO_HEALTHY_UI_FOUND, e);
         LOGGER.error("Cannot find UI endpoint for VC server with guid: " + vc.getGuid(), e);
         throw re;
      }
   }
}
