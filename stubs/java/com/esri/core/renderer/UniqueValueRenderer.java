/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class
 * com.esri.core.renderer.UniqueValueRenderer: draws a feature with the symbol of the entry whose
 * values equal the feature's values of field1 (and field2, field3 when set), or with the default
 * symbol when no entry matches. Values match when equal, when their text is equal, or when both
 * are numbers (or text reading as one) of the same value: 5 matches 5L, 5.0 and "5".
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UniqueValueRenderer extends BaseRenderer {

    private static final long serialVersionUID = 1L;

    private String field1;

    private String field2;

    private String field3;

    private String fieldDelimiter = ",";

    private Symbol defaultSymbol;

    private String defaultLabel;

    private final List<UniqueValue> uniqueValues = new ArrayList<UniqueValue>();

    public UniqueValueRenderer() {
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
    }

    public Symbol getDefaultSymbol() {
        return defaultSymbol;
    }

    public void setDefaultSymbol(Symbol defaultSymbol) {
        this.defaultSymbol = defaultSymbol;
    }

    public String getDefaultLabel() {
        return defaultLabel;
    }

    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

    public void addUniqueValue(UniqueValue uniqueValue) {
        if (uniqueValue != null) {
            uniqueValues.add(uniqueValue);
        }
    }

    public void removeUniqueValue(UniqueValue uniqueValue) {
        uniqueValues.remove(uniqueValue);
    }

    public List<UniqueValue> getUniqueValueInfos() {
        return Collections.unmodifiableList(new ArrayList<UniqueValue>(uniqueValues));
    }

    public void setUniqueValueInfos(List<UniqueValue> infos) {
        uniqueValues.clear();
        if (infos != null) {
            for (UniqueValue info : infos) {
                addUniqueValue(info);
            }
        }
    }

    /** The symbol of the first entry matching the feature's field values, else the default. */
    @Override
    public Symbol getSymbol(Feature feature) {
        if (feature == null) {
            return defaultSymbol;
        }
        List<Object> values = new ArrayList<Object>();
        for (String field : new String[] {field1, field2, field3}) {
            if (field == null || field.isEmpty()) {
                break;
            }
            values.add(attribute(feature, field));
        }
        if (values.isEmpty()) {
            return defaultSymbol;
        }
        for (UniqueValue uniqueValue : uniqueValues) {
            Object[] entry = uniqueValue.getValue();
            if (entry != null && entry.length >= values.size() && matches(entry, values)) {
                return uniqueValue.getSymbol();
            }
        }
        return defaultSymbol;
    }

    /** The attribute's value, looking the name up without regard to case if not found as is. */
    private static Object attribute(Feature feature, String field) {
        Object value = feature.getAttributeValue(field);
        if (value == null && feature.getAttributes() != null) {
            for (java.util.Map.Entry<String, Object> e : feature.getAttributes().entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
        }
        return value;
    }

    private static boolean matches(Object[] entry, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            if (!same(entry[i], values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b) || a.toString().equals(b.toString())) {
            return true;
        }
        Double x = number(a);
        Double y = number(b);
        return x != null && y != null && x.doubleValue() == y.doubleValue();
    }

    /** The value as a number (a Number, or text that reads as one), else null. */
    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
