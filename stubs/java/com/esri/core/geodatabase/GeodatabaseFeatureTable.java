/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: one layer (or table) of a
 * .geodatabase file, queried and edited in that SQLite file. Geodatabase.java describes the
 * layout: the layer's rows live in the SQLite table named after the layer, with the object id in
 * OBJECTID (or the field of type OID), one column per field and the geometry as Esri JSON text in
 * SHAPE (written and read with GeometryEngine.geometryToJson / jsonToGeometry); its fields in
 * GDB_Fields, its attachments in GDB_Attachments.
 *
 * Queries evaluate the where clause in SQLite and the spatial filter with GeometryEngine; they
 * run at once on the calling thread (the callback is called before the method returns, the
 * Future is already done). Edits are written at once and noted in GDB_Edits for the next sync.
 * Geometries are taken and given in the layer's spatial reference, unless a query names others.
 *
 * Attribute values read back by field type: small integer Short, integer Integer, single Float,
 * double Double, date Long (epoch ms), object id Long, blob byte[], other types String.
 */
package com.esri.core.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Reads and edits one layer's rows and attachments in the SQLite file that the Geodatabase opens,
 * opening a connection on each call and closing it before returning. select builds one SQL
 * statement from the where clause and object ids, then tests each row's shape against the spatial
 * filter in Java and keeps the requested fields plus the object id. Feature edits turn attributes
 * into columns through toValues and putValue, run in a transaction, and record the change with
 * Geodatabase.noteEdit. The methods that take a callback pass their work to runNow.
 */
public class GeodatabaseFeatureTable extends FeatureTable {

    /** Name of the column holding the geometry as Esri JSON. */
    static final String SHAPE_COLUMN = "SHAPE";

    private final Geodatabase geodatabase;
    private final int layerId;
    private final String name;
    private final String description;
    private final Geometry.Type geometryType;
    private final int wkid;
    private final String displayField;
    private final String typeIdField;
    private final boolean hasAttachments;
    private final boolean defaultVisibility;
    private final List<Field> fields;
    private final String objectIdField;
    private final List<FeatureType> featureTypes;
    private final List<FeatureTemplate> featureTemplates;
    private final String drawingInfo;

    GeodatabaseFeatureTable(Geodatabase geodatabase, int layerId, String name, String description,
                            Geometry.Type geometryType, int wkid, String displayField, String typeIdField,
                            boolean hasAttachments, boolean defaultVisibility, List<Field> fields,
                            List<FeatureType> featureTypes, List<FeatureTemplate> featureTemplates,
                            String drawingInfo) {
        this.geodatabase = geodatabase;
        this.layerId = layerId;
        this.name = name;
        this.description = description;
        this.geometryType = geometryType;
        this.wkid = wkid;
        this.displayField = displayField;
        this.typeIdField = typeIdField;
        this.hasAttachments = hasAttachments;
        this.defaultVisibility = defaultVisibility;
        String oid = null;
        for (Field f : fields) {
            if (f.getFieldType() == Field.esriFieldTypeOID) {
                oid = f.getName();
                break;
            }
        }
        List<Field> all = new ArrayList<Field>(fields);
        if (oid == null) {
            oid = "OBJECTID";
            all.add(0, new Field(oid, oid, Field.esriFieldTypeOID, 0, false, false, null));
        }
        this.objectIdField = oid;
        this.fields = Collections.unmodifiableList(all);
        this.featureTypes = Collections.unmodifiableList(new ArrayList<FeatureType>(featureTypes));
        this.featureTemplates = Collections.unmodifiableList(new ArrayList<FeatureTemplate>(featureTemplates));
        this.drawingInfo = drawingInfo;
    }

    int getLayerId() {
        return layerId;
    }

    Geodatabase getGeodatabase() {
        return geodatabase;
    }

    // ------------------------------------------------------------------ description of the layer

    @Override
    public String getTableName() {
        return name;
    }

    /** The layer description ("" when none). */
    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public Field getField(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        for (Field f : fields) {
            if (f.getName().equalsIgnoreCase(fieldName)) {
                return f;
            }
        }
        return null;
    }

    public String getObjectIdField() {
        return objectIdField;
    }

    /** The field whose value picks the feature type, or null. */
    public String getTypeIdField() {
        return typeIdField;
    }

    /** The field a label or a title shows, or null. */
    public String getDisplayField() {
        return displayField;
    }

    public Geometry.Type getGeometryType() {
        return geometryType;
    }

    public boolean hasGeometry() {
        return geometryType != null;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return wkid > 0 ? SpatialReference.create(wkid) : null;
    }

    public LayerServiceInfo getLayerServiceInfo() {
        return new LayerServiceInfo(layerId, name, defaultVisibility);
    }

    public List<FeatureType> getFeatureTypes() {
        return featureTypes;
    }

    public List<FeatureTemplate> getFeatureTemplates() {
        return featureTemplates;
    }

    /**
     * Not in the Esri API: the layer's drawing info (renderer) as stored JSON, or null, for the
     * FeatureLayer stand-in.
     */
    public String getDrawingInfoJson() {
        return drawingInfo;
    }

    // ------------------------------------------------------------------ reading

    @Override
    public long getNumberOfFeatures() {
        SQLiteDatabase db = geodatabase.open();
        try {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + q(name), null);
            try {
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }

    @Override
    public Envelope getExtent() {
        Envelope extent = new Envelope();
        if (!hasGeometry()) {
            return extent;
        }
        SQLiteDatabase db = geodatabase.open();
        try {
            Cursor c = db.rawQuery("SELECT " + q(SHAPE_COLUMN) + " FROM " + q(name) + " WHERE "
                    + q(SHAPE_COLUMN) + " IS NOT NULL", null);
            try {
                while (c.moveToNext()) {
                    Geometry g = readGeometry(c.getString(0));
                    if (g != null && !g.isEmpty()) {
                        Envelope e = new Envelope();
                        g.queryEnvelope(e);
                        extent.merge(e);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return extent;
    }

    @Override
    public GeodatabaseFeature getFeature(long id) {
        QueryParameters query = new QueryParameters();
        query.setObjectIds(new long[]{id});
        List<GeodatabaseFeature> found = select(query);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Future<FeatureResult> queryFeatures(final QueryParameters query, final CallbackListener<FeatureResult> callback) {
        return runNow(new Callable<FeatureResult>() {
            @Override
            public FeatureResult call() {
                return new FeatureResult(select(query));
            }
        }, callback);
    }

    @Override
    public Future<long[]> queryIds(final QueryParameters query, final CallbackListener<long[]> callback) {
        return runNow(new Callable<long[]>() {
            @Override
            public long[] call() {
                List<GeodatabaseFeature> found = select(query);
                long[] ids = new long[found.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = found.get(i).getId();
                }
                return ids;
            }
        }, callback);
    }

    /** The rows the query selects, in object id order. */
    List<GeodatabaseFeature> select(QueryParameters query) {
        if (query == null) {
            query = new QueryParameters();
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(name));
        List<String> conditions = new ArrayList<String>();
        if (query.getWhere() != null && !query.getWhere().trim().isEmpty()) {
            conditions.add("(" + query.getWhere() + ")");
        }
        if (query.getObjectIds() != null) {
            StringBuilder in = new StringBuilder(q(objectIdField)).append(" IN (");
            long[] ids = query.getObjectIds();
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "" : ",").append(ids[i]);
            }
            conditions.add(in.append(")").toString());
        }
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
        }
        sql.append(" ORDER BY ").append(q(objectIdField));

        SpatialReference tableSr = getSpatialReference();
        Geometry filter = query.getGeometry();
        Envelope filterEnvelope = null;
        if (filter != null) {
            filter = project(filter, query.getInSpatialReference(), tableSr);
            filterEnvelope = new Envelope();
            filter.queryEnvelope(filterEnvelope);
        }
        SpatialRelationship relation = query.getSpatialRelationship() == null
                ? SpatialRelationship.INTERSECTS : query.getSpatialRelationship();
        List<String> outFields = null;
        if (query.getOutFields() != null) {
            outFields = new ArrayList<String>();
            for (String f : query.getOutFields()) {
                if ("*".equals(f)) {
                    outFields = null;
                    break;
                }
                outFields.add(f.toUpperCase());
            }
        }

        List<GeodatabaseFeature> result = new ArrayList<GeodatabaseFeature>();
        SQLiteDatabase db = geodatabase.open();
        try {
            Cursor c = db.rawQuery(sql.toString(), null);
            try {
                int shapeIndex = c.getColumnIndex(SHAPE_COLUMN);
                while (c.moveToNext()) {
                    Geometry geometry = null;
                    if (shapeIndex >= 0 && !c.isNull(shapeIndex)) {
                        geometry = readGeometry(c.getString(shapeIndex));
                    }
                    if (filter != null && !matches(filter, filterEnvelope, geometry, relation, tableSr)) {
                        continue;
                    }
                    LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
                    long id = -1;
                    for (Field f : fields) {
                        Object value = readValue(c, c.getColumnIndex(f.getName()), f);
                        if (f.getName().equals(objectIdField) && value != null) {
                            id = ((Number) value).longValue();
                        }
                        if (outFields == null || outFields.contains(f.getName().toUpperCase())
                                || f.getName().equals(objectIdField)) {
                            attributes.put(f.getName(), value);
                        }
                    }
                    Geometry out = null;
                    if (query.isReturnGeometry() && geometry != null) {
                        out = project(geometry, tableSr, query.getOutSpatialReference());
                    }
                    result.add(new GeodatabaseFeature(attributes, out, this, id));
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return result;
    }

    private static boolean matches(Geometry filter, Envelope filterEnvelope, Geometry geometry,
                                   SpatialRelationship relation, SpatialReference sr) {
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        Envelope envelope = new Envelope();
        geometry.queryEnvelope(envelope);
        boolean envelopesMeet = !(envelope.getXMax() < filterEnvelope.getXMin()
                || envelope.getXMin() > filterEnvelope.getXMax()
                || envelope.getYMax() < filterEnvelope.getYMin()
                || envelope.getYMin() > filterEnvelope.getYMax());
        if (!envelopesMeet) {
            return false;
        }
        switch (relation) {
            case ENVELOPE_INTERSECTS:
                return true;
            case CONTAINS:
                return GeometryEngine.contains(filter, geometry, sr);
            case WITHIN:
                return GeometryEngine.within(filter, geometry, sr);
            case INTERSECTS:
            default:
                return GeometryEngine.intersects(filter, geometry, sr);
        }
    }

    private static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        if (geometry == null || from == null || to == null || from.equals(to)) {
            return geometry;
        }
        return GeometryEngine.project(geometry, from, to);
    }

    /** The geometry stored as Esri JSON text (null for none). */
    static Geometry readGeometry(String json) {
        if (json == null || json.trim().isEmpty() || json.trim().equals("null")) {
            return null;
        }
        return GeometryEngine.jsonToGeometry(json);
    }

    static Object readValue(Cursor c, int index, Field f) {
        if (index < 0 || c.isNull(index)) {
            return null;
        }
        switch (f.getFieldType()) {
            case Field.esriFieldTypeSmallInteger:
                return Short.valueOf((short) c.getLong(index));
            case Field.esriFieldTypeInteger:
                return Integer.valueOf((int) c.getLong(index));
            case Field.esriFieldTypeSingle:
                return Float.valueOf(c.getFloat(index));
            case Field.esriFieldTypeDouble:
                return Double.valueOf(c.getDouble(index));
            case Field.esriFieldTypeDate:
            case Field.esriFieldTypeOID:
                return Long.valueOf(c.getLong(index));
            case Field.esriFieldTypeBlob:
            case Field.esriFieldTypeRaster:
                return c.getBlob(index);
            default:
                return c.getString(index);
        }
    }

    // ------------------------------------------------------------------ editing

    /**
     * A feature for a new row: every field empty, then the template's prototype values (a
     * prototype attribute that names no field of this table fails), and the given geometry.
     */
    public GeodatabaseFeature createFeatureWithTemplate(FeatureTemplate template, Geometry geometry)
            throws TableException {
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
        for (Field f : fields) {
            if (!f.getName().equals(objectIdField)) {
                attributes.put(f.getName(), null);
            }
        }
        if (template != null) {
            for (Map.Entry<String, Object> entry : template.getPrototype().entrySet()) {
                Field f = getField(entry.getKey());
                if (f == null) {
                    throw new TableException("Field " + entry.getKey() + " of template " + template.getName()
                            + " does not exist in table " + name);
                }
                attributes.put(f.getName(), entry.getValue());
            }
        }
        return new GeodatabaseFeature(attributes, geometry, this);
    }

    @Override
    public long addFeature(Graphic feature) throws TableException {
        if (feature == null) {
            throw new TableException("No feature to add");
        }
        ContentValues values = featureValues(feature);
        SQLiteDatabase db = geodatabase.open();
        try {
            db.beginTransaction();
            try {
                long id = insert(db, values);
                Geodatabase.noteEdit(db, layerId, id, "add");
                db.setTransactionSuccessful();
                return id;
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new TableException("Could not add the feature to " + name + ": " + e.getMessage(), e);
        } finally {
            db.close();
        }
    }

    /** The feature's attributes and, where the table has geometry, its checked shape as JSON. */
    private ContentValues featureValues(Graphic feature) throws TableException {
        ContentValues values = toValues(feature.getAttributes());
        Geometry geometry = feature.getGeometry();
        checkGeometry(geometry);
        if (geometry != null && hasGeometry()) {
            values.put(q(SHAPE_COLUMN), GeometryEngine.geometryToJson(getSpatialReference(), geometry));
        }
        return values;
    }

    private long insert(SQLiteDatabase db, ContentValues values) {
        if (values.size() == 0) {
            values.putNull(q(objectIdField));
        }
        return db.insertOrThrow(q(name), null, values);
    }

    @Override
    public void updateFeature(long id, Graphic feature) throws TableException {
        if (feature == null) {
            throw new TableException("No feature to update");
        }
        ContentValues values = featureValues(feature);
        SQLiteDatabase db = geodatabase.open();
        try {
            db.beginTransaction();
            try {
                if (!exists(db, id)) {
                    throw new TableException("No feature " + id + " in " + name);
                }
                if (values.size() > 0) {
                    db.update(q(name), values, q(objectIdField) + " = ?", new String[]{String.valueOf(id)});
                }
                Geodatabase.noteEdit(db, layerId, id, "update");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new TableException("Could not update feature " + id + " of " + name + ": " + e.getMessage(), e);
        } finally {
            db.close();
        }
    }

    @Override
    public void deleteFeature(long id) throws TableException {
        SQLiteDatabase db = geodatabase.open();
        try {
            db.beginTransaction();
            try {
                if (!exists(db, id)) {
                    throw new TableException("No feature " + id + " in " + name);
                }
                String[] args = new String[]{String.valueOf(id)};
                db.delete(q(name), q(objectIdField) + " = ?", args);
                db.delete(Geodatabase.ATTACHMENTS, "layer_id = ? AND feature_id = ?",
                        new String[]{String.valueOf(layerId), String.valueOf(id)});
                Geodatabase.noteEdit(db, layerId, id, "delete");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new TableException("Could not delete feature " + id + " of " + name + ": " + e.getMessage(), e);
        } finally {
            db.close();
        }
    }

    private boolean exists(SQLiteDatabase db, long id) {
        Cursor c = db.rawQuery("SELECT 1 FROM " + q(name) + " WHERE " + q(objectIdField) + " = ?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private void checkGeometry(Geometry geometry) throws TableException {
        if (geometry == null || geometryType == null) {
            return;
        }
        if (geometry.getType() != geometryType) {
            throw new TableException("A " + geometry.getType() + " geometry does not fit layer " + name
                    + " of " + geometryType + " geometries");
        }
    }

    /**
     * The columns for the given attributes: the object id and fields that are not editable are
     * left out; an attribute that names no field, or a value the field's type can't hold, fails.
     */
    ContentValues toValues(Map<String, Object> attributes) throws TableException {
        ContentValues values = new ContentValues();
        if (attributes == null) {
            return values;
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Field f = getField(entry.getKey());
            if (f == null) {
                throw new TableException("Field " + entry.getKey() + " does not exist in table " + name);
            }
            if (f.getName().equals(objectIdField) || !f.isEditable()
                    || f.getFieldType() == Field.esriFieldTypeGeometry) {
                continue;
            }
            putValue(values, f, entry.getValue());
        }
        return values;
    }

    void putValue(ContentValues values, Field f, Object value) throws TableException {
        String column = q(f.getName());
        int type = f.getFieldType();
        boolean numeric = type == Field.esriFieldTypeSmallInteger || type == Field.esriFieldTypeInteger
                || type == Field.esriFieldTypeSingle || type == Field.esriFieldTypeDouble
                || type == Field.esriFieldTypeDate || type == Field.esriFieldTypeOID;
        if (value == null || (numeric && value instanceof String && ((String) value).trim().isEmpty())) {
            values.putNull(column);
            return;
        }
        try {
            switch (type) {
                case Field.esriFieldTypeSmallInteger:
                case Field.esriFieldTypeInteger:
                case Field.esriFieldTypeOID:
                    values.put(column, toLong(value));
                    break;
                case Field.esriFieldTypeSingle:
                case Field.esriFieldTypeDouble:
                    values.put(column, toDouble(value));
                    break;
                case Field.esriFieldTypeDate:
                    if (value instanceof Date) {
                        values.put(column, ((Date) value).getTime());
                    } else if (value instanceof Calendar) {
                        values.put(column, ((Calendar) value).getTimeInMillis());
                    } else {
                        values.put(column, toLong(value));
                    }
                    break;
                case Field.esriFieldTypeBlob:
                case Field.esriFieldTypeRaster:
                    if (!(value instanceof byte[])) {
                        throw new NumberFormatException("not bytes");
                    }
                    values.put(column, (byte[]) value);
                    break;
                default:
                    String text = value.toString();
                    if (f.getLength() > 0 && text.length() > f.getLength()) {
                        throw new TableException("Value of " + f.getName() + " is longer than "
                                + f.getLength() + " characters");
                    }
                    values.put(column, text);
            }
        } catch (NumberFormatException e) {
            throw new TableException("Value '" + value + "' does not fit field " + f.getName(), e);
        }
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d != Math.rint(d)) {
                throw new NumberFormatException("not an integer: " + value);
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(text.replace(',', '.'));
            if (d != Math.rint(d)) {
                throw new NumberFormatException("not an integer: " + value);
            }
            return (long) d;
        }
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(value.toString().trim().replace(',', '.'));
    }

    // ------------------------------------------------------------------ attachments

    public Future<Long> addAttachment(long featureId, File file, String contentType, CallbackListener<Long> callback)
            throws FileNotFoundException {
        return addAttachment(featureId, file, contentType, null, callback);
    }

    /**
     * Stores the file's bytes as an attachment of the feature, under the given name (the file's
     * name when null). Fails at once when the file is missing; otherwise the Future (and the
     * callback) give the attachment id, or the error when the feature doesn't exist.
     */
    public Future<Long> addAttachment(final long featureId, File file, final String contentType,
                                      final String attachmentName, CallbackListener<Long> callback)
            throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "null" : file.getPath());
        }
        final byte[] data;
        try {
            data = readAll(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(file.getPath() + ": " + e.getMessage());
        }
        final String fileName = attachmentName != null ? attachmentName : file.getName();
        return runNow(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                SQLiteDatabase db = geodatabase.open();
                try {
                    if (!exists(db, featureId)) {
                        throw new TableException("No feature " + featureId + " in " + name);
                    }
                    ContentValues values = new ContentValues();
                    values.put("layer_id", layerId);
                    values.put("feature_id", featureId);
                    values.put("name", fileName);
                    values.put("content_type", contentType != null ? contentType : "application/octet-stream");
                    values.put("size", data.length);
                    values.put("data", data);
                    long id = db.insertOrThrow(Geodatabase.ATTACHMENTS, null, values);
                    Geodatabase.noteEdit(db, layerId, featureId, "update");
                    return id;
                } finally {
                    db.close();
                }
            }
        }, callback);
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The feature's attachments in the order they were added (an ArrayList). */
    public Future<List<AttachmentInfo>> queryAttachmentInfos(final long featureId,
                                                            CallbackListener<List<AttachmentInfo>> callback) {
        return runNow(new Callable<List<AttachmentInfo>>() {
            @Override
            public List<AttachmentInfo> call() {
                ArrayList<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
                SQLiteDatabase db = geodatabase.open();
                try {
                    Cursor c = db.rawQuery("SELECT id, name, content_type, size FROM " + Geodatabase.ATTACHMENTS
                                    + " WHERE layer_id = ? AND feature_id = ? ORDER BY id",
                            new String[]{String.valueOf(layerId), String.valueOf(featureId)});
                    try {
                        while (c.moveToNext()) {
                            infos.add(new AttachmentInfo(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)));
                        }
                    } finally {
                        c.close();
                    }
                } finally {
                    db.close();
                }
                return infos;
            }
        }, callback);
    }

    /** The attachment's bytes; the Future fails when there is no such attachment. */
    public Future<InputStream> retrieveAttachment(final long featureId, final long attachmentId,
                                                  CallbackListener<InputStream> callback) {
        return runNow(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                SQLiteDatabase db = geodatabase.open();
                try {
                    Cursor c = db.rawQuery("SELECT data FROM " + Geodatabase.ATTACHMENTS
                                    + " WHERE layer_id = ? AND feature_id = ? AND id = ?",
                            new String[]{String.valueOf(layerId), String.valueOf(featureId), String.valueOf(attachmentId)});
                    try {
                        if (!c.moveToFirst()) {
                            throw new TableException("No attachment " + attachmentId + " on feature " + featureId);
                        }
                        byte[] data = c.isNull(0) ? new byte[0] : c.getBlob(0);
                        return new ByteArrayInputStream(data);
                    } finally {
                        c.close();
                    }
                } finally {
                    db.close();
                }
            }
        }, callback);
    }

    /** Removes the attachment (nothing happens when there is no such attachment). */
    public void deleteAttachment(long featureId, long attachmentId) {
        SQLiteDatabase db = geodatabase.open();
        try {
            int n = db.delete(Geodatabase.ATTACHMENTS, "layer_id = ? AND feature_id = ? AND id = ?",
                    new String[]{String.valueOf(layerId), String.valueOf(featureId), String.valueOf(attachmentId)});
            if (n > 0) {
                Geodatabase.noteEdit(db, layerId, featureId, "update");
            }
        } finally {
            db.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Runs the work now; the callback gets the result or the error; the Future holds either. */
    static <T> Future<T> runNow(Callable<T> work, final CallbackListener<T> callback) {
        // Unlike the ArcGIS Runtime, whose queryFeatures and attachment calls return while the
        // work is still pending and report to the callback later, run() here finishes the work
        // before this method returns, so the Future is already done when the caller gets it.
        FutureTask<T> task = new FutureTask<T>(work);
        task.run();
        if (callback != null) {
            T result;
            try {
                result = task.get();
            } catch (java.util.concurrent.ExecutionException e) {
                callback.onError(e.getCause() != null ? e.getCause() : e);
                return task;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callback.onError(e);
                return task;
            }
            callback.onCallback(result);
        }
        return task;
    }

    /**
     * A quoted SQLite identifier. SQLiteDatabase copies table names and ContentValues keys into
     * its SQL as they are, so those are quoted the same way.
     */
    static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String toString() {
        return "GeodatabaseFeatureTable[" + layerId + ", " + name + "]";
    }
}
