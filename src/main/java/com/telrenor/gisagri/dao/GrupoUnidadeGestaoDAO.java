/*
 * Stores management-unit groups in the GIS_GRUPO_UNIDADE_GESTAO table and reads them back in three
 * ways: the groups saved in the offline preferences, the groups reachable from a user, and a
 * combined list. The combined list puts the preference groups first, with the current client code
 * at the top, followed by the user's other groups. Row mapping, the key columns and the upsert
 * calls come from DatabaseObject overrides. insertAndAssociate writes the groups, then each
 * group's units and the group–unit links in their own tables. Every read opens the database, walks
 * a cursor and closes both in finally, so on error the caller gets an empty or partial list.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telrenor.gisagri.models.AssocGrupoUnidadeGestao;
import com.telrenor.gisagri.models.GrupoUnidadeGestao;
import com.telrenor.gisagri.models.UnidadeGestao;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GrupoUnidadeGestaoDAO extends DatabaseObject<GrupoUnidadeGestao> implements ITable {

    /**
     * Column names for the code and the description; the row mappers, the key list and every
     * hand-built query take them from here.
     */
    public String COLUMN_CD_GRUPO_UNIDADE_GESTAO = "cd_grupo_unidade_gestao";
    public String COLUMN_DCR_GRUPO_UNIDADE_GESTAO = "dcr_grupo_unidade_gestao";

    @Override
    protected String getColumnsAndTypes() {
        // The integer code is the primary key, so upserts match rows on the group code alone.
        return COLUMN_CD_GRUPO_UNIDADE_GESTAO + " integer primary key, " +
                COLUMN_DCR_GRUPO_UNIDADE_GESTAO + " text ";
    }

    @Override
    public String getTableName() {
        return "GIS_GRUPO_UNIDADE_GESTAO";
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected ContentValues getContentValues(GrupoUnidadeGestao obj) {
        ContentValues values = new ContentValues();
        // Both ContentValues keys must match the column names in getColumnsAndTypes, or the write
        // targets a column that does not exist.
        values.put(COLUMN_CD_GRUPO_UNIDADE_GESTAO, obj.getCdGrupoUnidadeGestao());
        values.put(COLUMN_DCR_GRUPO_UNIDADE_GESTAO, obj.getDcrGrupoUnidadeGestao());
        return values;
    }

    @Override
    protected GrupoUnidadeGestao getFromCursor(Cursor cursor) {
        // Columns are looked up by name, so this mapper works for both SELECT * and the two-column
        // selects used below.
        return new GrupoUnidadeGestao(
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO_UNIDADE_GESTAO)),
                cursor.getString(cursor.getColumnIndex(COLUMN_DCR_GRUPO_UNIDADE_GESTAO))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // A single key column; its order must line up with the values returned by
        // getPrimaryKeysValues.
        return new ArrayList<String>() {{
            add(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(GrupoUnidadeGestao obj) {
        // The code is passed as a string because it becomes a selection argument matched against
        // the key column.
        return new String[]{String.valueOf(obj.getCdGrupoUnidadeGestao())};
    }

    /**
     * Upserts the groups first and writes nothing more if that fails; otherwise it upserts each
     * unit and one link row per group and unit. The result reflects only the group upsert, not the
     * unit or link writes.
     */
    public boolean insertAndAssociate(List<GrupoUnidadeGestao> listGrupo){
        boolean insert = insertOrUpdateIfExists(listGrupo);

        boolean retorno = false;
        if(insert) {
            retorno = true;
            for (GrupoUnidadeGestao grupo :
                    listGrupo) {
                for (UnidadeGestao ug :
                        grupo.getListUnidadeGestao()) {
                    // The unit row is written before its link row, so the link always refers to a
                    // unit that is stored.
                    Database.TABLE_CFG_UNIDADE_GESTAO.insertOrUpdateIfExists(ug);
                    AssocGrupoUnidadeGestao assoc = new AssocGrupoUnidadeGestao(grupo.getCdGrupoUnidadeGestao(), ug.getCdUnidadeGestao());
                    Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.insertOrUpdateIfExists(assoc);
                }
            }
        }

        return retorno;
    }

    public ArrayList<GrupoUnidadeGestao> getGrupoUnidadeGestaoByLoggedUser() {
        // Uses the code of the user currently logged in; the rest of the lookup is shared with
        // getGrupoUnidadeGestaoByUser.
        return getGrupoUnidadeGestaoByUser(GISagriApplication.getLoggedUser().getCdUsuario());
    }

    public List<GrupoUnidadeGestao> getGrupoUnidadeGestaoByPreferences() {
        // The preference values are joined straight into the SQL text, so each one is expected to
        // be a numeric group code.
        Set<String> grupos = PreferenceManager.getInstance().getOfflinePreferences();
        Cursor cursor = null;
        ArrayList<GrupoUnidadeGestao> retorno = new ArrayList<>();
        try {
            open(true);
            // For preferences {"2","5"} the join gives "... WHERE cd_grupo_unidade_gestao IN
            // (2,5)". No ORDER BY is applied, so rows come back in table order.
            String query = String.format("SELECT * FROM %s WHERE %s IN (%s)",
                    getTableName(),
                    COLUMN_CD_GRUPO_UNIDADE_GESTAO,
                    TextUtils.join(",", grupos));
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                retorno.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Any failure is logged and the rows read so far are returned.
            ExceptionManager.manageException(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return retorno;
    }

    public List<GrupoUnidadeGestao> getGrupoUnidadeGestaoOrdered() {
        // All inputs are read before the database is opened: the user code, the preference group
        // codes and the selected client code.
        final long cdUsuario = GISagriApplication.getLoggedUser().getCdUsuario();
        Cursor cursor = null;
        List<GrupoUnidadeGestao> retorno = new ArrayList<>();
        Set<String> grupos = PreferenceManager.getInstance().getOfflinePreferences();
        int selected = PreferenceManager.getInstance().getCurrentClientCode();
        try {
            open(true);

            /*
            Select:
            select cd_grupo_unidade_gestao, dcr_grupo_unidade_gestao
            from gis_grupo_unidade_gestao
            where cd_grupo_unidade_gestao in
            (1,2,3)
            order by dcr_grupo_unidade_gestao;
             */

            StringBuilder selectUnegraByPreferences = new StringBuilder();
            selectUnegraByPreferences.append("select ");
            selectUnegraByPreferences.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
            selectUnegraByPreferences.append(", ");
            selectUnegraByPreferences.append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
            selectUnegraByPreferences.append(" from ");
            selectUnegraByPreferences.append(getTableName());
            selectUnegraByPreferences.append(" where ");
            selectUnegraByPreferences.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
            selectUnegraByPreferences.append(" in (");
            // Each code is followed by ", ". For {3,1} this yields "in (3, 1, ", and the
            // deleteCharAt below removes the last comma to leave "in (3, 1 ".
            for (String grupo : grupos) {
                selectUnegraByPreferences.append(grupo);
                selectUnegraByPreferences.append(", ");
            }
            // only strip the trailing separator when one was appended
            if (!grupos.isEmpty()) {
                // When the set is empty nothing was appended, so lastIndexOf would find no comma;
                // the check keeps the text as "in (".
                selectUnegraByPreferences.deleteCharAt(selectUnegraByPreferences.lastIndexOf(","));
            }
            selectUnegraByPreferences.append(") order by ");
            selectUnegraByPreferences.append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);

            cursor = database.rawQuery(selectUnegraByPreferences.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                retorno.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
            // The first cursor is closed and nulled so that the finally block closes only the
            // second one.
            cursor.close();
            cursor = null;
            //move selected company to the top
            for (GrupoUnidadeGestao grupoUnidadeGestao :
                    retorno) {
                // For selected = 5 and a list [2, 5, 7], this loop leaves [5, 2, 7]. The list is
                // modified inside a for-each, which is safe only because the break right after
                // ends the iteration.
                if(grupoUnidadeGestao.getCdGrupoUnidadeGestao() == selected){
                    if(retorno.indexOf(grupoUnidadeGestao) != 0){
                        retorno.remove(grupoUnidadeGestao);
                        retorno.add(0, grupoUnidadeGestao);
                    }
                    break;
                }
            }

            /*
            select cd_grupo_unidade_gestao, dcr_grupo_unidade_gestao
            from gis_grupo_unidade_gestao
            where cd_grupo_unidade_gestao
            in (select cd_grupo
            from gis_assoc_grupo_unidade_gestao
            where cd_unidade_gestao in (select cd_unidade_gestao
                                        from cfg_assoc_usuario_unid_gestao
                                        where cd_usuario = ?))
            and cd_grupo_unidade_gestao not in (1,2,3)
            order by dcr_grupo_unidade_gestao;
             */
            StringBuilder selectUnegraByUserAndNotInPreferences = new StringBuilder();
            selectUnegraByUserAndNotInPreferences.append("select ");
            selectUnegraByUserAndNotInPreferences.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(", ");
            selectUnegraByUserAndNotInPreferences.append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(" from ");
            selectUnegraByUserAndNotInPreferences.append(getTableName());
            selectUnegraByUserAndNotInPreferences.append(" where ");
            selectUnegraByUserAndNotInPreferences.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(" in (select ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO);
            selectUnegraByUserAndNotInPreferences.append(" from ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName());
            selectUnegraByUserAndNotInPreferences.append(" where ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(" in (select ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(" from ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName());
            selectUnegraByUserAndNotInPreferences.append(" where ");
            selectUnegraByUserAndNotInPreferences.append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO);
            // The user code is bound as the single parameter. The "not in" list below holds the
            // same preference codes, so groups already listed above are not added a second time.
            selectUnegraByUserAndNotInPreferences.append(" = ?)) and ");
            selectUnegraByUserAndNotInPreferences.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
            selectUnegraByUserAndNotInPreferences.append(" not in (");
            for (String grupo : grupos) {
                selectUnegraByUserAndNotInPreferences.append(grupo);
                selectUnegraByUserAndNotInPreferences.append(", ");
            }
            // The same empty-set guard as in the first query.
            if (!grupos.isEmpty()) {
                selectUnegraByUserAndNotInPreferences.deleteCharAt(selectUnegraByUserAndNotInPreferences.lastIndexOf(","));
            }
            selectUnegraByUserAndNotInPreferences.append(") order by ");
            selectUnegraByUserAndNotInPreferences.append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);

            // Rows are appended after the preference groups, so the preference groups stay first
            // and each part is sorted by description on its own.
            cursor = database.rawQuery(selectUnegraByUserAndNotInPreferences.toString(), new String[]{ String.valueOf(cdUsuario) });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                retorno.add(getFromCursor(cursor));
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return retorno;
    }

    public ArrayList<GrupoUnidadeGestao> getGrupoUnidadeGestaoByUser(long cdUsuario) {
        Cursor cursor = null;
        ArrayList<GrupoUnidadeGestao> retorno = new ArrayList<>();
        try {
            open();
            // Works inward: from the user's code, take the unit codes in the user–unit link table,
            // then the group codes linked to those units, then the group rows. The result is
            // ordered by description.
            cursor = database.rawQuery("select " + COLUMN_CD_GRUPO_UNIDADE_GESTAO + ", " +
                    COLUMN_DCR_GRUPO_UNIDADE_GESTAO + " from " + getTableName() +
                    " where " + COLUMN_CD_GRUPO_UNIDADE_GESTAO + " in (select " +
                    Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO + " from " +
                    Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName() + " where " +
                    Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO +
                    " in (select " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO +
                    " from " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName() + " where " +
                    Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + " = ?))" +
                    " ORDER BY " + COLUMN_DCR_GRUPO_UNIDADE_GESTAO, new String[]{String.valueOf(cdUsuario)});

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                retorno.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return retorno;
    }
}
