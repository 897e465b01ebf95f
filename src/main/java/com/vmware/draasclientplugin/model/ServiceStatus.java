/*
 * Health states stored by SrmHealthStatus and VrHealthStatus, which both default to unknown.
 */
package com.vmware.draasclientplugin.model;

public enum ServiceStatus {
   ok,
   unknown,
   notConfigured,
   notAccessible,
   notInstalled,
   insufficientDiskSpaceWarning,
   insufficientDiskSpaceError,
   notCompatible
}
