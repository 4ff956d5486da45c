/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the set of values a field
 * accepts, either coded values (CodedValueDomain) or a range (RangeDomain).
 *
 * JSON form read from a .geodatabase (fromJson) and written by toJson:
 *   coded values: {"type":"codedValue","name":"...","codedValues":[{"code":1,"name":"Pine"},...]}
 *   range:        {"type":"range","name":"...","range":{"minValue":0,"maxValue":100}}
 * fromJson also takes the REST form of a range, "range":[min,max].
 */
package com.esri.core.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Domain {

    private final String name;

    protected Domain(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The JSON form above, or null for a null domain. */
    public static String toJson(Domain domain) {
        if (domain == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("name", domain.getName() == null ? JSONObject.NULL : domain.getName());
            if (domain instanceof CodedValueDomain) {
                json.put("type", "codedValue");
                JSONArray values = new JSONArray();
                for (Map.Entry<String, String> entry : ((CodedValueDomain) domain).getCodedValues().entrySet()) {
                    JSONObject value = new JSONObject();
                    value.put("code", entry.getKey());
                    value.put("name", entry.getValue());
                    values.put(value);
                }
                json.put("codedValues", values);
            } else if (domain instanceof RangeDomain) {
                json.put("type", "range");
                JSONObject range = new JSONObject();
                range.put("minValue", ((RangeDomain) domain).getMinValue());
                range.put("maxValue", ((RangeDomain) domain).getMaxValue());
                json.put("range", range);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the JSON form above; null or empty text gives null. */
    public static Domain fromJson(String text) {
        if (text == null || text.trim().isEmpty() || text.trim().equals("null")) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            String name = json.optString("name", null);
            String type = json.optString("type", "");
            if (type.equals("codedValue") || json.has("codedValues")) {
                Map<String, String> values = new LinkedHashMap<String, String>();
                JSONArray array = json.optJSONArray("codedValues");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject value = array.getJSONObject(i);
                        values.put(String.valueOf(value.get("code")), value.optString("name"));
                    }
                }
                return new CodedValueDomain(name, values);
            }
            Object range = json.opt("range");
            if (range instanceof JSONArray) {
                JSONArray array = (JSONArray) range;
                return new RangeDomain(name, (Number) array.get(0), (Number) array.get(1));
            } else if (range instanceof JSONObject) {
                JSONObject object = (JSONObject) range;
                return new RangeDomain(name, (Number) object.get("minValue"), (Number) object.get("maxValue"));
            }
            throw new IllegalArgumentException("Unknown domain: " + text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad domain JSON: " + text, e);
        }
    }
}
