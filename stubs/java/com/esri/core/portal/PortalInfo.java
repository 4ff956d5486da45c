/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.PortalInfo: what
 * Portal.fetchPortalInfo reports about a portal. Here: its URL and the licence it hands out.
 */
package com.esri.core.portal;

public class PortalInfo {

    private final String portalUrl;

    private final LicenseInfo licenseInfo;

    PortalInfo(String portalUrl, LicenseInfo licenseInfo) {
        this.portalUrl = portalUrl;
        this.licenseInfo = licenseInfo;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }
}
