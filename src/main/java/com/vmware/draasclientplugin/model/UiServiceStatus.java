/*
 * Maps numeric UI service status codes to named values in both directions: get returns a
 * constant's code, and valueOf(int) looks a code up in a static map.
 */
package com.vmware.draasclientplugin.model;

import java.util.HashMap;
import java.util.Map;

public enum UiServiceStatus {

    NOT_INSTALLED (-2),
    OLD_VERSION (-1),
    UNKNOWN (0),
    OK (1),
    CONFIG_ERROR (2),
    KEY_STORE_ERROR (4),
    SU_CERT_PAIR_ERROR (8),
    PSC_ERROR (16),
    WEB_SSO_ERROR (32),
    SU_TOKEN_ERROR (64);

    private final int _status;
    /**
     * Must stay declared before the static block that fills it; valueOf returns null for any
     * unlisted code, such as 3 or 6.
     */
    private static Map<Integer, UiServiceStatus> map = new HashMap<Integer, UiServiceStatus>();

    UiServiceStatus(int status) {
        _status = status;
    }

    static {
        for (UiServiceStatus uiServiceStatus : UiServiceStatus.values()) {
            map.put(uiServiceStatus.get(), uiServiceStatus);
        }
    }

    public int get() {
        return _status;
    }

    public static UiServiceStatus valueOf(int status){
        return map.get(status);
    }
}
