/*
 * Downloads the workflow database and the workflow map archives for the logged-in user and records
 * them in the local database. startWorkflowSync writes the database on a background task and
 * suspends edits whose process is no longer defined, then chains to syncWorkflowMaps, which posts
 * to a maps endpoint, refreshes known maps and collects new or stale ones in itemsToSync. syncMaps
 * queues those with the system DownloadManager and followDownloadingStatus polls their progress on
 * a plain thread, while the receiver registered in the constructor passes each completed download
 * to saveDownload, which unzips it and sets the item's finished flag the poller waits on. The
 * early exits and the poller's end call finishWorkflowMapsSync, which broadcasts updateSync,
 * unregisters the receiver and runs the finish callback. The class also builds the JSON parameter
 * for workflow answers, embedding attachment files as Base64.
 */
package com.telrenor.gisagri.sync;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;
import android.widget.Toast;

import com.telrenor.gisagri.Exceptions.InflorHubException;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowProcesso;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.InflorHub.InflorHub;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.QuestionBuilder;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance carries the state of one run: the receiver is registered in the constructor and
 * removed in finishWorkflowMapsSync, and itemsToSync and downloadIds are shared between the UI
 * thread, the receiver and the polling thread.
 */
public class WorkflowSync {

    /**
     * Callback posted with runOnUiThread at the end of finishWorkflowMapsSync, whichever stage led
     * there.
     */
    public ParameterRunnable actionOnFinish;

    /**
     * Used for dialogs, toasts, receiver registration and the download service, and cast to
     * Activity when the callback runs.
     */
    public Context context;
    /**
     * Assigned in syncMaps; the receiver only queries it once downloadIds has entries, since its
     * loop runs over those ids.
     */
    private DownloadManager downloadManager;
    private BroadcastReceiver broadcastReceiver;
    private ProgressDialog syncMapProgress;
    /**
     * Built by syncWorkflowMaps; an item's position is the number written into its download title
     * and read back by saveDownload, so the order must stay fixed while downloads run.
     */
    private List<WorkflowMapItemSync> itemsToSync;
    private ProgressDialog progressDlg;
    /**
     * Filled by syncMaps in the same order as itemsToSync, so index i of this list and index i of
     * itemsToSync name the same map.
     */
    private List<Long> downloadIds = new ArrayList<>();
    /**
     * Sum of the total sizes reported before polling starts; every progress percentage divides by
     * it.
     */
    long total_bytes = 0;
    /**
     * Reset to zero on each polling pass and then set from that pass's byte count.
     */
    int sum_percent = 0;

    /**
     * Registering here means completion broadcasts are caught for the whole run, including
     * downloads that finish before polling begins.
     */
    public WorkflowSync(Context context, ParameterRunnable parameterRunnable) {
        this.actionOnFinish = parameterRunnable;
        this.context = context;
        this.broadcastReceiver = createBroadcastReceiverToDownload();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Entry point of the full sync: checks the two hub preferences, fetches and writes the
     * workflow database in the background, and on success moves on to syncWorkflowMaps.
     */
    public void startWorkflowSync() {
        // Both preferences are read on every call, so a changed setting takes effect on the next
        // sync.
        String urlApiWorkflowInflorHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");
        final String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
        // Without both hub settings the sync only wraps up, with no message.
        if (urlApiWorkflowInflorHub == null || urlApiWorkflowInflorHub.isEmpty()
                || cdEmpresaConfig == null || cdEmpresaConfig.isEmpty()) {
            finishWorkflowMapsSync();
            return;
        }

        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.label_workflow);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources()
                .getString(R.string.msg_sync_check_database_workflow);

        String msgSyncTextSv = GISagriApplication.getAppContext().getResources()
                .getString(R.string.msg_sync_save_database_workflow);

        final ProgressDialog downProgress = ProgressUtil.downloadProgressDialog(context, msgSyncTextDwn, msgSyncTitle);
        // This indeterminate dialog is the one shown from onPreExecute until onPostExecute while
        // the database is fetched and written.
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(context, msgSyncTitle, msgSyncTextSv);

        final ProgressHandler downHandler = new ProgressHandler(downProgress);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mString = (String) msg.obj;
                Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
            }
        };

        // fetch the database from webservice
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected void onPreExecute() {
                unzipProgress.show();
            }

            @Override
            protected Exception doInBackground(Void... values) {
                Exception exception = null;
                try {
                    // A non-numeric preference makes parseInt throw NumberFormatException, which
                    // the catch below returns and onPostExecute shows as a toast.
                    int cdEmpresa = Integer.parseInt(cdEmpresaConfig);
                    // A null result leaves the existing file and stored path untouched and still
                    // returns no exception, so the map sync runs as after a successful download.
                    byte[] database = InflorHub.getWorkflowDatabase(context, cdEmpresa,
                            GISagriApplication.getLoggedUser().getCdUsuario());
                    if (database != null) {
                        File databaseFile = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/workflow.db");
                        // Any previous workflow.db is removed and an empty file created before
                        // writing; the results of delete and createNewFile are not checked.
                        databaseFile.delete();
                        databaseFile.createNewFile();
                        // Closing in finally releases the stream even when write throws; that
                        // exception still reaches the catch and becomes the task result.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(databaseFile));
                        try {
                            bos.write(database);
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                        // updateWorkflowProcessDefinitionStatus catches its own exceptions, so a
                        // failure there does not stop the new path from being stored next.
                        updateWorkflowProcessDefinitionStatus();
                        // The path is stored only after the bytes have been written and the stream
                        // closed.
                        PreferenceManager.setWorkflowDbPath(databaseFile.getPath());
                    }
                } catch (Exception ex) {
                    exception = ex;
                }
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                // Dismissed on both outcomes before choosing the next step.
                unzipProgress.dismiss();

                if (exception == null) {
                    // The map stage starts only after the database stage succeeded, so the two
                    // stages never overlap.
                    syncWorkflowMaps();
                } else {
                    // Only the exception's class name is shown, for example
                    // java.lang.NumberFormatException for a bad cdEmpresa, and the sync then ends
                    // without the map stage.
                    Toast.makeText(context, exception.getClass().getName(), Toast.LENGTH_SHORT).show();
                    finishWorkflowMapsSync();
                }
            }
        }.execute();
    }


    // fetch the database from webservice
    public Exception getMetadata(final int idGrupoUnidadeGestao) throws ExecutionException, InterruptedException {
        // Unlike startWorkflowSync this reports instead of showing: missing hub preferences return
        // a new InflorHubException, and any other failure is returned rather than toasted.
        Exception exception = null;
        String urlApiWorkflowInflorHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");
        final String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
        if (urlApiWorkflowInflorHub == null || urlApiWorkflowInflorHub.isEmpty()
                || cdEmpresaConfig == null || cdEmpresaConfig.isEmpty()) {
            exception = new InflorHubException();
        } else {
            // execute().get() waits for the task's result, so this method blocks its calling
            // thread until the download and write are done; a failed or interrupted wait surfaces
            // as the declared ExecutionException or InterruptedException.
            exception = new AsyncTask<Void, Void, Exception>() {

                @Override
                protected Exception doInBackground(Void... values) {
                    Exception exception = null;
                    try {
                        int cdEmpresa = Integer.parseInt(cdEmpresaConfig);
                        // The codes stored for this group in TABLE_CFG_UNIDADE_GESTAO are passed
                        // along with the request, which is what makes the filtered database
                        // mentioned below.
                        int[] ugs = Database.TABLE_CFG_UNIDADE_GESTAO.getCds(idGrupoUnidadeGestao);
                        byte[] database = InflorHub.getWorkflowDatabase(context, cdEmpresa,
                                GISagriApplication.getLoggedUser().getCdUsuario(), ugs);
                        if (database != null) {
                            final OutputStream outputStream;
                            // a database filtered by management units gets its own file
                            final String workflowDbName;
                            if (ugs != null && ugs.length > 0) {
                                // For example, group 7 with at least one code gives 7_workflow.db;
                                // a null or empty code array falls back to workflow.db, the same
                                // name startWorkflowSync writes.
                                workflowDbName = String.format("%d_workflow.db", idGrupoUnidadeGestao);
                            } else {
                                workflowDbName = "workflow.db";
                            }
                            // The stored path is built from the read-only folder string, while the
                            // bytes below are written through the DocumentFile tree of the work
                            // folder.
                            final String fullFileName = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + workflowDbName;
                            DocumentFile documentFile = FileManager.getCurrentWorkFolder();
                            DocumentFile fileDoc = documentFile.findFile(workflowDbName);
                            // Deleting an existing document first lets createFile make a fresh one
                            // under workflowDbName.
                            if (fileDoc != null) {
                                fileDoc.delete();
                            }
                            fileDoc = documentFile.createFile(null, workflowDbName);
                            // The stream comes from the content resolver because the target is a
                            // DocumentFile URI, not a plain file path.
                            outputStream = GISagriApplication.getAppContext().getContentResolver().openOutputStream(fileDoc.getUri());
                            BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                            try {
                                bos.write(database);
                                bos.flush();
                            } finally {
                                bos.close();
                            }
                            // Here the path is stored before updateWorkflowProcessDefinitionStatus
                            // runs, the reverse of the order in startWorkflowSync; the path is
                            // saved per group id.
                            PreferenceManager.setWorkflowDbPath(idGrupoUnidadeGestao, fullFileName);
                            updateWorkflowProcessDefinitionStatus();
                        }
                    } catch (Exception ex) {
                        exception = ex;

                        // The stack trace is printed and the exception is handed back to the
                        // caller through get().
                        ex.printStackTrace();
                    }
                    return exception;
                }

            }.execute().get();
        }
        return exception;
    }


    /**
     * Suspends each edit of the logged user returned for status NOT_SUSPENDED whose process id is
     * absent from the current definition list: with definitions A and B, an edit on process C is
     * set to SUSPENDED and saved while edits on A or B stay as they are. Errors go to
     * ExceptionManager and are not rethrown, so both callers carry on.
     */
    private void updateWorkflowProcessDefinitionStatus() {

        try {
            List<WorkflowProcessDefinition> workflowProcessDefinitionList = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList();
            List<String> lstActiveProcess = new ArrayList<>();
            for (WorkflowProcessDefinition workflowProcessDefinition : workflowProcessDefinitionList) {
                lstActiveProcess.add(workflowProcessDefinition.getId());
            }
            List<WorkflowEdicao> workflowEdicaoList = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(
                    GISagriApplication.getLoggedUser().getCdUsuario(), "NOT_SUSPENDED", false);
            for (WorkflowEdicao workflowEdicao : workflowEdicaoList) {
                if (!lstActiveProcess.contains(workflowEdicao.getProcessId())) {
                    workflowEdicao.setStatus("SUSPENDED");
                    Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(workflowEdicao, null);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("WorkflowSync", "updateWorkflowProcessDefinitionStatus", ex);
        }

    }

    /**
     * Second stage: asks the server for the current map list, reconciles it with
     * TABLE_WORKFLOW_MAPA, fills itemsToSync with the maps to download, and then calls syncMaps on
     * success or finishWorkflowMapsSync on error.
     */
    public void syncWorkflowMaps() {
        // This dialog is dismissed in the catch below on error, or in the finally of syncMaps
        // otherwise.
        syncMapProgress = ProgressUtil.indeterminateUnzipProgressDialog(context,
                GISagriApplication.getAppContext().getString(R.string.workflow_sync_maps_tool_title),
                GISagriApplication.getAppContext().getString(R.string.workflow_sync_maps_tool_message));

        new AsyncTask<Void, Integer, Void>() {
            // Carries a failure from doInBackground to onPostExecute, which picks the next step on
            // the UI thread.
            private Exception exception;

            @Override
            protected void onPreExecute() {
                syncMapProgress.show();
            }

            @Override
            protected Void doInBackground(Void... values) {
                try {
                    String urlSyncWorkflowMaps = PreferenceManager.getInstance()
                            .getApiPreferences("UrlGISagriWorkflowMaps");
                    JSONObject json = null;
                    // A unit code above zero is sent as cd_unidade_gestao; otherwise json stays
                    // null and null is passed to POST.
                    if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                        json = new JSONObject();
                        json.accumulate("cd_unidade_gestao", GISagriApplication.getLoggedUser().getCdUnidadeGestao());
                    }
                    String syncMapsInfos = RestConnectionManager.POST(urlSyncWorkflowMaps, json);
                    // A null response skips the whole block without an exception, so itemsToSync
                    // keeps its earlier value, null on a first run, and syncMaps then ends the
                    // sync.
                    if (syncMapsInfos != null) {
                        JSONObject jsonReturn = new JSONObject(syncMapsInfos);
                        if (jsonReturn.getBoolean("success")) {
                            JSONArray jsonWorkflow = jsonReturn.getJSONArray("obj");
                            // Fresh lists each run: itemsToSync collects maps to download,
                            // activeMaps the local keys of maps the server still lists.
                            itemsToSync = new LinkedList<>();
                            List<Long> activeMaps = new LinkedList<>();
                            for (int i = 0; i < jsonWorkflow.length(); i++) {
                                JSONObject jsonObject = jsonWorkflow.getJSONObject(i);
                                WorkflowMapItemSync itemSync = new WorkflowMapItemSync();
                                String id = jsonObject.getString("ID_WORKFLOW_MAPA");
                                // The T between date and time is replaced with a space before
                                // parsing with UtilsDAO.parseDBStringToDate; a parse failure lands
                                // in the catch and aborts the whole list.
                                Date date = UtilsDAO.parseDBStringToDate(jsonObject.getString("DATA_GERACAO").replace("T", " "));
                                itemSync.setIdWorkflowMapa(id);
                                itemSync.setUrlDownload(jsonObject.getString("DCR_URL_DOWNLOAD"));
                                itemSync.setDataCriacao(date);
                                itemSync.setDcrLayer(jsonObject.getString("DCR_LAYER"));
                                itemSync.setDcrCampoPrincipal(jsonObject.getString("DCR_CAMPO_PRINCIPAL"));
                                JSONArray processes = jsonObject.getJSONArray("PROCESSES");
                                // Each PROCESSES entry is a process key string; filters are set to
                                // null.
                                itemSync.setProcessos(new LinkedList<WorkflowProcesso>());
                                for (int j = 0; j < processes.length(); j++) {
                                    WorkflowProcesso processo = new WorkflowProcesso();
                                    processo.setProcessKey(processes.getString(j));
                                    processo.setFilter(null);
                                    itemSync.getProcessos().add(processo);
                                }
                                // A map with no local row is always queued; a known map has its
                                // layer and main field refreshed and saved, and its key kept in
                                // activeMaps.
                                WorkflowMapa workflowMapa = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa(id);
                                if (workflowMapa == null) {
                                    itemsToSync.add(itemSync);
                                } else {
                                    workflowMapa.setDcrCampoPrincipal(itemSync.getDcrCampoPrincipal());
                                    workflowMapa.setDcrLayer(itemSync.getDcrLayer());
                                    Database.TABLE_WORKFLOW_MAPA.updateWorkflowMapa(workflowMapa);
                                    activeMaps.add(workflowMapa.getCdWorkflowMapa());
                                    // A known map is downloaded again only when its last download
                                    // is strictly older than DATA_GERACAO; an equal time does not
                                    // queue it.
                                    if (workflowMapa.getDataDownload().before(date)) {
                                        itemsToSync.add(itemSync);
                                    }
                                    // Process links of a known map are refreshed here whether or
                                    // not it is downloaded again; new maps get theirs in
                                    // saveDownload.
                                    Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa(
                                            String.valueOf(workflowMapa.getIdWorkflowMapa()), itemSync.getProcessos());
                                }
                            }
                            // Runs after the loop so activeMaps is complete; local maps whose key
                            // the server no longer listed are removed.
                            Database.TABLE_WORKFLOW_MAPA.deleteWorkflowMapasNotIn(activeMaps);
                        } else {
                            // A success value of false becomes an exception carrying the server's
                            // message, handled by the catch like any other failure.
                            throw new Exception(jsonReturn.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    syncMapProgress.dismiss();
                    ExceptionManager.manageException(getClass().getName(), "syncWorkflowMaps", e);
                    exception = e;
                }
                // Always returns null; the outcome reaches onPostExecute only through the
                // exception field.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (exception != null) {
                    ExceptionManager.manageException(getClass().getName(), "syncWorkflowMaps", exception);
                    finishWorkflowMapsSync();
                } else {
                    syncMaps();
                }
            }

        }.execute();
    }

    /**
     * Third stage: queues one DownloadManager request per item in itemsToSync order into the
     * public external folder named by FileManager.getSufixWorkFolderToRead, then hands the ids to
     * followDownloadingStatus.
     */
    private void syncMaps() {
        try {
            // With nothing to download the sync ends here, without the progress thread.
            if (itemsToSync == null || itemsToSync.size() == 0) {
                finishWorkflowMapsSync();
                return;
            }
            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            String output = FileManager.getSufixWorkFolderToRead();
            int indexId = 0;
            for (WorkflowMapItemSync workflowMapItemSync : itemsToSync) {
                String url = workflowMapItemSync.getUrlDownload();
                // The file name is the text after the last slash, so a URL ending in
                // /maps/area.zip saves as area.zip; a URL with no slash uses the whole string.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Hidden visibility keeps these downloads out of the notification shade.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setDestinationInExternalPublicDir(output, fileName);
                // the title carries the item index, read back when the download completes
                request.setTitle(indexId + "");
                // enqueue returns the id appended here, which keeps downloadIds aligned with the
                // item index written into the title.
                downloadIds.add(downloadManager.enqueue(request));
                indexId++;
            }
            followDownloadingStatus(downloadIds);

        } catch (Exception e) {
            // A failure while queuing is logged and this path does not call
            // finishWorkflowMapsSync.
            ExceptionManager.manageException(getClass().getName(), "downloadMaps", e);
        } finally {
            // The finally also runs on the early return for an empty list, so the map dialog is
            // dismissed on every exit from this method.
            if (syncMapProgress != null) {
                syncMapProgress.dismiss();
            }
        }
    }


    /**
     * Shows a horizontal dialog from 0 to 100, then on a background thread sums each download's
     * total size and polls all downloads until each is marked done, sending the percentage to the
     * dialog through mHandler.
     */
    private void followDownloadingStatus(final List<Long> downloadId) {
        progressDlg = new ProgressDialog(context);
        progressDlg.setMessage(context.getString(R.string.download_workflow_maps));
        progressDlg.setIndeterminate(false);
        progressDlg.setMax(100);
        progressDlg
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setCancelable(false);
        progressDlg.show();

        // Handler() binds to the calling thread's looper, the UI thread when reached from
        // onPostExecute, so setProgress runs there.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj holds the boxed percentage from the polling thread.
                int dl_progress = (Integer) msg.obj;
                progressDlg.setProgress(dl_progress);
            }
        };
        // Polling runs on a plain thread and ends only when every download has reported
        // STATUS_FAILED, or STATUS_SUCCESSFUL and been saved.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //completion status of each download, by position
                List<Boolean> downloading = new ArrayList<>();
                //query for each id
                Cursor cursor = null;
                //get each download's total size to calc the downloaded percentage
                for (int i = 0; i < downloadId.size(); i++) {
                    // One flag per download, all false before polling.
                    downloading.add(false);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId.get(i));
                    //keep querying while the size is still unknown (-1)
                    long parcial_bytes = -1;
                    while (parcial_bytes == -1) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // The previous cursor is closed before each new query, so at most one
                        // stays open.
                        cursor = downloadManager.query(query);
                        if (!cursor.moveToFirst()) {
                            break;
                        }
                        //get total size for the download
                        parcial_bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    }
                    //add size of the downloaded file
                    total_bytes += parcial_bytes;
                    //close cursor
                    cursor.close();
                }
                // keep checking all downloads to calculate and show the percentage until all are complete
                while (!checkDownloadListComplete(downloading)) {
                    //reset percentage
                    sum_percent = 0;
                    //reset downloaded size
                    long sum_bytes = 0;
                    // One Query object is reused, its id filter replaced for each download in
                    // turn.
                    DownloadManager.Query query = new DownloadManager.Query();
                    for (int index = 0; index < downloadId.size(); index++) {
                        Long id = downloadId.get(index);
                        query.setFilterById(id);
                        // get cursor of the query
                        cursor = downloadManager.query(query);
                        //avoid any downloading error
                        if (cursor.moveToFirst()) {
                            //add the downloaded size
                            sum_bytes += cursor
                                    .getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            //mark this specific id as complete
                            int status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // A failed status marks the entry complete, and so does a successful
                            // one once the completion broadcast has saved its map; any other
                            // status leaves it false.
                            if ((status == DownloadManager.STATUS_SUCCESSFUL && itemsToSync.get(index).isFinished())
                                    || status == DownloadManager.STATUS_FAILED) {
                                // A flag, once true, is never reset, so a download counts as done
                                // from the first pass that sees it finished.
                                downloading.set(index, true);
                            }
                        }
                        //close cursor
                        cursor.close();
                    }
                    //calculate the percentage to show to user
                    sum_percent += (100 * sum_bytes) / total_bytes;
                    // The percentage is 100 times the bytes so far divided by total_bytes in long
                    // integer math, so 3,000,000 of 12,000,000 bytes gives 25; a new Message
                    // carries it each pass.
                    Message msg = new Message();
                    msg.obj = sum_percent;
                    mHandler.sendMessage(msg);
                }
                //hide the progress dialog and send the broadcast
                finishWorkflowMapsSync();
            }
        }).start();
    }

    /**
     * True only for a non-null, non-empty list with no false entry: [true, true] is complete,
     * [true, false] and [] are not. syncMaps returns before polling when there are no items, so
     * the poller never starts with an empty list.
     */
    public boolean checkDownloadListComplete(List list) {
        return !(list == null || list.size() == 0) && !list.contains(false);
    }

    /**
     * Returns true once any item is unfinished and stays true for the rest of the loop: finished,
     * unfinished, finished gives true; all finished, an empty list or a null list give false.
     */
    private boolean checkSyncInProgress() {
        boolean syncInProgress = false;
        if (itemsToSync == null) {
            return false;
        }
        for (WorkflowMapItemSync item : itemsToSync) {
            if (!syncInProgress && item.isFinished()) {
                syncInProgress = false;
            } else {
                syncInProgress = true;
            }
        }
        return syncInProgress;
    }

    /**
     * Ends a sync: waits briefly if any item is unfinished, broadcasts updateSync locally,
     * dismisses the download dialog, unregisters the completion receiver and runs actionOnFinish.
     * It is called on the UI thread in the early exits and on the polling thread after downloads,
     * and the callback is posted with runOnUiThread in both cases.
     */
    private void finishWorkflowMapsSync() {
        try {
            // A single one-second pause; items still unfinished after it are not waited for again.
            if (checkSyncInProgress()) {
                // give pending saves a moment to finish
                Thread.sleep(1000);
            }


            // Local broadcast with action updateSync, sent before the dialog is dismissed and the
            // receiver removed.
            Intent intent = new Intent("updateSync");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (progressDlg != null) {
                progressDlg.dismiss();
            }
            if (broadcastReceiver != null) {
                // After this, completion broadcasts are no longer received, so later downloads are
                // not saved by this instance.
                context.unregisterReceiver(broadcastReceiver);
            }
            // The cast to Activity is reached only with a non-null callback; a ClassCastException
            // for another context type is caught below and logged.
            if (actionOnFinish != null) {
                ((Activity) context).runOnUiThread(actionOnFinish);
            }

        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "finishWorkflowMapsSync", e);
        }
    }

    /**
     * Queries the stored ids limited to pending or running status and returns true when such a row
     * exists, that is when at least one download is still in progress; it also returns true when
     * the query throws.
     */
    private boolean checkDownloadComplete() {
        boolean complete;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            long[] ids = new long[downloadIds.size()];
            for (int i = 0; i < downloadIds.size(); i++) {
                ids[i] = downloadIds.get(i);
            }
            query.setFilterById(ids);
            // Status constants are single bits, so OR-ing them matches rows in either status.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(query);
            complete = cursor.moveToFirst();
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "checkDownloadComplete", e);
            complete = true;
        }
        return complete;
    }

    /**
     * Builds the ACTION_DOWNLOAD_COMPLETE receiver. On each broadcast it rescans every stored id
     * rather than reading the one in the intent, and calls saveDownload for each download whose
     * status is successful, including ones that completed before this broadcast.
     */
    private BroadcastReceiver createBroadcastReceiverToDownload() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    Cursor cursor = null;
                    for (int index = 0; index < downloadIds.size(); index++) {
                        Long id = downloadIds.get(index);
                        query.setFilterById(id);
                        cursor = downloadManager.query(query);
                        if (cursor.moveToFirst()) {
                            int columnStatusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int columnUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            int columnTitleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);

                            int status = cursor.getInt(columnStatusIndex);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // The title set in syncMaps is the item index, so a title of 2
                                // selects itemsToSync.get(2); parseInt throws for any other title
                                // and the catch ends the scan.
                                int itemId = Integer.parseInt(cursor.getString(columnTitleIndex));
                                String downloadFilePath = null;
                                String downloadFileLocalUri = cursor.getString(columnUriIndex);
                                // A null local URI leaves downloadFilePath null, which is passed
                                // to saveDownload as is.
                                if (downloadFileLocalUri != null) {
                                    DocumentFile df = DocumentFile.fromSingleUri(context, Uri.parse(downloadFileLocalUri));
                                    // The content URI is mapped back to a File path because
                                    // saveDownload unzips and deletes by plain path.
                                    downloadFilePath = FileManager.getFileFromDocumentFile(df).getPath();
                                }
                                saveDownload(downloadFilePath, itemId);
                            }
                        }
                        cursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    ExceptionManager.manageException(getClass().getName(), "onCreate > onReceive", e);
                }
            }
        };
    }

    /**
     * Unzips the downloaded archive, inserts or updates the map row with the current time as
     * download date, links the item's processes and deletes the archive. The finally sets the item
     * finished on every outcome, including a null unzip result or an exception.
     */
    private void saveDownload(String path, int indexId) {
        WorkflowMapItemSync currentItem = itemsToSync.get(indexId);
        try {
            String unzipPath = FileManager.unZip(path);
            // An unzip failure returns before any database change; the finally still marks the
            // item finished.
            if (unzipPath == null) {
                return;
            }
            WorkflowMapa workflowMapa = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa(currentItem.getIdWorkflowMapa());
            // Null means a new map, built with the unzip path; an existing row keeps its stored
            // values and only its download date changes below.
            if (workflowMapa == null) {
                workflowMapa = new WorkflowMapa(
                        currentItem.getIdWorkflowMapa(),
                        unzipPath,
                        currentItem.getDcrLayer(),
                        currentItem.getDcrCampoPrincipal());
            }

            workflowMapa.setDataDownload(Calendar.getInstance().getTime());
            // A positive cdWorkflowMapa marks a row that already exists; otherwise the key
            // returned by insert is stored on the object.
            if (workflowMapa.getCdWorkflowMapa() > 0) {
                Database.TABLE_WORKFLOW_MAPA.updateWorkflowMapa(workflowMapa);
            } else {
                workflowMapa.setCdWorkflowMapa(Database.TABLE_WORKFLOW_MAPA.insertWorkflowMapa(workflowMapa));
            }
            Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa(workflowMapa.getIdWorkflowMapa(),
                    currentItem.getProcessos());
            // The archive is deleted in its own try, so a failed delete is logged here and does
            // not reach the outer catch.
            try {
                new File(path).delete();
            } catch (Exception e) {
                ExceptionManager.manageException(getClass().getName(), "saveDownload", e);
            }
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "saveDownload", e);
        } finally {
            // This flag is what followDownloadingStatus needs, together with STATUS_SUCCESSFUL,
            // before counting a download as done.
            currentItem.setFinished(true);
        }
    }

    /**
     * Returns a workflow folder under the read-only work folder after asking FileManager to create
     * it; on an error the File is still returned, or null if building the path itself threw.
     */
    private File getWorkflowDirectoryPath() {
        File saveFolder = null;
        try {
            saveFolder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/workflow");
            FileManager.createDirectoryFromPath(saveFolder);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getWorkflowDirectoryPath", e);
        }
        return saveFolder;
    }

    /**
     * Reads cdEmpresa like the sync does but throws instead: a plain Exception when the hub URL is
     * missing, one with the localized not-found text when the code is missing, and
     * NumberFormatException from parseInt for a non-numeric code.
     */
    public int getCdEmpresa() throws Exception {
        String urlInflorHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");
        if (urlInflorHub == null || urlInflorHub.isEmpty()) {
            throw new Exception("");
        }
        String cdEmpresaString = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
        if (cdEmpresaString == null || cdEmpresaString.isEmpty()) {
            throw new Exception(GISagriApplication.getAppContext().getString(R.string.msg_error_inflor_hub_cd_empresa_not_found));
        }
        return Integer.parseInt(cdEmpresaString);
    }

    /**
     * One map to download, built from a server entry in syncWorkflowMaps; as an inner class each
     * item holds a reference to its WorkflowSync.
     */
    public class WorkflowMapItemSync {
        private long cdWorkflowMapa;
        private String idWorkflowMapa;
        private String urlDownload;
        private Date dataCriacao;
        private String dcrLayer;
        private String dcrCampoPrincipal;
        private List<WorkflowProcesso> processos;

        /**
         * volatile because saveDownload sets it from the receiver on the main thread while the
         * polling thread reads it.
         */
        private volatile boolean finished;

        public long getCdWorkflowMapa() {
            return cdWorkflowMapa;
        }

        public void setCdWorkflowMapa(long cdWorkflowMapa) {
            this.cdWorkflowMapa = cdWorkflowMapa;
        }

        public String getIdWorkflowMapa() {
            return idWorkflowMapa;
        }

        public void setIdWorkflowMapa(String idWorkflowMapa) {
            this.idWorkflowMapa = idWorkflowMapa;
        }

        public String getUrlDownload() {
            return urlDownload;
        }

        public void setUrlDownload(String urlDownload) {
            this.urlDownload = urlDownload;
        }

        public Date getDataCriacao() {
            return dataCriacao;
        }

        public void setDataCriacao(Date dataCriacao) {
            this.dataCriacao = dataCriacao;
        }

        public String getDcrLayer() {
            return dcrLayer;
        }

        public void setDcrLayer(String dcrLayer) {
            this.dcrLayer = dcrLayer;
        }

        public String getDcrCampoPrincipal() {
            return dcrCampoPrincipal;
        }

        public void setDcrCampoPrincipal(String dcrCampoPrincipal) {
            this.dcrCampoPrincipal = dcrCampoPrincipal;
        }

        public List<WorkflowProcesso> getProcessos() {
            return processos;
        }

        public void setProcessos(List<WorkflowProcesso> processos) {
            this.processos = processos;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }

    /**
     * Builds a JSON string {"escopes":[...]} with one object per question of this item's form,
     * each holding id, type, value and properties; returns null when the item has no answers. The
     * answers checked come from the item, while the values written come from each question's own
     * answer list.
     */
    public String convertWorkflowResponseInXmlHubParameter(WorkflowItemEdicao itemEdicao) {
        List<WorkflowResposta> respostas = itemEdicao.getWorkflowFormRespostasList();
        WorkflowEdicao edicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(itemEdicao.getCdWorkflowEdicao());
        // Questions are loaded by the edit's process id and this item's key.
        List<WorkflowFormData> listQuestion = Database.TABLE_FORM_DATA.getFormData(edicao.getProcessId(), itemEdicao.getCdWorkflowItemEdicao());
        String resultadoJson = null;
        if (respostas != null && respostas.size() != 0) {
            String parameterFormat = "{\"escopes\":[%s]}";
            String escopesFormat = "";
            for (WorkflowFormData question : listQuestion) {
                // Attachment questions put every answer, Base64-encoded, into a JSON array and a
                // fixed properties entry with value jpg; two answers give a value array of two
                // strings.
                if (QuestionBuilder.TypeQuestion.getType(question.getType()) == QuestionBuilder.TypeQuestion.ANEXO) {
                    StringBuilder anexosMb = new StringBuilder();
                    anexosMb.append("[");
                    for (WorkflowResposta itemResposta : question.getListaResposta()) {
                        anexosMb.append("\"" + encodeFileToBase64Binary(itemResposta.getResposta()) + "\"");
                        anexosMb.append(",");
                    }
                    // Drops the comma after the last array entry.
                    anexosMb.deleteCharAt(anexosMb.length() - 1);
                    anexosMb.append("]");
                    // A comma is added before every object except the first.
                    if (escopesFormat.length() > 0) {
                        escopesFormat += ",";
                    }
                    escopesFormat += "{";
                    escopesFormat += "    \"id\": " +
                            "\"" + question.getListaResposta().get(0).getIdQuestao() + "\",";
                    escopesFormat += "    \"type\": " +
                            "\"" + question.getType() + "\",";
                    escopesFormat += "    \"value\":" + anexosMb.toString() + ",";
                    escopesFormat += "    \"properties\": [{\"value\":\"jpg\"}] ";
                    escopesFormat += "}";
                    continue;
                }
                // Other question types use only the first answer; an empty answer list makes
                // get(0) throw IndexOutOfBoundsException.
                WorkflowResposta item = question.getListaResposta().get(0);
                if (escopesFormat.length() > 0) {
                    escopesFormat += ",";
                }
                escopesFormat += "{";
                escopesFormat += "    \"id\": " + "\"" + item.getIdQuestao() + "\",";
                escopesFormat += "    \"type\": " + "\"" + question.getType() + "\",";
                // Date answers are rewritten by getFormattedDate and wrapped in quotes; other
                // answers go through JSONObject.quote, which adds the quotes and escapes special
                // characters.
                if (QuestionBuilder.TypeQuestion.DATE == QuestionBuilder.TypeQuestion.getType(question.getType())) {
                    escopesFormat += "    \"value\":" + "\"" + getFormattedDate(item.getResposta()) + "\",";
                } else {
                    escopesFormat += "    \"value\":" + JSONObject.quote(item.getResposta()) + ",";
                }
                escopesFormat += "    \"properties\": [] ";
                escopesFormat += "}";
            }
            // The objects are inserted as the %s argument, so a percent sign inside an answer is
            // not read as a format code.
            resultadoJson = String.format(parameterFormat, escopesFormat);
        }
        return resultadoJson;
    }

    /**
     * Parses the answer with the device's locale date format and rewrites it as day/month/year
     * with zero padding.
     */
    private String getFormattedDate(String dateString) {
        try {
            DateFormat dateFormatLocale = android.text.format.DateFormat.getDateFormat(context);
            Date date = dateFormatLocale.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar months start at 0, hence the +1: day 5 in month index 0 gives 05 and 01 for
            // the first two fields, followed by the four-digit year.
            String formattedDate = String.format("%02d/%02d/%04d",
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.YEAR));
            return formattedDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparseable answer is returned unchanged after its stack trace is printed.
        return dateString;
    }


    /**
     * Reads the whole file through readBytesFromFile and encodes it as one Base64 string.
     */
    private static String encodeFileToBase64Binary(String fileName) {
        String encodedString = "";
        try {
            byte[] bytes = readBytesFromFile(fileName);
            // NO_WRAP keeps the output on one line.
            byte[] encoded = Base64.encode(bytes, Base64.NO_WRAP);
            encodedString = new String(encoded);
        } catch (Exception ex) {
            // an unreadable file is sent as an empty string
        }
        return encodedString;
    }

    /**
     * Sizes the buffer from File.length and fills it with a single read call. For a missing file
     * the length is 0, opening throws FileNotFoundException, which is printed, and an empty array
     * is returned.
     */
    private static byte[] readBytesFromFile(String filePath) {
        FileInputStream fileInputStream = null;
        byte[] bytesArray = null;
        try {
            File file = new File(filePath);
            bytesArray = new byte[(int) file.length()];
            //read file into bytes[]
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytesArray);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally whether or not the read succeeded; a failing close is only
            // printed.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytesArray;
    }
}
