/*
 * Builds, for each vCenter registered in the lookup service, a VcServer describing the HMS server
 * and SRM servers attached to it, and serves the result through a cache. The cache's refresh
 * callback runs four queries through the injected query object: VC, SRM, HMS and DR UI nodes. For
 * each VC node it then scans the HMS and SRM lists for registrations whose extracted VC GUID
 * equals that node's service id. Each matched server is linked to the DR UI node whose server-guid
 * attribute equals the server's GUID. Static helpers look up attributes and endpoints by key or
 * type and return null when none is found.
 */
package com.vmware.draasclientplugin.ls;

import com.vmware.draasclientplugin.ls.model.HmsServer;
import com.vmware.draasclientplugin.ls.model.SrmServer;
import com.vmware.draasclientplugin.ls.model.Types;
import com.vmware.draasclientplugin.ls.model.UiVersionedEndpoint;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.Constants;
import com.vmware.draasclientplugin.util.Version;
import com.vmware.draasclientplugin.util.cache.InMemoryCache;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service discovery mechanism which uses Lookup Service for discovering installed SRM and HMS servers.
 */
public class LookupServiceDiscovery implements ServiceDiscovery {

   private static final Log LOGGER = LogFactory.getLog(LookupServiceDiscovery.class);

   /**
    * Holds the computed VC list; when it is recomputed is decided by InMemoryCache, which calls
    * the callback built in the constructor.
    */
   private final InMemoryCache<List<VcServer>> _cache;
   private final LookupServiceQuery<ServiceRegistration.Info> _lsppConnection;

   /**
    * Pairs a vCenter GUID with the GUID of an HMS or SRM server registered against it, as returned
    * by the two extract methods.
    */
   private static class ServerGuids {

      private final String _vcGuid;
      private final String _extGuid;

      ServerGuids(String vcGuid, String extGuid) {
         _vcGuid = vcGuid;
         _extGuid = extGuid;
      }

      String getVcGuid() {
         return _vcGuid;
      }

      String getExtGuid() {
         return _extGuid;
      }
   }

   /**
    * Initializes the lookup service discovery.
    *
    * @param lookupServiceConnection the configuration for connecting to LookupService.
    */
   public LookupServiceDiscovery(LookupServiceQuery<ServiceRegistration.Info> lookupServiceConnection) {

      _lsppConnection = lookupServiceConnection;
      Callable<List<VcServer>> cacheUpdateFunction = new Callable<List<VcServer>>() {
         @Override
         public List<VcServer> call() {
            // Each refresh re-queries the lookup service through _lsppConnection.
            return getVcRegistrationsInt();
         }
      };

      _cache = new InMemoryCache<>(cacheUpdateFunction);
   }

   @Override
   public List<VcServer> getVcRegistrations() {
      return _cache.get();
   }

   private List<VcServer> getVcRegistrationsInt() {
      // The four lists are fetched once per refresh and reused for every VC, so a refresh costs
      // four queries regardless of how many VCs exist.
      List<ServiceRegistration.Info> vcNodes = _lsppConnection.query(Types.LsppType.Vc.getVmodlType());
      List<ServiceRegistration.Info> srmNodes = _lsppConnection.query(Types.LsppType.Srm.getVmodlType());
      List<ServiceRegistration.Info> hmsNodes = _lsppConnection.query(Types.LsppType.Hms.getVmodlType());
      List<ServiceRegistration.Info> uiNodes = _lsppConnection.query(Types.LsppType.DrUi.getVmodlType());
      List<VcServer> result = new ArrayList<>();

      for (ServiceRegistration.Info vcNode : vcNodes) {
         VcServer vc = new VcServer();
         String vcGuid = vcNode.getServiceId();

         vc.setGuid(vcGuid);

         // A VC gets at most one HMS, the first that matches, but every matching SRM.
         HmsServer hmsReg = getHmsServerRegistration(hmsNodes, uiNodes, vcGuid);
         List<SrmServer> srmRegs = getSrmsServerRegistrations(srmNodes, uiNodes, vcGuid);

         vc.setHms(hmsReg);
         // An empty SRM list is stored as null, so consumers see null rather than an empty list
         // when no SRM is paired.
         vc.setSrmServers(srmRegs.isEmpty() ? null : srmRegs);

         result.add(vc);
      }

      return result;
   }

   private HmsServer getHmsServerRegistration(List<ServiceRegistration.Info> serverNodes,
                                              List<ServiceRegistration.Info> uiNodes,
                                              String vcGuid) {

      if (serverNodes == null) {
         LOGGER.debug("No Hms servers installed.");

         return null;
      }

      for (ServiceRegistration.Info info : serverNodes) {
         ServerGuids hmsGuids = extractVcAndHmsGuid(info);

         // A registration whose name does not fit the GUIDS pattern is skipped with a warning, and
         // the scan continues with the next one.
         if (hmsGuids == null) {
            LOGGER.warn("Invalid registration for HMS server " + info.getServiceId());

            continue;
         }

         // Plain equals, so the GUIDs must match in case as well as in characters.
         if (!vcGuid.equals(hmsGuids.getVcGuid())) {
            continue;
         }

         HmsServer hmsServer = new HmsServer();
         hmsServer.setServerGuid(hmsGuids.getExtGuid());
         hmsServer.setVcGuid(hmsGuids.getVcGuid());
         hmsServer.setUiEndpoint(getUiEndpointByServer(uiNodes, hmsServer.getServerGuid()));

         String actualHmsBuild = getAttribute(info, Constants.HMS_BUILD_NUMBER_ATTRIBUTE);
         // -1 marks a missing or unparsable build number. For example, an attribute of "abc"
         // throws NumberFormatException, which is logged, and the Version is built with -1.
         int actualHmsBuildNumber = -1;
         if (actualHmsBuild != null) {
            try {
               actualHmsBuildNumber = Integer.parseInt(actualHmsBuild);
            } catch(NumberFormatException ex) {
               LOGGER.warn("HMS LSPP service contains invalid build number " + actualHmsBuild);
            }
         }

         hmsServer.setVersion(new Version(info.getServiceVersion(), actualHmsBuildNumber));
         hmsServer.setExtension(Constants.HMS_EXTENSION_KEY);

         ServiceRegistration.Endpoint sdkEndpoint = getServiceEndpoint(info, Constants.HMS_SDK_TYPE);
         if (sdkEndpoint != null) {
            // When the SDK endpoint is missing, the URI is left unset but the server is still
            // returned.
            hmsServer.setUri(sdkEndpoint.getUrl());
         } else {
            LOGGER.warn("Hms LSPP service does not have SDK endpoint." +
               " HMS guid: " + hmsServer.getServerGuid());
         }

         ServiceRegistration.Endpoint healthEndpoint = getServiceEndpoint(info, Constants.HMS_HEALTH_TYPE);
         if (healthEndpoint != null) {
            String[] sslTrust = healthEndpoint.getSslTrust();
            // Only the first trust entry is kept; a null or empty array leaves the trust unset.
            if (sslTrust != null && sslTrust.length > 0) {
               hmsServer.setSslTrust(sslTrust[0]);
            }

            hmsServer.setHealthUri(healthEndpoint.url);
         } else {
            LOGGER.warn("Hms LSPP service does not have health endpoint." +
               " HMS guid: " + hmsServer.getServerGuid());
         }

         // Returning here makes the first matching registration win; later matches for the same VC
         // are ignored.
         return hmsServer;
      }

      LOGGER.debug("No Hms server installed for VC " + vcGuid);

      return null;
   }

   private List<SrmServer> getSrmsServerRegistrations(List<ServiceRegistration.Info> serverNodes,
                                                      List<ServiceRegistration.Info> uiNodes,
                                                      String vcGuid) {
      // Never null: an empty list is returned when there are no nodes or no matches.
      List<SrmServer> result = new ArrayList<>();

      if (serverNodes == null) {
         LOGGER.debug("No SRM servers installed.");

         return result;
      }

      for (ServiceRegistration.Info info : serverNodes) {
         ServerGuids srmGuids = extractVcAndSrmGuid(info);

         if (srmGuids == null) {
            LOGGER.warn("Invalid registration for SRM server " + info.getServiceId());

            continue;
         }

         if (!vcGuid.equals(srmGuids.getVcGuid())) {
            continue;
         }

         SrmServer srmServer = new SrmServer();
         srmServer.setServerGuid(srmGuids.getExtGuid());
         srmServer.setVcGuid(srmGuids.getVcGuid());
         srmServer.setUiEndpoint(getUiEndpointByServer(uiNodes, srmServer.getServerGuid()));
         srmServer.setVersion(new Version(info.getServiceVersion()));
         // Unlike HMS, which uses a fixed key, the extension comes from a service attribute and is
         // null when that attribute is absent.
         srmServer.setExtension(getAttribute(info, Constants.EXTENSION_KEY));

         ServiceRegistration.Endpoint sdkEndpoint = getServiceEndpoint(info, Constants.SRM_ENDPOINT_TYPE);
         if (sdkEndpoint != null) {
            srmServer.setUri(sdkEndpoint.getUrl());
         } else {
            LOGGER.warn("SRM LSPP service does not have SDK endpoint." +
               " SRM guid: " + srmServer.getServerGuid());
         }

         // The presence of the configurator endpoint is the only thing that marks an SRM as Linux;
         // its VAMI address is read from an attribute of that endpoint.
         ServiceRegistration.Endpoint configSdkEndpoint = getServiceEndpoint(info, Constants.SRM_CONFIG_ENDPOINT_TYPE);
         if (configSdkEndpoint != null) {
            srmServer.setIsLinux(true);

            String vamiEndpoint = getEndpointAttribute(configSdkEndpoint, Constants.SRM_CONFIG_UI_KEY);
            if (vamiEndpoint != null) {
               try {
                  // A malformed address is logged and the VAMI URI left unset, but the server is
                  // still added.
                  srmServer.setVamiUri(new URI(vamiEndpoint));
               } catch (URISyntaxException e) {
                  LOGGER.warn("SRM LSPP service does not have valid VAMI endpoint." +
                     " SRM guid: " + srmServer.getServerGuid() +
                     ". VAMI url: " + vamiEndpoint);
               }
            } else {
               LOGGER.info("SRM LSPP service does not have VAMI url." +
                  " SRM guid: " + srmServer.getServerGuid());
            }
         } else {
            LOGGER.info("SRM configurator LSPP service does not have SDK endpoint." +
               " SRM guid: " + srmServer.getServerGuid());
         }

         result.add(srmServer);
      }

      if (result.isEmpty()) {
         LOGGER.debug("No SRM server installed for VC " + vcGuid);
      }

      return result;
   }

   /**
    * Returns the endpoint of the first UI node whose server-guid attribute equals serverGuid and
    * that has a UI endpoint. Nodes lacking either are skipped, so a later node can still match. It
    * returns null for a null or empty list, or when nothing matches.
    */
   private static UiVersionedEndpoint getUiEndpointByServer(List<ServiceRegistration.Info> uiNodes, String serverGuid) {
      if (uiNodes != null && !uiNodes.isEmpty()) {
         for (ServiceRegistration.Info node : uiNodes) {
            String uiServerGuid = getAttribute(node, Constants.DR_SERVER_GUID_ATTRIBUTE);
            if (uiServerGuid == null) {
               LOGGER.warn("No dr-server-guid defined for DR UI service: " + node.getServiceId());

               continue;
            }

            if (!serverGuid.equals(uiServerGuid)) {
               continue;
            }

            ServiceRegistration.Endpoint drUiEndpoint = getServiceEndpoint(node, Constants.UI_ENDPOINT_TYPE);
            if (drUiEndpoint == null) {
               LOGGER.warn("No endpoint defined for DR UI service: " + node.getServiceId());

               continue;
            }

            LOGGER.debug("Found DR UI for " + serverGuid + " with version " +
               node.serviceVersion + " at URL " + drUiEndpoint.getUrl());

            // Pairs the endpoint with the UI node's own service version, not the server's.
            return new UiVersionedEndpoint(drUiEndpoint, node.serviceVersion);
         }

         LOGGER.debug("Didn't find DR UI for " + serverGuid);
      } else {
         LOGGER.debug("No DR UI clients registered!");
      }

      return null;
   }

   /**
    * For SRM, the VC GUID comes from a service attribute and the SRM GUID is the service id;
    * without that attribute the method returns null and the caller skips the registration.
    */
   private static ServerGuids extractVcAndSrmGuid(ServiceRegistration.Info srmRegistration) {
      String vcGuid = getAttribute(srmRegistration, Constants.VC_INSTANCE_UUID_ATTRIBUTE);
      if (vcGuid == null) {
         return null;
      }

      String srmGuid = srmRegistration.getServiceId();

      return new ServerGuids(vcGuid, srmGuid);
   }

   /**
    * Splits a name of the form vrms-<hmsGuid>--<vcGuid>. Both groups accept hyphens, and the first
    * is greedy, so the split happens at the last "--". For example, "vrms-a1-b2--c3-d4" gives
    * hmsGuid "a1-b2" and vcGuid "c3-d4".
    */
   private static final Pattern GUIDS = Pattern.compile("vrms-(?<hmsGuid>[\\d\\w-]+)--(?<vcGuid>[\\d\\w-]+)");
   private static ServerGuids extractVcAndHmsGuid(ServiceRegistration.Info hmsRegistration) {
      Matcher matcher = GUIDS.matcher(hmsRegistration.getServiceNameDefault());
      // matches() requires the whole default name to fit the pattern, so any leading or trailing
      // text makes the registration invalid.
      if (!matcher.matches()) {
         return null;
      }

      String vcGuid = matcher.group("vcGuid");
      String hmsGuid = matcher.group("hmsGuid");

      return new ServerGuids(vcGuid, hmsGuid);
   }

   /**
    * Returns the value of the first endpoint attribute whose key equals attributeKey exactly, or
    * null when there are no attributes or no match.
    */
   private static String getEndpointAttribute(ServiceRegistration.Endpoint endpoint, String attributeKey) {
      if (endpoint.getEndpointAttributes() == null ||
         endpoint.getEndpointAttributes().length == 0) {
         return null;
      }

      for (ServiceRegistration.Attribute attribute : endpoint.getEndpointAttributes()) {
         if (attribute.getKey().equals(attributeKey)) {
            return attribute.getValue();
         }
      }

      return null;
   }

   /**
    * Same lookup as getEndpointAttribute, applied to service-level attributes; first match wins
    * and absence gives null.
    */
   private static String getAttribute(ServiceRegistration.Info info, String attributeKey) {
      if (info.getServiceAttributes() == null) {
         return null;
      }

      List<ServiceRegistration.Attribute> attributes = Arrays.asList(info.getServiceAttributes());
      if (attributes.isEmpty()) {
         return null;
      }

      for (ServiceRegistration.Attribute attribute : attributes) {
         if (attribute.getKey().equals(attributeKey)) {
            return attribute.getValue();
         }
      }

      return null;
   }

   private static ServiceRegistration.Endpoint getServiceEndpoint (ServiceRegistration.Info info, String type) {
      if (info.getServiceEndpoints() == null) {
         return null;
      }

      List<ServiceRegistration.Endpoint> endpoints = Arrays.asList(info.getServiceEndpoints());
      if (endpoints.isEmpty()) {
         return null;
      }

      for (ServiceRegistration.Endpoint endpoint : endpoints) {
         // Endpoints without a type are skipped, the type string must match exactly, and the first
         // matching endpoint is returned.
         if (endpoint.endpointType != null && type.equals(endpoint.endpointType.getType())) {
            return endpoint;
         }
      }

      return null;
   }

}
