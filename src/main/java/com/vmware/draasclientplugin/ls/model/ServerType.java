/*
 * Kinds of registered server a ServerRegistration can represent.
 */
package com.vmware.draasclientplugin.ls.model;

public enum ServerType {
    SRM,
    HMS
}
