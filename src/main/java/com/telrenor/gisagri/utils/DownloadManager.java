/*
 * Downloads files in two separate ways. As an AsyncTask, it streams each given URL over
 * HttpURLConnection into a folder, reports percent and "n of total" text through an optional
 * Handler, and finishes with the success or fail callback. For the sync center, it drives the
 * Android system DownloadManager through a FIFO queue of waiting files, one currentDownload, and a
 * list of system downloads adopted at startup. enqueue and checkRunningDownload fill that state,
 * and registerListener starts a thread that polls the system once a second, hands queued files to
 * request one at a time and reports byte progress. End events from that thread and from
 * DownloadManagerReceiver go to onDownloadEnded, which writes FileLog rows and notifies the
 * DownloadProgressListener. registerListener must run before syncWorkflow, checkRunningDownload or
 * the subtitle helpers, because it sets the context they read.
 */
package com.telrenor.gisagri.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.telrenor.gisagri.DTO.Triplet;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.SyncCenterAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.menus.SyncCenterFragment;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.SyncCenter.Grupo;
import com.telrenor.gisagri.services.DownloadManagerReceiver;
import com.telrenor.gisagri.services.IDownloadManagerListener;
import com.telrenor.gisagri.sync.BaseSync;
import com.telrenor.gisagri.sync.WorkflowSync;
import com.telrenor.gisagri.utils.HandlerMessages.ChangeMessage;
import com.telrenor.gisagri.utils.HandlerMessages.ChangeProgressMessage;
import com.telrenor.gisagri.utils.HandlerMessages.HideMessage;
import com.telrenor.gisagri.utils.HandlerMessages.ShowMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AsyncTask types are URL strings in, a percent Integer as progress, and the list of
 * downloaded local files as the result. The AsyncTask fields (handler, callbacks, rowItems,
 * noOfURLs, isSuccess) are separate from the queue fields used by the system-DownloadManager
 * methods.
 */
public class DownloadManager extends AsyncTask<String, Integer, List<File>> {

    //region Properties
    private Boolean isSuccess = false;
    /**
     * Gets the downloaded file list as its only value just before it runs in onPostExecute.
     */
    private ParameterRunnable successCallback;
    /**
     * Gets the thrown exception as its value in doInBackground, on the background thread, but only
     * runs later in onPostExecute.
     */
    private ParameterRunnable failCallback;
    /**
     * Receives Show, ChangeProgress, Change and Hide message objects in msg.obj; when it is null,
     * no UI reporting happens at all.
     */
    private Handler handler;
    /**
     * Count of URLs for the running execution, used as the total in the "n of total" status text.
     */
    int noOfURLs;
    /**
     * Files finished so far in this execution; its size plus one is the position of the file being
     * downloaded.
     */
    List<File> rowItems;
    /**
     * Waiting downloads in FIFO order, each as (adapter, group, file). The UI thread and the
     * polling thread share it, as they share the two fields below.
     */
    private Queue<Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>> filesToDownload = new ConcurrentLinkedQueue<>();
    /**
     * The one queued file the polling thread has handed to the system, or null when idle. Null is
     * what lets the thread take the next queue entry. It is volatile because the UI thread
     * (enqueue, cancelDownload) and the polling thread both read and write it.
     */
    private volatile Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> currentDownload;
    /**
     * System downloads found still running by checkRunningDownload, tracked beside currentDownload
     * until their end event. A copy-on-write list lets onDownloadEnded remove an entry while
     * iterating it.
     */
    private CopyOnWriteArrayList<Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>> filesDownloaingAsync = new CopyOnWriteArrayList<>();
    /**
     * Set only by registerListener. syncWorkflow also casts it to Activity to show a toast, so it
     * must be an Activity there.
     */
    private Context context;
    /**
     * The polling loop runs while this is true; within this class only registerListener assigns
     * it.
     */
    private boolean isListeneing;
    /**
     * Static, so it is shared by every instance: a newer registerListener call makes the loop of
     * any older thread fail its identity check and exit.
     */
    private static volatile Thread listenerThread;
    //endregion

    //region Setters
    public DownloadManager setHandler(Handler handler) {
        // Each setter returns this so calls can be chained before execute().
        this.handler = handler;
        return this;
    }

    public DownloadManager failCallback(ParameterRunnable failCallback) {
        this.failCallback = failCallback;
        return this;
    }

    public DownloadManager successCallback(ParameterRunnable successCallback) {
        this.successCallback = successCallback;
        return this;
    }
    //endregion

    //region Métodos herdados

    //region Execuçao em segundo plano
    @Override
    protected List<File> doInBackground(String... url) {
        // Set before any download starts so onProgressUpdate can already show the total.
        noOfURLs = url.length;
        rowItems = new ArrayList<>();

        // One try around the whole loop: the first failure stops the remaining URLs, and the files
        // finished so far stay in rowItems for onPostExecute to delete.
        try {
            for (String s : url) {
                // A cancelled download returns null, which is stored as is; on cancellation
                // AsyncTask calls onCancelled rather than onPostExecute.
                File file = downloadFile(s);
                rowItems.add(file);
            }
            // Reached only when every URL downloaded without an exception.
            isSuccess = true;
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "doInBackground", e);
            // The exception is stored here, and the callback itself runs later on the UI thread.
            if (failCallback != null) {
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(e);
                failCallback.setValores(valores);
            }
            isSuccess = false;
        }

        // On failure this is the partial list, which onPostExecute receives.
        return rowItems;

    }

    public File downloadFile(String url, String downloadFolder) throws Exception {
        // Same download with no extra runnable.
        return downloadFile(url, downloadFolder, null);
    }

    public File downloadFile(String url, String downloadFolder, ParameterRunnable prExecute) throws Exception {
        // Wraps a plain path as a DocumentFile so a single code path writes to both ordinary
        // folders and document trees.
        DocumentFile downloadFolderDoc =  DocumentFile.fromFile(new File(downloadFolder));
        return downloadFile(url,downloadFolderDoc,prExecute);
    }

    /**
     * Opens the connection, picks the target name from the URL, writes the stream in 4 KB chunks
     * while publishing percent progress, then returns the result as a java.io.File. It returns
     * null if the task is cancelled mid-stream. An I/O failure deletes the partly written file and
     * throws an IOException with a localized message. A malformed URL or any other exception is
     * rethrown as it is.
     */
    public File downloadFile(String url, DocumentFile downloadFolder, ParameterRunnable prExecute) throws Exception {

        // Prepare the HttpURLConnections
        DocumentFile file = null ;
        InputStream is = null;
        OutputStream fos = null;
        HttpURLConnection connection = null;
        try {

            URL url1 = new URL(url);

            connection = (HttpURLConnection) url1.openConnection();
            int timeOut;
            // Prepare the HttpUrlConnections
            String sTimeOut = PreferenceManager.getInstance().getGeneralPreferences("downloadTimeout");
            if (sTimeOut != null) {
                timeOut = Integer.parseInt(sTimeOut);
            }else{
                timeOut=36000;
            }
            connection.setConnectTimeout(timeOut);

            // The Token header is sent only when a sync center is configured.
            if (PreferenceManager.hasSyncCenter()) {
                connection.setRequestProperty("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
            }

            // The same value bounds each blocking read as well as the connect.
            connection.setReadTimeout(timeOut);

            connection.connect();

            String name = url.replace("\\", "/").substring(url.replace("\\", "/").lastIndexOf(47) + 1);

            // Output stream to write file
            file = downloadFolder.findFile(name);
            if(file==null){
                file = downloadFolder.createFile(null,name);
            }

            // This is -1 when the server sends no length, and in that case no progress is
            // published.
            int lenghtOfFile = connection.getContentLength();

            // Download the file until interrupted
            is = connection.getInputStream();
            // The output is opened through the ContentResolver, so any DocumentFile URI works, not
            // only file paths.
            fos = GISagriApplication.getAppContext().getContentResolver().openOutputStream(file.getUri());

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                total += count;
                // Cancellation is checked once per chunk; the finally block still closes the
                // streams and disconnects.
                if (isCancelled()) {
                    return null;
                }

                // publishing the progress....
                if (lenghtOfFile <= 0) {
                    // Can't calculate progress percentage
                } else {
                    // The product is computed in long before the cast, so files over about 21 MB
                    // do not overflow int. Example: 2048 of 8192 bytes gives 204800 / 8192 = 25.
                    int x = (int) ((total * 100) / lenghtOfFile);
                    publishProgress(x);
                }

                // writing data to file
                fos.write(data, 0, count);
            }

        } catch (MalformedURLException  e) {
            throw e;
        } catch(IOException e ){
            // The original exception is only logged; the thrown IOException carries only the
            // localized message, not the cause.
            ExceptionManager.manageException(this.getClass().getName(), "downloadFile",  e);
            if(file!=null){
                file.delete();
            }
            throw new IOException(GISagriApplication.getAppContext().getResources().getString(R.string.msg_error_dwn_cox_perdida));
        } catch (Exception e){
            throw e;

        }finally {
            // Close failures are logged, not thrown, so they never replace the exception or result
            // already on its way out.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                ExceptionManager.manageException(this.getClass().getName(), "downloadFile",  e);
            }

            // Disconnects on every path, including the cancelled return.
            if (connection != null)
                connection.disconnect();
        }
        // Converts the DocumentFile back to a java.io.File for callers.
        return FileManager.getFileFromDocumentFile(file);
    }

    private File downloadFile(String url) throws Exception {
        // doInBackground always writes to the current work folder.
        return downloadFile(url, FileManager.getCurrentWorkFolder(), null);
    }

    /**
     * Runs on the UI thread after each publishProgress. It first sends the percent. It then sends
     * the position text, as long as the position does not pass the total. Example: 3 URLs with 1
     * already finished formats the string with 2 and 3.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (handler != null) {
            Message msg = new Message();
            msg.obj = new ChangeProgressMessage(progress[0]);
            handler.sendMessage(msg);
            if (rowItems != null && rowItems.size() + 1 <= noOfURLs) {
                msg = new Message();
                String msgLoading = GISagriApplication.getAppContext().getResources().getString(R.string.sync_download_update);
                msg.obj = new ChangeMessage(String.format(msgLoading, rowItems.size() + 1, noOfURLs));
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the progress UI before any background work begins.
        if (handler != null) {
            Message msg = new Message();
            msg.obj = new ShowMessage(true);
            handler.sendMessage(msg);
        }
    }

    /**
     * The parameter shadows the rowItems field; both refer to the list returned by doInBackground.
     */
    protected void onPostExecute(List<File> rowItems) {
        try {
            // Besides a failed download, a workflow error that the polling thread stored in
            // SyncCenterFragment.hubException also sends this down the failure path.
            if (!isSuccess || SyncCenterFragment.hubException != null) {
                if (failCallback != null) {
                    failCallback.run();
                }
                // Every file finished in this run is deleted, so a failed batch leaves none of its
                // files behind.
                for (File f : rowItems) {
                    f.delete();
                }

                return;
            }
            // The success callback gets the file list as its only value.
            if (successCallback != null) {
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(rowItems);
                successCallback.setValores(valores);
                successCallback.run();
            }
        }catch (Exception e) {
            ExceptionManager.manageException("DownloadManager","onPostExecute", e);
        }finally {
            // The UI is hidden in finally, so it closes after the early failure return and after a
            // callback that throws.
            if (handler != null) {
                Message msg = new Message();
                msg.obj = new HideMessage(true);
                handler.sendMessage(msg);
            }
        }


    }
    //endregion
    //endregion

    public boolean exists(final String URLName){
        // Runs a HEAD request on a separate AsyncTask, and get() makes the caller wait for the
        // answer. Any exception from get is printed and false is returned.
        boolean retorno = false;
        try {
            retorno = new AsyncTask<Void,Void,Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean retorno = false;
                    try {
                        // Redirects are turned off for this connection only. With them off, a
                        // redirect yields a non-200 code, so the
                        // method returns false.
                        HttpURLConnection con =
                                (HttpURLConnection) new URL(URLName).openConnection();
                        con.setInstanceFollowRedirects(false);
                        // HEAD fetches only the status and headers, not the body.
                        con.setRequestMethod("HEAD");
                        return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                    }
                    catch (Exception e) {
                        // Any failure, such as a bad URL or no network, counts as not existing.
                        retorno = false;
                    }
                    return retorno;
                }



            }.execute().get();
        }catch(Exception e){
            e.printStackTrace();
        }
        return retorno;
    }

    public void request(final com.telrenor.gisagri.models.File file) {

        // The log is filled before the try so that the finally block can persist it whether
        // enqueueing succeeds or fails.
        FileLog fileLog = new FileLog();
        fileLog.setIdArquivo(file.getId());
        fileLog.setFiltro(file.getFilter());
        fileLog.setTipoArquivo(file.getType());
        fileLog.setUpdateDate(Calendar.getInstance().getTime());

        try {
            // The destination name comes from getFileName, and FileManager.getDownloadManagerFile
            // supplies the full path.
            String outPut = file.getFileName();
            android.app.DownloadManager dm = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(file.getUrl()));

            request.setTitle(file.getType().getValue());
            request.setDescription(file.getName());
            request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(outPut)));
            // The system notification is hidden during the user's first access and shown
            // otherwise.
            request.setNotificationVisibility(PreferenceManager.getInstance().isUserFirstAccess() ? android.app.DownloadManager.Request.VISIBILITY_HIDDEN : android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
            // The id returned by enqueue is stored on the model. The polling thread matches cursor
            // rows by it, and cancelDownload removes the system download by it.
            file.setIdDownloadManager(dm.enqueue(request));
            fileLog.setStatus(FileLog.LogStatus.DOWNLOADING);
            fileLog.setIdDownloadManager(file.getIdDownloadManager());
        } catch (Exception e) {
            // On any failure the log is saved as ERROR with the exception message instead of
            // DOWNLOADING.
            fileLog.setStatus(FileLog.LogStatus.ERROR);
            fileLog.setMessage(e.getMessage());
            Log.e(this.getClass().getName(), e.getMessage());
        } finally {
            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
        }
    }

    public void enqueue(final RecyclerView.Adapter grupoaAdapter, final Grupo grupo, final com.telrenor.gisagri.models.File file) {
        // An always-synced, up-to-date group with a workflow only refreshes its workflow metadata;
        // no file is queued.
        if (grupo.hasWorkflow() && grupo.isUptodate() && grupo.isAlwaysSync()) {
            syncWorkflow(grupoaAdapter, grupo, file);
        } else {
            // A file is queued when its group always syncs, or when it is neither up to date nor
            // already queued, and in both cases only if it is not the current download. Example:
            // an up-to-date file in a group that does not always sync is skipped.
            if ((grupo.isAlwaysSync() || (!file.isUptodate() && !file.isQueued())) && (currentDownload == null || !currentDownload.getThird().equals(file))) {
                // An equal queue entry that is already up to date makes this call a no-op; an
                // equal entry that is not up to date does not.
                for (Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> element : filesToDownload) {
                    if (element.getThird().equals(file) && element.getThird().isUptodate()) {
                        return;
                    }
                }

                // Marked queued before it is persisted so that later enqueue calls and the UI see
                // it as pending.
                file.isQueued(true);

                // Each fragment gets its own ENQUEUED log and stored row, keyed by the fragment's
                // own id and system download id.
                if (file.hasFragments()) {
                    for (final com.telrenor.gisagri.models.File fileFragment : file.getFragments()) {
                        // The double braces create an anonymous subclass whose initializer fills
                        // the log.
                        FileLog fileLog = new FileLog() {{
                            setIdDownloadManager(fileFragment.getIdDownloadManager());
                            setIdArquivo(fileFragment.getId());
                            setFiltro(fileFragment.getFilter());
                            setTipoArquivo(fileFragment.getType());
                            setStatus(LogStatus.ENQUEUED);
                            setUpdateDate(Calendar.getInstance().getTime());
                        }};

                        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                        Database.TABLE_FILE.insertOrUpdate(fileFragment);
                    }
                }
                FileLog fileLog = new FileLog() {{
                    setIdDownloadManager(file.getIdDownloadManager());
                    setIdArquivo(file.getId());
                    setFiltro(file.getFilter());
                    setTipoArquivo(file.getType());
                    setStatus(LogStatus.ENQUEUED);
                    setUpdateDate(Calendar.getInstance().getTime());
                }};
                Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                Database.TABLE_FILE.insertOrUpdate(file);
                // Added at the tail; the polling thread takes entries from the head only when
                // currentDownload is null.
                filesToDownload.add(new Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>(grupoaAdapter, grupo, file));
            }
        }
    }

    /**
     * Fetches workflow metadata on a new thread, using the file's filter, or 0 when it is null.
     * getMetadata returns its exception rather than throwing, so it is rethrown to share the catch
     * path. On success the group is marked synced and the file done, with bytes set to the full
     * size so progress reads complete. On failure the message is toasted on the UI thread and
     * logged.
     */
    private void syncWorkflow(final RecyclerView.Adapter grupoaAdapter, final Grupo grupo, final com.telrenor.gisagri.models.File file) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((SyncCenterAdapter.GrupoAdapter) grupoaAdapter).updateSubtitle(grupo, context.getString(R.string.buscando_info_workflow));

                    WorkflowSync workflowSync = new WorkflowSync(context, null);
                    Exception exception = workflowSync.getMetadata(file.getFilter() != null ? file.getFilter().intValue() : 0);
                    if (exception != null) {
                        throw exception;
                    }
                    grupo.isWorkflowSynced(true);
                    file.isSyncDone(true);
                    // Bytes equal to the size make the row's progress show full.
                    file.setBytesDownloadedSoFar(file.getInfo().getSize());
                    file.isQueued(false);
                    ((SyncCenterAdapter.GrupoAdapter) grupoaAdapter).downloadCompleted(grupo,null,true);
                } catch (final Exception e) {

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    ExceptionManager.manageException(this.getClass().getName(), "enqueue", e);
                }
            }
        }).start();
    }

    /**
     * This reconciles the stored file logs with the system DownloadManager. A running, pending or
     * paused download is adopted into filesDownloaingAsync instead of being restarted. A failed
     * one is logged ERROR. A successful or vanished one is logged UPDATED. Other states fall
     * through, and the cursor is closed below.
     */
    public void checkRunningDownload(RecyclerView.Adapter grupoAdapter, Grupo grupo, ArrayList<com.telrenor.gisagri.models.File> files) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Query q = new android.app.DownloadManager.Query();
        Cursor cursor = null;
        for (com.telrenor.gisagri.models.File file : files) {
            // One stored log per file decides whether the file is asked about, adopted, requeued
            // or left alone.
            FileLog fLog = Database.TABLE_FILE_LOG.getFileLog(file);

            if (fLog.getStatus() == FileLog.LogStatus.DOWNLOADING && fLog.getIdDownloadManager() > 0) {
                // The same Query object is reused, and its id filter is replaced on each pass of
                // the loop.
                q.setFilterById(fLog.getIdDownloadManager());
                cursor = downloadManager.query(q);
                // No row for the id means the system no longer knows the download, so the else
                // branch logs it UPDATED.
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));

                    switch (status) {
                        case (android.app.DownloadManager.STATUS_FAILED):
                            fLog.setStatus(FileLog.LogStatus.ERROR);
                            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fLog);
                            cursor.close();
                            continue;
                        case (android.app.DownloadManager.STATUS_PENDING):
                        case (android.app.DownloadManager.STATUS_PAUSED):
                        case (android.app.DownloadManager.STATUS_RUNNING):

                            // Adopted files go to filesDownloaingAsync, not filesToDownload, so
                            // they are tracked but never requested again.
                            file.isQueued(true);
                            file.setIdDownloadManager(fLog.getIdDownloadManager());
                            filesDownloaingAsync.add(new Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>(grupoAdapter, grupo, file));
                            cursor.close();
                            continue;

                        case (android.app.DownloadManager.STATUS_SUCCESSFUL):
                            fLog.setStatus(FileLog.LogStatus.UPDATED);
                            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fLog);
                            cursor.close();
                            continue;
                        default:
                            break;
                    }
                } else {
                    fLog.setStatus(FileLog.LogStatus.UPDATED);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fLog);
                }
                // Reached by the default case and by the no-row branch; cursors closed inside the
                // switch are skipped by the isClosed check.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } else if (fLog.getStatus() == FileLog.LogStatus.ENQUEUED || fLog.getStatus() == FileLog.LogStatus.DOWNLOADING && fLog.getIdDownloadManager() <= 0) {

                // The condition above groups as ENQUEUED || (DOWNLOADING && id <= 0), since &&
                // binds tighter. Only the second case needs its status rewritten to ENQUEUED so
                // the log matches the queue.
                if (fLog.getStatus() == FileLog.LogStatus.DOWNLOADING) {
                    fLog.setStatus(FileLog.LogStatus.ENQUEUED);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fLog);
                }

                file.isQueued(true);
                // Requeued files are requested again by the polling thread in FIFO order.
                filesToDownload.add(new Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>(grupoAdapter, grupo, file));
            }
        }
    }

    /**
     * This polls the system DownloadManager once a second on a background thread while
     * isListeneing is true and no later registerListener call, on any instance, has replaced that
     * thread. It reports byte progress, and it starts the next queued file when idle.
     */
    public void registerListener(Context ctx, final DownloadProgressListener onDownloadProgressListener) {
        // Both fields are set before the thread starts, so the thread sees them on its first pass.
        this.isListeneing = true;
        this.context = ctx;

        // Assigning the static field here is what stops any older polling loop.
        listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
                    Cursor cursor = null;
                    while (isListeneing && listenerThread == Thread.currentThread()) {

                        try {
                            // Each pass waits first, so the first poll comes one second after
                            // registration. An interrupt lands in the catch below and the loop
                            // goes on.
                            Thread.sleep(1000);

                            // When nothing is tracked, the cursor from the previous pass is
                            // already closed. The branch at 504 then fails and the idle branch
                            // polls the queue.
                            if (currentDownload != null || !filesDownloaingAsync.isEmpty()) {
                                // getIds supplies one id per tracked entry, using the current
                                // fragment's id for fragmented files.
                                query.setFilterById(getIds());
                                cursor = downloadManager.query(query);
                            }

                            // Only the first row is read each pass, even when several ids are
                            // tracked.
                            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                                cursor.moveToFirst();
                                final long downloadId = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                                long totalSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));

                                // End states are handled here only while adopted downloads exist;
                                // otherwise ends reach onDownloadEnded through the receiver's
                                // onDownloadFinished callback registered below.
                                if (status != android.app.DownloadManager.STATUS_RUNNING && !filesDownloaingAsync.isEmpty()) {
                                    // The log is looked up by the system download id of the row
                                    // just read.
                                    FileLog fileLog = Database.TABLE_FILE_LOG.getFileLogById(downloadId);
                                    switch (status) {
                                        case (android.app.DownloadManager.STATUS_FAILED):
                                            onDownloadEnded(fileLog, false, onDownloadProgressListener);
                                            break;
                                        case (android.app.DownloadManager.STATUS_PAUSED):
                                            break;
                                        case (android.app.DownloadManager.STATUS_PENDING):
                                            break;
                                        case (android.app.DownloadManager.STATUS_RUNNING):
                                            break;
                                        case (android.app.DownloadManager.STATUS_SUCCESSFUL):
                                            onDownloadEnded(fileLog, true, onDownloadProgressListener);
                                            break;
                                    }

                                }

                                if (currentDownload != null) {
                                    // A plain file takes the row's bytes and size only if the row
                                    // is its own download. The stored size is corrected to the
                                    // system's total when they differ.
                                    if (!currentDownload.getThird().hasFragmentsToSync()) {
                                        if (currentDownload.getThird().getIdDownloadManager() == downloadId) {
                                            currentDownload.getThird().setBytesDownloadedSoFar(bytes_downloaded);
                                            if(currentDownload.getThird().getInfo().getSize() != totalSize){
                                                currentDownload.getThird().getInfo().setSize(totalSize);
                                            }
                                        }
                                        if (onDownloadProgressListener != null && currentDownload.getThird().getIdDownloadManager() == downloadId) {
                                            onDownloadProgressListener.onBytesReceived(currentDownload.getFirst(), currentDownload.getSecond(), currentDownload.getThird(), bytes_downloaded, totalSize);
                                        }
                                    } else {
                                        // For a fragmented file, the row is matched to a fragment
                                        // by id, and the listener gets the parent file with that
                                        // fragment's byte counts.
                                        com.telrenor.gisagri.models.File fragment = currentDownload.getThird().getFragment(downloadId);
                                        fragment.setBytesDownloadedSoFar(bytes_downloaded);
                                        if(fragment.getInfo().getSize() != totalSize){
                                            fragment.getInfo().setSize(totalSize);
                                        }
                                        if (onDownloadProgressListener != null) {
                                            onDownloadProgressListener.onBytesReceived(currentDownload.getFirst(), currentDownload.getSecond(), currentDownload.getThird(), bytes_downloaded, totalSize);
                                        }
                                    }
                                } else if (onDownloadProgressListener != null && !filesDownloaingAsync.isEmpty()) {
                                    for (Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> file : filesDownloaingAsync) {
                                        // os arquivos de download podem ter sido cancelados enquanto estavam em progresso
                                        if (file.getThird() != null && file.getThird().getIdDownloadManager() == downloadId) {
                                            file.getThird().setBytesDownloadedSoFar(bytes_downloaded);
                                            onDownloadProgressListener.onBytesReceived(file.getFirst(), file.getSecond(), file.getThird(), bytes_downloaded, totalSize);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (currentDownload == null && !filesToDownload.isEmpty()) {
                                    // The idle case: take the queue's head and start it in this
                                    // same pass.
                                    currentDownload = filesToDownload.poll();
                                    // Workflow metadata is fetched synchronously on this polling
                                    // thread before the file starts. The returned exception goes
                                    // to SyncCenterFragment.hubException, which onPostExecute
                                    // checks. currentDownload is checked again because
                                    // cancelDownload on another thread can clear it meanwhile.
                                    if (currentDownload.getSecond().hasWorkflow() && !currentDownload.getSecond().isWorkflowSynced()) {

                                        final SyncCenterAdapter.GrupoAdapter adapter = (SyncCenterAdapter.GrupoAdapter) currentDownload.getFirst();
                                        final Grupo grupo = currentDownload.getSecond();

                                        ((SyncCenterAdapter.GrupoAdapter) currentDownload.getFirst()).updateSubtitle(currentDownload.getSecond(), context.getString(R.string.buscando_info_workflow));
                                        WorkflowSync workflowSync = new WorkflowSync(context, null);
                                        SyncCenterFragment.hubException = workflowSync.getMetadata(currentDownload.getThird().getFilter() != null ? currentDownload.getThird().getFilter().intValue() : 0);
                                        if (currentDownload != null) {
                                            currentDownload.getSecond().isWorkflowSynced(true);
                                        }

                                        adapter.updateSubtitle(grupo, "");
                                    }
                                    // Editable entries bypass the system DownloadManager. Their
                                    // download is posted to the main thread through
                                    // BaseSync.downloadGeodatabaseToEdit, and currentDownload is
                                    // cleared at once so the next queue entry can start on the
                                    // following pass.
                                    if (currentDownload.getThird().getType() == com.telrenor.gisagri.models.File.Type.EDITAVEIS) {

                                        // The entry is captured here because currentDownload is
                                        // cleared before the posted runnable runs.
                                        final Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> triplet2 = currentDownload;

                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                GrupoEdicao geodatabase = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Long.parseLong(triplet2.getThird().getId()));

                                                BaseSync.downloadGeodatabaseToEdit(context, geodatabase, new ParameterRunnable() {
                                                    @Override
                                                    public void run() {
                                                        if (onDownloadProgressListener != null) {
                                                            // The callback's first value is the success flag
                                                            // handed to the listener.
                                                            onDownloadProgressListener.onCompleteDownload(triplet2.getFirst(), triplet2.getSecond(), triplet2.getThird(), (boolean) getValores().get(0));
                                                        }
                                                    }
                                                }, false);
                                            }
                                        });
                                        currentDownload = null;
                                    } else {
                                        // Only one download is requested at a time: for a
                                        // fragmented file, the current fragment. onDownloadEnded
                                        // requests the rest in turn.
                                        request(currentDownload.getThird().hasFragments() ? currentDownload.getThird().getCurrentSyncingFragment() : currentDownload.getThird());
                                    }
                                }
                            }

                            // The cursor is closed every pass, since a new one is queried on the
                            // next.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }catch (NullPointerException e) {
                            Log.e(this.getClass().getName(), "Canceled Download");
                        } catch (Exception e) {
                            Log.e(this.getClass().getName(), e.getMessage());
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached only by failures outside the per-pass try, and it ends the thread.
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
        });
        listenerThread.start();

        // The receiver reports the save stage after a system download, and the end event that
        // frees currentDownload when no adopted downloads exist.
        DownloadManagerReceiver.getInstance(context).setOnDownloadManagerListener(null, new IDownloadManagerListener() {

            @Override
            public void onDownloadStarted(FileLog objDownload) {

            }

            @Override
            public void onDownloadProgress(FileLog objDownload, double progress) {
            }

            @Override
            public void onDownloadBeginSave(FileLog objDownload) {
                // Progress 0 selects the subtitle text without a percent.
                updateSubtitle(objDownload, 0);
            }

            @Override
            public void onDownloadSaveProgress(FileLog objDownload, int progress) {
                updateSubtitle(objDownload, progress);
            }

            @Override
            public void onDownloadFinished(FileLog objDownload, boolean success) {

                // The subtitle is cleared before onDownloadEnded, which may clear currentDownload
                // and so stop getTriplet from finding the entry.
                clearSubtitle(objDownload);
                onDownloadEnded(objDownload, success, onDownloadProgressListener);
            }
        });
    }

    private void clearSubtitle(FileLog objDownload) {

        // Blanks the subtitle of the group row that the matched entry belongs to.
        Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> triplet = getTriplet(objDownload);
        if (triplet != null && triplet.getFirst() != null && triplet.getSecond() != null && triplet.getThird() != null) {
            ((SyncCenterAdapter.GrupoAdapter) triplet.getFirst()).updateSubtitle(triplet.getSecond(), "");
        }
    }

    /**
     * Writes the file's name into the group subtitle, adding the percent when it is above 0.
     * Example: 40 formats the name with "40".
     */
    private void updateSubtitle(FileLog objDownload, int progress) {

        Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> triplet = getTriplet(objDownload);
        if (triplet != null && triplet.getFirst() != null && triplet.getSecond() != null && triplet.getThird() != null) {
            String subtitle = "";
            if (progress > 0) {
                subtitle = String.format(context.getString(R.string.download_mapa_descompactando_arquivo_progresso), triplet.getThird().getName(), String.valueOf(progress));
            } else {
                subtitle = String.format(context.getString(R.string.download_mapa_descompactando_arquivo), triplet.getThird().getName());
            }
            ((SyncCenterAdapter.GrupoAdapter) triplet.getFirst()).updateSubtitle(triplet.getSecond(), subtitle);
        }
    }

    /**
     * Matches currentDownload by its own id or by any fragment id, then adopted downloads by their
     * own id. Queued entries are never searched, and null means no match.
     */
    private Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> getTriplet(FileLog objDownload) {
        Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> triplet = null;
        if (currentDownload != null && (currentDownload.getThird().getIdDownloadManager() == objDownload.getIdDownloadManager() || currentDownload.getThird().fragmentExist(objDownload.getIdDownloadManager()))) {
            triplet = currentDownload;
        } else if (!filesDownloaingAsync.isEmpty()) {
            for (Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> file : filesDownloaingAsync) {
                if (file.getThird() != null && file.getThird().getIdDownloadManager() == objDownload.getIdDownloadManager()) {
                    triplet = file;
                    break;
                }
            }
        }
        return triplet;
    }

    private long[] getIds() {
        // A snapshot copy fixes the array size even if another thread changes the list meanwhile.
        ArrayList<Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File>> listClone = new ArrayList<>(filesDownloaingAsync);

        if (currentDownload != null) {
            listClone.add(currentDownload);
        }
        long ids[] = new long[listClone.size()];

        for (int i = 0; i < listClone.size(); i++) {
            // Entries whose id is 0 or less leave 0 in their slot. Example: adopted ids 11 and 12,
            // plus a current file whose fragment id is 15, give {11, 12, 15}.
            long idDownloadManager = listClone.get(i).getThird().hasFragments() ? listClone.get(i).getThird().getCurrentSyncingFragment().getIdDownloadManager() : listClone.get(i).getThird().getIdDownloadManager();
            if (idDownloadManager > 0) {
                ids[i] = idDownloadManager;
            }
        }

        return ids;
    }

    /**
     * While the current file still has fragments to sync, an end event for its current fragment
     * is credited to that fragment. The next fragment is then requested. When none is left, the parent file
     * itself is requested, and its later end event takes the first branch below and clears
     * currentDownload.
     */
    private void onDownloadEnded(FileLog objDownload, boolean success, final DownloadProgressListener onDownloadProgressListener) {
        // Search order: the current fragment, then the current file itself, then adopted
        // downloads; an unmatched event changes nothing.
        Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> triplet = null;
        if (currentDownload != null && currentDownload.getThird().hasFragmentsToSync() && currentDownload.getThird().getCurrentSyncingFragment().getIdDownloadManager() == objDownload.getIdDownloadManager()) {
            triplet = currentDownload;
        } else if (currentDownload != null && currentDownload.getThird().getIdDownloadManager() == objDownload.getIdDownloadManager()) {
            triplet = currentDownload;
            // Clearing it lets the polling thread take the next queue entry on its following idle
            // pass.
            currentDownload = null;
        } else if (!filesDownloaingAsync.isEmpty()) {
            for (Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> file : filesDownloaingAsync) {
                if (file.getThird() != null && file.getThird().getIdDownloadManager() == objDownload.getIdDownloadManager()) {
                    triplet = file;
                    // Removing during the for-each is allowed because a CopyOnWriteArrayList
                    // iterator walks a snapshot.
                    filesDownloaingAsync.remove(file);
                    break;
                }
            }
        }

        if (triplet != null) {
            // File-level completion: the log is set to UPDATED or ERROR and the flags are reset,
            // so a later enqueue can pick the file up again.
            if (!triplet.getThird().hasFragmentsToSync()) {
                Database.TABLE_FILE_LOG.insertOrUpdateFileLog(new FileLog()
                        .setIdDownloadManager(triplet.getThird().getIdDownloadManager())
                        .setIdArquivo(triplet.getThird().getId())
                        .setFiltro(triplet.getThird().getFilter())
                        .setTipoArquivo(triplet.getThird().getType())
                        .setStatus(success ? FileLog.LogStatus.UPDATED : FileLog.LogStatus.ERROR)
                        .setUpdateDate(Calendar.getInstance().getTime()));
                triplet.getThird().isUptodate(success);
                triplet.getThird().isQueued(false);
                triplet.getThird().isSyncDone(true);

                // Bytes are set to the full size even on failure, so the row's progress no longer
                // moves.
                triplet.getThird().setBytesDownloadedSoFar(triplet.getThird().getInfo().getSize());

                if (onDownloadProgressListener != null) {
                    onDownloadProgressListener.onCompleteDownload(triplet.getFirst(), triplet.getSecond(), triplet.getThird(), success);
                    // The all-done signal looks at the queue, the adopted list and
                    // currentDownload.
                    if (filesToDownload.isEmpty() && filesDownloaingAsync.isEmpty() && currentDownload == null) {
                        onDownloadProgressListener.onAllDownloadsCompleted();
                    }
                }
            } else {
                // The fragment branch keeps currentDownload set, so the file still occupies the
                // single download slot.
                com.telrenor.gisagri.models.File fragment = triplet.getThird().getCurrentSyncingFragment();

                Database.TABLE_FILE_LOG.insertOrUpdateFileLog(new FileLog()
                        .setIdDownloadManager(fragment.getIdDownloadManager())
                        .setIdArquivo(fragment.getId())
                        .setFiltro(fragment.getFilter())
                        .setTipoArquivo(fragment.getType())
                        .setStatus(success ? FileLog.LogStatus.UPDATED : FileLog.LogStatus.ERROR)
                        .setUpdateDate(Calendar.getInstance().getTime()));
                fragment.isUptodate(success);
                fragment.isSyncDone(true);
                fragment.isQueued(false);
                fragment.setBytesDownloadedSoFar(fragment.getInfo().getSize());

                // After the fragment is marked done, the next unsynced fragment is requested; when
                // none remains, the parent file itself is requested.
                if (triplet.getThird().hasFragmentsToSync()) {
                    request(triplet.getThird().getCurrentSyncingFragment());
                } else {
                    request(triplet.getThird());
                }
            }
        }
    }

    //endregion

    public interface DownloadProgressListener {
        /**
         * Called once per finished file, with the group row's adapter. It may run on the polling
         * thread, the receiver's callback thread, or the main thread for editable entries.
         */
        void onCompleteDownload(RecyclerView.Adapter objAdapter, Grupo grupo, com.telrenor.gisagri.models.File file, boolean success);

        /**
         * Called right after a completion, only when the queue, the adopted list and
         * currentDownload are all empty.
         */
        void onAllDownloadsCompleted();

        /**
         * Called from the polling thread about once a second. For fragmented files the counts are
         * those of the fragment being downloaded.
         */
        void onBytesReceived(RecyclerView.Adapter objAdapter, Grupo grupo, com.telrenor.gisagri.models.File file, long bytesReceived, long totalBytes);
    }

    /**
     * This clears currentDownload only when it holds the file passed. A file not yet handed to the system (id
     * <= 0) is dropped from the queue. The return right after remove keeps the for-each iterator
     * from advancing over the changed queue. isQueued(false) in that branch runs whether or not
     * the file was found.
     */
    public void cancelDownload(com.telrenor.gisagri.models.File file) {
        // The system service is fetched up front, but it is used only for files already handed to
        // it.
        android.app.DownloadManager dm = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (currentDownload != null && currentDownload.getThird().equals(file)) {
            currentDownload = null;
        }
        // An id of 0 or less means the file is only queued locally, so it is not yet known to the
        // system.
        if (file.getIdDownloadManager() <= 0) {
            for (Triplet<RecyclerView.Adapter, Grupo, com.telrenor.gisagri.models.File> element : filesToDownload) {
                if (element.getThird().equals(file)) {
                    filesToDownload.remove(element);
                    file.isQueued(false);
                    return;
                }
            }
            file.isQueued(false);
        } else {
            // Removes the system download by id; the file is left in filesDownloaingAsync, which
            // is why the polling loop checks for cancelled entries.
            dm.remove(file.getIdDownloadManager());
            file.isQueued(false);
        }
    }
}
