/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObject;

import java.net.URI;

public interface ServiceRegistration extends ManagedObject {

   Info[] list(Filter filter);

   class ServiceType {
      public String product;
      public String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() {
         return product;
      }

      public String getType() {
         return type;
      }
   }

   class Filter {
      public ServiceType serviceType;

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }
   }

   class Attribute {
      public String key;
      public String value;

      public String getKey() {
         return key;
      }

      public String getValue() {
         return value;
      }
   }

   class EndpointType {
      public String protocol;
      public String type;

      public String getType() {
         return type;
      }
   }

   class Endpoint {
      public URI url;
      public EndpointType endpointType;
      public String[] sslTrust;
      public Attribute[] endpointAttributes;

      public URI getUrl() {
         return url;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }

      public Attribute[] getEndpointAttributes() {
         return endpointAttributes;
      }
   }

   class Info {
      public String serviceId;
      public ServiceType serviceType;
      public String serviceVersion;
      public String serviceNameDefault;
      public Attribute[] serviceAttributes;
      public Endpoint[] serviceEndpoints;

      public String getServiceId() {
         return serviceId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public String getServiceVersion() {
         return serviceVersion;
      }

      public String getServiceNameDefault() {
         return serviceNameDefault;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }
   }
}
