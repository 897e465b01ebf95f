/*
 * Stand-in for the VMOMI binding type of the same name (outside code that no registry serves):
 * plain data or interface, with only the members that the plug-in uses.
 */
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.version.version0;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@compatible(version0.class)
public @interface version10 {
}
