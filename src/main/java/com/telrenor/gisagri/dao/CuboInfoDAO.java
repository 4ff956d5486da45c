/*
 * Stores, per report code, a cube field, an identification field and a priority in the SQLite
 * table GIS_CUBO_INFO, and reads them back. create and drop manage the schema.
 * insertUpdateCuboInfo first calls checkCuboInfoExists to choose between an update and an insert.
 * saveUpdateInfo parses a file's JSON metadata and hands it to the cube table and to this table
 * through Database's static instances. The read and write methods open the inherited connection
 * themselves and close it in their finally blocks, so none relies on a connection left open by an
 * earlier call.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Cubo;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.utils.ExceptionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CuboInfoDAO extends DAO implements ITable {

    private final String TAG = "CuboInfoDAO";

    public String TABLE_NAME = "GIS_CUBO_INFO";
    public String COLUMN_CD_CUBO_INFO = "cd_cubo_info";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";
    public String COLUMN_CAMPO_CUBO = "cd_campo_cubo";
    public String COLUMN_CAMPO_IDENTIFICACAO = "dcr_campo_identify";
    public String COLUMN_NUM_PRIORIDADE = "num_prioridade";

    /**
     * Field initializers run in declaration order, so this string must stay below the name fields;
     * declared above them it would concatenate nulls. Nothing in the schema makes cd_relatorio
     * unique: one row per report holds only while writes go through insertUpdateCuboInfo.
     */
    private String CREATE_TABLE = " create table  if not exists " + this.TABLE_NAME + " (" +
            this.COLUMN_CD_CUBO_INFO + " integer primary key autoincrement,  " +
            this.COLUMN_CD_RELATORIO + " integer,  " +
            this.COLUMN_CAMPO_CUBO + " text,  " +
            this.COLUMN_CAMPO_IDENTIFICACAO + " text,  " +
            this.COLUMN_NUM_PRIORIDADE + " integer  " +
            ");";


    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        // Errors are handed to ExceptionManager and not rethrown, so the caller cannot tell
        // whether the table was created.
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
            db.execSQL(sql);
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "drop", e);
        }
    }

    /**
     * Answers whether any row has this report code. A code of 0 counts as no report and returns
     * false without touching the database. A failed query also ends in false.
     */
    public Boolean checkCuboInfoExists(long pCodRelatorio) {
        if (pCodRelatorio == 0) {
            return false;
        }

        Cursor cursor = null;
        try {
            open(true);

            String[] whereArgs = new String[1];
            whereArgs[0] = pCodRelatorio + "";

            String sql = "select 1 from " + this.TABLE_NAME + " where " + this.COLUMN_CD_RELATORIO + " = ? ";
            cursor = this.database.rawQuery(sql, whereArgs);
            //Se retornar algo é porque já foi salvo um índice para esta identificação.
            int count = cursor.getCount();
            if (count > 0)
                return true;
        }
        catch (Exception e){
            ExceptionManager.manageException(this.TAG, "checkCuboInfoExists", e);
        } finally {
            if(cursor != null)
                cursor.close();
            // This closes both the connection and the helper, which is why insertUpdateCuboInfo
            // must open again after calling this method.
            close();
        }
        return false;
    }

    /**
     * Returns true when the update changed at least one row or the insert produced a row id above
     * 0. For example, an existing code 7 whose update touches 1 row gives true, while a failure
     * leaves liReturn at -1 and gives false.
     */
    public Boolean insertUpdateCuboInfo(long pCd_relatorio, String pCampoCubo, String pCampoIdentify, int pNumPrioridade) {

        ContentValues values = new ContentValues();
        values.put(this.COLUMN_CD_RELATORIO, pCd_relatorio);
        values.put(this.COLUMN_CAMPO_CUBO, pCampoCubo);
        values.put(this.COLUMN_CAMPO_IDENTIFICACAO, pCampoIdentify);
        values.put(this.COLUMN_NUM_PRIORIDADE, pNumPrioridade);

        long liReturn = -1;
        try {

            //Verifica se já foi salvo este índice anteriormente. Se já existe dá um update da informação senão insere.
            if(checkCuboInfoExists(pCd_relatorio)) {

                // checkCuboInfoExists closed the connection in its finally block, so it is
                // reopened here before the transaction.
                open(true);

                this.database.beginTransaction();

                String[] whereArgs = new String[1];
                whereArgs[0] = pCd_relatorio + "";

                // The same ContentValues are reused, so cd_relatorio is rewritten with its own
                // value and every row carrying this code is overwritten.
                liReturn = this.database.update(TABLE_NAME, values, COLUMN_CD_RELATORIO + " = ?", whereArgs);

                this.database.setTransactionSuccessful();
                this.database.endTransaction();

            } else {
                open(true);

                this.database.beginTransaction();
                // insertOrThrow raises SQLException on failure instead of returning -1, so a
                // failed insert reaches the catch below with liReturn still -1.
                liReturn = database.insertOrThrow(TABLE_NAME, null, values);
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            }

        } catch (SQLException e) {
            ExceptionManager.manageException(this.TAG, "insertUpdateCuboInfo", e);}
         catch (Exception e) {
            ExceptionManager.manageException(this.TAG, "insertUpdateCuboInfo", e);
        } finally {
            // If an exception fired after beginTransaction, the transaction is still open. Ending
            // it here without setTransactionSuccessful rolls it back. The inTransaction check
            // skips a second endTransaction on the normal path.
            if (this.database != null && this.database.isOpen() && this.database.inTransaction())
                this.database.endTransaction();
            close();
        }

        if (liReturn > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the cube field of the first matching row, or "" when no row matches or the query
     * fails. With no ORDER BY, the row chosen among duplicates is whichever SQLite yields first.
     */
    public String getCampoRelatorio(long pCdRelatorio){
        String liReturn = "";
        Cursor cursor = null;

        try {

            open(true);

            String[] whereArgs = new String[1];
            whereArgs[0] = pCdRelatorio + "";

            String sql = "select A." + COLUMN_CAMPO_CUBO + " from " + TABLE_NAME + " A where " + this.COLUMN_CD_RELATORIO + " = ? ";
            cursor = database.rawQuery(sql, whereArgs);
            // On an empty cursor moveToNext leaves the position past the end, so isAfterLast is
            // true and the default "" is kept.
            cursor.moveToNext();
            if (cursor.isAfterLast() == false) {
                liReturn = cursor.getString(cursor.getColumnIndex(COLUMN_CAMPO_CUBO));
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.TAG, "getCampoRelatorio", e);
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return liReturn;
    }

    /**
     * Same lookup pattern as getCampoRelatorio, reading the identification field instead. It
     * returns "" when the report has no row.
     */
    public String getCampoIdentify(long pCdRelatorio){
        String liReturn = "";
        Cursor cursor = null;

        try {

            open(true);

            String[] whereArgs = new String[1];
            whereArgs[0] = pCdRelatorio + "";

            String sql = "select A." + COLUMN_CAMPO_IDENTIFICACAO + " from " + TABLE_NAME + " A where " + this.COLUMN_CD_RELATORIO + " = ? ";
            cursor = database.rawQuery(sql, whereArgs);
            cursor.moveToNext();
            if (cursor.isAfterLast() == false) {
                liReturn = cursor.getString(cursor.getColumnIndex(COLUMN_CAMPO_IDENTIFICACAO));
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.TAG, "getCampoIdentify", e);
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return liReturn;
    }

    /**
     * Looks rows up by identification field rather than by report. It returns null when nothing
     * matches or on error, so callers must handle null. When several reports share the field, the
     * first row SQLite returns decides the priority.
     */
    public Integer getPrioridadeCampoIdentify(String pCampoIdentify){
        Integer liReturn = null;
        Cursor cursor = null;

        try {

            open(true);

            String[] whereArgs = new String[1];
            // Concatenating with "" turns a null argument into the text "null", so a null lookup
            // matches only rows storing that text.
            whereArgs[0] = pCampoIdentify + "";

            String sql = "select A." + COLUMN_NUM_PRIORIDADE + " from " + TABLE_NAME + " A where " + this.COLUMN_CAMPO_IDENTIFICACAO + " = ? ";
            cursor = database.rawQuery(sql, whereArgs);
            cursor.moveToNext();
            if (cursor.isAfterLast() == false) {
                liReturn = cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_PRIORIDADE));
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.TAG, "getPrioridadeCampoIdentify", e);
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return liReturn;
    }

    /**
     * Expects metadata holding cdVisao, dcrRelatorio and dcrNomeFisico at the top level, plus an
     * info object with cdRelatorio, dcrCampoCubo, dcrCampoIdentify and prioridade. Null or empty
     * metadata writes nothing.
     */
    public void saveUpdateInfo(File pFile) {

        try {
            if (pFile.getMetadata() != null && !pFile.getMetadata().isEmpty()) {

                JSONObject metadata = new JSONObject(pFile.getMetadata());
                JSONObject cubo_metadata_info = metadata.getJSONObject("info");

                int cdRelatorio = cubo_metadata_info.getInt("cdRelatorio");
                Cubo cubo = new Cubo(cdRelatorio, metadata.getInt("cdVisao"), metadata.getString("dcrRelatorio"), metadata.getString("dcrNomeFisico"));
                //insere o cubo do metadado
                Database.TABLE_GIS_CUBO.insertGisCubo(cubo);
                // These arguments are read only after the cube row was inserted. A missing
                // dcrCampoCubo, dcrCampoIdentify or prioridade therefore throws JSONException with
                // the cube row already written and no info row saved.
                Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(cubo_metadata_info.getInt("cdRelatorio"), cubo_metadata_info.getString("dcrCampoCubo"),
                        cubo_metadata_info.getString("dcrCampoIdentify"), cubo_metadata_info.getInt("prioridade"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
