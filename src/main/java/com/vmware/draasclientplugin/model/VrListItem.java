/*
 * Describes one VR server for display: server GUID, health service URL, certificate thumbprint and
 * VAMI URL, added to the ExtListItem fields.
 */
package com.vmware.draasclientplugin.model;

/**
 * Class to provide information of VR server.
 * VrListItem has URL for VR health service and the URL for VR VAMI.
 */
public class VrListItem extends ExtListItem {
    private String _serverGuid;
    private String _healthServiceUrl;
    /**
     * Stored exactly as given; unlike HmsServer.getThumbprint, nothing here derives it from an SSL
     * trust.
     */
    private String _serverThumbprint;
    private String _vamiUrl;

    public String getServerGuid () {
        return _serverGuid;
    }

    public void setServerGuid(String guid) {
        _serverGuid = guid;
    }

    public String getHealthServiceUrl() {
        return _healthServiceUrl;
    }

    public void setHealthServiceUrl(String url) {
        this._healthServiceUrl = url;
    }

    public String getServerThumbprint() {
        return _serverThumbprint;
    }

    public void setServerThumbprint(String thumbprint) {
        this._serverThumbprint = thumbprint;
    }

    public String getVamiUrl() {
        return _vamiUrl;
    }

    public void setVamiUrl(String url) {
        this._vamiUrl = url;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, each closed by a quote with no comma, and the
        // ExtListItem toString is appended last under the label super.
        return "VrListItem {" +
            "_serverGuid = '" + _serverGuid +
            "'_healthServiceUrl = '" + _healthServiceUrl +
            "'_serverThumbprint = '" + _serverThumbprint +
            "'_vamiUrl = '" + _vamiUrl +
            "'super = '" + super.toString() + "'}";
    }
}
