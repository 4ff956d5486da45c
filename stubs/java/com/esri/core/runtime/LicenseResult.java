/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android enum com.esri.core.runtime.LicenseResult: the
 * outcome of setting a client id or a licence. The stand-in licence check always answers INVALID.
 */
package com.esri.core.runtime;

public enum LicenseResult {
    VALID,
    INVALID,
    EXPIRED
}
