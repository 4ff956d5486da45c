/*
 * Keeps a local SQLite table of editable feature entries, each with an autoincremented id, a group
 * code and a feature-class name, and maps its rows to and from FeatureEdicao objects. Every query
 * method opens the inherited database handle, works through a Cursor or ContentValues, and closes
 * the handle in a finally block, so each call stands alone. insertUpdateFeatureEdt calls
 * checkFeatureEdtExists first. That check closes the handle when it returns, so the writer reopens
 * it before updating or inserting. Errors are passed to ExceptionManager and come back as false,
 * an empty list or null rather than being thrown.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.FeatureEdicao;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class FeatureEdtDAO extends DAO implements ITable {
    /**
     * These names are plain public fields. CREATE_TABLE is built from their values when the object
     * is constructed, so reassigning one later changes the queries but not the create statement.
     */
    public String TABLE_NAME = "GIS_FTR_EDIT_RUNTIME";
    public String COLUMN_CD_FTR_EDIT = "cd_ftr_edit";
    public String COLUMN_CD_GRP_EDIT = "cd_grp_edit";
    public String COLUMN_NM_FCLASS = "nm_fclass";

    /**
     * Because cd_ftr_edit is an autoincrement primary key, an insert that leaves it out gets a new
     * id that is never reused. The "if not exists" clause lets create run again without failing.
     */
    private String CREATE_TABLE = " create table  if not exists " + this.TABLE_NAME + " (" +
        this.COLUMN_CD_FTR_EDIT + " integer primary key autoincrement,  " +
        this.COLUMN_CD_GRP_EDIT + " integer,  " +
        this.COLUMN_NM_FCLASS + " text  );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            // create and drop work on the database passed in, not on the inherited handle, and
            // they neither open nor close it.
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "drop", e);
        }
    }

    /**
     * Delete All Layers
     */
    public Boolean deleteAllFeatureEdt() {

        try {
            this.open(true);
            // A null where clause removes every row. The method returns true even when the table
            // was already empty, and false only after an exception has been reported.
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException ex) {
            ExceptionManager.manageException("FeatureEdtDAO", "deleteAllFeatureEdt",ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("FeatureEdtDAO", "deleteAllFeatureEdt",ex);
        } finally {
            close();
        }
        return false;
    }

    /**
     * Verifica se existe Layer na tabela FTR_EDIT
     */
    public Boolean checkFeatureEdtExists(FeatureEdicao feature){

        // A null feature returns false before any database work.
        if(feature == null){
            return false;
        }

        Cursor cursor = null;

        try {
            this.open(true);
            // A row counts as present if its id matches, or if both its group code and class name
            // match. A second entry with the same group and name therefore goes down the update
            // path instead of being inserted.
            String sqlExistcd = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_FTR_EDIT + " = ? or ("+
                    this.COLUMN_CD_GRP_EDIT + " = ?  and " +
                    COLUMN_NM_FCLASS + "= ? )";

            // The arguments are bound as text. SQLite's integer affinity on the compared columns
            // lets a bound "5" match a stored 5.
            cursor = database.rawQuery(sqlExistcd, new String[]{feature.getCdFtrEdit()+"", feature.getCdGrpEdit()+"", feature.getNmFClass()});
            if(cursor.getCount() > 0){
                return true;
            } else {
                return false;
            }

        } catch (Exception e){
            ExceptionManager.manageException("FeatureEdtDAO", "checkFeatureEdtExists",e);
        } finally {
            // The cursor is closed before the handle it was read from.
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return false;
    }

    /**
     * Upserts one entry. Returns true when a row was updated or a new row id was produced, and
     * false for a null feature or a failure.
     */
    public Boolean insertUpdateFeatureEdt(FeatureEdicao feature) {

        if (feature == null){
            return false;
        }
        ContentValues values = new ContentValues();

        // The id column is left out of values, so an insert takes a fresh autoincrement id and an
        // update never changes an existing id.
        values.put(COLUMN_CD_GRP_EDIT, Long.valueOf(feature.getCdGrpEdit()));
        values.put(COLUMN_NM_FCLASS, feature.getNmFClass());

        long insertId = -1;
        this.open(true);

        try {
            // checkFeatureEdtExists closes the handle in its finally, which is why each branch
            // below calls open again before touching database.
            if (checkFeatureEdtExists(feature)) {
                this.open(true);
                // The update matches by id alone and returns the count of changed rows. Example:
                // with a stored row of id 7, group 3 and name "Talhao", a feature with id 0, group
                // 3 and name "Talhao" passes the check through group and name, but "where
                // cd_ftr_edit = 0" changes 0 rows, so the method returns false.
                insertId = database.update(this.TABLE_NAME, values, this.COLUMN_CD_FTR_EDIT + "= ?",
                        new String[]{feature.getCdFtrEdit()+""});
            } else {
                this.open(true);
                // insertOrThrow returns the new row id, which is 1 or more. A constraint failure
                // throws instead and is reported, leaving insertId at -1.
                insertId = database.insertOrThrow(this.TABLE_NAME, null, values);
            }
        }catch (SQLException ex) {
            ExceptionManager.manageException("FeatureEdtDAO", "insertUpdateFeatureEdt",ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("FeatureEdtDAO", "insertUpdateFeatureEdt",ex);
        } finally {
            this.close();
        }

        // A positive value means either a changed-row count or a new row id, so both paths report
        // success the same way.
        return (insertId > 0)? true : false;
    }

    public List<FeatureEdicao> getAllFeatureEdit(){
        List<FeatureEdicao> lFeaturesEdit = new ArrayList<>();

        Cursor cursor = null;

        try {
            this.open(true);

            String sql = " select A.* from " + this.TABLE_NAME + " A ";

            cursor = database.rawQuery(sql, null);

            // From the initial before-first position, moveToNext lands on the first row. On an
            // empty result it moves past the end, the loop never runs, and the empty list is
            // returned.
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {

                // Column indexes are looked up by name on each row. "A.*" supplies all three
                // columns.
                int cdFeature = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int cdGrupo = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_NM_FCLASS));

                FeatureEdicao featureEdit = new FeatureEdicao(cdFeature, cdGrupo, dcrNome);

                lFeaturesEdit.add(featureEdit);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "getAllFeatureEdit", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return lFeaturesEdit;
    }

    /**
     * Retorna lista de Feature sem geometria de acordo com o código do Grupo
     */
    public List<FeatureEdicao> getFeatureByGrupo(long cdGrupoEdit) {
        List<FeatureEdicao> lFeaturesEdit = new ArrayList<>();

        Cursor cursor = null;

        try {
            this.open(true);


            // Filters on the group code, bound as text. A group with no rows yields an empty list,
            // not null.
            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ";

            cursor = database.rawQuery(sql, new String[]{cdGrupoEdit+""});

            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                int cdFeature = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int cdGrupo = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_NM_FCLASS));

                FeatureEdicao featureEdit = new FeatureEdicao(cdFeature, cdGrupo, dcrNome);

                lFeaturesEdit.add(featureEdit);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "getFeatureByGrupo", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return lFeaturesEdit;
    }

    /**
     * Retorna lista de nomes das Features de acordo com o código do Grupo
     */
    public List<String> getFeaturesNamesByGrupo(long cdGrupoEdit) {
        List<String> lFeaturesEdit = new ArrayList<>();

        Cursor cursor = null;

        try {
            this.open(true);


            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ";

            cursor = database.rawQuery(sql, new String[]{cdGrupoEdit+""});

            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                // Only the class name is read, in the order the cursor returns the rows.
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_NM_FCLASS));

                lFeaturesEdit.add(dcrNome);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "getFeatureByGrupo", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return lFeaturesEdit;
    }

    public FeatureEdicao getFeatureByName(String nmFeature){
        FeatureEdicao featureEdit = null;

        Cursor cursor = null;

        try {
            this.open(true);


            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_NM_FCLASS + " = ? ";

            cursor = database.rawQuery(sql, new String[]{nmFeature});

            // Only the first matching row is used, and later rows with the same name are ignored.
            // The result stays null when nothing matches or an exception is reported.
            cursor.moveToNext();
            if (!cursor.isAfterLast()) {
                int cdFeature = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int cdGrupo = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_NM_FCLASS));

                 featureEdit = new FeatureEdicao(cdFeature, cdGrupo, dcrNome);
            }

        } catch (Exception e) {
            ExceptionManager.manageException("FeatureEdtDAO", "getFeatureByName", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return featureEdit;
    }


    /**
     * Removes every row like deleteAllFeatureEdt, but opens with false, returns nothing, and logs
     * under the runtime class name.
     */
    public void deleteAll() {

        try {
            this.open(false);
            database.delete(this.TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "deleteAll", e);
        } finally {
            this.close();
        }
    }

}
