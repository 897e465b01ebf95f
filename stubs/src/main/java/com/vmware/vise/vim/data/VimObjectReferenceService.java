/*
 * Stand-in for the host client SDK type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vise.vim.data;

import com.vmware.vise.data.query.ObjectReferenceService;

/** The object reference service of VC objects. */
public interface VimObjectReferenceService extends ObjectReferenceService {
}
