package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.VrHealthStatus;

/**
 * Interface to handle Viewing VR Health Status.
 */
public interface VrHealthStatusService {

   /**
    * Queries the health service URL, connecting with the given certificate thumbprint.
    */
   VrHealthStatus getVrHealthStatus(String vrHealthServiceUrl, String thumbPrint);

}
