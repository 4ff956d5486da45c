/*
 * Stores workflow edit items in the local SQLite table GIS_WORKFLOW_ITEM_EDICAO. It rebuilds them
 * as WorkflowItemEdicao objects along with their geometries and form answers, which are reached
 * through Database.TABLE_WORKFLOW_GEOMETRIA and Database.TABLE_WORKFLOW_RESPOSTA. Each data method
 * calls open(false) before its work and close() in a finally block. An insert writes the item row
 * first, so its generated key can be set on each child before the children are saved; a read
 * queries the item rows and then fetches the children of each row by that key. Exceptions are
 * caught and passed to ExceptionManager, so callers get -1, false, null or a possibly partial list
 * instead of an exception.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowItemViewObject;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends DAO for open, close and the database field, and implements ITable so the schema can be
 * built and removed through create and drop; getDateTime is inherited, not defined here.
 */
public class WorkflowItemEdicaoDAO extends DAO implements ITable {

    public static final String TABLE_NAME = "GIS_WORKFLOW_ITEM_EDICAO";

    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "cd_workflow_edicao";
    public static final String COLUMN_CD_ITEM = "cd_item";
    public static final String COLUMN_WORKFLOW_ID = "workflow_id";
    public static final String COLUMN_WORKFLOW_IDENTIFICATION = "workflow_identification";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DATA_ATZ = "data_atz";
    public static final String COLUMN_EST_REG = "est_reg";
    public static final String COLUMN_ATIVO = "ativo";

    /**
     * Only deleteWorkflowItemEdicao and updateWorkflowItemEdicao pass this as the exception
     * source; the other methods pass getClass().getName().
     */
    private final String TAG = "WorkflowItemEdicaoDAO";

    /**
     * The autoincrement key cd_workflow_item_edicao is what insert returns and what every child
     * row points to; ativo holds 'S' for the rows that the filtered queries treat as active, and
     * data_atz is overwritten with the current time on each insert and update.
     */
    private String CREATE_TABLE =
                    " create table  if not exists " + TABLE_NAME + " (" +
                            COLUMN_CD_WORKFLOW_ITEM_EDICAO + " integer primary key autoincrement, " +
                            " " + COLUMN_CD_WORKFLOW_EDICAO + " integer, " +
                            " " + COLUMN_CD_ITEM + " text, " +
                            " " + COLUMN_WORKFLOW_ID + " text, " +
                            " " + COLUMN_WORKFLOW_IDENTIFICATION + " text, " +
                            " " + COLUMN_STATUS + " text, " +
                            " " + COLUMN_DATA_ATZ + " datetime,  " +
                            " " + COLUMN_EST_REG + " text " + ", " +
                            " " + COLUMN_ATIVO + " text " + "  " +
                            ");";

    public WorkflowItemEdicaoDAO() {
        super();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * script de contrução da tabela no banco local
     * @return String
     */
    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    /**
     * método para gravar a tabela no banco local
     */
    @Override
    public void create(SQLiteDatabase db) {
        try {
            String sql = getCreateTable();
            db.execSQL(sql);
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "create", ex);
        } finally {
            // Runs in finally, so the shared database field points at db even when the CREATE
            // statement failed.
            database = db;
        }
    }

    /**
     * exclui a tabela do banco local
     */
    @Override
    public void drop(SQLiteDatabase db) {
        try {
            // IF EXISTS keeps a missing table from raising an error, so drop can be called before
            // the table was ever created.
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "drop", ex);
        }
    }

    public long insertWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao, boolean insertResposta) {

        // Stays -1 when insertOrThrow fails; the finally block and the caller both read -1 as no
        // row written.
        long retorno = -1;
        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_CD_WORKFLOW_EDICAO, workflowItemEdicao.getCdWorkflowEdicao());
            values.put(COLUMN_CD_ITEM, workflowItemEdicao.getCdItem());
            values.put(COLUMN_WORKFLOW_ID, workflowItemEdicao.getWorkflowId());
            values.put(COLUMN_WORKFLOW_IDENTIFICATION, workflowItemEdicao.getWorkflowIdentification());
            values.put(COLUMN_STATUS, workflowItemEdicao.getStatus());
            // The stored timestamp is always the moment of insertion, whatever date the object
            // carries.
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(System.currentTimeMillis())));
            values.put(COLUMN_EST_REG, workflowItemEdicao.getEstReg());
            values.put(COLUMN_ATIVO, workflowItemEdicao.getAtivo());

            open(false);
            // insertOrThrow throws on failure instead of returning -1, so a failed item insert
            // skips both child loops and no orphan children are written.
            retorno = database.insertOrThrow(TABLE_NAME, null, values);

            if(workflowItemEdicao.getGeometriaJsonList() != null && workflowItemEdicao.getGeometriaJsonList().size() > 0) {
                for (WorkflowGeometria wfg : workflowItemEdicao.getGeometriaJsonList()) {
                    // Each child gets the new key before it is saved; for example, if the insert
                    // returned 42, every geometry and answer of this item is stored with
                    // cdWorkflowItemEdicao 42.
                    wfg.setCdWorkflowItemEdicao(retorno);
                    Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(wfg);
                }
            }

            // Answers are saved only when insertResposta is true; otherwise any answers on the
            // object are ignored and only geometries follow the item.
            if(insertResposta && workflowItemEdicao.getWorkflowFormRespostasList() != null && workflowItemEdicao.getWorkflowFormRespostasList().size() > 0) {
                for (WorkflowResposta wfr : workflowItemEdicao.getWorkflowFormRespostasList()) {
                    wfr.setCdWorkflowItemEdicao(retorno);
                    Database.TABLE_WORKFLOW_RESPOSTA.insertOrUpdateWorkflowResposta(wfr);
                }
            }

        } catch (Exception ex) {
            // No transaction covers the item and its children, so if a child save fails, the item
            // row and the children saved before it stay in the table.
            ExceptionManager.manageException(getClass().getName(), "insertWorkflowItemEdicao", ex);
        } finally {
            // The key is copied back onto the object whenever the item row was written, even when
            // a later child save failed.
            if(retorno > -1) {
                workflowItemEdicao.setCdWorkflowItemEdicao(retorno);
            }
            close();
        }

        return retorno;
    }

    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long pCdWorkflowEdicao, boolean getInativo) {
        // Same query with getRespostas set to true, so each item comes back with its form answers
        // loaded.
        return getWorkflowItemEdicaoByCdWorkflowEdicao(pCdWorkflowEdicao, getInativo, true);
    }

    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long pCdWorkflowEdicao, boolean getInativo, boolean getRespostas) {

        List<WorkflowItemEdicao> lWorkflowItemEdicao = new ArrayList<>();
        List<WorkflowGeometria> lGeometrias;
        List<WorkflowResposta> lRespostas;
        Cursor cursor = null;

        try {
            open(false);

            String[] whereArgs = new String[1];
            // Passed as a bound text parameter to the "?" placeholder rather than concatenated
            // into the SQL.
            whereArgs[0] = "" + pCdWorkflowEdicao;

            String sql = "";
            // With getInativo true every row of the edition is returned; with false only rows
            // whose ativo is 'S'.
            if(getInativo) {
                sql = String.format("SELECT A.* FROM %s A WHERE A.%s = ?", TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO);
            }
            else {
                sql = String.format("SELECT A.* FROM %s A WHERE A.%s = ? and A.%s = 'S'", TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO, COLUMN_ATIVO);
            }

            cursor = database.rawQuery(sql, whereArgs);

            // On an empty result moveToFirst leaves the cursor after the last row, the loop body
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // The row key is read first because both child lookups below need it.
                long cdWorkflowItemEdicao = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                // pega o Json das geometrias
                lGeometrias = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);

                // pega o JSON do formulario
                if(getRespostas) {
                    lRespostas = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);
                }
                else {
                    // An empty list, not null, when answers are skipped, so callers can iterate
                    // without a null check.
                    lRespostas = new ArrayList<>();
                }

                WorkflowItemEdicao workflowItemEdicao = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                                                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                                                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                                                        cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                                                        lGeometrias,
                                                        lRespostas);
                lWorkflowItemEdicao.add(workflowItemEdicao);

                cursor.moveToNext();
            }

        } catch (Exception ex) {
            // If a row or child lookup throws partway through the loop, the list already holds the
            // items built before it and is returned as is.
            ExceptionManager.manageException(getClass().getName(), "getAllWorkflowItemEdicao", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return lWorkflowItemEdicao;
    }

    /**
     * Builds lightweight rows with key, name and status for active items of one edition; no
     * children are loaded.
     */
    public List<WorkflowItemViewObject> getWorkflowItemList(long pCdWorkflowEdicao) {
        List<WorkflowItemViewObject> lst = new ArrayList<WorkflowItemViewObject>();
        Cursor cursor = null;

        try {

            open(false);
            String query = "SELECT "
                    + "GIS_WORKFLOW_ITEM_EDICAO." +  COLUMN_CD_WORKFLOW_ITEM_EDICAO   + " AS codigo" + ", "
                    + "GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_WORKFLOW_IDENTIFICATION  + " AS nome" + ", "
                    + "GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_STATUS                            + " "
                    + "FROM " + TABLE_NAME + " ";

            String condition = "";
            // The long id is concatenated into the SQL; as a long it always renders as plain
            // digits such as 15.
            condition = "WHERE " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + "=" + pCdWorkflowEdicao + " ";
            // Only rows with ativo = 'S' are listed.
            query = query + condition + "AND " + COLUMN_ATIVO + "='S'";

            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The key and the identification are read through the aliases codigo and nome set
                // in the SELECT, and status through its own column name.
                WorkflowItemViewObject wivo = new WorkflowItemViewObject(cursor.getLong(cursor.getColumnIndex("codigo")),
                        cursor.getString(cursor.getColumnIndex("nome")),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                lst.add(wivo);

                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "getWorkflowItemList", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return lst;
    }

    /**
     * Looks up one item by primary key with its geometries and answers; there is no ativo filter,
     * so inactive rows are returned too.
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(long cdWorkflowItemEdicao) {

        WorkflowItemEdicao workflowItemEdicao = null;
        List<WorkflowGeometria> lGeometrias;
        List<WorkflowResposta> lRespostas;
        Cursor cursor = null;

        try {
            open(false);

            String[] whereArgs = new String[1];
            whereArgs[0] = "" + cdWorkflowItemEdicao;

            String sql = String.format("SELECT A.* FROM %s A WHERE A.%s = ?", TABLE_NAME, COLUMN_CD_WORKFLOW_ITEM_EDICAO);

            cursor = database.rawQuery(sql, whereArgs);

            if (cursor != null) {

                // When no row matches, moveToFirst returns false and the column reads below throw,
                // so the method ends in the catch block and returns null; the child lookups run
                // before those reads.
                cursor.moveToFirst();

                // pega o Json das geometrias
                lGeometrias = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);

                // pega o JSON do formulario
                lRespostas = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);

                workflowItemEdicao = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                                                            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                                                            UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                                                            lGeometrias,
                                                            lRespostas);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(),  "getWorkflowItemEdicao",  ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return workflowItemEdicao;
    }

    /**
     * Collects items ready to be sent for the given user, each with its geometries and answers
     * loaded.
     */
    public List<WorkflowItemEdicao> getItemsForSync(long cdUsuario) {

        List<WorkflowItemEdicao> lRetorno = new ArrayList<>();
        List<WorkflowGeometria> lGeometrias;
        List<WorkflowResposta> lRespostas;
        Cursor cursor = null;

        try {
            open(false);

            StringBuilder strQuery = new StringBuilder();
            strQuery.append("SELECT ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_CD_WORKFLOW_ITEM_EDICAO + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_CD_WORKFLOW_EDICAO      + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_CD_ITEM                 + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_WORKFLOW_ID             + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_WORKFLOW_IDENTIFICATION + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_STATUS                  + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_DATA_ATZ                + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_EST_REG                 + ", ")
            .append("GIS_WORKFLOW_ITEM_EDICAO." + COLUMN_ATIVO                   + " ");
            strQuery.append("FROM ").append(TABLE_NAME).append(" ");
            // The join keeps only items whose edition belongs to cdUsuario and whose edition
            // status equals the literal 'SYNCRONIZED'; cdUsuario is concatenated as a number.
            strQuery.append("INNER JOIN GIS_WORKFLOW_EDICAO ")
            .append("ON GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao=GIS_WORKFLOW_EDICAO.cd_workflow_edicao ")
            .append("AND GIS_WORKFLOW_EDICAO.cdUsuario=" + cdUsuario + " ")
            .append("AND GIS_WORKFLOW_EDICAO.status='SYNCRONIZED' ");
            // Items whose workflow_id is NULL or the empty string are left out, as are items whose
            // ativo is not 'S'.
            strQuery.append("WHERE ")
            .append("(GIS_WORKFLOW_ITEM_EDICAO.workflow_id IS NOT NULL AND GIS_WORKFLOW_ITEM_EDICAO.workflow_id <> '') ")
            .append("AND GIS_WORKFLOW_ITEM_EDICAO.ativo='S'");

            cursor = database.rawQuery(strQuery.toString(), null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                long cdWorkflowItemEdicao = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                // pega o Json das geometrias
                lGeometrias = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);

                // pega o JSON do formulario
                lRespostas = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);

                WorkflowItemEdicao workflowItemEdicao = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                                                                                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                                                                                UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                                                                                cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                                                                                lGeometrias,
                                                                                lRespostas);
                lRetorno.add(workflowItemEdicao);

                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(),  "getItemsForSync",  ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return lRetorno;
    }

    /**
     * Looks up an item by workflow_id; when several rows share that id, only the first row the
     * cursor returns is used, and there is no ativo filter.
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(String workflowId) {

        WorkflowItemEdicao workflowItemEdicao = null;
        List<WorkflowGeometria> lGeometrias;
        List<WorkflowResposta> lRespostas;
        Cursor cursor = null;

        try {
            open(false);

            String[] whereArgs = new String[1];
            // String concatenation turns a null workflowId into the text "null", so a null
            // argument matches rows holding that four-letter text and never rows whose column is
            // SQL NULL.
            whereArgs[0] = "" + workflowId;

            String sql = String.format("SELECT A.* FROM %s A WHERE A.%s = ?", TABLE_NAME, COLUMN_WORKFLOW_ID);

            cursor = database.rawQuery(sql, whereArgs);

            cursor.moveToFirst();
            // No matching row leaves the cursor after the last one, so the method returns null
            // without an exception.
            if (!cursor.isAfterLast()) {

                long cdWorkflowItemEdicao = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                // pega o Json das geometrias
                lGeometrias = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);

                // pega o JSON do formulario
                lRespostas = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);

                workflowItemEdicao = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                                                            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                                                            UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                                                            cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                                                            lGeometrias,
                                                            lRespostas);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(),  "getWorkflowItemEdicao",  ex);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return workflowItemEdicao;
    }

    /**
     * Deletes the item's geometries and then the item row, returning true only when the row was
     * removed; form answers are not deleted here.
     */
    public boolean deleteWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao) {

        boolean sucesso = false;

        try {
            String[] whereArgs = new String[1];
            whereArgs[0] = "" + workflowItemEdicao.getCdWorkflowItemEdicao();

            open(false);

            //exclui a geometria
            for(WorkflowGeometria wfg : workflowItemEdicao.getGeometriaJsonList()) {
                // Geometries are removed one by one before the item row; a null geometry list
                // throws before anything is deleted, and the method returns false.
                Database.TABLE_WORKFLOW_GEOMETRIA.deleteWorkflowGeometria(wfg);
            }

            // The row is matched by the key held on the object, so an object whose key was never
            // set matches nothing.
            int result = database.delete(TABLE_NAME, COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?", whereArgs);

            // Zero deleted rows are turned into an exception so the method returns false;
            // geometries deleted above stay deleted.
            if (result == 0)
                throw new Exception("Objeto nao encontrado");

            sucesso = true;

        } catch (Exception ex) {
            ExceptionManager.manageException(TAG,  "deleteWorkflowItemEdicao",  ex);
        } finally {
            close();
        }

        return sucesso;
    }

    /**
     * Saves the edited state of an item, or deletes it when its status marks it as finished.
     */
    public boolean updateWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao) {

        boolean sucesso = false;
        int result= 0;

        try {
            open(false);

            // A null status throws here and the method returns false; SUSPENDED and ENDED remove
            // the item and its geometries instead of updating it.
            if(workflowItemEdicao.getStatus().equals("SUSPENDED") || workflowItemEdicao.getStatus().equals("ENDED")) {
                sucesso = deleteWorkflowItemEdicao(workflowItemEdicao);
            }
            else {
                if (workflowItemEdicao.getGeometriaJsonList() != null && workflowItemEdicao.getGeometriaJsonList().size() > 0) {
                    for (WorkflowGeometria wfg : workflowItemEdicao.getGeometriaJsonList()) {
                        // A positive cdWorkflowGeometria marks a geometry that already has a row,
                        // so it is updated; zero or negative ones are inserted as they stand.
                        if(wfg.getCdWorkflowGeometria() > 0) {
                            Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(wfg);
                        }
                        else {
                            Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(wfg);
                        }
                    }
                }

                long dtHora = System.currentTimeMillis();
                Date date = new Date(dtHora);

                ContentValues values = new ContentValues();
                // Only status, ativo, data_atz, workflow_id and workflow_identification are
                // written; cd_workflow_edicao, cd_item and est_reg keep their stored values.
                values.put(COLUMN_STATUS, workflowItemEdicao.getStatus());
                values.put(COLUMN_ATIVO, workflowItemEdicao.getAtivo());
                values.put(COLUMN_DATA_ATZ, getDateTime(date));
                values.put(COLUMN_WORKFLOW_ID, workflowItemEdicao.getWorkflowId());
                values.put(COLUMN_WORKFLOW_IDENTIFICATION, workflowItemEdicao.getWorkflowIdentification());

                String whereClause = COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?";
                String[] whereArgs = {"" + workflowItemEdicao.getCdWorkflowItemEdicao()};

                result = database.update(TABLE_NAME, values, whereClause, whereArgs);

                // Zero updated rows are turned into an exception so the method returns false;
                // geometry changes written above are kept.
                if (result == 0)
                    throw new Exception("Objeto nao encontrado");

                sucesso = result > 0;
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(TAG,  "updateWorkflowItemEdicao",  ex);
        } finally {
            close();
        }

        // Non-short-circuit OR of both results; in the delete branch result stays 0, so the return
        // equals the delete outcome, and in the update branch both sides equal result > 0.
        return sucesso | (result > 0);
    }

}
