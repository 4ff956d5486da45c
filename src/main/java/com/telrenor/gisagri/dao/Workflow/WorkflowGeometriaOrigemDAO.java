/*
 * Keeps, in a local SQLite table, the origin geometry records that belong to a workflow geometry,
 * and converts them between rows and WorkflowGeometriaOrigem objects. create and drop take a
 * database handle from the caller. Each data method calls the inherited open(false), runs one
 * statement and calls close() in a finally block. Failures are handed to ExceptionManager and come
 * back as plain results instead of exceptions: -1 from insert, null from the single lookup, false
 * from delete and update, and a list holding whatever rows were read before the error from the
 * list lookup.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowGeometriaOrigemDAO extends DAO implements ITable {

    private final String TAG = WorkflowGeometriaOrigemDAO.class.getSimpleName();
    public static final String TABLE_NAME = "GIS_WORKFLOW_GEOMETRIA_ORIGEM";
    public static final String COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM = "cd_workflow_geometria_origem";
    public static final String COLUMN_CD_WORKFLOW_GEOMETRIA = "cd_workflow_geometria";
    public static final String COLUMN_CHAVE_GEOMETRIA = "chave_geometria";
    public static final String COLUMN_ORIGINAL_SIZE = "column_original_size";

    //columns type
    private static final String INTEGER = "integer";
    /**
     * The key column autoincrements, so inserts never supply it and the database assigns it.
     */
    private static final String INTEGER_PK = "integer primary key autoincrement";
    private static final String TEXT = "text";
    private static final String DOUBLE = "text";

    /**
     * The DDL uses "if not exists", so running create on a database that already has the table
     * leaves it and its rows as they are.
     */
    private final String CREATE_TABLE = " create table "
            + " if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM + " " + INTEGER_PK + ",  "
            + COLUMN_CD_WORKFLOW_GEOMETRIA + " " + INTEGER + ",  "
            + COLUMN_CHAVE_GEOMETRIA + " " + TEXT + ",  "
            + COLUMN_ORIGINAL_SIZE + " " + DOUBLE
            + "  );";

    @Override
    public String getCreateTable() {
        String table = CREATE_TABLE;
        return table;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            String createTable = getCreateTable();

            database.execSQL(createTable);

        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "create", ex);
        }finally{
            this.database = database;
        }
    }
    @Override
    public void drop(SQLiteDatabase database) {
        try{
            String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
            database.execSQL(sql);
        }catch (Exception ex){
            ExceptionManager.manageException(this.getClass().getName(), "drop", ex);
        }
    }

    /**
     * Returns the new row id, or -1 when open or the insert fails. The key column is left out of
     * the values, so SQLite generates it.
     */
    public long insertWorkflowGeometriaOrigem(WorkflowGeometriaOrigem workflowGeometriaOrigem){

        long idSpinner = -1;
        try {
            open(false);

            ContentValues cv = new ContentValues();

            cv.put(COLUMN_CD_WORKFLOW_GEOMETRIA, workflowGeometriaOrigem.getCdWorkflowGeometria());
            cv.put(COLUMN_CHAVE_GEOMETRIA, workflowGeometriaOrigem.getChaveGeometria());
            cv.put(COLUMN_ORIGINAL_SIZE, workflowGeometriaOrigem.getOriginalSize());

            // insertOrThrow raises an exception on failure instead of returning -1, so control
            // goes to the catch and idSpinner keeps its starting value.
            idSpinner = database.insertOrThrow(TABLE_NAME, null, cv);


        }catch (Exception ex){
            ExceptionManager.manageException("WorkflowGeometriaOrigemDAO", "insertWorkflowGeometriaOrigem", ex);
        }finally {
            // The generated key is written back to the model only on success. For example, if the
            // new row gets id 7, the object's cd becomes 7 and 7 is returned.
            if(idSpinner > -1 ){
                workflowGeometriaOrigem.setCdWorkflowGeometriaOrigem(idSpinner);
            }
            close();
            // Because the return is inside finally, the caller always gets a value, and any
            // exception raised while closing is dropped.
            return idSpinner;
        }
    }

    /**
     * Looks up one record by its own key. If no row matches, moveToFirst fails and the next
     * getLong throws. The catch reports this and the method returns null.
     */
    public WorkflowGeometriaOrigem getWorkflowGeometriaOrigem(long idWorkflowGeomOrigem){
        WorkflowGeometriaOrigem workflowGeometriaOrigem = null;
        Cursor cursor = null;

        try{
            open(false);

            String where = COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM +" = ?";
            String[] whereArgs = new String[] { idWorkflowGeomOrigem+"" };

            cursor = database.query(TABLE_NAME,null,where,whereArgs,null,null,null);


            if (cursor != null) {
                cursor.moveToFirst();

                long cdWorkflowGeomOrigem = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM));
                long cdWorkflowGeom = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA));
                String chaveGeometria = cursor.getString(cursor.getColumnIndex(COLUMN_CHAVE_GEOMETRIA));
                double originalSize = cursor.getDouble(cursor.getColumnIndex(COLUMN_ORIGINAL_SIZE));

                // The constructor takes the workflow geometry id first and the record's own key
                // second, which is the reverse of the order in which they are read above.
                workflowGeometriaOrigem = new WorkflowGeometriaOrigem(cdWorkflowGeom, cdWorkflowGeomOrigem, chaveGeometria, originalSize);
            }
        }catch (Exception ex){
            ExceptionManager.manageException("WorkflowGeometriaOrigemDAO", "getWorkflowGeometriaOrigem", ex);
        }finally {
            if (cursor != null)
                cursor.close();

            close();

            return workflowGeometriaOrigem;
        }
    }

    /**
     * Deletes by the object's own key. When no row matches, an exception is raised on purpose so
     * that the catch reports it and the method returns false.
     */
    public boolean deleteWorkflowGeometriaOrigem(WorkflowGeometriaOrigem workflowGeometrigOrigem){
        boolean success = true;
        int deleteCount = 0;
        try{
            String where = COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM+" =  ?";
            String[] whereArgs = new String[] { workflowGeometrigOrigem.getCdWorkflowGeometriaOrigem()+"" };
            open(false);
            deleteCount = database.delete(TABLE_NAME, where, whereArgs);
            if(deleteCount == 0){
                throw new Exception("Objeto n\ufffdo encontrado");
            }

            Log.d("WorkflowGeometriaOriDAO", "deleteWorkflowGeometriaOrigem/ "+deleteCount+" row(s) deleted");
        }catch (Exception ex){
            ExceptionManager.manageException("WorkflowGeometriaOrigemDAO", "deleteWorkflowGeometria",ex);
            success = false;
        } finally {
            close();
        }

        return success;
    }

    /**
     * Only the geometry key column is rewritten. The workflow geometry id and the original size in
     * the table stay unchanged, whatever the object holds.
     */
    public boolean updateWorkflowGeometria (WorkflowGeometriaOrigem workflowGeometriaOrigem){
        int saveCount = 0;

        try{
            open(false);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CHAVE_GEOMETRIA, workflowGeometriaOrigem.getChaveGeometria());

            String where = COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM+" = ?";
            String[] whereArgs = new String[] { workflowGeometriaOrigem.getCdWorkflowGeometriaOrigem()+"" };

            saveCount = database.update(TABLE_NAME, cv, where, whereArgs);

            // A zero count means no row has this key. The count also decides the result: true only
            // when at least one row was updated.
            if(saveCount == 0){
                throw new Exception("Objeto n\ufffdo encontrado");
            }
        }catch(Exception ex){
            ExceptionManager.manageException("WorkflowGeometriaOrigemDAO", "updateWorkflowGeometria", ex);
        }finally {
            close();
            // This return runs from inside finally, so on success it overrides the false at the
            // end of the method.
            if (saveCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every record that belongs to one workflow geometry. The list is empty when there
     * are no matches. If reading fails partway, the rows read so far are returned.
     */
    public List<WorkflowGeometriaOrigem> getWorkflowGeometriaOrigemByCdWorkflowGeometria(long cdWorkflowGeometria){

        List<WorkflowGeometriaOrigem> workflowGeometriaList = new ArrayList<WorkflowGeometriaOrigem>();
        Cursor cursor = null;
        try{
            open(false);

            String where = COLUMN_CD_WORKFLOW_GEOMETRIA+ " = ?";
            String[] whereArgs = new String[] { cdWorkflowGeometria+"" };

            cursor = database.query(TABLE_NAME,null,where,whereArgs,null,null,null);

            // On an empty result moveToFirst leaves the cursor past the end, so the loop body
            // never runs.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){

                long cdWorkflowGeom = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA));
                long cdWorkflowGeomOrigem = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM));
                String chaveGeometria = cursor.getString(cursor.getColumnIndex(COLUMN_CHAVE_GEOMETRIA));
                double originalSize = cursor.getDouble(cursor.getColumnIndex(COLUMN_ORIGINAL_SIZE));

                workflowGeometriaList.add(new WorkflowGeometriaOrigem(cdWorkflowGeom, cdWorkflowGeomOrigem, chaveGeometria, originalSize));
                cursor.moveToNext();
            }
        }catch(Exception ex){
            // The method name passed here for error reports differs from this method's own name.
            ExceptionManager.manageException("WorkflowGeometriaOrigemDAO", "getWorkflowGeometriaByCdWorkflowItemEdicao", ex);
        }finally {
            if(cursor != null){
                cursor.close();
            }
            close();
            return workflowGeometriaList;
        }
    }
}
