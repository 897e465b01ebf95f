/*
 * Strips the vmomi SDK suffix from an SRM service URL and reports the SRM as ok or notAccessible,
 * depending on whether ConnectionUtil can reach the remaining base URL. Only a malformed URL
 * produces an exception.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.model.ServiceStatus;
import com.vmware.draasclientplugin.model.SrmHealthStatus;
import com.vmware.draasclientplugin.util.ConnectionUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SrmHealthStatusServiceImpl implements SrmHealthStatusService {

   private static final Log LOGGER =
      LogFactory.getLog(SrmHealthStatusServiceImpl.class);

   private static final String SRM_URL_VMOMI_SDK_SUFFIX = "/vcdr/vmomi/sdk";

   @Override
   public SrmHealthStatus getSrmHealthStatus(String srmServiceUrl) {
      srmServiceUrl = srmServiceUrl.replace(SRM_URL_VMOMI_SDK_SUFFIX, "");
      LOGGER.debug("Checking health using URL: " + srmServiceUrl);
      SrmHealthStatus result = new SrmHealthStatus();
      // The returned status carries the stripped URL, not the one passed in.
      result.setSrmServiceUrl(srmServiceUrl);
      URL srmUrl;
      try {
         srmUrl = new URL(srmServiceUrl);
      } catch (MalformedURLException e) {
         RuntimeException re = new RuntimeException(LocalizedMessages.SRM_MALFORMED_URL, e);
         LOGGER.error(e);
         throw re;
      }
      if (ConnectionUtil.checkUrlIsReachable(srmUrl)) {
         result.setSrmStatus(ServiceStatus.ok);
      } else {
         result.setSrmStatus(ServiceStatus.notAccessible);
      }

      return result;
   }
}
