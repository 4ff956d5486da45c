/*
 * Dialog that offers to sync three parts of the map passed in its arguments: the map itself, its
 * basemaps and its cubes. Every button starts disabled. When the view is built, a background task
 * checks the intranet connection. If that check succeeds, MapUpdateCheck.checkHasUpdate is given a
 * callback that enables the buttons whose markers it reports. Map and basemap downloads go through
 * DownloadManager with a progress dialog, then unzip in a second AsyncTask and write the results
 * to Database tables. Cube downloads are handed to CuboSync. On success, the map and basemap
 * paths, and the cube path once its run finishes, broadcast a local "updateSync" intent whose "ID"
 * extra is the map's runtime code.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.MapForDownload;
import com.telrenor.gisagri.sync.CuboSync;
import com.telrenor.gisagri.sync.MapUpdateCheck;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncMapDialogFragment extends DialogFragment {
    public static SyncMapDialogFragment newInstance(String title, Map actualMap) {
        SyncMapDialogFragment f = new SyncMapDialogFragment();
        Bundle args = new Bundle();
        // The map is stored under the "map" key. onCreateView and the three broadcast callbacks
        // read it back from here.
        args.putSerializable("map", actualMap);
        f.setArguments(args);

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_sync_map_options, container);
        getDialog().setTitle(getString(R.string.msg_sync_options));

        // All three button handlers act on this one map instance. downloadMapa also sets its
        // download date, unzip path and geodatabase name before the map is inserted into the
        // database.
        final Map map = (Map) getArguments().getSerializable("map");

        final LinearLayout btnSyncMap = (LinearLayout) view.findViewById(R.id.sync_map);
        // Each button stays disabled unless the update check names its part. When the device is
        // offline, no button is ever enabled.
        btnSyncMap.setEnabled(false);
        final ImageView imgMap = (ImageView) view.findViewById(R.id.sync_map_img);

        final LinearLayout btnSyncBasemap = (LinearLayout) view.findViewById(R.id.sync_basemap);
        btnSyncBasemap.setEnabled(false);
        final ImageView imgBasemap = (ImageView) view.findViewById(R.id.sync_basemap_img);

        final LinearLayout btnSyncMCubo = (LinearLayout) view.findViewById(R.id.sync_cube);
        btnSyncMCubo.setEnabled(false);
        final ImageView imgCube = (ImageView) view.findViewById(R.id.sync_cube_img);

        //Drawables de ativo e desativado
        final Drawable syncMapEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_map);
        // Only the map part has a disabled icon, because only the map button is switched off after
        // it is tapped.
        final Drawable syncMapDisable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_map_disable);
        final Drawable syncBasemapEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_basemap);
        final Drawable syncCubeEnable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_sync_cube);

        // The values list mixes marker strings and other objects. contains() compares with equals,
        // so the markers must be exactly "mapa", "basemap" and "cubo". Any marker that is absent
        // leaves its button disabled with its layout icon.
        final ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                final ArrayList<Object> arr = getValores();
                // A null or empty result leaves the dialog with every button disabled.
                if(arr != null && !arr.isEmpty()) {
                    if (arr.contains("mapa")) {
                        btnSyncMap.setEnabled(true);
                        btnSyncMap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Atualiza Data Download do Mapa e chama download do mapa
                                for(Object obj : arr){
                                    // The map's download date is taken from any Date in the
                                    // values. If there are several, the last one wins. For
                                    // example, [ "mapa", d1, d2 ] sets d2.
                                    if(obj instanceof Date){
                                        map.setDataDownload((Date)obj);
                                    }
                                }
                                downloadMapa(map);
                                // Disabling the button right after starting blocks a second
                                // download of the same map while the first one runs.
                                btnSyncMap.setEnabled(false);
                                imgMap.setImageDrawable(syncMapDisable);
                            }
                        });
                        imgMap.setImageDrawable(syncMapEnable);
                    }

                    if (arr.contains("basemap")) {
                        btnSyncBasemap.setEnabled(true);
                        btnSyncBasemap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadBasemap(map);
                            }
                        });

                        imgBasemap.setImageDrawable(syncBasemapEnable);
                    }

                    if (arr.contains("cubo")) {
                        btnSyncMCubo.setEnabled(true);
                        btnSyncMCubo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadCubos(map);
                            }
                        });

                        imgCube.setImageDrawable(syncCubeEnable);
                    }
                }
            }
        };

        // The connectivity check runs in doInBackground and stores its result in the field online.
        // onPostExecute reads it on the UI thread, so the update check starts only after the
        // connection test has finished.
        new AsyncTask<Void, Integer, Void>(){
            RestConnectionManager RESTConnection = new RestConnectionManager();
            boolean online = false;

            @Override
            protected Void doInBackground(Void... arg0) {
                //Verificando se está conectado na rede da Intranet
                online = RESTConnection.isConnectedIntranet(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                //Verificar se tem atualização e habilita os botões respectivos ao que tiver
                //atualização disponível
                if(online) {
                    // Offline, nothing is checked, and successCallback never runs.
                    MapUpdateCheck.checkHasUpdate(map, successCallback);
                }
            }
        }.execute();

        return view;
    }

    /**
     * Two dialogs are built: a download dialog and an indeterminate save dialog. Each is wrapped
     * in a ProgressHandler, and CuboSync drives both through those handlers.
     */
    private void downloadCubos(Map m){
        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_cubo_sync_custom);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_cubo_sync_custom);
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_cubo_sync_custom);
        ProgressDialog downloadProgressDialog = ProgressUtil.downloadProgressDialog(getActivity(), msgSyncTextDwn, msgSyncTitle);
        ProgressDialog indeterminateProgressDialog = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), msgSyncTitle, msgSyncTextSv);

        ProgressHandler downloadProgressHandler=new ProgressHandler(downloadProgressDialog);
        ProgressHandler indeterminateProgressHandler= new ProgressHandler(indeterminateProgressDialog);

        CuboSync cuboSync = new CuboSync(downloadProgressHandler,indeterminateProgressHandler);

        ParameterRunnable postExecute = new ParameterRunnable() {
            @Override
            public void run() {
                Intent intent = new Intent("updateSync");
                // The ID is read from the fragment arguments, not from the parameter, and is sent
                // as a String. For example, runtime code 42 becomes "42".
                intent.putExtra("ID", ""+((Map)getArguments().getSerializable("map")).getCdMapaRuntime());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        };

        // setAfterExecute returns the CuboSync, so postExecute is in place before getCubosForMap
        // starts the work.
        cuboSync.setAfterExecute(postExecute).getCubosForMap(m);

    }

    /**
     * The map name is formatted into both messages. The download dialog is driven through
     * handlerProgress while DownloadManager fetches the single download path. The unzip dialog is
     * shown only once the success callback starts unpacking.
     */
    public void downloadMapa(final Map m) {

        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_sync_custom);
        msgSyncTextDwn = String.format(msgSyncTextDwn, m.getName());
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_map_sync_custom);
        msgSyncTextSv = String.format(msgSyncTextSv, m.getName());
        final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(getActivity(), msgSyncTextDwn, msgSyncTitle);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), msgSyncTitle, msgSyncTextSv);

        Handler handlerProgress = new ProgressHandler(downloadProgress);

        // Both callbacks post error text to this handler, which shows it as a long Toast. It is
        // built with the no-argument Handler constructor, so it binds to the Looper of the thread
        // that calls downloadMapa.
        final Handler mHandler = new Handler(){
            public void handleMessage(android.os.Message msg){
                String mString = (String)msg.obj;
                Toast.makeText(getActivity(), mString, Toast.LENGTH_LONG).show();
            }

        };


        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ","sucessCallback");
                // Index 0 of the values holds the list of downloaded files. Only one URL was
                // requested, so only its first file is used.
                final ArrayList<Object> valores = this.getValores();
                new AsyncTask<Void,Integer,Void>(){
                    boolean semDados = false;
                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);
                        String zipPath = listaArquivos.get(0).getAbsolutePath();
                        // The extracted folder path is saved on the map, so insertMap later
                        // persists where the map was unpacked.
                        String unzipPath = FileManager.unZip(zipPath);
                        m.setUnZipPath(unzipPath);
                        File f = new File(unzipPath +"/data");
                        // listFiles returns null when "<unzip>/data" is missing or is not a
                        // directory. The flag carries that case to onPostExecute, which reports it
                        // on the UI thread as a download error.
                        File file[] = f.listFiles();
                        if (file == null) {
                            semDados = true;
                            return null;
                        }
                        Log.d("Files", "Size: "+ file.length);
                        for (int i=0; i < file.length; i++)
                        {
                            Log.d("Files", "FileName:" + file[i].getName());
                            // Picks the first file, or the last of several, whose name contains
                            // ".geodatabase" but not the -wal or -shm side files. For
                            // [a.geodatabase, a.geodatabase-wal], it picks a.geodatabase. If no
                            // file matches, the name is left unchanged.
                            if(!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm")
                                    && file[i].getName().contains(".geodatabase"))
                                m.setGeoDatabaseName(file[i].getName());
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result){
                        try{
                            if (semDados) {
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }
                            //inserir na tabela m.getCdMapaRuntime()
                            if(!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(m.getCdMapaRuntime())){
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }else if(!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(m)){
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }else{
                                Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent("updateSync");
                                intent.putExtra("ID", ""+((Map)getArguments().getSerializable("map")).getCdMapaRuntime());
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }
                        }  catch (Exception e) {

                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            mHandler.sendMessage(msg);
                            ExceptionManager.manageException(this.getClass().getName(), "downloadMapa", e);
                        }
                        finally{
                            // The unzip dialog is closed on success and on failure alike.
                            unzipProgress.dismiss();
                        }
                    }
                }.execute();
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ","failCallback");
                // On failure, index 0 of the values is the Exception. Its message is shown through
                // mHandler and the exception is logged.
                Exception e  = (Exception)this.getValores().get(0);
                Message msg = new Message();
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
                ExceptionManager.manageException(this.getClass().getName(), "downloadMapa", e);
            }

        };

        DownloadManager dm = new DownloadManager();
        dm.setHandler(handlerProgress).failCallback(failCallback).successCallback(successCallback).execute(m.getDownloadPath());
    }

    /**
     * Linear search returning the index of the first basemap with the given code, or -1 if none
     * has it. For codes [7, 9, 9], looking up 9 returns 1.
     */
    private int getBasemapPosition(List<Basemap> arrBasemaps, int cdBasemap){
        int i = 0;
        for(Basemap b : arrBasemaps){
            if(b.getCdBasemap() == cdBasemap){
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Builds the download list from the map's basemaps, then downloads and unzips them. It records
     * each basemap's unzip path and creation date, writes every basemap and its relation to the
     * map into the database, and broadcasts "updateSync".
     */
    private void downloadBasemap(final Map m) {

        final ArrayList<MapForDownload> urls2Download = new ArrayList<>();

        for (Basemap bm : m.getBasemaps()) {
            // Checar o que do Basemap precisa ser baixado e add ao array
            if (!Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(bm) && bm.getPathUnZip()!=null) {
                continue;
            }
            MapForDownload mfd = new MapForDownload();
            // The basemap code is kept as a String in pk. After download it is parsed back to an
            // int to find which basemap each file belongs to.
            mfd.pk = ""+bm.getCdBasemap();
            mfd.tipoMapa = MapForDownload.tipo.basemap;
            mfd.url = bm.getUrlZip();
            urls2Download.add(mfd);
        }

        String msgSyncTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_basemap_sync_custom);
        String msgSyncTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemap_sync_custom);
        msgSyncTextDwn = String.format(msgSyncTextDwn, m.getName());
        String msgSyncTextSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemap_sync_custom);
        msgSyncTextSv = String.format(msgSyncTextSv, m.getName());
        final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(getActivity(), msgSyncTextDwn, msgSyncTitle);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(getActivity(), msgSyncTitle, msgSyncTextSv);

        Handler handlerProgress = new ProgressHandler(downloadProgress);

        final Handler mHandler = new Handler(){
            public void handleMessage(android.os.Message msg){
                String mString = (String)msg.obj;
                Toast.makeText(getActivity(), mString, Toast.LENGTH_LONG).show();
            }

        };


        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ","successCallback");
                final ArrayList<Object> valores = this.getValores();
                new AsyncTask<Void,Integer,Void>(){
                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);
                        // The i-th downloaded file is matched to the i-th entry of urls2Download.
                        // This relies on the files coming back in the same order as the URLs.
                        for(int i=0; i< listaArquivos.size(); i++) {
                            String zipPath = listaArquivos.get(i).getAbsolutePath();
                            String unzipPath = FileManager.unZip(zipPath);
                            m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk))).setPathUnZip(unzipPath);
                            m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk))).setDataCriacao(new Date());

                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result){
                        try{
                            // Every basemap of the map is inserted, downloaded or not, each
                            // followed by its relation to the map. The first failed insert throws
                            // and stops the loop.
                            for(Basemap bm : m.getBasemaps()){
                                if(!Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(bm)){
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                if(!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(m.getCdMapaRuntime(),bm.getCdBasemap())){
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                            }

                            Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent("updateSync");
                            intent.putExtra("ID", ""+((Map)getArguments().getSerializable("map")).getCdMapaRuntime());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }  catch (Exception e) {

                            // The error text is shown as a Toast through mHandler, and the unzip
                            // dialog is still dismissed in finally.
                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            mHandler.sendMessage(msg);

                        }
                        finally{
                            unzipProgress.dismiss();
                        }
                    }
                }.execute();
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ","failCallback");
                Exception e  = (Exception)this.getValores().get(0);
                Message msg = new Message();
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
                ExceptionManager.manageException(this.getClass().getName(), "downloadBasemap", e);
            }

        };

        // Tranformar ArrayList em array simples
        String[] urlsToDl = new String[urls2Download.size()];
        int i = 0;
        for (MapForDownload mfd : urls2Download) {
            urlsToDl[i] = mfd.url;
            i++;
        }
        DownloadManager dm = new DownloadManager();
        dm.setHandler(handlerProgress).failCallback(failCallback).successCallback(successCallback).execute(urlsToDl);
    }
}
