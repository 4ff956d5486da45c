/*
 * Keeps a local record of which runtime map codes each user has downloaded. The table has an
 * integer id, a text map code and an integer user code. The methods that work on one user take the
 * code of the user returned by GISagriApplication.getLoggedUser(), so a user must be logged in
 * before they run. Each data method opens the connection with the inherited open(true), works
 * through the inherited database field and closes the connection before it returns. Errors are
 * passed to ExceptionManager and become a false or zero result instead of being thrown.
 * insertUpdateDownRuntimeUsuario uses checkDownExists to choose between an update and an insert.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

public class DownMapaUsuarioDAO extends DAO implements ITable {

    public static final String TABLE_NAME = "GIS_DOWN_RUNTIME_USUARIO";
    public static final String COLUMN_CD_USUARIO = "cd_usuario";
    public static final String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
    public static final String CD_DOWN_RUNTIME_USUARIO = "cd_down_runtime_usuario";

    /**
     * The id column is an integer primary key, so SQLite assigns its value when an insert leaves
     * it out, as insertUpdateDownRuntimeUsuario does.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + CD_DOWN_RUNTIME_USUARIO + " integer primary key, "
            + COLUMN_CD_MAPA_RUNTIME + " text, "
            + COLUMN_CD_USUARIO + " integer"
            + ");";

    public DownMapaUsuarioDAO() {
    }

    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "drop", ex);
        }
    }

    /**
     * Returns true only when a row matches both the given map code and the logged user; no match
     * and any caught exception both give false. The user code is appended to an empty string
     * because rawQuery binds only string arguments.
     */
    public Boolean checkDownExists(String cdMapaRuntime) {
        Cursor cursor = null;
        try {
            open(true);
            String sql = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ? and " + COLUMN_CD_USUARIO + " = ?";
            String[] selectionArgs = new String[]{cdMapaRuntime, GISagriApplication.getLoggedUser().getCdUsuario() + ""};
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "checkDownExists", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return false;
    }

    /**
     * Counts the rows for this map code across all users, since the select 1 query returns one row
     * per match; gives 0 when nothing matches and when an exception is caught.
     */
    public int checkCountExists(String cdMapaRuntime) {
        Cursor cursor = null;
        try {
            open(true);
            String sql = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ?";
            String[] selectionArgs = new String[]{cdMapaRuntime};
            cursor = database.rawQuery(sql, selectionArgs);
            return cursor.getCount();
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "checkDownExists", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return 0;
    }

    public Boolean insertUpdateDownRuntimeUsuario(String cdMapaRuntime) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_MAPA_RUNTIME, cdMapaRuntime);
        cv.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());

        long rowId = -1;

        open(true);
        try {
            // checkDownExists calls close() in its finally block, so each branch calls open(true)
            // again before it writes.
            if (checkDownExists(cdMapaRuntime)) {
                open(true);
                // update returns the number of rows changed, so one matching row gives 1 and a
                // true result. The upper-cased column name still matches because SQLite column
                // names are case-insensitive.
                rowId = database.update(TABLE_NAME, cv, COLUMN_CD_MAPA_RUNTIME.toUpperCase() + " = ? and " + COLUMN_CD_USUARIO + " = ?", new String[]{cdMapaRuntime, GISagriApplication.getLoggedUser().getCdUsuario() + ""});
                close();
            } else {
                open(true);
                // insertOrThrow returns the new row id, which starts at 1 in an empty table, so a
                // successful insert also yields a value above 0; a failed insert throws
                // SQLException and leaves rowId at -1.
                rowId = database.insertOrThrow(TABLE_NAME, null, cv);
                close();
            }
        } catch (SQLException sqle) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "insertUpdateRelRuntimeUsuario", sqle);
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "insertUpdateRelRuntimeUsuario", ex);
        }
        close();

        // rowId stays -1 when a write threw, and an update that matched nothing gives 0, so both
        // cases return false.
        return rowId > 0 ? true : false;
    }

    /**
     * Deletes every download row of the logged user. Returns true once the delete has run, even if
     * it removed no rows, and false only when an exception was caught.
     */
    public Boolean removeDownRuntimeUsuarioByLoggedUser() {
        try {
            open(true);
            database.delete(TABLE_NAME, COLUMN_CD_USUARIO + " = ?", new String[]{GISagriApplication.getLoggedUser().getCdUsuario() + ""});
            return true;
        } catch (SQLException sqle) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "removeDownRuntimeUsuarioByLoggedUser", sqle);
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "removeDownRuntimeUsuarioByLoggedUser", ex);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Empties the table for all users, because a null where clause makes delete remove every row.
     */
    public Boolean deleteAll() {
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException sqle) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "deleteAll", sqle);
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "deleteAll", ex);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Works like removeDownRuntimeUsuarioByLoggedUser but only for one map code, which is turned
     * into a string by prefixing it with an empty string.
     */
    public Boolean removeDownRuntimeUsuarioByLoggedUserForMap(String mapId) {
        try {
            open(true);
            database.delete(TABLE_NAME, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_MAPA_RUNTIME + " = ?", new String[]{GISagriApplication.getLoggedUser().getCdUsuario() + "",""+mapId});
            return true;
        } catch (SQLException sqle) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "removeDownRuntimeUsuarioByLoggedUserForMap", sqle);
        } catch (Exception ex) {
            ExceptionManager.manageException(DownMapaUsuarioDAO.class.getSimpleName(), "removeDownRuntimeUsuarioByLoggedUserForMap", ex);
        } finally {
            close();
        }

        return false;
    }
}
