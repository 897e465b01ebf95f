/*
 * Holds the lookup-service data shared by SRM and HMS registrations: owning vCenter GUID, server
 * GUID, extension key, version, UI endpoint and URI. Subclass constructors set the server type,
 * and every other field is a plain mutable property that stays null until set.
 */
package com.vmware.draasclientplugin.ls.model;

import com.vmware.draasclientplugin.util.Version;

import java.net.URI;

public class ServerRegistration {

    /**
     * Stays null on a bare ServerRegistration, because nothing here assigns it except the
     * protected setter.
     */
    private ServerType _serverType;
    private String     _vcGuid;
    private  String    _serverGuid;
    private  String    _extension;
    private Version    _version;
    private UiVersionedEndpoint _uiEndpoint;
    private URI        _uri;

    public ServerType getServerType() {
        return _serverType;
    }

    /**
     * Protected, so outside this package only subclass code, such as the HmsServer and SrmServer
     * constructors, can change the type.
     */
    protected void setServerType(ServerType st) {
        _serverType = st;
    }

    public String getVcGuid() {
        return _vcGuid;
    }

    public void setVcGuid(String vcGuid) {
        _vcGuid = vcGuid;
    }

    public String getServerGuid() {
        return _serverGuid;
    }

    public void setServerGuid(String serverGuid) {
        _serverGuid = serverGuid;
    }

    public void setUiEndpoint(UiVersionedEndpoint uiEndpoint) {
        _uiEndpoint = uiEndpoint;
    }

    public UiVersionedEndpoint getUiEndpoint() {
        return _uiEndpoint;
    }

    public void setVersion(Version v) {
        _version = v;
    }

    public Version getVersion() {
        return _version;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String ext) {
        _extension = ext;
    }

    public URI getUri() {
        return _uri;
    }

    public void setUri(URI uri) {
        _uri = uri;
    }
}
