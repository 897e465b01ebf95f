/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.data.query;

/** Where adapters register the data that they provide. */
public interface DataServiceExtensionRegistry {
   void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos);

   void unregisterDataAdapter(Object adapter);
}
