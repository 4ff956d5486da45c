/*
 * Holds localities (code and description) in the CFG_LOCALIDADE table. The class builds its own
 * SQL instead of relying on a generic mapper. It creates and drops the table with a database
 * handle passed in by the caller. Its other methods use open() and close() from DAO.
 * insertUpdateLocalidade picks update or insert by calling checkLocalidadeExists first. That check
 * opens and closes the connection itself, so the upsert reopens it afterwards. Each method catches
 * its errors, logs them and returns false or an empty list.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Localidade;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class LocalidadeDAO extends DAO implements ITable {

    public String TABLE_NAME = "CFG_LOCALIDADE";
    public String COLUMN_CD_LOCALIDADE = "cd_localidade";
    public String COLUMN_DCR_LOCALIDADE = "dcr_localidade";

    /**
     * Field initializers run in declaration order, so TABLE_NAME and the column names must stay
     * above this line or the SQL would contain "null".
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" + COLUMN_CD_LOCALIDADE
            + " integer primary key,  " + COLUMN_DCR_LOCALIDADE
            + " text  );";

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
        try{
            // Runs on the handle the caller passes in, not on the inherited connection, so no open
            // or close happens here.
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("LocalidadeDao","create", e);
        }

    }


    @Override
    public void drop(SQLiteDatabase database) {
        try{
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("LocalidadeDao","drop", e);
        }

    }

    public Boolean deleteAllLocalidade() {
        try {
            open(true);
            // Null arguments for where and whereArgs delete every row. The method returns true
            // unless an exception is thrown, even when the table was already empty.
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException e) {
            ExceptionManager.manageException("LocalidadeDao", "deleteAllLocalidade", e);
        } catch (Exception e) {
            ExceptionManager.manageException("LocalidadeDao", "deleteAllLocalidade", e);
        }finally {
            close();
        }
        return false;
    }

    public Boolean checkLocalidadeExists(Localidade localidade) {
        if (localidade == null)
            return false;
        try {
            open(true);
            String[] args = new String[1];
            args[0] = ""+localidade.getCdLocalidade();
            // Binds the code as a parameter and selects a constant, so only the row count matters:
            // any row means the locality exists.
            Cursor cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_LOCALIDADE + " = ? ", args );
            try {
                if(cursor.getCount() > 0)
                    return true;
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            ExceptionManager.manageException("LocalidadeDao", "checkLocalidadeExists", e);
        }finally {
            close();
        }
        return false;
    }

    public Boolean insertUpdateLocalidade(Localidade localidade) {
        if (localidade == null)
            return false;
        // The code is stored as a Long in the integer primary-key column and the description as
        // text.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_LOCALIDADE, Long.valueOf(localidade.getCdLocalidade()));
        values.put(COLUMN_DCR_LOCALIDADE, localidade.getDcrLocalidade());

        long id = -1;
        try {
            // The existence check runs before open because it closes the connection in its own
            // finally; opening first would leave this method's connection closed.
            if (checkLocalidadeExists(localidade)) {
                open(true);
                database.beginTransaction();
                String[] args = new String[1];
                args[0] = ""+localidade.getCdLocalidade();
                // update returns the number of rows changed, so id is 1 here when the row matched.
                id = database.update(TABLE_NAME, values, COLUMN_CD_LOCALIDADE + " = ?", args );
                database.setTransactionSuccessful();
            } else {
                open(true);
                database.beginTransaction();
                // insertOrThrow returns the new row id, which equals the code because the code
                // column is the integer primary key. A failure throws and leaves id at -1.
                id = database.insertOrThrow(TABLE_NAME, null, values);
                database.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            ExceptionManager.manageException("LocalidadeDao", "insertUpdateLocalidade", e);
        } catch (Exception e) {
            ExceptionManager.manageException("LocalidadeDao", "insertUpdateLocalidade", e);
        } finally {
            // The transaction is ended only if one was started on an open handle. If
            // setTransactionSuccessful was never reached, endTransaction rolls it back.
            if (database != null && database.isOpen() && database.inTransaction())
                database.endTransaction();
            close();
        }
        // A positive count or row id means success. For example, inserting code 12 returns row id
        // 12, so the method returns true.
        if(id > 0)
            return true;
        return false;
    }

    public List<String> getAllLocalidadeName() {
        ArrayList<String> lLocalidade = new ArrayList<>();
        Cursor cursor = null;
        try{
            open(true);
            cursor = database.rawQuery("select " + COLUMN_DCR_LOCALIDADE + " from " + TABLE_NAME + " A ", null);
            String dcrRegiao;
            // moveToNext from the starting position -1 lands on the first row, the same as
            // moveToFirst. On an empty result the cursor goes straight past the end and the list
            // stays empty.
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                // The table alias "A" has no effect on the lookup, because the column is found by
                // its bare name.
                dcrRegiao = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOCALIDADE));
                lLocalidade.add(dcrRegiao);
                cursor.moveToNext();
            }
        }catch(Exception e){
            ExceptionManager.manageException("LocalidadeDAO","getAllLocalidadeName", e);
        }finally{
            if(cursor != null)
                cursor.close();
            close();
        }
        return lLocalidade;
    }
}
