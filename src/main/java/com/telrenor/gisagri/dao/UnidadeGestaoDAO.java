/*
 * Maps management units (code and description) to the CFG_UNIDADE_GESTAO table through the generic
 * DatabaseObject base. The subclass supplies columns, table name, ContentValues, cursor reading
 * and primary key, and the base provides the shared CRUD calls such as insertOrUpdateIfExists,
 * listAll and get. On top of that it stores units together with their user links, and lists a
 * user's units either through the user link table alone or joined with the group link table. It
 * also returns unit codes for the logged user and a group, and builds a comma-separated code list
 * for the current client. The join queries open the connection themselves and close it in finally.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.AssocUsuarioUnidadeGestao;
import com.telrenor.gisagri.models.UnidadeGestao;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Database holds the shared table objects (the user link and group link tables) that the queries
 * below join against.
 */
public class UnidadeGestaoDAO extends DatabaseObject<UnidadeGestao> implements ITable
{

    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";

    public String COLUMN_DCR_UNIDADE_GESTAO = "dcr_unidade_gestao";

    @Override
    protected String getColumnsAndTypes()
    {
        // Column definitions the base class puts into its create statement.
        return COLUMN_CD_UNIDADE_GESTAO + " integer primary key, "
            + COLUMN_DCR_UNIDADE_GESTAO + " text";
    }

    @Override
    public String getTableName()
    {
        return "CFG_UNIDADE_GESTAO";
    }

    @Override
    public String getCreateTable()
    {
        return super.getCreateTable();
    }

    @Override
    protected ContentValues getContentValues(UnidadeGestao obj)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_UNIDADE_GESTAO, obj.getCdUnidadeGestao());
        values.put(COLUMN_DCR_UNIDADE_GESTAO, obj.getDcrUnidadeGestao());
        return values;
    }

    @Override
    protected UnidadeGestao getFromCursor(Cursor cursor)
    {
        // Reads by column name, so any query that feeds this method must return columns named
        // cd_unidade_gestao and dcr_unidade_gestao.
        return new UnidadeGestao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO)),
                cursor.getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_GESTAO)));
    }

    @Override
    protected List<String> getPrimaryKeys()
    {
        // The key list has a single entry, and getPrimaryKeysValues must return its values in the
        // same order.
        return new ArrayList<String>()
        {{
                add(COLUMN_CD_UNIDADE_GESTAO);
            }};
    }

    @Override
    protected String[] getPrimaryKeysValues(UnidadeGestao obj)
    {
        return new String[]{String.valueOf(obj.getCdUnidadeGestao())};
    }

    /**
     * Upserts the units first, then one user link per unit; only the result of the link upsert is
     * returned, the result of the unit upsert is not used.
     */
    public boolean insertAndAssociate(List<UnidadeGestao> listUnidadeGestao, long cdUsuario)
    {
        insertOrUpdateIfExists(listUnidadeGestao);

        List<AssocUsuarioUnidadeGestao> listAssocUsuarioUnidadeGestao = new ArrayList<>();

        for (UnidadeGestao unidadeGestao : listUnidadeGestao)
        {
            // Each link pairs the given user code with one unit code, e.g. user 5 with units 2 and
            // 3 gives links (5,2) and (5,3).
            listAssocUsuarioUnidadeGestao.add(new AssocUsuarioUnidadeGestao(cdUsuario, unidadeGestao.getCdUnidadeGestao()));
        }
        return Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.insertOrUpdateIfExists(listAssocUsuarioUnidadeGestao);
    }

    public List<UnidadeGestao> getListByCdUsuario(long cdUsuario)
    {
        List<UnidadeGestao> listUnidadeGestao = new ArrayList<>();

        // Reads only the link table, filtered by user code, then loads each unit by its key below,
        // one query per link.
        List<AssocUsuarioUnidadeGestao> listAssocUsuarioUnidadeGestao = Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.listAll
                (
                        Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + "=?",
                        new String[]{String.valueOf(cdUsuario)}
                );

        for (AssocUsuarioUnidadeGestao obj : listAssocUsuarioUnidadeGestao)
        {
            listUnidadeGestao.add(get(new String[]{String.valueOf(obj.getCdUnidadeGestao())}));
        }

        return listUnidadeGestao;
    }

    public List<UnidadeGestao> getListByCdUsuarioAndCdGrupo(long cdUsuario, long cdGrupo)
    {
        List<UnidadeGestao> listUnidadeGestao = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            this.open(true);

            String[] params = new String[]{
                    String.valueOf(cdUsuario),
                    String.valueOf(cdGrupo)
            };

            // Inner joins keep only units linked to both the user and the group; a unit that
            // matches more than one link row appears once per matching pair.
            String query = "select " + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO) + ", " + getConcactenatedField(COLUMN_DCR_UNIDADE_GESTAO)
                    + " from " + getTableName()

                    + " inner join " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName()
                    + " on "
                    + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                    + " = "
                    + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO)

                    + " inner join " + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName()
                    + " on "
                    + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                    + " = "
                    + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO)

                    + " where "
                    + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO) + " = ?"
                    + " and "
                    + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO) + " = ?"
                    ;


            // The parameters bind in placeholder order: user code first, group code second.
            cursor = this.database.rawQuery(query, params);

            // On an empty result isAfterLast is true right away, so the list stays empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                listUnidadeGestao.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.manageException(this.getClass().getName(), "getListByCdUsuarioAndCdGrupo", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            this.close();
        }

        return listUnidadeGestao;
    }

    public int[] getCds(long cdGrupo)
    {
        // A group code of zero or below returns an empty array without opening the database.
        if (cdGrupo <= 0)
        {
            return new int[0];
        }
        int[] ids = null;

        Cursor cursor = null;
        try
        {
            this.open(true);

            // The user is always the logged user, so this needs an active login; a missing user
            // ends in the catch with ids still null.
            String[] params = new String[]{
                    String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario()),
                    String.valueOf(cdGrupo)
            };

            String query = "select " + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                    + " from " + getTableName()

                    + " inner join " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName()
                    + " on "
                    + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                    + " = "
                    + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO)

                    + " inner join " + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName()
                    + " on "
                    + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                    + " = "
                    + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO)

                    + " where "
                    + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO) + " = ?"
                    + " and "
                    + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO) + " = ?"
                    ;

            cursor = this.database.rawQuery(query, params);
            // The array is sized to the row count and filled by cursor position, e.g. three rows
            // fill indexes 0, 1 and 2.
            ids = new int[cursor.getCount()];

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                ids[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO));
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.manageException(this.getClass().getName(), "getListByCdUsuarioAndCdGrupo", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            this.close();
        }

        return ids;
    }

    /**
     * Yields null when not multiclient, when no sync center is set, or when the user has no units
     * in the current client; otherwise it yields codes joined by commas, e.g. units 4, 7 and 9
     * give "4,7,9".
     */
    public String getCurrentUGSqlFilter()
    {
        String ugsList = null;

        if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter())
        {
            // The current client code is passed as the group code for the join.
            List<UnidadeGestao> ugs = getListByCdUsuarioAndCdGrupo(GISagriApplication.getLoggedUser().getCdUsuario(), PreferenceManager.getInstance().getCurrentClientCode());
            for (UnidadeGestao ug : ugs)
            {
                if (ugsList == null)
                {
                    ugsList = ug.getCdUnidadeGestao() + "";
                } else
                {
                    ugsList += "," + ug.getCdUnidadeGestao();
                }
            }
        }

        return ugsList;
    }
}
