/*
 * Reads workflow form field definitions from a separate database file, attached read-only under
 * the alias FormDataDB at the path held in PreferenceManager. getFormData turns each formData row
 * for a process key into a WorkflowFormData. For each field it can attach stored answers, load
 * name/value properties from formDataDetail, and, for select2 or enum types, resolve a data source
 * and option list through other DAOs. getIdQuestion collects the ids of 'anexo' fields. Both
 * public queries open and attach first, then detach and close in finally, while hasChildren relies
 * on an already open connection.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkflowFormDataDAO extends DAO implements ITable {

    public static String TABLE_NAME = "formData";
    public static String COLUMN_ID = "id";
    public static String COLUMN_PROCESS_DEFINITION_KEY = "processDefinitionKey";
    public static String COLUMN_FIELD = "field";
    public static String COLUMN_TYPE = "type";
    public static String COLUMN_LABEL = "label";
    /**
     * propertyCount gates the detail query in getFormData: only a value above zero makes it read
     * formDataDetail for that field.
     */
    public static String COLUMN_PROPERY_COUNT = "propertyCount";

    /**
     * The table lives in the attached file, so this DAO returns no DDL and its create and drop do
     * nothing.
     */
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

    /**
     * The path is read on every call, so a changed preference takes effect at the next attach.
     */
    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Loads answers by default, for the item edit code given.
     */
    public List<WorkflowFormData> getFormData(String idProcessoWorkflow, long cdWorkflowItemEdicao){
        return getFormData(idProcessoWorkflow, cdWorkflowItemEdicao, true);
    }

    public List<WorkflowFormData> getFormData(String idProcessoWorkflow, long cdWorkflowItemEdicao, boolean pegarRespotas){
        Cursor cursor = null, cursorChild = null;
        List<WorkflowFormData> lista = new ArrayList<>();

        try {
            // The attach runs on the connection opened here, and the alias FormDataDB must match
            // both the FROM prefix below and the detach in finally.
            open(true);
            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB" );

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT " + COLUMN_ID + ", \n");
            sql.append(COLUMN_FIELD + ", \n");
            sql.append(COLUMN_TYPE + ", \n");
            sql.append(COLUMN_PROCESS_DEFINITION_KEY + ", \n");
            sql.append(COLUMN_LABEL + ", \n");
            sql.append(COLUMN_PROPERY_COUNT + " \n");
            sql.append("FROM FormDataDB." + TABLE_NAME + " \n");
            sql.append("WHERE \n");
            sql.append(COLUMN_PROCESS_DEFINITION_KEY + " = ? \n");

            cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(idProcessoWorkflow)});
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                WorkflowFormData obj = new WorkflowFormData();
                obj.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                obj.setProcessDefinitionKey(cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_DEFINITION_KEY)));
                obj.setField(cursor.getString(cursor.getColumnIndex(COLUMN_FIELD)));
                obj.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
                obj.setLabel(cursor.getString(cursor.getColumnIndex(COLUMN_LABEL)));
                obj.setPropertyCount(cursor.getInt(cursor.getColumnIndex(COLUMN_PROPERY_COUNT)));

                if(pegarRespotas){
                    // Answers are matched by the field name together with the item edit code, not
                    // by the row id.
                    obj.setListaResposta(Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(obj.getField(), cdWorkflowItemEdicao));
                }

                if(obj.getPropertyCount() > 0){
                    sql.delete(0, sql.length());
                    sql.append("SELECT " + WorkflowFormDataDetailDAO.COLUMN_PROPERTY_NAME + ", \n");
                    sql.append(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE + " \n");
                    // No FormDataDB prefix here: SQLite resolves an unqualified table name by
                    // searching main first and then the attached databases.
                    sql.append("FROM " + WorkflowFormDataDetailDAO.TABLE_NAME + " \n");
                    sql.append("WHERE \n");
                    sql.append(WorkflowFormDataDetailDAO.COLUMN_ID_FORM_DATA + " = " + obj.getId() + " \n");

                    cursorChild = database.rawQuery(sql.toString(), null);
                    cursorChild.moveToFirst();
                    HashMap<String, String> properties = new HashMap<>();
                    while (!cursorChild.isAfterLast()){
                        // A property name repeated in several rows keeps the value of the last row
                        // read.
                        properties.put(cursorChild.getString(cursorChild.getColumnIndex(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_NAME)), cursorChild.getString(cursorChild.getColumnIndex(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE)));
                        cursorChild.moveToNext();
                    }
                    obj.setProperties(properties);
                    if(cursorChild!=null){
                        cursorChild.close();
                    }
                }

                // A null type throws here, which ends the whole loop through the catch below.
                if(obj.getType().equals("component/phoenix/select2") || obj.getType().equals("enum")){

                    String idFormDataSelect = Database.TABLE_WORKFLOW_DATA_SOURCE.getIdFormDataSelectByIdFormData(obj.getId());

                    // An empty string means no formDataSource row was found for this field id, so
                    // the list is treated as fixed.
                    if(idFormDataSelect.equals("")){
                        //EH FIXO
                        obj.setSelectAndHasChildren(false);
                    }else{
                        //EH DINAMICO
                        obj.setIdDataSource(idFormDataSelect);
                        obj.setSelect(Database.TABLE_WORKFLOW_DATA_SELECT.get(idFormDataSelect, obj.getId()));
                        // hasChildren opens nothing itself and queries through the connection this
                        // method opened.
                        obj.setSelectAndHasChildren(hasChildren(idFormDataSelect));
                    }
                }
                lista.add(obj);
                cursor.moveToNext();
            }

        }catch (Exception ex){
            ExceptionManager.manageException(getClass().getName(), "getFormData", ex);
        }finally {
            if(cursor!=null){
                cursor.close();
            }

            if(cursorChild!=null){
                cursorChild.close();
            }

            // The detach runs before close because it needs the connection that the attach used.
            detachDb("FormDataDB");
            close();
        }
        return lista;
    }

    /**
     *  Returns true if given DataSource has child DataSelects
     *
     * @param idFormDataSelect = values source table
     *
     * @return boolean
     */
    public boolean hasChildren(String idFormDataSelect) {
        Cursor cursor = null;
        boolean result = false;
        // Counts formDataDetail rows whose propertyValue equals the given id. For example, two
        // such rows give 2 > 0, which is true. The database must already be open, since this
        // method never calls open().
        String sql = String.format("select count(*) as result from %s where %s = ?",
                WorkflowFormDataDetailDAO.TABLE_NAME, WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE);

        try {
            cursor = database.rawQuery(sql, new String[]{idFormDataSelect});

            if (cursor == null){
                return false;
            }

            // count(*) always yields one row, so this only returns false for an empty cursor.
            if (cursor.isAfterLast()) {
                return false;
            }
            cursor.moveToFirst();
            result = cursor.getInt(0)>0;

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "hasChildren", ex);
            // A failed query is reported as having no children.
            result = false;
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    public String  getIdQuestion(String idProcessoWorkflow){
        Cursor cursor = null;
        // Starts empty, so no matching row or an error returns "".
        String id = "";

        try{
            open(false);

            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB" );

            String sqlSelect = "SELECT " + COLUMN_ID + " \n",
                    sqlFrom = "FROM " + TABLE_NAME + " \n",
                    sqlWhere = "WHERE " + COLUMN_TYPE + " = 'anexo' AND \n",
                    sqlCondition = COLUMN_PROCESS_DEFINITION_KEY + " = ? \n";

            cursor = database.rawQuery(sqlSelect + sqlFrom + sqlWhere + sqlCondition, new String[]{String.valueOf(idProcessoWorkflow)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                // Ids are joined by commas. For example, rows 4 and 9 give "" → "4" → "4,9".
                id = (!id.equals("") ? id + "," : "") + cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                cursor.moveToNext();
            }


        }catch (Exception ex){
            ExceptionManager.manageException(getClass().getName(), "getFormData", ex);
        }finally {
            if(cursor!=null){
                cursor.close();
            }
            detachDb("FormDataDB");
            close();
        }
        return id;
    }
}
