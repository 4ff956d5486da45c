/*
 * Stores geofence definitions in the local GEOFENCE table and fills that table from a JSON
 * document. The JSON comes either from a downloaded File's metadata or from geofences.json under
 * the work folder. insertFromJson replaces every row, giving each geofence a key through
 * insertReturn and writing its buffer distances to the buffer table under that key. listAll fills
 * the table from the JSON file when it is empty and returns the geofences sorted by name.
 * getGeometries attaches the geofences geodatabase, selects shape rows for the visible geofences
 * and pairs each row with its local Geofence before detaching and closing.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.Geofence;
import com.telrenor.gisagri.models.GeofenceBuffer;
import com.telrenor.gisagri.models.GeofenceGeometry;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manipula o Cerca.
 */
public class GeofenceDAO extends DatabaseObject<Geofence> implements ITable {

    /**
     * readJsonFromFile looks for this file name inside the folder returned by getPath().
     */
    public static String JSON_DATA_NAME = "geofences.json";
    public static String GEODB_NAME = "geofences.geodatabase";
    /**
     * getGeometries attaches the geodatabase under this alias, and the two table names below are
     * qualified with it so they resolve inside the attached file.
     */
    public static String GEODB_ALIAS = "geofences";
    public static String GEODB_TABLE_GEOFENCE = GEODB_ALIAS + ".GEOFENCE";
    public static String GEODB_TABLE_BUFFERS = GEODB_ALIAS + ".BUFFERS";

    public String COLUMN_CD_GEOFENCE = "cd_geofence";
    public String COLUMN_ID = "id";
    public String COLUMN_NAME = "name";
    public String COLUMN_ICON = "icon";
    public String COLUMN_LAYER = "layer";
    public String COLUMN_LAYER_DESCRIPTION_FIELD = "layer_description_field";

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    public String getTableName() {
        return "GEOFENCE";
    }

    @Override
    protected String getColumnsAndTypes() {
        // cd_geofence is a plain integer primary key rather than autoincrement, so insertReturn
        // has to pick the next value itself.
        return COLUMN_CD_GEOFENCE + " integer primary key, " +
                COLUMN_ID + " text, " +
                COLUMN_NAME + " text, " +
                COLUMN_ICON + " text, " +
                COLUMN_LAYER + " text, " +
                COLUMN_LAYER_DESCRIPTION_FIELD + " text ";
    }

    @Override
    protected ContentValues getContentValues(Geofence obj) {
        ContentValues values = new ContentValues();
        // The key is written explicitly, so an insert uses exactly the value that insertReturn
        // assigned.
        values.put(COLUMN_CD_GEOFENCE, obj.getCdGeofence());
        values.put(COLUMN_ID, obj.getId());
        values.put(COLUMN_NAME, obj.getName());
        values.put(COLUMN_ICON, obj.getIcon());
        values.put(COLUMN_LAYER, obj.getLayer());
        values.put(COLUMN_LAYER_DESCRIPTION_FIELD, obj.getLayerDescriptionField());
        return values;
    }

    @Override
    protected Geofence getFromCursor(Cursor cursor) {
        Geofence geofence = new Geofence();
        geofence.setCdGeofence(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOFENCE)));
        geofence.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        geofence.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        geofence.setIcon(cursor.getString(cursor.getColumnIndex(COLUMN_ICON)));
        geofence.setLayer(cursor.getString(cursor.getColumnIndex(COLUMN_LAYER)));
        geofence.setLayerDescriptionField(cursor.getString(cursor.getColumnIndex(COLUMN_LAYER_DESCRIPTION_FIELD)));
        return geofence;
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // The table has a single key column, and getPrimaryKeysValues supplies its value in the
        // same position.
        return new ArrayList<String>() {{
            add(COLUMN_CD_GEOFENCE);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(Geofence obj) {
        return new String[] {String.valueOf(obj.getCdGeofence())};
    }

    public String getPath() {
        return FileManager.getCurrentWorkFolderOnlyToRead() + "/geofences/";
    }

    /**
     * Finds the stored path of the virtual-fence file in the file table. It is filtered by the
     * current client code when multiclient mode is on. It opens and closes the database only when
     * the caller has not already done so, returns an empty string when no row matches and returns
     * null on error.
     */
    private String getPath(boolean open) {
        String path = "";
        Cursor cursor = null;
        try {
            if (!open) open(true);
            if (CheckTools.isMulticlient()) {
                long cdClient = PreferenceManager.getInstance().getCurrentClientCode();
                cursor = database.query(Database.TABLE_FILE.TABLE_NAME, new String[]{FileDAO.COLUMN.CAMINHO.toString()}, FileDAO.COLUMN.FILTRO.toString()+"=? AND "+ FileDAO.COLUMN.TIPO_ARQUIVO+"=?", new String[]{String.valueOf(cdClient), File.Type.CERCAS_VIRTUAIS.toString()}, null, null, null);

            } else {
                cursor = database.query(Database.TABLE_FILE.TABLE_NAME, new String[]{FileDAO.COLUMN.CAMINHO.toString()}, FileDAO.COLUMN.TIPO_ARQUIVO+"=?", new String[]{File.Type.CERCAS_VIRTUAIS.toString()}, null, null, null);
            }

            if (cursor.moveToFirst()) { path = cursor.getString(0); }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.manageException(getClass().getName(), "getPath", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (!open) close();
        }
        return path;
    }

    public void saveUpdate(File file) {
        // Metadata takes precedence over the file; the JSON file is read only when the metadata is
        // null or empty.
        if (file.getMetadata() == null || file.getMetadata().isEmpty()) {
            String json = readJsonFromFile();
            if (json != null && !"".equals(json)) {
                insertFromJson(json);
            }

        } else {
            insertFromJson(file.getMetadata());
        }
    }

    /**
     * Deletes every geofence before parsing, so a successful call leaves only the geofences in
     * this JSON. Line breaks and tabs are stripped before JSONObject parses the text.
     */
    private void insertFromJson(String json) {
        try {
            this.deleteAll();
            json = json.replace("\r", "");
            json = json.replace("\n", "");
            json = json.replace("\t", "");

            JSONObject jsonGeofence = new JSONObject(json);
            JSONArray jsonGeofences = jsonGeofence.getJSONArray("geofences");
            for (int i = 0; i < jsonGeofences.length(); i++) {
                JSONObject jsonObj = jsonGeofences.getJSONObject(i);

                Geofence geofence = new Geofence();
                geofence.setId(jsonObj.getString("ID"));
                geofence.setName(jsonObj.getString("name"));
                geofence.setIcon(jsonObj.getString("icon"));
                geofence.setLayer(jsonObj.getString("layer"));
                geofence.setLayerDescriptionField(jsonObj.getString("layer_description_field"));
                // The key returned here links each buffer row to its geofence.
                int cdGeofence = insertReturn(geofence);

                // "buffers" is optional, and a geofence without it gets no buffer rows; each entry
                // is read as an integer distance.
                JSONArray jsonBuffers = jsonObj.optJSONArray("buffers");
                if (jsonBuffers != null) {
                    List<GeofenceBuffer> buffers = new ArrayList<>();
                    for (int j = 0; j < jsonBuffers.length(); j++) {
                        GeofenceBuffer buffer = new GeofenceBuffer();
                        buffer.setCdGeofence(cdGeofence);
                        buffer.setValue(jsonBuffers.getInt(j));
                        buffers.add(buffer);
                    }
                    Database.TABLE_GEOFENCE_BUFFER.insert(buffers);
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop. Geofences inserted before the bad entry stay in the
            // table, and nothing is thrown to the caller.
            e.printStackTrace();
        }
    }

    public int insertReturn(Geofence geofence) {
        // Keys below 1 mean "not yet assigned" and are replaced with the current maximum plus one;
        // for example, with keys 1 to 4 present, the new geofence gets 5.
        if (geofence.getCdGeofence() < 1) geofence.setCdGeofence(max(COLUMN_CD_GEOFENCE) + 1);
        return super.insert(geofence) ? geofence.getCdGeofence() : -1;
    }

    @Override
    public Boolean delete(Geofence obj) {
        // The buffer rows that reference this geofence are removed before the geofence row itself.
        Database.TABLE_GEOFENCE_BUFFER.deleteAll(Database.TABLE_GEOFENCE_BUFFER.COLUMN_CD_GEOFENCE + "=?", new String[]{String.valueOf(obj.getCdGeofence())});
        return super.delete(obj);
    }

    @Override
    public List<Geofence> listAll() {
        List<Geofence> geofences = super.listAll();
        // When the table is empty, it is filled once from geofences.json and read again.
        if (geofences == null || geofences.size() == 0) {
            String json = readJsonFromFile();
            if (json != null && !"".equals(json)) {
                insertFromJson(json);
                geofences = super.listAll();
            }
        }

        if (geofences == null) {
            geofences = new ArrayList<>();

        } else {
            // Names are compared after NFD decomposition. "Álamo" becomes "A" followed by a
            // combining accent, so it sorts among the A names, after "Abacate" because the accent
            // code (0x301) is greater than 'b'. Without decomposition, 'Á' (0xC1) would sort after
            // every ASCII letter, including 'Z'.
            Collections.sort(geofences, new Comparator<Geofence>() {
                public int compare(Geofence obj1, Geofence obj2) {
                    String o1 = Normalizer.normalize(obj1.getName(), Normalizer.Form.NFD);
                    String o2 = Normalizer.normalize(obj2.getName(), Normalizer.Form.NFD);
                    return o1.compareTo(o2);
                }
            });
        }
        return geofences;
    }

    public String readJsonFromFile() {
        String json = null;
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        try {
            java.io.File file = new java.io.File(getPath(), JSON_DATA_NAME);
            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();
            // The whole file is memory-mapped and decoded with the platform default charset; a
            // missing or unreadable file yields null.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            json = Charset.defaultCharset().decode(mappedByteBuffer).toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    public HashMap<String, List<GeofenceGeometry>> getGeometries(List<Geofence> geofences, boolean showBuffers, Envelope env, SpatialReference sr) {
        HashMap<String, List<GeofenceGeometry>> result = new HashMap<>();
        // Both keys are always present, even on the early return, so callers can call get("1") and
        // get("2") without a null check.
        result.put("1", new ArrayList<GeofenceGeometry>());
        result.put("2", new ArrayList<GeofenceGeometry>());

        String path = getPath();
        // An empty or null list, or an empty geofence folder, returns the two empty lists without
        // touching the database.
        if (geofences == null || geofences.size() == 0 || TextUtils.isEmpty(path)) return result;

        String filters = "";
        List<String> filterArgs = new ArrayList<>();
        // Only visible geofences add a "?" placeholder and an argument, so the placeholders and
        // filterArgs stay the same length.
        for (Geofence g : geofences) {
            if (g.isVisible()) {
                filters += "?, ";
                filterArgs.add(g.getId());
            }
        }
        // The trailing -1 keeps the IN list valid when no geofence is visible; for example, with
        // no visible geofences the clause becomes "in (-1)".
        filters += "-1";

        Cursor cursor = null;
        try {
            open(true);
            // The geodatabase is attached to the open connection, so its tables can be queried
            // alongside the local ones.
            attachDbToReadyOnly(path + "//" + GEODB_NAME, GEODB_ALIAS);

            String query = "select objectid, geofence_id, level, description, shape from " + GEODB_TABLE_BUFFERS + " where GEOFENCE_ID in (" + filters + ")";
            // Without buffers, only level 0 rows are selected.
            if (!showBuffers) {
                query += " and level = 0";
            }

            cursor = database.rawQuery(query, filterArgs.toArray(new String[filterArgs.size()]));
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GeofenceGeometry geofenceGeometry = new GeofenceGeometry();

                int geoId = cursor.getInt(cursor.getColumnIndex("GEOFENCE_ID"));
                // Shape rows whose GEOFENCE_ID has no matching local geofence are skipped.
                Geofence geofence = Database.TABLE_GEOFENCE.getFirst(Database.TABLE_GEOFENCE.COLUMN_ID + "=?", new String[]{String.valueOf(geoId)});
                if (geofence != null) {
                    geofenceGeometry.setGeofence(geofence);
                    geofenceGeometry.setLevel(cursor.getInt(cursor.getColumnIndex("LEVEL")));
                    geofenceGeometry.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));

                    byte[] buffer = cursor.getBlob(cursor.getColumnIndex("SHAPE"));
                    byte[] teste = GeometryEngine.geometryToEsriShape(new Envelope(-10, -10, 10, 10));
                    geofenceGeometry.setGeometry(GeometryEngine.geometryFromEsriShape(teste, Geometry.Type.POLYGON));

                    result.get("1").add(geofenceGeometry);
                    result.get("2").add(geofenceGeometry);
                }
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "getGeometries", ex);

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            // The alias is detached and the connection closed even after an exception, so the next
            // call can attach the geodatabase again.
            detachDb(GEODB_ALIAS);
            close();
        }
        return result;
    }
}
