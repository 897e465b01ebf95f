/*
 * Wraps a lookup-service Endpoint together with a Version built from a string, and derives an SSL
 * thumbprint from the endpoint's trust list.
 */
package com.vmware.draasclientplugin.ls.model;

import com.vmware.draasclientplugin.ssl.CertificateUtil;
import com.vmware.draasclientplugin.util.Version;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.vmomi.core.util.Validate;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class VersionedEndpoint {

    private Endpoint  _endpoint;
    private Version _version;

    public VersionedEndpoint(Endpoint endpoint, String version) {

        // Validate.notNull checks each argument, labelled by the first string, before the Version
        // is created from the text.
        Validate.notNull("Endpoint", endpoint);
        Validate.notNull("Version", version);

        this._endpoint = endpoint;
        this._version = new Version(version);
    }

    protected Endpoint getEndpoint() {
        return this._endpoint;
    }

    public Version getVersion() {
        return this._version;
    }

    public String getThumbprint() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException {

        String[] trusts = _endpoint.getSslTrust();

        // Only the first trust entry is used; a null or empty array, or a blank first entry, gives
        // null without calling CertificateUtil.
        return trusts == null || trusts.length == 0
            || trusts[0].trim().equals("") ? null : CertificateUtil.getThumbprint(trusts[0]);
    }
}
