/*
 * Shows one map as a carousel card and lets the user download it for offline use or open it once
 * it is stored. A tap on a card not yet downloaded first checks connectivity, then has CuboSync
 * fetch the map's cubes, then asks a web service which basemaps belong to the runtime map.
 * doDownload then fetches the needed basemap zips plus the runtime zip and unzips them in an
 * AsyncTask. Finally it records the map, basemaps and relations in Database and switches the
 * card's tap to open the map. The Map taken from the arguments is mutated along the way (basemap
 * list, unzip paths, geodatabase name), and the two progress-dialog fields created in onCreateView
 * are reused by every download.
 */
package com.telrenor.gisagri.fragments.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.PreferencesActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.MapForDownload;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.sync.CuboSync;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.LogAcoes;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card fragment built through newInstance; its whole UI is wired in onCreateView, and every later
 * step works on the Map and card layout captured there.
 */
public class MapCardFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static String PARAM_MAP_POS = "pos";
    public static String PARAM_MAP_SCALE = "scale";
    public static String PARAM_MAP = "map";

    /**
     * Created in onCreateView and driven by doDownload, so a download relies on onCreateView
     * having run first. downloadProgress receives file-download progress and unzipProgress covers
     * the unzip and database step.
     */
    private ProgressDialog downloadProgress;
    private ProgressDialog unzipProgress;

    /**
     * Fragment.instantiate builds the fragment through its no-argument constructor and attaches
     * the bundle as its arguments. The Map goes in through putSerializable, so it must be
     * Serializable.
     */
    public static Fragment newInstance(Context context, int pos, Map map, float scale) {

        Bundle b = new Bundle();
        b.putInt(PARAM_MAP_POS, pos);
        b.putFloat(PARAM_MAP_SCALE, scale);
        b.putSerializable(PARAM_MAP, map);

        return Fragment.instantiate(context, MapCardFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created only when absent, so building the view again keeps the same dialogs.
        if (downloadProgress == null) {
            downloadProgress = ProgressUtil.downloadProgressDialog(getContext());
        }

        if (unzipProgress == null) {
            unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(getContext());
        }

        // With a null container nothing is inflated and null is returned, so none of the card
        // wiring below runs.
        LinearLayout view = container == null ?
                null : (LinearLayout) inflater.inflate(R.layout.card_view_carousel, container, false);

        if (container != null) {
            CardLinearLayout root = view.findViewById(R.id.root);
            int mPosition = getArguments().getInt(PARAM_MAP_POS);
            final Map map = (Map) getArguments().getSerializable(PARAM_MAP);

            TextView mapTitle = view.findViewById(R.id.map_download_txt_title);
            mapTitle.setText(map.getName());

            TextView mapDescription = view.findViewById(R.id.map_download_txt_description);
            mapDescription.setText(map.getDescription());

            final ImageView downloadButton = view.findViewById(R.id.map_download_icon_downloaded);
            final LinearLayout layout = view;



            // Download flow for a card whose map is not stored yet; it ends in
            // checkGrupoRuntimeBasemaps once the cubes are synced.
            View.OnClickListener onMapClickToDownload = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ConnectivityChangeReceiver();
                    // When offline, the tap never downloads. It shows a plain alert when offline
                    // mode is off, or a keep/change dialog when it is on, and then returns.
                    if(!ConnectivityChangeReceiver.isOnline()) {

                        if(!PreferenceManager.isOfflineMode()) {
                            DialogUtils.showAlertDialog(MapCardFragment.this.getContext(),
                                    getString(R.string.txt_mode_offline_down_map_ttl),
                                    getString(R.string.txt_no_internet_ttl));
                        } else {

                            DialogUtils.showConfirmDialog(MapCardFragment.this.getContext(),
                                    getString(R.string.txt_mode_offline_ttl),
                                    getString(R.string.decisao_msg_dados_moveis_offline),
                                    getString(R.string.label_manter),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // não faz nada
                                        }
                                    },
                                    getString(R.string.label_alterar),
                                    new DialogInterface.OnClickListener() {
                                        // The change option opens the preferences screen; keep
                                        // only closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // abre tela prefs
                                            Intent settings = new Intent(MapCardFragment.this.getContext(), PreferencesActivity.class);
                                            startActivity(settings);

                                        }
                                    });
                        }

                        return;
                    }

                    // Runs after CuboSync finishes and continues the chain with the same map and
                    // this card's layout.
                    ParameterRunnable afterExecute = new ParameterRunnable() {
                        @Override
                        public void run() {
                            checkGrupoRuntimeBasemaps(map, layout);
                        }
                    };

                    // Created during the click on the main thread, so the Handler uses the main
                    // looper and the toasts show there. Each message must carry a String in obj.
                    Handler mHandlerDwlCubos = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String mString = (String) msg.obj;

                            Toast.makeText(MapCardFragment.this.getContext(), mString, Toast.LENGTH_LONG).show();
                        };
                    };

                    // These dialogs are new for each tap and serve only the cube sync; the file
                    // download uses the fields instead.
                    ProgressDialog downloadProgressDialog = ProgressUtil.downloadProgressDialog(MapCardFragment.this.getContext());
                    ProgressDialog indeterminateProgressDialog = ProgressUtil.indeterminateUnzipProgressDialog(MapCardFragment.this.getContext());
                    ProgressHandler downloadProgressHandler = new ProgressHandler(downloadProgressDialog);
                    ProgressHandler indeterminateProgressHandler = new ProgressHandler(indeterminateProgressDialog);


                    CuboSync cuboSync = new CuboSync(downloadProgressHandler, indeterminateProgressHandler);
                    cuboSync.setMessageHandler(mHandlerDwlCubos);
                    // setAfterExecute returns the CuboSync itself, so the callback is registered
                    // before getCubosForMap starts the fetch.
                    cuboSync.setAfterExecute(afterExecute).getCubosForMap(map);
                }
            };

            View.OnClickListener onMapClickToOpen = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRuntimeMap(map);
                }
            };

            // Se já tiver feito download
            if (Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(map)) {
                downloadButton.setVisibility(View.GONE);
                downloadButton.setEnabled(false);
                root.setOnClickListener(onMapClickToOpen);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setEnabled(false);
                root.setOnClickListener(onMapClickToDownload);
            }

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.text_view_anim);
            animation.reset();

            // The carousel scale is applied to both axes through CardLinearLayout.setScaleBoth.
            float scale = getArguments().getFloat(PARAM_MAP_SCALE);
            root.setScaleBoth(scale);
        }
        return view;
    }

    /** Função para obter as URLs dos arquivos a serem baixados
     * @param m - Map
     * @return Urls
     */
    private ArrayList<MapForDownload> getDownloadUrls(Map m) {
        int i = m.getBasemaps().size() + 1;
        // Basemaps come first in list order and the runtime map is always last, and the unzip step
        // in doDownload relies on that order. Example: basemaps [A, B, C] with B stored and
        // current give [A, C, runtime], and B takes its unzip path from the database instead.
        ArrayList<MapForDownload> mapsForDownload = new ArrayList<>();
        for (Basemap bm : m.getBasemaps()) {
            // A stored basemap is skipped only while it is current; a missing or out-of-date
            // basemap is queued for download.
            if (Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapExists(bm)) {
                // Se o basemap estiver desatualizado, irá baixar.
                if(!Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(bm)){
                    bm.setPathUnZip(Database.TABLE_GIS_BASEMAP_OFFLINE.getUnzipPath(bm.getCdBasemap()));
                    continue;
                }
            }

            MapForDownload mfd = new MapForDownload();
            // The basemap code goes in as a string, and the success callback turns it back into an
            // int with Integer.parseInt to find the basemap.
            mfd.pk = "" + bm.getCdBasemap();
            mfd.url = bm.getUrlZip();
            mfd.tipoMapa = MapForDownload.tipo.basemap;

            mapsForDownload.add(mfd);

        }
        MapForDownload mfd = new MapForDownload();
        mfd.pk = m.getCdMapaRuntime();
        mfd.url = m.getDownloadPath();
        mfd.tipoMapa = MapForDownload.tipo.runtime;

        mapsForDownload.add(mfd);

        return mapsForDownload;
    }

    /**
     * Linear search by basemap code. It returns the index of the first match, or -1 when the code
     * is not in the list.
     */
    private int getBasemapPosition(List<Basemap> arrBasemaps, int cdBasemap) {
        int i = 0;
        for(Basemap b : arrBasemaps ) {
            if(b.getCdBasemap() == cdBasemap)
                return i;
            i++;
        }

        return -1;
    }

    /**
     * Função que consulta no webservice o grupo de basemaps do runtime.
     * Os basemaps do mapa são filtrados pelo grupo retornado e o download é iniciado.
     *
     * @param m - Map
     * @param l - LinearLayout
     */
    private void checkGrupoRuntimeBasemaps(Map m, LinearLayout l) {
        // The base URL comes from the API preferences, and the runtime code is appended directly
        // to it.
        String urlGrupoBasemap = PreferenceManager.getInstance().getApiPreferences("UrlCheckBasemapsGroup");
        try {
            // The success runnable receives the response body in getValores().get(0) and the fail
            // runnable receives the exception there. Both then hand off to doDownload through
            // runOnUiThread, because doDownload touches views and creates Handlers.
            RestConnectionManager.GETasync(urlGrupoBasemap + m.getCdMapaRuntime(), new ParameterRunnable() {
                @Override
                public void run() {
                    try {
                        // Keeps only the map's basemaps whose code appears as CD_BASEMAP_OFFLINE,
                        // in JSON order, each added once. Example: codes [5, 7, 9] and a response
                        // listing 9 then 5 give [9, 5], and 7 is dropped.
                        JSONArray jsonBasemaps = new JSONArray(getValores().get(0).toString());
                        List<Basemap> filterBasemaps = new LinkedList<>();

                        if(jsonBasemaps != null) {
                            for (int i = 0; i < jsonBasemaps.length(); i++) {
                                for (Basemap bm : m.getBasemaps()) {
                                    if (((JSONObject) jsonBasemaps.get(i)).getInt("CD_BASEMAP_OFFLINE") == bm.getCdBasemap()) {
                                        if (!filterBasemaps.contains(bm)) {
                                            filterBasemaps.add(bm);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // From here on, getDownloadUrls and the database inserts see only this
                        // filtered list.
                        m.setBasemaps(filterBasemaps);
                    } catch (Exception e) {
                        // A body that is not the expected array counts as a failed query: only the
                        // runtime map is downloaded, as in the fail callback below.
                        ExceptionManager.manageException(MapCardFragment.class.getName(), "checkGrupoRuntimeBasemaps", e);
                        m.setBasemaps(new LinkedList<Basemap>());
                    }

                    ((Activity)MapCardFragment.this.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapCardFragment.this.doDownload(m, l);
                        }
                    });
                }
            }, new ParameterRunnable() {
                @Override
                public void run() {
                    // A FileNotFoundException keeps the map's full basemap list. Any other failure
                    // clears it, so only the runtime map is downloaded.
                    if(!(getValores().get(0) instanceof FileNotFoundException)) {
                        m.setBasemaps(new LinkedList<Basemap>());
                    }

                    ((Activity)MapCardFragment.this.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapCardFragment.this.doDownload(m, l);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // When starting the request throws, the basemaps are cleared but doDownload is never
            // called, so nothing is downloaded.
            m.setBasemaps(new LinkedList<Basemap>());
            ExceptionManager.manageException(getClass().getName(), "checkGrupoRuntimeBasemaps", e);
        }
    }

    /** Função que executa o download para o map
     * @param m - Map
     * @param linearLayout - LinearLayout
     */
    private void doDownload(Map m, LinearLayout linearLayout) {
        // URLs are copied in list order, so downloaded file i matches arrDl.get(i).
        ArrayList<MapForDownload> arrDl = getDownloadUrls(m);
        String[] urlsToDl = new String[arrDl.size()];
        // Looked up in the card passed along the chain and captured by callbacks that run after
        // this method returns.
        final ImageView downloadButton = linearLayout.findViewById(R.id.map_download_icon_downloaded);
        final CardLinearLayout root = linearLayout.findViewById(R.id.root);


        int i = 0;
        for (MapForDownload mfd : arrDl) {
            urlsToDl[i] = mfd.url;
            i++;
        }

        // Download progress goes to the shared dialog field created in onCreateView.
        Handler handlerProgress = new ProgressHandler(downloadProgress);

        // Errors are shown as an indefinite snackbar anchored on the card's icon; its action only
        // dismisses it.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mString = (String) msg.obj;

                Snackbar.make(downloadButton, mString, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.label_entendi, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // nada
                            }
                        }).show();
            };
        };

        // getValores().get(0) holds the downloaded files, expected in the same order as urlsToDl.
        ParameterRunnable successCallback = new ParameterRunnable() {

            public void run() {
                Log.d("VIVZ", "successCallback");
                final ArrayList valores = getValores();
                new AsyncTask<Void, Integer, Void>(){
                    // Set in doInBackground and read in onPostExecute to report a runtime archive
                    // with no data folder.
                    boolean semDados = false;

                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        ArrayList<File> listaArquivos = ((ArrayList<File>)valores.get(0));

                        // Os primeiros arquivos são os basemaps; o último é o mapa runtime
                        for (int i = 0; i < listaArquivos.size() - 1 ; i++) {
                            String zipPath = listaArquivos.get(i).getAbsolutePath();
                            String unPathFolder = FileManager.unZip(zipPath);
                            File basemapFolder = new File(unPathFolder);
                            try {
                                File file = basemapFolder.listFiles()[0];
                                if(file.getAbsolutePath().toLowerCase().endsWith(".tpk")) {
                                    unPathFolder = file.getAbsolutePath();
                                }
                            } catch (Exception e) {}

                            // Index i of the file list and of arrDl refer to the same basemap, and
                            // the pk code then finds that basemap in the map's list.
                            m.getBasemaps().get(getBasemapPosition(m.getBasemaps(), Integer.parseInt(arrDl.get(i).pk))).setPathUnZip(unPathFolder);
                        }

                        // The last file is the runtime map, and its unzip path is stored on the
                        // map.
                        String zipPath = listaArquivos.get(listaArquivos.size() - 1).getAbsolutePath();
                        String unzipPath = FileManager.unZip(zipPath); //Unzip
                        m.setUnZipPath(unzipPath);

                        File f = new File(unzipPath + "/data");

                        // listFiles returns null when the data folder is missing or not a
                        // directory; that ends the work and marks it as failed.
                        File[] file = f.listFiles();
                        if (file == null) {
                            semDados = true;
                            return null;
                        }
                        Log.d("Files", "Size: "+ file.length);
                        for (int i=0; i < file.length; i++) {
                            Log.d("Files", "FileName:" + file[i].getName());
                            // Takes a file whose name contains .geodatabase but skips the -wal and
                            // -shm SQLite side files. If several match, the last one listed wins.
                            if (!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm")) {
                                if (file[i].getName().contains(".geodatabase")) {
                                    m.setGeoDatabaseName(file[i].getName());
                                }
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result){
                        // Runs on the main thread. It saves the user relation, the runtime map,
                        // then each basemap and its relation in that order, and any insert
                        // returning false stops the rest with the generic download error.
                        try {
                            if (semDados) {
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            }
                            if (!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(m.getCdMapaRuntime()))
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                            if(!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(m))
                                throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));

                            // This list holds the reused basemaps that skipped download as well as
                            // the new ones, so all of them are inserted and related.
                            for (Basemap bm : m.getBasemaps()) {
                                if (Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(bm)) {
                                    if (Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(
                                            m.getCdMapaRuntime(), bm.getCdBasemap())) {
                                    } else {
                                        throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                    }
                                } else {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                            }

                            Snackbar.make(downloadButton, getString(R.string.sucesso_download_mapa), Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.action_map_open), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openRuntimeMap(m);
                                        }
                                    }).show();

                            // A failure while logging the action is reported but does not undo the
                            // successful download.
                            try {
                                LogAcoes.registerDownloadMapaRuntime(m.getCdMapaRuntime());
                            } catch (Exception ex) {
                                ExceptionManager.manageException("MapCardFragment", "registerDownloadMapaRuntime", ex);
                            }


                            // define o botão de download como não visível e remove a propriedade de clicar para download
                            downloadButton.setVisibility(View.GONE);
                            downloadButton.setEnabled(false);

                            // abrir o mapa
                            View.OnClickListener onMapClickToOpen = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openRuntimeMap(m);
                                }
                            };

                            root.setOnClickListener(onMapClickToOpen);


                            unzipProgress.dismiss();

                        } catch (Exception e) {
                            // The unzip dialog is dismissed on both paths, and the error message
                            // reaches the user through mHandler's snackbar.
                            unzipProgress.dismiss();
                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            mHandler.sendMessage(msg);

                            ExceptionManager.manageException(getClass().getName(), "doDownload", e);
                        }
                    }
                }.execute();
                return;
            }
        };

        // Download failure: the exception in getValores().get(0) is shown through its localized
        // message. The unzip dialog was never shown on this path, so nothing is dismissed.
        ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback");
                Exception e = (Exception) getValores().get(0);
                Message msg = new Message();
                msg.obj = e.getLocalizedMessage();
                mHandler.sendMessage(msg);

                ExceptionManager.manageException(getClass().getName(), "doDownload", e);
            }
        };

        DownloadManager dm = new DownloadManager();

        // Progress goes to the field dialog, and the two callbacks receive the outcome for the
        // URLs in arrDl order.
        dm.setHandler(handlerProgress)
                .failCallback(failCallback)
                .successCallback(successCallback)
                .execute(urlsToDl);
    }
    private void openRuntimeMap(Map map) {
        // The map is reloaded from the database by runtime code, so only a stored map opens. A
        // null result shows an error dialog instead of starting MapActivity.
        GISagriMap giSagriMap = Database.TABLE_GIS_MAPA_RUNTIME.getMapByID(map.getCdMapaRuntime(), GISagriMap.MapType.MAPA);
        if (giSagriMap != null) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            Bundle b = new Bundle();
            b.putSerializable(MapActivity.PARAM_MAP, giSagriMap);
            intent.putExtras(b);
            startActivity(intent);
        } else {
            DialogUtils.showErrorDialog(getContext(), getString(R.string.download_mapa_title), getString(R.string.download_mapa_abrir_mapa_erro));
        }
    }
}
