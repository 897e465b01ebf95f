/*
 * Carries one SRM server's identity and URLs as a list entry: GUID, extension key, VAMI URL, Linux
 * flag and VMOMI service URL, added to the ExtListItem fields.
 */
package com.vmware.draasclientplugin.model;

public class SrmListItem extends ExtListItem {
    private String _serverGuid;
    private String _extensionKey;
    private String _vamiUrl;
    /**
     * Exposed as getIsLinux and setIsLinux, so bean introspection sees a property named isLinux,
     * not linux.
     */
    private boolean _isLinux;
    private String _vmomiServiceUrl;

    public String getServerGuid() {
        return _serverGuid;
    }

    public  void setServerGuid(String guid) {
        _serverGuid = guid;
    }

    public String getExtensionKey() {
        return _extensionKey;
    }

    public void setExtensionKey(String key) {
        _extensionKey = key;
    }

    public String getVamiUrl() {
        return _vamiUrl;
    }

    public void setVamiUrl(String url) {
        _vamiUrl = url;
    }

    public boolean getIsLinux() {
        return _isLinux;
    }

    public void setIsLinux(boolean isLinux) {
        _isLinux = isLinux;
    }

    public String getVmomiServiceUrl() {
        return _vmomiServiceUrl;
    }

    public void setVmomiServiceUrl(String url) {
        _vmomiServiceUrl = url;
    }

    @Override
    public String toString() {
        // Each value is closed by a quote that runs straight into the next field name with no
        // comma, and the superclass toString comes last.
        return "SrmListItem {" +
            "_serverGuid='" + _serverGuid +
            "'_extensionKey='" + _extensionKey +
            "'_vamiUrl='" + _vamiUrl +
            "'_isLinux='" + _isLinux +
            "'_vmomiServiceUrl='" + _vmomiServiceUrl +
            "'super='" + super.toString() +
            "'}";
    }
}
