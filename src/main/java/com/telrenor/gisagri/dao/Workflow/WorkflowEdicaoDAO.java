/*
 * Stores and reads workflow edition records in a local SQLite table and assembles them with their
 * item records, geometries, geometry origins and answers. Writes go through insertWorkflowEdicao
 * and updateWorkflowEdicao. Each saves the edition row first, then hands each item to the
 * item-edition table object reached through Database, pairing item i with form fragment i so the
 * fragment saves its data under the item key. Reads either build each edition with one extra item
 * query per row or, in getWorkflowEdicao, rebuild the whole tree from one flattened join. Each
 * query and write method opens the inherited connection, works on the inherited database field and
 * closes it in a finally block; errors are passed to ExceptionManager and become default return
 * values instead of propagating.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.models.Workflow.WorkflowViewObject;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Table object for GIS_WORKFLOW_EDICAO. It relies on members inherited from DAO: open, close,
 * getDateTime, attachDbToReadyOnly, detachDb and the database field that every query below runs
 * on.
 */
public class WorkflowEdicaoDAO extends DAO implements ITable {
    /**
     * Used only as the Log tag in the two delete methods.
     */
    private final String TAG = "WorkflowEdicaoDAO";

    //table name
    public static final String TABLE_NAME = "GIS_WORKFLOW_EDICAO";

    //	table columns WITH field type
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "cd_workflow_edicao"; 			// integer primary key autoincrement
    public static final String COLUMN_PROCESS_ID = "process_id"; 							// text
    public static final String COLUMN_DCR_WORKFLOW_EDICAO = "dcr_workflow_edicao";			// text
    /**
     * This column name is camelCase unlike the others and must match the create statement exactly;
     * every per-user query below filters on it.
     */
    public static final String COLUMN_CD_USUARIO = "cdUsuario";								// integer
    public static final String COLUMN_STATUS = "status"; 									// text
    public static final String COLUMN_DATA_ATZ = "data_atz"; 								// datetime
    public static final String COLUMN_EST_REG = "est_reg"; 									// text

    //table create command
    private String CREATE_TABLE = " create table "
            + " if not exists "
            + TABLE_NAME
            + " (cd_workflow_edicao integer primary key autoincrement, "
            + " process_id text, "
            + " dcr_workflow_edicao text, "
            + " cdUsuario integer, "
            + " status text, "
            + " data_atz datetime,  "
            + " est_reg text   "
            + " );";

    /**
     * Because the statement says "if not exists", running it against an existing table leaves that
     * table and its rows unchanged.
     */
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }
    public String getTableName() {
        return this.TABLE_NAME;
    }
    /**
     * Stores db in the inherited database field in the finally block, so the field is set even
     * when the create statement fails and the failure is only logged.
     */
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(this.CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "create", e);
        } finally {
            super.database = db;
        }
    }
    /**
     * Drops the table if present; unlike create it does not touch the inherited database field,
     * and a failure is only logged.
     */
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "drop", e);
        }
    }

    /* ================================================================================ *
     * ==================================== Métodos ==================================
     * ================================================================================ */

    public long insertWorkflowEdicao(WorkflowEdicao workflowEdicao, List<DynamicFormFragment> dynamicFormFragmentList, boolean insertResposta){

        // Stays -1 when the row insert fails, and -1 is then what callers receive.
        long cd_workflow_edicao = -1;

        try{

            // The connection must be open before any insert; it is closed again in the finally
            // block whatever happens.
            open(false);

            //insert table data
            ContentValues values = new ContentValues();

            // The key column is left out so SQLite assigns the autoincrement key, which
            // insertOrThrow returns.
            values.put(this.COLUMN_PROCESS_ID,  workflowEdicao.getProcessId());
            values.put(this.COLUMN_CD_USUARIO,  workflowEdicao.getCdUsuario());
            values.put(this.COLUMN_DCR_WORKFLOW_EDICAO,  workflowEdicao.getDcrWorkflowEdicao());
            values.put(this.COLUMN_STATUS,  workflowEdicao.getStatus());
            // The stored timestamp is always the current time at insert; no date from the model is
            // written.
            values.put(this.COLUMN_DATA_ATZ, this.getDateTime(new Date((System.currentTimeMillis()))));
            values.put(this.COLUMN_EST_REG,  workflowEdicao.getEstReg());

            // insertOrThrow raises on a constraint or SQL failure, jumping to the catch with
            // cd_workflow_edicao still -1, so no item is inserted and no form is saved.
            cd_workflow_edicao = this.database.insertOrThrow(this.TABLE_NAME, null, values);

            // Null and empty fragment lists are treated alike: items are then saved without any
            // form data.
            boolean haveForms = (dynamicFormFragmentList != null && dynamicFormFragmentList.size() > 0);

            // An edition without items is stored as the edition row alone.
            if (workflowEdicao.getWorkflowItemEdicaoList() != null && workflowEdicao.getWorkflowItemEdicaoList().size() > 0){
                int positionOfList = 0;
                for (WorkflowItemEdicao itemEdicao : workflowEdicao.getWorkflowItemEdicaoList()) {

                    // Each item gets the new edition key as its foreign key before it is inserted,
                    // so the link exists from the first write.
                    itemEdicao.setCdWorkflowEdicao(cd_workflow_edicao);
                    // insertResposta is passed through unchanged, so the caller decides whether
                    // the item table also writes answers.
                    long cdWorkflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, insertResposta);

                    // Forms are matched to items by position: item 0 with form 0, item 1 with form
                    // 1. With 3 items and 2 forms the third item is saved without a form; with 2
                    // items and 3 forms the third form is never saved.
                    if(haveForms && positionOfList < dynamicFormFragmentList.size()){
                        DynamicFormFragment formFragment = dynamicFormFragmentList.get(positionOfList);
                        // The fragment must receive the item key before saveFormData, so this key
                        // comes from the insert just above.
                        formFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                        formFragment.saveFormData();
                    }

                    // Advanced for every item, including those without a form, so positions stay
                    // aligned with the fragment list.
                    positionOfList ++;
                }
            }


        }catch(Exception ex){
            // An exception inside the item loop lands here after the edition row already exists,
            // so the method still returns the new key even though some items or forms may not have
            // been saved.
            ExceptionManager.manageException("WorkflowEdicaoDAO", "insertWorkflowEdicao", ex);
        }finally {
            // The key is copied back onto the model only when the row was inserted; on failure the
            // model keeps the key it already had.
            if(cd_workflow_edicao > -1)
                workflowEdicao.setCdWorkflowEdicao(cd_workflow_edicao);

            this.close();
        }

        return cd_workflow_edicao;

    }

    /**
     * Loads several editions by key in one query. Returns null, not an empty list, when the key
     * list is null or empty; otherwise returns a list that is empty when nothing matches and
     * partly filled when an error stops the loop.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByCdWorkflowEdicao(List<Long> cdWorkflowEdicaoList){

        List<WorkflowEdicao> workflowEdicaoList = null;

        if(cdWorkflowEdicaoList != null && cdWorkflowEdicaoList.size() != 0){

            workflowEdicaoList = new ArrayList<WorkflowEdicao>();
            WorkflowEdicao workflowEdicao;


            Cursor cursor = null;
            List<WorkflowItemEdicao> workflowItemEdicaoList;

            // The key list is inlined into an IN clause rather than bound as selection arguments.
            String where = " where "+this.COLUMN_CD_WORKFLOW_EDICAO + " in ";
            String ids = "(";
            try{

                this.open(false);

                // Builds the IN list by quoting each key and appending ", " between keys and ") "
                // after the last. For keys [3, 7]: i=0 gives "('3', ", i=1 gives "('3', '7') ".
                for(int i = 0; i < cdWorkflowEdicaoList.size(); i++){
                    ids = ids + "'"+String.valueOf(cdWorkflowEdicaoList.get(i))+"'";
                    ids += (i < cdWorkflowEdicaoList.size()-1 ? ", " : ") ");
                }

                // There is no ORDER BY, so the result order is whatever SQLite returns, not the
                // order of the key list.
                String sql = "select * from "+ this.TABLE_NAME + where + ids;
                cursor = this.database.rawQuery(sql, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    long cdWorkflowEdicao = cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO));
                    // One extra item query per edition row, using the two-argument overload with
                    // false.
                    workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                    workflowEdicao = new WorkflowEdicao(
                            cdWorkflowEdicao,
                            cursor.getString(cursor.getColumnIndex(this.COLUMN_PROCESS_ID)),
                            cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_USUARIO)),
                            cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_WORKFLOW_EDICAO)),
                            cursor.getString(cursor.getColumnIndex(this.COLUMN_STATUS)),
                            UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(this.COLUMN_DATA_ATZ))),
                            cursor.getString(cursor.getColumnIndex(this.COLUMN_EST_REG)),
                            workflowItemEdicaoList);

                    workflowEdicaoList.add(workflowEdicao);

                    cursor.moveToNext();
                }

            }catch (Exception e) {
                ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoByCdWorkflowEdicao", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                this.close();
            }

        }

        return workflowEdicaoList;

    }

    /**
     * Convenience overload that passes false for getInactiveItens and true for getRespostas.
     */
    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao){
        return getWorkflowEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false, true);
    }

    /**
     * Reads one edition by key, passing both flags on to the item table. Returns null when no row
     * matches or when any step fails.
     */
    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao, boolean getInactiveItens, boolean getRespostas){

        WorkflowEdicao workflowEdicao = null;
        Cursor cursor = null;

        List<WorkflowItemEdicao> workflowItemEdicaoList;

        try{
            this.open(false);

            // The key is bound as a selection argument, converted to a string.
            String where = this.COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            String[] values = { "" + cdWorkflowEdicao};
            cursor = this.database.query(this.TABLE_NAME, null, where, values, null, null, null);
            cursor.moveToFirst();

            // only the first row is read
            if (!cursor.isAfterLast()) {

                // Both flags are forwarded to the item table, so the item list reflects the
                // caller's choice of inactive items and answers.
                workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, getInactiveItens, getRespostas);

                workflowEdicao = new WorkflowEdicao(
                        cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_PROCESS_ID)),
                        cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_USUARIO)),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(this.COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_EST_REG)),
                        workflowItemEdicaoList);

                // Advancing here does not change the result, because only the first row is read.
                cursor.moveToNext();
            }

        }catch (Exception e) {
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoByCdWorkflowEdicao", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return workflowEdicao;
    }

    /**
     * Counts the editions of one user; returns 0 when none match or the query fails. cdUsuario is
     * a long concatenated into the SQL, so only a number can appear there.
     */
    public int getWorkflowEdicaoCount(long cdUsuario){

        int quantity = 0;

        Cursor cursor = null;
        String where = "WHERE "+this.COLUMN_CD_USUARIO+"="+cdUsuario;

        try{

            this.open(false);
            String query = "SELECT COUNT("+this.COLUMN_CD_WORKFLOW_EDICAO+") FROM "+this.TABLE_NAME +" "+where;

            cursor = this.database.rawQuery(query, null);
            cursor.moveToFirst();

            // COUNT always yields one row, so this branch is normally taken and quantity is that
            // count.
            if(!cursor.isAfterLast()){
                quantity = cursor.getInt(0);
            }

        }catch (Exception e) {
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoCount", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return quantity;
    }

    /**
     * Lists all editions of a user, newest data_atz first, loading items per edition with one
     * query each. Any edition whose process definition lookup returns null is stored and returned
     * as SUSPENDED.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByCdUsuario(long cdUsuario) {
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        WorkflowEdicao workflowEdicao;
        Cursor cursor = null;

        List<WorkflowItemEdicao> workflowItemEdicaoList;

        try{
            this.open(false);

            String where = this.COLUMN_CD_USUARIO + " = ?";
            String[] values = { "" + cdUsuario};
            cursor = this.database.query(this.TABLE_NAME, null, where, values, null, null, this.COLUMN_DATA_ATZ + " DESC");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String processId = cursor.getString(cursor.getColumnIndex(this.COLUMN_PROCESS_ID));
                long cdWorkFlowEdicao = cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO));
                String status = cursor.getString(cursor.getColumnIndex(this.COLUMN_STATUS));

                // editions whose process definition no longer exists are suspended
                if(Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(processId) == null){
                    // updateWorkflowEdicaoStatus opens and closes a connection through this same
                    // DAO while this cursor is still being read. The in-memory status below
                    // becomes SUSPENDED whether or not that update succeeds.
                    this.updateWorkflowEdicaoStatus(cdWorkFlowEdicao, "SUSPENDED");
                    status = "SUSPENDED";
                }

                // The item list is loaded with the two-argument overload and false, the same as in
                // the multi-key getter.
                workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkFlowEdicao, false);

                // cdUsuario comes from the argument rather than the row; both are equal because of
                // the WHERE filter.
                workflowEdicao = new WorkflowEdicao(
                        cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_PROCESS_ID)),
                        cdUsuario,
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_WORKFLOW_EDICAO)),
                        status,
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(this.COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_EST_REG)),
                        workflowItemEdicaoList);

                workflowEdicaoList.add(workflowEdicao);

                cursor.moveToNext();
            }

        }catch (Exception e) {
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoByCdUsuario", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return workflowEdicaoList;
    }

    /**
     * Rebuilds a user's editions from one flattened join instead of one query per edition. Each
     * edition gets its active items, their geometries with geometry origins, and their answers. A
     * non-null positive cdWorkflowEdicao restricts the result to that edition; null, zero or a
     * negative value reads all. Editions with no active item are absent because the item join is
     * inner.
     */
    public List<WorkflowEdicao> getWorkflowEdicao(long cdUsuario, @Nullable Long cdWorkflowEdicao) {

        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        Cursor cursor = null;

        try {
            this.open(false);
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_PROCESS_ID + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_USUARIO + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_STATUS + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_DATA_ATZ + ", ");
            query.append(WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_EST_REG + ", ");

            // Item columns that share names with edition columns are aliased (status1, data_atz1,
            // est_reg1) so getColumnIndex can tell the two apart below.
            query.append("GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.cd_item, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.workflow_id, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.workflow_identification, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.status AS status1, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.data_atz AS data_atz1, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.est_reg AS est_reg1, ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.ativo, ");

            query.append("TABLE_UNION.CODIGO, ");
            query.append("TABLE_UNION.VALOR, ");
            query.append("TABLE_UNION.ID, ");

            query.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.cd_workflow_geometria_origem, ");
            query.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.chave_geometria, ");
            query.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.column_original_size ");

            query.append("FROM " + WorkflowEdicaoDAO.TABLE_NAME + " ");
            query.append("INNER JOIN GIS_WORKFLOW_ITEM_EDICAO ");
            query.append("ON " + WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + "=GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao ");
            // The derived table TABLE_UNION merges geometries and answers into one column set.
            // Geometry rows carry CODIGO as geometry key, VALOR as geometry JSON and ID as NULL.
            // Answer rows carry CODIGO as answer key, VALOR as question id and ID as the answer
            // text. FK links both kinds to their item. UNION also drops identical rows.
            query.append("LEFT JOIN ( ");
                query.append("SELECT ");
                query.append("GIS_WORKFLOW_GEOMETRIA.cd_workflow_geometria ");
                query.append("AS CODIGO, ");
                query.append("GIS_WORKFLOW_GEOMETRIA.geometria_json ");
                query.append("AS VALOR, ");
                query.append("NULL AS ID, ");
                query.append("GIS_WORKFLOW_GEOMETRIA.cd_workflow_item_edicao ");
                query.append("AS FK ");
                query.append("FROM GIS_WORKFLOW_GEOMETRIA ");

                query.append("UNION ");

                query.append("SELECT ");
                query.append("GIS_WORKFLOW_RESPOSTA.cd_workflow_resposta ");
                query.append("AS CODIGO, ");
                query.append("GIS_WORKFLOW_RESPOSTA.id_questao ");
                query.append("AS VALOR, ");
                query.append("GIS_WORKFLOW_RESPOSTA.resposta ");
                query.append("AS ID, ");
                query.append("GIS_WORKFLOW_RESPOSTA.cd_workflow_item_edicao ");
                query.append("AS FK ");
                query.append("FROM GIS_WORKFLOW_RESPOSTA) ");
            query.append("TABLE_UNION ");
            // Left join, so an item with neither geometry nor answer still yields one row with
            // null union columns.
            query.append("ON TABLE_UNION.FK=GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao ");
            // Origins join only to geometry rows (ID IS NULL), so answer rows carry null origin
            // columns, and a geometry with several origins appears once per origin.
            query.append("LEFT JOIN GIS_WORKFLOW_GEOMETRIA_ORIGEM ");
                query.append("ON TABLE_UNION.CODIGO=cd_workflow_geometria AND TABLE_UNION.ID IS NULL ");
            // cdUsuario and cdWorkflowEdicao are numbers concatenated straight into the SQL.
            query.append("WHERE " + WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_USUARIO + "=" + cdUsuario + " ");
            if(cdWorkflowEdicao != null && cdWorkflowEdicao > 0){
                query.append("AND " + WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + "=" + cdWorkflowEdicao + " ");
            }
            // Only active items (ativo 'S') are read, so inactive items never appear in the
            // rebuilt trees.
            query.append("AND GIS_WORKFLOW_ITEM_EDICAO.ativo=" + "'S' ");

            // Grouping by edition, item, union ID, union code and origin key collapses duplicate
            // joined rows to one per combination.
            query.append("GROUP BY " + WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + ", ");
            query.append("GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, ");
            query.append("TABLE_UNION.ID, ");
            query.append("TABLE_UNION.CODIGO, ");
            query.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.cd_workflow_geometria_origem ");
            // Rows are ordered only by the edition's data_atz. The loop below assumes all rows of
            // one edition, of one item and of one geometry arrive next to each other.
            query.append("ORDER BY " + WorkflowEdicaoDAO.TABLE_NAME + "." + WorkflowEdicaoDAO.COLUMN_DATA_ATZ + " DESC");

            cursor = this.database.rawQuery(query.toString(), null);
            cursor.moveToFirst();

            // Last keys seen, starting at -1 so the first row always starts a new edition and a
            // new item.
            long cd_workflow_edicao_lido = -1;
            long cd_workflow_item_edicao_lido = -1;
            long codigo_valor_lido = -1;
            WorkflowEdicao workflowEdicao = null;
            WorkflowItemEdicao workflowItemEdicao = null;
            WorkflowGeometria workflowGeometria = null;
            // Placeholder lists: each is replaced when a new edition, item or geometry starts. The
            // models keep references to these lists, so later add calls fill objects already
            // placed in the result.
            List<WorkflowItemEdicao> workflowItemEdicaoList = new ArrayList<>();
            List<WorkflowGeometria> geometriaArrayList = new ArrayList<>();
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            List<WorkflowResposta> respostaArrayList = new ArrayList<>();


            // Example: edition 5 with item 11, holding geometry 40 with origins 1 and 2 plus
            // answer 90, gives three rows: (5,11,40,ID null,origin 1), (5,11,40,ID null,origin 2)
            // and (5,11,90,ID set,no origin). The loop builds one edition, one item, one geometry
            // with two origins and one answer.
            while (!cursor.isAfterLast()) {

                long cdWorkflowEdicaoAtual = cursor.getLong(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO));
                long cdWorkflowItemEdicaoAtual = cursor.getLong(cursor.getColumnIndex("cd_workflow_item_edicao"));
                // Read before the null check below but only used when CODIGO is not null.
                long codigoValorAtual = cursor.getLong(cursor.getColumnIndex("CODIGO"));

                // A change of edition key starts a fresh item list and appends the new edition to
                // the result at once.
                if(cd_workflow_edicao_lido != cdWorkflowEdicaoAtual){
                    cd_workflow_edicao_lido = cdWorkflowEdicaoAtual;

                    workflowItemEdicaoList = new ArrayList<>();

                    workflowEdicao = new WorkflowEdicao(
                                    cd_workflow_edicao_lido,
                                    cursor.getString(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_PROCESS_ID)),
                                    cdUsuario,
                                    cursor.getString(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO)),
                                    cursor.getString(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_STATUS)),
                                    UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_DATA_ATZ))),
                                    cursor.getString(cursor.getColumnIndex(WorkflowEdicaoDAO.COLUMN_EST_REG)),
                                    workflowItemEdicaoList
                            );

                    workflowEdicaoList.add(workflowEdicao);

                }

                // A change of item key starts fresh geometry, origin and answer lists for that
                // item and appends the item to the current edition's list.
                if(cd_workflow_item_edicao_lido != cdWorkflowItemEdicaoAtual){
                    cd_workflow_item_edicao_lido = cdWorkflowItemEdicaoAtual;

                    geometriaArrayList = new ArrayList<>();
                    workflowGeometriaOrigemList = new ArrayList<>();
                    respostaArrayList = new ArrayList<>();

                    workflowItemEdicao = new WorkflowItemEdicao(
                                    cd_workflow_item_edicao_lido,
                                    cd_workflow_edicao_lido,
                                    cursor.getString(cursor.getColumnIndex("cd_item")),
                                    cursor.getString(cursor.getColumnIndex("workflow_id")),
                                    cursor.getString(cursor.getColumnIndex("workflow_identification")),
                                    cursor.getString(cursor.getColumnIndex("status1")),
                                    UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex("data_atz1"))),
                                    cursor.getString(cursor.getColumnIndex("est_reg1")),
                                    cursor.getString(cursor.getColumnIndex("ativo")),
                                    geometriaArrayList,
                                    respostaArrayList
                            );

                    workflowItemEdicaoList.add(workflowItemEdicao);

                }

                // an item with no geometry and no answer yields one all-null joined row
                if(cursor.isNull(cursor.getColumnIndex("CODIGO"))){
                    // The item was already created above, so skipping leaves it with empty
                    // geometry and answer lists.
                    cursor.moveToNext();
                    continue;
                }

                // ID decides the row's side of the union: null or empty means geometry, anything
                // else means answer.
                String idAtual = cursor.getString(cursor.getColumnIndex("ID"));

                // rows without ID come from the geometry side of the union
                if(idAtual == null || "".equals(idAtual)){

                    // A new geometry starts only when CODIGO differs from the last geometry key;
                    // that key is not reset per item, and answer rows never change it.
                    if(codigo_valor_lido != codigoValorAtual){
                        codigo_valor_lido = codigoValorAtual;
                        workflowGeometriaOrigemList = new ArrayList<>();

                        workflowGeometria = new WorkflowGeometria(cursor.getLong(cursor.getColumnIndex("CODIGO")),
                                                                  cd_workflow_item_edicao_lido,
                                                                  cursor.getString(cursor.getColumnIndex("VALOR")),
                                                                  workflowGeometriaOrigemList
                                                                 );
                        geometriaArrayList.add(workflowGeometria);

                    }

                    // Adds one origin per row to the current geometry's list; on a geometry row
                    // with no matching origin, the origin columns read here are null.
                    WorkflowGeometriaOrigem workflowGeometriaOrigem = new WorkflowGeometriaOrigem(
                            cursor.getLong(cursor.getColumnIndex("cd_workflow_geometria_origem")),
                            codigo_valor_lido,
                            cursor.getString(cursor.getColumnIndex("chave_geometria")),
                            cursor.getDouble(cursor.getColumnIndex("column_original_size"))
                    );

                    workflowGeometriaOrigemList.add(workflowGeometriaOrigem);

                }else{

                     // Each answer row adds one answer to the current item's list; duplicates are
                     // limited only by the UNION and GROUP BY above.
                     WorkflowResposta workflowResposta = new WorkflowResposta(cursor.getLong(cursor.getColumnIndex("CODIGO")),
                                                                              codigoValorAtual,
                                                                              idAtual,
                                                                              cursor.getString(cursor.getColumnIndex("VALOR"))
                                                                             );
                     respostaArrayList.add(workflowResposta);

                }

                cursor.moveToNext();
            }

        }catch(Exception ex){
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoByCdUsuario", ex);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
            this.close();
        }

        // On error, the editions built before the failure are still returned.
        return workflowEdicaoList;
    }

    /**
     * Convenience overload that always loads each edition's items.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status){
        return getWorkflowEdicaoByStatus(cdUsuario, status, true);
    }

    /**
     * Lists a user's editions filtered by status, newest data_atz first. "ALL" skips the status
     * filter, "NOT_SUSPENDED" keeps every status except SUSPENDED, and any other value must match
     * exactly.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status, boolean getChildLists) {
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        WorkflowEdicao workflowEdicao;
        Cursor cursor = null;

        List<WorkflowItemEdicao> workflowItemEdicaoList;

        try{
            this.open(false);
            String[] values;

            // status must not be null: equals on null throws, and the catch then returns an empty
            // list.
            if(status.equals("ALL")){
                String where = this.COLUMN_CD_USUARIO + " = ? ";
                values = new String[]{String.valueOf(cdUsuario)};
                cursor = this.database.query(this.TABLE_NAME, null, where, values, null, null, this.COLUMN_DATA_ATZ + " DESC");
            }else if(status.equals("NOT_SUSPENDED")){
                // SQL != never matches a NULL status, so editions with NULL status are left out
                // here but included under ALL.
                String where = this.COLUMN_CD_USUARIO + " = ? AND " + this.COLUMN_STATUS + " != ?";
                values = new String[]{ "" + cdUsuario, "SUSPENDED"};
                cursor = this.database.query(this.TABLE_NAME, null, where, values, null, null, this.COLUMN_DATA_ATZ + " DESC");
            }else{
                String where = this.COLUMN_CD_USUARIO + " = ? AND " + this.COLUMN_STATUS + " = ?";
                values = new String[]{ "" + cdUsuario, status};
                cursor = this.database.query(this.TABLE_NAME, null, where, values, null, null, this.COLUMN_DATA_ATZ + " DESC");
            }

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String processId = cursor.getString(cursor.getColumnIndex(this.COLUMN_PROCESS_ID));
                long cdWorkFlowEdicao = cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO));
                workflowItemEdicaoList = null;

                // When getChildLists is false the item list stays null rather than empty, so
                // callers must check before iterating.
                if(getChildLists)
                    workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkFlowEdicao, false);

                workflowEdicao = new WorkflowEdicao(
                        cursor.getLong(cursor.getColumnIndex(this.COLUMN_CD_WORKFLOW_EDICAO)),
                        processId,
                        cdUsuario,
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_DCR_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(this.COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(this.COLUMN_EST_REG)),
                        workflowItemEdicaoList);

                workflowEdicaoList.add(workflowEdicao);

                cursor.moveToNext();
            }

        }catch (Exception e) {
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowEdicaoByCdUsuario", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return workflowEdicaoList;
    }

    /**
     * Deletes the edition row with the model's key inside a transaction. Returns true only when at
     * least one row was removed; no item or answer rows are deleted by this method.
     */
    public boolean deleteWorkflowEdicao(WorkflowEdicao workflowEdicao){
        boolean deletado;
        try{

            String where = this.COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            String[] values = { workflowEdicao.getCdWorkflowEdicao() + "" };

            this.open(false);
            this.database.beginTransaction();
            int rows = this.database.delete(this.TABLE_NAME, where, values);

            // Zero deleted rows is turned into an exception, so the result is false and the
            // transaction is never marked successful.
            if(rows != 0)
                Log.d(this.TAG, "deleteWorkflowEdicao/ " + rows + " row(s) deleted");
            else
                throw new Exception("Objeto n\ufffdo encontrado");

            deletado = true;
            database.setTransactionSuccessful();
        }catch(Exception e){
            deletado = false;
            ExceptionManager.manageException("WorkflowEdicaoDAO", "deleteWorkflowEdicao", e);
        }finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise the delete is
            // rolled back.
            this.database.endTransaction();
            this.close();
        }

        return deletado;
    }

    /**
     * Same as the model overload, but takes the key directly.
     */
    public boolean deleteWorkflowEdicao(long cdWorkflowEdicao){
        boolean deletado;
        try{

            String where = this.COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            String[] values = { cdWorkflowEdicao + "" };

            this.open(false);
            this.database.beginTransaction();
            int rows = this.database.delete(this.TABLE_NAME, where, values);

            if(rows != 0)
                Log.d(this.TAG, "deleteWorkflowEdicao/ " + rows + " row(s) deleted");
            else
                throw new Exception("Objeto n\ufffdo encontrado");

            deletado = true;
            database.setTransactionSuccessful();
        }catch(Exception e){
            deletado = false;
            ExceptionManager.manageException("WorkflowEdicaoDAO", "deleteWorkflowEdicao", e);
        }finally {
            this.database.endTransaction();
            this.close();
        }

        return deletado;
    }

    /**
     * Updates only status, description and data_atz (set to now); process id, user and est_reg
     * stay as stored. The result reflects only the edition row, so failures while saving items or
     * forms afterwards are logged and the method still returns true.
     */
    public boolean updateWorkflowEdicao(WorkflowEdicao workflowEdicao, List<DynamicFormFragment> dynamicFormFragmentList){

        int updatedRows = 0;

        try{

            this.open(false);

            ContentValues values = new ContentValues();
            values.put(this.COLUMN_STATUS,  workflowEdicao.getStatus());
            values.put(this.COLUMN_DATA_ATZ, this.getDateTime(new Date((System.currentTimeMillis()))));
            values.put(this.COLUMN_DCR_WORKFLOW_EDICAO,  workflowEdicao.getDcrWorkflowEdicao());

            String where = this.COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            String[] whereClause = { workflowEdicao.getCdWorkflowEdicao() + ""};

            updatedRows = this.database.update(this.TABLE_NAME, values, where, whereClause);

            // No matching row aborts before any item or form is touched, and the method returns
            // false.
            if(updatedRows == 0){
                throw new Exception("Objeto nao encontrado");
            }

            boolean haveForms = (dynamicFormFragmentList != null && dynamicFormFragmentList.size() > 0);

            if (workflowEdicao.getWorkflowItemEdicaoList() != null && workflowEdicao.getWorkflowItemEdicaoList().size() > 0){
                int positionOfList = 0;
                for (WorkflowItemEdicao itemEdicao : workflowEdicao.getWorkflowItemEdicaoList()) {

                    long cdWorkflowItemEdicao;

                    // Items with a positive key are updated in place. Other items get this
                    // edition's key and are inserted, always with insertResposta true, unlike
                    // insertWorkflowEdicao where the caller chooses.
                    if(itemEdicao.getCdWorkflowItemEdicao() > 0){
                        cdWorkflowItemEdicao = itemEdicao.getCdWorkflowItemEdicao();
                        Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(itemEdicao);
                    }else{
                        itemEdicao.setCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao());
                        cdWorkflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, true);
                    }

                    // Forms are paired with items by position as in insert, so a new item's form
                    // receives the key just generated and an updated item's form its existing key.
                    if(haveForms && positionOfList < dynamicFormFragmentList.size()){
                        DynamicFormFragment formFragment = dynamicFormFragmentList.get(positionOfList);
                        formFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                        formFragment.saveFormData();
                    }

                    positionOfList ++;
                }
            }

        }catch(Exception ex){
            ExceptionManager.manageException("WorkflowEdicaoDAO", "updateWorkflowEdicao", ex);
        }finally {
            this.close();
        }

        return updatedRows > 0;

    }

    /**
     * Changes only the status column, leaving data_atz as it was, so the edition keeps its place
     * in lists sorted by data_atz. Returns false when no row has the key or the update fails.
     */
    public boolean updateWorkflowEdicaoStatus(long cdWorkflowEdicao, String status){

        int updatedRows = 0;

        try{

            this.open(false);

            ContentValues values = new ContentValues();
            values.put(this.COLUMN_STATUS,  status);

            String where = this.COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            String[] whereClause = { cdWorkflowEdicao + ""};

            updatedRows = this.database.update(this.TABLE_NAME, values, where, whereClause);

            if(updatedRows == 0){
                throw new Exception("Objeto nao encontrado");
            }

        }catch(Exception ex){
            ExceptionManager.manageException("WorkflowEdicaoDAO", "updateWorkflowEdicaoStatus", ex);
        }finally {
            this.close();
        }

        return updatedRows > 0;

    }


    /**
     * Builds one summary per edition of a user, with the process definition name and the number of
     * active items, newest first. The inner joins drop editions whose process definition is not
     * found and editions with no active item.
     */
    public List<WorkflowViewObject> getWorkflowViewObjectList (long cdUsuario){

        List<WorkflowViewObject> retorno = new ArrayList<WorkflowViewObject>();

        Cursor cursor = null;
        String where = "WHERE "+this.TABLE_NAME+"."+this.COLUMN_CD_USUARIO+"="+cdUsuario + " ";

        try{

            this.open(false);

            // Attaches the process definition database, read-only, under the alias
            // processDefinition so one query can join across both files; it is detached again in
            // finally.
            this.attachDbToReadyOnly(WorkflowProcessDefinitionDAO.getPathFormDataDB(), "processDefinition");

            String consulta =
                            "SELECT " +
                                        this.TABLE_NAME + "." + this.COLUMN_CD_WORKFLOW_EDICAO +" AS codigo, " +
                                        this.TABLE_NAME + "." + this.COLUMN_DCR_WORKFLOW_EDICAO +" AS nome, " +
                                        "processDefinition.name AS tipo, " +
                                        "COUNT (GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao) AS quantidade, " +
                                        this.TABLE_NAME + "." + this.COLUMN_DATA_ATZ +" AS data_atz, " +
                                        this.TABLE_NAME + "." + this.COLUMN_STATUS+" " +
                            "FROM " + this.TABLE_NAME + " "+
                            "INNER JOIN processDefinition " +
                                            "ON " + this.TABLE_NAME + "." + this.COLUMN_PROCESS_ID + "=" + "processDefinition.id " +
                            "INNER JOIN GIS_WORKFLOW_ITEM_EDICAO " +
                                            "ON (" + this.TABLE_NAME + "." + this.COLUMN_CD_WORKFLOW_EDICAO + "=" + "GIS_WORKFLOW_ITEM_EDICAO" + ".cd_workflow_edicao"+" AND GIS_WORKFLOW_ITEM_EDICAO" +".ativo = 'S') "+
                            where +
                            "GROUP BY GIS_WORKFLOW_EDICAO.cd_workflow_edicao, GIS_WORKFLOW_EDICAO.dcr_workflow_edicao, processDefinition.name, GIS_WORKFLOW_EDICAO.status "+
                            "ORDER BY " +
                                         this.TABLE_NAME+ "."+WorkflowEdicaoDAO.COLUMN_DATA_ATZ + " DESC";

            cursor = this.database.rawQuery(consulta, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()){

                // quantidade is the count of active items for the edition, produced by the GROUP
                // BY on edition columns.
                retorno.add(new WorkflowViewObject(cursor.getLong(cursor.getColumnIndex("codigo")),
                                                   cursor.getString(cursor.getColumnIndex("nome")),
                                                   cursor.getString(cursor.getColumnIndex("tipo")),
                                                   cursor.getInt(cursor.getColumnIndex("quantidade")),
                                                   cursor.getString(cursor.getColumnIndex("status")),
                                                   UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex("data_atz")))
                                    )
                );

                cursor.moveToNext();
            }

        }catch (Exception ex){
            ExceptionManager.manageException("WorkflowEdicaoDAO", "getWorkflowViewObject", ex);
        }finally {
            if(cursor != null)
                cursor.close();
            // Runs before close even when the attach or the query failed.
            this.detachDb("processDefinition");
            this.close();
        }

        return retorno;
    }


}
