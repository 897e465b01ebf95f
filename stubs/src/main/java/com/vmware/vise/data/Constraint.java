/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.data;

/** Base of the constraints that select the objects of a query. */
public class Constraint {
   public String targetType;
}
