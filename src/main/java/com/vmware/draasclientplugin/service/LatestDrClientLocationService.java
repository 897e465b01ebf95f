/*
 * Contract for looking up the DR UI locations available for a vCenter identified by its guid.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.util.DrUiUtil;

import java.util.List;

public interface LatestDrClientLocationService {
   List<DrUiUtil.DrUiLocation> getLatestDrClientLocation(String vcGuid);
}
