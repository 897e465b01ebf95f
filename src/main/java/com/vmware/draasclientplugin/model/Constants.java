/*
 * Collects shared constants: lookup-service endpoint types and attribute keys, minimum supported
 * SRM and VR versions, switches for detailed status, and the path pieces UiVersionedEndpoint joins
 * into a health URL.
 */
package com.vmware.draasclientplugin.model;

import com.vmware.draasclientplugin.util.Version;

/**
 * Constants to be used in the plug-in.
 */
public class Constants {
    public static final String VR_VAMI_URL = "https://%s:5480";
    public static final String SERVICE_INSTANCE = "ServiceInstance";
    /**
     * Holds the same value as SERVICE_INSTANCE.
     */
    public static final String LS_SERVICE_INSTANCE = "ServiceInstance";
    public static final String LS_SERVICE_INSTANCE_TYPE = "LookupServiceInstance";

    public static final Boolean SUPPORT_DETAILED_VR_STATUS = true;
    public static final Boolean SUPPORT_DETAILED_SRM_STATUS = false;

    public static final String VR_HEALTH_CHECK_SUFFIX = "?ui=1";

    // The minimum completely supported version of SRM/VR
    public static final Version MIN_SUPPORTED_SRM_VERSION = new Version("8.0");
    public static final Version MIN_SUPPORTED_VR_VERSION = new Version("8.0");

    public static final String UI_ENDPOINT_TYPE = "com.vmware.dr.ui";
    public static final String SRM_ENDPOINT_TYPE = "com.vmware.dr.vcDr";
    public static final String SRM_CONFIG_ENDPOINT_TYPE = "com.vmware.dr.vcDr.configure";
    public static final String SRM_CONFIG_UI_KEY = "configUiUrl";
    public static final String HMS_EXTENSION_KEY = "com.vmware.vcHms";
    public static final String HMS_HEALTH_TYPE = "com.vmware.hms.health";
    public static final String HMS_SDK_TYPE = "com.vmware.vim.hms";
    public static final String HMS_BUILD_NUMBER_ATTRIBUTE = "build_number";

    public static final String EXTENSION_KEY = "extensionKey";
    public static final String DR_SERVER_GUID_ATTRIBUTE = "dr-server-guid";
    public static final String VC_INSTANCE_UUID_ATTRIBUTE = "vcInstanceUuid";

    /**
     * UiVersionedEndpoint appends HEALTH_PATH when a URL already ends with SLASH and
     * SLASHED_HEALTH_PATH otherwise, so exactly one slash separates the URL from health.
     */
    public static final String HEALTH_PATH = "health";
    public static final String SLASH = "/";
    public static final String SLASHED_HEALTH_PATH = "/health";
}
