/*
 * Maps GeofenceBuffer objects to the GEOFENCE_BUFFER table for the generic DatabaseObject base,
 * supplying the table name, the column definitions, the conversion to ContentValues and back from
 * a Cursor, and the primary key. Each row links a buffer id, which is the key, to a geofence id
 * and an integer value. insert fills in a missing key before handing off to the base insert.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.GeofenceBuffer;

import java.util.ArrayList;
import java.util.List;

public class GeofenceBufferDAO extends DatabaseObject<GeofenceBuffer> implements ITable {

    //definição das colunas
    public String COLUMN_CD_GEOFENCE = "cd_geofence";
    public String COLUMN_CD_GEOFENCE_BUFFER= "cd_geofence_buffer";
    public String COLUMN_VALUE = "value";

    /*----------------------------------------------------------------------------------------------------*/
    /*----------------------------------    METHODS     ----------------------------------*/
    /*----------------------------------------------------------------------------------------------------*/
    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    public String getTableName() {
        return "GEOFENCE_BUFFER";
    }
    @Override
    protected String getColumnsAndTypes() {
        return
                this.COLUMN_CD_GEOFENCE_BUFFER + " integer  primary key, " +
                        this.COLUMN_CD_GEOFENCE + " integer, " +
                        this.COLUMN_VALUE + " integer";
    }

    @Override
    protected ContentValues getContentValues(GeofenceBuffer obj) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_GEOFENCE_BUFFER, obj.getCdGeofenceBuffer());
        values.put(COLUMN_CD_GEOFENCE, obj.getCdGeofence());
        values.put(COLUMN_VALUE, obj.getValue());

        return values;
    }

    @Override
    protected GeofenceBuffer getFromCursor(Cursor cursor) {
        GeofenceBuffer obj = new GeofenceBuffer();

        // Columns are looked up by name, so the column order of the query that produced the cursor
        // does not matter.
        obj.setCdGeofenceBuffer(cursor.getInt(cursor.getColumnIndex(this.COLUMN_CD_GEOFENCE_BUFFER)));
        obj.setCdGeofence(cursor.getInt(cursor.getColumnIndex(this.COLUMN_CD_GEOFENCE)));
        obj.setValue(cursor.getInt(cursor.getColumnIndex(this.COLUMN_VALUE)));

        return obj;
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // Builds a new single-entry list on each call; its order must match the values returned by
        // getPrimaryKeysValues.
        return new ArrayList<String>() {{
            add(COLUMN_CD_GEOFENCE_BUFFER);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(GeofenceBuffer obj) {
        return new String[]{String.valueOf(obj.getCdGeofenceBuffer())};
    }

    /**
     * Insere novo GeofenceBuffer no Banco de Dados
     * @param obj : GeofenceBuffer
     * @return boolean : se a inserção ocorreu com sucesso ou não
     */
    @Override
    public Boolean insert(GeofenceBuffer obj) {
        // A key below 1 counts as unassigned, and the next id is the current maximum plus one (for
        // example, a maximum of 7 gives 8). The object itself is updated, so the caller sees the
        // assigned id.
        if (obj.getCdGeofenceBuffer() < 1) {
            obj.setCdGeofenceBuffer(this.max(COLUMN_CD_GEOFENCE_BUFFER) + 1);
        }
        return super.insert(obj);
    }
}
