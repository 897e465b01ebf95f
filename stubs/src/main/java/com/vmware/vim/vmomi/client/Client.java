/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.JsonClient;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

/** A client of one VMOMI server. */
public abstract class Client {

   /** @return a proxy of the managed object whose every call is a request to the server. */
   public abstract <T> T createStub(Class<T> type, ManagedObjectReference ref);

   public abstract ProtocolBinding getBinding();

   public abstract void shutdown();

   public static class Factory {
      public static Client createClient(URI server, Class<?> version, VmodlContext context,
                                        HttpClientConfiguration config) {
         // This stub's client sends each call to the server URI as a JSON request and reads a JSON
         // reply, whereas the VMOMI library's clients exchange SOAP messages with the server.
         return new JsonClient(server, version, context, config);
      }
   }
}
