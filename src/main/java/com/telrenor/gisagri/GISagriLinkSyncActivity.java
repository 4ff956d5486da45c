/*
 * Runs a one-pass sync for an app launched through GISagri Link: it checks the launch parameters,
 * registers the client, fetches the map configuration, downloads the map, basemap and network
 * files, and returns a JSON result to the caller. onCreate binds the views, and onPostCreate
 * starts an AsyncTask that posts the user and app identifiers either through the sync center or
 * through a plain REST call. resolve turns the reply into syncConfig and fills downloadItens,
 * which must happen before downloadGISagriLinkRecursive enqueues one Android DownloadManager
 * request per item and hands them to a DownloadManagerReceiver listener. That listener updates the
 * rows, stores the records and removes finished items. Once checkSyncInProgress finds nothing
 * unfinished in downloadItens, finishSync either routes through an ESRI login or calls
 * finishActivity, which returns RESULT_OK with the outcome encoded in EXTRA_TEXT.
 */
package com.telrenor.gisagri;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkReturn;
import com.telrenor.gisagri.models.GISagriLink.Sync.GISagriLinkBasemap;
import com.telrenor.gisagri.models.GISagriLink.Sync.GISagriLinkMapaGerado;
import com.telrenor.gisagri.models.GISagriLink.Sync.GisagriLinkMapaConfig;
import com.telrenor.gisagri.models.GISagriLinkMap;
import com.telrenor.gisagri.services.DownloadManagerReceiver;
import com.telrenor.gisagri.services.IDownloadManagerListener;
import com.telrenor.gisagri.sync.BaseSync;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GISagriLink;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for sync GISagri Link map, basemap and network
 */
public class GISagriLinkSyncActivity extends AppCompatActivity {

    /* Properties */
    private TextView txvwMapStatus;
    private TextView txvwBasemapStatus;
    private TextView txvwNetworkStatus;
    private ProgressBar pgbrMapStatus;
    private ProgressBar pgbrBasemapStatus;
    private ProgressBar pgbrNetworkStatus;
    /**
     * Each row's frame is made visible by onDownloadStarted when that row's download begins.
     */
    private FrameLayout fmltMap, fmltBasemap, fmltNetwork;
    /**
     * Hidden by the first onDownloadStarted callback, whichever row starts first.
     */
    private ProgressBar progressBarIndeterminate;
    /**
     * Check icons are revealed per row, and only when that row's download finishes with success.
     */
    private ImageView checkMap, checkBasemap, checkRotas;
    /**
     * Parsed server reply, set by resolve. The download requests and the finish callbacks read map
     * and basemap details from it, so it must be set before downloadGISagriLinkRecursive runs.
     */
    private GisagriLinkMapaConfig syncConfig;
    /**
     * Shared work list. resolve appends one item per file to fetch. Failed enqueues and failed map
     * downloads are marked finished in place, and completed items are removed by the listener.
     * checkSyncInProgress and finishSync then scan what remains.
     */
    private List<GISagriLinkItemSync> downloadItens = new LinkedList<>();
    /**
     * This is not the list handed to the receiver; downloadGISagriLinkRecursive builds its own
     * local list of FileLog under the same name.
     */
    private List<Long> downloadIds = new ArrayList<>();
    /**
     * Distinct from the android.app.DownloadManager local in downloadGISagriLinkRecursive, which
     * is the one the progress callback queries.
     */
    private DownloadManager downloadManager;
    /**
     * Set in onPostExecute to the number of items resolve queued, before any of them is removed.
     */
    private int downloadCount;
    private BroadcastReceiver broadcastReceiver;
    long total_bytes = 0;
    int sum_percent = 0;
    /**
     * Serialises the GISagriLinkReturn result in finishActivity.
     */
    private Gson gson = new Gson();

    /**
     * Item type tags, matched by value in switch and equals checks and also stored as each FileLog
     * message, so the three values must stay distinct.
     */
    private final String MAP_SYNC = "MAP";
    private final String BASEMAP_SYNC = "BASEMAP";
    private final String NETWORK_SYNC = "NETWORK";

    /**
     * Identifies the EsriLoginActivity request started in finishSync, so onActivityResult can
     * recognise its reply.
     */
    private final int ESRI_AUTH_REQUEST_CODE = 3774;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


            // Caso o diretório da aplicação não exista deve ser criado
            if (GISagriApplication.getStorageDirectory().findFile(FileManager.getAppPath()) == null) {
                // Runs only when the storage root has no entry at the app path, so later launches
                // skip the folder creation.
                FileManager.createApplicationDirectories(false);
            }

            setContentView(R.layout.activity_gisagri_link_sync);


            txvwMapStatus = (TextView) findViewById(R.id.txvwMapStatus);
            txvwBasemapStatus = (TextView) findViewById(R.id.txvwBasemapStatus);
            txvwNetworkStatus = (TextView) findViewById(R.id.txvwNetworkStatus);

            pgbrMapStatus = (ProgressBar) findViewById(R.id.pgbrMapStatus);
            pgbrBasemapStatus = (ProgressBar) findViewById(R.id.pgbrBasemapStatus);
            pgbrNetworkStatus = (ProgressBar) findViewById(R.id.pgbrNetworkStatus);

            fmltMap = (FrameLayout) findViewById(R.id.fmltMap);
            fmltBasemap = (FrameLayout) findViewById(R.id.fmltBasemap);
            fmltNetwork = (FrameLayout) findViewById(R.id.fmltNetwork);

            progressBarIndeterminate = (ProgressBar) findViewById(R.id.progressBarIndeterminate);

            checkMap = (ImageView) findViewById(R.id.checkMap);
            checkBasemap = (ImageView) findViewById(R.id.checkBasemap);
            checkRotas = (ImageView) findViewById(R.id.checkRotas);

            // The launch parameters must be set on the application before this activity starts;
            // the background task reads the client key, user id and app keys from them, so the
            // activity ends at once without them.
            if (GISagriApplication.GISagriLinkParameter == null) {
                throw new Exception(getString(R.string.msg_error_gisagri_link_params));
            }

        } catch (Exception ex) {
            // Any failure here, including the missing-parameter case above, is logged and returned
            // to the caller as an ERROR result carrying the exception message.
            ExceptionManager.manageException(getClass().getName(), "onCreate", ex);
            finishActivity(false, "ERROR", ex.getMessage());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the fetch only after onCreate has bound the view fields that the download
        // callbacks later update.
        prepareApplicationInBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // One listener serves both buttons. Only the positive button ends the activity, with a
        // USER_CANCEL_ERROR result; any other button leaves the sync running.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finishActivity(false, "USER_CANCEL_ERROR", "back_pressed");
                        break;
                    default:
                        break;
                }
            }
        };
        DialogUtils.showConfirmDialog(this, getString(R.string.title_gisagri_link_dlg_back_confirm),
                getString(R.string.msg_gisagri_link_dlg_back_confirmloadin), getString(R.string.label_sim), onClickListener,
                getString(R.string.label_nao), onClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login that returned data is forwarded. Any other result code, or a
        // null intent, leaves this activity open.
        if (requestCode == ESRI_AUTH_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Envia o resultado diretamente para a activity chamadora
            setResult(RESULT_OK, data);
            // The login activity's intent replaces the JSON result that finishActivity would
            // otherwise build, so the caller receives that intent unchanged.
            finish();
        }
    }

    private void prepareApplicationInBackground() {

        // doInBackground runs client registration and the configuration request off the UI thread.
        // onPostExecute then chooses between ending with an error and starting the downloads.
        new AsyncTask<Void, Integer, Void>() {
            // Holds the failure recorded by doInBackground or by the sync-center listeners; a
            // later assignment replaces an earlier one. onPostExecute reads it to pick the
            // outcome.
            private Exception exception;

            protected void onPreExecute() {
            }

            protected Void doInBackground(Void... params) {
                try {

                    // Registers the client key. A false return is turned into an exception, so
                    // both kinds of failure share the catch below.
                    boolean isRegistered = ClientAuthenticationActivity.registerApplicationInBackground(GISagriApplication.GISagriLinkParameter.getClient_key());
                    if (!isRegistered)
                        throw new Exception();

                } catch (Exception ex) {
                    // Whatever the cause, the result carries the invalid-client message and the
                    // original exception is dropped. Returning here skips the configuration
                    // request entirely.
                    exception = new Exception(getString(R.string.gisagri_link_invalid_client));
                    return null;
                }

                try {

                    // Get app data
                    JSONObject jsonBody = new JSONObject();
                    // The checks run in a fixed order, which decides the message reported: a user
                    // id of 0 is rejected first, then a null or empty app id, then a null or empty
                    // app key.
                    if (GISagriApplication.GISagriLinkParameter.getUser_id() == 0)
                        throw new Exception(getString(R.string.gisagri_link_user_param_not_found));

                    final String appId = GISagriApplication.GISagriLinkParameter.getApplication_id();
                    if (appId == null || "".equals(appId))
                        throw new Exception(getString(R.string.gisagri_link_app_param_not_found));

                    final String appKey = GISagriApplication.GISagriLinkParameter.getApplication_key();
                    if (appKey == null || "".equals(appKey))
                        throw new Exception(getString(R.string.gisagri_link_app_key_param_not_found));

                    // On a fresh object accumulate behaves like put, so the body holds exactly
                    // user_id, app_id and app_key.
                    jsonBody.accumulate("user_id", GISagriApplication.GISagriLinkParameter.getUser_id());
                    jsonBody.accumulate("app_id", appId);
                    jsonBody.accumulate("app_key", appKey);

                    // Envia a requisição para o servidor obter os dados do mapa e aplicar a configuração
                    if (PreferenceManager.hasSyncCenter())
                    {
                        // Sync-center path. The reply arrives through the listeners, which either
                        // record a failure in exception or pass the reply text to resolve.
                        GISagriLink gisagrilink = new GISagriLink();
                        gisagrilink.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                            @Override
                            public void onFail(String failMessage, int errorCode) {
                                Log.d(getClass().getName(), failMessage);
                                exception = new Exception(failMessage);
                            }
                        });
                        gisagrilink.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                            @Override
                            public void onSuccess(Object restClientReturn, int reserved) {
                                // The listener interface cannot throw, so parse or save failures
                                // from resolve are caught here and stored for onPostExecute.
                                try {

                                    // Resolve a resposta retornada pelo sync center
                                    resolve(restClientReturn.toString());
                                } catch (JSONException e) {e.printStackTrace(); exception = e;} catch (Exception e) {e.printStackTrace(); exception = e; }
                            }
                        });
                        // This path returns null right after the call. onPostExecute sees a
                        // failure or a downloadItens change from the listeners only if it was made
                        // before it reads them.
                        gisagrilink.ApplicationData(jsonBody);
                        return null;
                    }
                    else
                    {
                        // Direct path: posts the same body to the URL stored under the
                        // UrlGISagriLinkAppData API preference.
                        String urlGISagriLinkAppData = PreferenceManager.getInstance()
                                .getApiPreferences("UrlGISagriLinkAppData");
                        String appReturn = RestConnectionManager.POST(urlGISagriLinkAppData, jsonBody);
                        JSONObject jsonReturn = new JSONObject(appReturn);
                        // The reply must carry a boolean success. false becomes an error carrying
                        // the server message. A missing key makes getBoolean throw JSONException,
                        // which the outer catch records.
                        if (!jsonReturn.getBoolean("success"))
                            throw new Exception("Request app error: " + jsonReturn.getString("message"));

                        // message holds the map configuration; toString yields its JSON text,
                        // which resolve parses again with Gson.
                        String jsonObj = jsonReturn.get("message").toString();

                        // Resolve message
                        resolve(jsonObj);
                        return null;
                    }

                } catch (Exception ex) {
                    // Any validation, network or parse failure ends here and surfaces as an ERROR
                    // result.
                    exception = ex;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // An exception from any step, including the sync-center fail listener, ends the
                // activity with ERROR and its message. Downloads start only when no exception was
                // recorded.
                if (exception != null) {
                    finishActivity(false, "ERROR", exception.getMessage());
                } else {
                    // downloadCount is captured before the listener starts removing finished
                    // items.
                    downloadCount = downloadItens != null ? downloadItens.size() : 0;
                    // Passes the shared field itself, so removals made by the receiver callbacks
                    // are visible to checkSyncInProgress and finishSync.
                    downloadGISagriLinkRecursive(downloadItens);
                }
            }
        }.execute((Void) null);
    }

    /**
     * Parses the configuration JSON into syncConfig and stores the app settings. It then appends
     * to downloadItens a MAP item when the map is new or outdated, a BASEMAP item always, and a
     * NETWORK item when no network path is stored. Any exception, including one from a missing
     * nested object in the reply, propagates to the caller.
     */
    private void resolve(String jsonObj) throws Exception{
        // converts the gson string in a java model class
        java.lang.reflect.Type listType = new TypeToken<GisagriLinkMapaConfig>() {
        }.getType();

        // Dates in the reply are read by DateDeserializer, so creation_time becomes a Date that
        // the freshness check below can compare.
        Gson gsonAdn = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        syncConfig = gsonAdn.fromJson(jsonObj, listType);

        // Salva informações do mapa e da aplicação na base de dados
        GISagriLinkAppConfig appConfig = new GISagriLinkAppConfig(
                syncConfig.getMapa().getApp().getId(), syncConfig.getMapa().getApp().getKey(),
                syncConfig.getMapa().getApp().getName(), syncConfig.getMapa().getCd_gisagri_link_mapa(),
                syncConfig.getBasemap().getCd_basemap(), syncConfig.getLayer().getName(), syncConfig.getLayer().getAlias(),
                syncConfig.getLayer_extra().getName(), syncConfig.getLayer_extra().getAlias());
        // The app record is written before any download starts. A false return aborts the sync
        // with an error.
        Boolean isSaved = Database.TABLE_GISAGRI_LINK_APP.insertApp(appConfig);
        if (!isSaved) {
            throw new Exception("Erro ao salvar informações da aplicação");
        }

        // Check if the map already exists
        boolean downloadMap = true;
        // An existing map with the same code is downloaded again only when its stored download
        // date is earlier than the server's creation time. An equal or later date skips it.
        GISagriLinkMap map = Database.TABLE_GISAGRI_LINK_MAP.getMapByCd(syncConfig.getMapa().getCd_gisagri_link_mapa());
        if (map != null) {
            // If either date is null, the comparison throws and the exception is swallowed.
            // downloadMap then keeps its initial true, so the map is fetched again.
            try {
                // Check if the local date is before the new date
                Date localDate = map.getDownloadDate();
                Date dbDate = syncConfig.getMapa().getCreation_time();
                if (localDate.before(dbDate)) {
                    downloadMap = true;
                } else {
                    downloadMap = false;
                }
            } catch (Exception ex) {

            }
        }

        // Adiciona informações do mapa para download
        if (downloadMap) {
            GISagriLinkItemSync sync = new GISagriLinkItemSync(syncConfig.getMapa().getUrl(), MAP_SYNC);
            downloadItens.add(sync);
        }

        // Adiciona informações do basemap para download
        GISagriLinkItemSync sync = new GISagriLinkItemSync(syncConfig.getBasemap().getUrl(), BASEMAP_SYNC);
        // The basemap is queued on every sync, with no freshness check.
        downloadItens.add(sync);

        // Check if the network file exists
        String networkPath = PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork");
        // onDownloadFinished stores the network file path under PathNetwork after a successful
        // download, so NETWORK is queued only while that preference is empty.
        if (networkPath.isEmpty()) {

            // Unlike the map and basemap, the network URL comes from the UrlDownNetwork API
            // preference, not from the server reply.
            String urlDownloadNetwork = PreferenceManager.getInstance().getApiPreferences("UrlDownNetwork");
            GISagriLinkItemSync syncNetwork = new GISagriLinkItemSync(urlDownloadNetwork, NETWORK_SYNC);
            downloadItens.add(syncNetwork);
        }

    }

    /**
     * Queues one Android DownloadManager request per item and registers a single listener for all
     * of them. The list is shared; the sync ends once no unfinished item remains in it. With
     * nothing queued, the sync ends at once.
     */
    private void downloadGISagriLinkRecursive(final List<GISagriLinkItemSync> items) {

        // method to download map, basemap and network using UI
        if (items != null && items.size() != 0 && items.get(0) != null) {

            // Taken from the application context and captured by the progress callback, which
            // queries it by download id.
            final android.app.DownloadManager downloadManager = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(DOWNLOAD_SERVICE);
            // This local list, not the field of the same name, is what the receiver gets. It holds
            // a FileLog only for each request that was enqueued without an exception.
            ArrayList<FileLog> downloadIds = new ArrayList<>(); // Lista de downloads para o listener

            FileLog fileLog; // instância de item do log local

            for (final GISagriLinkItemSync item : items) {

                // A fresh FileLog per item, so each enqueued request keeps its own download id and
                // type.
                fileLog = new FileLog(); // Instância do item do log

                // The three branches differ only in source URL, description and destination name.
                // An item of any other type is neither enqueued nor marked finished.
                switch (item.getType()) {
                    case MAP_SYNC:
                        try {
                            // recupera a configuração do mapa do webservice
                            GISagriLinkMapaGerado mapSync = syncConfig.getMapa();

                            // The map URL is read from syncConfig rather than from the item, so
                            // the sync-center prefix added by getUrlDownload does not apply here.
                            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(mapSync.getUrl()));
                            request.setTitle("GISagri Link");
                            request.setDescription(mapSync.getApp().getName());

                            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                            // Each request sends the stored RefreshToken user preference in a
                            // Token header.
                            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));


                            // The destination file is named after the app name and obtained
                            // through FileManager.getDownloadManagerFile.
                            java.io.File destinyFile = FileManager.getDownloadManagerFile(mapSync.getApp().getName());
                            request.setDestinationUri(Uri.fromFile(destinyFile));

                            // enqueue returns the system download id, which links the later
                            // receiver callbacks and the progress query back to this FileLog.
                            fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                            fileLog.setIdArquivo(mapSync.getApp().getName());
                            fileLog.setMessage(MAP_SYNC);
                            // The listener switches on the File.Type set here to decide which row
                            // to update.
                            fileLog.setTipoArquivo(File.Type.GISAGRILINK_MAP_SYNC);

                            // Insere o log do mapa
                            Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);
                            // Only requests that enqueued without throwing are handed to the
                            // receiver. An item whose request failed is marked finished in the list.
                            downloadIds.add(fileLog); // adiciona o log na lista para o listener

                        } catch (Exception e) {
                            // A failed request is marked finished with success still false, so it
                            // no longer blocks completion. For a map item, finishSync then reports
                            // MAP_NOT_FOUND.
                            item.setFinished(true);
                            Log.e(getClass().getName(), e.getMessage());
                        }
                        break;
                    case BASEMAP_SYNC:
                        try {

                            // recupera a configuração do basemap do webservice
                            GISagriLinkBasemap basemapSync = syncConfig.getBasemap();

                            // Like the map, the basemap URL comes from syncConfig. Its name serves
                            // as both the description and the destination file name.
                            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(basemapSync.getUrl()));
                            request.setTitle("GISagri Link");
                            request.setDescription(basemapSync.getName());


                            java.io.File destinyFile = FileManager.getDownloadManagerFile(basemapSync.getName());
                            request.setDestinationUri(Uri.fromFile(destinyFile));

                            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                            fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                            fileLog.setIdArquivo(basemapSync.getName());
                            fileLog.setMessage(BASEMAP_SYNC);
                            fileLog.setTipoArquivo(File.Type.GISAGRILINK_BASEMAP_SYNC);

                            // Insere o log do basemap e adiciona na lista do listener
                            Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);
                            downloadIds.add(fileLog);

                        } catch (Exception e) {
                            item.setFinished(true);
                            Log.e(getClass().getName(), e.getMessage());
                        }
                        break;
                    case NETWORK_SYNC:
                        try {

                            // Only this branch uses item.getUrlDownload, which adds the
                            // DownloadFile prefix when a sync center is configured.
                            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(item.getUrlDownload()));
                            request.setTitle("GISagri Link");
                            request.setDescription("Network");

                            // The network file always goes to a destination built from the fixed
                            // name network.
                            java.io.File destinyFile = FileManager.getDownloadManagerFile("network");
                            request.setDestinationUri(Uri.fromFile(destinyFile));

                            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                            fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                            fileLog.setIdArquivo("network");
                            fileLog.setMessage(NETWORK_SYNC);
                            fileLog.setTipoArquivo(File.Type.GISAGRILINK_NETWORK_SYNC);

                            // Insere o log do network e adiciona na lista do listener
                            Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);
                            downloadIds.add(fileLog);

                        } catch (Exception e) {
                            item.setFinished(true);
                            Log.e(getClass().getName(), e.getMessage());
                        }
                        break;
                }
            }

            // Caso nenhum download tenha sido enfileirado finaliza o processo
            if (!checkSyncInProgress()) {
                // When every request threw, every item is finished, so checkSyncInProgress is
                // false and finishSync runs without registering a listener.
                finishSync();
                return;
            }

            // Instancia o listener do downloadmanager
            DownloadManagerReceiver receiver = DownloadManagerReceiver.getInstance(GISagriApplication.getAppContext());
            // A single listener covers every FileLog in downloadIds, and each callback dispatches
            // on the FileLog type.
            receiver.setOnDownloadManagerListener(new IDownloadManagerListener() {
                @Override
                public void onDownloadStarted(final FileLog attachmentFile) {
                    // All view updates in these callbacks go through runOnUiThread.
                    runOnUiThread(new ParameterRunnable() {
                        @Override
                        public void run() {
                            // The first download to start replaces the spinner; later starts find
                            // it already gone.
                            if (progressBarIndeterminate.getVisibility() == View.VISIBLE) {
                                progressBarIndeterminate.setVisibility(View.GONE);
                            }

                            // Reveals the row for the started file and resets its bar to 0.
                            switch (attachmentFile.getTipoArquivo()) {
                                case GISAGRILINK_MAP_SYNC:
                                    fmltMap.setVisibility(View.VISIBLE);

                                    txvwMapStatus.setText(getString(R.string.downloading));
                                    pgbrMapStatus.setProgress(0);
                                    break;
                                case GISAGRILINK_BASEMAP_SYNC:
                                    fmltBasemap.setVisibility(View.VISIBLE);
                                    txvwBasemapStatus.setText(getString(R.string.downloading));
                                    pgbrBasemapStatus.setProgress(0);
                                    break;
                                case GISAGRILINK_NETWORK_SYNC:
                                    fmltNetwork.setVisibility(View.VISIBLE);
                                    txvwNetworkStatus.setText(getString(R.string.downloading));
                                    pgbrNetworkStatus.setProgress(0);
                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onDownloadProgress(final FileLog attachmentFile, final double bytesDownloadedSoFar) {
                    // The percent comes from the DownloadManager row for this download id, read by
                    // column name.
                    try {

                        // Define a query para o downloadmanager do android
                        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
                        query.setFilterById(attachmentFile.getIdDownloadManager());

                        // Faz a query para obter o progresso do download em questão
                        Cursor cursor = downloadManager.query(query);
                        long totalSizeBytes;
                        long bytes_downloaded;
                        try {
                            // The cursor is closed in finally even when the row is missing and a
                            // getter throws; that exception then lands in the outer catch.
                            cursor.moveToFirst();
                            totalSizeBytes = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            bytes_downloaded = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        } finally {
                            cursor.close();
                        }
                        // Integer percent of the total. For example, 2,500,000 of 10,000,000 bytes
                        // gives 250,000,000 / 10,000,000 = 25. Multiplying in long first keeps the
                        // intermediate value from overflowing int. A total of 0 throws
                        // ArithmeticException, which is caught below, so that tick updates
                        // nothing.
                        final int progress = (int) ((bytes_downloaded * 100L) / totalSizeBytes);

                        runOnUiThread(new ParameterRunnable() {
                            @Override
                            public void run() {
                                // Routes the percent to the bar of the matching row.
                                switch (attachmentFile.getTipoArquivo()) {
                                    case GISAGRILINK_MAP_SYNC:
                                        pgbrMapStatus.setProgress(progress);
                                        break;
                                    case GISAGRILINK_BASEMAP_SYNC:
                                        pgbrBasemapStatus.setProgress(progress);
                                        break;
                                    case GISAGRILINK_NETWORK_SYNC:
                                        pgbrNetworkStatus.setProgress(progress);
                                        break;
                                }
                            }
                        });

                    } catch (Exception ex) {
                        Log.e("", ex.getMessage());
                    }
                }

                @Override
                public void onDownloadBeginSave(final FileLog attachmentFile) {

                }

                @Override
                public void onDownloadSaveProgress(final FileLog attachmentFile, final int progress) {
                    // Shows save progress as text only; the row's bar keeps its last download
                    // value.
                    runOnUiThread(new ParameterRunnable(){
                        @Override
                        public void run() {
                            switch (attachmentFile.getTipoArquivo()) {
                                case GISAGRILINK_MAP_SYNC:
                                    // Fills the template with the row label and the progress
                                    // number as text.
                                    txvwMapStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso),
                                            getString(R.string.contextmenu_item_mapa),
                                            String.valueOf(progress)));
                                    break;
                                case GISAGRILINK_BASEMAP_SYNC:
                                    txvwBasemapStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso),
                                            getString(R.string.mapabase),
                                            String.valueOf(progress)));
                                    break;
                                case GISAGRILINK_NETWORK_SYNC:
                                    txvwNetworkStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso),
                                            getString(R.string.sync_tit_sync_network),
                                            String.valueOf(progress)));
                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onDownloadFinished(final FileLog attachmentFile, boolean success) {
                    // The FileLog row is deleted before the type is handled, whether the download
                    // succeeded or not.
                    Database.TABLE_FILE_LOG.delete(attachmentFile);
                    switch (attachmentFile.getTipoArquivo()) {
                        case GISAGRILINK_MAP_SYNC:
                            try {
                                // On success, the map is recorded under its code with the app id,
                                // key and name, the downloaded file path and the server's creation
                                // time.
                                if (success) {
                                    runOnUiThread(new ParameterRunnable() {
                                        @Override
                                        public void run() {
                                            txvwMapStatus.setText(getString(R.string.completo));
                                            pgbrMapStatus.setVisibility(View.GONE);
                                            checkMap.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    GISagriLinkMapaGerado mapSync = syncConfig.getMapa();
                                    Database.TABLE_GISAGRI_LINK_MAP.insertMap(mapSync.getCd_gisagri_link_mapa(), mapSync.getApp().getName(), attachmentFile.getFilePath(), mapSync.getApp().getId(), mapSync.getApp().getKey(), mapSync.getCreation_time());
                                }

                                // Remove o item finalizado da lista de downloads
                                for (GISagriLinkItemSync itemSync : items) {
                                    if (itemSync.getType().equals(MAP_SYNC)) {
                                        // Breaking right after the remove stops the for-each
                                        // before its iterator advances over the changed list. A
                                        // failed map stays in the list marked finished, so it
                                        // counts toward completion and finishSync reports it.
                                        if (success) {
                                            items.remove(itemSync);
                                        } else {
                                            itemSync.setFinished(true);
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                ExceptionManager.manageException(getClass().getName(), "saveDownload - MAP_SYNC", ex);
                            }
                            break;
                        case GISAGRILINK_BASEMAP_SYNC:
                            try {
                                // On success, the file at the downloaded path is opened as an
                                // ArcGISLocalTiledLayer to read its full extent. That extent is
                                // stored with the basemap record and today's date.
                                if (success) {
                                    runOnUiThread(new ParameterRunnable() {
                                        @Override
                                        public void run() {
                                            txvwBasemapStatus.setText(getString(R.string.completo));
                                            pgbrBasemapStatus.setVisibility(View.GONE);
                                            checkBasemap.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    ArcGISLocalTiledLayer localTileLayer = new ArcGISLocalTiledLayer(attachmentFile.getFilePath());
                                    Date today = Calendar.getInstance().getTime();

                                    GISagriLinkBasemap basemapSync = syncConfig.getBasemap();
                                    // The extent values are passed in the order XMax, YMax, XMin,
                                    // YMin.
                                    Basemap bm = new Basemap(basemapSync.getCd_basemap(), basemapSync.getName(),
                                            null, today, localTileLayer.getFullExtent().getXMax(),
                                            localTileLayer.getFullExtent().getYMax(), localTileLayer.getFullExtent().getXMin(),
                                            localTileLayer.getFullExtent().getYMin());
                                    // pathUnZip is set to the downloaded file path itself;
                                    // saveDownload instead stores an unzipped folder path here.
                                    bm.setPathUnZip(attachmentFile.getFilePath());

                                    Database.TABLE_GISAGRI_LINK_BASEMAP.insertBasemap(bm);
                                }

                                // Remove o item finalizado da lista de downloads
                                for (GISagriLinkItemSync itemSync : items) {
                                    // Unlike the map, a basemap item is removed whether or not the
                                    // download succeeded, so a failed basemap causes no error
                                    // result. If anything above throws, the catch runs before this
                                    // loop, and the item stays in the list.
                                    if (itemSync.getType().equals(BASEMAP_SYNC)) {
                                        items.remove(itemSync);
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                ExceptionManager.manageException(getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                            }
                            break;
                        case GISAGRILINK_NETWORK_SYNC:
                            // Storing PathNetwork makes resolve skip the network download on later
                            // syncs.
                            if (success) {
                                PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", attachmentFile.getFilePath());

                                runOnUiThread(new ParameterRunnable() {
                                    @Override
                                    public void run() {
                                        txvwNetworkStatus.setText(getString(R.string.completo));
                                        pgbrNetworkStatus.setVisibility(View.GONE);
                                        checkRotas.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            // Remove o item finalizado da lista de downloads
                            for (GISagriLinkItemSync itemSync : items) {
                                // As with the basemap, the network item is removed even when the
                                // download failed.
                                if (itemSync.getType().equals(NETWORK_SYNC)) {
                                    items.remove(itemSync);
                                    break;
                                }
                            }
                            break;
                    }

                    // verifica se todos os downloads foram finalizados,
                    // se sim pode restaurar a activity anterior, ou seja,
                    // reabrir a activity que abriu o GISagri Link
                    if (!checkSyncInProgress()) {
                        // The removals above can empty the list. An empty list counts as not in
                        // progress, so the last finishing callback ends the sync.
                        finishSync();
                    }
                }
            }, downloadIds);
        } else {
            // Caso nao tenha nada pra baixar simplesmente finaliza o processo
            finishSync();
        }

    }

    /**
     * Returns true only for a non-empty list holding no Boolean false. For example, [true, true]
     * gives true, while [true, false], an empty list or null give false. contains(false) compares
     * against Boolean.FALSE, so a non-empty list of non-Boolean values also gives true.
     */
    public boolean checkListForAnd(List list) {
        if (list == null || list.size() == 0 || list.contains(false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the downloaded file of the given item.
     */
    private void saveDownload(String downloadFileName, GISagriLinkItemSync item) {

        // Unzips the archive for the map and basemap, or hands the network file on, then stores
        // the record and deletes the downloaded file. success is set only when every step before
        // it passed. When unZip returns null, break leaves the switch before setFinished, so the
        // item stays unfinished. An exception is logged instead, and the item is still marked
        // finished with success false.
        String fullPath = "";
        switch (item.getType()) {
            case BASEMAP_SYNC:
                try {
                    fullPath = FileManager.unZip(downloadFileName);
                    if (fullPath != null) {

                        // Remove a barra do final do caminho
                        fullPath = downloadFileName.substring(0, fullPath.length()-1);

                        // Verifica se o layer salvo é válido
                        ArcGISLocalTiledLayer localTileLayer = new ArcGISLocalTiledLayer(downloadFileName);
                        // The basemap record gets today's date and the extent read from the tile
                        // layer.
                        Date today = Calendar.getInstance().getTime();

                        GISagriLinkBasemap basemapSync = syncConfig.getBasemap();
                        Basemap bm = new Basemap(basemapSync.getCd_basemap(), basemapSync.getName(),
                                null, today, localTileLayer.getFullExtent().getXMax(),
                                localTileLayer.getFullExtent().getYMax(), localTileLayer.getFullExtent().getXMin(),
                                localTileLayer.getFullExtent().getYMin());
                        bm.setPathUnZip(fullPath);

                        Database.TABLE_GISAGRI_LINK_BASEMAP.insertBasemap(bm);
                        // Deleting the archive is best effort: a failure is logged and does not
                        // undo the success.
                        try {
                            new java.io.File(downloadFileName).delete();
                        } catch (Exception ex) {
                            ExceptionManager.manageException(getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                        }
                        item.setSuccess(true);
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                }
                item.setFinished(true);
                break;
            case NETWORK_SYNC:
                // A null file name leaves the network item untouched, neither finished nor
                // successful.
                if (downloadFileName != null) {
                    try {
                        BaseSync.saveNetworkFileAfterDownload(fullPath);
                        try {
                            new java.io.File(downloadFileName).delete();
                        } catch (Exception ex) {
                            ExceptionManager.manageException(getClass().getName(), "saveDownload - NETWORK_SYNC", ex);
                        }
                        // Success is set only after the network file was saved; a failure to
                        // delete does not clear it.
                        item.setSuccess(true);
                    } catch (Exception ex) {
                        ExceptionManager.manageException(getClass().getName(), "saveDownload - NETWORK_SYNC", ex);
                    }
                    item.setFinished(true);
                }
                break;
            case MAP_SYNC:
                try {
                    fullPath = FileManager.unZip(downloadFileName);
                    if (fullPath != null) {
                        GISagriLinkMapaGerado mapSync = syncConfig.getMapa();
                        // The map record points at the unzipped folder path, not at the archive,
                        // which is deleted next.
                        Database.TABLE_GISAGRI_LINK_MAP.insertMap(mapSync.getCd_gisagri_link_mapa(), mapSync.getApp().getName(), fullPath, mapSync.getApp().getId(), mapSync.getApp().getKey(), mapSync.getCreation_time());
                        try {
                            new java.io.File(downloadFileName).delete();
                        } catch (Exception ex) {
                            ExceptionManager.manageException(getClass().getName(), "saveDownload - MAP_SYNC", ex);
                        }
                        item.setSuccess(true);
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "saveDownload - MAP_SYNC", ex);
                }
                item.setFinished(true);
                break;
            // GEOCODE items are accepted but need no saving.
            case "GEOCODE":
                break;
        }
    }

    /**
     * Finish sync activity with the success or error
     */
    private void finishSync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // If something is still running, it waits one second once and then checks the items with
        // no further wait.
        try {
            // Aguarda um segundo caso alguma atualização (mapa, basemap e rota) ainda esteja em andamento
            if (checkSyncInProgress()) {
                Thread.sleep(1000);
            }

            // Verify save of map
            for (GISagriLinkItemSync itemSync : downloadItens) {
                // The outer if has no braces, so its body is the inner type check. Only an
                // unfinished or unsuccessful map item ends the sync with MAP_NOT_FOUND; basemap
                // and network items in that state are ignored. On the receiver path, success is
                // set only by saveDownload and a successful map item is removed, so any map item
                // still in the list leads to this result.
                if (!itemSync.isFinished() || !itemSync.isSuccess())
                    if (MAP_SYNC.equals(itemSync.getType())) {
                        finishActivity(false, "MAP_NOT_FOUND", "");
                        return;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "finishSync", ex);
            finishActivity(false, "ERROR", ex.getMessage());
            return;
        }

        // [ESRI License] Autentica licença da ESRI quando necessário
        if (EsriLoginActivity.STANDARD_LICENSE.equals(PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"))) {
            // With the standard ESRI license, the caller's result comes from EsriLoginActivity
            // through onActivityResult instead of finishActivity. The extra marks the request as
            // ESRI_AUTH.
            Intent intent = new Intent(GISagriLinkSyncActivity.this, EsriLoginActivity.class);

            Bundle extras = new Bundle();
            extras.putString("PARAM_REQUEST_ORIGIN", "ESRI_AUTH");
            intent.putExtras(extras);

            startActivityForResult(intent, ESRI_AUTH_REQUEST_CODE);
        }
        else {
            // Any other license value ends with success and MAP_OK.
            finishActivity(true, "MAP_OK", "");
        }
    }

    /**
     * Check if sync is still in progress
     *
     * @return true if any item is not finished
     */
    private boolean checkSyncInProgress() {
        // inProgress becomes true at the first unfinished item and then stays true. For example,
        // finished, unfinished, finished gives false, then true, then true. An empty list returns
        // false.
        boolean inProgress = false;
        for (GISagriLinkItemSync itemSync : downloadItens) {
            if (!inProgress && itemSync.isFinished()) {
                inProgress = false;
            } else {
                inProgress = true;
            }
        }
        return inProgress;
    }

    /**
     * Finish activity and bring back content
     *
     * @param success whether the sync succeeded
     * @param code return reason
     * @param message return message
     */
    private void finishActivity(boolean success, String code, String message) {

        Intent resultIntent = new Intent();
        // The result is always sent with RESULT_OK. The caller learns success or failure, the code
        // (ERROR, USER_CANCEL_ERROR, MAP_NOT_FOUND or MAP_OK here) and the message only from this
        // JSON in EXTRA_TEXT.
        GISagriLinkReturn returnClass = new GISagriLinkReturn(success, code, message);

        java.lang.reflect.Type layerType = new TypeToken<GISagriLinkReturn>() {
        }.getType();
        String json = gson.toJson(returnClass, layerType);

        resultIntent.putExtra(Intent.EXTRA_TEXT, json);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Class to control sync progress
     */
    private class GISagriLinkItemSync {

        /**
         * Raw URL as given; getUrlDownload may prefix it when read.
         */
        private String urlDownload;
        private String type;

        /**
         * success and finished both start false. checkSyncInProgress counts an item as done once
         * finished is true or once it is removed from the list.
         */
        private boolean success;

        private boolean finished;

        GISagriLinkItemSync(String url, String type) {
            this.urlDownload = url;
            this.type = type;
        }

        String getUrlDownload() {
            // With a sync center, a URL that does not already contain the DownloadFile URL gets it
            // prepended. The stored field is left unchanged, so repeated calls return the same
            // result.
            if (PreferenceManager.hasSyncCenter() && !urlDownload.contains(PreferenceManager.URLs.DownloadFile.toString())){
                return PreferenceManager.URLs.DownloadFile + urlDownload;
            }
            return urlDownload;
        }

        public void setUrlDownload(String urlDownload) {
            this.urlDownload = urlDownload;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
