/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a feature service's
 * description, read from the JSON the service gives at <service url>?f=json:
 *   {"syncEnabled":true, "layers":[{"id":0,"name":"..","defaultVisibility":true},..], ...}
 * Missing keys read as false / no layers (defaultVisibility as true).
 */
package com.esri.core.ags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureServiceInfo {

    private final String url;
    private final boolean syncEnabled;
    private final LayerServiceInfo[] layers;

    public FeatureServiceInfo(String url, boolean syncEnabled, LayerServiceInfo[] layers) {
        this.url = url;
        this.syncEnabled = syncEnabled;
        this.layers = layers == null ? new LayerServiceInfo[0] : layers.clone();
    }

    /** Reads the service JSON described above. */
    public static FeatureServiceInfo fromJson(String url, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONArray array = object.optJSONArray("layers");
        LayerServiceInfo[] layers = new LayerServiceInfo[array == null ? 0 : array.length()];
        for (int i = 0; i < layers.length; i++) {
            JSONObject layer = array.getJSONObject(i);
            layers[i] = new LayerServiceInfo(layer.getInt("id"), layer.optString("name", null),
                    layer.optBoolean("defaultVisibility", true));
        }
        return new FeatureServiceInfo(url, object.optBoolean("syncEnabled", false), layers);
    }

    public String getUrl() {
        return url;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public LayerServiceInfo[] getLayers() {
        return layers.clone();
    }
}
