/*
 * Stores which land-use code (cd_uso_solo) belongs to which locality in a local SQLite table, and
 * supplies the create and drop statements that the ITable contract asks for. The table can be
 * emptied, replaced wholesale by copying from another SQLite file, or queried for a single column
 * value. Each data method opens the inherited connection itself and closes it in finally.
 * Exceptions are reported through ExceptionManager instead of being thrown, so callers see only
 * false or -1.
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;

public class RelLocalidadeUsoSoloDAO extends DAO implements ITable{

    public String TABLE_NAME = "GIS_REL_LOCALIDADE_USOSOLO";
    public String COLUMN_CD_REL_LOCALIDADE_USOSOLO   = "cd_rel_localidade_usosolo";
    public String COLUMN_CD_LOCALIDADE = "cd_localidade";
    public String COLUMN_CD_OFICIAL = "cd_oficial";
    public String COLUMN_CD_USO_SOLO = "cd_uso_solo";
    /**
     * Java runs instance initializers in textual order, so this string is built after the fields
     * above are set. Moving it above them would splice the text "null" into the SQL.
     */
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +
                    COLUMN_CD_REL_LOCALIDADE_USOSOLO   + " integer primary key,  " +
                    COLUMN_CD_USO_SOLO + " integer,  " +
                    COLUMN_CD_LOCALIDADE + " integer,  " +
                    COLUMN_CD_OFICIAL + " text);";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db){
        try {
            db.execSQL(CREATE_TABLE);
        }
        catch(Exception e){
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db){
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        catch(Exception e){
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","drop", e);
        }
    }

    /**
     * Returns true once the delete call returns, however many rows it removed, and false only when
     * an exception was caught and reported.
     */
    public Boolean deleteAllRelLocalidadeUsoSolo() {
        try {
            this.open(true);
            this.database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","deleteAllRelLocalidadeUsoSolo", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","deleteAllRelLocalidadeUsoSolo", e);
        } finally {
            this.close();
        }
        return false;
    }

    /**
     * Replaces the table with the one in the SQLite file at pathLocalidadeDb, which is attached
     * under the schema name toMerge. Both rows and columns of the new main table come from that
     * file.
     */
    public Boolean insertAllRel(String pathLocalidadeDb){
        try{
            this.open(true);
            this.attachDbToTransaction(pathLocalidadeDb,"toMerge");
            this.database.beginTransaction();
            // The drop and the re-create run in one transaction, so a failed copy rolls back the
            // drop as well and the old rows stay.
            this.database.execSQL("DROP TABLE IF EXISTS main."+TABLE_NAME);

            this.database.execSQL("create table main.GIS_REL_LOCALIDADE_USOSOLO " +
                    "as select * from toMerge.GIS_REL_LOCALIDADE_USOSOLO");


            // The copy is committed here, before the source file is removed. If anything above
            // throws, the file is left in place.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();

            FileManager.removeFile(pathLocalidadeDb);
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","insertAllRel", sqlex);
        } catch (Exception e) {
            ExceptionManager.manageException("RelLocalidadeUsoSoloDAO","insertAllRel", e);
        } finally {
            // A transaction is still open here only when an exception skipped the commit, and
            // ending it unmarked rolls it back. It has to end before the detach, because SQLite
            // does not detach a database inside an open transaction.
            if (this.database != null && this.database.inTransaction()) {
                this.database.endTransaction();
            }
            this.detachDb("toMerge");
            this.close();
        }
        return false;
    }

    /**
     * campoIdentify and campo are spliced into the SQL as column names, while cdUsoSolo is bound
     * as a parameter. For example, ("cd_uso_solo", "7", "cd_localidade") reads cd_localidade from
     * a row whose cd_uso_solo is 7. Returns -1 when cdUsoSolo is null, no row matches, or an
     * exception is reported.
     */
    public int getCdLocalidadeFromCdUsoSolo(String campoIdentify,String cdUsoSolo, String campo){
        int cdLocalidade=-1;
        if(cdUsoSolo != null) {
            Cursor cursorCobertura = null;
            try {
                this.open(true);
                String whereArgs[] = {cdUsoSolo};
                cursorCobertura = this.database.rawQuery("select " + campo + " from " + this.TABLE_NAME + " where " + campoIdentify + " = ? ", whereArgs);
                // Only the first matching row is read; any further matches are ignored.
                cursorCobertura.moveToFirst();
                if (cursorCobertura.getCount() > 0) {
                    cdLocalidade = cursorCobertura.getInt(cursorCobertura.getColumnIndex(campo));
                }
            } catch (Exception e) {
                ExceptionManager.manageException("RelLocalidadeUsoSoloDAO", "getCdLocalidadeFromCdUsoSolo", e);
            } finally {
                if (cursorCobertura != null) {
                    cursorCobertura.close();
                }
                this.close();
            }
        }
        return cdLocalidade;
    }

    /**
     * Empties the table like deleteAllRelLocalidadeUsoSolo, but opens with false and returns
     * nothing to the caller.
     */
    public void deleteAll(){
        try {
            this.open(false);
            this.database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(),"deleteAll", e);
        } finally {
            this.close();
        }
    }

}
