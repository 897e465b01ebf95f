/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.data.query;

/** Provides properties of the object types that it registers for. */
public interface PropertyProviderAdapter {
   ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
