/*
 * Contract for listing the local vCenter servers together with their replication services.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.VcListItem;

import java.net.URISyntaxException;

public interface LocalVcListService {

   /**
    * Returns local VC list.
    * @return Array of VcListItem
    */
   VcListItem[] getLocalVcs() throws URISyntaxException;

}
