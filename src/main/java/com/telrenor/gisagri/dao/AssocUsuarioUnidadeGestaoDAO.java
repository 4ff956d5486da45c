/*
 * Maps AssocUsuarioUnidadeGestao objects to the CFG_ASSOC_USUARIO_UNID_GESTAO table by filling in
 * the hooks of the generic DatabaseObject base. The hooks cover the column definitions, conversion
 * to ContentValues, rebuilding an object from a Cursor, and the values that identify a row.
 * getCreateTable defers to the base class. The key hooks name the user and unit columns, not the
 * autoincrement id, and return values in the same order.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.AssocUsuarioUnidadeGestao;

import java.util.ArrayList;
import java.util.List;

public class AssocUsuarioUnidadeGestaoDAO extends DatabaseObject<AssocUsuarioUnidadeGestao> implements ITable {

    // region Atributos

    public String COLUMN_CD_USUARIO_UNIDADE_GESTAO = "cd_usuario_unidade_gestao";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";

    //endregion


    @Override
    public String getTableName() {
        return "CFG_ASSOC_USUARIO_UNID_GESTAO";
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
        return COLUMN_CD_USUARIO_UNIDADE_GESTAO + " integer primary key autoincrement,  " +
                COLUMN_CD_USUARIO + " integer, " +
                COLUMN_CD_UNIDADE_GESTAO + " integer ";
    }

    @Override
    protected ContentValues getContentValues(AssocUsuarioUnidadeGestao obj) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_USUARIO, obj.getCdUsuario());
        values.put(COLUMN_CD_UNIDADE_GESTAO, obj.getCdUnidadeGestao());

        return values;
    }

    @Override
    protected AssocUsuarioUnidadeGestao getFromCursor(Cursor cursor) {

        // Arguments follow the constructor's order: row id, user code, then unit code.
        return new AssocUsuarioUnidadeGestao(

                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO_UNIDADE_GESTAO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO))

        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // This order must match getPrimaryKeysValues, which returns the user code first and the
        // unit code second.
        return new ArrayList<String>() {{
            add(COLUMN_CD_USUARIO);
            add(COLUMN_CD_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(AssocUsuarioUnidadeGestao obj) {
        // For user 12 and unit 4 this returns {"12", "4"}.
        return new String[]{String.valueOf(obj.getCdUsuario()), String.valueOf(obj.getCdUnidadeGestao())};
    }

    //endregion
}
