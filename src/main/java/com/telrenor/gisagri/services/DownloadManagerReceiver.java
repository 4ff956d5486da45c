/*
 * Tracks files handed to the Android DownloadManager and finishes them once a completion broadcast
 * arrives. A single shared instance, created by getInstance, polls the tracked downloads every
 * second on the main looper and forwards byte counts to one registered listener. On a broadcast, a
 * worker thread checks the download's status against the file log table. A successful download is
 * copied into the current work folder and unzipped. The result is then registered according to the
 * file's type. Every other status marks the log as ERROR with a reason message. Tracked entries
 * are added through setOnDownloadManagerListener and removed once finished or cancelled.
 */
package com.telrenor.gisagri.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadManagerReceiver extends BroadcastReceiver {

    private final String TAG = "DownloadManagerReceiver";
    /**
     * Only one listener is kept; each setOnDownloadManagerListener call replaces the previous one
     * for all tracked downloads.
     */
    private IDownloadManagerListener onDownloadManagerListener;
    /**
     * Downloads whose progress is polled; entries are matched by their DownloadManager id and
     * removed when finished or cancelled.
     */
    private List<FileLog> downloadsToListen = new ArrayList<>();
    /**
     * Shared instance that every callback helper reads its listener, list and handler from,
     * whichever instance runs the code.
     */
    private static DownloadManagerReceiver receiver;
    /**
     * Context from the first getInstance call, used to reach the DownloadManager service for
     * polling and cancelling.
     */
    private Context context;

    /**
     * Polling interval in milliseconds for the progress checker.
     */
    private static int CHECK_TIME = 1000;
    /**
     * Bound to the main looper, so polling and the posted list removals run on the same thread.
     */
    private Handler handler;
    private Runnable progressChecker;

    /**
     * Builds the instance only on the first call and starts the polling loop, which then keeps
     * re-posting itself. Later calls ignore their context argument.
     */
    public static DownloadManagerReceiver getInstance(Context context) {
        if (receiver == null) {
            receiver = new DownloadManagerReceiver();
            receiver.context = context;
            receiver.progressChecker = receiver.getProgressChecker;
            receiver.handler = new Handler(context.getMainLooper());
            receiver.handler.postDelayed(receiver.progressChecker, CHECK_TIME);
        }

        return receiver;
    }

    /**
     * Adds one log to the watch list when it is non-null, and always installs the given listener.
     */
    public void setOnDownloadManagerListener(FileLog fileLog, IDownloadManagerListener onDownloadProgress) {
        if (fileLog != null)
            receiver.downloadsToListen.add(fileLog);
        receiver.onDownloadManagerListener = onDownloadProgress;
    }

    /**
     * Same as the single-log overload, but adds every log of the list; a null list still replaces
     * the listener.
     */
    public void setOnDownloadManagerListener(IDownloadManagerListener onDownloadProgress, ArrayList<FileLog> fileLog) {
        if (fileLog != null)
            receiver.downloadsToListen.addAll(fileLog);
        receiver.onDownloadManagerListener = onDownloadProgress;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Querying, copying and unzipping run on a new thread so the broadcast callback returns at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // A missing extra gives id 0, which then has to pass the file log table check
                    // like any other id.
                    long downloadID = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    Log.d(TAG, "DownloadManager ID: " + String.valueOf(downloadID));
                    // Only downloads recorded in the file log table are processed; other
                    // completion broadcasts are ignored.
                    if (Database.TABLE_FILE_LOG.isFromGISagri(downloadID)) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadID);

                        FileLog fileLog = Database.TABLE_FILE_LOG.getFileLogById(downloadID);

                        Cursor c = downloadManager.query(query);
                        try {
                        // An empty cursor skips all handling, including the final database update.
                        if (c.moveToFirst()) {


                            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Any status other than SUCCESSFUL, including PAUSED, PENDING or
                            // RUNNING, goes to the error branch.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                Log.d(TAG, "Status: SUCCESSFUL");

                                try {
                                    onDownloadBeginSave(fileLog);

                                    DocumentFile workFolder = FileManager.getCurrentWorkFolder();
                                    // Adds ".zip" unless the id already contains it: "123" becomes
                                    // "123.zip", while "123.zip" is left as is.
                                    String fileName = fileLog.getIdArquivo() + (fileLog.getIdArquivo().contains(".zip") ? "" : ".zip");
                                    // Any earlier file with that name is deleted so the new copy
                                    // is written to a freshly created document.
                                    DocumentFile localFile = workFolder.findFile(fileName);
                                    if (localFile != null)
                                        localFile.delete();
                                    localFile = workFolder.createFile(null, fileName);

                                    // The copy must finish before the status is set to UPDATED and
                                    // the archive is unzipped. An IOException skips both, and the
                                    // log is marked ERROR instead.
                                    moveFile2AppFolder(downloadManager, downloadID, localFile, fileName);


                                    fileLog.setStatus(FileLog.LogStatus.UPDATED);
                                    fileLog.setUpdateDate(new Date(System.currentTimeMillis()));

                                    // Unzips the copied archive and registers its content. A
                                    // non-IO exception thrown here skips the status save and is
                                    // only logged by the outer catch.
                                    saveDownloadInfo(fileLog, FileManager.getFileFromDocumentFile(localFile).getAbsolutePath());

                                    onDownloadFinished(fileLog, true);
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    ExceptionManager.manageException(TAG, "onReceive", e);
                                    fileLog.setStatus(FileLog.LogStatus.ERROR);
                                    fileLog.setUpdateDate(new Date(System.currentTimeMillis()));
                                    onDownloadFinished(fileLog, false);
                                }
                            } else {
                                // These strings are only used for logging; a status not matched
                                // below leaves "Status: " with nothing after it.
                                String status = "Status: ";
                                String reason = "Reason: ";

                                switch (c.getInt(columnIndex)) {
                                    case DownloadManager.STATUS_FAILED:
                                        status += "FAILED";
                                        break;
                                    case DownloadManager.STATUS_PAUSED:
                                        status += "PAUSED";
                                        break;
                                    case DownloadManager.STATUS_PENDING:
                                        status += "PENDING";
                                        break;
                                    case DownloadManager.STATUS_RUNNING:
                                        status += "RUNNING";
                                        break;
                                }

                                fileLog.setStatus(FileLog.LogStatus.ERROR);
                                fileLog.setUpdateDate(new Date(System.currentTimeMillis()));

                                int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                                int errorCode = c.getInt(columnReason);

                                // The message stored on the log mirrors the logged reason; unknown
                                // codes, such as 404, give "HTTP erro 404".
                                switch (errorCode) {
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        reason += "FILE ALREADY EXISTS";
                                        fileLog.setMessage("FILE ALREADY EXISTS");
                                        break;
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        fileLog.setMessage("CANNOT RESUME");
                                        reason += "CANNOT RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        reason += "DEVICE NOT FOUND";
                                        fileLog.setMessage("DEVICE NOT FOUND");
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        reason += "FILE ERROR";
                                        fileLog.setMessage("FILE ERROR");
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        reason += "HTTP DATA ERROR";
                                        fileLog.setMessage("HTTP DATA ERROR");
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        reason += "INSUFFICIENT SPACE";
                                        fileLog.setMessage("INSUFFICIENT SPACE");
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        reason += "TOO MANY REDIRECTS";
                                        fileLog.setMessage("TOO MANY REDIRECTS");
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        reason += "UNHANDLED HTTP CODE";
                                        fileLog.setMessage("UNHANDLED HTTP CODE");
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        reason += "UNKNOW";
                                        fileLog.setMessage("UNKNOW");
                                        break;
                                    default:
                                        reason += "HTTP erro " + errorCode;
                                        fileLog.setMessage("HTTP erro " + errorCode);
                                        break;
                                }

                                onDownloadFinished(fileLog, false);

                                ExceptionManager.logInfo(String.format("DownloadManagerReceiver -  %1$s - %2$s", status, reason));
                                Log.d(TAG, status);
                                Log.d(TAG, reason);
                            }

                            Log.d(TAG, "URI: " + uri);
                            // Both branches reach this point, so the UPDATED or ERROR status and
                            // its message are saved once per broadcast.
                            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                        }
                        } finally {
                        if (c != null && !c.isClosed())
                            c.close();
                        }
                    }
                } catch (Exception e) {
                    // getClass() here is the anonymous Runnable, so its class name is logged as
                    // the source.
                    ExceptionManager.manageException(getClass().getName(), "onReceive", e);
                }
            }
        }).start();
    }

    /**
     * Move a arquivo do Download Manager para a pasta Download do App utilizando o FileStream
     *
     * @param downloadManager DownloadManager
     * @param downloadId      Id do arquivo no Download Manager
     * @throws IOException
     */
    private void moveFile2AppFolder(DownloadManager downloadManager, long downloadId, DocumentFile localFile, String fileName) throws IOException {
        // Copies the downloaded bytes through the content resolver into the document's URI in
        // 4096-byte chunks. The DownloadManager entry is removed only after the copy and the
        // closes succeed; an IOException propagates before removal.
        InputStream in = null;
        OutputStream out = null;
        ParcelFileDescriptor fd = null;
        try {
            fd = downloadManager.openDownloadedFile(downloadId);
            in = new FileInputStream(fd.getFileDescriptor());
            out = GISagriApplication.getAppContext().getContentResolver().openOutputStream(localFile.getUri());

            // Transfer bytes from in to out
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (fd != null)
                fd.close();
        }

        downloadManager.remove(downloadId);
    }

    /**
     * Move a arquivo do Download Manager para a pasta Download do App utilizando o FileStream
     *
     * @param downloadManager DownloadManager
     * @param downloadId      Id do arquivo no Download Manager
     * @param url             URL do arquivo
     * @throws IOException
     */
    private void moveFileToAppFolder(DownloadManager downloadManager, long downloadId, String url) throws IOException {
        // Writes the download to a plain filesystem path, replacing an existing file. Unlike
        // moveFile2AppFolder, it leaves the DownloadManager entry in place.
        File file = new File(url);
        if (file.exists()) {
            file.delete();
            file = new File(url);
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            ParcelFileDescriptor fdinput = downloadManager.openDownloadedFile(downloadId);
            in = new FileInputStream(fdinput.getFileDescriptor());
            out = new FileOutputStream(file);

            // Transfer bytes from in to out
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * The listener is called on the caller's thread. The list removal is posted to the main-looper
     * handler, so the list is only shrunk on the thread where the poller iterates it.
     */
    private void onDownloadFinished(FileLog fileLog, boolean success) {
        if (receiver != null && receiver.downloadsToListen != null && receiver.onDownloadManagerListener != null) {
            receiver.onDownloadManagerListener.onDownloadFinished(fileLog, success);
            if (fileLog != null) {
                final FileLog finishedLog = fileLog;
                receiver.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.downloadsToListen.remove(finishedLog);
                    }
                });
            }
        }
    }

    /**
     * Tells the listener the copy and unzip are starting; nothing happens when no listener is set.
     */
    private void onDownloadBeginSave(FileLog fileLog) {
        if (receiver != null && receiver.downloadsToListen != null && receiver.onDownloadManagerListener != null) {
            receiver.onDownloadManagerListener.onDownloadBeginSave(fileLog);
        }
    }

    /**
     * Forwards unzip progress from saveDownloadInfo to the listener.
     */
    private void onDownloadSaveProgress(FileLog fileLog, int progress) {
        if (receiver != null && receiver.downloadsToListen != null && receiver.onDownloadManagerListener != null) {
            receiver.onDownloadManagerListener.onDownloadSaveProgress(fileLog, progress);
        }
    }

    /**
     * Called by the poller for each row. For an entry not yet DOWNLOADING, the new status is
     * stored in the database and in the list, and onDownloadStarted fires. Later polls then report
     * only progress, so the started event fires at most once per entry.
     */
    private void onDownloadProgress(long id, long sizeInBytes) {
        if (receiver != null && receiver.downloadsToListen != null && receiver.onDownloadManagerListener != null) {
            FileLog fileLog = getFileLogByIdDownloadManager(id);
            if (fileLog != null) {
                if (fileLog.getStatus() != FileLog.LogStatus.DOWNLOADING) {
                    int i = receiver.downloadsToListen.indexOf(fileLog);
                    Database.TABLE_FILE_LOG.updateFileLogStatus(fileLog.getIdDownloadManager(), FileLog.LogStatus.DOWNLOADING.toString());
                    fileLog.setStatus(FileLog.LogStatus.DOWNLOADING);
                    receiver.downloadsToListen.set(i, fileLog);
                    receiver.onDownloadManagerListener.onDownloadStarted(fileLog);

                }

                // The long byte count is widened to the listener's double parameter.
                receiver.onDownloadManagerListener.onDownloadProgress(fileLog, sizeInBytes);
            }
        }
    }

    /**
     * Stops tracking the entry, if it is listed, and removes it from the DownloadManager even when
     * it was never tracked. This relies on context having been set by getInstance.
     */
    public void cancelDownload(long downloadManagerId) {
        FileLog fileLog = getFileLogByIdDownloadManager(downloadManagerId);
        if (fileLog != null) {
            receiver.downloadsToListen.remove(fileLog);
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.remove(downloadManagerId);
        }
    }

    /**
     * Linear search returning the first log with that DownloadManager id, or null when none
     * matches.
     */
    private FileLog getFileLogByIdDownloadManager(long IdDownloadManager) {
        FileLog fileLog = null;
        for (FileLog f : receiver.downloadsToListen) {
            if (f.getIdDownloadManager() == IdDownloadManager) {
                fileLog = f;
                break;
            }
        }
        return fileLog;
    }

    /**
     * Queries every tracked id in one DownloadManager query and reports bytes downloaded so far
     * for each returned row. It re-posts itself after each pass, even when nothing is tracked.
     */
    Runnable getProgressChecker = new Runnable() {
        @Override
        public void run() {
            if (receiver.downloadsToListen.size() > 0) {
                DownloadManager.Query q = new DownloadManager.Query();
                long[] idsQueue = new long[receiver.downloadsToListen.size()];
                for (int i = 0; i < receiver.downloadsToListen.size(); i++) {
                    idsQueue[i] = receiver.downloadsToListen.get(i).getIdDownloadManager();
                }
                q.setFilterById(idsQueue);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(q);
                try {
                    cursor.moveToFirst();
                    do {
                        // The do-while runs its body once even when moveToFirst finds no rows;
                        // this count check keeps an empty cursor from being read.
                        if (cursor.getCount() > 0) {
                            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            long downloadBytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            receiver.onDownloadProgress(downloadId, downloadBytesSoFar);
                        }

                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }
            }
            receiver.handler.postDelayed(receiver.progressChecker, CHECK_TIME);
        }
    };

    /**
     * Unzips the archive, reporting progress, and stores the result path on the log. When the file
     * record has a type, the path is adjusted and registered per type, then written back to both
     * records. A null type leaves the file record unsaved.
     */
    private void saveDownloadInfo(final FileLog fileLog, String zipFilePath) {
        com.telrenor.gisagri.models.File file = Database.TABLE_FILE.getFile(fileLog);
        com.telrenor.gisagri.models.File.Type type = file.getType();
        Log.d(TAG, fileLog.toString());
        String filePath = FileManager.unZip(zipFilePath, new FileManager.UnzipProgressListener() {
            @Override
            public void onProgress(String folderPath, String file, int progress) {
                DownloadManagerReceiver.this.onDownloadSaveProgress(fileLog, progress);
            }
        });

        fileLog.setFilePath(filePath);
        if (type != null) {
            file.setLocalPath(filePath);
            int currentClient = PreferenceManager.getInstance().getCurrentClientCode();
            switch (type) {
                case MAPA:
                    Database.TABLE_GIS_MAPA_RUNTIME.saveUpdateInfo(file);
                    break;
                case CUBO:
                    Database.TABLE_CUBO_INFO.saveUpdateInfo(file);
                    break;
                case BASEMAP:
                    try {
                        File[] files = new File(filePath).listFiles();
                        // When the first listed entry is a .tpk file, the basemap points at that
                        // file instead of the folder.
                        if (files[0].getAbsolutePath().toLowerCase().endsWith(".tpk".toLowerCase())) {
                            filePath = files[0].getAbsolutePath();
                        }

                        Basemap basemap = new Basemap();
                        basemap.setCdBasemap(Integer.valueOf(file.getId()));
                        basemap.setNome(file.getName());
                        basemap.setDataCriacao(new Date());
                        basemap.setUrlZip(file.getUrl());
                        basemap.setPathUnZip(filePath);
                        Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ROTA:
                    PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", filePath);
                    break;
                case WORKFLOW:
                    file.setLocalPath(filePath);
                    Database.TABLE_WORKFLOW_MAPA.saveUpdateInfo(file);
                    break;
                case CERCAS_VIRTUAIS:
                    Database.TABLE_GEOFENCE.saveUpdate(file);
                    break;
                case LOCALIDADE_DB:
                    // The file name's extension is replaced by ".db" and appended directly: path
                    // "/w/loc/" with name "loc.zip" gives "/w/loc/loc.db". A name without a dot
                    // throws, and the outer catch in onReceive logs it.
                    filePath += file.getFileName().substring(0, file.getFileName().lastIndexOf(".")) + ".db";
                    Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.insertAllRel(filePath);
                    break;
                case METADADO_DB:
                    // Example: with client 12, "12_meta.zip" is loaded from the built ".db" path,
                    // while "3_meta.zip" is skipped.
                    filePath += file.getFileName().substring(0, file.getFileName().lastIndexOf(".")) + ".db";
                    // In multi-client mode only the current client's base is loaded
                    if (!CheckTools.isMulticlient() || (currentClient > 0 && file.getFileName().startsWith(String.valueOf(currentClient))))
                        Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(filePath);
                    break;
                case PANORAMA:
                    File folder = new File(filePath);
                    File[] listOfFiles = folder.listFiles();
                    // The first ".db" entry in the folder is appended to the path; with none, the
                    // folder path is kept.
                    if (listOfFiles != null) {
                        for (int i = 0; i < listOfFiles.length; i++) {
                            if (listOfFiles[i].getName().endsWith(".db")) {
                                filePath += listOfFiles[i].getName();
                                break;
                            }
                        }
                    }
                    break;

            }

            // Stores the type-adjusted path, which can differ from the unzip folder, and saves the
            // file record.
            fileLog.setFilePath(filePath);
            file.setLocalPath(filePath);
            Database.TABLE_FILE.insertOrUpdate(file);
        }
    }
}
