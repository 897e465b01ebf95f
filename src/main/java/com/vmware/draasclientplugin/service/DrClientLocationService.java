package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.UiUrlInfo;

import java.net.URISyntaxException;

/**
 * Finds the DR Client Location for a VC
 */
public interface DrClientLocationService {
   /**
    * Finds the DR Client Location for a VC
    * @param vcGuid vc guid to search by
    * @throws URISyntaxException
    */
   public UiUrlInfo getDrClientLocation(String vcGuid) throws URISyntaxException;
}
