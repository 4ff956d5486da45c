/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.LicenseInfo: the
 * licence a portal hands out, kept as the JSON text it came in (fromJson / toJson round-trip it
 * unchanged). The stand-in licence check (ArcGISRuntime.License.setLicense) refuses every one.
 */
package com.esri.core.portal;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo {

    private final String json;

    LicenseInfo(String json) {
        this.json = json;
    }

    /**
     * Reads a licence from its JSON text.
     *
     * @throws IllegalArgumentException when the text is null or not a JSON object
     */
    public static LicenseInfo fromJson(String json) {
        if (json == null) {
            throw new IllegalArgumentException("No licence JSON");
        }
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a licence JSON object: " + e.getMessage(), e);
        }
        return new LicenseInfo(json);
    }

    /** The licence as JSON text, as fromJson reads it back. */
    public String toJson() {
        return json;
    }

    @Override
    public String toString() {
        return "LicenseInfo" + json;
    }
}
