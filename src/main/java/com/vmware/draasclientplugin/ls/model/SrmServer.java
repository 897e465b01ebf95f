/*
 * Describes an SRM registration, adding a VAMI URI and a Linux flag to ServerRegistration; the
 * constructor fixes the server type to SRM.
 */
package com.vmware.draasclientplugin.ls.model;

import java.net.URI;

public class SrmServer extends ServerRegistration {

    private URI    _vamiUri;
    private boolean _isLinux;

    public SrmServer() {
        setServerType(ServerType.SRM);
    }

    public URI getVamiUri() {
        return _vamiUri;
    }

    public void setVamiUri(URI vamiUri) {
        _vamiUri = vamiUri;
    }

    public boolean getIsLinux() {
        return _isLinux;
    }

    public void setIsLinux(boolean isLinux) {
        _isLinux = isLinux;
    }
}
