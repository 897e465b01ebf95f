/*
 * Builds the sorted list of vCenter servers shown to the current user, each with its SRM and HMS
 * service entries. getLocalVcs joins the vCenter registrations from ServiceDiscovery with the
 * servers in the active UserSession by guid. tryBuildVcListItem then turns each registration into
 * a VcListItem, using getSrmListItem and getVrListItem for the services and getServiceStatus to
 * grade each installed version against a minimum. vCenters missing from the session, or having
 * neither SRM nor HMS, are left out.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.ls.ServiceDiscovery;
import com.vmware.draasclientplugin.ls.model.HmsServer;
import com.vmware.draasclientplugin.ls.model.SrmServer;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.Constants;
import com.vmware.draasclientplugin.model.ServiceStatus;
import com.vmware.draasclientplugin.model.SrmListItem;
import com.vmware.draasclientplugin.model.VcListItem;
import com.vmware.draasclientplugin.model.VrListItem;
import com.vmware.draasclientplugin.util.Comparators;
import com.vmware.draasclientplugin.util.Version;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local VC list service implementation
 */
public class LsppLocalVcListServiceImpl implements LocalVcListService {
   private static final Log LOGGER = LogFactory.getLog(LsppLocalVcListServiceImpl.class);

   /** Service to obtain the active user session from vCenter Server */
   private final UserSessionService _userSessionService;

   /** Service to retrieve services registrations data */
   private final ServiceDiscovery _lsppDiscovery;

   public LsppLocalVcListServiceImpl(UserSessionService userSessionService,
      ServiceDiscovery lsppDiscovery) {
      _userSessionService = userSessionService;
      _lsppDiscovery = lsppDiscovery;
   }

   /**
    * Get local VC list from LS
    *
    * @return VC list
    */

   @Override
   public VcListItem[] getLocalVcs() {
      List<VcListItem> localVcs = new ArrayList<VcListItem>();

      UserSession userSession = _userSessionService.getUserSession();
      if (userSession == null) {
         // Without a session there is no way to know which vCenters the user sees, so the call
         // fails instead of returning an empty list.
         throw new IllegalStateException("invalid.user.session");
      }
      LOGGER.debug("User session: " + userSession.clientId + "\n" + userSession);
      LOGGER.debug("Service instance: " + this.getClass().getName() + " @ " + System.identityHashCode(this));

      // key is VC guid, value is ServerInfo object from vise
      Map<String, ServerInfo> guidToServer = new HashMap<String, ServerInfo>();
      // If two ServerInfo entries share a serviceGuid, the later one replaces the earlier in the
      // map.
      for (ServerInfo info : userSession.serversInfo) {
         guidToServer.put(info.serviceGuid, info);
      }

      final List<VcServer> vcs = _lsppDiscovery.getVcRegistrations();
      for (final VcServer vc : vcs) {
         LOGGER.debug("Get services statuses for VC: " + vc.getGuid());
         // The HashMap lookup matches guids exactly, including case.
         ServerInfo vcServerInfo = guidToServer.get(vc.getGuid());
         if (vcServerInfo == null) {
            LOGGER.warn("Cannot find VC server in userSession: " + vc.getGuid());
            continue;
         }

         VcListItem vcListItem = tryBuildVcListItem(vc, vcServerInfo);
         if (vcListItem == null) {
            continue;
         }

         localVcs.add(vcListItem);
         LOGGER.debug("Added VC list item: " + vcListItem);
      }

      // Sorting happens after filtering, with the order defined by Comparators.VcStatusComparator.
      Collections.sort(localVcs, new Comparators.VcStatusComparator());
      return localVcs.toArray(new VcListItem[localVcs.size()]);
   }

   /**
    * Builds VC list item from the VC registration data
    * @return VC list item, or null if neither SRM nor HMS is installed
    */
   private VcListItem tryBuildVcListItem(VcServer vc, ServerInfo vcServerInfo) {
      VcListItem vcListItem = new VcListItem();
      vcListItem.setVcGuid(vc.getGuid());
      vcListItem.setVcName(getVcName(vcServerInfo));

      // srms stays unset when the VC has no SRM servers, which lets the skip check below treat SRM
      // as absent.
      if (vc.getSrmServers() != null && !vc.getSrmServers().isEmpty()) {
         List<SrmListItem> srms = new ArrayList<SrmListItem>();
         for (final SrmServer srm: vc.getSrmServers()) {
            final SrmListItem srmListItem = getSrmListItem(srm);
            srms.add(srmListItem);
         }

         // SRM entries within one VC are ordered by Comparators.SrmExtensionComparator.
         Collections.sort(srms, new Comparators.SrmExtensionComparator());
         vcListItem.setSrms(srms.toArray(new SrmListItem[srms.size()]));
      }

      LOGGER.debug("Get HMS service status.");
      final HmsServer hms = vc.getHms();
      if (hms != null) {
         VrListItem vr = getVrListItem(hms);
         vcListItem.setVr(vr);
      }

      // The item is dropped only when no error, no VR and no SRM entry was recorded; a VC with
      // just one of the two services is kept.
      if ((vcListItem.getError() == null) && (vcListItem.getVr() == null) && (vcListItem.getSrms() == null)) {
         LOGGER.debug("Skipping VC list item '" + vc.getGuid() +
            "' since there are no SRM and no HMS installed.");
         return null;
      }

      return vcListItem;
   }

   private VrListItem getVrListItem(HmsServer hms) {
      VrListItem vr = new VrListItem();
      vr.setServerGuid(hms.getServerGuid());

      // The status depends only on the version check and the detailed-status flag; see
      // getServiceStatus.
      vr.setStatus(getServiceStatus(hms.getVersion(), Constants.MIN_SUPPORTED_VR_VERSION,
         Constants.SUPPORT_DETAILED_VR_STATUS));

      vr.setVersion(hms.getVersion().toString());
      vr.setUrl(hms.getUri().getHost());

      // A thumbprint failure is logged and leaves the thumbprint unset, but the VR item is still
      // returned.
      try {
         vr.setServerThumbprint(hms.getThumbprint());
      } catch (CertificateException | UnsupportedEncodingException | NoSuchAlgorithmException ex) {
         LOGGER.warn("Cannot retrieve HMS thumbprint for :" + hms.getServerGuid(), ex);
      }

      if (hms.getHealthUri() != null) {
         try {
            // A malformed health URI leaves the health service URL unset; the suffix is appended
            // as plain text to the URL string.
            URL healthUrl = hms.getHealthUri().toURL();
            // health URL with the ui query flag appended
            vr.setHealthServiceUrl(healthUrl.toString() + Constants.VR_HEALTH_CHECK_SUFFIX);
         } catch (MalformedURLException e) {
            LOGGER.error("Invalid HMS health URL: " + hms.getHealthUri(), e);
         }
      }

      if (hms.getUri() != null) {
         // The VAMI URL is built by formatting Constants.VR_VAMI_URL with the HMS host.
         final String vamiUrl = String.format(Constants.VR_VAMI_URL, hms.getUri().getHost());
         vr.setVamiUrl(vamiUrl);
      }

      return vr;
   }

   private SrmListItem getSrmListItem(final SrmServer srm) {
      SrmListItem srmListItem = new SrmListItem();
      srmListItem.setServerGuid(srm.getServerGuid());
      srmListItem.setExtensionKey(srm.getExtension());

      srmListItem.setStatus(getServiceStatus(srm.getVersion(), Constants.MIN_SUPPORTED_SRM_VERSION,
         Constants.SUPPORT_DETAILED_SRM_STATUS));

      srmListItem.setVersion(srm.getVersion().toString());
      srmListItem.setUrl(srm.getUri().getHost());
      srmListItem.setIsLinux(srm.getIsLinux());
      // The vmomi service URL keeps the full SRM URI, while url holds only its host.
      srmListItem.setVmomiServiceUrl(srm.getUri().toString());
      final URI vamiUri = srm.getVamiUri();
      // vamiUrl is set only when the SRM registration provides a VAMI URI.
      if (vamiUri != null) {
         srmListItem.setVamiUrl(vamiUri.toString());
      }

      return srmListItem;
   }

   private ServiceStatus getServiceStatus(Version installedVersion, Version minSupportedVersion,
      boolean supportDetailedStatus) {
      // An installed version below the minimum is notCompatible; an equal or newer one becomes
      // unknown when detailed status is supported, and ok otherwise.
      if (installedVersion.compareTo(minSupportedVersion) < 0) {
         LOGGER.debug("Service version is not supported. Currently installed: " + installedVersion
            + ". Minimum required: " + minSupportedVersion);
         return ServiceStatus.notCompatible;
      }

      return supportDetailedStatus ? ServiceStatus.unknown : ServiceStatus.ok;
   }

   /**
    * Get VC name
    * The name can be as following
    * 1 - is the service name
    * 2 - if null is the host extracted from vc service URL
    * 3 - if null is empty
    * @return VC name
    */
   private String getVcName(final ServerInfo info) {
      if (info.name != null) {
         return info.name;
      }

      if (info.serviceUrl != null) {
         URI uri;
         try {
            uri = new URI(info.serviceUrl).parseServerAuthority();
         } catch (URISyntaxException e) {
            return "";
         }

         if (uri.getHost() != null) {
            return uri.getHost();
         }
      }

      return "";
   }
}
