/*
 * Keeps the column definitions of report cubes in a local SQLite table. create and drop manage the
 * schema. The row-level insertUpdateColunaCubo calls checkRelExists and then either updates or
 * inserts the row for a given col_pk and report pair. The JSON overload empties the table and
 * reloads it row by row. The two read methods return one report's columns, with area 'D' first and
 * then the rest sorted by col_pk.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.ColunaCubo;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColunasCubosDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_COLUNAS_CUBO";

    public String COLUMN_CD_COLUNA_CUBO = "cd_coluna_cubo";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";
    public String COLUMN_COL_PK = "col_pk";
    public String COLUMN_NM_COL = "nm_col";
    public String COLUMN_DESC_COL = "desc_col";
    public String COLUMN_DATA_TYPE = "data_type";
    public String COLUMN_TIP_AREA_VISUALIZACAO = "tip_area_visualizacao";


    /**
     * The autoincrement key is never written by this class; rows are found by col_pk together with
     * cd_relatorio, and no unique constraint backs that pair, so keeping it unique rests on
     * insertUpdateColunaCubo checking before inserting.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_COLUNA_CUBO + " integer primary key autoincrement,  " +
            COLUMN_CD_RELATORIO + " integer,  " +
            COLUMN_COL_PK + " integer,  " +
            COLUMN_NM_COL + " text,  " +
            COLUMN_DESC_COL + " text,  " +
            COLUMN_TIP_AREA_VISUALIZACAO + " text,  " +
            COLUMN_DATA_TYPE + " text  " + ");";

    public String getCreateTable() {
        return CREATE_TABLE;
    }
    public String getTableName() {
        return TABLE_NAME;
    }
    /**
     * Errors are passed to ExceptionManager and not rethrown, so a caller cannot tell whether the
     * table was created.
     */
    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.manageException("ColunasCubosDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.manageException("ColunasCubosDAO", "drop", ex);
        }
    }

    /**
     * Arguments are column key first, report second, matching the placeholder order. Any error is
     * logged and reported as false. The cursor and connection are closed in finally, which lets
     * insertUpdateColunaCubo call this and then open again.
     */
    public Boolean checkRelExists(int cd_col_pk, int cd_relatorio) {
        Cursor cursor = null;
        try {
            open(true);
            String[] params = {cd_col_pk + "", cd_relatorio + ""};
            cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_COL_PK + " = ? and " + COLUMN_CD_RELATORIO + " = ?", params);
            if (cursor.getCount() > 0)
                return true;
        } catch (Exception ex) {
            ExceptionManager.manageException("ColunasCubosDAO", "checkRelExists", ex);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }
        return false;
    }

    public Boolean insertUpdateColunaCubo(int cd_relatorio, int col_pk, String nm_col, String descCol, String dataType, String tip_area_vis) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_RELATORIO, cd_relatorio);
        values.put(COLUMN_COL_PK, col_pk);
        values.put(COLUMN_NM_COL, nm_col);
        values.put(COLUMN_DESC_COL, descCol);
        values.put(COLUMN_DATA_TYPE, dataType);
        values.put(COLUMN_TIP_AREA_VISUALIZACAO, tip_area_vis);

        long insertId = -1;
        try {
            // checkRelExists closes the connection before returning, so each branch must call
            // open(true) again before writing.
            if (checkRelExists(col_pk, cd_relatorio)) {
                open(true);
                String[] params = {col_pk + "", cd_relatorio + ""};
                // update returns the number of rows changed, while insertOrThrow returns the new
                // row id, so insertId holds a count in one branch and an id in the other.
                insertId = database.update(TABLE_NAME, values, COLUMN_COL_PK + " = ? and " + COLUMN_CD_RELATORIO + " = ?", params);
                this.close();
            } else {
                open(true);
                insertId = database.insertOrThrow(TABLE_NAME, null, values);
                this.close();
            }

        } catch (SQLException e) {
            ExceptionManager.manageException("ColunasCubosDAO", "insertUpdateColunaCubo", e);
        } catch (Exception e) {
            ExceptionManager.manageException("ColunasCubosDAO", "insertUpdateColunaCubo", e);
        }
        // Any positive value means success: for example, an update touching 2 rows gives 2 and
        // true, while an update matching no row gives 0 and false.
        return insertId > 0 ? true : false;
    }

    public Boolean deleteAllColunaCubo() {
        try {
            open(true);
            // A null where clause deletes every row; true is returned even when the table was
            // already empty, and finally closes the connection after the return value is set.
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException e) {
            ExceptionManager.manageException("ColunasCubosDAO", "deleteAllColunaCubo", e);
        } catch (Exception e) {
            ExceptionManager.manageException("ColunasCubosDAO", "deleteAllColunaCubo", e);
        } finally {
            close();
        }

        return false;
    }

    public ColunaCubo[] getHeadersFromRelatorio(int cd_relatorio) {
        Cursor cursor = null;
        ColunaCubo cubos[] = null;
        try {
            open(true);

            String[] params = {cd_relatorio + "", cd_relatorio+ ""};
            // Both placeholders take the same report. The first branch gives the 'D' rows; the
            // second gives the remaining rows, which the inner select sorts by col_pk. Rows whose
            // area is NULL match neither condition and are left out.
            String sql =
                    "select " + COLUMN_NM_COL + ", " + COLUMN_DESC_COL + ", " + COLUMN_DATA_TYPE + ", " + COLUMN_TIP_AREA_VISUALIZACAO + "  from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? and " + COLUMN_TIP_AREA_VISUALIZACAO + " = 'D' " +
                            " UNION ALL " +
                            "select " + COLUMN_NM_COL + ", " + COLUMN_DESC_COL + ", " + COLUMN_DATA_TYPE + ", " + COLUMN_TIP_AREA_VISUALIZACAO + "  from " +
                            " (select * from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? and " + COLUMN_TIP_AREA_VISUALIZACAO + " <> 'D' order by " + COLUMN_COL_PK + ")";

            cursor = database.rawQuery(sql, params);
            // The first moveToNext goes from before the first row onto it; with no rows the cursor
            // is already past the end, the loop never runs, and an empty array is returned.
            cursor.moveToNext();
            int i = 0;
            // Sizing the array to the row count keeps i within bounds, since the loop runs once
            // per row.
            cubos = new ColunaCubo[cursor.getCount()];
            while (!cursor.isAfterLast()) {
                String dcrCol =  cursor.getString(cursor.getColumnIndex(COLUMN_DESC_COL));
                String nmCol =  cursor.getString(cursor.getColumnIndex(COLUMN_NM_COL));
                String typeCol =  cursor.getString(cursor.getColumnIndex(COLUMN_DATA_TYPE));
                String tipAreaVis =  cursor.getString(cursor.getColumnIndex(COLUMN_TIP_AREA_VISUALIZACAO));
                ColunaCubo col = new ColunaCubo(nmCol, dcrCol, typeCol, tipAreaVis);
                cubos[i] = col;
                cursor.moveToNext();
                i++;
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("ColunasCubosDAO", "getColunasFromRelatorio", ex);
            // On error the caller gets null rather than a partly filled array; finally still
            // closes the cursor and connection.
            return null;
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }

        return cubos;
    }

    /**
     * Runs the same query as getHeadersFromRelatorio but keeps only nm_col, so the names come in
     * the same order as the headers for that report.
     */
    public ArrayList<String> getColumns2SelectCubos(int cd_relatorio) {
        Cursor cursor = null;
        ArrayList<String> columns = new ArrayList<String>();
        try {
            open(true);

            String[] params = {cd_relatorio + "", cd_relatorio+ ""};
            String sql =
                    "select " + COLUMN_NM_COL + ", " + COLUMN_DESC_COL + ", " + COLUMN_DATA_TYPE + ", " + COLUMN_TIP_AREA_VISUALIZACAO + "  from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? and " + COLUMN_TIP_AREA_VISUALIZACAO + " = 'D' " +
                            " UNION ALL " +
                            "select " + COLUMN_NM_COL + ", " + COLUMN_DESC_COL + ", " + COLUMN_DATA_TYPE + ", " + COLUMN_TIP_AREA_VISUALIZACAO + "  from " +
                            " (select * from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? and " + COLUMN_TIP_AREA_VISUALIZACAO + " <> 'D' order by " + COLUMN_COL_PK + ")";

            cursor = database.rawQuery(sql, params);
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                String coluna =  cursor.getString(cursor.getColumnIndex(COLUMN_NM_COL));
                columns.add(coluna);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("ColunasCubosDAO", "getColunasFromRelatorio", ex);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }

        return columns;
    }

    /**
     * A null array changes nothing. Otherwise every row is deleted first, so the table then holds
     * only rows from the array. CUBO_PK is stored as cd_relatorio. A missing key throws
     * JSONException and ends the loop, leaving only the rows written before it.
     */
    public void insertUpdateColunaCubo(JSONArray arrayColunas) {
        JSONObject colunaCuboJSON = null;

        try {
            if(arrayColunas != null){
                if(deleteAllColunaCubo()){
                    for (int i = 0; i < arrayColunas.length(); i++) {
                        colunaCuboJSON = arrayColunas.getJSONObject(i);

                        int cd_relatorio = colunaCuboJSON.getInt("CUBO_PK");
                        int col_pk = colunaCuboJSON.getInt("COL_PK");
                        String nm_col = colunaCuboJSON.getString("NM_COL");
                        String descCol = colunaCuboJSON.getString("DESC_COL");
                        String dataType = colunaCuboJSON.getString("DATA_TYPE");
                        String tip_area_vis = colunaCuboJSON.getString("TIP_AREA_VISUALIZACAO");

                        // Because the table was just emptied, the existence check only finds rows
                        // added earlier in this loop: two entries with the same COL_PK and CUBO_PK
                        // give one row holding the later entry's values.
                        insertUpdateColunaCubo(cd_relatorio, col_pk, nm_col, descCol, dataType, tip_area_vis);
                    }
                }
            }

        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseColunasCubos", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseColunasCubos", ex);
        }
    }

}
