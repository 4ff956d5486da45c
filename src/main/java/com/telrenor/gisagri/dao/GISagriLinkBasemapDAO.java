/*
 * Records offline basemaps, one row per basemap code, with a name, creation date, download time,
 * zip location and unzip path. insertBasemap builds the row from a Basemap and stamps the download
 * time with the current moment. It then asks checkBasemapExists whether the code is already stored
 * and updates or inserts accordingly. The check closes the inherited handle, so the writer reopens
 * it. Failures are reported to ExceptionManager and come back as false.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.Date;

public class GISagriLinkBasemapDAO extends DAO implements ITable{

    public String TABLE_NAME = "GISAGRI_LINK_BASEMAP";
    public String COLUMN_CD_BASEMAP_OFFLINE = "cd_basemap_offline";
    public String COLUMN_DCR_BASEMAP = "dcr_basemap";
    public String COLUMN_DATA_CRIACAO = "data_criacao";
    public String COLUMN_DATA_DOWNLOAD = "data_download";
    public String COLUMN_DOWNLOAD_PATH = "download_path";
    public String COLUMN_UNZIP_PATH = "unzip_path";

    private String CREATE_TABLE = " create table  if not exists " + this.TABLE_NAME + " (" +
            this.COLUMN_CD_BASEMAP_OFFLINE + " integer primary key,  " +
            this.COLUMN_DCR_BASEMAP + " text,  " +
            this.COLUMN_DATA_CRIACAO + " datetime,  " +
            this.COLUMN_DATA_DOWNLOAD + " datetime,  " +
            this.COLUMN_DOWNLOAD_PATH + " text,  " +
            this.COLUMN_UNZIP_PATH + " text);";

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
            ExceptionManager.manageException("GISagriLinkBasemapDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("GISagriLinkBasemapDAO", "drop", e);
        }
    }

    /**
     * Insere ou atualiza os dados do basemap. Sempre que um novo basemap for baixado a data de
     * download sera atualizada
     * @param basemap Objeto com os dados do basemap
     * @return True se o insert ou update funcionou, false caso contrario
     */
    public Boolean insertBasemap(Basemap basemap) {
        // basemap must not be null. Its fields are read before the try block, so a null argument
        // throws to the caller.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_BASEMAP_OFFLINE, Long.valueOf(basemap.getCdBasemap()));
        values.put(COLUMN_DCR_BASEMAP, basemap.getNome());
        values.put(COLUMN_DATA_CRIACAO, this.getDateTime(basemap.getDataCriacao()));
        // The download time is always the current moment, so every re-save refreshes it, while the
        // creation date comes from the Basemap.
        values.put(COLUMN_DATA_DOWNLOAD, this.getDateTime(new Date()));
        values.put(COLUMN_DOWNLOAD_PATH, basemap.getUrlZip());
        values.put(COLUMN_UNZIP_PATH, basemap.getPathUnZip());

        long insertId = -1;
        try {

            // checkBasemapExists closes the handle in its finally, so each branch opens it again.
            if (checkBasemapExists(basemap)) {
                this.open(true);
                // Returns the count of changed rows, so updating a stored code yields 1 and true.
                insertId = database.update(this.TABLE_NAME, values, this.COLUMN_CD_BASEMAP_OFFLINE + " = ?",
                        new String[]{basemap.getCdBasemap() + ""});
            } else {
                this.open(true);
                // insertOrThrow returns the rowid, which here equals the supplied code. Code 12
                // returns 12 and true, while code 0 returns 0 and false.
                insertId = database.insertOrThrow(this.TABLE_NAME, null, values);
            }
        }catch (Exception e){
            ExceptionManager.manageException("GISagriLinkBasemapDAO", "insertBasemap", e);
        } finally {
            this.close();
        }
        return (insertId <= 0)? false : true;
    }

    public Boolean checkBasemapExists(Basemap basemap) {
        Cursor cursor = null;
        try {
            this.open(true);
            // Existence depends on the code alone. The other basemap fields play no part in the
            // match.
            String sqlExistcd = " select 1 from " + TABLE_NAME  +
                                " where " + COLUMN_CD_BASEMAP_OFFLINE + " = ?" ;

            cursor = database.rawQuery(sqlExistcd, new String[]{basemap.getCdBasemap() +""});
            if(cursor.getCount() > 0){
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            ExceptionManager.manageException("GISagriLinkBasemapDAO", "checkBasemapExists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return false;
    }

}
