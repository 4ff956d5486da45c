/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a feature subtype (its
 * id is the value of the table's type id field) with its templates.
 *
 * fromJson reads the Esri JSON form a .geodatabase stores:
 *   {"id":1,"name":"...","templates":[ <FeatureTemplate JSON>, ... ]}
 */
package com.esri.core.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureType {

    private final String id;
    private final String name;
    private final FeatureTemplate[] templates;

    public FeatureType(String id, String name, FeatureTemplate[] templates) {
        this.id = id;
        this.name = name;
        this.templates = templates == null ? new FeatureTemplate[0] : templates.clone();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FeatureTemplate[] getTemplates() {
        return templates.clone();
    }

    public static FeatureType fromJson(JSONObject json, FeatureTemplate.DRAWING_TOOL defaultTool)
            throws JSONException {
        JSONArray array = json.optJSONArray("templates");
        FeatureTemplate[] templates = new FeatureTemplate[array == null ? 0 : array.length()];
        for (int i = 0; i < templates.length; i++) {
            templates[i] = FeatureTemplate.fromJson(array.getJSONObject(i), defaultTool);
        }
        Object id = json.opt("id");
        return new FeatureType(id == null || id == JSONObject.NULL ? null : String.valueOf(id),
                json.optString("name", null), templates);
    }
}
