/*
 * Persists users in a SQLite table keyed by an integer user code, with login, stored password,
 * name and a management-unit code. Lookups by login ignore letter case through upper(), except
 * getUsuario, which matches the login exactly. Both single-user read methods build the Usuario
 * differently depending on the multiclient and sync-center settings. Saving first checks for an
 * existing login, then updates or inserts, and the password passes through
 * Seguranca.criptografaSenha before it is stored. Each data method opens the inherited database
 * and closes it in finally, so nested calls run as separate sessions.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.Seguranca;

import java.util.ArrayList;
import java.util.List;

public class UsuarioDAO extends DAO implements ITable {

    public String TABLE_NAME              = "SEG_USUARIO";
    public String COLUMN_CD_USUARIO       = "cd_usuario";
    public String COLUMN_DCR_LOGIN        = "dcr_login";
    public String COLUMN_SENHA            = "senha";
    public String COLUMN_NOME             = "nome";
    public String COLUMN_CD_UNIDADE_GESTAO= "cdUnidadeGestao";

    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_USUARIO + " integer primary key,  "
            + COLUMN_DCR_LOGIN  + " text,  "
            + COLUMN_SENHA      + " text,  "
            + COLUMN_NOME       + " text,  "
            + COLUMN_CD_UNIDADE_GESTAO       + " text "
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
    public void create(SQLiteDatabase database){
        try {
            database.execSQL(this.CREATE_TABLE);

        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase database)
    {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "drop", ex);
        }
    }

    public Boolean checkUsuarioExists(String dcrLogin)
    {
        if (dcrLogin == null)
            return false;

        try {

            open(true);

            // upper() on both sides makes the match ignore letter case, so "abc" finds a row
            // stored as "ABC".
            String selectQuery = "select 1 "
                    + " from " + TABLE_NAME
                    + " where upper(" + COLUMN_DCR_LOGIN + ") = upper(?) ";

            String[] params = new String[]{ dcrLogin };

            Cursor cursor = database.rawQuery(selectQuery, params);
            // The inner finally closes the cursor even on the early return; a null login has
            // already returned false without opening the database.
            try {
                if (cursor.getCount() > 0)
                    return true;
            } finally {
                cursor.close();
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "checkUsuarioExists", ex);
        } finally {
            close();
        }

        return false;
    }

    public Usuario getUsuarioByLogin(String dcrLogin) {

        Usuario usuario = null;

        Cursor cursor = null;

        try {

            open(true);

            String selectQuery = "select A.* from " + TABLE_NAME + " A " +
                    "WHERE upper(" + COLUMN_DCR_LOGIN + ") = upper(?)";

            String[] params = new String[]{dcrLogin};

            cursor = database.rawQuery(selectQuery, params);

            // One moveToNext followed by isAfterLast checks whether any row matched. Only the
            // first match is used, and null is returned when nothing matches or an exception is
            // handled.
            cursor.moveToNext();

            if (!cursor.isAfterLast()) {

                long cdUsuario = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                String login = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN));
                String senha = cursor.getString(cursor.getColumnIndex(COLUMN_SENHA));
                String nome = cursor.getString(cursor.getColumnIndex(COLUMN_NOME));
                long cdUnidadeGestao = 0;

                // In multiclient mode with a sync center, the unit code is not read and the
                // four-argument constructor is used; otherwise the unit code is read when the
                // column is present.
                if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
                    usuario = new Usuario(login,cdUsuario,nome,senha);
                }
                else {
                    int cdUnidadeIndex = cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO);
                    // getColumnIndex gives -1 for a column missing from the result, and in that
                    // case the unit code stays 0.
                    if (cdUnidadeIndex > -1)
                        cdUnidadeGestao = cursor.getLong(cdUnidadeIndex);

                    usuario = new Usuario(login, cdUsuario, nome, senha, cdUnidadeGestao);
                }

            }
        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "getUsuarioByLogin", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return usuario;
    }

    public Usuario getUsuario(String cdUsuario) {

        // Null or empty input returns null without touching the database.
        if (cdUsuario == null || cdUsuario.equals(""))
            return null;

        Usuario usuario = null;
        Cursor cursor = null;

        try {

            open(true);

            String selectQuery = "select A.* from " + TABLE_NAME + " A " +
                    "WHERE " + COLUMN_DCR_LOGIN + " = ?";

            String[] params = new String[]{cdUsuario};

            cursor = database.rawQuery(selectQuery, params);

            cursor.moveToNext();

            if (!cursor.isAfterLast()) {

                long cdUser = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                String login = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN));
                String senha = cursor.getString(cursor.getColumnIndex(COLUMN_SENHA));
                String nome = cursor.getString(cursor.getColumnIndex(COLUMN_NOME));
                long cdUnidadeGestao = 0;

                if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
                    usuario = new Usuario(login,cdUser,nome,senha);
                }
                else {
                    int cdUnidadeIndex = cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO);
                    if (cdUnidadeIndex > -1)
                        cdUnidadeGestao = cursor.getLong(cdUnidadeIndex);

                    usuario = new Usuario(login, cdUser, nome, senha, cdUnidadeGestao);
                }

            }
        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "getUsuario", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return usuario;
    }

    public Boolean insertUpdateUsuario(Usuario usuario)
    {

        ContentValues cv = new ContentValues();
        // usuario is dereferenced here, before the try, so a null argument throws to the caller.
        cv.put(COLUMN_CD_USUARIO, usuario.getCdUsuario());
        cv.put(COLUMN_DCR_LOGIN,  usuario.getLogin());
        // The password is stored in the form returned by Seguranca.criptografaSenha, and the get
        // methods read back that stored form.
        cv.put(COLUMN_SENHA,      Seguranca.criptografaSenha(usuario.getSenha()));
        cv.put(COLUMN_NOME,       usuario.getNome());
        cv.put(COLUMN_CD_UNIDADE_GESTAO, usuario.getCdUnidadeGestao());

        long result = -1L;


        try {

            // checkUsuarioExists runs and closes its own session, so the database is opened again
            // for the write.
            if (checkUsuarioExists(usuario.getLogin()))
            {
                open(true);
                String[] params = new String[]{usuario.getLogin()};
                // The update matches the login ignoring letter case and also rewrites the user
                // code from the object; update returns the number of rows changed, so any match
                // yields true.
                result = database.update(TABLE_NAME, cv, "upper(" + COLUMN_DCR_LOGIN + ") = upper(?)", params);
            }
            else
            {
                open(true);
                // insertOrThrow returns the row id, which equals the user code because that column
                // is the integer primary key. If an exception is handled, result stays -1 and
                // false comes back.
                result = database.insertOrThrow(TABLE_NAME, null, cv);
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("UsuarioDAO", "insertUpdateUsuario", ex);
        } finally {
            close();
        }
        return result > 0 ? true : false;
    }

    public List<Usuario> listAll() {

        Usuario usuario = null;
        List<Usuario> lista = null;
        try {

            // There is no catch here, so any exception reaches the caller after close runs; the
            // unit code column is not copied into the listed users.
            open(false);
            Cursor cursor = database.rawQuery(" SELECT * FROM " + TABLE_NAME, null);
            lista = new ArrayList<Usuario>();
            while (cursor.moveToNext()) {

                usuario = new Usuario();
                usuario.setCdUsuario(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                usuario.setLogin(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN)));
                usuario.setSenha(cursor.getString(cursor.getColumnIndex(COLUMN_SENHA)));
                usuario.setNome(cursor.getString(cursor.getColumnIndex(COLUMN_NOME)));

                lista.add(usuario);

            }

            cursor.close();

        } finally {
            close();
        }

        return lista;
    }
}
