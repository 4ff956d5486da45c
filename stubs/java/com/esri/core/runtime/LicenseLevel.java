/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android enum com.esri.core.runtime.LicenseLevel: the
 * level the runtime runs at. Here it is DEVELOPER until a client id is set, and BASIC after that;
 * the stand-in licence check never grants STANDARD.
 */
package com.esri.core.runtime;

public enum LicenseLevel {
    DEVELOPER,
    BASIC,
    STANDARD
}
