/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a named template for new
 * features, holding the prototype attributes (a live map: callers edit it) and the drawing tool.
 *
 * fromJson reads the Esri JSON form a .geodatabase stores:
 *   {"name":"...","description":"...","prototype":{"attributes":{...}},
 *    "drawingTool":"esriFeatureEditToolPolygon"}
 */
package com.esri.core.map;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureTemplate {

    public enum DRAWING_TOOL {
        NONE, POINT, LINE, POLYGON, FREEHAND;

        /** For an Esri JSON name such as "esriFeatureEditToolLine"; null when unknown. */
        public static DRAWING_TOOL fromName(String name) {
            if (name == null) {
                return null;
            }
            String n = name.startsWith("esriFeatureEditTool") ? name.substring("esriFeatureEditTool".length()) : name;
            for (DRAWING_TOOL tool : values()) {
                if (tool.name().equalsIgnoreCase(n)) {
                    return tool;
                }
            }
            return null;
        }
    }

    private final String name;
    private final String description;
    private final Map<String, Object> prototype;
    private final DRAWING_TOOL drawingTool;

    public FeatureTemplate(String name, String description, Map<String, Object> prototype,
                           DRAWING_TOOL drawingTool) {
        this.name = name;
        this.description = description;
        this.prototype = new LinkedHashMap<String, Object>();
        if (prototype != null) {
            this.prototype.putAll(prototype);
        }
        this.drawingTool = drawingTool;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getPrototype() {
        return prototype;
    }

    public DRAWING_TOOL getDrawingTool() {
        return drawingTool;
    }

    /** defaultTool is used when the JSON names no drawing tool. */
    public static FeatureTemplate fromJson(JSONObject json, DRAWING_TOOL defaultTool) throws JSONException {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        JSONObject prototype = json.optJSONObject("prototype");
        JSONObject attrs = prototype == null ? null : prototype.optJSONObject("attributes");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = attrs.get(key);
                attributes.put(key, value == JSONObject.NULL ? null : value);
            }
        }
        DRAWING_TOOL tool = DRAWING_TOOL.fromName(json.optString("drawingTool", null));
        return new FeatureTemplate(json.optString("name", null), json.optString("description", null),
                attributes, tool != null ? tool : defaultTool);
    }
}
