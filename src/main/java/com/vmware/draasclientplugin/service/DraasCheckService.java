/*
 * Contract for deciding whether a vSphere Replication endpoint is a DRaaS deployment.
 */
package com.vmware.draasclientplugin.service;

public interface DraasCheckService {
   boolean isDraasDeployment(String vrServiceUrl, String vrServiceThumbprint);
}
