/*
 * Stores links between report codes (cd_relatorio) and runtime map codes in a local SQLite table,
 * and answers whether the logged-in user can reach a runtime map tied to a report. Rows arrive as
 * a JSON array that replaces the whole table, one insert per element. The two hasRelMapaCubo
 * overloads join this table with the runtime map, user-link, cube and workflow map tables reached
 * through Database. Each method opens the inherited connection itself and closes it in finally.
 * Database errors go to ExceptionManager instead of being thrown.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.Workflow.WorkflowMapaDAO;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelMapaCubosDAO extends DAO implements ITable{

    public String TABLE_NAME = "GIS_REL_CUBO_MAPA";
    public String COLUMN_CD_REL_CUBO_MAPA   = "cd_rel_cubo_mapa";
    public String COLUMN_CD_MAPA_RUNTIME    = "cd_mapa_runtime";
    public String COLUMN_CD_RELATORIO     = "cd_relatorio";
    /**
     * The ids autoincrement, so a successful insert yields a row id of 1 or more. cd_mapa_runtime
     * is text, which lets it hold codes built as 'WKF_' plus a workflow id, as hasRelMapaCubo
     * compares them.
     */
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +
                    COLUMN_CD_REL_CUBO_MAPA   + " integer primary key autoincrement,  " +
                    COLUMN_CD_MAPA_RUNTIME + " text,  " +
                    COLUMN_CD_RELATORIO + " integer  " +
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
            ExceptionManager.manageException("RelMapaCubosDAO","create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db){
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch(Exception e){
            ExceptionManager.manageException("RelMapaCubosDAO","drop", e);
        }
    }

    public Boolean insertRelCuboMapa(String cdMapaRuntime, long cdRelatorio) {
        ContentValues values = new ContentValues();
        long result = -1;

        values.put(COLUMN_CD_RELATORIO, cdRelatorio);
        values.put(COLUMN_CD_MAPA_RUNTIME, cdMapaRuntime);

        try {

            this.open(true);
            // insertOrThrow returns the new row id or throws. A throw is caught below and leaves
            // result at -1, so true means a row was written.
            result = this.database.insertOrThrow(TABLE_NAME, null, values);

        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelMapaCubosDAO","insertRelCuboMapa", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaCubosDAO","insertRelCuboMapa", e);
        } finally {
            this.close();
        }

        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean deleteAllRelCuboMapa() {
        try {
            this.open(true);
            this.database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelMapaCubosDAO","deleteAllRelCuboMapa", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaCubosDAO","deleteAllRelCuboMapa", e);
        } finally {
            this.close();
        }
        return false;
    }

    /**
     * Rebuilds the table from a server list: all rows are deleted first, then one row is inserted
     * per element from CD_RELATORIO and CD_RUNTIME_MAPA_GERADO. Each insert opens and closes its
     * own connection, with no enclosing transaction. A missing key makes the JSON getter throw,
     * which ends the loop, so the table keeps only the earlier elements. A null array leaves the
     * table untouched.
     */
    public void insertUpdateRelCuboMapa(JSONArray jsonArr){
        if (jsonArr != null) {
            try {
                Database.TABLE_GIS_REL_CUBO_MAPA.deleteAllRelCuboMapa();
                JSONObject cuboJSON;
                int cdRelatorio;
                String  cdMapaRuntime;
                for (int i = 0; i < jsonArr.length(); i++) {
                    cuboJSON = jsonArr.getJSONObject(i);
                    cdRelatorio = cuboJSON.getInt("CD_RELATORIO");
                    cdMapaRuntime = cuboJSON.getString("CD_RUNTIME_MAPA_GERADO");
                    Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(cdMapaRuntime, cdRelatorio);
                }
            } catch (Exception e) {
                ExceptionManager.manageException("RelMapaCubosDAO", "insertUpdateRelCuboMapa", e);
            }
        }
    }

    /**
     * True when any runtime map row matches either branch. In the first, its code is linked to
     * this report here and to the logged user in the user-link table. In the second, its code
     * equals 'WKF_' followed by any workflow map id, which ignores both report and user. Example:
     * report 12 and user 5 bind {"12", "5"}, and one matching row is enough.
     */
    public boolean hasRelMapaCubo(int cd_relatorio) {
        boolean hasCuboMapGraf = false;
        // logged user id
        String cdLogUsuario = String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario());
        String[] whereArgs = { cd_relatorio + "", cdLogUsuario };
        // Every subquery uses this class's cd_mapa_runtime column name, so the runtime map and
        // user-link tables are expected to name their column the same way.
        String queryHasRels = "SELECT 1 " +
                "FROM " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME + " " +
                "WHERE " + this.COLUMN_CD_MAPA_RUNTIME +
                " IN (" +
                "SELECT " + this.COLUMN_CD_MAPA_RUNTIME + " " +
                "FROM " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME + " " +
                "WHERE " + this.COLUMN_CD_MAPA_RUNTIME +
                " IN (" +
                "SELECT " + this.COLUMN_CD_MAPA_RUNTIME + " " +
                "FROM " + this.TABLE_NAME + " " +
                "WHERE " + this.COLUMN_CD_RELATORIO + " =? " +
                ")" +
                " AND " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + "=?" +
                ") OR " + COLUMN_CD_MAPA_RUNTIME + " IN " +
                "( " +
                "SELECT  " +
                "'WKF_' || " + WorkflowMapaDAO.COLUMN_ID_WORKFLOW_MAPA + " " +
                "from " + WorkflowMapaDAO.TABLE_NAME +
                ")";

        Cursor relCuboMapaCursor = null;
        int queryCountResult = 0;
        try {
            this.open(false);
            relCuboMapaCursor = this.database.rawQuery(queryHasRels, whereArgs); //results
            // Only the row count matters; the selected constant is never read.
            queryCountResult = relCuboMapaCursor.getCount();
            if (queryCountResult > 0) {
                hasCuboMapGraf = true;
            }
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(),"hasRelMapaCubo", e);
        } finally {
            this.close();
            if (relCuboMapaCursor != null) relCuboMapaCursor.close();
        }
        return hasCuboMapGraf;
    }

    /**
     * The same test, reached through a cube's physical name. Cube rows with that dcr_nome_fisico
     * give report codes, those give runtime map codes from this table, and those count only if
     * they are linked to the logged user and present in the runtime map table. Unlike the int
     * overload, there is no workflow branch.
     */
    public boolean hasRelMapaCubo(String dcrNomeFisico) {
        boolean hasCuboMapGraf = false;
        // logged user id
        String cdLogUsuario = String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario());
        String[] whereArgs = { dcrNomeFisico, cdLogUsuario };
        String queryHasRels = "SELECT 1 " +
                "FROM " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME + " " +
                "WHERE " + this.COLUMN_CD_MAPA_RUNTIME +
                " IN (" +
                "SELECT " + this.COLUMN_CD_MAPA_RUNTIME + " " +
                "FROM " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME + " " +
                "WHERE " + this.COLUMN_CD_MAPA_RUNTIME +
                " IN (" +
                "SELECT " + this.COLUMN_CD_MAPA_RUNTIME + " " +
                "FROM " + this.TABLE_NAME + " " +
                "WHERE " + COLUMN_CD_RELATORIO +
                " IN (" +
                "SELECT " + COLUMN_CD_RELATORIO + " " +
                "FROM " + Database.TABLE_GIS_CUBO.TABLE_NAME + " " +
                "WHERE " + Database.TABLE_GIS_CUBO.COLUMN_DCR_NOME_FISICO + "=?" +
                "))" +
                " AND " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + "=?" +
                ");";

        Cursor relCuboMapaCursor = null;
        int queryCountResult = 0;
        try {
            this.open(false);
            relCuboMapaCursor = this.database.rawQuery(queryHasRels, whereArgs); //results
            queryCountResult = relCuboMapaCursor.getCount();
            if (queryCountResult > 0) {
                hasCuboMapGraf = true;
            }
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(),"hasRelMapaCubo", e);
        } finally {
            this.close();
            if (relCuboMapaCursor != null) relCuboMapaCursor.close();
        }
        return hasCuboMapGraf;
    }


    /**
     * Deletes every row like deleteAllRelCuboMapa, but opens with false and returns nothing.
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
