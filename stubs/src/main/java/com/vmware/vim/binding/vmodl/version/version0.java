/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vmodl.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The core vmodl version; every other version builds on it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface version0 {
}
