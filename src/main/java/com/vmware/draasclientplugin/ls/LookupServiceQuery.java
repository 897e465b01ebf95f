package com.vmware.draasclientplugin.ls;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.List;

/**
 * Interface used to query for LSPP registrations.
 */
public interface LookupServiceQuery<T> {

   /**
    * Queries for a specific VMODL service type.
    *
    * @param type the service type.
    *
    * @return the list of registrations that match the type.
    */
   List<T> query(ServiceRegistration.ServiceType type);
}
