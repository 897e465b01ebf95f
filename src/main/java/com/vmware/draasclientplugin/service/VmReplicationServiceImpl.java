/*
 * Decides, for a virtual machine reached through a vCenter session, whether replication can be
 * configured for it, what its current replication configuration is, and whether its replication
 * traffic is flagged as encrypted. Every public method first resolves the machine to a managed
 * object reference, then finds the user's session for that reference's server, and finally opens a
 * VcStubFactory inside try-with-resources so that each call uses its own short-lived set of stubs.
 * A missing session is reported as a RuntimeException. Permission and eligibility checks only read
 * the machine's configuration and return a result; they never change anything.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.helper.UserSessionServiceHelper;
import com.vmware.draasclientplugin.vmomi.VcStubFactory;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmReplicationServiceImpl implements VmReplicationService {
   private static final Log LOGGER = LogFactory.getLog(VmReplicationServiceImpl.class);
   private static final String VM_ENCRYPTED_CONFIG_KEY = "hbr_filter.netEncryption";
   private static final String CONFIGURE_REPLICATION_VM_PERMISSION = "VirtualMachine.Hbr.ConfigureReplication";
   private static final String SRM_EXT_KEY = "com.vmware.vcDr";
   private static final String SRM_PLACEHOLDER_VM_TYPE = "placeholderVm";
   private static final String EAM_EXT_KEY = "com.vmware.vim.eam";
   private static final String EAM_HOST_TYPE = "agent";
   private static final String EAM_CLUSTER_TYPE = "cluster-agent";
   private static final String EAM_OVF_PACKAGE_URL_KEY = "eam.agent.ovfPackageUrl";
   private static final String EAM_AGENCY_MO_ID_KEY = "eam.agent.agencyMoId";
   private static final String EAM_AGENT_MO_ID_KEY = "eam.agent.agentMoId";
   /**
    * Supplies the per-server session info that every call needs before it can open a
    * VcStubFactory.
    */
   private final UserSessionService _userSessionService;
   /**
    * Turns the string ids that callers pass into managed object references.
    */
   private final ObjectReferenceService _objectReferenceService;

   public VmReplicationServiceImpl(UserSessionService userSessionService, ObjectReferenceService objectReferenceService) {
      _userSessionService = userSessionService;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   public ReplicationConfigSpec getReplicationConfig(String vmId) throws Exception {
      ManagedObjectReference vmRef = (ManagedObjectReference)_objectReferenceService.getReference(vmId);
      if (vmRef == null) {
         // An unknown id fails with a checked Exception here, while the reference overload signals
         // a missing session with a RuntimeException.
         throw new Exception("Object not found with id: " + vmId);
      } else {
         return getReplicationConfig(vmRef);
      }
   }

   @Override
   public ReplicationConfigSpec getReplicationConfig(ManagedObjectReference vmRef) throws URISyntaxException {
      ServerInfo serverInfoObject = UserSessionServiceHelper.getServerInfoObject(vmRef.getServerGuid(), _userSessionService);
      if (serverInfoObject == null) {
         throw new RuntimeException("No client session to requested VC.");
      } else {
         // The stub factory is closed on every path, the early return included.
         try (VcStubFactory vcStubFactory = new VcStubFactory(serverInfoObject)) {
            if (!hasPrivilegeOnObject(vmRef, vcStubFactory)) {
               LOGGER.warn("The user has no permission to get replication details for " + vmRef);
               return null;
            }

            // The HbrManager reference comes from the internal service content, not the public
            // content that the privilege check uses.
            HbrManager hbrManager = vcStubFactory.createStub(vcStubFactory.getServiceInstance().retrieveInternalContent().getHbrManager());
            return hbrManager.retrieveReplicationConfig(vmRef);
         } catch (ReplicationConfigFault | InvalidState e) {
            LOGGER.warn("Failed to retrieve replication config for " + vmRef, e);
            return null;
         }
      }
   }

   @Override
   public boolean isReplicationEligible(ManagedObjectReference vmRef) throws URISyntaxException {
      ServerInfo serverInfoObject = UserSessionServiceHelper.getServerInfoObject(vmRef.getServerGuid(), _userSessionService);
      if (serverInfoObject == null) {
         throw new RuntimeException("No client session to requested VC.");
      } else {
         try (VcStubFactory vcStubFactory = new VcStubFactory(serverInfoObject)) {
            VirtualMachine virtualMachine = vcStubFactory.createStub(vmRef);
            if (!canConfigureProtection(virtualMachine)) {
               LOGGER.debug("The virtual machine is not suitable for configure protection: " + vmRef);
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Asks the authorization manager about exactly one privilege for the user's own session key, so
    * a well-formed answer is a one-element array; any other length is treated as a denial.
    */
   private boolean hasPrivilegeOnObject(ManagedObjectReference vmRef, VcStubFactory vcStubFactory) {
      AuthorizationManager authManager = vcStubFactory.createStub(vcStubFactory.getServiceInstance().retrieveContent().getAuthorizationManager());
      // The session is looked up again here to obtain its session key, and a missing session is
      // treated as no permission rather than as an error.
      ServerInfo serverInfo = UserSessionServiceHelper.getServerInfoObject(vmRef.getServerGuid(), _userSessionService);
      if (serverInfo == null) {
         LOGGER.warn("Cannot find the server info to check permission to get replication details for " + vmRef);
         return false;
      } else {
         boolean[] privilegeGranted = authManager.hasPrivilegeOnEntity(vmRef, serverInfo.sessionKey, new String[]{CONFIGURE_REPLICATION_VM_PERMISSION});
         if (privilegeGranted.length != 1) {
            LOGGER.warn("Incorrect privilege granted results returned: " + privilegeGranted.length);
            return false;
         } else {
            return privilegeGranted[0];
         }
      }
   }

   /**
    * Rejects a machine in three cases: an FT role above 1, which the log calls the FT secondary; a
    * placeholder owned by an extension whose key contains the SRM key; or an EAM agent as
    * recognised by checkIsEamVm. Anything else, including a machine with no managedBy info, is
    * eligible.
    */
   private boolean canConfigureProtection(VirtualMachine virtualMachine) {
      ConfigInfo configInfo = virtualMachine.getConfig();
      FaultToleranceConfigInfo ftInfo = configInfo.getFtInfo();
      if (ftInfo != null && ftInfo.getRole() > 1) {
         LOGGER.info("The FT secondary virtual machine is not suitable for configure protection: " + virtualMachine._getRef());
         return false;
      } else {
         ManagedByInfo managedByInfo = configInfo.getManagedBy();
         if (managedByInfo != null && managedByInfo.getExtensionKey() != null) {
            // The SRM test matches a substring of the extension key, while the EAM test in
            // checkIsEamVm needs an exact match.
            if (managedByInfo.getExtensionKey().contains(SRM_EXT_KEY) && SRM_PLACEHOLDER_VM_TYPE.equals(managedByInfo.getType())) {
               LOGGER.info("The placeholder virtual machine is not suitable for configure protection: " + virtualMachine._getRef());
               return false;
            } else {
               OptionValue[] extraConfig = configInfo.getExtraConfig();
               if (checkIsEamVm(managedByInfo, extraConfig)) {
                  LOGGER.info("The EAM virtual machine is not suitable for configure protection: " + virtualMachine._getRef());
                  return false;
               } else {
                  return true;
               }
            }
         } else {
            return true;
         }
      }
   }

   @Override
   public boolean isEncrypted(String vmId) throws URISyntaxException {
      ManagedObjectReference vmRef = (ManagedObjectReference)_objectReferenceService.getReference(vmId);
      if (vmRef == null) {
         throw new RuntimeException("Object not found with id: " + vmId);
      } else {
         ServerInfo serverInfoObject = UserSessionServiceHelper.getServerInfoObject(vmRef.getServerGuid(), _userSessionService);
         if (serverInfoObject == null) {
            throw new RuntimeException("No client session to requested VC.");
         } else {
            try (VcStubFactory vcStubFactory = new VcStubFactory(serverInfoObject)) {
               VirtualMachine virtualMachine = vcStubFactory.createStub(vmRef);
               OptionValue[] vmExtraConfig = virtualMachine.getConfig().getExtraConfig();
               if (vmExtraConfig != null) {
                  for (OptionValue option : vmExtraConfig) {
                     if (VM_ENCRYPTED_CONFIG_KEY.equals(option.key)) {
                        // The option value is cast to String; a value of any other type would make
                        // this cast throw.
                        return Boolean.parseBoolean((String)option.value);
                     }
                  }
               }

               return false;
            }
         }
      }
   }

   /**
    * Treats a machine as an EAM agent only when the extension key equals the EAM key exactly and
    * extraConfig is not empty. A host agent, with type "agent", needs the OVF package URL key and
    * the agency id key. A cluster agent, with type "cluster-agent", needs those two keys and also
    * the agent id key. For example, type "cluster-agent" with only the URL and agency keys returns
    * false.
    */
   private static boolean checkIsEamVm(ManagedByInfo managedByInfo, OptionValue[] extraConfig) {
      if (managedByInfo != null && managedByInfo.getExtensionKey() != null && EAM_EXT_KEY.equals(managedByInfo.getExtensionKey()) && extraConfig != null && extraConfig.length > 0) {
         // Gathering the keys into a set makes the checks independent of their order and of
         // repeated keys.
         Set<String> keys = new HashSet<>(extraConfig.length);

         for (OptionValue optionValue : extraConfig) {
            keys.add(optionValue.key);
         }

         if (EAM_HOST_TYPE.equals(managedByInfo.getType()) && keys.contains(EAM_OVF_PACKAGE_URL_KEY) && keys.contains(EAM_AGENCY_MO_ID_KEY)) {
            return true;
         }

         if (EAM_CLUSTER_TYPE.equals(managedByInfo.getType()) && keys.contains(EAM_OVF_PACKAGE_URL_KEY) && keys.contains(EAM_AGENCY_MO_ID_KEY) && keys.contains(EAM_AGENT_MO_ID_KEY)) {
            return true;
         }
      }

      return false;
   }
}
