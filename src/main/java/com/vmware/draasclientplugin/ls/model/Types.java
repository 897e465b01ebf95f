/*
 * Maps lookup-service ServiceType values onto the LsppType enum. Each constant pairs a product
 * with a type string, areEqual compares both parts, and LsppType.get tries the known constants in
 * turn, falling back to Other when none matches.
 */
package com.vmware.draasclientplugin.ls.model;

import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

import java.util.Objects;

/**
 * This class has LSPP type info.
 */
public class Types {

    /**
     * Shares the product com.vmware.cis with HMS, so only the type string tells the two apart.
     */
    public static final ServiceType VC   = new ServiceType("com.vmware.cis", "vcenterserver");
    public static final ServiceType SRM  = new ServiceType("com.vmware.dr", "vcDr");
    public static final ServiceType HMS  = new ServiceType("com.vmware.cis", "com.vmware.vr.vrms");
    public static final ServiceType DRUI = new ServiceType("com.vmware", "vrUi");

    /**
     * Returns whether two ServiceType instances are equal, by comparing
     * product and type.
     */
    public static boolean areEqual(ServiceType st1, ServiceType st2) {

        if (st1 == null) {
            throw new IllegalArgumentException("first");
        }

        if (st2 == null) {
            throw new IllegalArgumentException("second");
        }

        // Objects.equals makes two null products, or two null types, count as equal instead of
        // throwing.
        return Objects.equals(st1.getProduct(), st2.getProduct()) && Objects.equals(st1.getType(), st2.getType());
    }

    /**
     * Enum for types of services in LS.
     */
    public enum LsppType {

        Vc(VC),
        Srm(SRM),
        Hms(HMS),
        DrUi(DRUI),
        /**
         * Catch-all built from the no-argument ServiceType, so getVmodlType on Other returns that
         * instance rather than null.
         */
        Other(new ServiceType());

        private final ServiceType _type;

        /**
         * Get enum value out of generated VMODL ServiceType
         */
        static public LsppType get(ServiceType st) {

            if (st == null) {
                throw new IllegalArgumentException("serviceType");
            }

            // Example: product com.vmware.cis with type com.vmware.vr.vrms fails this SRM check
            // and matches HMS next; a pair matching none of the four falls through to Other.
            if (areEqual(SRM, st)) {
                return Srm;
            }

            if (areEqual(HMS, st)) {
                return Hms;
            }

            if (areEqual(VC, st)) {
                return Vc;
            }

            if (areEqual(DRUI, st)) {
                return DrUi;
            }

            return Other;
        }

        LsppType(ServiceType st) {
            this._type = st;
        }

        public ServiceType getVmodlType() {
            return this._type;
        }
    }
}
