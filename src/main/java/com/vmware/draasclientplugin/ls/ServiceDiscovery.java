package com.vmware.draasclientplugin.ls;

import com.vmware.draasclientplugin.ls.model.VcServer;

import java.util.List;

/**
 * Interface used for getting all the SRM and HMS servers.
 */
public interface ServiceDiscovery {

   /**
    * Gets all the SRM and HMS servers.
    *
    * @return the list of SRM and HMS servers.
    */
   List<VcServer> getVcRegistrations();
}
