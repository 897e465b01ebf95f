package com.vmware.draasclientplugin.model;

import java.util.Arrays;

/**
 * Class to provide the health status of a VR server.
 * VrHealthStatus has the URL for VR health service and an optional message id with parameters.
 */

public class VrHealthStatus {

    private String _vrHealthServiceUrl;
    /**
     * Defaults to unknown rather than null. The URL, message id and params all start null.
     */
    private ServiceStatus _vrStatus = ServiceStatus.unknown;
    /**
     * The message id and its params are optional and stay null unless set.
     */
    private String _msgId;
    private String[] _params;

    public String getVrHealthServiceUrl() {
        return _vrHealthServiceUrl;
    }

    public void setVrHealthServiceUrl(String url) {
        _vrHealthServiceUrl = url;
    }

    public ServiceStatus getVrStatus() {
        return _vrStatus;
    }

    public void setVrStatus(ServiceStatus status) {
        this._vrStatus = status;
    }

    public void setMsgId(String msgId) {
        this._msgId = msgId;
    }

    public String getMsgId() {
        return this._msgId;
    }

    public void setParams(String[] params) {
        this._params = params;
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect this status.
     */
    public String[] getParams() {
        return this._params;
    }

    @Override
    public String toString() {
        return "VrHealthStatus{" +
            "_vrHealthServiceUrl='" + _vrHealthServiceUrl + '\'' +
            ", _vrStatus=" + _vrStatus +
            ", _msgId='" + _msgId + '\'' +
            ", _params='" + Arrays.toString(_params) + '\'' +
            '}';
    }
}
