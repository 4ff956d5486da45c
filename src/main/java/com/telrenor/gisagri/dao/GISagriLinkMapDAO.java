/*
 * Keeps one SQLite row per linked map, holding its id, description, file path, app id, app key and
 * download date, and reads those rows back. Each method opens the connection inherited from DAO,
 * runs one statement, and in a finally block closes any cursor and then the connection, so no
 * connection stays open between calls. insertMap is an upsert: it asks checkMapaExists, which
 * opens and closes its own connection, and then updates or inserts. Reads return either a full
 * GISagriLinkMap by id or GISagriMap summaries typed LINK. Failures go to ExceptionManager and the
 * methods return false, null or an empty list instead of throwing.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.GISagriLinkMap;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GISagriLinkMapDAO extends DAO implements ITable {

    /**
     * These names feed both the DDL and every query, so renaming one changes the schema and the
     * queries together. They must stay declared above CREATE_TABLE, because instance initializers
     * run in textual order and a later field would still be null when the SQL string is built.
     */
    public String TABLE_NAME = "GISAGRI_LINK_MAP";
    public String COLUMN_CD_GISAGRI_LINK_MAP = "cd_gisagri_link_map";
    public String COLUMN_DCR_MAP = "dcr_map";
    public String COLUMN_DCR_PATH_MAP = "dcr_path";
    public String COLUMN_DCR_APP_ID = "dcr_app_id";
    public String COLUMN_DCR_APP_KEY = "dcr_app_key";
    public String COLUMN_DOWNLOAD_DATE = "dt_download";

    /**
     * Because the id column is an integer primary key, SQLite uses it as the rowid, and insertMap
     * supplies it explicitly instead of letting SQLite assign it.
     */
    private String CREATE_TABLE = " create table  if not exists "+TABLE_NAME+" (" +
            COLUMN_CD_GISAGRI_LINK_MAP+" integer primary key,  "+
            COLUMN_DCR_MAP+" text,  "+
            COLUMN_DCR_PATH_MAP+" text,  "+
            COLUMN_DCR_APP_ID+" text,  "+
            COLUMN_DCR_APP_KEY+" text,  "+
            COLUMN_DOWNLOAD_DATE+" datetime  "+
            ");";

    @Override
    public String getCreateTable(){
        return CREATE_TABLE;
    }

    @Override
    public String getTableName(){
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database){
        // Failures are only reported through ExceptionManager, so the caller is not told when the
        // table could not be created.
        try{
            database.execSQL(CREATE_TABLE);
        }
        catch (Exception e){
            ExceptionManager.manageException("EventoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database){
        try{
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        }
        catch (Exception e){
            ExceptionManager.manageException("EventoDAO", "drop", e);
        }
    }

    /**
     * Returns true only when at least one row has this id. Any exception falls through to false,
     * so a failed query looks the same as a missing row.
     */
    public Boolean checkMapaExists(long cdGISagriLinkMapa){
        Cursor cursor = null;
        try {
            open(true);

            String[] parametros = {"" + cdGISagriLinkMapa};

            // The id is bound as text, and the column's integer affinity makes SQLite compare it
            // numerically.
            cursor = database.rawQuery(  "select 1 from "+TABLE_NAME+" where "+ COLUMN_CD_GISAGRI_LINK_MAP
                            + " = ?",
                    parametros);
            if (cursor.getCount() > 0) {
                return true;
            }
        }
        catch (Exception e){
            ExceptionManager.manageException("GISagriLinkMapDAO", "checkMapaExists", e);
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
            close();
        }
        return false;
    }

    /**
     * Returns true when a row was updated or inserted, and false when the write threw or changed
     * nothing. For example, if id 7 already exists, update reports 1 changed row and the result is
     * true; if it is new, insertOrThrow returns the new rowid, which is 7, so the result is also
     * true.
     */
    public Boolean insertMap(long cdGISagriLinkMap, String dcrMap, String dcrPathMap, String dcrAppID, String dcrAppKey, Date date){
        long success = -1;

        ContentValues valores = new ContentValues();
        valores.put(COLUMN_CD_GISAGRI_LINK_MAP, cdGISagriLinkMap);
        valores.put(COLUMN_DCR_MAP, dcrMap);
        valores.put(COLUMN_DCR_PATH_MAP, dcrPathMap);
        valores.put(COLUMN_DCR_APP_ID, dcrAppID);
        valores.put(COLUMN_DCR_APP_KEY, dcrAppKey);
        valores.put(COLUMN_DOWNLOAD_DATE, getDateTime(date));

        // Without a path nothing is stored, but the call still counts as successful
        if(dcrPathMap == null){
            return true;
        }

        try {
            // The existence check closes its connection before returning, which is why each branch
            // opens the connection again before writing.
            if(checkMapaExists(cdGISagriLinkMap)){
                open(true);
                String[] parametros = {"" + cdGISagriLinkMap};
                success = database.update(TABLE_NAME, valores, COLUMN_CD_GISAGRI_LINK_MAP
                                + " = ?",
                        parametros);
            }
            else{
                open(true);
                // A constraint failure throws here; the catch leaves success at -1, so the method
                // returns false.
                success = database.insertOrThrow(TABLE_NAME, null, valores);
            }
        }
        catch (Exception e){
            ExceptionManager.manageException("MapaDAO", "insertMap", e);
        }
        finally {
            close();
        }

        return success > 0;
    }

    /**
     * Returns null when no row matches or when the query itself fails. A failure while reading
     * columns is caught inside, so a partly filled object can still be returned.
     */
    public GISagriLinkMap getMapByCd(long cdGISagriLinkMapa){
        GISagriLinkMap map = null;

        Cursor cursor = null;

        try {
            open(true);

            String[] parametros = {"" + cdGISagriLinkMapa};

            String sql = " select DISTINCT  " +
                    COLUMN_CD_GISAGRI_LINK_MAP + ", "+
                    COLUMN_DCR_MAP + ", "+
                    COLUMN_DCR_PATH_MAP + ", "+
                    COLUMN_DCR_APP_ID + ", "+
                    COLUMN_DCR_APP_KEY + ", "+
                    COLUMN_DOWNLOAD_DATE + " "+
                    " from "+TABLE_NAME+" A "+
                    " where "+ COLUMN_CD_GISAGRI_LINK_MAP+" = ? ";

            cursor = database.rawQuery( sql , parametros);

            // On an empty result, moveToFirst leaves the cursor after the last row, so the check
            // below handles the no-match case.
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                map = new GISagriLinkMap();

                try {
                    map.setCdGISagriLinkMap(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP)));
                    map.setDcrMap(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                    map.setDcrPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));
                    map.setDcrAppID(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                    map.setDcrAppKey(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_KEY)));

                    String dataDB = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_DATE));
                    // The date is parsed in its own try, so a bad or missing date leaves the
                    // download date unset without discarding the other fields.
                    try {
                        map.setDownloadDate(UtilsDAO.parseDBStringToDate(dataDB));
                    } catch (Exception e) {
                        ExceptionManager.manageException(getClass().getName(), "getMapByCd / parseDBStringToDate", e);
                    }

                }catch (Exception e){
                    ExceptionManager.manageException(getClass().getName(), "getMapByCd", e);
                }
            }
        }
        catch (Exception e){
            ExceptionManager.manageException(getClass().getName(), "getMapByCd", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return map;
    }

    /**
     * Only the first row matching both the app id and the app key is used. The app key and the
     * download date are not copied into the returned summary.
     */
    public GISagriMap get(String dcrAppID, String dcrAppKey){
        GISagriMap item = null;

        Cursor cursor = null;

        try {
            open(true);

            String[] parametros = {dcrAppID, dcrAppKey};

            String sql = " select DISTINCT  " +
                    COLUMN_CD_GISAGRI_LINK_MAP + ", "+
                    COLUMN_DCR_MAP + ", "+
                    COLUMN_DCR_PATH_MAP + ", "+
                    COLUMN_DCR_APP_ID + ", "+
                    COLUMN_DCR_APP_KEY + ", "+
                    COLUMN_DOWNLOAD_DATE + " "+
                    " from "+ TABLE_NAME +" A "+
                    " where "+ COLUMN_DCR_APP_ID+" = ?  and " + COLUMN_DCR_APP_KEY + " = ? ";

            cursor = database.rawQuery( sql , parametros);

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                    item = new GISagriMap();

                    // The numeric id becomes a string by concatenation, so 42 becomes "42".
                    item.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP))+"");
                    item.setType(GISagriMap.MapType.LINK);
                    // The summary's name comes from the app id column and its description from the
                    // map column.
                    item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                    item.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                    item.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));
            }
        }
        catch (Exception e){
            ExceptionManager.manageException(getClass().getName(), "get", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return item;
    }

    /**
     * Returns an empty list when the table is empty or the query fails. If a row fails partway
     * through, the items added before it are still returned.
     */
    public List<GISagriMap> getAll(){
        List<GISagriMap> lista = new ArrayList<GISagriMap>();

        Cursor cursor = null;

        try {
            open(true);

            String sql = " select DISTINCT  " +
                    COLUMN_CD_GISAGRI_LINK_MAP + ", "+
                    COLUMN_DCR_MAP + ", "+
                    COLUMN_DCR_PATH_MAP + ", "+
                    COLUMN_DCR_APP_ID + ", "+
                    COLUMN_DCR_APP_KEY + ", "+
                    COLUMN_DOWNLOAD_DATE + " "+
                    " from "+ TABLE_NAME +" A ";

            cursor = database.rawQuery( sql , null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                GISagriMap item = new GISagriMap();

                item.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP))+"");
                item.setType(GISagriMap.MapType.LINK);
                item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                item.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                item.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));

                lista.add(item);

                // Without this step the loop would never reach the end and would keep adding the
                // same row.
                cursor.moveToNext();
            }
        }
        catch (Exception e){
            ExceptionManager.manageException(getClass().getName(), "get", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return lista;
    }
}
