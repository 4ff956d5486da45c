/*
 * Runs a multi-step sync between the local database and files and the server APIs, then syncs the
 * editable geodatabases. sync asks for confirmation, and startSync runs the steps one after
 * another on a worker thread. Each download step waits until the download and unzip dialogs are
 * hidden, then drives those dialogs through handlerDialog, which runs on the thread that created
 * it. When the worker sends "DONE", that handler starts the optional workflow sync, then the edit
 * sync, whose asynchronous REST callbacks end in showDialogSyncDone. All state is static and
 * shared by every run: the confirmation dialog, the wasSyncCalled flag, and the erros list, which
 * is cleared at the start of each run and read by the final summary dialog.
 */
package com.telrenor.gisagri.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GrupoEdtDAO;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.CallSelectedItem;
import com.telrenor.gisagri.models.Cubo;
import com.telrenor.gisagri.models.ErroHandler;
import com.telrenor.gisagri.models.FeatureEdicao;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so the fields below outlive a single sync and are shared by every
 * caller in the process.
 */
public class BaseSync {

    /**
     * Last confirmation dialog built by sync. sync reads it to avoid opening a second prompt while
     * one is still on screen.
     */
    private static AlertDialog syncDialog;
    /**
     * Set to true by sync and not assigned anywhere else in this class, so after the first prompt
     * it stays true for the life of the process.
     */
    private static boolean wasSyncCalled;
    /**
     * Failures of the current run. The worker thread, the REST callbacks and
     * downloadGeodatabaseToEdit add to it, and showDialogSyncDone reads it to choose between the
     * error list and the success dialog.
     */
    private static List<ErroHandler> erros = new ArrayList<>();

    /**
     * Reports whether sync has ever opened its confirmation prompt in this process, not whether a
     * sync finished.
     */
    public static boolean wasSyncCalled(){
        return wasSyncCalled;
    }

    /**
     * Only opens a yes/no prompt. The real work starts in startSync, and only when the positive
     * button is pressed.
     */
    public static void sync(final Context context){
        // A prompt opens only when GISagriShareParameter is null. With that true, a first call
        // passes through !wasSyncCalled. Later calls pass only when syncDialog is null or hidden,
        // so a second call while the prompt is showing does nothing.
        if((syncDialog == null || !syncDialog.isShowing() || !wasSyncCalled) && GISagriApplication.GISagriShareParameter == null){
            wasSyncCalled = true;
            // One listener serves both buttons. The switch handles only BUTTON_POSITIVE, so the
            // negative button just closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Records the logged user's management unit as text under
                            // "lastCdUnidadeGestaoSync", for example 42 becomes "42". This is
                            // skipped when no user is logged in or the code is zero or negative.
                            if(GISagriApplication.getLoggedUser() != null && GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0L) {
                                PreferenceManager.getInstance().setGeneralPreferences("lastCdUnidadeGestaoSync", GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "");
                            }
                            // Runs on the click thread, which is where startSync creates its
                            // Handler objects.
                            BaseSync.startSync(context);
                            break;
                    }
                }
            };
            // Texts come from the application context, while the dialog itself is attached to the
            // caller's context.
            String txtSync  = GISagriApplication.getAppContext().getResources().getString(R.string.label_deseja_sincronizar);
            String titSync = GISagriApplication.getAppContext().getResources().getString(R.string.ini_tit_sync);
            String txtBtnPos = GISagriApplication.getAppContext().getResources().getString(R.string.label_sim);
            String txtBtnNeg =  GISagriApplication.getAppContext().getResources().getString(R.string.label_nao);
            syncDialog = DialogUtils.showConfirmDialog(context, titSync, txtSync, txtBtnPos, dialogClickListener, txtBtnNeg, dialogClickListener);
        }
    }

    /**
     * Builds three progress dialogs and two handlers, then runs every sync step in order on a new
     * thread. It returns immediately; completion is signalled through handlerDialog.
     */
    public static void startSync(final Context context) {
        // Drops errors from a previous run so the summary at the end lists only this run's
        // failures.
        erros.clear();
        final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(context);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(context);
        final ProgressDialog indeterminateSyncProgress = ProgressUtil.indeterminateSyncProgressDialog(context);
        // Download steps pass this handler to DownloadManager, which reports progress through it
        // for downloadProgress.
        final Handler handlerProgress = new ProgressHandler(downloadProgress);
        // Serialises every dialog change on one thread. The worker sends a ProgressDialog to show,
        // null to only dismiss, or "DONE" to move on to the edit phase.
        final Handler handlerDialog = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The else-if chain dismisses at most one dialog per message, checked in this
                // order. A step therefore has to send one message for each dialog it opened, or
                // the next step's wait loop keeps polling.
                if (downloadProgress.isShowing()) {
                    downloadProgress.dismiss();
                } else if (unzipProgress.isShowing()) {
                    unzipProgress.dismiss();
                } else if (indeterminateSyncProgress.isShowing()) {
                    indeterminateSyncProgress.dismiss();
                }
                if (msg.obj != null) {
                    // The dismiss above runs first, so a show message swaps the visible dialog.
                    // For example, the unzip message hides downloadProgress if it is still up and
                    // then shows unzipProgress.
                    if (msg.obj instanceof ProgressDialog) {
                        ProgressDialog progressDialog = (ProgressDialog) msg.obj;
                        progressDialog.show();
                    } else if (msg.obj instanceof String && ((String) msg.obj).equals("DONE")) {

                        // With the workflow tool present, the edit sync is chained behind the
                        // workflow step; otherwise it starts at once.
                        if(CheckTools.hasWorkflowTool()) {
                            BaseSync.downloadWorkflowDatabase(context);
                        }else{
                            BaseSync.syncGeodatabaseEdits(context);
                        }
                    }
                }
            }
        };
        // The steps must stay in this order: metadata and the action log run under the
        // indeterminate dialog, and the file downloads follow. Each download step's wait loop
        // relies on the messages sent by the step before it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh Message with obj set to the indeterminate dialog makes the handler show
                // it. Nothing is visible yet, so nothing is dismissed first.
                Message message = new Message();
                message.obj = indeterminateSyncProgress;
                handlerDialog.sendMessage(message);
                baseSync(context);
                // Uploads pending actions before the base database is replaced. It has no dialog
                // of its own and records nothing in erros.
                syncLog();
                syncBaseCadastro(context, unzipProgress, downloadProgress, handlerProgress, handlerDialog);
                syncUserPreferences();


                // An obj-less message only dismisses the first dialog still showing, in the
                // handler's order, before the download steps start.
                handlerDialog.sendEmptyMessage(0);
                syncMapaApoio(context, unzipProgress, downloadProgress, handlerProgress, handlerDialog);
                syncNetwork(context, unzipProgress, downloadProgress, handlerProgress, handlerDialog);
                syncLocalidadeDb(context, unzipProgress, downloadProgress, handlerProgress, handlerDialog);
                syncInsights(context, unzipProgress, downloadProgress, handlerProgress, handlerDialog);

                // Sent after every step, including failed ones, because each step catches its own
                // exceptions. The edit phase therefore always follows.
                Message messageDone = new Message();
                messageDone.obj = "DONE";
                handlerDialog.sendMessage(messageDone);
            }
        }).start();
    }

    public static void syncWorlflow() {

    }
    /**
     * Fetches five or six JSON documents in one MultipleGet call and updates the local tables from
     * them. Index i of the result is read as the answer for urls[i], so the array order below and
     * the get indexes further down must stay in step.
     */
    public static void baseSync(final Context context) {

        try {
            String urlInfoColunasCubos = PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns");
            String urlInfoRelCuboMapa = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa");
            String urlDownBasemap = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
            String urlRuntimeAtivos = PreferenceManager.getInstance().getApiPreferences("UrlSyncRuntimeAtivos");
            // This URL is the only one that carries the logged user's code, sent as the cdUsuario
            // query parameter.
            String urlRelRuntimeUsuario = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelRuntimeUsuario") +  "?cdUsuario=" + GISagriApplication.getLoggedUser().getCdUsuario();

            String[] urls;
            // The sixth URL is added only when the user has a management unit above zero and at
            // least one runtime map is downloaded.
            if(GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                List<Map> mapsToDeleteBasemaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
                if (mapsToDeleteBasemaps != null && mapsToDeleteBasemaps.size() > 0) {
                    Map mapDeleteBasemaps = mapsToDeleteBasemaps.get(0);
                    // The group filter is keyed by the first downloaded runtime map only. Its code
                    // is appended straight to the configured prefix.
                    String urlGrupoFilterBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlCheckBasemapsGroup") + mapDeleteBasemaps.getCdMapaRuntime();
                    urls = new String[]{urlInfoRelCuboMapa, urlRuntimeAtivos, urlRelRuntimeUsuario, urlInfoColunasCubos, urlDownBasemap, urlGrupoFilterBasemaps};
                }else{
                    urls = new String[]{urlInfoRelCuboMapa, urlRuntimeAtivos, urlRelRuntimeUsuario, urlInfoColunasCubos, urlDownBasemap};
                }
            }else{
                urls = new String[]{urlInfoRelCuboMapa, urlRuntimeAtivos, urlRelRuntimeUsuario, urlInfoColunasCubos, urlDownBasemap};
            }

            // Mapping of indexes: 0 cube-to-map relations, 1 active runtime maps, 2
            // runtime-to-user relations, 3 cube columns, 4 offline basemaps, 5 the basemap group
            // filter when it was requested.
            List<String> jsons = RestConnectionManager.MultipleGet(urls);
            String relCubosMapaJson = jsons.get(0);
            String runtimeAtivosJson = jsons.get(1);
            String relRuntimeUsuarioJson = jsons.get(2);
            String colunaCuboJson = jsons.get(3);
            String basemapJson = jsons.get(4);

            String jsonFilterGrupoBasemaps = null;

            // This condition checks only the unit code, not whether the sixth URL was sent. The
            // inner catch keeps a failed read of index 5 from reaching the outer catch, so the
            // parsing below still runs.
            if(GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                try {
                    jsonFilterGrupoBasemaps = jsons.get(5);
                }catch(Exception ex){
                    ExceptionManager.manageException("BaseSync", "doSync", ex);
                }
            }

            // A body that is null or the literal text "null" is skipped. Each parser catches its
            // own exceptions, so one malformed document does not stop the others.
            if (relCubosMapaJson != null && !"null".equals(relCubosMapaJson)) {
                parseInfoRelCubosMapa(relCubosMapaJson);
            }
            if (runtimeAtivosJson != null && !"null".equals(runtimeAtivosJson)) {
                parseInfoRuntimeAtivos(runtimeAtivosJson);
            }
            if (relRuntimeUsuarioJson != null && !"null".equals(relRuntimeUsuarioJson)) {
                parseInfoRelRuntimeUsuario(relRuntimeUsuarioJson);
            }
            if (colunaCuboJson != null && !"null".equals(colunaCuboJson)) {
                parseColunasCubos(colunaCuboJson);
            }
            if (basemapJson != null && !"null".equals(basemapJson)) {
                parseBasemaps(basemapJson);
            }
            // Runs after parseBasemaps, so it filters what survived the server-wide basemap list.
            if (jsonFilterGrupoBasemaps != null && !"null".equals(jsonFilterGrupoBasemaps)) {
                parseBasemapsCheckDelete(jsonFilterGrupoBasemaps);
            }

        } catch (Exception e) {
            // Only failures outside the parsers get here, for example a missing preference or a
            // failed MultipleGet. They are recorded as one FALHA_REALIZAR_SYNC entry for the whole
            // step.
            ExceptionManager.manageException(BaseSync.class.getName(), "doSync", e);
            erros.add(new ErroHandler(context.getString(R.string.sync_base), ErroHandler.ErroCode.FALHA_REALIZAR_SYNC));
        }
    }

    /**
     * Uploads every pending action in one POST. Local actions are deleted only when the reply has
     * "success" set to true.
     */
    public static void syncLog() {

        try {
            JSONObject listAcao = Database.TABLE_GIS_ACAO.getAllAcoesToSync();
            // A null or empty object sends no request at all.
            if (listAcao != null && listAcao.length() > 0) {

                try {
                    String syncAcaoURL = PreferenceManager.getInstance().getApiPreferences("UrlSyncAcao");
                    String result = RestConnectionManager.POST(syncAcaoURL, listAcao);
                    if (result != null && !result.isEmpty()) {
                        JSONObject jsonResult = new JSONObject(result);
                        // A blank reply, or one without a "success" key, leaves the actions in
                        // place without logging anything, so they are sent again on the next run.
                        if (jsonResult != null && jsonResult.has("success")) {
                            if (jsonResult.getBoolean("success")) {
                                Database.TABLE_GIS_ACAO.deleteAllAcao();
                            } else {
                                // With "success" false, the server's "msg" is logged and the
                                // actions are kept for a later run.
                                ExceptionManager.manageException("BaseSync", "syncLogAcao -> doInBackground", new Exception(jsonResult.getString("msg")));
                            }
                        }
                    }
                } catch (Exception ex) {
                    ExceptionManager.manageException("BaseSync", "syncLogAcao -> doInBackground", ex);
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException("BaseSync", "syncLogAcao", e);
        }
    }

    /**
     * Downloads the zipped base database, unzips it and loads it through TABLE_CFG_BASE_CADASTRO.
     * It blocks the worker thread until all of this is done.
     */
    public static void syncBaseCadastro(final Context context, ProgressDialog unzipProgress, ProgressDialog downloadProgress, Handler handlerProgress, Handler handlerDialog){
        // Polls every 500 ms until neither download nor unzip dialog is visible, so this step does
        // not reuse them while a previous message is still being processed.
        while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            String msgSyncTitle = context.getResources().getString(R.string.sync_tit_sync_base);
            String msgSyncTextDwn = context.getResources().getString(R.string.sync_msg_dwn_base);
            String msgSyncTextSv = context.getResources().getString(R.string.sync_msg_sv_base);
            // Posted through handlerDialog rather than set directly, so the new texts apply after
            // the dialog messages already queued.
            retitleProgress(handlerDialog, downloadProgress, unzipProgress, msgSyncTitle, msgSyncTextDwn, msgSyncTextSv);

            String urlDownDbBase = PreferenceManager.getInstance().getApiPreferences("UrlDownDbBase");
            // A positive unit code switches to the filtered URL, whose pattern gets the code
            // through String.format.
            if(GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0){
                urlDownDbBase = String.format(PreferenceManager.getInstance().getApiPreferences("UrlDownFilterDbBase"), GISagriApplication.getLoggedUser().getCdUnidadeGestao());
            }

            DownloadManager dm = new DownloadManager();
            if (dm.exists(urlDownDbBase)) {
                // get() blocks until the download finishes. Only the first returned file is used
                // as the zip.
                List<File> listaArquivos = dm.setHandler(handlerProgress).execute(urlDownDbBase).get();
                Message message = new Message();
                message.obj = unzipProgress;
                handlerDialog.sendMessage(message);
                String zipPath = listaArquivos.get(0).getAbsolutePath();
                String unidGestaoBaseDBFilter = "";
                // The unzipped file name depends on the unit. Code 7 gives "7_basecadastro.db",
                // and no unit gives "basecadastro.db", appended straight to the path unZip
                // returns.
                if(GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                    unidGestaoBaseDBFilter = GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "_";
                }
                String unzipPath = FileManager.unZip(zipPath) + unidGestaoBaseDBFilter + "basecadastro.db";
                Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(unzipPath);

            } else {
                // A file missing on the server is reported as ARQUIVO_NAO_ENCONTRADO; any
                // exception is reported as FALHA_REALIZAR_SYNC.
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_base), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
            }
        }catch (Exception e){
            ExceptionManager.manageException(BaseSync.class.getName(), "doSyncBase", e);
            erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_base), ErroHandler.ErroCode.FALHA_REALIZAR_SYNC));
        }finally {
            // Runs on every outcome, so the dialog this step opened is dismissed and the next
            // step's wait loop can finish.
            handlerDialog.sendEmptyMessage(0);
        }
    }


    /**
     * Replaces all local user preferences with the server's copy for the logged user. Failures are
     * only logged, never added to erros, so the summary does not show them.
     */
    public static void syncUserPreferences(){
        try {
            String syncAcaoURL = PreferenceManager.getInstance().getApiPreferences("UrlUserPreferences");
            String result = RestConnectionManager.GET(syncAcaoURL+"/"+GISagriApplication.getLoggedUser().getCdUsuario());
            if (result != null && !result.isEmpty()) {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult != null && jsonResult.has("success")) {
                    if (jsonResult.getBoolean("success")) {

                        UserPreferenceDAO userPreferenceDAO = new UserPreferenceDAO();
                        // The table is cleared only after the server answered with success, so a
                        // failed request keeps the old preferences.
                        userPreferenceDAO.clear();
                        userPreferenceDAO.insert(jsonResult);

                    } else {
                        ExceptionManager.manageException("BaseSync", "syncLogAcao -> doInBackground", new Exception(jsonResult.getString("msg")));
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "syncUserPreferences", ex);
        }
    }



    /**
     * Downloads the support map archive, stores its unzip folder as PathMapaApoio and stores the
     * name of the geodatabase found inside it as GDBMapaApoio.
     */
    public static void syncMapaApoio(final Context context, ProgressDialog unzipProgress, ProgressDialog downloadProgress, Handler handlerProgress, final Handler handlerDialog){

        // Same 500 ms wait as the other download steps, for the dialogs left by the base database
        // step.
        while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_title);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_dw);
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_sv);
        retitleProgress(handlerDialog, downloadProgress, unzipProgress, msgSyncTitle, msgSyncTextDwn, msgSyncTextSv);

        DownloadManager dm = new DownloadManager();
        String urlDw = PreferenceManager.getInstance().getApiPreferences("UrlDownMapaApoio");
        if (dm.exists(urlDw)) {
            try {
                List<File> listaArquivos = dm.setHandler(handlerProgress).execute(urlDw).get();
                Message message = new Message();
                message.obj = unzipProgress;
                handlerDialog.sendMessage(message);
                String zipPath = listaArquivos.get(0).getAbsolutePath();
                String unzipPath = FileManager.unZip(zipPath);
                // The stored path is the top unzip folder, not the folder the loop below descends
                // into.
                PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", unzipPath);
                File dir = new File(unzipPath);

                // Descend into the first entry until a directory holding files is reached
                while (dir.isDirectory() && dir.listFiles().length > 0 && !dir.listFiles()[0].isFile())
                    dir = new File(dir.listFiles()[0].getAbsolutePath());
                // Lists the folder the descent stopped at. That is the first folder holding files,
                // or the unzip folder itself when it holds none.
                File file[] = dir.listFiles();
                Log.d("Files", "Size: " + file.length);
                for (int i = 0; i < file.length; i++) {
                    Log.d("Files", "FileName:" + file[i].getName());
                    // Skips the SQLite -wal and -shm side files. For "a.geodatabase" and
                    // "a.geodatabase-wal" only "a.geodatabase" is kept. If several geodatabases
                    // match, each overwrites the preference, so the last in listing order wins.
                    if(!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm") && file[i].getName().contains(".geodatabase")) {
                        PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", file[i].getName());
                    }
                }
            } catch (Exception e) {
                // Unlike the other steps, the error text includes the exception message and uses
                // the UNKNOWN code.
                erros.add(new ErroHandler(context.getString(R.string.sync_map_apoio_title) + " - " +  e.getMessage(), ErroHandler.ErroCode.UNKNOWN));
                ExceptionManager.manageException("BaseSync", "downloadMapaApoio", e);
            }finally {
                handlerDialog.sendEmptyMessage(0);
            }
        } else {
            erros.add(new ErroHandler(context.getString(R.string.sync_map_apoio_title), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
            // The dismiss message is sent on this branch too, even though no dialog was opened
            // here.
            handlerDialog.sendEmptyMessage(0);
        }
    }

    /**
     * Downloads the network archive only while PathNetwork is empty. saveNetworkFileAfterDownload
     * fills it, so later runs skip the whole step, including its wait for dialogs to close.
     */
    public static void syncNetwork(final Context context, ProgressDialog unzipProgress, ProgressDialog downloadProgress, Handler handlerProgress, final Handler handlerDialog){

        while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // downloads the network only for the first time
        if (PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork").isEmpty()) {
            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_network);
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sync_network);
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_network);
            retitleProgress(handlerDialog, downloadProgress, unzipProgress, msgSyncTitle, msgSyncTextDwn, msgSyncTextSv);

            String UrlDownNetwork = PreferenceManager.getInstance().getApiPreferences("UrlDownNetwork");
            DownloadManager dm = new DownloadManager();
            if (dm.exists(UrlDownNetwork)) {
                try {
                    List<File> listaArquivos = dm.setHandler(handlerProgress).execute(UrlDownNetwork).get();
                    Message message = new Message();
                    message.obj = unzipProgress;
                    handlerDialog.sendMessage(message);
                    String zipPath = listaArquivos.get(0).getAbsolutePath();
                    // Unzipping and saving the path are done in saveNetworkFileAfterDownload,
                    // which is public and so can also be called without a download.
                    saveNetworkFileAfterDownload(zipPath);

                } catch (InterruptedException e) {
                    erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                } catch (Exception e) {
                    e.printStackTrace();
                    erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                }finally {
                    handlerDialog.sendEmptyMessage(0);
                }
            } else {
                // When the file is missing, an error is recorded but no dismiss message is sent.
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
            }
        }
    }

    /**
     * Downloads the locality archive and inserts the relations read from its "localidade.db" file
     * into TABLE_GIS_REL_LOCALIDADE_USO_SOLO.
     */
    public static void syncLocalidadeDb(final Context context, ProgressDialog unzipProgress, ProgressDialog downloadProgress, Handler handlerProgress, final Handler handlerDialog){

        while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_localidade);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_dwn_localidade);
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_localidade);
        retitleProgress(handlerDialog, downloadProgress, unzipProgress, msgSyncTitle, msgSyncTextDwn, msgSyncTextSv);

        String urlDownDbLocalidade = PreferenceManager.getInstance().getApiPreferences("UrlDownDbLocalidade");
        DownloadManager dm = new DownloadManager();
        if (dm.exists(urlDownDbLocalidade)) {
            try {
                List<File> listaArquivos = dm.setHandler(handlerProgress).execute(urlDownDbLocalidade).get();
                Message message = new Message();
                message.obj = unzipProgress;
                handlerDialog.sendMessage(message);
                String zipPath = listaArquivos.get(0).getAbsolutePath();
                String path = FileManager.unZip(zipPath);
                // A null unzip result skips the insert without adding anything to erros.
                if(path != null) {
                    String unzipPath = path + "localidade.db";
                    Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.insertAllRel(unzipPath);
                }

            } catch (InterruptedException e) {
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            } catch (Exception e) {
                e.printStackTrace();
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            }finally {
                handlerDialog.sendEmptyMessage(0);
            }
        } else {
            erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
        }
    }

    /**
     * Downloads the insights database and stores its full file path as PathInsights. Later runs
     * overwrite that path.
     */
    public static void syncInsights(final Context context, ProgressDialog unzipProgress, ProgressDialog downloadProgress, Handler handlerProgress, final Handler handlerDialog){

        while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String msgSyncTitle = context.getString(R.string.sync_tit_sync_insights);
        String msgSyncTextDwn = context.getString(R.string.sync_msg_sync_insights);
        String msgSyncTextSv = context.getString(R.string.sync_msg_save_insights);
        retitleProgress(handlerDialog, downloadProgress, unzipProgress, msgSyncTitle, msgSyncTextDwn, msgSyncTextSv);

        String urlDownInsights = PreferenceManager.getInstance().getApiPreferences("UrlDownInsights");
        String fileName = "insights.db";

        // A unit code above zero switches to the filtered URL and prefixes the file name. Code 12
        // gives "12_insights.db".
        if(GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0){
            urlDownInsights = String.format(PreferenceManager.getInstance().getApiPreferences("UrlDownFilterInsights"),GISagriApplication.getLoggedUser().getCdUnidadeGestao());
            fileName = GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "_" + fileName;
        }

        DownloadManager dm = new DownloadManager();
        // When the file does not exist on the server, nothing is recorded and no message is sent.
        if (dm.exists(urlDownInsights)) {
            try {
                List<File> listaArquivos = dm.setHandler(handlerProgress).execute(urlDownInsights).get();
                Message message = new Message();
                message.obj = unzipProgress;
                handlerDialog.sendMessage(message);
                String zipPath = listaArquivos.get(0).getAbsolutePath();
                String unzipPath = FileManager.unZip(zipPath);

                unzipPath += fileName;

                PreferenceManager.getInstance().setEnvironmentPreference("PathInsights", unzipPath);
            }
            catch (Exception e) {
                ExceptionManager.manageException("BaseSync", "downloadGeodatabaseToEdit", e);
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_insights), ErroHandler.ErroCode.FALHA_REALIZAR_SYNC));
            }finally {
                handlerDialog.sendEmptyMessage(0);
            }
        }
    }

    public static void syncEditaveis(final Context context, ProgressDialog unzipProgress, final Handler handlerDialog, GrupoEdicao pGrupoEdicaoEspecifico) {
    }


    /**
     * Starts the workflow sync when the hub URL and the company code are configured.
     */
    public static void downloadWorkflowDatabase(Context context) {

        final String hubUrl = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");
        final String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");

        if(hubUrl != null && !hubUrl.isEmpty() && cdEmpresaConfig != null && !cdEmpresaConfig.isEmpty()) {
            // In this branch the edit sync starts only when WorkflowSync runs this callback. Any
            // other branch starts it at once.
            final ParameterRunnable callback = new ParameterRunnable() {
                @Override
                public void run() {
                    syncGeodatabaseEdits(context);
                }
            };
            WorkflowSync workflowSync = new WorkflowSync(context, callback);
            workflowSync.startWorkflowSync();
        } else {
            syncGeodatabaseEdits(context);
        }
    }

    //CALL SINCRONIA ATIVOS DE EDIÇÃO.
    public static void syncGeodatabaseEdits(final Context context) {
        // No specific group and no finish callback: every group returned by the server is synced,
        // and the summary dialog ends the chain.
        syncGeodatabaseEdits(context, null, null);
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, then requests the user's edit groups
     * asynchronously. Success saves the groups and continues in downloadGeodatabaseToEdit. Failure
     * records an error and shows the summary.
     */
    public static void syncGeodatabaseEdits(final Context context, final GrupoEdicao pGrupoEdicaoEspecifico, ParameterRunnable callbackOnFinished) {

        final ProgressDialog pd = ProgressDialog.show(
                context,
                GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_title),
                GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_msg),
                true,
                false
        );

        // The callbacks reach showDialogSyncDone through this handler, so the summary is shown on
        // the thread that called this method.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showDialogSyncDone(context);
            }
        };

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("EDITSYNC", "successCallback JSON");
                try {
                    // Expects getValores to hold the response as its first element, JSON text with
                    // a "message" array of groups, such as {"message":[{...}]}.
                    JSONArray arr = new JSONArray(getValores());
                    JSONObject messageJSON = new JSONObject(""+arr.get(0));
                    JSONArray jsonArr = messageJSON.getJSONArray("message");
                    final List<GrupoEdicao> geodatabasesToSync = new LinkedList<GrupoEdicao>();

                    GrupoEdtDAO grupoEdtDAO = new GrupoEdtDAO();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject grpEditJSON = jsonArr.getJSONObject(i);
                        final GrupoEdicao grupoEdicao = new GrupoEdicao()
                                .setCdGrpEdit(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_GRP_EDIT))
                                .setCdUsuario(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_USUARIO))
                                .setNmGrpEdit(grpEditJSON.getString(grupoEdtDAO.JSON_NM_GRP_EDIT))
                                .setUrlFService(grpEditJSON.getString(grupoEdtDAO.JSON_URL_FSERVICE))
                        ;

                        // With no specific group every entry is kept. Otherwise only entries whose
                        // feature service URL equals the given group's URL are saved and
                        // described.
                        if (pGrupoEdicaoEspecifico == null || grupoEdicao.getUrlFService().equals(pGrupoEdicaoEspecifico.getUrlFService())) {
                            geodatabasesToSync.add(grupoEdicao);
                            //Salva cada grupo de edição na mesma.
                            Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                            // Reads the "layers" array of the service description and saves each
                            // layer name as a FeatureEdicao under this group's code. It runs when
                            // its own request answers, which is not awaited below.
                            ParameterRunnable listFeaturesCallback = new ParameterRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(super.getValores() != null) {
                                            JSONArray arr = new JSONArray(super.getValores());
                                            JSONObject messageJSON = new JSONObject(""+arr.get(0));
                                            JSONArray jsonArr = messageJSON.getJSONArray("layers");
                                            for (int i = 0; i < jsonArr.length(); i++) {
                                                JSONObject jsonObject = jsonArr.getJSONObject(i);
                                                FeatureEdicao featureEdicao = new FeatureEdicao()
                                                        .setCdGrpEdit(grupoEdicao.getCdGrpEdit())
                                                        .setNmFClass(jsonObject.getString("name"));
                                                Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ExceptionManager.manageException(getClass().getName(), "syncGeodatabaseEdits", ex);
                                    }
                                }
                            };

                            // The ArcGIS REST parameter f=pjson asks the server for the service
                            // description as formatted JSON.
                            String urlGetFeatures = grupoEdicao.getUrlFService()+"?f=pjson";
                            RestConnectionManager.ArcGISServerGetRequestAsync(urlGetFeatures, listFeaturesCallback);
                        }
                    }

                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // When no specific group was given, downloadGeodatabaseToEdit reads the groups
                    // from the table just written above.
                    BaseSync.downloadGeodatabaseToEdit(context, pGrupoEdicaoEspecifico, callbackOnFinished, true);
                } catch (Exception ex) {
                    // A parse error dismisses the dialog and shows the summary. The exception
                    // itself is logged but not added to erros.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    mHandler.sendEmptyMessage(0);
                    ExceptionManager.manageException("BaseSync", "syncGeodatabaseEdits", ex);
                }
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("EDITSYNC", "failCallback JSON");
                // The failure path is expected to deliver the Exception as the first value. The
                // error entry added here makes the summary show the error list.
                ArrayList<Object> arr = super.getValores();
                Exception ex = (Exception)arr.get(0);
                ExceptionManager.manageException(getClass().getName(), "syncGeodatabaseEdits", ex);
                erros.add(new ErroHandler(context.getString(R.string.listedits), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                pd.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        };

        List<Map> downloadedMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
        // Without any downloaded runtime map, no groups are requested and the summary appears at
        // once.
        if (downloadedMaps != null && downloadedMaps.size() > 0) {
            String url = PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit")+ GISagriApplication.getLoggedUser().getCdUsuario();
            RestConnectionManager.GETasync(url, successCallback, failCallback);
        } else {
            if (pd != null) {
                pd.dismiss();
            }
            showDialogSyncDone(context);
        }
    }

    /**
     * Follows the same flow as syncGeodatabaseEdits. When no runtime map is downloaded, the dialog
     * is closed and nothing further happens here.
     */
    public static void checkGeodatabaseEdits(final Context context, GrupoEdicao pGrupoEdicaoEspecifico, ParameterRunnable callbackOnFinished) {

        final ProgressDialog pd = ProgressDialog.show(
                context,
                GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_title),
                GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_msg),
                true,
                false
        );

        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showDialogSyncDone(context);
            }
        };

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("EDITSYNC", "successCallback JSON");
                try {
                    JSONArray arr = new JSONArray(getValores());
                    JSONObject messageJSON = new JSONObject(""+arr.get(0));
                    JSONArray jsonArr = messageJSON.getJSONArray("message");
                    final List<GrupoEdicao> geodatabasesToSync = new LinkedList<GrupoEdicao>();

                    GrupoEdtDAO grupoEdtDAO = new GrupoEdtDAO();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject grpEditJSON = jsonArr.getJSONObject(i);
                        final GrupoEdicao grupoEdicao = new GrupoEdicao()
                                .setCdGrpEdit(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_GRP_EDIT))
                                .setCdUsuario(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_USUARIO))
                                .setNmGrpEdit(grpEditJSON.getString(grupoEdtDAO.JSON_NM_GRP_EDIT))
                                .setUrlFService(grpEditJSON.getString(grupoEdtDAO.JSON_URL_FSERVICE))
                        ;

                        // Same filter as syncGeodatabaseEdits: all groups, or only the one with
                        // the same feature service URL.
                        if (pGrupoEdicaoEspecifico == null || grupoEdicao.getUrlFService().equals(pGrupoEdicaoEspecifico.getUrlFService())) {
                            geodatabasesToSync.add(grupoEdicao);
                            //Salva cada grupo de edição na mesma.
                            Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                            ParameterRunnable listFeaturesCallback = new ParameterRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(super.getValores() != null) {
                                            JSONArray arr = new JSONArray(super.getValores());
                                            JSONObject messageJSON = new JSONObject(""+arr.get(0));
                                            JSONArray jsonArr = messageJSON.getJSONArray("layers");
                                            for (int i = 0; i < jsonArr.length(); i++) {
                                                JSONObject jsonObject = jsonArr.getJSONObject(i);
                                                FeatureEdicao featureEdicao = new FeatureEdicao()
                                                        .setCdGrpEdit(grupoEdicao.getCdGrpEdit())
                                                        .setNmFClass(jsonObject.getString("name"));
                                                Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ExceptionManager.manageException(getClass().getName(), "syncGeodatabaseEdits", ex);
                                    }
                                }
                            };

                            String urlGetFeatures = grupoEdicao.getUrlFService()+"?f=pjson";
                            RestConnectionManager.ArcGISServerGetRequestAsync(urlGetFeatures, listFeaturesCallback);
                        }
                    }

                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // On success this path still continues into downloadGeodatabaseToEdit. Only
                    // the branch with no downloaded map stops without a summary.
                    BaseSync.downloadGeodatabaseToEdit(context, pGrupoEdicaoEspecifico, callbackOnFinished, true);
                } catch (Exception ex) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    mHandler.sendEmptyMessage(0);
                    ExceptionManager.manageException("BaseSync", "syncGeodatabaseEdits", ex);
                }
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("EDITSYNC", "failCallback JSON");
                ArrayList<Object> arr = super.getValores();
                Exception ex = (Exception)arr.get(0);
                ExceptionManager.manageException(getClass().getName(), "syncGeodatabaseEdits", ex);
                erros.add(new ErroHandler(context.getString(R.string.listedits), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                pd.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        };

        List<Map> downloadedMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
        if (downloadedMaps != null && downloadedMaps.size() > 0) {
            String url = PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit")+ GISagriApplication.getLoggedUser().getCdUsuario();
            RestConnectionManager.GETasync(url, successCallback, failCallback);
        } else {
            // Unlike syncGeodatabaseEdits, this branch neither shows a summary nor runs
            // callbackOnFinished.
            pd.dismiss();
        }
    }

    /**
     * Sorts the groups into those whose geodatabase file must be created and those whose file
     * exists and only needs syncing, then hands one of the lists to EditSync.
     */
    public static void downloadGeodatabaseToEdit(final Context context, final GrupoEdicao pGrupoEdicaoEspecifico, final ParameterRunnable callbackOnFinished, boolean showDialog) {
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showDialogSyncDone(context);
            }
        };

        // A caller's callback replaces the default one, so with callbackOnFinished set, this
        // method does not show the summary on its normal paths.
        ParameterRunnable lastCallback;
        if (callbackOnFinished != null) {
            lastCallback = callbackOnFinished;
        } else {
            lastCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            };
        }

        try {
            // Without the group table nothing can be synced, so the chain finishes straight away.
            if (Database.TABLE_GIS_GRP_EDIT_RUNTIME.checkTableExists()) {
                List<GrupoEdicao> gruposEdicao;
                // A specific group is used as given, without checking the table for it.
                if (pGrupoEdicaoEspecifico != null) {
                    gruposEdicao = new ArrayList<>();
                    gruposEdicao.add(pGrupoEdicaoEspecifico);
                } else {
                    gruposEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getAllGrupoEdit();
                }

                if (gruposEdicao != null && gruposEdicao.size() > 0) {
                    List<GrupoEdicao> geodatabasesToCreate = new LinkedList<GrupoEdicao>();
                    List<GrupoEdicao> geodatabasesToSync = new LinkedList<GrupoEdicao>();

                    for (GrupoEdicao grp : gruposEdicao) {
                        String pathGDB = PreferenceManager.getInstance().getEditableGeodatabasePath(grp.getNmGrpEdit());
                        // A null or empty stored path counts as never created, the same as a path
                        // whose file is missing.
                        if (pathGDB != null && !pathGDB.equals("")) {
                            File file = new File(pathGDB);
                            if (file.exists()) {
                                geodatabasesToSync.add(grp);
                            } else {
                                geodatabasesToCreate.add(grp);
                            }
                        } else {
                            geodatabasesToCreate.add(grp);
                        }
                    }

                    // Creation takes precedence. With group A on disk and group B missing, this
                    // call passes only B to EditSync, starting at index 0.
                    if (geodatabasesToCreate.size() > 0) {
                        new EditSync(context, lastCallback, showDialog).doCreateGeodatabases(0, geodatabasesToCreate);
                    } else if (geodatabasesToSync.size() > 0) {
                        new EditSync(context, lastCallback, showDialog).doSyncGeodatabases(0, geodatabasesToSync);
                    } else {
                        // Both lists can be empty only when every group was filtered out, so the
                        // chain still reaches its callback.
                        lastCallback.run();
                    }
                } else {
                    lastCallback.run();
                }
            } else {
                lastCallback.run();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "downloadGeodatabaseToEdit", ex);
            // On an exception the summary is shown directly and lastCallback is not run, even when
            // the caller supplied one.
            showDialogSyncDone(context);
        }
    }

    /**
     * Reads every cube first and inserts them only if deleteAllGisCuboNotIn returns true. A failed
     * insert is logged and the loop goes on with the next cube.
     */
    public static void parseInfoCubos(String json) {
        try {
            JSONArray jsonArr = new JSONArray(json);
            ArrayList<Cubo> arrCubos = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {

                JSONObject cuboJSON = jsonArr.getJSONObject(i);

                int cdRelatorio = cuboJSON.getInt("CD_RELATORIO");
                int cdVisao = cuboJSON.getInt("CD_VISAO");
                String dcrRelatorio = cuboJSON.getString("DCR_RELATORIO");
                String dcrNomeFisico = cuboJSON.getString("DCR_NOME_FISICO");

                Cubo c = new Cubo(cdRelatorio, cdVisao, dcrRelatorio, dcrNomeFisico);
                arrCubos.add(c);
            }

            if (Database.TABLE_GIS_CUBO.deleteAllGisCuboNotIn(arrCubos)) {

                for (Cubo c : arrCubos) {
                    boolean inserido = Database.TABLE_GIS_CUBO.insertGisCubo(c);
                    if (!inserido) {
                        ExceptionManager.manageException("BaseSync", "parseInfoCubos", new Exception("Erro ao inserir cubo."));
                    }
                }
            }

        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoCubos", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoCubos", ex);
        }
    }

    /**
     * Fully replaces the cube-to-map table. The array is parsed before the delete, so malformed
     * text leaves the table untouched. A bad entry mid-loop leaves only the rows inserted before
     * it.
     */
    public static void parseInfoRelCubosMapa(String json) {
        try {
            JSONArray jsonArr = new JSONArray(json);

            Database.TABLE_GIS_REL_CUBO_MAPA.deleteAllRelCuboMapa();

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject cuboJSON = jsonArr.getJSONObject(i);
                int cdRelatorio = cuboJSON.getInt("CD_RELATORIO");
                String cdMapaRuntime = cuboJSON.getString("CD_RUNTIME_MAPA_GERADO");

                Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(cdMapaRuntime, cdRelatorio);
            }

        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRelCubosMapa", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRelCubosMapa", ex);
        }
    }

    /**
     * Removes downloaded runtime maps whose code is not among the active codes from the server.
     * For example, local maps 10 and 11 with server list [10] remove map 11, and an empty server
     * array removes every downloaded map.
     */
    private static void parseInfoRuntimeAtivos(String json) {

        try {

            JSONArray jsonArr = new JSONArray(json);

            //Busca todos os baixados, se o baixado não estiver na lista baixada, exclui-o.
            List<Map> arrMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
            List<String> arrCdRuntimeAtivos = new ArrayList<>();

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject runtimeMapJSON = jsonArr.getJSONObject(i);

                String cdMapaRuntime = runtimeMapJSON.getString("CD_MAPA_RUNTIME");

                arrCdRuntimeAtivos.add(cdMapaRuntime);
            }

            for (Map m : arrMaps) {
                if (!arrCdRuntimeAtivos.contains(m.getCdMapaRuntime())) {
                    // The database row goes only when the unzipped files were deleted, so a map
                    // whose files could not be removed is checked again on the next run.
                    if (FileManager.removeFile(m.getUnZipPath())) {
                        Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(m);
                    }
                }
            }

        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRuntimeAtivos", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRuntimeAtivos", ex);
        }
    }

    /**
     * Replaces the logged user's runtime-map relations. Inserts happen only when the removal
     * reports true, and the array is parsed after the removal.
     */
    private static void parseInfoRelRuntimeUsuario(String json) {
        try {
            if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.removeRelRuntimeUsuarioByLoggedUser()) {
                JSONArray jsonArr = new JSONArray(json);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject cuboJSON = jsonArr.getJSONObject(i);
                    String cdMapaRuntime = cuboJSON.getString("CD_RUNTIME_MAPA_GERADO");
                    Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cdMapaRuntime);
                }

            }
        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRelCubosMapa", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseInfoRelCubosMapa", ex);
        }
    }

    /**
     * Replaces all cube columns, but only when the delete reports true. CUBO_PK is stored as the
     * report code.
     */
    public static void parseColunasCubos(String json) {
        try {
            if (Database.TABLE_COLUNA_CUBO.deleteAllColunaCubo()) {
                JSONArray jsonArr = new JSONArray(json);
                for (int i = 0; i < jsonArr.length(); i++) {

                    JSONObject colunaCuboJSON = jsonArr.getJSONObject(i);

                    int cdRelatorio = colunaCuboJSON.getInt("CUBO_PK");
                    int colPk = colunaCuboJSON.getInt("COL_PK");
                    String nmCol = colunaCuboJSON.getString("NM_COL");
                    String descCol = colunaCuboJSON.getString("DESC_COL");
                    String dataType = colunaCuboJSON.getString("DATA_TYPE");
                    String tipAreaVis = colunaCuboJSON.getString("TIP_AREA_VISUALIZACAO");

                    Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(cdRelatorio, colPk, nmCol, descCol, dataType, tipAreaVis);
                }
            }
        } catch (JSONException ex) {
            ExceptionManager.manageException("BaseSync", "parseColunasCubos", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("BaseSync", "parseColunasCubos", ex);
        }
    }

    /**
     * Deletes local offline basemaps not found in the server list, using List.contains and so
     * Basemap's equality. It returns false on every path, and baseSync does not read the result.
     */
    private static Boolean parseBasemaps(String json) {

        try {
            ArrayList<Basemap> arrBasemapsApp = (ArrayList<Basemap>) Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps();
            ArrayList<Basemap> arrBasemapsServer = new ArrayList<>();

            JSONArray jsonArr = new JSONArray(json);

            for (int i = 0; i < jsonArr.length(); i++) {

                JSONObject jo = jsonArr.getJSONObject(i);
                Basemap bm = new Basemap();

                bm.setCdBasemap(jo.getInt("CD_BASEMAP_OFFLINE"));
                // The "T" between date and time in the server value is replaced by a space before
                // parseDBStringToDate reads it.
                bm.setDataCriacao(UtilsDAO.parseDBStringToDate(jo.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));
                bm.setNome(jo.getString("DCR_NOME"));
                bm.setUrlZip(jo.getString("DCR_PATH"));
                bm.setUrX(jo.getDouble("UR_X"));
                bm.setUrY(jo.getDouble("UR_Y"));
                bm.setLlX(jo.getDouble("LL_X"));
                bm.setLlY(jo.getDouble("LL_Y"));

                arrBasemapsServer.add(bm);
            }

            for (Basemap bmApp : arrBasemapsApp) {
                if (!arrBasemapsServer.contains(bmApp)) {
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(bmApp);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("MapUpdateCheck", "parseOutOfDateBasemaps", ex);
        }
        return false;
    }

    /**
     * Deletes every local offline basemap whose CD_BASEMAP_OFFLINE is not in the group filter. An
     * empty filter array deletes them all.
     */
    private static Boolean parseBasemapsCheckDelete(String json){

        try {
            JSONArray jsonBasemaps = new JSONArray(json);
            if (jsonBasemaps != null) {

                List<Long> filterBasemaps = new LinkedList<>();
                for (int i = 0; i < jsonBasemaps.length(); i++) {
                    filterBasemaps.add(((JSONObject) jsonBasemaps.get(i)).getLong("CD_BASEMAP_OFFLINE"));
                }

                List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps();
                for (Basemap bm : basemaps) {
                    if (!filterBasemaps.contains(bm.getCdBasemap())) {
                        Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(bm);
                    }
                }
            }
        }catch(Exception ex){
            ExceptionManager.manageException("BaseSync", "parseBasemapsCheckDelete", ex);
        }

        return true;
    }

    /**
     * With errors it shows their list, and tapping an entry opens its description and information.
     * Otherwise it shows the success dialog. The list is not cleared here, only at the start of
     * startSync.
     */
    private static void showDialogSyncDone(final Context context) {
        if (erros.size() > 0) {

            DialogUtils.showAletListDialog(context, erros, new CallSelectedItem() {
                @Override
                public void callItemPressed(ErroHandler item) {
                    DialogUtils.showInfoDialog(
                            context,
                            item.getDescription(),
                            item.getInformation()
                    );
                }
            });
        } else {
            DialogUtils.showSuccessDialog(context, context.getString(R.string.evt_nevt_dlg_tit_success), context.getString(R.string.sync_com_sucesso));
        }
    }

    /**
     * Unzips the network archive and stores the folder as PathNetwork. Once that is non-empty,
     * syncNetwork skips its download on later runs.
     */
    public static void saveNetworkFileAfterDownload(String zipPath){
        String unzipPath = FileManager.unZip(zipPath);
        PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", unzipPath);
    }

    /**
     * Retitles the progress dialogs on the main thread, after the dialog messages of the steps
     * before: a sync thread may not touch a dialog that the main thread is still showing.
     */
    private static void retitleProgress(Handler handlerDialog, final ProgressDialog downloadProgress, final ProgressDialog unzipProgress,
                                        final String title, final String downloadMessage, final String unzipMessage) {
        // post queues this behind the messages already sent to handlerDialog, so the new texts
        // apply to the dialogs after the previous step has closed them.
        handlerDialog.post(new Runnable() {
            @Override
            public void run() {
                downloadProgress.setTitle(title);
                downloadProgress.setMessage(downloadMessage);
                unzipProgress.setTitle(title);
                unzipProgress.setMessage(unzipMessage);
            }
        });
    }
}
