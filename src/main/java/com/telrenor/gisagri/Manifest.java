/*
 * Exposes the app's custom message permission name as a constant.
 */
package com.telrenor.gisagri;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telrenor.gisagri.permission.C2D_MESSAGE";
    }
}
