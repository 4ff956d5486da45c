/*
 * Downloads the data cubes that apply to a map. It fetches and parses three JSON lists of cube
 * metadata, then asks the server which cubes the map uses. Next it intersects each cube's layer in
 * the local support geodatabase with the map's extent to collect related field values, and posts
 * those values back to get the cube files to download. Finally it downloads the files, unzips them
 * and stamps them as downloaded. Each stage starts the next from an AsyncTask or a callback, so
 * the chain moves between background threads and the main thread. afterExecute runs when the chain
 * ends, when the file download fails, or when the single-map metadata fetch fails.
 */
package com.telrenor.gisagri.sync;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.esri.android.map.FeatureLayer;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.HideMessage;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.HandlerMessages.ShowMessage;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuboSync {
    /**
     * Runs at the end of a download chain. On a failed file download, its values are first set to
     * a one-item list holding "ERROR". getCubosForMaps replaces it with the caller's finish action
     * when one map is left.
     */
    private ParameterRunnable afterExecute;
    /**
     * Receives download progress from DownloadManager; the other stages do not use it.
     */
    private ProgressHandler progressHandler;
    /**
     * Shows and hides the spinner. The get methods send to it without a null check; cancelDownload
     * does nothing when it is null.
     */
    private ProgressHandler indeterminateProgressHandler;
    /**
     * Optional; set through setMessageHandler, it receives each error text from cancelDownload as
     * Message.obj.
     */
    private Handler mHandlerDwlCubos;

    public CuboSync(ProgressHandler progressHandler, ProgressHandler indeterminateProgressHandler) {
        this.progressHandler = progressHandler;
        this.indeterminateProgressHandler = indeterminateProgressHandler;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public CuboSync setAfterExecute(ParameterRunnable afterExecute) {
        this.afterExecute = afterExecute;
        return this;
    }


    /**
     * Entry point for one map: shows the spinner and starts the async chain. It returns at once;
     * the outcome is reported only through afterExecute and the handlers.
     */
    public void getCubosForMap(Map m) {
        Message msg = new Message();
        msg.obj = new ShowMessage(true);
        indeterminateProgressHandler.sendMessage(msg);

        getListaCubos(m);
    }

    private void getListaCubos(final Map m) {
        // Parses the three responses off the main thread. intersectLocalidade is started from
        // onPostExecute, so the intersection stage begins only after all three parsers have
        // returned.
        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                ArrayList<Object> arr = getValores();
                AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {
                    @Override
                    protected void onPreExecute() {
                        Log.d("CBSY", "onPreExecute");
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        Log.d("VIVZ", "successCallback JSON");

                        // The response strings are read by the same positions as the urls array
                        // built below (cubos, map relation, columns), so the two orders must
                        // change together.
                        List<String> jsons = (List<String>) arr.get(0);
                        String cubosJson = jsons.get(0);
                        String relCubosMapaJson = jsons.get(1);
                        String colunaCuboJson = jsons.get(2);

                        // A missing body or the literal text "null" skips that parser and leaves
                        // the others to run.
                        if (cubosJson != null && !"null".equals(cubosJson)){
                            BaseSync.parseInfoCubos(cubosJson);
                        }
                        if (relCubosMapaJson != null && !"null".equals(relCubosMapaJson)){
                            BaseSync.parseInfoRelCubosMapa(relCubosMapaJson);
                        }
                        if (colunaCuboJson != null && !"null".equals(colunaCuboJson)){
                            BaseSync.parseColunasCubos(colunaCuboJson);
                        }

                        return null;
                    }


                    @Override
                    protected void onPostExecute(String result) {
                        intersectLocalidade(m);
                    }
                };
                at.execute("");
            }
        };

        // On a failed fetch, the first value is the exception. The chain stops here, the spinner
        // is hidden, and afterExecute still runs.
        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                Exception e = (Exception) getValores().get(0);
                ExceptionManager.manageException("CuboSync", "getListaCubos", e);
                cancelDownload(e.getMessage());
                if (CuboSync.this.afterExecute != null) {
                    CuboSync.this.afterExecute.run();
                }
            }
        };

        String urlInfoCubos = PreferenceManager.getInstance().getApiPreferences("UrlSyncListaCubos");
        String urlInfoColunasCubos = PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns");
        String urlInfoRelCuboMapa = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa");

        // The order here fixes the positions read in successCallback.
        String[] urls = {urlInfoCubos,urlInfoRelCuboMapa,urlInfoColunasCubos};

        RestConnectionManager.MultipleGETasync(successCallback, failCallback, urls);
    }

    /**
     * Processes maps one at a time, starting with the head of the list. The list is shrunk with
     * remove, so it must be mutable and ends up emptied. If it is null, empty or starts with null,
     * nothing happens, not even the spinner.
     */
    public void getCubosForMaps(List<Map> maps, final ParameterRunnable actionOnFinish) {
        Message msg = new Message();
        msg.obj = new ShowMessage(true);
        if (maps != null && maps.size() > 0 && maps.get(0) != null) {
            indeterminateProgressHandler.sendMessage(msg);
        }

        getListaCubosMaps(maps, actionOnFinish);
    }

    private void getListaCubosMaps(final List<Map> maps, final ParameterRunnable actionOnFinish) {


        // Ends the recursion: after the last map is removed, the next call returns here.
        if (maps == null || maps.size() == 0 || maps.get(0) == null)
            return;

        // Each call handles only the head of the list; the recursive call in the callbacks moves
        // on to the next map.
        final Map m = maps.get(0);

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                ArrayList<Object> arr = getValores();
                AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Log.d("VIVZ", "successCallback JSON");

                        List<String> jsons = (List<String>) arr.get(0);
                        String cubosJson = jsons.get(0);
                        String relCubosMapaJson = jsons.get(1);
                        String colunaCuboJson = jsons.get(2);

                        BaseSync.parseInfoCubos(cubosJson);
                        BaseSync.parseInfoRelCubosMapa(relCubosMapaJson);
                        BaseSync.parseColunasCubos(colunaCuboJson);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // intersectLocalidade only starts its own AsyncTask, so the map is removed
                        // and the next map is fetched while that intersection is still running.
                        intersectLocalidade(m);
                        maps.remove(m);

                        // afterExecute is read when each chain reaches downloadCubos, so any chain
                        // reaching that stage after this point calls actionOnFinish.
                        if(maps.size() == 1){
                            setAfterExecute(actionOnFinish);
                        }
                        // actionOnFinish also runs here once per processed map; with two maps it
                        // runs after the first map and again after the second.
                        if(actionOnFinish != null){
                            actionOnFinish.run();
                        }
                        getListaCubosMaps(maps, actionOnFinish);
                    }
                };

                at.execute("");
            }
        };

        // A failed fetch skips the map without hiding the spinner or calling cancelDownload, and
        // the next map's fetch starts before the exception is logged.
        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                Exception e = (Exception) getValores().get(0);
                maps.remove(m);
                if(maps.size() == 1){
                    setAfterExecute(actionOnFinish);
                }
                getListaCubosMaps(maps, actionOnFinish);
                ExceptionManager.manageException("CuboSync", "getListaCubos", e);
            }
        };

        String urlInfoCubos = PreferenceManager.getInstance().getApiPreferences("UrlSyncListaCubos");
        String urlInfoColunasCubos = PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns");
        String urlInfoRelCuboMapa = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa");

        String[] urls = {urlInfoCubos,urlInfoRelCuboMapa,urlInfoColunasCubos};

        RestConnectionManager.MultipleGETasync(successCallback, failCallback, urls);
    }


    /**
     * The GET and the whole doIntersect recursion that follows start inside this background task.
     */
    private void intersectLocalidade(final Map m) {
        AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {
            @Nullable
            @Override
            protected String doInBackground(String... params) {
                // The server lists the cubes for this map by its runtime code. An empty answer or
                // "null" leaves array null, which doIntersect treats as no cubes, so it goes
                // straight to getCubos2Download with an empty list.
                String urlInfoCubo = PreferenceManager.getInstance().getApiPreferences("UrlSyncInfoDownCubos") + "?cdMapaRuntimeGerado=" + m.getCdMapaRuntime();
                try {
                    String json = RestConnectionManager.GET(urlInfoCubo);
                    JSONArray array = null;
                    if (json != null && !"null".equals(json)){
                        array = new JSONArray(json);
                    }

                    doIntersect(array, 0, m, new ArrayList<JSONObject>());
                } catch (Exception e) {
                    ExceptionManager.manageException("CuboSync", "intersectLocalidade", new Exception(e.getMessage()));
                    cancelDownload(e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d("IL", "DB");
            }
        };
        at.execute("");
    }


    /**
     * Walks jArray recursively from index elem, adding one download descriptor for each cube whose
     * layer has features inside the map's extent. Feature selection reports through a callback, so
     * the next step starts inside that callback rather than in a loop. Example: with three cubes,
     * where the first has no layer name, the second intersects four features and the third none,
     * the walk yields one descriptor with four ref_values and calls getCubos2Download when elem
     * reaches 3.
     */
    private void doIntersect(final JSONArray jArray, final int elem, final Map m, final ArrayList<JSONObject> cubosToDownload) {
        // elem equal to the length is the normal end of the walk; a null or empty array ends it at
        // once.
        if (jArray == null || jArray.length() == 0 || jArray.length() == elem){
            getCubos2Download(m,cubosToDownload);
        }
        else {

            try {
                // The support geodatabase path is built from two environment preferences. A
                // FileNotFoundException here is reported with a localized message instead of the
                // raw one.
                String pathGeodt = PreferenceManager.getInstance().getEnvironmentPreference("PathMapaApoio") + "data/" + PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio");
                final Geodatabase mapaApoioGdb = new Geodatabase(pathGeodt);

                JSONObject cuboJSON = jArray.getJSONObject(elem);

                final String dcrCampoCubo = cuboJSON.getString("DCR_CAMPO_CUBO");
                final String dcrLayer = cuboJSON.getString("DCR_LYR_NOME");
                final String dcrCampoLayer = cuboJSON.getString("DCR_LYR_CAMPO_REL");

                final String dcrTable = cuboJSON.getString("DCR_TBR_NOME");
                final String dcrCampoTable = cuboJSON.getString("DCR_TBR_CAMPO_REL");

                final String dcrNome = cuboJSON.getString("DCR_NOME_FISICO");
                // These getters throw when a key is missing, which aborts the whole walk through
                // the generic catch below.
                final long cdVisao = cuboJSON.getLong("CD_VISAO");

                final long cdRelatorio = cuboJSON.getLong("CD_RELATORIO");
                final String dcrCampoIdentify = cuboJSON.getString("DCR_CAMPO");
                final int prioridade = cuboJSON.getInt("NUM_PRIORIDADE");

                // Report info is stored for every cube reached, including those skipped just
                // below.
                Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(cdRelatorio ,dcrCampoCubo, dcrCampoIdentify, prioridade );

                // Without the cube field, layer name and layer relation field there is nothing to
                // intersect, so the cube is skipped.
                if (dcrCampoCubo == null || dcrCampoCubo.isEmpty() || dcrLayer == null || dcrLayer.isEmpty() || dcrCampoLayer == null || dcrCampoLayer.isEmpty()){
                    mapaApoioGdb.dispose();
                    doIntersect(jArray, elem + 1, m, cubosToDownload);
                    return;
                }

                FeatureLayer fl = null;
                if (mapaApoioGdb != null){
                    // Layer ids run from 0 to size-1. The scan goes from the highest id down and
                    // stops at the first table with geometry whose layer name equals DCR_LYR_NOME.
                    for (int j = mapaApoioGdb.getGeodatabaseTables().size(); j > 0; j--) {

                        GeodatabaseFeatureTable gdbFeatureTable = mapaApoioGdb.getGeodatabaseFeatureTableByLayerId(j-1);

                        if (gdbFeatureTable.hasGeometry()){
                            fl = new FeatureLayer(gdbFeatureTable);
                            String flName = fl.getName();

                            if (flName.equals(dcrLayer)){
                                break;
                            }

                            // Clears a non-matching layer, so a loop that finds no match leaves fl
                            // null.
                            fl = null;
                        }
                    }
                }

                QueryParameters qf = new QueryParameters();
                // Selects features that intersect the map's bounding rectangle.
                qf.setGeometry(envelopeForMap(m));
                qf.setReturnGeometry(true);

                qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);

                if (fl != null){
                    fl.selectFeatures(qf, FeatureLayer.SelectionMode.NEW, new CallbackListener<FeatureResult>() {
                        // Index of the next cube, shared by both callback branches.
                        final int nxtElem = elem + 1;

                        @Override
                        public void onError(Throwable e) {
                            mapaApoioGdb.dispose();
                            ExceptionManager.manageException("CuboSync", "doIntersect", new Exception(e.getMessage()));
                            CuboSync.this.cancelDownload(e.getMessage());
                        }

                        @Override
                        public void onCallback(FeatureResult result) {
                            if (result != null && result.featureCount() != 0) {
                                try {
                                    ArrayList<JSONObject> iValues = new ArrayList<>();

                                    for (Object element : result) {
                                        if (element instanceof Feature) {
                                            Feature feature = (Feature) element;

                                            // Each feature adds one field_value entry holding its
                                            // relation-field value; duplicates are kept.
                                            final Object obj = feature.getAttributeValue(dcrCampoLayer);
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.accumulate("field_value", String.valueOf(obj.toString()));
                                            iValues.add(jsonObject);
                                        }
                                    }

                                    // Describes one cube for the server: cube field, reference
                                    // table and field, layer field, physical name, view code and
                                    // the collected values. All are strings except ref_values.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.accumulate("cubo_campo", String.valueOf(dcrCampoCubo));
                                    jsonObject.accumulate("ref_table", String.valueOf(dcrTable));
                                    jsonObject.accumulate("ref_table_field", String.valueOf(dcrCampoTable));
                                    jsonObject.accumulate("ref_layer_field", String.valueOf(dcrCampoLayer));
                                    jsonObject.accumulate("cubo_name", String.valueOf(dcrNome));
                                    jsonObject.accumulate("cd_visao", String.valueOf(cdVisao));
                                    jsonObject.accumulate("ref_values", new JSONArray(iValues));

                                    cubosToDownload.add(jsonObject);

                                    // The recursion runs before the dispose below, so the next
                                    // step opens its own Geodatabase while this one is still open.
                                    doIntersect(jArray, nxtElem, m, cubosToDownload);
                                }
                                catch (Exception e) {
                                    ExceptionManager.manageException("CuboSync", "doIntersect", new Exception(e.getMessage()));
                                    e.printStackTrace();
                                    cancelDownload(e.getMessage());
                                }

                            } else {
                                // With no intersecting features, the cube is left out of the
                                // download list.
                                doIntersect(jArray, nxtElem, m, cubosToDownload);
                            }
                            mapaApoioGdb.dispose();
                        }

                    });
                }
                else{
                    // No layer matched DCR_LYR_NOME, so this cube is skipped.
                    mapaApoioGdb.dispose();
                    doIntersect(jArray, elem + 1, m, cubosToDownload);
                }

            } catch (FileNotFoundException e) {
                ExceptionManager.manageException(this.getClass().getName(), "doIntersect", e);
                cancelDownload(GISagriApplication.getAppContext().getResources().getString(R.string.sync_cubos_erro_mp_apoio));
            } catch (Exception e) {
                ExceptionManager.manageException("CuboSync", "doIntersect", new Exception(e.getMessage()));
                cancelDownload(e.getMessage());
            }
        }


    }

    /**
     * POST returns its response directly, and the call is reached from the doIntersect recursion,
     * inside either intersectLocalidade's background task or a selection callback.
     */
    private void getCubos2Download(final Map m, final ArrayList<JSONObject> cubosDownload) {
        String url = PreferenceManager.getInstance().getApiPreferences("UrlListDownCubos");

        try {
            JSONObject jsonObject = new JSONObject();

            // The body is the descriptor array plus cdMapaRuntimeGerado; an empty descriptor list
            // is still sent.
            jsonObject.accumulate("cubos", new JSONArray(cubosDownload));
            jsonObject.accumulate("cdMapaRuntimeGerado", m.getCdMapaRuntime());

            final ArrayList<String> cuboUrlDownload = new ArrayList<>();
            final ArrayList<Long> cuboCdVisao = new ArrayList<>();

            String json = RestConnectionManager.POST(url, jsonObject);

            // An empty, missing or "null" response leaves both lists empty, so downloadCubos only
            // hides the spinner and runs afterExecute.
            if ( json != null && !json.isEmpty() && !"null".equals(json)){

                JSONArray jsonArr = new JSONArray(json);

                for(int i = 0; i < jsonArr.length(); i++){
                    JSONObject cuboJSON = jsonArr.getJSONObject(i);

                    String cubo = cuboJSON.getString("CUBO");
                    long cdVisao = cuboJSON.getLong("CD_VISAO");

                    // A missing DCR_CAMPO makes getString throw, which sends the whole response to
                    // the catch below. Entries that have it store report info with an empty cube
                    // field.
                    if (cuboJSON.getString("DCR_CAMPO") != null){
                        int cdRelatorio = cuboJSON.getInt("CD_RELATORIO");
                        String dcrCampoCubo = "";
                        String dcrCampoIdentify = cuboJSON.getString("DCR_CAMPO");
                        int prioridade = cuboJSON.getInt("NUM_PRIORIDADE");

                        Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(cdRelatorio ,dcrCampoCubo, dcrCampoIdentify, prioridade );
                    }


                    // For a CUBO of "abc", the file URL is the UrlDownCubos preference followed by
                    // "/abc.zip".
                    String urlCubo = PreferenceManager.getInstance().getApiPreferences("UrlDownCubos") + "/" + cubo + ".zip";

                    // Both lists grow together, so index i of the URLs matches index i of the view
                    // codes.
                    cuboUrlDownload.add(urlCubo);
                    cuboCdVisao.add(cdVisao);
                }

            }

            // Runs even when no cube matched, so afterExecute is still reached.
            downloadCubos(cuboUrlDownload, cuboCdVisao);
        } catch (Exception e) {
            cancelDownload(e.getMessage());
            ExceptionManager.manageException("DownloadMapArrayAdapter", "getCubos2Download", e);
        }
    }

    /**
     * Hands the URLs to DownloadManager along with progressHandler. On success it unzips the files
     * and stamps the views; on failure it passes "ERROR" to afterExecute.
     */
    private void downloadCubos(final ArrayList<String> cuboUrlDownload, final ArrayList<Long> cuboCdVisao) {
        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "successCallback JSON");

                // The first value is the list of downloaded files; each zip is extracted at its
                // own path.
                List<File> files = (List<File>) getValores().get(0);
                for (File f : files)
                    FileManager.unZip(f.getAbsolutePath());

                // Every view code collected in getCubos2Download is stamped as downloaded now.
                for(long cdVisao : cuboCdVisao){
                    Database.TABLE_GIS_CUBO.updateDataDownload2Now(cdVisao);
                }

                if (CuboSync.this.afterExecute != null) {
                    CuboSync.this.afterExecute.run();
                }
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                if (CuboSync.this.afterExecute != null) {
                    // Stores "ERROR" as afterExecute's value before afterExecute runs.
                    ArrayList<Object> valores = new ArrayList<>();
                    valores.add("ERROR");
                    CuboSync.this.afterExecute.setValores(valores);

                    CuboSync.this.afterExecute.run();
                }
            }
        };

        // The spinner is hidden before the download starts; from here on, progressHandler reports
        // progress.
        Message msg = new Message();
        msg.obj = new HideMessage(true);
        indeterminateProgressHandler.sendMessage(msg);

        // With nothing to download, afterExecute runs at once with whatever values it already
        // holds.
        if(cuboUrlDownload.size() == 0){
            if (CuboSync.this.afterExecute != null) {
                CuboSync.this.afterExecute.run();
            }
        }else{
            // Converts the Object[] returned by toArray into the String[] that execute takes.
            String[] stringUrlArray = Arrays.copyOf(cuboUrlDownload.toArray(), cuboUrlDownload.toArray().length, String[].class);
            DownloadManager dm = new DownloadManager();
            dm.setHandler(progressHandler)
                    .failCallback(failCallback)
                    .successCallback(successCallback)
                    .execute(stringUrlArray);
        }
    }

    private Envelope envelopeForMap(Map m) {
        // Built from the map's lower-left x and y, then its upper-right x and y.
        return new Envelope(m.getLlX(), m.getLlY(), m.getUrX(), m.getUrY());
    }

    /**
     * Ends a failed chain for the UI: hides the spinner and sends the error text to the optional
     * message handler. It does not call afterExecute. When indeterminateProgressHandler is null it
     * does nothing, and the error message is not sent either.
     */
    private void cancelDownload(String errorMessage) {
        if (indeterminateProgressHandler != null) {
            Message msg = new Message();
            msg.obj = new HideMessage(true);
            indeterminateProgressHandler.sendMessage(msg);

            if (mHandlerDwlCubos != null) {
                Message msgError = new Message();
                msgError.obj = errorMessage;
                mHandlerDwlCubos.sendMessage(msgError);
            }
        }
    }


    /**
     * Without this handler, errors are only logged and the spinner hidden.
     */
    public void setMessageHandler(Handler mHandlerDwlCubos) {
        this.mHandlerDwlCubos = mHandlerDwlCubos;
    }

}
