/*
 * Defines the GIS_ACAO table of recorded actions and provides insert, delete-all and export
 * operations on it. create and drop use an already open SQLiteDatabase passed in by the caller.
 * The other methods call open(true) on the inherited connection and close it in a finally block.
 * getAllAcoesToSync reads every row into a JSON array placed under the key "acoes". Errors are
 * handed to ExceptionManager instead of being thrown, so callers see failure only through the
 * results false, -1 or null.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Acao;
import com.telrenor.gisagri.utils.ExceptionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcaoDAO extends DAO implements ITable {

    // region Atributos
    public String TABLE_NAME = "GIS_ACAO";

    public String COLUMN_CD_ACAO = "cd_acao";
    public String COLUMN_CD_TIPO_ACAO = "cd_tipo_acao";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_CD_CHAVE_TABELA = "cd_chave_tabela";
    public String COLUMN_DATA_REGISTRO = "data_registro";

    /**
     * cd_acao is autoincremented by SQLite, so insertAcao never writes it. The date is stored as
     * whatever the inherited getDateTime returns.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_ACAO + " integer primary key autoincrement,  " +
            COLUMN_CD_TIPO_ACAO + " integer,  " +
            COLUMN_CD_USUARIO + " integer,  " +
            COLUMN_CD_CHAVE_TABELA + " text,  " +
            COLUMN_DATA_REGISTRO + " datetime   " +
            ");";
    // endregion

    @Override
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            // Runs on the caller's database handle; "if not exists" lets this be called again when
            // the table is already present.
            database.execSQL(this.CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("AcaoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("AcaoDAO", "drop", e);
        }
    }


    /**
     * Returns true once the delete runs, even if the table was already empty; it returns false
     * only after a caught exception.
     */
    public Boolean deleteAllAcao() {

        try {
            open(true);
            database.delete(TABLE_NAME, null, null);

            return true;

        } catch (SQLException ex) {
            ExceptionManager.manageException("AcaoDAO", "deleteAllTipoAcao", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("AcaoDAO", "deleteAllTipoAcao", ex);
        } finally {
            // Runs after both success and failure, so the connection opened in the try is always
            // closed.
            close();
        }

        return false;

    }

    /**
     * Returns the new row id, or -1 when acao is null or the insert fails.
     */
    public long insertAcao(Acao acao) {

        long id = -1;

        if (acao != null) {

            ContentValues values = new ContentValues();

            values.put(this.COLUMN_CD_TIPO_ACAO, acao.getCdTipoAcao());
            values.put(this.COLUMN_CD_USUARIO, acao.getCdUsuario());
            values.put(this.COLUMN_CD_CHAVE_TABELA, acao.getCdChaveTabela());
            values.put(this.COLUMN_DATA_REGISTRO, this.getDateTime(acao.getDataRegistro()));

            try {

                open(true);
                // insertOrThrow raises on SQL or constraint errors; these are caught and logged,
                // and id stays -1.
                id = database.insertOrThrow(this.TABLE_NAME, null, values);

            } catch (SQLException ex) {
                ExceptionManager.manageException("AcaoDAO", "insertAcao", ex);
            } catch (Exception ex) {
                ExceptionManager.manageException("AcaoDAO", "insertAcao", ex);
            } finally {
                close();
            }
        }

        return id;
    }

    public JSONObject getAllAcoesToSync() {

        JSONArray array = new JSONArray();
        JSONObject acoesToSync = null;

        Cursor cursor = null;

        try {

            open(true);

            String sQuery =
                    " Select " +
                            COLUMN_CD_ACAO + ",                " +
                            COLUMN_CD_TIPO_ACAO + ",                " +
                            COLUMN_CD_USUARIO + ",                " +
                            COLUMN_CD_CHAVE_TABELA + ",                " +
                            COLUMN_DATA_REGISTRO + "                   " +
                            "from " + TABLE_NAME;

            cursor = database.rawQuery(sQuery, new String[]{});

            // The first moveToNext puts the cursor on the first row. On an empty result it lands
            // after the last row, so the body never runs.
            for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {

                JSONObject acao = new JSONObject();

                acao.accumulate("cdAcao", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_ACAO)));
                acao.accumulate("cdTipoAcao", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_ACAO)));
                acao.accumulate("cdUsuario", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                acao.accumulate("cdChaveTabela", cursor.getString(cursor.getColumnIndex(COLUMN_CD_CHAVE_TABELA)));

                String sDataReg = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_REGISTRO));

                // The date text is exported exactly as stored, without any parsing.
                acao.accumulate("dataReg", sDataReg);

                array.put(acao);
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("AcaoDAO", "getAllAcoesToSync", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        // With no rows, or after a failed query, the method returns null instead of an object
        // holding an empty array.
        if (array != null && array.length() > 0) {
            try {
                acoesToSync = new JSONObject().accumulate("acoes", array);
            } catch (Exception ex) {
                ExceptionManager.manageException("AcaoDAO", "getAllAcoesToSync", ex);
            }
        }

        return acoesToSync;
    }


}
