/*
 * Contract for table classes: create or drop a table, and give its name and creation SQL.
 */
package com.telrenor.gisagri.dao;

import android.database.sqlite.SQLiteDatabase;

public interface ITable {

	void create(SQLiteDatabase database);

	void drop(SQLiteDatabase database);

	String getTableName();

	String getCreateTable();
}
