/*
 * Groups what the lookup service holds for one vCenter: its GUID, one HmsServer and a list of
 * SrmServer registrations.
 */
package com.vmware.draasclientplugin.ls.model;

import java.util.List;

public class VcServer {

    private String           _guid;
    private HmsServer        _hms;
    private List<SrmServer>  _srmServers;

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String guid) {
        _guid = guid;
    }

    public HmsServer getHms() {
        return _hms;
    }

    public void setHms(HmsServer hms) {
        _hms = hms;
    }

    public List<SrmServer> getSrmServers() {
        return _srmServers;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getSrmServers.
     */
    public void setSrmServers(List<SrmServer> srms) {
        _srmServers = srms;
    }
}
