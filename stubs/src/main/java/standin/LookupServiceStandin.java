/*
 * Stand-in for the lookup service (a server that can't be had here). It serves over HTTPS on
 * loopback, through the VMOMI client replacement's protocol, LookupServiceInstance's
 * retrieveServiceContent and ServiceRegistration's list(filter), from a JSON data file of
 * registrations (an array of ServiceRegistration.Info; see README.md).
 *
 * Usage: LookupServiceStandin <port> <key store> <key store password> <registrations.json>
 */
package standin;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Objects;

public class LookupServiceStandin {
   private static final ManagedObjectReference REGISTRATION =
         new ManagedObjectReference("LookupServiceRegistration", "ServiceRegistration", null);

   public static void main(String[] args) throws Exception {
      VmomiServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
      System.out.println("Lookup service stand-in at https://127.0.0.1:" + server.getPort()
            + "/lookupservice/sdk");
   }

   public static VmomiServer start(int port, String keyStore, String password, String dataFile)
         throws IOException, GeneralSecurityException {
      ServiceRegistration.Info[] registrations =
            VmomiServer.readJson(dataFile, ServiceRegistration.Info[].class);
      VmomiServer server = new VmomiServer(port, keyStore, password, null);
      server.register("LookupServiceInstance", "ServiceInstance", ServiceInstance.class,
                      new Instance());
      server.register(REGISTRATION.getType(), REGISTRATION.getValue(), ServiceRegistration.class,
                      new Registration(registrations));
      return server;
   }

   private static class Instance implements ServiceInstance {
      @Override
      public ServiceContent retrieveServiceContent() {
         // Only serviceRegistration is set, so the other references in the returned content stay
         // null, whereas the real lookup service fills in its other managers as well.
         ServiceContent content = new ServiceContent();
         content.serviceRegistration = REGISTRATION;
         return content;
      }

      @Override
      public ManagedObjectReference _getRef() {
         return new ManagedObjectReference("LookupServiceInstance", "ServiceInstance", null);
      }
   }

   private static class Registration implements ServiceRegistration {
      private final Info[] _registrations;

      Registration(Info[] registrations) {
         _registrations = registrations;
      }

      /** @return the registrations whose service type has the filter's product and type. */
      @Override
      public Info[] list(Filter filter) {
         ServiceType wanted = filter == null ? null : filter.getServiceType();
         return Arrays.stream(_registrations)
               .filter(info -> wanted == null || info.serviceType != null
                     && (wanted.product == null || Objects.equals(wanted.product, info.serviceType.product))
                     && (wanted.type == null || Objects.equals(wanted.type, info.serviceType.type)))
               .toArray(Info[]::new);
      }

      @Override
      public ManagedObjectReference _getRef() {
         return REGISTRATION;
      }
   }
}
