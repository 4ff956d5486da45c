/*
 * Stores geometry JSON for each workflow item edit in the local table GIS_WORKFLOW_GEOMETRIA,
 * which this DAO creates and drops itself. Insert and update write the child origin rows through
 * Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM only after the parent row is written, stamping each
 * origin with the parent id. The two getters attach the stored origin list to each geometry. Every
 * data method opens and closes the connection itself. Failures go to ExceptionManager and show up
 * as -1, an empty list, null or false.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowGeometriaDAO extends DAO implements ITable {

    private final String TAG = "WorkflowGeometriaDAO";
    /**
     * Uses static constants declared further down, which is valid because statics are initialized
     * before any instance field. AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
     */
    private final String CREATE_TABLE = " create table  if not exists "+ TABLE_NAME
            +" (" + COLUMN_CD_WORKFLOW_GEOMETRIA   + " integer primary key autoincrement"
            + ",  " + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " integer"
            + ",  " + COLUMN_GEOMETRIA_JSON          + " text "
            + " );";

    public static final String TABLE_NAME = "GIS_WORKFLOW_GEOMETRIA";
    public static final String COLUMN_CD_WORKFLOW_GEOMETRIA   = "cd_workflow_geometria";
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";
    public static final String COLUMN_GEOMETRIA_JSON          = "geometria_json";

    /**
     * Retorna o CREATE TABLE da tabela
     */
    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    /**
     * Retorna o nome da tabela
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Cria a tabela
     */
    @Override
    public void create(SQLiteDatabase db) {
        try {
            // "if not exists" makes repeated calls harmless when the table already exists.
            db.execSQL(CREATE_TABLE);

        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "create", e);
        } finally {
            // Keeps db as this DAO's connection even when the CREATE failed.
            this.database = db;
        }
    }

    /**
     * Elimina a tabela
     */
    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "drop", e);
        }
    }

    public long insertWorkflowGeometria(WorkflowGeometria workflowGeometria){
        ContentValues contentValues;
        // Stays -1 only when insertOrThrow or an earlier step throws, because insertOrThrow raises
        // an exception instead of returning -1.
        long id = -1;
        try {
            open(false);
            contentValues = new ContentValues();
            contentValues.put(COLUMN_CD_WORKFLOW_ITEM_EDICAO,    workflowGeometria.getCdWorkflowItemEdicao());
            contentValues.put(COLUMN_GEOMETRIA_JSON,   workflowGeometria.getGeometriaJson());
            id = database.insertOrThrow(TABLE_NAME, null, contentValues);
            if(id > -1){
                if(workflowGeometria.getWorkflowGeometriaOrigemList() != null){
                    for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        // Each origin is stamped with the new row id before it is inserted. For
                        // example, if the row gets id 7, every origin gets cdWorkflowGeometria 7.
                        workflowGeometriaOrigem.setCdWorkflowGeometria(id);
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.insertWorkflowGeometriaOrigem(workflowGeometriaOrigem);
                    }
                }
            }
        }catch (Exception ex){
            ExceptionManager.manageException(TAG, "insertWorkflowGeometria", ex);
        }finally {
            // If an origin insert throws after the parent row was written, the id is still set on
            // the object and returned.
            if(id > -1){
                workflowGeometria.setCdWorkflowGeometria(id);
            }
            close();
        }
        return id;
    }

    public List<WorkflowGeometria> getWorkflowGeometriaByCdWorkflowItemEdicao(long cdWorkflowItemEdicao){
        Cursor cursor   = null;
        List<WorkflowGeometria> workflowGeometriaList = new ArrayList<>();
        try{
            open(false);

            String condicao   = COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?";
            // The id is passed as text because selectionArgs accepts only strings.
            String[] condicaoArgs = {cdWorkflowItemEdicao + ""};
            cursor = database.query(
                    TABLE_NAME    // table
                    , null        // columns
                    , condicao    // selection
                    , condicaoArgs// selectionArgs
                    , null        // groupBy
                    , null        // having
                    , null);      // order by
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                long _cd_workflow_geometria = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA));
                // Runs one origin query per geometry row read.
                List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(_cd_workflow_geometria);

                WorkflowGeometria workflowGeometria = new WorkflowGeometria( _cd_workflow_geometria
                        , cursor.getLong  (cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO))
                        , cursor.getString(cursor.getColumnIndex(COLUMN_GEOMETRIA_JSON))
                        , workflowGeometriaOrigemList
                );
                workflowGeometriaList.add(workflowGeometria);
                cursor.moveToNext();
            }

        }catch (Exception ex){
            ExceptionManager.manageException(TAG, "getWorkflowGeometriaByCdWorkflowItemEdicao", ex);
        }finally {
            if(cursor != null){
                cursor.close();
            }
            close();
        }
        return workflowGeometriaList;
    }

    public WorkflowGeometria getWorkflowGeometria(long cdWorkflowGeometria){
        Cursor cursor   = null;
        WorkflowGeometria workflowGeometria = null;
        try{
            open(false);
            String condicao   = COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?";
            String[] condicaoArgs = {cdWorkflowGeometria + ""};
            cursor = database.query(
                    TABLE_NAME    // table
                    , null        // columns
                    , condicao    // selection
                    , condicaoArgs// selectionArgs
                    , null        // groupBy
                    , null        // having
                    , null);      // order by
            if(cursor != null){
                // With no matching row, moveToFirst fails and the getLong below throws. The catch
                // turns that into a null return.
                cursor.moveToFirst();
                workflowGeometria = new WorkflowGeometria( cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA))
                        , cursor.getLong  (cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO))
                        , cursor.getString(cursor.getColumnIndex(COLUMN_GEOMETRIA_JSON))
                        , Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(cdWorkflowGeometria)
                );
            }

        }catch (Exception ex){
            ExceptionManager.manageException(TAG, "getWorkflowGeometria", ex);
        }finally {
            if(cursor != null){
                cursor.close();
            }
            close();
        }
        return workflowGeometria;
    }

    public boolean deleteWorkflowGeometria(WorkflowGeometria workflowGeometria){
        String condicao          = "";
        String[] condicaoArgs    = null;
        int qtyRegsAffected = 0;
        try {
            condicao = COLUMN_CD_WORKFLOW_GEOMETRIA + " =  ?";
            condicaoArgs = new String[] {workflowGeometria.getCdWorkflowGeometria()+ ""};

            open(false);
            qtyRegsAffected = database.delete(TABLE_NAME, condicao, condicaoArgs);
            // Only the GIS_WORKFLOW_GEOMETRIA row is deleted. Zero rows deleted is turned into an
            // exception, so the method returns false.
            if(0 != qtyRegsAffected ){
                Log.d(TAG, "deleteWorkflowGeometria/ " + qtyRegsAffected + " row(s) deleted");
            }else{
                throw new Exception("Objeto não encontrado");
            }
        }catch (Exception ex){
            ExceptionManager.manageException(TAG, "deleteWorkflowGeometria", ex);
            return false;
        }finally {
            close();
        }
        return true;
    }

    /**
     * Only geometria_json is rewritten; cd_workflow_item_edicao keeps its stored value. Zero
     * matched rows raise an exception and give false. A listed origin list replaces the stored
     * one: each origin gets this geometry's id and is passed to insertWorkflowGeometriaOrigem. If
     * that throws after the update, the result is still true, because the row count is already
     * positive.
     */
    public boolean updateWorkflowGeometria(WorkflowGeometria workflowGeometria){
        ContentValues contentValues;
        String condicao       = "";
        String[] condicaoArgs = null;
        int qtyRegsAffected   = 0;
        try{
            open(false);
            contentValues = new ContentValues();
            contentValues.put(COLUMN_GEOMETRIA_JSON,  workflowGeometria.getGeometriaJson());
            condicao              = COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?";
            condicaoArgs          = new String [] {workflowGeometria.getCdWorkflowGeometria()+""};
            qtyRegsAffected = database.update(TABLE_NAME, contentValues, condicao, condicaoArgs);

            if(0 == qtyRegsAffected ){
                throw new Exception("Objeto não encontrado");
            }

            if(qtyRegsAffected > 0){
                if(workflowGeometria.getWorkflowGeometriaOrigemList() != null){
                    // Reuses condicaoArgs, so the old origins are deleted by the same geometry id
                    // that the update matched.
                    database.delete(WorkflowGeometriaOrigemDAO.TABLE_NAME, WorkflowGeometriaOrigemDAO.COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?", condicaoArgs);
                    for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        workflowGeometriaOrigem.setCdWorkflowGeometria(workflowGeometria.getCdWorkflowGeometria());
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.insertWorkflowGeometriaOrigem(workflowGeometriaOrigem);
                    }
                }
            }
        }catch (Exception ex){
            ExceptionManager.manageException(TAG, "updateWorkflowGeometria", ex);
        }finally {
            close();
        }
        return (qtyRegsAffected > 0);
    }
}
