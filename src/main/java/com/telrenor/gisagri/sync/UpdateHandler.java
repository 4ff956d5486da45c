/*
 * Runs blocking updates of maps, basemaps and editable groups. Each method calls sleeps,
 * synchronous GETs or a waiting get() on downloads, so the calling thread is held until the work
 * ends. updateMapa and updateBasemap wait for both progress dialogs to close, give them new
 * titles, ask the server which items need updating, then download and unzip the archives. Both
 * signal handlerDialog with the unzip dialog as the message object before unzipping, and with an
 * empty message in finally. updateEditaveis fetches the user's edit groups, stores those the
 * caller chose, and starts EditSync on the main looper, reporting "DONE" through a callback or on
 * error.
 */
package com.telrenor.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GrupoEdtDAO;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler {

    /**
     * Atualiza mapas desatualizados (Em uma lista de mapas)
     *
     * Entrada: Lista de mapas, barras de progresso e handlers da UI para atualizar todos os mapas necessarios de uma vez.
     *           Cada mapa é checado online antes do download.
     */
    public static void updateMapa (List<Map> mapas, final ProgressDialog unzipProgress, final ProgressDialog downloadProgress, Handler handlerProgress,final Handler handlerDialog){

        // An empty list does nothing and sends no message to handlerDialog.
        if(mapas.size() > 0){
            //Checa ProgressBar Download
            while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
                try {
                    // Polls every 500 ms until neither dialog is showing. An interruption is only
                    // logged, and the wait goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The texts are read from the application context, so the method needs no caller
            // context.
            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);;
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_maps_search_sync_custom);
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_maps_sync);

            downloadProgress.setTitle(msgSyncTitle);
            downloadProgress.setMessage(msgSyncTextDwn);
            unzipProgress.setTitle(msgSyncTitle);
            unzipProgress.setMessage(msgSyncTextSv);

            ArrayList<Map> mapsToDownload = new ArrayList<>();
            ArrayList<String> urlMapsToDownload = new ArrayList<>();

            //Para cada mapa checa se há atualização
            for(int i = 0; i < mapas.size(); i++){
                // One blocking check per map. parseOutOfDateRuntime also overwrites
                // MapUpdateCheck's shared server date.
                String urlCheckOutOfDateRuntime = PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateRuntime") + "?cdMapa=" + mapas.get(i).getCdMapaRuntime();
                String result = RestConnectionManager.get(urlCheckOutOfDateRuntime);
                if( MapUpdateCheck.parseOutOfDateRuntime(result, mapas.get(i)) ) { //Se precisar de update añade na lista de mapas para baixar
                    mapsToDownload.add(mapas.get(i));
                    // The download uses the map's stored download path, not a URL taken from the
                    // check response.
                    urlMapsToDownload.add(mapas.get(i).getDownloadPath());
                }
            }

            if(mapsToDownload.size() > 0){

                DownloadManager downloadManager = new DownloadManager();
                        try {
                            String[] urls = urlMapsToDownload.toArray(new String[urlMapsToDownload.size()]);
                            List<File> listaArquivos = downloadManager
                                    .setHandler(handlerProgress)
                                    .execute(urls).get();

                            // Sent only after every download succeeds. Its obj is the unzip
                            // dialog, which tells it apart from the empty message sent in finally.
                            Message message = new Message();
                            message.obj = unzipProgress;
                            handlerDialog.sendMessage(message);

                            for(File file:listaArquivos){
                                // The returned unzip path is not used, and this method writes no
                                // database record for maps.
                                FileManager.unZip(file.getAbsolutePath());
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } finally {
                            // Sent on success and also after an interruption or a failed download,
                            // when the dialog message was never sent.
                            handlerDialog.sendEmptyMessage(0);
                        }
            }
        }
    }

    /**
     * Atualiza basemaps com download (Em uma lista de basemaps)
     *
     * Entrada: Lista de basemaps, barras de progresso e handlers da UI para atualizar todas as basemaps necessarias de uma vez.
     *           Consulta a lista online de basemaps e compara com as informadas.
     */
    public static void updateBasemap(List<Basemap> basemaps, final ProgressDialog unzipProgress, final ProgressDialog downloadProgress, Handler handlerProgress,final Handler handlerDialog) {

        // An empty list does nothing and sends no message to handlerDialog.
        if(basemaps.size() > 0){
            //Checa ProgressBar Download
            while (downloadProgress.isShowing() || unzipProgress.isShowing()) {
                try {
                    // Same 500 ms wait as in updateMapa, so the dialogs of an earlier update close
                    // first.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.menu_basemaps);;
            String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemaps_search_sync);
            String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemaps_sync);

            downloadProgress.setTitle(msgSyncTitle);
            downloadProgress.setMessage(msgSyncTextDwn);
            unzipProgress.setTitle(msgSyncTitle);
            unzipProgress.setMessage(msgSyncTextSv);

            // If the response is not a JSON array, the outer catch ends the method before any
            // download, and handlerDialog gets no message.
            try {
                String urlCheckOutOfDateBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
                String json = RestConnectionManager.get(urlCheckOutOfDateBasemaps);

                JSONArray jsonArr = new JSONArray(json);

                List<Basemap> basemapsToUpdate = new ArrayList<>();

                //Confere na lista online se existem paginas novas
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jo = jsonArr.getJSONObject(i);
                    int cdBasemap = jo.getInt("CD_BASEMAP_OFFLINE");
                    Date datacriacao = UtilsDAO.parseDBStringToDate(jo.getString("DATA_CRIACAO_ARQUIVO").replace("T", " "));
                    for (Basemap basemap : basemaps) {
                        // A server record is added once for each local basemap with that code, so
                        // duplicate input codes mean duplicate downloads and inserts.
                        if (basemap.getCdBasemap() == cdBasemap) {
                            basemapsToUpdate.add(new Basemap()
                                            .setCdBasemap(cdBasemap)
                                            .setDataCriacao(datacriacao)
                                            .setNome(jo.getString("DCR_NOME"))
                                            .setUrlZip(jo.getString("DCR_PATH"))
                                            .setUrX(jo.getDouble("UR_X"))
                                            .setUrY(jo.getDouble("UR_Y"))
                                            .setLlX(jo.getDouble("LL_X"))
                                            .setLlY(jo.getDouble("LL_Y"))
                            );
                        }
                    }
                }

                //BaixaPaginas
                if(basemapsToUpdate.size() > 0){
                            try {
                                // URLs come from the matched server records only.
                                // Downloaded files are paired back to those records by index.
                                String[] urls = new String[basemapsToUpdate.size()];
                                for (int i = 0; i < basemapsToUpdate.size(); i++){
                                    urls[i] = basemapsToUpdate.get(i).getUrlZip();
                                }

                                // get() blocks the calling thread until every download has
                                // finished.
                                List<File> files = new DownloadManager()
                                        .setHandler(handlerProgress)
                                        .execute(urls).get();

                                //Mostra o progresso da descompactação
                                Message message = new Message();
                                message.obj = unzipProgress;
                                // Reached only when the downloads succeeded; the unzip dialog
                                // travels as the message object.
                                handlerDialog.sendMessage(message);

                                for (int i = 0; i < files.size(); i++){
                                    File file = files.get(i);
                                    Basemap basemap = basemapsToUpdate.get(i);

                                    String zipPath = file.getAbsolutePath();
                                    // The unzip path is stored on the server record before the
                                    // insert below.
                                    String unzipPath = FileManager.unZip(zipPath);

                                    basemap.setPathUnZip(unzipPath);

                                    // Stores the matched server basemap together with the unzip path it
                                    // just received.
                                    Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);

                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } finally {
                                // Always sent once the download stage has started, whether it
                                // succeeded or failed.
                                handlerDialog.sendEmptyMessage(0);
                            }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public static void updateEditaveis(List<GrupoEdicao> grupoEdicaos,
                                       final Context context,
                                       final Handler handlerDialog) {

        // When no runtime map has been downloaded, the method returns and handlerDialog gets no
        // message.
        List<Map> downloadedMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

        if (downloadedMaps == null || downloadedMaps.size() <= 0) {
            return;
        } else{
            // The user code is appended straight to the configured URL.
            String url = PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit") +  GISagriApplication.getLoggedUser().getCdUsuario();
            String retorno = RestConnectionManager.get(url);

            try {
                // A null response becomes the text "null", which is not a JSON object, so it goes
                // to the catch that sends DONE.
                JSONObject obj = new JSONObject(String.valueOf(retorno));

                JSONArray jsonArr = obj.getJSONArray("message");
                ArrayList<GrupoEdicao> geodatabasesToSync = new ArrayList<>();

                // The DAO instance is used only to read the JSON key names.
                GrupoEdtDAO grupoEdtDAO = new GrupoEdtDAO();

                for(int i = 0; i < jsonArr.length(); i++){

                    JSONObject grpEditJSON = jsonArr.getJSONObject(i);
                    GrupoEdicao grupoEdicao = new GrupoEdicao()
                            .setCdGrpEdit(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_GRP_EDIT))
                            .setCdUsuario(grpEditJSON.getInt(grupoEdtDAO.JSON_CD_USUARIO))
                            .setNmGrpEdit(grpEditJSON.getString(grupoEdtDAO.JSON_NM_GRP_EDIT))
                            .setUrlFService(grpEditJSON.getString(grupoEdtDAO.JSON_URL_FSERVICE));

                    // Only server groups whose code is in the caller's list are stored and queued.
                    // A code listed twice in the input is stored and queued twice.
                    for ( GrupoEdicao edit : grupoEdicaos) {
                        if (edit.getCdGrpEdit() == grupoEdicao.getCdGrpEdit()) {
                            Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);
                            geodatabasesToSync.add(grupoEdicao);
                        }
                    }
                }
                //Executa a sincronização na thread principal.
                new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(Message message) {
                        EditSync edtSync = new EditSync(context, new ParameterRunnable() {
                            @Override
                            public void run(){
                                Message messageDone = new Message();
                                messageDone.obj = "DONE";
                                handlerDialog.sendMessage(messageDone);
                            }
                        }, true);
                        // Starts at index 0 of the queued groups. The runnable sends DONE, the
                        // same object that the error path sends.
                        edtSync.doSyncGeodatabases(0, geodatabasesToSync);
                    }

                }.sendEmptyMessage(0);
            }catch (Exception e){
                // Any failure while fetching, parsing or storing ends with the same DONE message,
                // so the caller hears back either way.
                Message messageDone = new Message();
                messageDone.obj = "DONE";
                handlerDialog.sendMessage(messageDone);
            }
        }
    }
		
}
