/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: one attribute field of a
 * feature table (name, alias, type code, length, editable, nullable, domain).
 *
 * Type codes are the ones the app's code compares against: 10 small integer, 20 integer,
 * 50 date, 80 object id; the others are numbered in the same steps. typeFromName maps the Esri
 * JSON names ("esriFieldTypeString", ...) used in a .geodatabase file to these codes.
 */
package com.esri.core.map;

public class Field {

    public static final int esriFieldTypeSmallInteger = 10;
    public static final int esriFieldTypeInteger = 20;
    public static final int esriFieldTypeSingle = 30;
    public static final int esriFieldTypeDouble = 40;
    public static final int esriFieldTypeDate = 50;
    public static final int esriFieldTypeString = 60;
    public static final int esriFieldTypeGUID = 70;
    public static final int esriFieldTypeOID = 80;
    public static final int esriFieldTypeGeometry = 90;
    public static final int esriFieldTypeBlob = 100;
    public static final int esriFieldTypeRaster = 110;
    public static final int esriFieldTypeGlobalID = 120;
    public static final int esriFieldTypeXML = 130;

    private final String name;
    private final String alias;
    private final int fieldType;
    private final int length;
    private final boolean editable;
    private final boolean nullable;
    private final Domain domain;

    public Field(String name, String alias, int fieldType, int length, boolean editable, boolean nullable,
                 Domain domain) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
        this.length = length;
        this.editable = editable;
        this.nullable = nullable;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public int getFieldType() {
        return fieldType;
    }

    public int getLength() {
        return length;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * The type code for an Esri JSON type name such as "esriFieldTypeString" (the prefix may be
     * left out), or for a number written as text; -1 when unknown.
     */
    public static int typeFromName(String typeName) {
        if (typeName == null) {
            return -1;
        }
        String t = typeName.trim();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            // a name
        }
        if (t.startsWith("esriFieldType")) {
            t = t.substring("esriFieldType".length());
        }
        switch (t.toUpperCase()) {
            case "SMALLINTEGER": return esriFieldTypeSmallInteger;
            case "INTEGER": return esriFieldTypeInteger;
            case "SINGLE": return esriFieldTypeSingle;
            case "DOUBLE": return esriFieldTypeDouble;
            case "DATE": return esriFieldTypeDate;
            case "STRING": return esriFieldTypeString;
            case "GUID": return esriFieldTypeGUID;
            case "OID": return esriFieldTypeOID;
            case "GEOMETRY": return esriFieldTypeGeometry;
            case "BLOB": return esriFieldTypeBlob;
            case "RASTER": return esriFieldTypeRaster;
            case "GLOBALID": return esriFieldTypeGlobalID;
            case "XML": return esriFieldTypeXML;
            default: return -1;
        }
    }

    @Override
    public String toString() {
        return "Field[" + name + ", type=" + fieldType + "]";
    }
}
