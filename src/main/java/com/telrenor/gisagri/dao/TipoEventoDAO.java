/*
 * Manages the CFG_TIPO_EVENTO table of event types (code, description, geometry type) in local
 * SQLite. Besides DDL, create and drop, it clears the table, checks whether a code or a geometry
 * type exists, upserts one event type, and reads event types by geometry or by code. Each query
 * method opens the inherited connection with open(true) and closes it in finally, so one method
 * calling another closes the shared connection under the caller. insertUpdateTipoEvento therefore
 * reopens after its existence check. Errors go to ExceptionManager, and callers receive false, an
 * empty list or an empty TipoEvento.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.TipoEvento;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends DAO for open, close and database, and implements ITable so table setup can create and
 * drop it.
 */
public class TipoEventoDAO extends DAO implements ITable
{

    /**
     * Public and non-final, but CREATE_TABLE copies these values once at construction, so it must
     * stay declared after them.
     */
    public String TABLE_NAME = "CFG_TIPO_EVENTO";

    public String COLUMN_CD_TIPO_EVENTO = "cd_tipo_evento";

    public String COLUMN_DCR_TIPO_EVENTO = "dcr_tipo_evento";

    public String COLUMN_TIP_GEOMETRIA = "tip_geometria";

    /**
     * cd_tipo_evento is an integer primary key, which in SQLite makes it the rowid; description
     * and geometry type are text.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
        + COLUMN_CD_TIPO_EVENTO + " integer primary key,  "
        + COLUMN_DCR_TIPO_EVENTO + " text,  "
        + COLUMN_TIP_GEOMETRIA + " text  "
        + ");";

    public String getCreateTable()
    {
        return CREATE_TABLE;
    }

    public String getTableName()
    {
        return TABLE_NAME;
    }

    public void create(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(CREATE_TABLE);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "create", e);
        }
    }

    public void drop(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "drop", e);
        }
    }

    /**
     * Deleta todos os registros da tabela
     *
     * @return true - sucesso, false - erro
     */
    public Boolean deleteAllTipoEvento()
    {
        try
        {
            this.open(true);
            // A null where clause deletes every row.
            this.database.delete(this.TABLE_NAME, null, null);
            return true;
        }
        catch (SQLException s)
        {
            ExceptionManager.manageException("TipoEventoDAO", "deleteAllTipoEvento", s);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "deleteAllTipoEvento", e);
        }
        finally
        {
            this.close();
        }

        // Returned only after an exception has been logged.
        return false;
    }


    /**
     * Verifica se o tipo de evento já existe
     *
     * @param tpEvento o tipo de evento
     * @return true - existe, false - nao existe
     */
    public Boolean checkTpEventoExists(TipoEvento tpEvento)
    {
        // A null event type counts as not existing, and the database is not opened.
        if (tpEvento == null) return false;

        try
        {
            this.open(true);
            // The int code is turned into a string so it can be bound to the ? placeholder.
            String[] params = new String[]{tpEvento.getCdTipoEvento() + ""};

            String query = "select 1" +
                " from " + this.TABLE_NAME +
                " where " + this.COLUMN_CD_TIPO_EVENTO + " = ? "
            ;

            Cursor cursor = this.database.rawQuery(query, params);
            // select 1 returns one row per match, so any count above zero means the code is
            // present.
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            // Returns from inside the try; the finally still closes the connection.
            if (exists)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "checkTpEventoExists", e);
        }
        finally
        {
            this.close();
        }

        return false;
    }


    /**
     * Insere ou atualiza o tipo de evento na base local
     *
     * @param tpEvento o tipo de evento
     * @return Boolean - true - sucesso, false - erro
     */
    public Boolean insertUpdateTipoEvento(TipoEvento tpEvento)
    {
        // A null event type is rejected before anything is opened.
        if (tpEvento == null) return false;

        ContentValues values = new ContentValues();
        // The code is stored as a Long so it goes into the integer primary key.
        values.put(COLUMN_CD_TIPO_EVENTO, Long.valueOf(tpEvento.getCdTipoEvento()));
        values.put(COLUMN_DCR_TIPO_EVENTO, tpEvento.getDcrTipoEvento());
        values.put(COLUMN_TIP_GEOMETRIA, tpEvento.getDcrTipoGeometria());

        long id = -1;

        // This connection is closed again by checkTpEventoExists in its finally, which is why both
        // branches below call open(true) once more.
        this.open(true);

        try
        {
            // Update when the code already exists, insert otherwise, so the same code is never
            // inserted twice.
            if (checkTpEventoExists(tpEvento))
            {
                this.open(true);
                String[] params = new String[]{tpEvento.getCdTipoEvento() + ""};
                // update returns the number of rows changed, e.g. 1 for one matched code, so id >
                // 0 means it succeeded.
                id = database.update(TABLE_NAME, values, COLUMN_CD_TIPO_EVENTO + "= ?", params);
                this.close();
            }
            else
            {
                this.open(true);
                // insertOrThrow returns the new rowid, which is the cd_tipo_evento value, and
                // throws on failure, leaving id at -1.
                id = database.insertOrThrow(TABLE_NAME, null, values);
                this.close();
            }
        }
        catch (SQLException s)
        {
            ExceptionManager.manageException("TipoEventoDAO", "insertUpdateTipoEvento", s);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "insertUpdateTipoEvento", e);
        }

        // Also closes the connection when an exception skipped the close inside the branches.
        this.close();

        return id > 0 ? true : false;
    }

    /**
     * Busca uma lista de tipos de evento filtrados por um determinado tipo de geometria
     *
     * @param geometria o tipo de geometria
     * @return List<TipoEvento> a lista de tipos de evento
     */
    public List<TipoEvento> getTipoEventoByGeometria(String geometria)
    {
        // The list is created first, so callers get an empty list, never null, when nothing
        // matches or the query fails.
        ArrayList<TipoEvento> lTipoEvento = new ArrayList<TipoEvento>();

        Cursor cursor = null;

        try
        {
            this.open(true);

            String[] params = new String[]{geometria};

            // Select A.* returns all columns, which are then read by name below.
            String query = "select A.*"
                + " from " + this.TABLE_NAME + " A"
                + " where " + this.COLUMN_TIP_GEOMETRIA + " = ?"
                ;

            cursor = this.database.rawQuery(query, params);

            // The first moveToNext moves from before the first row onto it; with no rows
            // isAfterLast is already true and the loop does not run.
            cursor.moveToNext();

            while (!cursor.isAfterLast())
            {
                int cdTpEvento = cursor.getInt(cursor.getColumnIndex(this.COLUMN_CD_TIPO_EVENTO));
                String dcrTpEvento = cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_TIPO_EVENTO));
                String tpGeometria = cursor.getString(cursor.getColumnIndex(this.COLUMN_TIP_GEOMETRIA));

                // One TipoEvento is built per row, in the order SQLite returns them.
                lTipoEvento.add(new TipoEvento(cdTpEvento, dcrTpEvento, tpGeometria));

                cursor.moveToNext();
            }

        }
        catch (Exception e)
        {
            ExceptionManager.manageException("CuboDAO", "checkCuboExists", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            this.close();
        }

        return lTipoEvento;
    }


    /**
     * Busca se um tipo geometria existe na base
     *
     * @param geometria a geometria
     * @return boolean - existe ou nao
     */
    public boolean checkExistsTipoEventoByGeometria(String geometria)
    {
        try
        {
            this.open(true);

            // Appending "" turns a null geometry into the text "null" and binds it as such instead
            // of failing.
            String[] params = new String[]{geometria + ""};

            String query = "select 1"
                + " from " + this.TABLE_NAME
                + " where " + this.COLUMN_TIP_GEOMETRIA + " = ? "
                ;

            Cursor cursor = this.database.rawQuery(query, params);
            // Any matching row means at least one event type uses this geometry.
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            if (exists)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoEventoDAO", "checkTpEventoExists", e);
        }
        finally
        {
            this.close();
        }

        return false;
    }


    /**
     * Busca um tipo de tipo de evento dado o seu código
     *
     * @param cdTipoEvento o código do tipo de evento
     * @return uma instancia de TipoEvento, se encontrado, ou uma instancia vazia, se nao encontrado.
     */
    public TipoEvento getTipoEventoByCode(long cdTipoEvento)
    {
        // Starts as an empty TipoEvento, so callers never get null and must tell a missing code
        // apart from a found one by its contents.
        TipoEvento tpEvento = new TipoEvento();

        Cursor cursor = null;

        try
        {
            this.open(true);

            String[] params = new String[]{cdTipoEvento + ""};

            String query = "select A.*"
                + " from " + this.TABLE_NAME + " A"
                + " where " + this.COLUMN_CD_TIPO_EVENTO + " = ? "
                ;

            cursor = this.database.rawQuery(query, params);

            cursor.moveToNext();

            if (!cursor.isAfterLast())
            {
                String dcrTpEvento = cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_TIPO_EVENTO));
                String tpGeometria = cursor.getString(cursor.getColumnIndex(this.COLUMN_TIP_GEOMETRIA));

                // The code passed in is reused for the object instead of being read from the row,
                // since the where clause already matched on it.
                tpEvento = new TipoEvento(cdTipoEvento, dcrTpEvento, tpGeometria);

            }
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("RegiaoDAO", "Regiao", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            this.close();
        }

        return tpEvento;
    }

    /**
     * A null alias is treated as empty; the alias goes in front of the description and geometry
     * columns only, the key column is added only when usePK is true, and the names are appended
     * one after another as written.
     */
    public String getColumnsToString(String alias, boolean usePK)
    {
        String columns = "";

        if (alias == null) alias = "";

        if (usePK)
        {
            columns += COLUMN_CD_TIPO_EVENTO;
        }
        columns += alias + COLUMN_DCR_TIPO_EVENTO;
        columns += alias + COLUMN_TIP_GEOMETRIA;

        return columns;
    }

}
