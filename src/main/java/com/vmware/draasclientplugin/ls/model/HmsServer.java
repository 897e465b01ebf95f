/*
 * Describes a replication server found in the lookup service, adding an SSL trust string and a
 * health URI to ServerRegistration. The constructor fixes the server type to HMS, so callers never
 * set it.
 */
package com.vmware.draasclientplugin.ls.model;

import com.vmware.draasclientplugin.ssl.CertificateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class HmsServer extends ServerRegistration {

    private String     _sslTrust;
    private URI        _healthUri;

    public HmsServer() {
        setServerType(ServerType.HMS);
    }

    public String getSslTrust() {
        return _sslTrust;
    }

    public void setSslTrust(String sslTrust) {
        _sslTrust = sslTrust;
    }

    /**
     * Returns null for a null or blank trust without calling CertificateUtil; otherwise any
     * certificate, encoding or algorithm exception from it propagates to the caller.
     */
    public String getThumbprint() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException {
        if (_sslTrust == null || _sslTrust.trim().equals("")) {
            return null;
        }

        return CertificateUtil.getThumbprint(_sslTrust);
    }

    public URI getHealthUri() {
        return _healthUri;
    }

    public void setHealthUri(URI healthUri) {
        _healthUri = healthUri;
    }
}
