/*
 * Records in a local SQLite table which runtime map codes each user is linked to, with every query
 * scoped to the user from GISagriApplication.getLoggedUser. The JSON overload of
 * insertUpdateRelRuntimeUsuario removes the logged user's links, then reinserts one per array
 * element through the single-code overload. That overload asks checkRelExists first, so this path
 * links a code at most once per user. Rows of other users are touched only by deleteAll and drop.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONException;

public class RelMapaUsuarioDAO extends DAO implements ITable{

    public String TABLE_NAME = "GIS_REL_RUNTIME_USUARIO";
    public String CD_REL_RUNTIME_USUARIO   = "cd_rel_runtime_usuario";
    public String COLUMN_CD_MAPA_RUNTIME    = "cd_mapa_runtime";
    public String COLUMN_CD_USUARIO     = "cd_usuario";
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +
                    CD_REL_RUNTIME_USUARIO + " integer primary key,  " +
                    COLUMN_CD_MAPA_RUNTIME + " text,  " +
                    COLUMN_CD_USUARIO   + " integer" +
                    ");";


    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db){
        try {
            db.execSQL(CREATE_TABLE);
        }
        catch(Exception e){
            ExceptionManager.manageException("RelMapaUsuarioDAO","create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db){
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch(Exception e){
            ExceptionManager.manageException("RelMapaUsuarioDAO","drop", e);
        }
    }



    /**
     * True only if a row pairs cdMapaRuntime with the logged user's code. A reported exception
     * also yields false, so a failed lookup reads as absent.
     */
    public Boolean checkRelExists(String cdMapaRuntime) {
        Cursor cursor = null;
        try {
            this.open(true);
            String[] whereArgs = {cdMapaRuntime, GISagriApplication.getLoggedUser().getCdUsuario() + ""};
            String query = "select 1 from GIS_REL_RUNTIME_USUARIO where cd_mapa_runtime = ? and cd_usuario = ?";
            cursor = this.database.rawQuery(query, whereArgs);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaUsuarioDAO", "checkRelExists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return false;
    }

    /**
     * Returns true without writing when the link already exists. checkRelExists opens and closes
     * the connection on its own, so the connection is opened again before the insert. result stays
     * -1 if the insert throws, which gives false.
     */
    public Boolean insertUpdateRelRuntimeUsuario(String cdMapaRuntime) {
        ContentValues values = new ContentValues();
        long result = -1;

        values.put(COLUMN_CD_MAPA_RUNTIME, cdMapaRuntime);
        values.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());
        this.open(true);
        try {
            if (checkRelExists(cdMapaRuntime)) {
                return true;
            } else {
                this.open(true);
                result = this.database.insertOrThrow(TABLE_NAME, null, values);
                this.close();
            }
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","insertUpdateRelRuntimeUsuario", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","insertUpdateRelRuntimeUsuario", e);
        }
        this.close();
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean removeRelRuntimeUsuarioByLoggedUser() {
        try {
            this.open(true);
            // Returns true even when the user had no rows; false comes only from a reported
            // exception.
            this.database.delete(TABLE_NAME, "cd_usuario = ?",new String[]{GISagriApplication.getLoggedUser().getCdUsuario() + ""});
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","removeRelRuntimeUsuarioByLoggedUser", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","removeRelRuntimeUsuarioByLoggedUser", e);
        } finally {
            this.close();
        }
        return false;
    }

    /**
     * Removes only the logged user's link to this map's runtime code; other users' links to the
     * same map stay.
     */
    public Boolean removeRelRuntimeUsuarioByLoggedUserForMap(Map m) {
        try {
            this.open(true);
            this.database.delete(TABLE_NAME, "cd_usuario = ? and cd_mapa_runtime = ?",new String[]{GISagriApplication.getLoggedUser().getCdUsuario() + "",m.getCdMapaRuntime()+""});
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","removeRelRuntimeUsuarioByLoggedUserForMap", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaUsuarioDAO","removeRelRuntimeUsuarioByLoggedUserForMap", e);
        } finally {
            this.close();
        }
        return false;
    }

    /**
     * Replaces the logged user's link set with the codes in the array. Inserts run only if the
     * removal reported success, so a failed removal keeps the old links. Because the old rows are
     * already gone, checkRelExists skips only repeats within the array: ["A", "B", "A"] yields
     * rows A and B. A JSON error stops the loop and keeps only the earlier codes.
     */
    public void insertUpdateRelRuntimeUsuario(JSONArray jsonArr) {
        try {
            if(jsonArr != null){
                if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.removeRelRuntimeUsuarioByLoggedUser()) {
                    String cdMapaRuntime;
                    for (int i = 0; i < jsonArr.length(); i++) {
                        cdMapaRuntime = jsonArr.getJSONObject(i).getString("CD_RUNTIME_MAPA_GERADO");
                        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cdMapaRuntime);
                    }
                }
            }
        } catch (JSONException e) {
            ExceptionManager.manageException("BaseSync","parseInfoRelCubosMapa", e);
        } catch (Exception e) {
            ExceptionManager.manageException("BaseSync","parseInfoRelCubosMapa", e);
        }
    }


    /**
     * Clears the links of every user, unlike the removal methods above, which are scoped to the
     * logged user.
     */
    public void deleteAll(){
        try {
            this.open(false);
            this.database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(),"deleteAll", e);
        } finally {
            this.close();
        }
    }
}
