/*
 * Reads the property name and value rows that belong to one process definition from a table that
 * is not created here but reached through a separate workflow database file. The path comes from
 * PreferenceManager.getWorkflowDbPath. open attaches that file through attachDbToReadyOnly and
 * close detaches it. The single query opens, reads every matching row into a list and closes in a
 * finally block. Errors go to ExceptionManager, and the caller gets whatever rows were read before
 * the failure.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinitionDetail;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowProcessDefinitionDetailDao extends DAO implements ITable {

    private final String TAG = "WorkflowProcessDefinitionDetailDAO";

    /**
     * Not final, and passed to both attachDbToReadyOnly and detachDb as well as to the query, so
     * changing it changes all three together.
     */
    public String TABLE_NAME = "processDefinitionDetail";

    public String COLUMN_ID = "id";
    public String COLUMN_PROCESS_ID = "idProcessDefinition";
    public String COLUMN_NAME = "propertyName";
    public String COLUMN_VALUE = "propertyValue";

    /**
     * No DDL, and create and drop below do nothing, so the query depends on the table already
     * existing in the attached workflow database.
     */
    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public void create(SQLiteDatabase database) {

    }

    @Override
    public void drop(SQLiteDatabase database) {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    @Override
    public void open(boolean fk) {
        // The base connection must be open before the workflow file can be attached to it.
        super.open(fk);
        attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    @Override
    public void close() {
        // Detaches while the connection is still open, which is the reverse of the order used in
        // open.
        detachDb(TABLE_NAME);
        super.close();
    }

    /**
     * processId is bound as a string parameter. A process with no rows gives an empty list, never
     * null, and an error partway through returns the rows read so far.
     */
    public List<WorkflowProcessDefinitionDetail> getProcessDefinitionDetailByProcessId(String processId) {

        List<WorkflowProcessDefinitionDetail> workflowProcessDefinitionDetailList = new ArrayList<>();
        Cursor cursor = null;

        try {
            open(false);

            String[] args = {processId};
            String where = COLUMN_PROCESS_ID + " = ?";

            cursor = database.query(TABLE_NAME, null, where, args, null, null, null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                WorkflowProcessDefinitionDetail workflowProcessRequiredAction =
                        new WorkflowProcessDefinitionDetail(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));

                workflowProcessDefinitionDetailList.add(workflowProcessRequiredAction);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getProcessDefinitionDetailByProcessId", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs in finally so the workflow file is detached even when the query throws.
            close();
        }
        return workflowProcessDefinitionDetailList;
    }
}
