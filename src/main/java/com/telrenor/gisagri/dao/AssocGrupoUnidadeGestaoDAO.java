/*
 * Maps AssocGrupoUnidadeGestao objects to the GIS_ASSOC_GRUPO_UNIDADE_GESTAO table by filling in
 * the hooks of the generic DatabaseObject base. The hooks cover the column definitions, conversion
 * to ContentValues, rebuilding an object from a Cursor, and the values that identify a row.
 * getCreateTable defers to the base class. The key hooks name the group and unit columns, not the
 * autoincrement id, and return values in the same order.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.AssocGrupoUnidadeGestao;

import java.util.ArrayList;
import java.util.List;

public class AssocGrupoUnidadeGestaoDAO extends DatabaseObject<AssocGrupoUnidadeGestao> implements ITable {

    // region Atributos

    public String COLUMN_CD_GRUPO_UNIDADE_GESTAO = "cd_grupo_unidade_gestao";
    public String COLUMN_CD_GRUPO = "cd_grupo";
    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";

    //endregion


    @Override
    public String getTableName() {
        return "GIS_ASSOC_GRUPO_UNIDADE_GESTAO";
    }

    @Override
    public String getCreateTable() {

        return super.getCreateTable();
    }

    //region Overrides
    @Override
    protected String getColumnsAndTypes() {

        // The autoincrement id is declared here but left out of getContentValues, so SQLite
        // assigns it.
        return COLUMN_CD_GRUPO_UNIDADE_GESTAO + " integer primary key autoincrement,  " +
                COLUMN_CD_GRUPO + " integer, " +
                COLUMN_CD_UNIDADE_GESTAO + " integer ";
    }

    @Override
    protected ContentValues getContentValues(AssocGrupoUnidadeGestao obj) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_GRUPO, obj.getCdGrupo());
        values.put(COLUMN_CD_UNIDADE_GESTAO, obj.getCdUnidadeGestao());

        return values;
    }

    @Override
    protected AssocGrupoUnidadeGestao getFromCursor(Cursor cursor) {

        // Arguments follow the constructor's order: row id, group code, then unit code.
        return new AssocGrupoUnidadeGestao(

                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO_UNIDADE_GESTAO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO))

        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // This order must match getPrimaryKeysValues, which returns the group code first and the
        // unit code second.
        return new ArrayList<String>() {{
            add(COLUMN_CD_GRUPO);
            add(COLUMN_CD_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(AssocGrupoUnidadeGestao obj) {
        // For group 3 and unit 7 this returns {"3", "7"}.
        return new String[]{String.valueOf(obj.getCdGrupo()), String.valueOf(obj.getCdUnidadeGestao())};
    }

    //endregion
}
