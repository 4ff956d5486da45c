/*
 * Stores downloaded workflow maps in the local SQLite table GIS_WORKFLOW_MAPA and turns its rows
 * into WorkflowMapa models or into GISagriMap entries for map lists. Each query method opens the
 * inherited connection, runs its statement, and closes the cursor and connection in a finally
 * block. Callers therefore get an empty list, null or false instead of an exception when something
 * fails. Rows are keyed by the autoincrement cd_workflow_mapa, while id_workflow_mapa holds the
 * identifier shared with downloaded files and process links. New rows come from insertWorkflowMapa
 * or saveUpdateInfo, and both record a download in the action log only after a row is actually
 * inserted.
 */
package com.telrenor.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.FileDAO;
import com.telrenor.gisagri.dao.ITable;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.LogAcoes;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowMapaDAO extends DAO implements ITable {

    private final String TAG = "WorkflowMapaDAO";
    /**
     * Public and static so other DAOs and raw joins can name this table and its two identifier
     * columns without an instance.
     */
    public static String TABLE_NAME = "GIS_WORKFLOW_MAPA";
    public static String COLUMN_CD_WORKFLOW_MAPA = "cd_workflow_mapa";
    public static String COLUMN_ID_WORKFLOW_MAPA = "id_workflow_mapa";

    /**
     * These column names are instance fields, so outside code reaches them only through a DAO
     * instance, unlike the static table name and key columns above.
     */
    public String COLUMN_NM_MAPA = "nm_mapa";
    public String COLUMN_DCR_PATH_MAPA = "dcr_path_mapa";
    public String COLUMN_DCR_LAYER = "dcr_layer";
    public String COLUMN_DCR_CAMPO_PRINCIPAL = "dcr_campo_principal";
    public String COLUMN_DATA_DOWNLOAD = "data_download";

    /**
     * Built per instance from the column fields above; cd_workflow_mapa autoincrements, so callers
     * never supply it, and data_download holds whatever text getDateTime produces on write.
     */
    private String CREATE_TABLE =
            " create table "
                    + " if not exists "
                    + TABLE_NAME
                    + " ("
                    + COLUMN_CD_WORKFLOW_MAPA
                    + " integer primary key autoincrement, "
                    + " " + COLUMN_ID_WORKFLOW_MAPA + " text, "
                    + " " + COLUMN_NM_MAPA + " text, "
                    + " " + COLUMN_DCR_PATH_MAPA + " text, "
                    + " " + COLUMN_DCR_LAYER + " text,  "
                    + " " + COLUMN_DCR_CAMPO_PRINCIPAL + " text,  "
                    + " " + COLUMN_DATA_DOWNLOAD + " datetime  "
                    + " );";

    public WorkflowMapaDAO() {
    }

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase pDataBase) {
        try {
            pDataBase.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "create", e);
        } finally {
            database = pDataBase;
        }

    }

    @Override
    public void drop(SQLiteDatabase pDataBase) {
        try {
            pDataBase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "drop", e);
        }
    }

    /**
     * Returns the new row id, or -1 when opening, building or inserting fails; insertOrThrow
     * throws instead of returning -1, so the catch is the only failure path and _id keeps its
     * initial -1.
     */
    public long insertWorkflowMapa(WorkflowMapa pWorkflowMapa) {
        long _id = -1;


        try {
            open(false);
            database.beginTransaction();

            ContentValues cv = new ContentValues();

            cv.put(COLUMN_ID_WORKFLOW_MAPA, pWorkflowMapa.getIdWorkflowMapa());
            cv.put(COLUMN_NM_MAPA, pWorkflowMapa.getNmPathMapa());
            cv.put(COLUMN_DCR_PATH_MAPA, pWorkflowMapa.getDcrPathMapa());
            cv.put(COLUMN_DCR_LAYER, pWorkflowMapa.getDcrLayer());
            cv.put(COLUMN_DCR_CAMPO_PRINCIPAL, pWorkflowMapa.getDcrCampoPrincipal());
            cv.put(COLUMN_DATA_DOWNLOAD, getDateTime(pWorkflowMapa.getDataDownload()));

            _id = database.insertOrThrow(TABLE_NAME, null, cv);

            database.setTransactionSuccessful();

        } catch (Exception e) {

            ExceptionManager.manageException("WorkflowMapaDAO", "insertWorkflowMapa",
                    e);

        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise the insert is rolled
            // back. The action log writes on its own connection, so it comes after the commit.
            database.endTransaction();
            close();
            // Only a committed insert writes the generated key back into the model, so a failed
            // call leaves its cdWorkflowMapa untouched.
            if (_id > -1) {
                pWorkflowMapa.setCdWorkflowMapa(_id);
                LogAcoes.registerDownloadMapaWorkflow(pWorkflowMapa.getIdWorkflowMapa());
            }
        }

        return _id;
    }

    /**
     * Returns one WorkflowMapa for every row whose id_workflow_mapa equals the argument; the list
     * is empty when nothing matches or the query fails. WorkflowProcessDefinitionDAO uses this to
     * expand each process-map link into maps.
     */
    public List<WorkflowMapa> getWorkflowMapsByIdWorkflowMapa(String pIdWorkflowMapa) {
        List<WorkflowMapa> list = new ArrayList<WorkflowMapa>();
        Cursor c = null;

        try {
            open(false);

            String[] whereValues = new String[]{"" + pIdWorkflowMapa};

            String whereClauseString = COLUMN_ID_WORKFLOW_MAPA + " = ?";


            c = database.query(TABLE_NAME, null, whereClauseString, whereValues,
                    null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                list.add(new WorkflowMapa(c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_NM_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_PATH_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_LAYER)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_CAMPO_PRINCIPAL)),
                        UtilsDAO.parseDBStringToDate(c.getString(c
                                .getColumnIndex(COLUMN_DATA_DOWNLOAD)))));
                c.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException("WorkflowMapaDAO",
                    "getWorkflowMapByProcessId", e
            );

        } finally {

            if (c != null)
                c.close();

            close();
        }

        return list;

    }

    /**
     * Single-row variant of the list lookup: returns null when no row matches or the query fails.
     */
    public WorkflowMapa getWorkflowMapByIdWorkflowMapa(String pIdWorkflowMapa) {
        WorkflowMapa e = null;
        Cursor c = null;

        try {
            open(false);

            String[] whereValues = new String[]{pIdWorkflowMapa};

            String whereClauseString = COLUMN_ID_WORKFLOW_MAPA + " = ?";


            c = database.query(TABLE_NAME, null, whereClauseString, whereValues,
                    null, null, null);
            c.moveToFirst();
            // only the first matching row is read
            if (!c.isAfterLast()) {
                e = new WorkflowMapa(c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_NM_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_PATH_MAPA)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_LAYER)),
                        c.getString(c.getColumnIndex(COLUMN_DCR_CAMPO_PRINCIPAL)),
                        UtilsDAO.parseDBStringToDate(c.getString(c
                                .getColumnIndex(COLUMN_DATA_DOWNLOAD))));
                c.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("WorkflowMapaDAO",
                    "getWorkflowMapByProcessId", ex
            );

        } finally {

            if (c != null)
                c.close();

            close();
        }

        return e;

    }

    /**
     * Deletes by the autoincrement key, not by id_workflow_mapa, so the model must carry the cd
     * value set by insert or a query. A count of zero is turned into an exception that skips
     * setTransactionSuccessful, so endTransaction rolls back and the method returns false.
     */
    public boolean deleteWorkflowMapa(WorkflowMapa item) {
        boolean deleted = true;
        try {
            String whereClauseString = COLUMN_CD_WORKFLOW_MAPA + " = ?";
            String[] whereValues = {"" + item.getCdWorkflowMapa()};
            open(false);
            database.beginTransaction();
            int result = database.delete(TABLE_NAME, whereClauseString,
                    whereValues);
            if (result == 0) {
                throw new Exception(("Objeto n\ufffdo encontrado"));
            } else {
                Log.d(TAG, "deleteWorkflowMapa/ " + result + " row(s) deleted");
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "deleteWorkflowMapa", e);
            deleted = false;
        } finally {
            database.endTransaction();
            close();
        }

        return deleted;
    }

    /**
     * Rewrites every stored column, including id_workflow_mapa, of the row matching the model's cd
     * key, without an explicit transaction. Zero affected rows is thrown into the catch and
     * reported as false.
     */
    public boolean updateWorkflowMapa(WorkflowMapa pWorkflowMapa) {
        boolean updated = true;
        try {
            open(false);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID_WORKFLOW_MAPA, pWorkflowMapa.getIdWorkflowMapa());
            cv.put(COLUMN_DCR_PATH_MAPA, pWorkflowMapa.getDcrPathMapa());
            cv.put(COLUMN_NM_MAPA, pWorkflowMapa.getNmPathMapa());
            cv.put(COLUMN_DCR_LAYER, pWorkflowMapa.getDcrLayer());
            cv.put(COLUMN_DCR_CAMPO_PRINCIPAL, pWorkflowMapa.getDcrCampoPrincipal());
            cv.put(COLUMN_DATA_DOWNLOAD, getDateTime(pWorkflowMapa.getDataDownload()));

            String whereClauseString = COLUMN_CD_WORKFLOW_MAPA + " = ?";
            String[] whereValues = {"" + pWorkflowMapa.getCdWorkflowMapa()};

            int result = database.update(TABLE_NAME, cv, whereClauseString, whereValues);
            if (result == 0) {
                throw new Exception(("Objeto n\ufffdo encontrado"));
            }

        } catch (Exception e) {
            ExceptionManager.manageException("WorkflowMapaDAO", "updateWorkflowMapa",
                    e);
            updated = false;
        } finally {
            close();
        }
        return updated;
    }

    /**
     * Deletes every row whose key is absent from the list. For [3, 7] the loop builds the text 3,7
     * and the clause cd_workflow_mapa not in (3,7). A null or empty list returns before any SQL,
     * so it deletes nothing rather than clearing the table.
     */
    public void deleteWorkflowMapasNotIn(List<Long> pKeepWorkflowMapasList) {
        if (pKeepWorkflowMapasList == null || pKeepWorkflowMapasList.size() == 0)
            return;

        try {
            String inClause = null;
            for (Long currentCode : pKeepWorkflowMapasList) {
                if (inClause == null)
                    inClause = "" + currentCode;
                else
                    inClause += "," + currentCode;
            }

            // The keys are joined into the SQL text rather than bound, which is why delete
            // receives null selection arguments.
            String whereClauseString = COLUMN_CD_WORKFLOW_MAPA + " not in (" + inClause + ")";

            open(false);

            database.delete(TABLE_NAME, whereClauseString, null);
        } catch (Exception e) {
            ExceptionManager.manageException("WorkflowMapaDAO", "updateWorkflowMapa",
                    e);
        } finally {
            close();
        }
    }

    /**
     * Lists stored maps as WORKFLOW GISagriMap entries whose description is always the localized
     * workflow label.
     */
    public List<GISagriMap> getDownloadWorkflowGISagriMap() {

        List<GISagriMap> list = new ArrayList<>();
        Cursor c = null;

        try {
            open(false);
            // With several clients, rows are inner-joined to the file table on id_workflow_mapa
            // equal to the generated-file id, keeping only files whose filter column equals the
            // current client code, so a map with no matching file row is left out. Otherwise every
            // row is returned.
            if (PreferenceManager.getInstance().isMultiClient()) {
                long cdGrupo = PreferenceManager.getInstance().getCurrentClientCode();
                String query = "select * from " + TABLE_NAME + " inner join " + Database.TABLE_FILE.TABLE_NAME + " on " + COLUMN_ID_WORKFLOW_MAPA +
                        " = " + FileDAO.COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " where " + FileDAO.COLUMN.FILTRO + " = " + cdGrupo;

                c = database.rawQuery(query, null);
            } else {
                c = database.query(TABLE_NAME, null, null, null, null, null, null);
            }
            c.moveToFirst();
            while (!c.isAfterLast()) {
                GISagriMap e = new GISagriMap();
                e.setId(c.getString(c.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)));
                e.setName(c.getString(c.getColumnIndex(COLUMN_NM_MAPA)));
				e.setDescription(GISagriApplication.getAppContext().getString(R.string.label_workflow));
                e.setPath(c.getString(c.getColumnIndex(COLUMN_DCR_PATH_MAPA)));
                e.setType(GISagriMap.MapType.WORKFLOW);
                list.add(e);
                c.moveToNext();
            }

        } catch (Exception e) {


            ExceptionManager.manageException("WorkflowMapaDAO",
                    "getWorkflowMapByProcessId", e
            );

        } finally {
            if (c != null)
                c.close();
            close();
        }

        return list;
    }

    /**
     * Upserts the row for a downloaded file, keyed by the file id stored in id_workflow_mapa. Null
     * or empty metadata returns before the database is opened; a metadata JSON missing name,
     * dcrLayer or dcrField raises JSONException, which is only printed, so nothing is written.
     */
    public void saveUpdateInfo(File file) {
        Cursor cursor = null;
        try {
            if (file.getMetadata() == null || file.getMetadata().isEmpty()) {
                return;
            }

            open();

            // Selects the constant 1 only to learn whether a row with this id already exists.
            cursor = database.query(TABLE_NAME, new String[]{"1"}, COLUMN_ID_WORKFLOW_MAPA + "=?", new String[]{file.getId()}, null, null, null);

            JSONObject metadata = new JSONObject(file.getMetadata());

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NM_MAPA, metadata.getString("name"));
            contentValues.put(COLUMN_DCR_LAYER, metadata.getString("dcrLayer"));
            contentValues.put(COLUMN_DCR_CAMPO_PRINCIPAL, metadata.getString("dcrField"));
            contentValues.put(COLUMN_DCR_PATH_MAPA, file.getLocalPath());
            // data_download is reset to the current time on both the update and the insert path.
            contentValues.put(COLUMN_DATA_DOWNLOAD, getDateTime(Calendar.getInstance().getTime()));

            // An existing row is updated in place without logging; only the insert branch sets
            // id_workflow_mapa and records a download, and only when insert returns a row id
            // rather than -1.
            if (cursor.moveToFirst()) {
                database.update(TABLE_NAME, contentValues, COLUMN_ID_WORKFLOW_MAPA + "=?", new String[]{file.getId()});
            } else {
                contentValues.put(COLUMN_ID_WORKFLOW_MAPA, file.getId());

                if (database.insert(TABLE_NAME, null, contentValues) > -1) {
                    LogAcoes.registerDownloadMapaWorkflow(file.getId());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
        }
    }

}
