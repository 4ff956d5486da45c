/*
 * Stores links in GIS_WORKFLOW_PROCESSO_MAPA, each tying a process key to a map id and carrying a
 * filter string. Lookups select by process key, either directly or through an inner join with
 * WorkflowMapaDAO's table that can be narrowed to map ids starting with a management unit code
 * followed by '_'. Two write paths replace links wholesale. associateWorkflowProcessosMapa deletes
 * one map's links and inserts one per selected process, while insertUpdateRelWorkflowProcessoMapa
 * empties the table and inserts one link per JSON element. Each row-level method opens and closes
 * the inherited connection itself, so every delete and insert commits on its own and a failure
 * partway keeps the earlier steps.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowProcesso;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessoMapa;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowProcessoMapaDAO extends DAO implements ITable {
    private final String TAG = "WorkflowProcessoMapaDAO";
    public final String TABLE_NAME = "GIS_WORKFLOW_PROCESSO_MAPA";

    public final String COLUMN_CD_WORKFLOW_PROCESSO_MAPA = "cd_workflow_proc_mapa";
    /**
     * Declared integer, but written from getIdWorkflowMapa and read back with getString. The join
     * compares it with WorkflowMapaDAO's id column.
     */
    public final String COLUMN_ID_WORKFLOW_MAPA = "id_workflow_mapa";
    public final String COLUMN_PROCESS_KEY = "process_key";
    public final String COLUMN_FILTER = "filter";

    /**
     * "if not exists" lets create run again on an existing database. Autoincrement assigns the key
     * whenever an insert leaves cd_workflow_proc_mapa out.
     */
    private final String CREATE_TABLE = " create table "
            + " if not exists "
            + TABLE_NAME + " ("
            + COLUMN_CD_WORKFLOW_PROCESSO_MAPA
            + " integer primary key autoincrement, "
            + " "
            + COLUMN_ID_WORKFLOW_MAPA
            + " integer, "
            + " "
            + COLUMN_PROCESS_KEY
            + " text, "
            + " "
            + COLUMN_FILTER
            + " text "
            + " );";

    /**
     * Keeps the passed database in the inherited field in finally, so it is stored even when the
     * DDL throws.
     */
    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(getCreateTable());
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "create", e);
        } finally {
            this.database = database;
        }
    }

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Works on the passed database only and leaves the inherited field unchanged.
     */
    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "drop", e);
        }
    }

    /**
     * Plain filter on process_key with no join, so links whose map id has no row in
     * WorkflowMapaDAO's table are still returned. The result is empty when nothing matches, and
     * partial if reading fails midway.
     */
    public List<WorkflowProcessoMapa> getWorkflowProcessoMapaByProcessKey(String processKey) {


        List<WorkflowProcessoMapa> workflowProcessoMapaList = new LinkedList<>();
        Cursor cursor = null;

        try {
            open(false);

            String[] args = {processKey};
            String where = COLUMN_PROCESS_KEY + " = ?";

            cursor = database.query(TABLE_NAME, null, where, args, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Constructor order is key, process key, map id, filter, which is not the column
                // declaration order.
                WorkflowProcessoMapa workflowProcessoMapa =
                        new WorkflowProcessoMapa(
                                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_PROCESSO_MAPA)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_FILTER)));

                workflowProcessoMapaList.add(workflowProcessoMapa);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getWorkflowProcessoMapaByProcessKey", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return workflowProcessoMapaList;
    }

    /**
     * The inner join drops links whose map id has no matching row in WorkflowMapaDAO's table. A
     * cd_unidade_gestao of 0 or less skips the prefix filter, so every joined link for the key is
     * returned.
     */
    public List<WorkflowProcessoMapa> getWorkflowProcessoMapaByProcessKey(String processKey, long cd_unidade_gestao) {


        List<WorkflowProcessoMapa> workflowProcessoMapaList = new LinkedList<>();
        Cursor cursor = null;

        try {
            open(false);

            String[] args = {processKey};

            // Columns are qualified with this table's name so each selected value comes from this
            // table while the joined table is also in scope.
            String query =
                    " Select " +
                            TABLE_NAME + "." + COLUMN_CD_WORKFLOW_PROCESSO_MAPA + ",                " +
                            TABLE_NAME + "." + COLUMN_ID_WORKFLOW_MAPA + ",                " +
                            TABLE_NAME + "." + COLUMN_PROCESS_KEY + ",                " +
                            TABLE_NAME + "." + COLUMN_FILTER + "                   " +
                            "from " + TABLE_NAME + "           " +
                            "inner join " + WorkflowMapaDAO.TABLE_NAME + "               " +
                            "on (" + WorkflowMapaDAO.TABLE_NAME + "." + WorkflowMapaDAO.COLUMN_ID_WORKFLOW_MAPA + "                    " +
                            "= " + TABLE_NAME + "." + COLUMN_ID_WORKFLOW_MAPA + ")                " +
                            "where " + TABLE_NAME + "." + COLUMN_PROCESS_KEY + " = ? ";

            // The prefix filter applies only for a positive value. The '_' is escaped, so 12 gives
            // ids that start with "12_", such as "12_5", and not "125_5".
            if (cd_unidade_gestao > 0L) {
                // The long is concatenated into the SQL rather than bound, so args keeps exactly
                // one value for the single '?'. In Java "\\_" yields \_ in the SQL, which escape
                // '\' makes a literal underscore.
                query = query +
                        " and " + WorkflowMapaDAO.TABLE_NAME + "." + WorkflowMapaDAO.COLUMN_ID_WORKFLOW_MAPA +
                        " like '" + cd_unidade_gestao + "\\_%' escape '\\' ";
            }

            cursor = database.rawQuery(query, args);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                WorkflowProcessoMapa workflowProcessoMapa =
                        new WorkflowProcessoMapa(
                                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_PROCESSO_MAPA)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_FILTER)));

                workflowProcessoMapaList.add(workflowProcessoMapa);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getWorkflowProcessoMapaByProcessKey", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return workflowProcessoMapaList;
    }

    /**
     * The key is sent only when positive. A value of 0 lets SQLite assign one, for example 7,
     * which is returned and written back into the object. A positive key that already exists makes
     * insertOrThrow throw, and the method then returns -1.
     */
    public long insertWorkflowProcessoMapa(WorkflowProcessoMapa workflowProcessoMapa) {
        ContentValues values;
        long id = -1L;
        try {
            values = new ContentValues();
            if (workflowProcessoMapa.getCdWorkflowProcMapa() > 0L) {
                values.put(COLUMN_CD_WORKFLOW_PROCESSO_MAPA, workflowProcessoMapa.getCdWorkflowProcMapa());
            }
            values.put(COLUMN_PROCESS_KEY, workflowProcessoMapa.getProcessKey());
            values.put(COLUMN_ID_WORKFLOW_MAPA, workflowProcessoMapa.getIdWorkflowMapa());
            values.put(COLUMN_FILTER, workflowProcessoMapa.getFilter());

            open(false);
            database.beginTransaction();
            id = database.insertOrThrow(TABLE_NAME, null, values);
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "insertWorkflowProcessoMapa", ex);
            // finally still runs after this return, so the transaction ends without being marked
            // successful and the insert is rolled back.
            return id;
        } finally {
            if (id > -1L) {
                // Only a successful insert changes the object, so after a failure the object keeps
                // its previous key.
                workflowProcessoMapa.setCdWorkflowProcMapa(id);
            }
            database.endTransaction();
            close();
        }
        return id;
    }

    /**
     * Deletes by primary key. A key that matches no row is turned into an exception so the method
     * returns false instead of true.
     */
    public boolean deleteWorkflowProcessoMapa(WorkflowProcessoMapa workflowProcessoMapa) {
        boolean result = true;
        try {

            String where = COLUMN_CD_WORKFLOW_PROCESSO_MAPA + " = ?";
            String[] arg = {"" + workflowProcessoMapa.getCdWorkflowProcMapa()};
            open(false);
            database.beginTransaction();

            int affectedRows = database.delete(TABLE_NAME, where, arg);
            if (affectedRows == 0) {
                throw new Exception("Objeto n\ufffdo encontrado");
            }
            database.setTransactionSuccessful();


        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "deleteWorkflowProcessoMapa", ex);
            return false;
        } finally {
            database.endTransaction();
            close();
        }
        return result;
    }

    /**
     * Unlike deleteWorkflowProcessoMapa, removing zero rows still counts as success and returns
     * true.
     */
    public boolean deleteWorkflowProcessoMapaByIdWorkflowMapa(String idWorkflowMapa) {
        boolean result = true;
        try {

            String where = COLUMN_ID_WORKFLOW_MAPA + " = ?";
            String[] arg = {"" + idWorkflowMapa};
            open(false);
            database.beginTransaction();

            database.delete(TABLE_NAME, where, arg);
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "deleteWorkflowProcessoMapa", ex);
            return false;
        } finally {
            database.endTransaction();
            close();
        }
        return result;
    }

    /**
     * A null map id does nothing. Otherwise the map's existing links are deleted first, and then
     * one link is inserted per process using that process's key and filter. An empty list
     * therefore leaves the map with no links. The results of the individual inserts are ignored.
     */
    public void associateWorkflowProcessosMapa(String idWorkflowMapaSelecionado, List<WorkflowProcesso> listaWorkflowProcessoSelecionado) {
        if (idWorkflowMapaSelecionado != null) {
            deleteWorkflowProcessoMapaByIdWorkflowMapa(idWorkflowMapaSelecionado);

            for (WorkflowProcesso workflowProcesso : listaWorkflowProcessoSelecionado) {
                WorkflowProcessoMapa novoWorkflowProcessoMapa =
                        new WorkflowProcessoMapa(workflowProcesso.getProcessKey(), idWorkflowMapaSelecionado, workflowProcesso.getFilter());
                insertWorkflowProcessoMapa(novoWorkflowProcessoMapa);
            }
        }
    }

    /**
     * A null array leaves the table untouched. Any other array, even an empty one, first empties
     * the table. Each element needs PROCESS_KEY, ID_WORKFLOW_MAPA_GERADO and MAP_FILTER, because
     * JSONObject.getString throws when a key is missing. That stops the loop with the earlier
     * links kept, so in a three-element array whose second element lacks MAP_FILTER only the first
     * link remains.
     */
    public void insertUpdateRelWorkflowProcessoMapa(JSONArray list) {
        if (list != null) {
            try {

                // The boolean result is not checked, so the inserts run even if this delete
                // failed.
                deleteAll();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject relProcessoMapa = list.getJSONObject(i);

                    String processKey = relProcessoMapa.getString("PROCESS_KEY");
                    String mapID = relProcessoMapa.getString("ID_WORKFLOW_MAPA_GERADO");
                    String mapFilter = relProcessoMapa.getString("MAP_FILTER");

                    insertWorkflowProcessoMapa(new WorkflowProcessoMapa(processKey, mapID, mapFilter));
                }

            } catch (Exception e) {
                ExceptionManager.manageException("RelMapaCubosDAO", "insertUpdateRelCuboMapa", e);
            }
        }
    }

    /**
     * Removes all rows with no transaction. It returns true on success and false after any
     * exception, and close runs in finally on both paths.
     */
    public Boolean deleteAll() {
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException e) {
            ExceptionManager.manageException("RelMapaCubosDAO", "deleteAllRelCuboMapa", e);
        } catch (Exception e) {
            ExceptionManager.manageException("RelMapaCubosDAO", "deleteAllRelCuboMapa", e);
        } finally {
            close();
        }
        return false;
    }

    /**
     * Reports whether any link exists for the process key. count(1) yields one row holding the
     * number of matches, and errors report false.
     */
    public boolean checkHasMapAssociation(String processID) {
        String sql = String.format("select count(1) as result from %s where %s = ?", TABLE_NAME, COLUMN_PROCESS_KEY);

        Cursor cursor = null;
        try {
            open(true);
            cursor = database.rawQuery(sql, new String[]{processID});
            // Guards against a cursor with no rows before column 0 is read.
            if (cursor == null || cursor.isAfterLast()) return false;
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "checkProcessoMapaAssociation", ex);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Same count check as checkHasMapAssociation, but the process key and the map id must both
     * match on the same row.
     */
    public boolean checkProcessoMapaAssociation(String processID, String processMap) {
        String sql = String.format("select count(1) as result from %s where %s = ? and %s = ?", TABLE_NAME, COLUMN_PROCESS_KEY, COLUMN_ID_WORKFLOW_MAPA);

        Cursor cursor = null;
        try {
            open(true);
            cursor = database.rawQuery(sql, new String[]{processID, processMap});
            if (cursor == null || cursor.isAfterLast()) return false;
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "checkProcessoMapaAssociation", ex);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

}
