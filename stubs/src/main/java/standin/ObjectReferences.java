/*
 * Part of the host stand-in (the host client is not rebuilt): its ObjectReferenceService and
 * VimObjectReferenceService. Object ids have the form urn:vmomi:Type:value:serverGuid.
 */
package standin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.data.VimObjectReferenceService;

/**
 * Turns ids of the form urn:vmomi:type:value:guid into ManagedObjectReference and back; the guid
 * part keeps any further colons.
 */
public class ObjectReferences implements VimObjectReferenceService {
   private static final String PREFIX = "urn:vmomi:";

   @Override
   public Object getReference(String uid) {
      return getReference(uid, false);
   }

   @Override
   public Object getReference(String uid, boolean silent) {
      String[] parts = uid == null || !uid.startsWith(PREFIX) ? new String[0]
            : uid.substring(PREFIX.length()).split(":", 3);
      if (parts.length != 3) {
         if (silent) {
            return null;
         }
         throw new IllegalArgumentException("Not an object id: " + uid);
      }
      return new ManagedObjectReference(parts[0], parts[1], parts[2]);
   }

   @Override
   public String getUid(Object reference) {
      ManagedObjectReference ref = (ManagedObjectReference) reference;
      return PREFIX + ref.getType() + ":" + ref.getValue() + ":" + ref.getServerGuid();
   }

   @Override
   public String getResourceObjectType(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ((ManagedObjectReference) reference).getType() : null;
   }
}
