/*
 * Describes one vCenter for display: GUID, name, an array of SrmListItem, one VrListItem and an
 * error string, all null until set.
 */
package com.vmware.draasclientplugin.model;

import java.util.Arrays;

/**
 * Class to provide information of vCenter Server.
 * This class has reference of SrmListItem and VrListItem.
 */
public class VcListItem {

    private String _vcGuid;
    private String _vcName;
    /**
     * An array rather than a list; setSrms stores the caller's array reference, so later writes to
     * it show through getSrms.
     */
    private SrmListItem[] _srms;
    private VrListItem _vr;
    private String _error;

    public String getVcGuid() {
        return _vcGuid;
    }

    public void setVcGuid (String vcGuid) {
        _vcGuid = vcGuid;
    }

    public String getVcName () {
        return _vcName;
    }

    public void setVcName(String vcName) {
        _vcName = vcName;
    }

    public SrmListItem[] getSrms () {
        return _srms;
    }

    public void setSrms(SrmListItem[] srms) {
        _srms = srms;
    }

    public VrListItem getVr() {
        return _vr;
    }

    public void setVr(VrListItem vr) {
        _vr = vr;
    }

    public String getError () {
        return _error;
    }

    public void setError(String error) {
        _error = error;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each SRM item through its own toString, or prints null when no
        // array was set.
        return "VcListItem{" +
            "_vcGuid='" + _vcGuid + "'" +
            "_vcName='" + _vcName + '\'' +
            ", _srms='" + Arrays.toString (_srms) + '\'' +
            ", _vr='" + _vr + '\'' +
            ", _error='" + _error + '\'' +
            '}';
    }
}
