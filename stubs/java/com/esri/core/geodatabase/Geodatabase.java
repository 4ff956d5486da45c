/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a .geodatabase file opened
 * for its feature tables. The file is an SQLite database in this stand-in's own simple layout
 * (not Esri's), read and written with android.database.sqlite:
 *
 *   GDB_Layers      one row per layer (feature table)
 *     id INTEGER PRIMARY KEY      layer id; the app expects 0..n-1
 *     name TEXT NOT NULL          layer name, also the name of the SQLite table holding its rows
 *     description TEXT            e.g. "@workflow.load=true;@identify=false"
 *     geometry_type TEXT          esriGeometryPoint|Multipoint|Polyline|Polygon|Envelope (or
 *                                 POINT, MULTIPOINT, POLYLINE, POLYGON, ENVELOPE); NULL = no geometry
 *     wkid INTEGER                spatial reference of the stored geometries (e.g. 3857)
 *     display_field TEXT
 *     type_id_field TEXT          field whose value picks the feature type
 *     has_attachments INTEGER     0/1 (default 0)
 *     default_visibility INTEGER  0/1 (default 1)
 *     types TEXT                  JSON array of feature types:
 *                                 [{"id":1,"name":"..","templates":[<template>,..]},..]
 *     templates TEXT              JSON array of the layer's own templates, each
 *                                 {"name":"..","description":"..","prototype":{"attributes":{..}},
 *                                  "drawingTool":"esriFeatureEditToolPolygon"}
 *     drawing_info TEXT           JSON (renderer), handed to the FeatureLayer stand-in as is
 *   GDB_Fields      the attribute fields of each layer
 *     layer_id INTEGER, position INTEGER (field order), name TEXT, alias TEXT,
 *     type TEXT (esriFieldTypeSmallInteger|Integer|Single|Double|Date|String|OID|GUID|GlobalID|Blob),
 *     length INTEGER (default 0), editable INTEGER (default 1), nullable INTEGER (default 1),
 *     domain TEXT: JSON, {"type":"codedValue","name":"..","codedValues":[{"code":1,"name":".."}]}
 *                  or {"type":"range","name":"..","range":[min,max]} (see com.esri.core.map.Domain)
 *     When no field has type OID, an OBJECTID field of that type is assumed.
 *   <layer name>    the layer's rows: "OBJECTID" INTEGER PRIMARY KEY AUTOINCREMENT, one column per
 *                   field (INTEGER for integers and dates as epoch ms, REAL, TEXT, BLOB), and
 *                   "SHAPE" TEXT holding the geometry as Esri JSON, e.g. {"x":1,"y":2} or
 *                   {"rings":[[[0,0],[0,1],[1,1],[0,0]]]}. Created from GDB_Fields when missing.
 *   GDB_Attachments id INTEGER PRIMARY KEY AUTOINCREMENT, layer_id INTEGER, feature_id INTEGER,
 *                   name TEXT, content_type TEXT, size INTEGER, data BLOB
 *   GDB_Edits       local edits since the last sync: layer_id, feature_id, op ('add'|'update'|
 *                   'delete'), PRIMARY KEY (layer_id, feature_id)
 *   GDB_Meta        key TEXT PRIMARY KEY, value TEXT; 'replica_id' is sent with a sync
 *   GDB_Networks, GDB_NetworkEdges   optional street network for RouteTask (see RouteTask.java)
 * The GDB_ tables other than GDB_Layers' content are created when missing, so an empty SQLite
 * file opens as a geodatabase with no layers.
 *
 * Opening a missing file throws FileNotFoundException; a file that is not SQLite throws an
 * SQLiteException (a RuntimeException). Each operation opens the file and closes it again.
 */
package com.esri.core.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.table.TableException;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Geodatabase {

    static final String LAYERS = "GDB_Layers";
    static final String FIELDS = "GDB_Fields";
    static final String ATTACHMENTS = "GDB_Attachments";
    static final String EDITS = "GDB_Edits";
    static final String META = "GDB_Meta";

    private static final String[] SYSTEM_TABLES = {
        "CREATE TABLE IF NOT EXISTS " + LAYERS + " (id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                + " description TEXT, geometry_type TEXT, wkid INTEGER, display_field TEXT,"
                + " type_id_field TEXT, has_attachments INTEGER DEFAULT 0,"
                + " default_visibility INTEGER DEFAULT 1, types TEXT, templates TEXT, drawing_info TEXT)",
        "CREATE TABLE IF NOT EXISTS " + FIELDS + " (layer_id INTEGER NOT NULL, position INTEGER,"
                + " name TEXT NOT NULL, alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0,"
                + " editable INTEGER DEFAULT 1, nullable INTEGER DEFAULT 1, domain TEXT)",
        "CREATE TABLE IF NOT EXISTS " + ATTACHMENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " layer_id INTEGER NOT NULL, feature_id INTEGER NOT NULL, name TEXT,"
                + " content_type TEXT, size INTEGER, data BLOB)",
        "CREATE TABLE IF NOT EXISTS " + EDITS + " (layer_id INTEGER NOT NULL, feature_id INTEGER NOT NULL,"
                + " op TEXT NOT NULL, PRIMARY KEY (layer_id, feature_id))",
        "CREATE TABLE IF NOT EXISTS " + META + " (key TEXT PRIMARY KEY, value TEXT)"
    };

    private final String path;
    private final List<GeodatabaseFeatureTable> tables = new ArrayList<GeodatabaseFeatureTable>();

    public Geodatabase(String path) throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("Geodatabase not found: " + path);
        }
        this.path = path;
        SQLiteDatabase db = open();
        try {
            for (String sql : SYSTEM_TABLES) {
                db.execSQL(sql);
            }
            loadTables(db);
        } finally {
            db.close();
        }
    }

    /** Nothing to release: this stand-in opens its SQLite file per call and closes it again. */
    public void dispose() {
    }

    public String getPath() {
        return path;
    }

    /** The feature tables, in layer id order. */
    public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
        return new ArrayList<GeodatabaseFeatureTable>(tables);
    }

    /** The table of the layer with that id; IllegalArgumentException when there is none. */
    public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(int layerId) {
        for (GeodatabaseFeatureTable table : tables) {
            if (table.getLayerId() == layerId) {
                return table;
            }
        }
        throw new IllegalArgumentException("No layer " + layerId + " in " + path);
    }

    /** What a sync of this geodatabase sends: its replica id and its layers. */
    public SyncGeodatabaseParameters getSyncParameters() {
        int[] layerIds = new int[tables.size()];
        for (int i = 0; i < layerIds.length; i++) {
            layerIds[i] = tables.get(i).getLayerId();
        }
        return new SyncGeodatabaseParameters(getMeta("replica_id"), layerIds);
    }

    SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    // ------------------------------------------------------------------ loading

    private void loadTables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id, name, description, geometry_type, wkid, display_field, type_id_field,"
                + " has_attachments, default_visibility, types, templates, drawing_info FROM " + LAYERS
                + " ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String name = c.getString(1);
                Geometry.Type geometryType = geometryType(c.isNull(3) ? null : c.getString(3));
                FeatureTemplate.DRAWING_TOOL tool = defaultTool(geometryType);
                List<Field> fields = loadFields(db, id);
                GeodatabaseFeatureTable table = new GeodatabaseFeatureTable(this, id, name,
                        c.isNull(2) ? null : c.getString(2),
                        geometryType,
                        c.isNull(4) ? 0 : c.getInt(4),
                        c.isNull(5) ? null : c.getString(5),
                        c.isNull(6) ? null : c.getString(6),
                        !c.isNull(7) && c.getInt(7) != 0,
                        c.isNull(8) || c.getInt(8) != 0,
                        fields,
                        parseTypes(c.isNull(9) ? null : c.getString(9), tool, name),
                        parseTemplates(c.isNull(10) ? null : c.getString(10), tool, name),
                        c.isNull(11) ? null : c.getString(11));
                createRowTable(db, table);
                tables.add(table);
            }
        } finally {
            c.close();
        }
    }

    private static List<Field> loadFields(SQLiteDatabase db, int layerId) {
        List<Field> fields = new ArrayList<Field>();
        Cursor c = db.rawQuery("SELECT name, alias, type, length, editable, nullable, domain FROM " + FIELDS
                + " WHERE layer_id = ? ORDER BY position, rowid", new String[]{String.valueOf(layerId)});
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                int type = Field.typeFromName(c.getString(2));
                if (type < 0) {
                    throw new IllegalStateException("Unknown type " + c.getString(2) + " of field " + name);
                }
                fields.add(new Field(name,
                        c.isNull(1) ? name : c.getString(1),
                        type,
                        c.isNull(3) ? 0 : c.getInt(3),
                        c.isNull(4) || c.getInt(4) != 0,
                        c.isNull(5) || c.getInt(5) != 0,
                        Domain.fromJson(c.isNull(6) ? null : c.getString(6))));
            }
        } finally {
            c.close();
        }
        return fields;
    }

    /** Creates the SQLite table of a layer's rows when it is missing. */
    private static void createRowTable(SQLiteDatabase db, GeodatabaseFeatureTable table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(GeodatabaseFeatureTable.q(table.getTableName())).append(" (")
                .append(GeodatabaseFeatureTable.q(table.getObjectIdField()))
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : table.getFields()) {
            if (f.getName().equals(table.getObjectIdField()) || f.getFieldType() == Field.esriFieldTypeGeometry) {
                continue;
            }
            sql.append(", ").append(GeodatabaseFeatureTable.q(f.getName())).append(' ').append(sqlType(f));
        }
        sql.append(", ").append(GeodatabaseFeatureTable.q(GeodatabaseFeatureTable.SHAPE_COLUMN)).append(" TEXT)");
        db.execSQL(sql.toString());
    }

    private static String sqlType(Field f) {
        switch (f.getFieldType()) {
            case Field.esriFieldTypeSmallInteger:
            case Field.esriFieldTypeInteger:
            case Field.esriFieldTypeDate:
            case Field.esriFieldTypeOID:
                return "INTEGER";
            case Field.esriFieldTypeSingle:
            case Field.esriFieldTypeDouble:
                return "REAL";
            case Field.esriFieldTypeBlob:
            case Field.esriFieldTypeRaster:
                return "BLOB";
            default:
                return "TEXT";
        }
    }

    static Geometry.Type geometryType(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String n = name.trim();
        if (n.startsWith("esriGeometry")) {
            n = n.substring("esriGeometry".length());
        }
        for (Geometry.Type type : Geometry.Type.values()) {
            if (type.name().equalsIgnoreCase(n)) {
                return type;
            }
        }
        throw new IllegalStateException("Unknown geometry type " + name);
    }

    private static FeatureTemplate.DRAWING_TOOL defaultTool(Geometry.Type type) {
        if (type == null) {
            return FeatureTemplate.DRAWING_TOOL.NONE;
        }
        switch (type) {
            case POINT:
            case MULTIPOINT:
                return FeatureTemplate.DRAWING_TOOL.POINT;
            case LINE:
            case POLYLINE:
                return FeatureTemplate.DRAWING_TOOL.LINE;
            default:
                return FeatureTemplate.DRAWING_TOOL.POLYGON;
        }
    }

    private static List<FeatureType> parseTypes(String text, FeatureTemplate.DRAWING_TOOL tool, String layer) {
        List<FeatureType> types = new ArrayList<FeatureType>();
        if (text == null || text.trim().isEmpty()) {
            return types;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                types.add(FeatureType.fromJson(array.getJSONObject(i), tool));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad types JSON of layer " + layer, e);
        }
        return types;
    }

    private static List<FeatureTemplate> parseTemplates(String text, FeatureTemplate.DRAWING_TOOL tool, String layer) {
        List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
        if (text == null || text.trim().isEmpty()) {
            return templates;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                templates.add(FeatureTemplate.fromJson(array.getJSONObject(i), tool));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad templates JSON of layer " + layer, e);
        }
        return templates;
    }

    // ------------------------------------------------------------------ edits and sync

    /**
     * Notes a local edit in GDB_Edits: an added feature stays 'add' through later updates and is
     * forgotten when deleted before a sync; an updated one becomes 'update', a deleted one
     * 'delete'.
     */
    static void noteEdit(SQLiteDatabase db, int layerId, long featureId, String op) {
        String[] key = new String[]{String.valueOf(layerId), String.valueOf(featureId)};
        String existing = null;
        Cursor c = db.rawQuery("SELECT op FROM " + EDITS + " WHERE layer_id = ? AND feature_id = ?", key);
        try {
            if (c.moveToFirst()) {
                existing = c.getString(0);
            }
        } finally {
            c.close();
        }
        if ("delete".equals(op) && "add".equals(existing)) {
            db.delete(EDITS, "layer_id = ? AND feature_id = ?", key);
            return;
        }
        if ("update".equals(op) && existing != null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("layer_id", layerId);
        values.put("feature_id", featureId);
        values.put("op", op);
        db.insertWithOnConflict(EDITS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String getMeta(String key) {
        SQLiteDatabase db = open();
        try {
            Cursor c = db.rawQuery("SELECT value FROM " + META + " WHERE key = ?", new String[]{key});
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Not in the Esri API (used by the GeodatabaseSyncTask stand-in): the local edits as the JSON
     * body of a sync request:
     *   {"replicaId":"..."|null,
     *    "edits":[{"id":<layer id>,
     *              "adds":[{"attributes":{..,"OBJECTID":n},"geometry":{..}}],
     *              "updates":[<same form>],
     *              "deletes":[<object id>,..]}]}
     * Only layers with edits are listed. Attachments are not sent.
     */
    public String getSyncEditsJson() {
        try {
            JSONObject body = new JSONObject();
            String replicaId = getMeta("replica_id");
            body.put("replicaId", replicaId == null ? JSONObject.NULL : replicaId);
            JSONArray edits = new JSONArray();
            for (GeodatabaseFeatureTable table : tables) {
                List<Long> adds = new ArrayList<Long>();
                List<Long> updates = new ArrayList<Long>();
                List<Long> deletes = new ArrayList<Long>();
                SQLiteDatabase db = open();
                try {
                    Cursor c = db.rawQuery("SELECT feature_id, op FROM " + EDITS + " WHERE layer_id = ? ORDER BY feature_id",
                            new String[]{String.valueOf(table.getLayerId())});
                    try {
                        while (c.moveToNext()) {
                            String op = c.getString(1);
                            ("add".equals(op) ? adds : "delete".equals(op) ? deletes : updates).add(c.getLong(0));
                        }
                    } finally {
                        c.close();
                    }
                } finally {
                    db.close();
                }
                if (adds.isEmpty() && updates.isEmpty() && deletes.isEmpty()) {
                    continue;
                }
                JSONObject layer = new JSONObject();
                layer.put("id", table.getLayerId());
                layer.put("adds", featuresJson(table, adds));
                layer.put("updates", featuresJson(table, updates));
                layer.put("deletes", new JSONArray(deletes));
                edits.put(layer);
            }
            body.put("edits", edits);
            return body.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray featuresJson(GeodatabaseFeatureTable table, List<Long> ids) throws JSONException {
        JSONArray array = new JSONArray();
        if (ids.isEmpty()) {
            return array;
        }
        long[] idArray = new long[ids.size()];
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = ids.get(i);
        }
        com.esri.core.tasks.query.QueryParameters query = new com.esri.core.tasks.query.QueryParameters();
        query.setObjectIds(idArray);
        for (GeodatabaseFeature feature : table.select(query)) {
            JSONObject json = new JSONObject();
            JSONObject attributes = new JSONObject();
            for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof byte[]) {
                    continue;
                }
                attributes.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
            json.put("attributes", attributes);
            Geometry geometry = feature.getGeometry();
            json.put("geometry", geometry == null ? JSONObject.NULL
                    : new JSONObject(GeometryEngine.geometryToJson(table.getSpatialReference(), geometry)));
            array.put(json);
        }
        return array;
    }

    /**
     * Not in the Esri API (used by the GeodatabaseSyncTask stand-in): applies a sync answer
     *   {"replicaId":"..",                        (optional, kept for the next sync)
     *    "layers":[{"id":<layer id>, "features":[{"attributes":{..,"OBJECTID":n},"geometry":{..}}]}],
     *    "editErrors":{"<layer id>":[{"objectId":n,"description":".."}]}}     (optional)
     * Each listed layer's rows are replaced by the features given (their attachments are kept
     * when the object id remains); then the local edit list is cleared. An answer holding
     * "error" fails. Returns the refused edits by layer id.
     */
    public Map<Integer, GeodatabaseFeatureTableEditErrors> applySyncResult(String answer) throws TableException {
        Map<Integer, GeodatabaseFeatureTableEditErrors> errors = new LinkedHashMap<Integer, GeodatabaseFeatureTableEditErrors>();
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (JSONException e) {
            throw new TableException("Sync answer is not JSON: " + e.getMessage(), e);
        }
        if (json.has("error")) {
            throw new TableException("Sync refused: " + json.opt("error"));
        }
        SQLiteDatabase db = open();
        try {
            db.beginTransaction();
            try {
                JSONArray layers = json.optJSONArray("layers");
                for (int i = 0; layers != null && i < layers.length(); i++) {
                    JSONObject layer = layers.getJSONObject(i);
                    GeodatabaseFeatureTable table;
                    try {
                        table = getGeodatabaseFeatureTableByLayerId(layer.getInt("id"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    replaceRows(db, table, layer.optJSONArray("features"));
                }
                JSONObject editErrors = json.optJSONObject("editErrors");
                if (editErrors != null) {
                    Iterator<String> keys = editErrors.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int layerId = Integer.parseInt(key);
                        GeodatabaseFeatureTableEditErrors layerErrors = new GeodatabaseFeatureTableEditErrors(layerId);
                        JSONArray array = editErrors.getJSONArray(key);
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject error = array.getJSONObject(j);
                            layerErrors.add(new GeodatabaseFeatureTableEditErrors.EditError(
                                    error.optLong("objectId", -1), error.optString("description", null)));
                        }
                        errors.put(layerId, layerErrors);
                    }
                }
                db.delete(EDITS, null, null);
                if (json.has("replicaId") && !json.isNull("replicaId")) {
                    ContentValues values = new ContentValues();
                    values.put("key", "replica_id");
                    values.put("value", json.getString("replicaId"));
                    db.insertWithOnConflict(META, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw new TableException("Bad sync answer: " + e.getMessage(), e);
        } catch (NumberFormatException e) {
            throw new TableException("Bad sync answer: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new TableException("Could not apply the sync answer: " + e.getMessage(), e);
        } finally {
            db.close();
        }
        return errors;
    }

    private static void replaceRows(SQLiteDatabase db, GeodatabaseFeatureTable table, JSONArray features)
            throws JSONException, TableException {
        String name = GeodatabaseFeatureTable.q(table.getTableName());
        String oid = table.getObjectIdField();
        db.delete(name, null, null);
        List<Long> kept = new ArrayList<Long>();
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            ContentValues values = new ContentValues();
            JSONObject attributes = feature.optJSONObject("attributes");
            if (attributes != null) {
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Field field = table.getField(key);
                    if (field == null || field.getFieldType() == Field.esriFieldTypeGeometry) {
                        continue;
                    }
                    Object value = attributes.isNull(key) ? null : attributes.get(key);
                    if (field.getName().equals(oid)) {
                        if (value != null) {
                            long id = ((Number) value).longValue();
                            values.put(GeodatabaseFeatureTable.q(oid), id);
                            kept.add(id);
                        }
                    } else {
                        table.putValue(values, field, value);
                    }
                }
            }
            JSONObject geometry = feature.optJSONObject("geometry");
            if (geometry != null) {
                values.put(GeodatabaseFeatureTable.q(GeodatabaseFeatureTable.SHAPE_COLUMN), geometry.toString());
            }
            if (values.size() == 0) {
                values.putNull(GeodatabaseFeatureTable.q(oid));
            }
            db.insertOrThrow(name, null, values);
        }
        StringBuilder keep = new StringBuilder("layer_id = ").append(table.getLayerId());
        if (!kept.isEmpty()) {
            keep.append(" AND feature_id NOT IN (");
            for (int i = 0; i < kept.size(); i++) {
                keep.append(i == 0 ? "" : ",").append(kept.get(i));
            }
            keep.append(")");
        }
        db.delete(ATTACHMENTS, keep.toString(), null);
    }

    @Override
    public String toString() {
        return "Geodatabase[" + path + ", " + Collections.unmodifiableList(tables) + "]";
    }
}
