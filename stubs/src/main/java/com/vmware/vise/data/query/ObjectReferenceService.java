/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.data.query;

/** Turns object ids into object references and back. */
public interface ObjectReferenceService {
   Object getReference(String uid);

   /** @param silent when true, an unknown id answers null instead of throwing. */
   Object getReference(String uid, boolean silent);

   String getUid(Object reference);

   String getResourceObjectType(Object reference);
}
