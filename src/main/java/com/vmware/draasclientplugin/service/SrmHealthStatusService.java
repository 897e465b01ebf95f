/*
 * Contract for reporting whether an SRM service URL is reachable.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.SrmHealthStatus;

public interface SrmHealthStatusService {
     SrmHealthStatus getSrmHealthStatus(String srmServiceUrl);
}
