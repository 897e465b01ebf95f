/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

public class PropertyRequestSpec {
   public Object[] objects;
   public PropertySpec[] properties;
}
