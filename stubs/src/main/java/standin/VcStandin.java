/*
 * Stand-in for the management server (VC), a server that commands other machines and is not
 * rebuilt: it answers, over the VMOMI client replacement's protocol on loopback, the calls that
 * the plug-in makes, from a JSON data file that its user writes (see README.md). Every call must
 * carry the session cookie of one of the data's sessions.
 *
 * Usage: VcStandin <port> <key store> <key store password> <vc.json>
 */
package standin;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.InternalServiceContent;
import com.vmware.vim.binding.vim.ServiceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VcStandin {

   /** The data file. */
   static class Data {
      List<Session> sessions;
      Map<String, Vm> vms;
      EventDescription.EventDetail[] events;
   }

   static class Session {
      String cookie;
      String sessionKey;
      /** Privileges granted on each VM, by VM moref value. */
      Map<String, List<String>> privileges;
   }

   static class Vm {
      ConfigInfo config;
      /** The replication config of a replicated VM. */
      ReplicationConfigSpec replication;
      /** For a VM that isn't replicated: ReplicationConfigFault or InvalidState. */
      String replicationFault;
   }

   private static final ManagedObjectReference AUTHORIZATION_MANAGER =
         new ManagedObjectReference("AuthorizationManager", "AuthorizationManager", null);
   private static final ManagedObjectReference EVENT_MANAGER =
         new ManagedObjectReference("EventManager", "EventManager", null);
   private static final ManagedObjectReference HBR_MANAGER =
         new ManagedObjectReference("HbrManager", "HbrManager", null);

   public static void main(String[] args) throws Exception {
      VmomiServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
      System.out.println("VC stand-in at https://127.0.0.1:" + server.getPort() + "/sdk");
   }

   public static VmomiServer start(int port, String keyStore, String password, String dataFile)
         throws IOException, GeneralSecurityException {
      Data data = VmomiServer.readJson(dataFile, Data.class);
      VmomiServer server = new VmomiServer(port, keyStore, password,
            cookie -> data.sessions.stream().anyMatch(s -> s.cookie.equals(cookie)));

      server.register("ServiceInstance", "ServiceInstance", ServiceInstance.class, new Instance());
      server.register(AUTHORIZATION_MANAGER.getType(), AUTHORIZATION_MANAGER.getValue(),
                      AuthorizationManager.class, (AuthorizationManager & Ref) (entity, sessionKey, privileges) -> {
         boolean[] granted = new boolean[privileges.length];
         for (Session session : data.sessions) {
            if (session.sessionKey.equals(sessionKey) && session.privileges != null) {
               List<String> held = session.privileges.getOrDefault(entity.getValue(), Collections.emptyList());
               for (int i = 0; i < privileges.length; i++) {
                  granted[i] = held.contains(privileges[i]);
               }
            }
         }
         return granted;
      });
      server.register(HBR_MANAGER.getType(), HBR_MANAGER.getValue(), HbrManager.class,
                      (HbrManager & Ref) vm -> replicationConfig(data, vm));
      server.register(EVENT_MANAGER.getType(), EVENT_MANAGER.getValue(), EventManager.class,
                      (EventManager & Ref) () -> {
         // Only eventInfo is filled from the data, so category and the other description fields
         // stay null, whereas a real VC fills them in.
         EventDescription description = new EventDescription();
         description.eventInfo = data.events;
         return description;
      });
      for (Map.Entry<String, Vm> vm : data.vms.entrySet()) {
         server.register("VirtualMachine", vm.getKey(), VirtualMachine.class,
                         (VirtualMachine & Ref) () -> vm.getValue().config);
      }
      return server;
   }

   private static ReplicationConfigSpec replicationConfig(Data data, ManagedObjectReference vmRef) {
      Vm vm = data.vms.get(vmRef.getValue());
      if (vm == null) {
         throw new MethodFault("Unknown VM " + vmRef);
      }
      if (vm.replication != null) {
         return vm.replication;
      }
      if ("InvalidState".equals(vm.replicationFault)) {
         throw new InvalidState(vmRef + " is in an invalid state for replication");
      }
      throw new ReplicationConfigFault(vmRef + " is not configured for replication");
   }

   /** Lets a lambda stand for a managed object; the server never asks a target for its ref. */
   interface Ref extends com.vmware.vim.binding.vmodl.ManagedObject {
      @Override
      default ManagedObjectReference _getRef() {
         throw new UnsupportedOperationException();
      }
   }

   private static class Instance implements ServiceInstance, Ref {
      @Override
      public ServiceContent retrieveContent() {
         // Only the authorization and event managers are set, so every other field, such as
         // rootFolder or propertyCollector, stays null, whereas a real VC always fills them in.
         ServiceContent content = new ServiceContent();
         content.authorizationManager = AUTHORIZATION_MANAGER;
         content.eventManager = EVENT_MANAGER;
         return content;
      }

      @Override
      public InternalServiceContent retrieveInternalContent() {
         InternalServiceContent content = new InternalServiceContent();
         content.hbrManager = HBR_MANAGER;
         return content;
      }

      @Override
      public ServiceContent getContent() {
         return retrieveContent();
      }
   }
}
