/*
 * Replaces the app's reference tables with the rows of a separate SQLite file, and declares the
 * table that `create` and `drop` manage. `saveBaseToDB` first opens the file alone, read-only,
 * then attaches it as "baseDB". Inside one transaction it empties eight tables and copies each
 * table that `tableExists` finds in the attached file. The `finally` block always ends any open
 * transaction, detaches the file and closes the connection, so a failure leaves the earlier rows
 * in place.
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.utils.ExceptionManager;

import java.io.File;

public class BaseDAO extends DAO implements ITable {

    /**
     * These public fields are per instance and not final. `saveBaseToDB` reads other DAOs'
     * `TABLE_NAME` the same way to build its SQL.
     */
    public String TABLE_NAME = "CFG_BASE_CADASTRO";
    public String COLUMN_CD_BASE_CADASTRO = "cd_base_cadastro";
    public String COLUMN_DATA_REG = "data_reg";

    /**
     * Built while the object is constructed, from the fields declared above it. If it were moved
     * above them, it would be built from null values.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_BASE_CADASTRO + " integer primary key autoincrement,  "
            + COLUMN_DATA_REG + " text  );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        // Errors are passed to `ExceptionManager` and not rethrown, so the caller cannot tell
        // whether the table was created.
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException("BaseDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("BaseDAO", "drop", e);
        }
    }

    /**
     * Returns false when the file is missing or any step throws. It returns true only after the
     * transaction has been committed.
     */
    public Boolean saveBaseToDB(String pathBaseDb) {
        Boolean isSucess = false;
        File dbLocal = new File(pathBaseDb);
        if (!dbLocal.exists()) {
            // Se a base de dados não existir, não executar o script
            return false;
        } else {
            try {

                ProjetoDAO prjDAO = new ProjetoDAO();
                RegiaoDAO regDAO = new RegiaoDAO();
                UnidadeMedidaDAO unMedDAO = new UnidadeMedidaDAO();
                TipoEventoDAO tpEvtDAO = new TipoEventoDAO();
                LocalidadeDAO locDAO = new LocalidadeDAO();
                GeocodeDAO geoCodDAO = new GeocodeDAO();
                TipoAcaoDAO tipoAcaoDAO = new TipoAcaoDAO();
                ProjetoUnidadeMedidaDAO projetoUnidadeMedida = new ProjetoUnidadeMedidaDAO();

                open(true);

                // A file that is not a database is refused on its own connection first: corruption
                // met through the attach below would make SQLite's handler delete this app's own
                // database.
                SQLiteDatabase base = SQLiteDatabase.openDatabase(pathBaseDb, null, SQLiteDatabase.OPEN_READONLY);
                // Reading the version makes SQLite actually read the file, so a file that is not a
                // database throws here, before anything is attached or deleted.
                base.getVersion();
                base.close();

                //Anexando ao multiplos bancos
                attachDbToTransaction(pathBaseDb, "baseDB");

                //inicia transacao
                database.beginTransaction();

                // Apaga todos os registros. Inside the transaction, so a failure below brings them
                // back.
                for (String table : new String[]{prjDAO.TABLE_NAME, regDAO.TABLE_NAME, unMedDAO.TABLE_NAME, tpEvtDAO.TABLE_NAME,
                        locDAO.TABLE_NAME, geoCodDAO.TABLE_NAME, tipoAcaoDAO.TABLE_NAME, projetoUnidadeMedida.TABLE_NAME}) {
                    // A table that is absent from the attached file is still emptied here and is
                    // not refilled below, so after the commit it stays empty.
                    database.delete(table, null, null);
                }

                // The insert has no column list, so each source table must have the same number
                // and order of columns as the table in main. DISTINCT drops only fully identical
                // rows. Two rows that differ but share a key make the insert throw, which rolls
                // back everything.
                String genericInsert = " insert into main.%s  " +
                        " select DISTINCT * from baseDB.%s ";

                String insertProj = String.format(genericInsert, prjDAO.TABLE_NAME, prjDAO.TABLE_NAME);
                String insertReg = String.format(genericInsert, regDAO.TABLE_NAME, regDAO.TABLE_NAME);
                String insertUMed = String.format(genericInsert, unMedDAO.TABLE_NAME, unMedDAO.TABLE_NAME);
                String insertEvt = String.format(genericInsert, tpEvtDAO.TABLE_NAME, tpEvtDAO.TABLE_NAME);
                String insertTipoAcao = String.format(genericInsert, tipoAcaoDAO.TABLE_NAME, tipoAcaoDAO.TABLE_NAME);
                String insertProjetoUnidadeMedida = String.format(genericInsert, projetoUnidadeMedida.TABLE_NAME, projetoUnidadeMedida.TABLE_NAME);


                if (tableExists("baseDB", prjDAO.TABLE_NAME)){
                    database.execSQL(insertProj);
                }

                if (tableExists("baseDB", regDAO.TABLE_NAME)){
                    database.execSQL(insertReg);
                }

                if (tableExists("baseDB", unMedDAO.TABLE_NAME)){
                    database.execSQL(insertUMed);
                }

                if (tableExists("baseDB", tpEvtDAO.TABLE_NAME)){
                    database.execSQL(insertEvt);
                }

                if (tableExists("baseDB", locDAO.TABLE_NAME)){
                    database.execSQL(String.format(genericInsert, locDAO.TABLE_NAME, locDAO.TABLE_NAME));
                }

                if (tableExists("baseDB", geoCodDAO.TABLE_NAME)){
                    // The geocode table is dropped and rebuilt with CREATE TABLE AS. Its columns
                    // then come from the attached table rather than from `GeocodeDAO`'s
                    // definition, and SQLite's CREATE TABLE AS keeps no constraints.
                    geoCodDAO.drop(database);
                    String insertGeoCod = "CREATE TABLE main." + geoCodDAO.TABLE_NAME +
                            " AS SELECT DISTINCT * FROM baseDB." + geoCodDAO.TABLE_NAME;
                    database.execSQL(insertGeoCod);
                }

                if (tableExists("baseDB", tipoAcaoDAO.TABLE_NAME)){
                    database.execSQL(insertTipoAcao);
                }
                if (tableExists("baseDB", projetoUnidadeMedida.TABLE_NAME)){
                    database.execSQL(insertProjetoUnidadeMedida);
                }

                database.setTransactionSuccessful();
                // The transaction is ended before the detach in `finally`, because SQLite refuses
                // to detach a database while a transaction is open.
                database.endTransaction();
                isSucess = true;
            } catch (SQLException er) {
                ExceptionManager.manageException("BaseDAO", "saveBaseToDB", er);
                isSucess = false;
            } catch (Exception e) {
                ExceptionManager.manageException("BaseDAO", "saveBaseToDB", e);
                isSucess = false;
            } finally {
                // This is reached still in a transaction only when an exception skipped the
                // successful mark, so ending it here rolls back the deletes and inserts.
                if (database != null && database.inTransaction()) {
                    database.endTransaction();
                }
                detachDb("baseDB");
                close();
            }

            return isSucess;
        }

    }

    private boolean tableExists(String owner, String tableName) {
        Cursor mCursor = null;
        boolean tableExists;
        try {

            // For owner "baseDB" and table "X" this becomes `SELECT 1 FROM baseDB.sqlite_master
            // WHERE type='table' AND name='X'`.
            String cmdSQL = String.format(
                    "SELECT 1 FROM %ssqlite_master WHERE type='table' AND name='%s'"
                    , owner + ".", tableName);

            mCursor = database.rawQuery(cmdSQL, null);
            // True when at least one row matches. A query error also yields false, so that table
            // is skipped rather than failing the copy.
            tableExists = mCursor.moveToFirst();
        } catch (Exception er) {
            tableExists = false;

            ExceptionManager.manageException(getClass().getName(), "tableExists", er);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return tableExists;
    }

}
