/*
 * Runs a chained, callback-driven map synchronisation from an Android activity. First, each
 * candidate map is checked for updates one at a time and sorted into the "mapa", "basemap" and
 * "cubo" lists of the shared mapsSync table. Then the requested stages run in a fixed order:
 * runtime maps, the support map, the network package (skipped in trial mode), basemaps, cubos, and
 * finally the action passed to doSync. Each stage handles the head of a list, removes it and calls
 * itself again from its asynchronous callback, so the next stage starts only when the current list
 * is empty. Downloads go through DownloadManager and unzipping runs in AsyncTask background work,
 * with results written to database tables or preferences.
 */
package com.telrenor.gisagri.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.MapForDownload;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An instance drives one run at a time: doSync overwrites actionToExecute and the stages remove
 * entries from the lists in mapsSync, so two overlapping runs on one instance would share and
 * consume the same lists.
 */
public class MapSync {

    /**
     * Parent for every progress dialog and toast the stages create, used long after doSync has
     * returned, from the asynchronous callbacks.
     */
    private Activity currentActivity;
    /**
     * Keyed by "mapa", "basemap" and "cubo". The check phase appends to these lists with
     * get(key).add and no null check, so the caller must supply a list for every key a checked map
     * can be sorted into; the download stages then remove entries as they finish them.
     */
    private HashMap<String, List<Map>> mapsSync;
    /**
     * Run at the end of the cubo stage; when it is null the chain simply stops there.
     */
    private ParameterRunnable actionToExecute;

    /**
     * The table is stored by reference, so the caller sees maps being added and removed as the run
     * proceeds.
     */
    public MapSync(Activity actualActivity, HashMap<String, List<Map>> syncParams) {
        currentActivity = actualActivity;
        mapsSync = syncParams;
    }

    /**
     * Returns as soon as the first update check has started; everything after that runs through
     * callbacks. maps is consumed, its entries removed one by one, and toExecute names the stages
     * to run.
     */
    public void doSync(final List<Map> maps, final List<String> toExecute, final ParameterRunnable action) {
        actionToExecute = action;
        mapsVerify(maps, toExecute);
    }

    /**
     * Checks maps strictly one after another: the next check starts only inside the previous
     * check's callback, after m has been removed. A null list, an empty list or a null head ends
     * the phase, even if later entries remain, and hands over to progressSync.
     */
    private void mapsVerify(final List<Map> maps, final List<String> execute){

        if(maps != null && maps.size() != 0 && maps.get(0) != null) {

            final Map m = maps.get(0);

            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_search_sync_custom);
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_search_sync_custom);
            msgSyncTextDwn = String.format(msgSyncTextDwn, m.getName());

            // Shown for the duration of one update check and dismissed in its callback before the
            // next check begins.
            final ProgressDialog loadingProgress =  ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                    msgSyncTitle, msgSyncTextDwn);

            loadingProgress.show();

            // getValores carries the check result. Each of the keys "mapa", "basemap" and "cubo"
            // found in it queues m for that stage, so one map can land in several lists. An empty
            // or null result queues nothing but still advances to the next map.
            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {

                    ArrayList<Object> arr = getValores();

                    if(arr != null && !arr.isEmpty()){
                        if(arr.contains("mapa")){
                            // The server date follows "mapa"; the refreshed map is recorded with it.
                            m.setDataDownload((java.util.Date) arr.get(arr.indexOf("mapa") + 1));

                            // The same list object is stored back under its key, so after add the
                            // put leaves the table unchanged; m is now queued for a full map
                            // download.
                            List<Map> mapas = mapsSync.get("mapa");
                            mapas.add(m);

                            mapsSync.put("mapa", mapas);

                        }

                        if(arr.contains("basemap")){

                            // Queued for the basemap stage; downloadBasemapRecursive later decides
                            // which of the map's basemaps actually need fetching.
                            List<Map> mapas = mapsSync.get("basemap");
                            mapas.add(m);

                            mapsSync.put("basemap", mapas);

                        }

                        if(arr.contains("cubo")){

                            // Queued for the cubo stage, which passes the whole list to CuboSync.
                            List<Map> mapas = mapsSync.get("cubo");
                            mapas.add(m);

                            mapsSync.put("cubo", mapas);

                        }

                    }

                    // The dialog is dismissed before the next check so only one is visible at a
                    // time, and removing m shrinks the list so the recursion ends.
                    loadingProgress.dismiss();

                    maps.remove(m);
                    mapsVerify(maps, execute);
                }
            };

            // Only a success callback is given, so the check phase moves on only when
            // MapUpdateCheck invokes it.
            MapUpdateCheck.checkHasUpdate(m, successCallback);

        } else{

            progressSync(execute);

        }

    }

    /**
     * Only the first requested stage is chosen here, because each stage chains into the later
     * ones. Example: ["basemap","cubo"] starts with basemaps, which then hand over to cubos. A
     * list containing none of the three keys runs no stage and never reaches executeAction.
     */
    private void progressSync(List<String> toExecute){

        if (toExecute.contains("mapa")) {

            downloadMapaCustomSync(toExecute);

        } else {

            if (toExecute.contains("basemap")) {

                downloadBasemapCustomSync(toExecute);

            } else {

                if (toExecute.contains("cubo")){
                    downloadCubosCustomSync(toExecute);
                }

            }

        }

    }


    /**
     * With "mapa" requested but no maps queued, the support map is still downloaded before the
     * later stages.
     */
    private void downloadMapaCustomSync(final List<String> execute){

        if (execute.contains("mapa")){

            final List<Map> mapas = mapsSync.get("mapa");

            if (mapas != null && mapas.size() > 0){

                downloadMapaRecursive(mapas, execute);

            } else {

                downloadMapaApoio(execute);

            }

        } else {

            downloadBasemapCustomSync(execute);

        }

    }


    /**
     * Installs each queued runtime map in turn: download its package, unzip it off the UI thread,
     * record it in the database, then remove it and recurse. Both success and failure remove m
     * before recursing, so a failed map is not retried. An empty list moves on to the support map.
     */
    private void downloadMapaRecursive(final List<Map> maps, final List<String> execute){

        if(maps != null && maps.size() != 0 && maps.get(0) != null) {

            final Map m = maps.get(0);

            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_sync_custom);
            msgSyncTextDwn = String.format(msgSyncTextDwn, m.getName());
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_map_sync_custom);
            msgSyncTextSv = String.format(msgSyncTextSv, m.getName());

            // Two dialogs per map: downloadProgress follows the download through ProgressHandler,
            // and unzipProgress is shown only while unzipping and saving.
            final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(currentActivity, msgSyncTextDwn,
                    msgSyncTitle);

            final ProgressDialog unzipProgress =  ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                    msgSyncTitle, msgSyncTextSv);

            Handler handlerProgress = new ProgressHandler(downloadProgress);

            // Bound to the looper of the thread running this method; it turns error text sent from
            // the callbacks into a long toast.
            final Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    String mString = (String) msg.obj;
                    Toast.makeText(currentActivity, mString, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {

                @Override
                public void run() {

                    Log.d("VIVZ", "successCallback");

                    // valores.get(0) is expected to hold the list of downloaded files; only its
                    // first file is used as this map's zip.
                    final ArrayList<Object> valores = getValores();

                    new AsyncTask<Void, Integer, Void>() {
                        // Set in the background step when the unzipped package has no data folder,
                        // so that onPostExecute can report it on the UI thread.
                        boolean semDados = false;

                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... arg0){

                            ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);

                            String zipPath = listaArquivos.get(0).getAbsolutePath();
                            // unZip returns the folder it extracted into, which is stored on m
                            // before onPostExecute writes m to the database.
                            String unzipPath = FileManager.unZip(zipPath);
                            m.setUnZipPath(unzipPath);


                            // listFiles returns null when data is missing or is not a directory;
                            // that case is flagged and the geodatabase name stays unset.
                            File f = new File(unzipPath + "/data");
                            File file[] = f.listFiles();
                            if (file == null) {
                                ExceptionManager.manageException("MapSync", "downloadMapaRecursive", new Exception("Data folder not found: " + f.getPath()));
                                semDados = true;
                                return null;
                            }
                            Log.d("Files", "Size: "+ file.length);
                            for (int i=0; i < file.length; i++)
                            {
                                Log.d("Files", "FileName:" + file[i].getName());
                                // Picks the main geodatabase file and skips its -wal and -shm side
                                // files; if several match, the last one listed wins. Example: a
                                // data folder holding a.geodatabase and a.geodatabase-wal sets the
                                // name to a.geodatabase.
                                if(!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm") && file[i].getName().contains(".geodatabase")){
                                    m.setGeoDatabaseName(file[i].getName());
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try
                            {
                                // m is removed first so the recursion in the finally block moves
                                // on even when one of the steps below throws.
                                maps.remove(m);
                                if (semDados) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }

                                // The user link is written before the map itself. The first insert
                                // that returns false skips the rest, and the user sees the generic
                                // download error instead of the success toast.
                                if(!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(m.getCdMapaRuntime())){
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }

                                if(!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(m))
                                {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                Toast.makeText(currentActivity, GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();

                            }
                            catch (Exception e)
                            {

                                // Only the exception text is carried; mHandler turns it into a
                                // toast.
                                Message msg = new Message();
                                msg.obj = e.getMessage();
                                mHandler.sendMessage(msg);
                            }
                            finally
                            {
                                unzipProgress.dismiss();
                                // Runs whether or not the map was stored, so one bad map does not
                                // stop the rest of the queue.
                                downloadMapaRecursive(maps, execute);
                            }

                        }

                    }.execute((Void) null);


                }

            };

            ParameterRunnable failCallback = new ParameterRunnable() {

                @Override
                public void run() {
                    Log.d("VIVZ", "failCallback");
                    // The next download is started before this error toast is queued; the
                    // exception is read from getValores().get(0).
                    maps.remove(m);
                    downloadMapaRecursive(maps, execute);
                    Exception e = (Exception)getValores().get(0);
                    Message msg = new Message();
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            };

            DownloadManager dm = new DownloadManager();

            dm.setHandler(handlerProgress)
                    .failCallback(failCallback)
                    .successCallback(successCallback)
                    .execute(m.getDownloadPath());

        } else {

            // Queue exhausted: continue with the support map.
            downloadMapaApoio(execute);

        }

    }

    /**
     * Downloads a single support map, unzips it and records its folder and geodatabase name as
     * environment preferences. Success, a logged background error and a download failure all
     * continue to downloadNetworkCustomSync, so this stage does not stop the chain.
     */
    private void downloadMapaApoio(final List<String> execute){

        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_title);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_dw);
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_sv);


        final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(currentActivity, msgSyncTextDwn,
                msgSyncTitle);

        final ProgressDialog unzipProgress =  ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                msgSyncTitle, msgSyncTextSv);

        Handler handlerProgress = new ProgressHandler(downloadProgress);

        final Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                String mString = (String) msg.obj;
                Toast.makeText(currentActivity, mString, Toast.LENGTH_LONG).show();
            }
        };

        ParameterRunnable successCallback = new ParameterRunnable() {

            @Override
            public void run() {

                Log.d("VIVZ", "successCallback");

                final ArrayList<Object> valores = getValores();

                new AsyncTask<Void, Integer, Void>() {

                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0){

                        try {
                            ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);

                            String zipPath = listaArquivos.get(0).getAbsolutePath();
                            String unzipPath = FileManager.unZip(zipPath);
                            // Saved before the data folder is read, so the unzip path is kept even
                            // if the scan below fails.
                            PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", unzipPath);
                            File f = new File(unzipPath + "/data");
                            File file[] = f.listFiles();
                            // If data is absent, file is null, and the catch below logs the
                            // failure; GDBMapaApoio then keeps whatever value it had before.
                            Log.d("Files", "Size: "+ file.length);
                            for (int i=0; i < file.length; i++)
                            {
                                Log.d("Files", "FileName:" + file[i].getName());
                                // Same rule as for runtime maps: the .geodatabase file, not its
                                // -wal or -shm companions, with the last match stored.
                                if(!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm") && file[i].getName().contains(".geodatabase")){
                                    PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", file[i].getName());

                                }
                            }
                        }catch (Exception e){

                            // Logged only; onPostExecute still runs and the chain continues.
                            ExceptionManager.manageException("MapSync", "downloadMapaApoio", e);

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        unzipProgress.dismiss();

                        // The support map stage ends here on the success path.
                        downloadNetworkCustomSync(execute);

                    }

                }.execute((Void) null);


            }

        };

        ParameterRunnable failCallback = new ParameterRunnable() {

            @Override
            public void run() {
                Log.d("VIVZ", "failCallback");
                // A failed download still advances to the network stage before the error is shown.
                downloadNetworkCustomSync(execute);
                Exception e = (Exception)getValores().get(0);
                Message msg = new Message();
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
            }
        };

        DownloadManager dm = new DownloadManager();
        // The support map URL comes from API preferences, not from any queued map entry.
        String urlDw = PreferenceManager.getInstance().getApiPreferences("UrlDownMapaApoio");

        dm.setHandler(handlerProgress)
                .failCallback(failCallback)
                .successCallback(successCallback)
                .execute(urlDw);

    }


    /**
     * Fetches and unzips the network package, then moves on to the basemap stage on every path. In
     * trial mode nothing is downloaded and the basemap stage starts at once.
     */
    private void downloadNetworkCustomSync(final List<String> execute){

        if(PreferenceManager.isTrial()){

            downloadBasemapCustomSync(execute);

        }else{

            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_network);
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sync_network);
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_network);


            final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(currentActivity, msgSyncTextDwn,
                    msgSyncTitle);

            final ProgressDialog unzipProgress =  ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                    msgSyncTitle, msgSyncTextSv);

            Handler handlerProgress = new ProgressHandler(downloadProgress);

            final Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    String mString = (String) msg.obj;
                    Toast.makeText(currentActivity, mString, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {

                @Override
                public void run() {

                    Log.d("VIVZ", "successCallback");

                    final ArrayList<Object> valores = getValores();

                    new AsyncTask<Void, Integer, Void>() {

                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... arg0){

                            ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);
                            String zipPath = listaArquivos.get(0).getAbsolutePath();
                            // The returned folder is discarded; this method stores no path for the
                            // network package.
                            FileManager.unZip(zipPath);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try
                            {
                                // Wrapped so that an exception thrown while the next stage is set
                                // up is logged and shown as a toast, and the unzip dialog is
                                // dismissed in any case.
                                downloadBasemapCustomSync(execute);
                            }
                            catch (Exception e)
                            {
                                ExceptionManager.manageException(this.getClass().getName(), "downloadNetworkCustomSync", e);

                                Message msg = new Message();
                                msg.obj = e.getMessage();
                                mHandler.sendMessage(msg);
                            }
                            finally
                            {
                                unzipProgress.dismiss();
                            }

                        }

                    }.execute((Void) null);

                }

            };

            ParameterRunnable failCallback = new ParameterRunnable() {

                @Override
                public void run() {
                    // Continues with the next stage first, then dismisses the unzip dialog (only
                    // shown on the success path) and reports the error.
                    downloadBasemapCustomSync(execute);

                    unzipProgress.dismiss();

                    Log.d("VIVZ", "failCallback");
                    Exception e = (Exception)getValores().get(0);
                    Message msg = new Message();
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            };


            // The network package URL is read from API preferences under this key.
            String urlDownGeocode = PreferenceManager.getInstance().getApiPreferences("UrlDownNetwork");

            DownloadManager dm = new DownloadManager();

            dm.setHandler(handlerProgress)
                    .failCallback(failCallback)
                    .successCallback(successCallback)
                    .execute(urlDownGeocode);

        }

    }


    /**
     * Last stage before the final action. With "cubo" requested and maps queued, CuboSync takes
     * over; otherwise the action runs here directly. Exceptions from the action are logged instead
     * of propagating into the callback that reached this stage.
     */
    private void downloadCubosCustomSync(List<String> execute){

        if (execute.contains("cubo")) {
            List<Map> cubos = mapsSync.get("cubo");
            if(cubos != null && cubos.size() > 0){
                downloadCubosMaps(cubos);
            }else{

                try {
                    executeAction();
                } catch (Exception ex) {
                    ExceptionManager.manageException("MapSync", "downloadCubosCustomSync", ex);
                }

            }
        }else{

            try {
                executeAction();
            } catch (Exception ex) {
                ExceptionManager.manageException("MapSync", "downloadCubosCustomSync", ex);
            }
        }

    }

    /**
     * Runs basemap downloads only when they are requested and queued; otherwise it skips straight
     * to the cubo stage.
     */
    private void downloadBasemapCustomSync(List<String> execute) {
        if (execute.contains("basemap")) {
            List<Map> basemaps = mapsSync.get("basemap");
            if (basemaps != null && basemaps.size() > 0){
                downloadBasemapRecursive(basemaps, execute);
            } else {
                downloadCubosCustomSync(execute);
            }
        } else {
            downloadCubosCustomSync(execute);
        }
    }

    /**
     * Returns the index of the basemap with code cdBasemap by a linear scan, or -1 when none
     * matches. Example: codes [7, 12, 30] and cdBasemap 12 give 1.
     */
    private int getBasemapPosition(List<Basemap> arrBasemaps, int cdBasemap){
        int i = 0;
        for (Basemap b : arrBasemaps) {
            if(b.getCdBasemap() == cdBasemap){
                return i;
            }
            i++;
        }
        return -1;
    }
    /**
     * For the head map, downloads in one batch only the basemaps that need it, unzips each one
     * into place, then writes all of the map's basemaps and their links to the map into the
     * database. It then removes the map and recurses; an empty list hands over to the cubo stage.
     */
    private void downloadBasemapRecursive(final List<Map> maps, final List<String> execute) {
        if(maps != null && maps.size() != 0 && maps.get(0) != null) {
            final Map m = maps.get(0);

            // Holds pk and URL in the order the URLs are sent, so each downloaded file can be
            // matched back to its basemap.
            final ArrayList<MapForDownload> urls2Download = new ArrayList<>();

                // only basemaps that are out of date or not yet unzipped are downloaded
                for(Basemap bm : m.getBasemaps()){
                    // Example: basemaps 5 (current and unzipped) and 9 (out of date) queue only 9,
                    // so urls2Download holds the single pk "9".
                    if(Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(bm) || bm.getPathUnZip() ==  null) {
                        MapForDownload mfd = new MapForDownload();
                        mfd.pk = String.valueOf(bm.getCdBasemap());
                        mfd.tipoMapa = MapForDownload.tipo.basemap;
                        mfd.url = bm.getUrlZip();
                        urls2Download.add(mfd);
                    }
                }

            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_basemap_sync_custom);
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemap_sync_custom);
            msgSyncTextDwn = String.format(msgSyncTextDwn, m.getName());
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemap_sync_custom);
            msgSyncTextSv = String.format(msgSyncTextSv, m.getName());

            final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(currentActivity, msgSyncTextDwn,
                    msgSyncTitle);

            final ProgressDialog unzipProgress =  ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                    msgSyncTitle, msgSyncTextSv);

            Handler handlerProgress = new ProgressHandler(downloadProgress);


            final Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    String mString = (String) msg.obj;
                    Toast.makeText(currentActivity, mString, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {

                @Override
                public void run() {

                    Log.d("VIVZ", "successCallback");

                    final ArrayList<Object> valores = getValores();

                    new AsyncTask<Void, Integer, Void>() {

                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... arg0){

                            ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);

                            // Relies on the file list following the URL order: file i belongs to
                            // urls2Download.get(i), whose pk is parsed back into a code to find
                            // the basemap. In the example above, file 0 is unzipped and its folder
                            // is set on basemap 9.
                            for(int i = 0; i < listaArquivos.size(); i++){
                                String zipPath = listaArquivos.get(i).getAbsolutePath();
                                String unzipPath = FileManager.unZip(zipPath);
                                m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk))).setPathUnZip(unzipPath);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try
                            {

                                // Every basemap of the map is written, including those not
                                // downloaded in this run, each followed by its link to the map's
                                // runtime code; the first failed insert ends the loop.
                                for(Basemap bm : m.getBasemaps()){
                                    if(!Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(bm)) {
                                        throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                    }

                                    if(!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(m.getCdMapaRuntime(), bm.getCdBasemap())){
                                        throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                    }
                                }

                                Toast.makeText(currentActivity, GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();

                            }
                            catch (Exception e)
                            {
                                ExceptionManager.manageException(this.getClass().getName(), "downloadBasemapRecursive", e);

                                Message msg = new Message();
                                msg.obj = e.getMessage();
                                mHandler.sendMessage(msg);
                            }
                            finally
                            {
                                unzipProgress.dismiss();
                                // Removal happens in finally so the queue shrinks whether or not
                                // the inserts succeeded.
                                maps.remove(m);
                                downloadBasemapRecursive(maps, execute);
                            }

                        }

                    }.execute((Void) null);

                }

            };

            ParameterRunnable failCallback = new ParameterRunnable() {

                @Override
                public void run() {
                    Log.d("VIVZ", "failCallback");
                    // A failed batch drops the whole map from the queue, including basemaps that
                    // needed no download, and moves on to the next map.
                    maps.remove(m);
                    downloadBasemapRecursive(maps, execute);
                    Exception e = (Exception)getValores().get(0);
                    Message msg = new Message();
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            };

            // Copies the URLs into the array form that DownloadManager.execute takes, keeping the
            // order of urls2Download.
            String[] urlsToDl = new String[urls2Download.size()];

            int i = 0;
            for(MapForDownload mfd : urls2Download){
                urlsToDl[i] = mfd.url;
                i++;
            }

            DownloadManager dm = new DownloadManager();

            dm.setHandler(handlerProgress)
                    .failCallback(failCallback)
                    .successCallback(successCallback)
                    .execute(urlsToDl);

        } else {
            // Basemap queue done: continue with cubos.
            downloadCubosCustomSync(execute);
        }
    }

    /**
     * Hands every queued cubo map to CuboSync in a single call, along with one handler for the
     * download dialog and one for the indeterminate save dialog.
     */
    private void downloadCubosMaps(List<Map> maps){

        String msgSyncTitle = GISagriApplication.getAppContext().getResources()
                .getString(R.string.sync_tit_cubo_sync_custom);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources()
                .getString(R.string.sync_msg_cubo_sync_custom);
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources()
                .getString(R.string.sync_msg_sv_cubo_sync_custom);

        ProgressDialog downloadProgressDialog = ProgressUtil.downloadProgressDialog(currentActivity,
                msgSyncTextDwn, msgSyncTitle);
        ProgressDialog indeterminateProgressDialog = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity,
                msgSyncTitle, msgSyncTextSv);

        ProgressHandler downloadProgressHandler = new ProgressHandler(downloadProgressDialog);
        ProgressHandler indeterminateProgressHandler = new ProgressHandler(indeterminateProgressDialog);

        // Wraps executeAction so that an exception from the final action is logged instead of
        // being thrown back into CuboSync.
        ParameterRunnable lastCallback = new ParameterRunnable() {
            @Override
            public void run() {
                try {
                    executeAction();
                } catch (Exception ex) {
                    ExceptionManager.manageException("MapSync", "downloadCubosMaps", ex);
                }
            }
        };

        CuboSync cuboSync = new CuboSync(downloadProgressHandler, indeterminateProgressHandler);
        cuboSync.getCubosForMaps(maps, lastCallback);

    }

    /**
     * Final step of any chain that reaches the cubo stage; a null action is skipped.
     */
    private void executeAction(){
        if(actionToExecute != null){
            actionToExecute.run();
        }
    }

}
