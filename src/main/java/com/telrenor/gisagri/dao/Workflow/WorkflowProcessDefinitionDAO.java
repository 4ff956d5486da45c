/*
 * Reads workflow process definitions from a separate database file and joins each one with the
 * workflow maps linked to it. open attaches that file, found through
 * PreferenceManager.getWorkflowDbPath, passing the table name as the second argument, and close
 * detaches the same name before closing the inherited connection, so every query has to sit
 * between these two calls. For each definition row, links from the process-map table are fetched
 * by the definition id and each link's maps are looked up through WorkflowMapaDAO, flattened into
 * one list. create and drop do nothing, so this class never builds or removes the table it reads.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessoMapa;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WorkflowProcessDefinitionDAO extends DAO implements ITable {

    private final String TAG = "WorkflowProcessDefinitionDAO";
    public static final String TABLE_NAME = "processDefinition";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_ID = "id";


    public WorkflowProcessDefinitionDAO() {
    }

    @Override
    public void create(SQLiteDatabase pDataBase) {

    }

    @Override
    public void drop(SQLiteDatabase pDataBase) {
    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Static so the path can be read without an instance; it is resolved on each open, so a
     * changed preference takes effect on the next query.
     */
    public static String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }


    @Override
    public void open(boolean pPRAGMA_FK) {
        super.open(pPRAGMA_FK);

        attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    @Override
    public void close() {
        detachDb(TABLE_NAME);
        super.close();
    }

    /**
     * Returns the definition whose id column equals pId, or null if none matches or the query
     * fails. If several rows matched, each pass overwrites e, so the last one is returned; its map
     * list is built from pId and is the same on every pass.
     */
    public WorkflowProcessDefinition getProcessDefinitionById(String pId) {
        WorkflowProcessDefinition e = null;
        Cursor c = null;

        try {
            open(false);

            String[] whereValues = new String[]{pId};

            String whereClauseString = COLUMN_ID + " = ?";


            c = database.query(TABLE_NAME, null, whereClauseString, whereValues,
                    null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                List<WorkflowProcessoMapa> workflowProcessoMapaList = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(pId);
                List<WorkflowMapa> workflowMapaList = new LinkedList<>();
                for (WorkflowProcessoMapa workflowProcessoMapa : workflowProcessoMapaList) {
                    List<WorkflowMapa> temp = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapa.getIdWorkflowMapa());
                    workflowMapaList.addAll(temp);
                }
                e = new WorkflowProcessDefinition(pId, c.getString(c
                        .getColumnIndex(COLUMN_KEY)), c.getString(c
                        .getColumnIndex(COLUMN_DESCRIPTION)), c.getString(c
                        .getColumnIndex(COLUMN_NAME)), c.getLong(c
                        .getColumnIndex(COLUMN_VERSION)), workflowMapaList);
                c.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("WorkflowProcessDefinitionDAO",
                    "getProcessDefinitionById", ex
            );

        } finally {

            if (c != null)
                c.close();

            close();
        }

        return e;

    }

    /**
     * Returns all definitions ordered by name, each with its own map list looked up by that row's
     * id; a failure part way through returns the definitions gathered so far.
     */
    public List<WorkflowProcessDefinition> getProcessDefinitionForList() {
        List<WorkflowProcessDefinition> list = new ArrayList<>();
        Cursor c = null;

        try {
            open(false);

            String order_by = COLUMN_NAME;

            c = database.query(TABLE_NAME, null, null, null,
                    null, null, order_by);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each definition costs one link query plus one map query per link, each made
                // through its own DAO call.
                List<WorkflowProcessoMapa> workflowProcessoMapaList = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(c.getString(c.getColumnIndex(COLUMN_ID)));
                List<WorkflowMapa> workflowMapaList = new LinkedList<>();
                for (WorkflowProcessoMapa workflowProcessoMapa : workflowProcessoMapaList) {
                    List<WorkflowMapa> temp = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapa.getIdWorkflowMapa());
                    workflowMapaList.addAll(temp);
                }
                WorkflowProcessDefinition workflowProcessDefinition = new WorkflowProcessDefinition(c.getString(c.getColumnIndex(COLUMN_ID)), c.getString(c
                        .getColumnIndex(COLUMN_KEY)), c.getString(c
                        .getColumnIndex(COLUMN_DESCRIPTION)), c.getString(c
                        .getColumnIndex(COLUMN_NAME)), c.getLong(c
                        .getColumnIndex(COLUMN_VERSION)), workflowMapaList);
                list.add(workflowProcessDefinition);
                c.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException("WorkflowProcessDefinitionDAO",
                    "getProcessDefinitionById", e
            );

        } finally {

            if (c != null)
                c.close();

            close();
        }

        return list;

    }

}
