/*
 * Holds the formDataDetail table and column names: rows of propertyName/propertyValue keyed by
 * idFormData. WorkflowFormDataDAO reads these into each field's properties map and counts
 * propertyValue matches in hasChildren. The create and drop methods do nothing, and no DDL is
 * returned.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;

public class WorkflowFormDataDetailDAO extends DAO implements ITable {

    public static String TABLE_NAME = "formDataDetail";
    public static String COLUMN_ID = "id";
    public static String COLUMN_ID_FORM_DATA = "idFormData";
    public static String COLUMN_PROPERTY_NAME = "propertyName";
    public static String COLUMN_PROPERTY_VALUE = "propertyValue";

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
}
