/*
 * Exposes four boolean vSphere Replication properties of VirtualMachine objects to the data
 * service. The constructor registers the adapter for that type. getProperties filters the
 * request's objects down to VMs, and getVmProperties answers each requested property by combining
 * two checks: the VM's replication config from VmReplicationService, and the HMS version
 * registered for the VM's vCenter in ServiceDiscovery. The combined properties are conjunctions of
 * those checks. destroy removes the registration.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.ls.ServiceDiscovery;
import com.vmware.draasclientplugin.ls.model.ServerRegistration;
import com.vmware.draasclientplugin.ls.model.VcServer;
import com.vmware.draasclientplugin.model.Constants;
import com.vmware.draasclientplugin.util.Version;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to provide the properties for the configured type.
 *
 * Class responsible to provide the VM properties for vSphere Replication.
 *
 * Note that this class handles the getProperties method which is called
 * when the properties from requested object has to be fetched from the back-end
 * and then displayed in the UI.
 */
public class DrPropertyProviderAdapterImpl implements PropertyProviderAdapter {

   private static final Log LOGGER =
      LogFactory.getLog(DrPropertyProviderAdapterImpl.class);

   /**
    * Only objects whose resolved type equals this string get a result item; objects of every other
    * type are dropped without an error.
    */
   private static final String VM_TYPE = "VirtualMachine";

   private static final String IS_SITE_RECOVERY_PROPERTY = "draas:isSiteRecoverySupported";

   private static final String IS_REPLICATED_PROPERTY = "draas:isVrReplicated";

   private static final String IS_REPL_AND_SUPPORTED_PROPERTY =
      "draas:isVrReplAndSupported";

   private static final String IS_REPL_ELIGIBLE_PROPERTY = "draas:isVrReplEligibleAndSupported";

   private final DataServiceExtensionRegistry _serviceExtensionRegistry;

   private final VimObjectReferenceService _vimObjectReferenceService;

   private final ServiceDiscovery _lsppDiscovery;

   private final VmReplicationService _vmReplicationService;

   public DrPropertyProviderAdapterImpl(DataServiceExtensionRegistry registry,
      VimObjectReferenceService vimObjectReferenceService,
      ServiceDiscovery lsppDiscovery,
      VmReplicationService vmReplicationService) {
      _serviceExtensionRegistry = registry;
      // Registration uses the TypeInfo built below, so the registry routes requests for exactly
      // these four property names on VirtualMachine to this adapter until destroy unregisters it.
      _serviceExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
      _vimObjectReferenceService = vimObjectReferenceService;
      _lsppDiscovery = lsppDiscovery;
      _vmReplicationService = vmReplicationService;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo vmTypeInfo = new TypeInfo();
      vmTypeInfo.type = VM_TYPE;
      vmTypeInfo.properties = new String[] { IS_REPLICATED_PROPERTY,
         IS_SITE_RECOVERY_PROPERTY, IS_REPL_AND_SUPPORTED_PROPERTY,
         IS_REPL_ELIGIBLE_PROPERTY };
      return new TypeInfo[] { vmTypeInfo };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();

      // Any exception raised for any object aborts the whole batch: items is left unassigned and
      // the exception is returned in error instead of being thrown.
      try {
         List<ResultItem> resultItems = new ArrayList<>();
         // Null entries are skipped and non-VM objects yield no item, so the result can hold fewer
         // items than objects were requested.
         for (Object objectRef: propertyRequest.objects) {

            if (objectRef == null) {
               continue;
            }

            LOGGER.debug("Handle property request for object: " + objectRef);
            ResultItem resultItem = null;
            final String objectType = _vimObjectReferenceService
               .getResourceObjectType(objectRef);
            if (objectType.equals(VM_TYPE)) {
               ManagedObjectReference vmRef = (ManagedObjectReference) objectRef;
               resultItem = getVmProperties(vmRef, propertyRequest);
            }

            if (resultItem != null) {
               resultItems.add(resultItem);
            }
         }

         result.items = resultItems.toArray(new ResultItem[0]);
      } catch (Exception e) {
         LOGGER.error("DrPropertyProviderAdapterImpl.getProperties error: ", e);
         result.error = e;
      }

      return result;
   }


   private ResultItem getVmProperties(ManagedObjectReference vmRef, PropertyRequestSpec propertyRequest) throws Exception {

      final ResultItem ri = new ResultItem();
      ri.resourceObject = vmRef;
      // One PropertyValue is produced per requested PropertySpec, in the same order as the
      // request.
      final int numProperties = propertyRequest.properties.length;
      ri.properties = new PropertyValue[numProperties];

      for (int i = 0; i < numProperties; i++) {
         PropertySpec propSpec = propertyRequest.properties[i];
         // Only the first name of each PropertySpec is read; any further names in the same spec
         // get no value.
         final String property = propSpec.propertyNames[0];
         LOGGER.debug("Get property: " + property + " on VM: " + vmRef);

         PropertyValue prop = new PropertyValue();
         prop.resourceObject = vmRef;
         prop.propertyName = property;

         // Each branch queries its back ends on its own, so asking for both isVrReplicated and
         // isVrReplAndSupported fetches the replication config twice.
         if (IS_REPLICATED_PROPERTY.equals(property)) {
            prop.value = getIsVrReplicated(vmRef);
         } else if (IS_SITE_RECOVERY_PROPERTY.equals(property)) {
            prop.value = isSiteRecoverySupportedByHms(vmRef.getServerGuid());
         } else if (IS_REPL_AND_SUPPORTED_PROPERTY.equals(property)) {
            prop.value = getIsReplicatedAndSupported(vmRef);
         } else if (IS_REPL_ELIGIBLE_PROPERTY.equals(property)) {
            prop.value = getIsReplicationEligible(vmRef);
         } else {
            // An unknown name is logged but still gets a PropertyValue with its name set and no
            // value assigned.
            LOGGER.error("Unhandled VM property! " + property);
         }

         ri.properties[i] = prop;
      }

      return ri;
   }

   private boolean getIsReplicatedAndSupported(ManagedObjectReference vmRef) throws Exception {

      // Because of short-circuit order, the HMS version lookup runs only for VMs that already have
      // a replication config.
      return getIsVrReplicated(vmRef)
         && isSiteRecoverySupportedByHms(vmRef.getServerGuid());
   }

   private boolean getIsVrReplicated(ManagedObjectReference vmRef)
      throws Exception {

      ReplicationConfigSpec repConfig = _vmReplicationService.getReplicationConfig(vmRef);
      LOGGER.info(vmRef + " is " + (repConfig != null ? "" : "not ") + "replicated");
      // A VM counts as replicated exactly when the service returns a non-null
      // ReplicationConfigSpec.
      return repConfig != null;
   }

   /**
    *  check if the Site Recovery service is installed and is of supported version on a specific vc server.
    */

   private boolean isSiteRecoverySupportedByHms(String vcGuid) throws URISyntaxException {
      LOGGER.debug("Enter isSiteRecoverySupportedByHms, " + System.currentTimeMillis());

      // vCenter guids are compared case-insensitively and the first matching registration decides
      // the result; the exit log and the false return are reached only when no registration
      // matches.
      List<VcServer> vcs = _lsppDiscovery.getVcRegistrations();
      for (VcServer vc : vcs) {
         if (!vc.getGuid().equalsIgnoreCase(vcGuid)) {
            continue;
         }

         LOGGER.debug("Check HMS install status and version.");
         return isSupported(vc.getHms(), Constants.MIN_SUPPORTED_VR_VERSION);
      }
      LOGGER.debug("Exit isSiteRecoverySupportedByHms, " + System.currentTimeMillis());
      return false;

   }

   /**
    * Checks if the VR/SRM version at specific vc is supported by the plugin.
    */
   private boolean isSupported(ServerRegistration extension, Version minSupportedVersion) {
      if (extension == null) {
         LOGGER.debug("Extension is not found. Service is not installed.");
         return false;
      }

      Version installedVersion = extension.getVersion();
      // A version equal to the minimum passes, because only a negative compareTo rejects it; a
      // missing HMS registration already returned false above.
      if (installedVersion.compareTo(minSupportedVersion) < 0) {
         LOGGER.debug("Service version is not supported. Currently installed: "
            + installedVersion + ". Minimum required: " + minSupportedVersion);
         return false;
      }

      return true;
   }

   private boolean getIsReplicationEligible(ManagedObjectReference vmRef) throws URISyntaxException {
      // The HMS check runs first here, so the eligibility query to VmReplicationService is made
      // only when the VM's vCenter has a supported HMS.
      boolean isEligible = isSiteRecoverySupportedByHms(vmRef.getServerGuid()) && _vmReplicationService.isReplicationEligible(vmRef);
      LOGGER.info(vmRef + " is " + (isEligible ? "" : "not ") + "eligible for replication.");
      return isEligible;
   }

   /**
    * Unregisters the adapter from the DataServiceExtensionRegistry.
    */
   public void destroy() {
      // Call this when the adapter is discarded so the registry stops routing property requests to
      // it.
      _serviceExtensionRegistry.unregisterDataAdapter(this);
   }
}
