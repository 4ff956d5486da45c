/*
 * Reads option lists for workflow select fields from a table whose name the caller passes in,
 * inside the attached workflow database. With no parent id it returns every row of that table;
 * with a parent id it returns only rows whose parentId matches. The two-argument get delegates
 * with an empty parent. The DAO has no table of its own, so its schema methods return empty values
 * or do nothing.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowFormDataSelect;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowFormDataSelectDAO extends DAO implements ITable {

    public static String COLUMN_ID = "id";
    public static String COLUMN_VALUE = "description";
    public static String COLUMN_ID_PARENT = "parentId";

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
        return "";
    }

    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Gives three kinds of result: an empty list when tabela is "" (nothing is queried), the rows
     * read, or null when any exception is caught.
     */
    public List<WorkflowFormDataSelect> get(String tabela, int idObj, String idParent){
        Cursor cursor = null;
        List<WorkflowFormDataSelect> lista = new ArrayList<>();
        String sql;

        try {

            //filtro é vazio se é a lista dos pais
            //filtro recebe "idParent" para filtrar os filhos de determinado pai

            if(!tabela.equals("")){
                String TABELA = tabela;

                open(false);
                attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB" );

                if(idParent.equals("")){
                    // The table name is placed directly in the FROM clause without the FormDataDB
                    // prefix, so SQLite looks it up in main and then in the attached databases.
                    sql = "select "+ COLUMN_ID +", "+ COLUMN_VALUE +" from " + TABELA;
                    cursor = database.rawQuery(sql, null);
                }
                else
                {
                    // Only the parent id is bound as a parameter, and parentId is selected but not
                    // copied into the result objects.
                    sql = String.format("select "+ COLUMN_ID +", "+ COLUMN_VALUE +", "+ COLUMN_ID_PARENT +" from " + TABELA +
                            " where " + COLUMN_ID_PARENT + " = ?");

                    cursor = database.rawQuery(sql, new String[]{idParent});
                }

                if(cursor!=null){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()){

                        WorkflowFormDataSelect obj = new WorkflowFormDataSelect();
                        // The id is read as a string, so numeric and text ids both come back as
                        // text.
                        obj.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                        obj.setValue(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));
                        lista.add(obj);

                        cursor.moveToNext();
                    }
                }
            }
        }catch (Exception ex){
            ExceptionManager.manageException(getClass().getName(), "get", ex);
            return null;
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
            close();
        }
        return lista;
    }

    /**
     * Returns the parent-level list, that is, every row of the table.
     */
    public List<WorkflowFormDataSelect> get(String TABELA, int idObj){
        return get(TABELA, idObj, "");
    }
}
