/*
 * Looks up which data select belongs to a form field, using the formDataSource table in the
 * attached workflow database. getFormData calls this lookup: an empty result marks a fixed list,
 * and any other value is used to load the dynamic options.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowFormDataSource;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

public class WorkflowFormDataSourceDAO extends DAO implements ITable {

    public static String TABLE_NAME = "formDataSource";
    public static String COLUMN_ID_FORM_DATA_SELECT = "idFormDataSelect";
    public static String COLUMN_ID_FORM_DATA = "idFormData";
    public static String COLUMN_URL = "url";

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public void create(SQLiteDatabase db) {

    }

    @Override
    public void drop(SQLiteDatabase db) {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    public WorkflowFormDataSource get(){
        return null;
    }

    /**
     * Returns the idFormDataSelect of the first matching row only. If no row matches, or an
     * exception is caught, it returns "". For example, field 12 with no formDataSource row gives
     * "".
     */
    public String getIdFormDataSelectByIdFormData(int idFormData){
        Cursor cursor = null;
        String result = "";
        try {
            String sql = String.format("select "+ COLUMN_ID_FORM_DATA_SELECT +" from "+ TABLE_NAME +" where "+ COLUMN_ID_FORM_DATA +" = ?");
            open(true);
            // The attach needs the connection opened just above, and the same alias is detached
            // before close() in finally.
            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB" );
            cursor = database.rawQuery(sql, new String[]{String.valueOf(idFormData)});
            if(cursor!=null && cursor.getCount() > 0){
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_ID_FORM_DATA_SELECT));
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "getIdFormDataSelectByIdFormData", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            detachDb("FormDataDB");
            close();
        }
        return result;
    }
}
