/*
 * Keeps event coordinates in GIS_GEOMETRIA, one row per point holding x, y, the wkid and a
 * sequence number. Each method opens the database itself and closes it in its finally block, so no
 * call order is required. Errors go to ExceptionManager instead of being thrown, and callers see
 * them only as a false result or an empty list. Reads return an event's points ordered by
 * num_coordenada, so callers receive them in the sequence they were stored.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeometriaDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_GEOMETRIA";
    public String COLUMN_CD_GEOMETRIA = "cd_geometria";
    public String COLUMN_CD_EVENTO = "cd_evento";
    public String COLUMN_NUM_COORDENADA = "num_coordenada";
    public String COLUMN_VLR_X = "vlr_x";
    public String COLUMN_VLR_Y = "vlr_y";
    public String COLUMN_WKID = "wkid";
    /**
     * cd_geometria is autoincrement, so insertGeometria leaves it out and SQLite assigns it.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_GEOMETRIA + " integer primary key autoincrement,  " + COLUMN_CD_EVENTO
            + " integer,  " + COLUMN_NUM_COORDENADA + " integer,  " + COLUMN_VLR_X + " real,  "
            + COLUMN_VLR_Y + " real,  " + COLUMN_WKID + " integer  );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * create and drop work on the database handle passed in rather than the DAO's own connection.
     * Failures are only reported, so creation continues when this table fails.
     */
    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("GeometriaDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("GeometriaDAO", "drop", e);
        }
    }



    /**
     * insertOrThrow raises on constraint errors, and those are reported and caught here. The
     * result is true only when SQLite returned a row id above zero, which it never does after an
     * exception, since insertId stays -1.
     */
    public Boolean insertGeometria(Geometria geometria){
        long insertId = -1;
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_EVENTO, geometria.getCdEvento());
        values.put(COLUMN_NUM_COORDENADA, geometria.getNumCoordenada());
        values.put(COLUMN_VLR_X, geometria.getVlrX());
        values.put(COLUMN_VLR_Y, geometria.getVlrY());
        values.put(COLUMN_WKID, geometria.getWkid());
        try {
            open(true);
            insertId = database.insertOrThrow(TABLE_NAME,null,values);
        }catch(SQLException e){
            ExceptionManager.manageException("GeometriaDAO", "insertGeometria", e);
        }catch (Exception e){
            ExceptionManager.manageException("GeometriaDAO", "insertGeometria", e);
        } finally {
            close();
        }

        return insertId > 0 ? true : false;
    }

    /**
     * Each point becomes an object with vlr_x and vlr_y as strings; for example, x = 12.5 is
     * stored as "12.5". An error partway through returns the points read so far.
     */
    public List<JSONObject> getGeometriaByEventoAsJSONObject(long cdEvento){
        List<JSONObject> lGeometrias = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try {
            open(true);
            String[] params = {"" + cdEvento};
            cursor = database.rawQuery("select A.* from " + TABLE_NAME + " A"
            + " where " + COLUMN_CD_EVENTO + " = ? " + " order by " + COLUMN_NUM_COORDENADA,params); // Ordenar pelo COLUMN_NUM_COORDENADA!
            // On a new cursor, moveToNext moves to the first row; with no rows, isAfterLast is
            // already true and the loop does not run.
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("vlr_x", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_VLR_X))));
                jsonObject.accumulate("vlr_y", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_VLR_Y))));
                lGeometrias.add(jsonObject);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException("GeometriaDAO", "getGeometriaByEventoAsJSONObject", e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return lGeometrias;
    }

    public List<Geometria> getGeometriaByEvento(long cdEvento){
        List<Geometria> lGeometrias = new ArrayList<Geometria>();
        Cursor cursor = null;
        try {
            open(true);
            String[] params = {"" + cdEvento};
            cursor = database.rawQuery("select A.* from " + TABLE_NAME + " A"
                    + " where " + COLUMN_CD_EVENTO + " = ? " + " order by " + COLUMN_NUM_COORDENADA,params);
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                Geometria geometria = new Geometria();
                geometria.setCdGeometria(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOMETRIA)));
                // cd_evento is copied from the argument rather than read from the cursor, which is
                // equivalent because the query filters on it.
                geometria.setCdEvento(cdEvento);
                geometria.setVlrX(cursor.getDouble(cursor.getColumnIndex(COLUMN_VLR_X)));
                geometria.setVlrY(cursor.getDouble(cursor.getColumnIndex(COLUMN_VLR_Y)));
                geometria.setWkid(cursor.getInt(cursor.getColumnIndex(COLUMN_WKID)));
                lGeometrias.add(geometria);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException("GeometriaDAO", "getGeometriaByEventoAsJSONObject", e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return lGeometrias;
    }

    /**
     * The result is false only when an exception occurs; deleting zero rows for an unknown event
     * still returns true.
     */
    public boolean deleteGeometriaByEvento(long cdEvento){
        boolean deleted = true;
        Cursor cursor = null;
        try {
            open(true);
            String[] params = {"" + cdEvento};
            database.delete(TABLE_NAME, COLUMN_CD_EVENTO + " = ? ", params);
        }catch (SQLException e) {
            deleted = false;
            ExceptionManager.manageException("GeometriaDAO", "deleteGeometriaByEvento", e);
        }catch (Exception e) {
            deleted = false;
            ExceptionManager.manageException("GeometriaDAO", "deleteGeometriaByEvento", e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return deleted;
    }

}
