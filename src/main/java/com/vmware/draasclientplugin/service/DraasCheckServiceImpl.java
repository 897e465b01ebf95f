/*
 * Decides whether a vSphere Replication endpoint is a DRaaS deployment. It sends an HTTPS request
 * to the endpoint's /draas/isvmc path through ConnectionUtil, pinned to the given certificate
 * thumbprint, and answers true only for HTTP 200.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.util.ConnectionUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DraasCheckServiceImpl implements DraasCheckService {

   private static final Log LOGGER = LogFactory.getLog(DraasCheckServiceImpl.class);

   private static final String HTTPS = "https";
   private static final String CHECK_PATH = "/draas/isvmc";

   @Override
   public boolean isDraasDeployment(String vrServiceUrl, String vrServiceThumbprint) {
      // check if the draas isvmc REST api returns 200
      LOGGER.debug("Checking isDraasDeployment using URL: " + vrServiceUrl);
      URL draasUrl;
      try {
         draasUrl = new URL(HTTPS, vrServiceUrl, CHECK_PATH);
      } catch (MalformedURLException e) {
         // Only an unparseable URL escapes as an exception; every failure after this point is
         // reported as false.
         RuntimeException re = new RuntimeException(LocalizedMessages.MALFORMED_IS_DRAAS_URL, e);
         LOGGER.error(e);
         throw re;
      }

      boolean result;
      HttpsURLConnection connection = null;

      try {
         connection = ConnectionUtil.connect(draasUrl, vrServiceThumbprint);
         LOGGER.debug("isDraasDeployment check at: " + draasUrl.toURI()+
            " returned response code: " + connection.getResponseCode());

         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            result = true;
         } else {
            LOGGER.warn("Response code not OK: " + connection.getResponseCode()
               + " Setting result to false.");

            result = false;
         }
      } catch (Exception ex) {
         result = false;
         LOGGER.warn("Error while checking isDraasDeployment.", ex);
      } finally {
         // The finally block disconnects whenever connect returned a connection, on success and on
         // failure alike.
         LOGGER.debug("Closing connection.");
         if (connection != null) {
            connection.disconnect();
         }
      }

      return result;
   }
}
