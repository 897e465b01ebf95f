/*
 * Holds ids for localized error messages, not their text. The ids cover an invalid vCenter GUID or
 * URL, a missing healthy UI, and malformed URLs, with a separate id for each check that can meet
 * one.
 */
package com.vmware.draasclientplugin.model;

/**
 * Define localized message ids used in DRaaS client plugin.
 */

public class LocalizedMessages {
    public static final String INVALID_VC_GUID = "invalid.vc.guid";
    public static final String INVALID_URL = "invalid.url";
    public static final String NO_HEALTHY_UI_FOUND = "dr.ui.noHealthyUi";
    public static final String VR_MALFORMED_URL = "vr.health.status.malformedurl.error";
    public static final String SRM_MALFORMED_URL = "srm.health.status.malformedurl.error";
    public static final String CHECK_REACHABLE_MALFORMED_URL = "check.reachable.malformedurl.error";
    public static final String MALFORMED_IS_DRAAS_URL = "is.cloud.malformedurl.error";
}
