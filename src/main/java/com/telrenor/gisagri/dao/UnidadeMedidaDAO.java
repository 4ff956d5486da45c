/*
 * Stores units of measure in a two-column SQLite table keyed by an integer code. It can create and
 * drop that table, delete every row, check whether a code exists, insert or update a unit, list
 * all units and look one up by code. Each public data method opens the inherited database itself
 * and closes it when done, so calls that chain, like the upsert calling the existence check, run
 * as separate open/close sessions. Failures go to ExceptionManager and come back as false, an
 * empty list or a default object rather than as exceptions.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.UnidadeMedida;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class UnidadeMedidaDAO extends DAO implements ITable {

    public String TABLE_NAME = "CFG_UNIDADE_MEDIDA";
    public String COLUMN_CD_UNIDADE_MEDIDA = "cd_unidade_medida";
    public String COLUMN_DCR_UNIDADE_MEDIDA = "dcr_unidade_medida";

    /**
     * The code column is the integer primary key, so SQLite uses it as the row id and a second
     * insert with the same code fails.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_UNIDADE_MEDIDA+ " integer primary key,  "
            + COLUMN_DCR_UNIDADE_MEDIDA + " text "
            + " );";

    @Override
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database)
    {
        try
        {
            // Uses the database handed in rather than opening the inherited one; a failure is
            // logged and the method returns normally.
            database.execSQL(CREATE_TABLE);
        }
        catch (Exception ex)
        {
            ExceptionManager.manageException("UnidadeMedidaDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase database)
    {
        try
        {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch (Exception ex)
        {
            ExceptionManager.manageException("UnidadeMedidaDAO", "drop", ex);
        }
    }

    public Boolean deleteAllUnMedida()
    {
        try
        {
            open(true);
            // A null where clause and null args remove every row; true is returned only when no
            // exception occurs, and close runs on every path.
            database.delete(TABLE_NAME,null,null);
            return true;
        }
        catch (SQLException    sqlEx) {ExceptionManager.manageException("UnidadeMedidaDAO", "deleteAllUnMedida", sqlEx);}
        catch (Exception           ex) {ExceptionManager.manageException("UnidadeMedidaDAO", "deleteAllUnMedida", ex);}
        finally { close(); }

        return false;
    }

    public Boolean checkUnMedidaExists(UnidadeMedida unMedida)
    {
        if (unMedida == null)
            return false;

        Cursor cursor = null;

        try
        {
            open(true);

            String selectQuery = "select 1 "
                    + " from " + TABLE_NAME
                    + " where " + COLUMN_CD_UNIDADE_MEDIDA + " = ? ";

            // The code is bound in its string form; the query only asks whether any row exists, so
            // just the row count is read.
            String[] params = new String[]{unMedida.getCdUnidadeMedida() + ""};

            cursor = database.rawQuery(selectQuery, params);
            if (cursor.getCount() > 0)
                return true;
        }
        catch (Exception ex) { ExceptionManager.manageException("UnidadeMedidaDAO", "checkUnMedidaExists", ex); }
        finally              { if (cursor != null) cursor.close(); close(); }

        return false;
    }

    public Boolean insertUpdateUnidadeMedida(UnidadeMedida unMedida)
    {
        if (unMedida == null)
            return false;

        // Stays -1 when a handled exception occurs, which makes the method return false.
        long result = -1L;

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_UNIDADE_MEDIDA, unMedida.getCdUnidadeMedida());
        cv.put(COLUMN_DCR_UNIDADE_MEDIDA, unMedida.getDcrUnidadeMedida());

        open(true);
        try
        {
            // checkUnMedidaExists opens and closes its own session, so each branch opens the
            // database again before writing.
            if (checkUnMedidaExists(unMedida))
            {
                open(true);
                String[] params = new String[]{unMedida.getCdUnidadeMedida() + ""};
                // update returns the number of rows changed, so an existing code gives 1 and the
                // method returns true.
                result = database.update(TABLE_NAME, cv, COLUMN_CD_UNIDADE_MEDIDA + "= ?", params);
                close();
            }
            else
            {
                open(true);
                // insertOrThrow returns the new row id, which equals the code; for example a code
                // of 5 returns 5 and true, while a code of 0 returns 0 and the method reports
                // false.
                result = database.insertOrThrow(TABLE_NAME, null, cv);
                close();
            }
        }

        catch (SQLException sqlEx) { ExceptionManager.manageException("UnidadeMedidaDAO", "insertUpdateUnidadeMedida", sqlEx); }
        catch (Exception ex)       { ExceptionManager.manageException("UnidadeMedidaDAO", "insertUpdateUnidadeMedida", ex); }

        close();

        return result > 0 ? true : false;
    }

    public List<UnidadeMedida> getAllUnidadeMedida()
    {
        ArrayList<UnidadeMedida> lUnMedida = new ArrayList<UnidadeMedida>();

        Cursor cursor = null;

        try {

            open(true);

            String selectQuery = "select A.* from " + TABLE_NAME + " A ";

            cursor = database.rawQuery(selectQuery, null);

            // The first moveToNext positions on row 0; on an empty result it leaves the cursor
            // after the last row, so the loop is skipped and an empty list is returned.
            cursor.moveToNext();

            while(!cursor.isAfterLast()) {

                int cdUndMed = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_MEDIDA));

                UnidadeMedida umdd = new UnidadeMedida(cdUndMed,dcrNome);

                lUnMedida.add(umdd);

                cursor.moveToNext();

            }
        }
        catch(Exception ex)
        {
            ExceptionManager.manageException("UnidadeMedidaDAO", "getAllUnidadeMedida",ex);
        }
        finally
        {
            if(cursor != null) cursor.close();
            close();
        }

        return lUnMedida;
    }

    public UnidadeMedida getUnidadeMedidaByCode(long cdUnidadeMedida)
    {
        // A default-built object is returned when no row matches or the query fails, so the result
        // is never null.
        UnidadeMedida um = new UnidadeMedida();
        Cursor cursor = null;

        try
        {
            open(true);
            String selectQuery = "select A.* from " + TABLE_NAME + " A where " +
                                 COLUMN_CD_UNIDADE_MEDIDA + " = ? ";
            String[] params = new String[]{cdUnidadeMedida + ""};
            cursor = database.rawQuery(selectQuery, params);
            cursor.moveToNext();

            if(!cursor.isAfterLast())
            {
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_MEDIDA));
                // The object takes the code passed in; only the description comes from the row.
                um = new UnidadeMedida(cdUnidadeMedida,dcrNome);
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.manageException("RegiaoDAO", "Regiao",ex);
        }
        finally
        {
            if(cursor != null) cursor.close();
            close();
        }

        return um;
    }

    public String getColumnsToString(String separator, boolean includePK)
    {
        // With separator "," and includePK true the result is
        // "cd_unidade_medida,dcr_unidade_medida"; with includePK false it is
        // ",dcr_unidade_medida", because the separator is always put before the description
        // column. A null separator counts as empty.
        String strToReturn = "";
        if (separator == null)
            separator = "";

        if (includePK)
            strToReturn += COLUMN_CD_UNIDADE_MEDIDA;

        strToReturn += separator + COLUMN_DCR_UNIDADE_MEDIDA;

        return strToReturn;
    }

}
