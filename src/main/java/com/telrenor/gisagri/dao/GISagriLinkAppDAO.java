/*
 * Stores one configuration row per application, keyed by the pair of application id and key. Each
 * row holds a display name, map and basemap link codes, and main and extra layer names and
 * descriptions. insertApp works as an upsert: it asks checkAppExists whether the pair is present,
 * then updates that row or inserts a new one, reopening the handle because the check closes it.
 * getAppConfig reads the row back into a GISagriLinkAppConfig. Each method opens and closes the
 * inherited handle itself and reports exceptions to ExceptionManager instead of throwing them.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import com.telrenor.gisagri.utils.ExceptionManager;

public class GISagriLinkAppDAO extends DAO implements ITable {
    public String TABLE_NAME = "GISAGRI_LINK_APP";
    public String COLUMN_ID_APP = "id_app";
    public String COLUMN_KEY_APP = "key_app";
    public String COLUMN_DCR_NOME_APP = "dcr_nome_app";
    public String COLUMN_CD_LINK_MAP = "cd_link_map";
    public String COLUMN_CD_LINK_BASEMAP = "cd_link_basemap";
    public String COLUMN_NM_MAIN_LAYER = "nm_main_layer";
    public String COLUMN_DCR_MAIN_LAYER = "dcr_main_layer";
    public String COLUMN_NM_EXTRA_LAYER = "nm_extra_layer";
    public String COLUMN_DCR_EXTRA_LAYER = "dcr_extra_layer";

    /**
     * The primary key is the pair (id_app, key_app), so inserting an existing pair a second time
     * throws. insertApp checks for the pair first so that it updates instead.
     */
    private String CREATE_TABLE = " create table  if not exists " + this.TABLE_NAME + " (" +
            this.COLUMN_ID_APP + " text,  " +
            this.COLUMN_KEY_APP + " text,  " +
            this.COLUMN_DCR_NOME_APP + " text,  " +
            this.COLUMN_CD_LINK_MAP + " integer,  " +
            this.COLUMN_CD_LINK_BASEMAP + " integer,  " +
            this.COLUMN_NM_MAIN_LAYER + " text,  " +
            this.COLUMN_DCR_MAIN_LAYER + " text,  " +
            this.COLUMN_NM_EXTRA_LAYER + " text,  " +
            this.COLUMN_DCR_EXTRA_LAYER + " text,  PRIMARY KEY (" +
            this.COLUMN_ID_APP + ", " +
            this.COLUMN_KEY_APP + ")" +
            ");";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("GISagriLinkAppDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("GISagriLinkAppDAO", "drop", e);
        }
    }

    public Boolean checkAppExists(String applicationId, String applicationKey) {
        Cursor cursor = null;
        try {
            this.open(true);
            // Both parts must match. A known id with a different key counts as absent, so
            // insertApp inserts a separate row for it.
            String sql = " select 1 from " + TABLE_NAME + " where " + COLUMN_ID_APP + " = ? and "
                         + COLUMN_KEY_APP + " = ?";

            cursor = database.rawQuery(sql, new String[]{applicationId, applicationKey});

            if(cursor.getCount() > 0){
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            ExceptionManager.manageException("GISagriLinkAppDAO", "checkAppExists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return false;
    }

    public Boolean insertApp(GISagriLinkAppConfig appConfig) {
        // appConfig must not be null. Its getters are called before the try block, so a null
        // argument throws to the caller instead of being reported.
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID_APP, appConfig.getAppID());
        values.put(COLUMN_KEY_APP, appConfig.getAppKey());
        values.put(COLUMN_DCR_NOME_APP, appConfig.getDcrNome());
        values.put(COLUMN_CD_LINK_MAP, appConfig.getCdLinkMap());
        values.put(COLUMN_CD_LINK_BASEMAP, appConfig.getCdLinkBasemap());
        values.put(COLUMN_NM_MAIN_LAYER, appConfig.getNmMainLayer());
        values.put(COLUMN_DCR_MAIN_LAYER, appConfig.getDcrMainLayer());
        values.put(COLUMN_NM_EXTRA_LAYER, appConfig.getNmExtraLayer());
        values.put(COLUMN_DCR_EXTRA_LAYER, appConfig.getDcrExtraLayer());

        long insertId = -1;
        try {

            // checkAppExists closes the handle in its finally, so each branch opens it again.
            if (checkAppExists(appConfig.getAppID(), appConfig.getAppKey())) {
                this.open(true);
                // update returns the number of changed rows, which is at most one because of the
                // composite key. Updating an existing pair therefore yields true.
                insertId = database.update(this.TABLE_NAME, values, this.COLUMN_ID_APP + " = ? and " +
                        this.COLUMN_KEY_APP + " = ?", new String[]{appConfig.getAppID(), appConfig.getAppKey()});
            } else {
                this.open(true);
                // The table keeps its implicit rowid, so insertOrThrow returns a value of 1 or
                // more on success. A duplicate-key failure throws, is reported, and leaves -1,
                // giving false.
                insertId = database.insertOrThrow(this.TABLE_NAME, null, values);
            }
        }catch (Exception ex){
            ExceptionManager.manageException(this.getClass().getName(), "insertApp", ex);
        } finally {
            this.close();
        }
        return (insertId <= 0)? false : true;
    }

    public GISagriLinkAppConfig getAppConfig(String appID, String appKey) {
        GISagriLinkAppConfig appConfig = null;
        Cursor cursor = null;
        try {
            this.open(true);


            String[] args = {appID, appKey};

            String sql = " select DISTINCT " +
                    COLUMN_ID_APP + ", " +
                    COLUMN_KEY_APP + ", " +
                    COLUMN_DCR_NOME_APP + ", " +
                    COLUMN_CD_LINK_MAP + ", " +
                    COLUMN_CD_LINK_BASEMAP + ", " +
                    COLUMN_NM_MAIN_LAYER + ", " +
                    COLUMN_DCR_MAIN_LAYER + ", " +
                    COLUMN_NM_EXTRA_LAYER + ", " +
                    COLUMN_DCR_EXTRA_LAYER + " " +
                    " from " + this.TABLE_NAME + " A " +
                    " where " + COLUMN_ID_APP + " = ? " +
                    " and " + COLUMN_KEY_APP + " = ? ";

            cursor = database.rawQuery(sql, args);

            // moveToFirst together with the break means at most one row is read. An empty result
            // leaves the loop unentered and appConfig stays null.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                appConfig = new GISagriLinkAppConfig();
                appConfig.setAppID(cursor.getString(cursor.getColumnIndex(COLUMN_ID_APP)));
                appConfig.setAppKey(cursor.getString(cursor.getColumnIndex(COLUMN_KEY_APP)));
                appConfig.setDcrNome(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME_APP)));
                appConfig.setCdLinkMap(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_LINK_MAP)));
                appConfig.setCdLinkBasemap(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_LINK_BASEMAP)));
                appConfig.setNmMainLayer(cursor.getString(cursor.getColumnIndex(COLUMN_NM_MAIN_LAYER)));
                appConfig.setDcrMainLayer(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAIN_LAYER)));
                appConfig.setNmExtraLayer(cursor.getString(cursor.getColumnIndex(COLUMN_NM_EXTRA_LAYER)));
                appConfig.setDcrExtraLayer(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EXTRA_LAYER)));
                break;
            }

        } catch (Exception e) {
            ExceptionManager.manageException("GISagriLinkMapDAO", "getAppConfig", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return appConfig;

    }

}
