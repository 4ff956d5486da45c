/*
 * Keeps the GIS_TIPO_ACAO table of action types in local SQLite: it builds the table's DDL,
 * creates and drops the table, clears every row and looks up one action type by its abbreviation.
 * create and drop run on a database handle passed in by the caller. deleteAllTipoAcao and
 * getTipoAcaoByAbrev instead open the inherited connection with open(true) and close it in their
 * finally blocks, so each call stands alone. Errors are handed to ExceptionManager and are not
 * thrown, so callers see false or null instead of an exception.
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.TipoAcao;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.Date;

/**
 * DAO supplies open, close and the database field used below; ITable is the contract for table
 * name, DDL, create and drop.
 */
public class TipoAcaoDAO extends DAO implements ITable
{
    /**
     * These names are public and non-final, but CREATE_TABLE reads them once while the object is
     * built, so changing a field afterwards does not change the DDL.
     */
    public String TABLE_NAME = "GIS_TIPO_ACAO";

    public String COLUMN_CD_TIPO_ACAO = "cd_tipo_acao";

    public String COLUMN_DCR_TIPO_ACAO = "dcr_tipo_acao";

    public String COLUMN_ABREV_TIPO_ACAO = "abrev_tipo_acao";

    public String COLUMN_DCR_TABELA = "dcr_tabela";

    public String COLUMN_DATA_REG = "data_reg";

    public String COLUMN_EST_REG = "est_reg";

    /**
     * Field initializers run in declaration order, so this must stay below the column fields it
     * concatenates; primary key cd_tipo_acao is an integer, and data_reg is declared datetime but
     * is read back as a string.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_TIPO_ACAO + " integer primary key,  "
            + COLUMN_DCR_TIPO_ACAO + " text,  "
            + COLUMN_ABREV_TIPO_ACAO + " text,  "
            + COLUMN_DCR_TABELA + " text,  "
            + COLUMN_DATA_REG + " datetime,  "
            + COLUMN_EST_REG + " text   "
            + ");";

    @Override
    public String getCreateTable()
    {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db)
    {
        try
        {
            // "if not exists" lets this run on every start without failing when the table already
            // exists.
            db.execSQL(CREATE_TABLE);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoAcaoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoAcaoDAO", "drop", e);
        }
    }


    /**
     * Remove todas as acoes.
     *
     * @return true - sucesso, false - erro
     */
    public Boolean deleteAllTipoAcao()
    {
        try
        {
            this.open(true);
            // A null where clause and null arguments make SQLite delete every row in the table.
            this.database.delete(this.TABLE_NAME, null, null);
            return true;
        }
        catch (SQLException s)
        {
            ExceptionManager.manageException("TipoAcaoDAO", "deleteAllTipoAcao", s);
        }
        catch (Exception e)
        {
            ExceptionManager.manageException("TipoAcaoDAO", "deleteAllTipoAcao", e);
        }
        finally
        {
            // Runs after the return true as well, so the connection is closed on success and on
            // error.
            this.close();
        }

        // Reached only when one of the catch blocks ran.
        return false;
    }

    /**
     * Busca uma acao, dada a sua abreviatura.
     *
     * @param _AbreviacaoAcao a abreviatura da acao
     * @return a acao encontrada, ou null se nao encontrada
     */
    public TipoAcao getTipoAcaoByAbrev(String _AbreviacaoAcao)
    {

        TipoAcao _TipoAcao = null;
        Cursor _cursor = null;

        try
        {
            open(true);

            // The filter column is written literally and must be kept in step with
            // COLUMN_ABREV_TIPO_ACAO; the abbreviation is bound to the ? placeholder instead of
            // being pasted into the SQL.
            String _AcaoByAbrev = " Select " + COLUMN_CD_TIPO_ACAO + ","
                    + "                " + COLUMN_DCR_TIPO_ACAO + ","
                    + "                " + COLUMN_ABREV_TIPO_ACAO + ","
                    + "                " + COLUMN_DCR_TABELA + ","
                    + "                " + COLUMN_DATA_REG + ","
                    + "                " + COLUMN_EST_REG
                    + "                   from " + TABLE_NAME
                    + "               where abrev_tipo_acao = ? ";

            String _params[] = {_AbreviacaoAcao};

            _cursor = database.rawQuery(_AcaoByAbrev, _params);

            // A new cursor sits before the first row, so one moveToNext lands on the first match;
            // with no match it goes past the end.
            _cursor.moveToNext();

            // Only the first matching row is used; if several rows share the abbreviation, the
            // rest are ignored.
            if (!_cursor.isAfterLast())
            {
                _TipoAcao = new TipoAcao();

                _TipoAcao.setCdTipoAcao(_cursor.getInt(_cursor.getColumnIndex(COLUMN_CD_TIPO_ACAO)));
                _TipoAcao.setDcrTipoAcao(_cursor.getString(_cursor.getColumnIndex(COLUMN_DCR_TIPO_ACAO)));
                _TipoAcao.setAbrevTipoAcao(_cursor.getString(_cursor.getColumnIndex(COLUMN_ABREV_TIPO_ACAO)));
                _TipoAcao.setDcrTabela(_cursor.getString(_cursor.getColumnIndex(COLUMN_DCR_TABELA)));

                String sDataReg = _cursor.getString(_cursor.getColumnIndex(COLUMN_DATA_REG));
                // data_reg is stored as text and converted by UtilsDAO.parseDBStringToDate.
                Date dataReg = UtilsDAO.parseDBStringToDate(sDataReg);
                _TipoAcao.setDataReg(dataReg);

                _TipoAcao.setEstReg(_cursor.getString(_cursor.getColumnIndex(COLUMN_EST_REG)));

            }
        }
        catch (Exception e)
        {
            // If the error comes after the object was created, a partly filled TipoAcao is
            // returned; if it comes before, the result is null.
            ExceptionManager.manageException("TipoAcaoDAO", "getTipoAcaoByAbrev", e);
        }
        finally
        {
            // The cursor may still be null when open or rawQuery failed, hence the check before
            // closing it.
            if (_cursor != null)
            {
                _cursor.close();
            }

            this.close();
        }

        return _TipoAcao;

    }

}
