/*
 * Runs an update check for downloadable files whenever an intent arrives, unless it is the user's
 * first access. With auto-update on, it first renews tokens and syncs metadata, then enqueues each
 * changed file in Android's DownloadManager over Wi‑Fi only and records each one as an ENQUEUED
 * FileLog. It then shows an ongoing notification and polls DownloadManager on the main looper
 * every CHECK_TIME ms to update a combined percentage, clearing the notification and saving the
 * auto-update log once nothing is left. With auto-update off, changed files are only marked
 * OUTDATED. The notification builder is static, so cancelAutoUpdate can clear it from outside the
 * service.
 */
package com.telrenor.gisagri.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.DTO.FireBaseData;
import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.SyncCenterDAO;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.sync.WorkflowSync;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.sync.auth.LoginGisRest;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class UpdateCheckService extends IntentService {

    /**
     * Shared notification builder; null means no auto-update notification is showing, and
     * updateAutoUpdateProgress rebuilds it in that case.
     */
    private static NotificationCompat.Builder autoUpdateBuilder;
    private static int NOTIFICATION_AUTO_UPDATE = 1;
    private boolean NOTIFY_AUTO_UPDATE = true;
    /**
     * Delay in milliseconds between progress checks.
     */
    private static int CHECK_TIME = 1000;
    /**
     * Read from the intent extras and handed to saveLogAutoUpdate when all downloads finish; it
     * stays null when the intent has no extras.
     */
    private FireBaseData fireBaseData;
    private Handler handler;
    /**
     * The poller reposts itself through this field, which scheduleProgressListerner sets before
     * the first post.
     */
    private Runnable chekStatusRunnable;
    private final String TAG = "UpdateCheckService";
    /**
     * Copied from preferences in onHandleIntent; the success listener reads it to choose between
     * downloading files and only marking them outdated.
     */
    private boolean autoUpdate = false;
	/**
	 * Sums progress over every FileLog still enqueued or downloading into one percentage and
	 * reschedules itself until the downloads are done.
	 */
	Runnable getProgressChecker = new Runnable() {
		@Override
		public void run() {


			DownloadManager.Query query = new
					DownloadManager.Query();
			List<FileLog> downloadsToListen = Database.TABLE_FILE_LOG.getEnqueuedAndDownloading();

			// With nothing left to watch, the downloads count as finished.
			if(downloadsToListen ==null || downloadsToListen.size() ==0 ){
				allDownloadFinished();
				return;
			}
			// Collects the DownloadManager ids stored in the log rows so a single filtered query
			// covers all of them.
			long[] ids = new long[downloadsToListen.size()];
			for(int i = 0 ; i < downloadsToListen.size() ; i++){
				ids[i] = downloadsToListen.get(i).getIdDownloadManager();
			}

			query.setFilterById(ids);
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			Cursor c = dm.query(query);
			long totalSize =0;
			long totalByte = 0;
			boolean sizeUnknown = false;

			try {
				c.moveToFirst();

				do {

					if (c.getCount() > 0) {
						long size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						// A download without a positive total size adds nothing to the sums; it
						// only sets sizeUnknown, which keeps the polling going.
						if (size > 0) {
							totalByte += c.getLong(
									c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							totalSize += size;
						} else {
							sizeUnknown = true;
						}
					}

				} while (c.moveToNext());

				// A download whose size is not yet known reports -1; while any is unknown polling
				// goes on, and only an empty result is treated as finished.
				if(totalSize > 0 && !sizeUnknown) {
					// Long division truncates before rounding: 30 of 40 MB gives 75, and 399 of
					// 400 bytes gives 99, so 100 appears only when every byte is in.
					int progress = Math.round(100*totalByte/totalSize);
                    if(progress == 100){
                        allDownloadFinished();
                    } else {
                        updateAutoUpdateProgress(progress);

						handler.postDelayed(chekStatusRunnable, CHECK_TIME);


                    }
                } else if (sizeUnknown) {
					handler.postDelayed(chekStatusRunnable, CHECK_TIME);
                } else {
					allDownloadFinished();
				}
			} finally {
				// The cursor is closed even if reading a column throws.
				c.close();
			}


		}
	};

    public UpdateCheckService() {
        super("UpdateCheckService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {


        // The whole check, including the request below, is skipped on the user's first access.
        if (!PreferenceManager.getInstance().isUserFirstAccess()) {
            if (workIntent.getExtras() != null) {
                fireBaseData = (FireBaseData) workIntent.getExtras().get("FireBaseData");
            }

            autoUpdate = PreferenceManager.getInstance().isAutoUpdate();
            if (autoUpdate) {
				// Tokens are renewed and metadata synced before the update request, but only when
				// auto-update is on.
				LoginGisRest loginGisRest = new LoginGisRest();
				loginGisRest.renewTokens();

				SyncCenterDAO syncCenterDAO = new SyncCenterDAO();
				syncCenterDAO.syncMetadados(getApplicationContext());

				WorkflowSync workflowSync =
						new WorkflowSync(GISagriApplication.getAppContext(), null);

				try {
					List<Integer> offlineCodeClients =
							PreferenceManager.getInstance().getOfflineCompanies();

					// Each offline company's metadata is fetched in turn. The first exception that
					// getMetadata returns is thrown, which skips the remaining companies and is
					// reported below; the update check still runs afterwards.
					for (Integer offlineCodeClient : offlineCodeClients) {
						Exception e = workflowSync.getMetadata(offlineCodeClient);
						if ( e != null) {
							throw e;
						}
					}

				} catch (ExecutionException e) {
					e.printStackTrace();
					ExceptionManager.manageException(TAG, "onHandleIntent", e);
				} catch (InterruptedException e) {
					e.printStackTrace();
					ExceptionManager.manageException(TAG, "onHandleIntent", e);
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionManager.manageException(TAG, "onHandleIntent", e);
				}
            }

            // The request is made whether or not auto-update is on; the listeners decide what
            // happens with the result.
            GisagriMobile request = new GisagriMobile();
            setListener(request);
            request.checkForUpdates();
        }
    }

    private void setListener(AbstractGisRestSecurity request) {
        request.setOnSuccessListener(getOnSuccessListener());
        request.setOnFailListener(getOnFailListener());
    }

    /**
     * Handles the server's file list, either downloading the changed files or marking them
     * outdated, depending on autoUpdate.
     */
    private AbstractGisRestSecurity.SuccessListener getOnSuccessListener() {
        return new AbstractGisRestSecurity.SuccessListener() {
            public void onSuccess(Object response, int ticket) {
                boolean downloadEnqueued = false;
                if (autoUpdate) {
                    List<File> filesToUpdate = getFilesToUpdate(response);
                    for (File file : filesToUpdate) {
                        // Each file is downloaded to the FileManager path for its name, with the
                        // refresh token sent as the "Token" header. The download runs on Wi‑Fi
                        // only, without a system notification, and is hidden from the downloads
                        // UI.
                        DownloadManager dm = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(file.getUrl()));
                        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                        downloadRequest.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(file.getFileName())));
                        downloadRequest.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
                        downloadRequest.setVisibleInDownloadsUi(false);
                        downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                        long id = dm.enqueue(downloadRequest);
                        // Storing the DownloadManager id in the FileLog table is what lets the
                        // poller find this download.
                        saveId(id, file);

                        downloadEnqueued = true;
                    }

                    // Notification and polling start only when at least one file was enqueued;
                    // with an empty list nothing is shown and allDownloadFinished is not called.
                    if (NOTIFY_AUTO_UPDATE) {
                        if (downloadEnqueued) {
                            notifyAutoUpdate();
							scheduleProgressListerner();
                        }
                    }

                } else {
                    // Without auto-update nothing is downloaded; the OUTDATED status makes
                    // getFilesToUpdate treat these files as needing an update again on later
                    // checks.
                    List<File> filesToUpdate = getFilesToUpdate(response);
                    for (File file : filesToUpdate) {
                        Database.TABLE_FILE_LOG.updateFileLogStatus(file, FileLog.LogStatus.OUTDATED.toString());
                    }
                }
            }
        };
    }

    /**
     * Runs the progress checks on the main looper, the first one CHECK_TIME ms from now.
     */
    private void scheduleProgressListerner(){
		handler = new Handler(getMainLooper());
        chekStatusRunnable = getProgressChecker;
        handler.postDelayed(chekStatusRunnable, CHECK_TIME);
    }

    /**
     * Compares the server's file list with the local file table and returns the remote files that
     * should be downloaded.
     */
    public ArrayList<File> getFilesToUpdate(Object response) {
        ArrayList<File> retorno = new ArrayList<File>();
        ArrayList<File> localFiles = Database.TABLE_FILE.getFileList();

        Gson gsonAdn = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        // The response text is parsed as a JSON array of File, with Date fields read through
        // DateDeserializer.
        ArrayList<File> remoteFiles = gsonAdn.fromJson(response.toString(), new TypeToken<ArrayList<File>>() {
        }.getType());
        Collections.sort(localFiles);
        Collections.sort(remoteFiles);
        boolean isMultiClient = CheckTools.isMulticlient();

        for (File remoteFile : remoteFiles) {
            // A remote file that matches a local one with the same hash is skipped, unless its log
            // is missing or is ERROR or OUTDATED. New files, changed hashes and those log states
            // go on to the per-type rules below.
            int indice = localFiles.indexOf(remoteFile);
            if (indice != -1 && remoteFile.getInfo().getHash().equals(localFiles.get(indice).getInfo().getHash())) {
                FileLog temp = Database.TABLE_FILE_LOG.getFileLog(remoteFile);
                if (temp == null || temp.getStatus() == FileLog.LogStatus.ERROR || temp.getStatus() == FileLog.LogStatus.OUTDATED) {
                } else {
                    continue;
                }
            }
            switch (remoteFile.getType()) {
                case CUBO:
                    /*Tratamento para arquivo de cubo*/
                    try {
                        // A cube is kept only if its metadata JSON has info.cdRelatorio with a map
                        // relation; missing metadata drops it, and parse errors are reported and
                        // also drop it.
                        if (remoteFile.getMetadata() != null) {
                            JSONObject cuboData = new JSONObject(remoteFile.getMetadata());
                            JSONObject cuboInfo = cuboData.getJSONObject("info");
                            if (Database.TABLE_GIS_REL_CUBO_MAPA.hasRelMapaCubo(cuboInfo.getInt("cdRelatorio"))) {
                                retorno.add(remoteFile);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionManager.manageException(getClass().getName(), "getFilesToUpdate", e);
                    }
                    break;
                case METADADO_DB:
                    // In multi-client mode the file is kept only when it has no filter or its
                    // filter is an offline company; otherwise it is always kept. The two cases
                    // below follow the same rule.
                    if (isMultiClient) {
                        if (remoteFile.getFilter() == null || isOffline(remoteFile.getFilter())) {
                            retorno.add(remoteFile);
                        }
                    } else {
                        retorno.add(remoteFile);
                    }
                    break;
                case WORKFLOW:
                    if (isMultiClient) {
                        if (remoteFile.getFilter() == null || isOffline(remoteFile.getFilter())) {
                            retorno.add(remoteFile);
                        }
                    } else {
                        retorno.add(remoteFile);
                    }
                    break;
                case PANORAMA:
                    if (isMultiClient) {
                        if (remoteFile.getFilter() == null || isOffline(remoteFile.getFilter())) {
                            retorno.add(remoteFile);
                        }
                    } else {
                        retorno.add(remoteFile);
                    }
                    break;
                case MAPA:
                    // A map is kept only if it already exists locally and the current user has a
                    // relation to it, so maps new to the device are never picked up here.
                    if (indice > -1) {
                        if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.checkRelExists(remoteFile.getId())) {
                            retorno.add(remoteFile);
                        }
                    }
                    break;
                case BASEMAP:
						/*Verifica se o basemap está na relação dos usuarios*/
                    if (Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(remoteFile.getId()))) {
                        retorno.add(remoteFile);
                    }
                    break;
                // Any other file type is kept unconditionally.
                default:
                    retorno.add(remoteFile);
            }
        }
        return retorno;
    }

    private AbstractGisRestSecurity.FailListener getOnFailListener() {
        return new AbstractGisRestSecurity.FailListener() {
            public void onFail(String rawResponse, int ticket) {
                Log.d(TAG, "Fail: " + rawResponse);
            }
        };
    }

    /**
     * Writes an ENQUEUED log row with the DownloadManager id and the current time, and upserts the
     * File row so the next comparison sees the new hash.
     */
    public void saveId(long id, File file) {
        FileLog fileLog = new FileLog();
        fileLog.setIdArquivo(file.getId());
        fileLog.setFiltro(file.getFilter());
        fileLog.setTipoArquivo(file.getType());
        fileLog.setIdDownloadManager(id);
        fileLog.setStatus(FileLog.LogStatus.ENQUEUED);
        fileLog.setUpdateDate(new Date(System.currentTimeMillis()));
        Log.d(TAG, fileLog.toString());
        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
        Database.TABLE_FILE.insertOrUpdate(file);
        Log.d(TAG, "ID " + id + " enqueued");
    }

    /**
     * The numeric filter is matched as a string against the stored set of offline preference
     * values.
     */
    public boolean isOffline(int filter) {
        Set<String> list = PreferenceManager.getInstance().getOfflinePreferences();
        return list.contains(String.valueOf(filter));
    }


    private static NotificationManager getManager() {
        return (NotificationManager) GISagriApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifyAutoUpdate() {
        notifyAutoUpdate(0);
    }

    /**
     * Builds the ongoing notification, whose tap opens the main activity with the show-download
     * action. On Android N and later the percentage goes in the content text, and on earlier
     * versions in the content info.
     */
    private void notifyAutoUpdate(int progress) {
        Intent contentIntent = new Intent(this, GISagriMobileActivity.class);
        contentIntent.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent extraIntent = new Intent(this, GISagriMobileActivity.class);
        extraIntent.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_CANCEL_DOWNLOAD);
        PendingIntent.getActivity(this, GISagriMobileActivity.NOTIFICATION_ACTION_CANCEL_DOWNLOAD, extraIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Replacing the static builder here lets updateAutoUpdateProgress change only the
        // percentage afterwards.
        autoUpdateBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.gisagri_notify_icon_64).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setOngoing(true).setContentIntent(contentPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            autoUpdateBuilder.setContentTitle(getString(R.string.notification_auto_update_running)).setContentText(progress + "%");
        } else {
            autoUpdateBuilder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_auto_update_running)).setContentInfo(progress + "%");
        }

        notify(NOTIFICATION_AUTO_UPDATE, autoUpdateBuilder);
    }

    /**
     * Without a builder, for example after a cancel, a full notification is built; otherwise only
     * the percentage is changed and the notification is reposted under the same id.
     */
    public void updateAutoUpdateProgress(int progress) {
        if (autoUpdateBuilder == null) {
            notifyAutoUpdate(progress);
        } else {
			/*Codigo alternativo para melhoria de exibição no android Nougat*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                autoUpdateBuilder.setContentText(progress + "%");
            } else {
                autoUpdateBuilder.setContentInfo(progress + "%");
            }
            getManager().notify(NOTIFICATION_AUTO_UPDATE, autoUpdateBuilder.build());
        }
    }

	/*Execute all routines that is necessary when all downloads are finished*/

    private void allDownloadFinished() {
        // The notification is cleared first, then fireBaseData, which may be null, is saved as the
        // auto-update log.
        cancelAutoUpdate();
        PreferenceManager.getInstance().saveLogAutoUpdate(fireBaseData);
    }

    /**
     * Cancels only when a builder exists, so repeated calls do nothing; resetting it to null makes
     * the next progress update rebuild the notification.
     */
    public static void cancelAutoUpdate() {
        if (autoUpdateBuilder != null) {
            getManager().cancel(NOTIFICATION_AUTO_UPDATE);
            autoUpdateBuilder = null;
        }
    }

    public void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager mNotifyMgr = getManager();
        mNotifyMgr.notify(id, builder.build());
    }
}
