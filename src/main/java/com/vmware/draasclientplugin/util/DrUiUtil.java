/*
 * Finds where the DR UI registered with a VC's HMS and SRM servers can be reached, and which one
 * to use. findDrClient keeps the registrations that have a versioned UI endpoint (via
 * addIfUiAvailable), sorts them and takes the first one's version as the latest. It turns each
 * registration into a health request in buildRequests, sends them in parallel through the given
 * DrHttpConnection, and maps each response to a status with convertResponse. The result lists the
 * inspected UIs, with at most one marked for use.
 */
package com.vmware.draasclientplugin.util;

import com.vmware.draasclientplugin.ls.model.ServerRegistration;
import com.vmware.draasclientplugin.ls.model.SrmServer;
import com.vmware.draasclientplugin.ls.model.UiVersionedEndpoint;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.UiServiceStatus;
import com.vmware.draasclientplugin.ssl.DrHttpConnection;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrUiUtil {
   /**
    * Immutable result entry. shouldUse is true only for the healthy UI chosen, and latest tells
    * whether its version equals the first sorted registration's version.
    */
   public static class DrUiLocation {
      private final String _serverGuid;
      private final String _location;
      private final UiServiceStatus _healthStatus;
      private final boolean _latest;
      private final boolean _shouldUse;
      
      public DrUiLocation(final String serverGuid, final String location, final UiServiceStatus healthStatus, final boolean latest, final boolean shouldUse) {
         _serverGuid  = serverGuid;
         _location    = location;
         _healthStatus = healthStatus;
         _latest      = latest;
         _shouldUse   = shouldUse;
      }
      
      public String getServerGuid() {
         return _serverGuid;
      }
      
      public String getLocation() {
         return _location;
      }
      
      public UiServiceStatus getHealthStatus() {
         return _healthStatus;
      }

      public boolean isLatest() {
         return _latest;
      }
      
      public boolean isShouldUse() {
         return _shouldUse;
      }
   }
   
   /**
    * Body of a health response, filled by DrHttpConnection because UiHealth.class is passed to it;
    * convertResponse compares status with UiServiceStatus codes.
    */
   private static class UiHealth {
      public String msg;
      public int status;
   }
   
   /**
    * Health request that keeps its registration, so a response from connectParallel can be traced
    * back to the server GUID and UI endpoint.
    */
   private static class ServerRegConnectionRequest extends DrHttpConnection.ConnectionRequest<UiHealth> {
      private final ServerRegistration _reg;
      
      public ServerRegConnectionRequest(final URL url, final String thumbprint, final ServerRegistration reg) {
         super(url,thumbprint,UiHealth.class);
         _reg    = reg;
      }
   }
   
   private static final Log LOGGER = LogFactory.getLog(DrUiUtil.class);
   
   
   /**
    * Answer with the location of the DR UI when registered.
    * DR UI URL is associated with SRM/HMS, not VC!
    * Therefore, using VC object for look up only.
    *
    * @param vc         VC server
    */
   public static List<DrUiLocation> findDrClient(final DrHttpConnection drHttpConnection, final VcServer vc) throws URISyntaxException, InterruptedException {
      List<ServerRegistration> extRegs = new ArrayList<>();
      if (vc.getHms() != null) {
         addIfUiAvailable(extRegs, vc.getHms());
      }
      if (vc.getSrmServers() != null) {
         for (SrmServer srmServer : vc.getSrmServers()) {
            addIfUiAvailable(extRegs, srmServer);
         }
      }
      
      // If neither HMS nor any SRM server has a versioned UI, an empty list is returned before any
      // connection is made.
      if (extRegs.size() == 0) {
         return Collections.emptyList();
      }
      
      Collections.sort(extRegs, new Comparators.ServerRegistrationByUiVersion());
      final Version latestUiVersion = extRegs.get(0).getUiEndpoint().getVersion();
      if (latestUiVersion == null) { //do not use if version not present!
         return Collections.emptyList();
      }
      
      // Registrations whose health URL cannot be turned into a request are logged and dropped
      // here, so they never appear in the returned list.
      // Every response is awaited: a UI that answers 200 may still report itself unhealthy.
      List<ServerRegConnectionRequest> requests = buildRequests(extRegs);
      Map<ServerRegConnectionRequest,DrHttpConnection.DrHttpResponse<UiHealth>> requestsToResponses = drHttpConnection.connectParallel(requests, false);
      List<DrUiLocation> uiLocations = new ArrayList<>(requestsToResponses.size());
      boolean healthyUiFound = false;
      for (Map.Entry<ServerRegConnectionRequest,DrHttpConnection.DrHttpResponse<UiHealth>> entry : requestsToResponses.entrySet()) {
         ServerRegistration reg = entry.getKey()._reg;
         UiVersionedEndpoint ui = reg.getUiEndpoint();
         UiServiceStatus healthStatus = convertResponse(entry.getValue());
         // Version equality, not ordering, sets the latest flag: any UI whose version differs from
         // the first sorted one counts as older.
         final boolean isOlderUi = latestUiVersion.compareTo(ui.getVersion()) != 0;
         if (healthStatus == UiServiceStatus.OK) {
            LOGGER.info("DR UI registered for " + reg.getServerGuid() + " is healthy and will be used as primary UI at " + ui.getUiUrl() + (isOlderUi ? " although it's not the latest!" : ""));
            uiLocations.add(new DrUiLocation(reg.getServerGuid(), ui.getUiUrl(), healthStatus, !isOlderUi, true));
            healthyUiFound = true;
            // The loop stops at the first healthy UI, so entries after it in the map's iteration
            // order are left out. Unhealthy ones met before it stay in the list with shouldUse
            // false.
            break;
         }
         //else
         LOGGER.info("DR UI registered for " + reg.getServerGuid() + " is not healthy!");
         uiLocations.add(new DrUiLocation(reg.getServerGuid(), ui.getUiUrl(), healthStatus, !isOlderUi, false));
      }
      // Without a healthy UI, every response is listed and none is marked for use.
      if (!healthyUiFound) {
         LOGGER.warn("No healthy DR UI found for VC " + vc.getGuid() + ", requests size: " + requests.size());
      }
      
      return uiLocations;
   }
   
   private static void addIfUiAvailable(final List<ServerRegistration> extRegs, final ServerRegistration extReg) {
      // A registration lacking a UI endpoint or its version is skipped, so later steps can read
      // both without null checks.
      if ((extReg.getUiEndpoint() == null) || (extReg.getUiEndpoint().getVersion() == null)) {
         LOGGER.debug("No DR UI registered for " + extReg.getServerGuid());
         return;
      }
      
      extRegs.add(extReg);
   }
   
   private static List<ServerRegConnectionRequest> buildRequests(final List<ServerRegistration> extRegs) {
      List<ServerRegConnectionRequest> requests = new ArrayList<>();
      URL url;
      UiVersionedEndpoint ui;
      for (ServerRegistration reg : extRegs) {
         ui = reg.getUiEndpoint();
         try {
            url = new URL(ui.getUiHealthUrl());
            // The certificate, encoding and digest exceptions come from building this request, and
            // any of them drops only this registration.
            requests.add(new ServerRegConnectionRequest(url,ui.getThumbprint(),reg));
         } catch (MalformedURLException | CertificateException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            LOGGER.warn("Unable to construct connection request for UI with health URL: '" +ui.getUiHealthUrl() +"', server guid: '" +reg.getServerGuid() +"', VC guid: '" +reg.getVcGuid() +"'.", e);
         }
      }
      return requests;
   }
   
   private static UiServiceStatus convertResponse(final DrHttpConnection.DrHttpResponse<UiHealth> drHttpResponse) {
      // Any state other than completed maps to UNKNOWN without reading a body.
      if (DrHttpConnection.DrHttpResponse.ResponseState.completed != drHttpResponse.getState()) {
         return UiServiceStatus.UNKNOWN;
      }
      
      UiHealth uiHealth = drHttpResponse.getResponse();
      // The OK code returns OK at once; any other numeric status goes through
      // UiServiceStatus.valueOf.
      if (uiHealth.status == UiServiceStatus.OK.get()) {
         return UiServiceStatus.OK;
      }
      
      return UiServiceStatus.valueOf(uiHealth.status);
   }
}
