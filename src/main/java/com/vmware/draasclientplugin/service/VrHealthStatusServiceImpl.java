/*
 * Reports the health of a VR appliance by calling its health URL over HTTPS with the given
 * thumbprint and mapping the JSON reply to a ServiceStatus. An HTTP 200 with no msgId means ok,
 * and the two disk-space message ids become a warning or an error that carry their params. Any
 * other msgId means notConfigured. A bad status code, a reply that cannot be read, or any
 * exception while connecting gives notAccessible, but a malformed URL is thrown instead. The
 * connection is disconnected in every case.
 */
package com.vmware.draasclientplugin.service;

import com.google.gson.Gson;
import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.model.ServiceStatus;
import com.vmware.draasclientplugin.model.VrHealthStatus;
import com.vmware.draasclientplugin.util.ConnectionUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * VrHealthStatusService interface implementation
 */
public class VrHealthStatusServiceImpl implements VrHealthStatusService {

   private static final Log LOGGER = LogFactory.getLog(VrHealthStatusServiceImpl.class);

   private static final String WARNING_HIGH_DISK_SPACE_USAGE = "warning.high.disk.space.usage";
   private static final String ERROR_HIGH_DISK_SPACE_USAGE = "error.high.disk.space.usage";

   // POJO class for GSON
   private static class VrHealth{
      public String msgId;
      public String[] params;
   }

   @Override
   public VrHealthStatus getVrHealthStatus(String vrHealthServiceUrl, String vrHealthServiceThumbprint) {
      LOGGER.debug("Checking appliance health using URL: " + vrHealthServiceUrl);
      URL healthUrl;
      try {
         healthUrl = new URL(vrHealthServiceUrl);
      } catch (MalformedURLException e) {
         // Only URL parsing is allowed to escape the method; every later failure is folded into
         // the notAccessible status.
         final RuntimeException re = new RuntimeException(LocalizedMessages.VR_MALFORMED_URL, e);
         LOGGER.error(e);
         throw  re;
      }

      final VrHealthStatus result = new VrHealthStatus();
      result.setVrHealthServiceUrl(vrHealthServiceUrl);

      HttpsURLConnection connection = null;
      try {
         // The body is read before the status code is checked, so an error reply body is still
         // logged.
         connection = ConnectionUtil.connect(healthUrl, vrHealthServiceThumbprint);
          final String response = ConnectionUtil.getResponseBody(connection);

         LOGGER.debug("VR health service at: " + vrHealthServiceUrl + " returned response code: " + connection.getResponseCode() + " and response: " + response);
         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            // Gson returns null for an empty body, which ends as notAccessible. Gson reads JSON
            // numbers in params as their text.
            VrHealth vrHealth = gson.fromJson(response, VrHealth.class);
            // A healthy response may come without params
            String[] msgParams = (vrHealth != null && vrHealth.params != null)
                  ? vrHealth.params
                  : new String[0];

            if (vrHealth != null && vrHealth.msgId != null) {
               // Switching on a String uses equals, so the message ids must match exactly,
               // including their letter case.
               switch (vrHealth.msgId) {
                  case WARNING_HIGH_DISK_SPACE_USAGE:
                     result.setVrStatus(ServiceStatus.insufficientDiskSpaceWarning);
                     result.setMsgId(vrHealth.msgId);
                     result.setParams(msgParams);
                     LOGGER.debug("Set response msg: " + vrHealth.msgId + " with params: " + Arrays.toString(msgParams));
                     break;
                  case ERROR_HIGH_DISK_SPACE_USAGE:
                     result.setVrStatus(ServiceStatus.insufficientDiskSpaceError);
                     result.setMsgId(vrHealth.msgId);
                     result.setParams(msgParams);
                     LOGGER.debug("Set response msg: " + vrHealth.msgId + " with params: " + Arrays.toString(msgParams));
                     break;
                  // An unknown message id keeps its msgId but drops its params, and the status
                  // becomes notConfigured.
                  default:
                     result.setVrStatus(ServiceStatus.notConfigured);
                     result.setMsgId(vrHealth.msgId);
               }
            } else if (vrHealth != null) {
               result.setVrStatus(ServiceStatus.ok);
            } else {
               LOGGER.warn("Could not deserialize response: " + response + ". Set status to not accessible");
               result.setVrStatus(ServiceStatus.notAccessible);
            }
         } else {
            LOGGER.warn("Response code not OK: " + connection.getResponseCode() + ". Set status to not accessible");
            result.setVrStatus(ServiceStatus.notAccessible);
         }
      } catch (Exception e) {
         result.setVrStatus(ServiceStatus.notAccessible);
         LOGGER.warn("Error while getting VR health status.", e);
      } finally {
         LOGGER.debug("Closing connection.");
         // The connection stays null if connect threw, so this check avoids calling disconnect on
         // it.
         if (connection != null) {
            connection.disconnect();
         }
      }
      return result;
   }

}
