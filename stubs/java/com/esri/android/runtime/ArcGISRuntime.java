/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.runtime.ArcGISRuntime:
 * the runtime's licence level. setClientId moves the runtime from DEVELOPER to BASIC. The licence
 * check in License.setLicense always refuses, so the level never goes above BASIC.
 */
package com.esri.android.runtime;

import com.esri.core.portal.LicenseInfo;
import com.esri.core.runtime.LicenseLevel;
import com.esri.core.runtime.LicenseResult;

public final class ArcGISRuntime {

    private static LicenseLevel licenseLevel = LicenseLevel.DEVELOPER;

    private static String clientId;

    private ArcGISRuntime() {
    }

    /**
     * Sets the application's client id. A non-empty id gives VALID and the BASIC level; a null or
     * empty id gives INVALID and leaves the level as it was.
     */
    public static synchronized LicenseResult setClientId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return LicenseResult.INVALID;
        }
        clientId = id;
        licenseLevel = LicenseLevel.BASIC;
        return LicenseResult.VALID;
    }

    static synchronized String getClientId() {
        return clientId;
    }

    /** The runtime's licence: its level, and the licence check. */
    public static final class License {

        private License() {
        }

        public static LicenseLevel getLicenseLevel() {
            synchronized (ArcGISRuntime.class) {
                return licenseLevel;
            }
        }

        /**
         * The licence check. The stand-in cannot verify any licence, so it always refuses: it
         * returns INVALID and the level stays where setClientId left it.
         */
        public static LicenseResult setLicense(LicenseInfo licenseInfo) {
            return LicenseResult.INVALID;
        }
    }
}
