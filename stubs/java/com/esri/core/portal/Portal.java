/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.Portal: an ArcGIS
 * portal reached with some credentials. The stand-in cannot reach Esri's portals: fetchPortalInfo
 * answers with a PortalInfo whose licence names the portal (the licence check refuses it), and
 * findItems finds nothing.
 */
package com.esri.core.portal;

import com.esri.core.io.UserCredentials;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

public class Portal {

    private final String url;

    private final UserCredentials credentials;

    public Portal(String url, UserCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    public String getUrl() {
        return url;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }

    /** The portal's information; its licence is a plain record of where it came from. */
    public PortalInfo fetchPortalInfo() throws Exception {
        JSONObject json = new JSONObject();
        try {
            json.put("portalUrl", url == null ? JSONObject.NULL : url);
            json.put("source", "stand-in");
        } catch (JSONException e) {
            throw new Exception(e);
        }
        return new PortalInfo(url, new LicenseInfo(json.toString()));
    }

    /** Searches the portal's items: the stand-in reaches no portal, so the result is empty. */
    public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams queryParams) throws Exception {
        return new PortalQueryResultSet<PortalItem>(queryParams, Collections.<PortalItem>emptyList());
    }
}
