/*
 * Adds UI URL helpers to a VersionedEndpoint, reading the endpoint's URL and deriving a health URL
 * from it.
 */
package com.vmware.draasclientplugin.ls.model;

import com.vmware.draasclientplugin.model.Constants;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;

import java.net.URI;

public class UiVersionedEndpoint extends VersionedEndpoint {

    public UiVersionedEndpoint(Endpoint endpoint, String version) {
        super(endpoint, version);
    }

    private URI getDrUri ()
    {
        return getEndpoint().getUrl();
    }

    public  String getUiUrl ()
    {
        URI uiUri = getDrUri();
        if (uiUri == null)
            return null;
        return uiUri.toString();
    }

    /**
     * Avoids a double slash: a URL ending in /ui gets /health and one ending in /ui/ gets health,
     * both giving .../ui/health; the result is null when the endpoint has no URL.
     */
    public  String getUiHealthUrl ()
    {
        String uiUrl = getUiUrl();

        if (uiUrl == null)
            return null;

        String healthPath = Constants.SLASHED_HEALTH_PATH;
        if (uiUrl.endsWith(Constants.SLASH))
            healthPath = Constants.HEALTH_PATH;

        return uiUrl + healthPath;
    }
}
