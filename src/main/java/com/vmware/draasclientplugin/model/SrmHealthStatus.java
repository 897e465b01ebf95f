/*
 * Pairs an SRM service URL with its ServiceStatus, and toString renders both fields on one line.
 */
package com.vmware.draasclientplugin.model;

/**
 * Class to provide the health status of an SRM server and its service URL.
 */
public class SrmHealthStatus {

    private String _srmServiceUrl;
    /**
     * Starts as unknown rather than null, so a status that was never set reads as unknown;
     * setSrmStatus can still store null.
     */
    private ServiceStatus _srmStatus = ServiceStatus.unknown;

    public String getSrmServiceUrl() {
        return _srmServiceUrl;
    }

    public void setSrmServiceUrl(String url) {
        _srmServiceUrl = url;
    }

    public ServiceStatus getSrmStatus() {
        return _srmStatus;
    }

    public void setSrmStatus(ServiceStatus status) {
        this._srmStatus = status;
    }

    @Override
    public String toString() {
        return "SrmHealthStatus{" +
            "_srmServiceUrl='" + _srmServiceUrl + '\'' +
            ", _srmStatus='" + _srmStatus + '\'' +
            '}';
    }
}
