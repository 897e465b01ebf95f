/*
 * Contract for checking whether a given URL can be reached.
 */
package com.vmware.draasclientplugin.service;

public interface IsUrlReachableService {
  Boolean isUrlReachable(String url);
}
