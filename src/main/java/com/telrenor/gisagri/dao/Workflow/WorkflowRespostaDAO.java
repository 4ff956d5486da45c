/*
 * Stores answers in GIS_WORKFLOW_RESPOSTA, each being an id_questao and resposta text tied to a
 * cd_workflow_item_edicao code. insertOrUpdateWorkflowResposta updates when the answer already has
 * a positive key and inserts otherwise, then writes the key back into the object. getListaResposta
 * reads all answers for an item code, optionally only those for one id_questao. The two remove
 * methods delete rows for an item, either those whose id_questao appears in a comma-separated list
 * or those whose id_questao is 'file'. Each data method opens and closes the connection itself and
 * sends errors to ExceptionManager instead of throwing.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowRespostaDAO extends DAO implements ITable {

    private final String TAG = "WorkflowRespostaDAO";
    public static final String TABLE_NAME = "GIS_WORKFLOW_RESPOSTA";
    public static final String COLUMN_CD_WORKFLOW_RESPOSTA = "cd_workflow_resposta";
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";
    public static final String COLUMN_ID_QUESTAO = "id_questao";
    public static final String COLUMN_RESPOSTA = "resposta";

    private String CREATE_TABLE = " create table " + " if not exists "
            + TABLE_NAME +
            " (" +
            COLUMN_CD_WORKFLOW_RESPOSTA + " integer primary key autoincrement, " +
            " " +
            COLUMN_CD_WORKFLOW_ITEM_EDICAO + " integer, " +
            " " +
            COLUMN_ID_QUESTAO + " text, " +
            " " +
            COLUMN_RESPOSTA + " text " +
            " );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The passed database is kept in the inherited field in finally, even when the DDL throws.
     */
    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "create", e);
        } finally {
            this.database = database;
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "drop", e);
        }
    }

    public WorkflowRespostaDAO() {
        super();
    }

    /**
     * Returns the inherited field as it is. The data methods here call close after each use.
     */
    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * Each parsed id gets its own '?' and is bound, while idWorkflowItem is a long concatenated
     * into the SQL. For example "a, 'b,c'" becomes ["a", "b,c"] and "IN (?,?)".
     */
    public void removeWorkflowRespostaAnexo(long idWorkflowItem, String strIdsAnexos) {
        try {
            List<String> idsAnexos = parseIdList(strIdsAnexos);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < idsAnexos.size(); i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            String sqlAnexos = "DELETE FROM " + TABLE_NAME + " WHERE id_questao IN (" + placeholders + ") AND cd_workflow_item_edicao = " + idWorkflowItem + " \n";

            open(false);
            database.execSQL("" + sqlAnexos, idsAnexos.toArray(new Object[0]));
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "removeWorkflowRespostaAnexo", e);
        } finally {
            close();
        }


    }

    /**
     * Splits on commas that are outside single quotes. Whitespace outside quotes is dropped, text
     * inside quotes is kept verbatim, and '' inside quotes stands for one quote. Empty unquoted
     * items are skipped, but an empty quoted item is kept as "". For example, " 'O''Neil' , x y ,,
     * '' " gives "O'Neil", "xy" and "". Text next to a quoted part joins the same item, so 'a'b
     * gives "ab", and an unclosed quote takes the rest of the string, commas included.
     */
    private static List<String> parseIdList(String list) {
        List<String> ids = new ArrayList<String>();
        if (list == null) {
            return ids;
        }
        StringBuilder current = new StringBuilder();
        // quoted marks that the current item contained quotes, so an empty quoted value is still
        // added. inQuotes tracks whether the scan is currently between quotes.
        boolean quoted = false;
        boolean inQuotes = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (inQuotes) {
                if (c == '\'') {
                    // A doubled quote inside quotes adds one quote character and skips the second
                    // quote.
                    if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '\'') {
                inQuotes = true;
                quoted = true;
            } else if (c == ',') {
                if (quoted || current.length() > 0) {
                    ids.add(current.toString());
                }
                current.setLength(0);
                quoted = false;
            } else if (!Character.isWhitespace(c)) {
                current.append(c);
            }
        }
        if (quoted || current.length() > 0) {
            ids.add(current.toString());
        }
        return ids;
    }

    /**
     * Deletes only the item's rows whose id_questao is exactly 'file', so the item's other answers
     * stay.
     */
    public void removeWorkflowResposta(long idWorkflowItem) {
        try {
            //Remove anexos
            String sqlAnexos = "DELETE FROM " + TABLE_NAME + " WHERE cd_workflow_item_edicao = " + idWorkflowItem + " AND id_questao = 'file'";

            open(false);
            database.execSQL("" + sqlAnexos);

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "removeWorkflowResposta", e);
        } finally {
            close();
        }


    }

    /**
     * A null argument returns -1 without opening the connection. A positive key is used to update
     * and is returned as is, even when no row matched, because the update count is ignored.
     * Otherwise the row is inserted and its new key is returned. For example, key 0 and an insert
     * result of 15 return 15 and set the object's key to 15.
     */
    public long insertOrUpdateWorkflowResposta(WorkflowResposta workflowResposta) {

        long id = -1;


        if (workflowResposta != null) {

            ContentValues values = new ContentValues();
            values.put(COLUMN_CD_WORKFLOW_ITEM_EDICAO, workflowResposta.getCdWorkflowItemEdicao());
            values.put(COLUMN_ID_QUESTAO, workflowResposta.getIdQuestao());
            values.put(COLUMN_RESPOSTA, workflowResposta.getResposta());


            try {
                open(true);

                if (workflowResposta.getCdWorkflowResposta() > 0L) //Atualiza
                {
                    String where = COLUMN_CD_WORKFLOW_RESPOSTA + " = ?";
                    String[] arg = {String.valueOf(workflowResposta.getCdWorkflowResposta())};

                    database.update(TABLE_NAME, values, where, arg);
                    // Set only after update returns, so if update throws, id stays -1 and the
                    // object's key is left as it was.
                    id = workflowResposta.getCdWorkflowResposta();
                } else { //Insere novo
                    id = database.insertOrThrow(TABLE_NAME, null, values);
                }


            } catch (Exception ex) {
                ExceptionManager.manageException(this.getClass().getName(), "insertOrUpdateWorkflowResposta", ex);
            } finally {
                if (id > -1) {
                    workflowResposta.setCdWorkflowResposta(id);
                }
                close();
            }
        }

        return id;
    }

    public List<WorkflowResposta> getListaResposta(long cdItemEdicao) {
        // An empty idQuestao means the question filter below is not added.
        return getListaResposta("", cdItemEdicao);
    }

    public List<WorkflowResposta> getListaResposta(String idQuestao, long cdItemEdicao) {

        // Returns null rather than an empty list when the code is 0, so callers must check for
        // null. Negative codes still run the query.
        if (cdItemEdicao == 0L) return null;

        Cursor cursor = null;

        List<WorkflowResposta> lista = new ArrayList<WorkflowResposta>();

        try {
            open(true);

            StringBuilder sql = new StringBuilder();
            String[] args = null;

            sql.append("SELECT cd_workflow_resposta, \n");
            sql.append("cd_workflow_item_edicao, \n");
            sql.append("id_questao, \n");
            sql.append("resposta \n");
            sql.append("FROM GIS_WORKFLOW_RESPOSTA \n");
            sql.append("WHERE \n");
            // The long is concatenated into the SQL. args stays null unless the question filter
            // adds its single '?'.
            sql.append("cd_workflow_item_edicao = " + cdItemEdicao + " \n");

            if (idQuestao != null && !idQuestao.equals("")) {
                sql.append(" AND id_questao = ? \n");
                args = new String[]{idQuestao};
            }

            cursor = database.rawQuery(sql.toString(), args);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {


                WorkflowResposta obj = new WorkflowResposta(cursor.getInt(cursor.getColumnIndex(WorkflowRespostaDAO.COLUMN_CD_WORKFLOW_RESPOSTA)),
                        cursor.getLong(cursor.getColumnIndex(WorkflowRespostaDAO.COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(WorkflowRespostaDAO.COLUMN_ID_QUESTAO)),
                        cursor.getString(cursor.getColumnIndex(WorkflowRespostaDAO.COLUMN_RESPOSTA))
                );
                lista.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "getListaResposta", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return lista;
    }
}
