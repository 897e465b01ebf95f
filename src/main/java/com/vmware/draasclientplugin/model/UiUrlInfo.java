/*
 * Holds a UI URL string and an error message, both null until set; toString shows the two
 * together.
 */
package com.vmware.draasclientplugin.model;

public class UiUrlInfo {
    private String _url;
    /**
     * Public, so it can be read or written directly as well as through its accessors.
     */
    public String _errorMessage;

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public void setErrorMessage(String message) {
        _errorMessage = message;
    }

    @Override
    public String toString() {
        return "UiUrlInfo{" +
            "_url='" + _url + '\'' +
            ", _errorMessage='" + _errorMessage + '\'' +
            '}';
    }
}
