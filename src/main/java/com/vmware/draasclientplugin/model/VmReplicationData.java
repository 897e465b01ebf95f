package com.vmware.draasclientplugin.model;

import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;

/**
 * This lightweight Java object wraps up VM ReplicationConfigSpec managed object with additional data that is not part
 * of it.
 */
public class VmReplicationData {
    /**
     * Extra data kept alongside the spec. The encrypted flag defaults to false.
     */
    private ReplicationConfigSpec _repConfig;
    private boolean _encrypted;

    public ReplicationConfigSpec getRepConfig() {
        return _repConfig;
    }

    public void setRepConfig(ReplicationConfigSpec replicationConfigSpec) {
        _repConfig = replicationConfigSpec;
    }

    public boolean getEncrypted() {
        return _encrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this._encrypted = isEncrypted;
    }

    /**
     * Prints the spec through its own toString; a null spec prints as "null".
     */
    @Override
    public String toString() {
        return "VmReplicationData {" +
                "_encrypted = '" + _encrypted +
                "'_repConfig = '" + _repConfig + "'}";
    }
}
