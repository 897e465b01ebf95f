/*
 * Holds the status, version and URL shared by the SRM and VR entries of a list item, through plain
 * getters and setters and a toString that prints all three. Nothing is checked, so any field may
 * be set back to null at any time.
 */
package com.vmware.draasclientplugin.model;

/**
 * Base of the SRM and VR items of a VcListItem: status, version and url all start null.
 */
public class ExtListItem {
    private ServiceStatus _status;
    private String _version;
    private String _url;

    public ServiceStatus getStatus() {
        return _status;
    }

    public void setStatus(ServiceStatus status) {
        _status = status;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    /**
     * Each field is printed between single quotes, so an unset field reads as 'null'.
     */
    @Override
    public String toString() {
        return "ExtListItem {" +
            "_status='" + _status +
            "'_version='" + _version +
            "'_url='" + _url +
            "'}";
    }
}
