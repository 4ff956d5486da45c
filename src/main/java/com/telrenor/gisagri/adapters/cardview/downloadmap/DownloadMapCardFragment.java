/*
 * Shows one downloadable map as a scaled card and runs a dialog that fetches the map's download
 * info, checks free space, then downloads the map file and its dependencies one at a time. A card
 * click first checks connectivity, then opens a dialog whose buttons stay disabled until a
 * background request returns the map info. The parsed info decides between linking a map that
 * needs no download to the user and enqueuing downloads through the system DownloadManager. Each
 * enqueued file is logged in the database and handed to a shared receiver whose callbacks drive
 * the progress bar, store finished files and chain the next download. The dialog view fields,
 * idDownload and the auto-download timer are state shared by the dialog, those callbacks and the
 * cancel path, so the dialog must be built before any download method runs.
 */
package com.telrenor.gisagri.adapters.cardview.downloadmap;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.DTO.MapDependencyDTO;
import com.telrenor.gisagri.DTO.MapDownloadDTO;
import com.telrenor.gisagri.DTO.MapDownloadInfoDTO;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Cubo;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileInfo;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.services.DownloadManagerReceiver;
import com.telrenor.gisagri.services.IDownloadManagerListener;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.FileSizeUtils;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.LogAcoes;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each instance holds the views of one download dialog at a time; opening the dialog again
 * reassigns the shared view fields to the new dialog.
 */
public class DownloadMapCardFragment extends Fragment {

    CardLinearLayout cardMapDownload;
    ImageView downloadButton;
    TextView downloadDescription;
    TextView tvInfoSizeValor;
    TextView tvInfoSizeTitle;
    ProgressBar progressBar;
    /**
     * Current download dialog; the download callbacks, the cancel path and the finish path all
     * reach its buttons through this field.
     */
    AlertDialog downloadMapDialog;
    RelativeLayout lyDownload;
    View vwDialogDownloadMap;
    ImageView imgClose;

    private DownloadManager downloadManager;
    /**
     * DownloadManager id of the file now in flight, or -1 when nothing is in flight.
     * cancelDownload uses this sentinel to choose between asking for confirmation and just
     * closing. It is reset when the map info arrives and when the tracked file finishes.
     */
    private long idDownload = -1;

    /**
     * Card click handlers; setCardButtonAndClick swaps between them depending on whether the map
     * is already recorded as downloaded.
     */
    View.OnClickListener onMapClickToDownload;
    View.OnClickListener onMapClickToOpen;

    /**
     * Argument keys for the bundle built in newInstance and read back in onCreateView.
     */
    public static String PARAM_MAP_POS = "pos";
    public static String PARAM_MAP = "map";
    public static String PARAM_MAP_SCALE = "scale";

    /**
     * When true, the dialog starts the download by itself TIME_TO_AUTO_DOWNLOAD milliseconds after
     * the size is shown, unless the user closes, cancels or starts it first.
     */
    private static boolean ENABLE_AUTO_DOWNLOAD = true;
    private static int TIME_TO_AUTO_DOWNLOAD = 5000;

    /**
     * Pending auto-download task and the handler it was posted to. Both stay null until
     * setTimerToDownload runs, which is why every removal checks them first.
     */
    Runnable runnableTimerToDownload;
    Handler handlerTimerToDownload;

    /**
     * Packs the position, the scale and the serializable map into the arguments bundle.
     * Fragment.instantiate creates the fragment through its no-argument constructor and attaches
     * the bundle, so these values survive the framework recreating the fragment.
     */
    public static Fragment newInstance(Context context, int pos, MapDownloadDTO map, float scale) {
        Bundle args = new Bundle();
        args.putInt(PARAM_MAP_POS, pos);
        args.putFloat(PARAM_MAP_SCALE, scale);
        args.putSerializable(PARAM_MAP, map);
        return Fragment.instantiate(context, DownloadMapCardFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view;
        // Without a parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        } else {
            // Inflated without attaching, because the framework adds the returned view to the
            // container itself.
            view = (LinearLayout) inflater.inflate(R.layout.adapter_item_download_map_card, container, false);

            cardMapDownload = view.findViewById(R.id.map_download_card);

            // The map given to newInstance; both click handlers close over it.
            final MapDownloadDTO map = (MapDownloadDTO) getArguments().getSerializable(PARAM_MAP);

            TextView mapTitle = view.findViewById(R.id.map_download_txt_title);
            mapTitle.setText(map.getName());

            TextView mapDescription = view.findViewById(R.id.map_download_txt_description);
            mapDescription.setText(map.getDescription());

            downloadButton = view.findViewById(R.id.map_download_icon_downloaded);

            // Downloading needs the network. With no connectivity, or with offline mode on, only a
            // snackbar is shown and no dialog opens.
            onMapClickToDownload = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectivityChangeReceiver connectivityChangeReceiver = new ConnectivityChangeReceiver();
                    if (!connectivityChangeReceiver.getConnectivityStatus(v.getContext()) || PreferenceManager.isOfflineMode()) {
                        Snackbar.make(v, getString(R.string.txt_tit_dlg_nconn), Snackbar.LENGTH_LONG).show();
                    } else {
                        showMapDownloadDetails(map);
                    }
                }
            };

            onMapClickToOpen = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRuntimeMap(map.getId());
                }
            };

            // Must run after both handlers exist, because it installs one of them on the card.
            setCardButtonAndClick(map.getId());

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.text_view_anim);
            animation.reset();

            // Scale from newInstance, passed to the card's setScaleBoth.
            float scale = getArguments().getFloat(PARAM_MAP_SCALE);

            cardMapDownload.setScaleBoth(scale);

            return view;
        }
    }

    /**
     * Chooses the card state from the runtime map table. A recorded map hides the download icon
     * and opens on click; otherwise the icon is shown and a click opens the download dialog. The
     * icon is disabled in both cases, so only the card itself takes clicks. It is called again
     * after a cancel or a download error, when the table may have changed.
     */
    private void setCardButtonAndClick(String id) {
        if (Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(id)) {
            downloadButton.setVisibility(View.GONE);
            downloadButton.setEnabled(false);
            cardMapDownload.setOnClickListener(onMapClickToOpen);

        } else {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);
            cardMapDownload.setOnClickListener(onMapClickToDownload);
        }
    }

    /**
     * Builds and shows the dialog in its loading state, then asks the server for the map info on a
     * worker thread. The success callback runs on the UI thread and parses the JSON into
     * MapDownloadInfoDTO. It then shows a not-enough-space message, offers to link a map that
     * needs no download, or shows the size and arms the buttons and the auto-download timer.
     */
    private void showMapDownloadDetails(final MapDownloadDTO downloadMap) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        vwDialogDownloadMap = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_map, null);

        alertDialog.setView(vwDialogDownloadMap);

        final RelativeLayout lyLoading = vwDialogDownloadMap.findViewById(R.id.ly_info_loading);
        final RelativeLayout lyContent = vwDialogDownloadMap.findViewById(R.id.ly_info_content);
        final RelativeLayout lyMessage = vwDialogDownloadMap.findViewById(R.id.ly_msg_info);
        lyDownload = vwDialogDownloadMap.findViewById(R.id.ly_downloading);
        downloadDescription = vwDialogDownloadMap.findViewById(R.id.downloading_message);
        tvInfoSizeValor = vwDialogDownloadMap.findViewById(R.id.ly_info_size_vlr);
        tvInfoSizeTitle = vwDialogDownloadMap.findViewById(R.id.ly_info_size_tit);
        progressBar = vwDialogDownloadMap.findViewById(R.id.download_map_progress);
        // The bar starts green. The error paths recolor it red, and startDownloadMap sets it green
        // again on a retry.
        progressBar.getProgressDrawable().setColorFilter(ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), PorterDuff.Mode.SRC_IN);
        TextView mapNameTxt = vwDialogDownloadMap.findViewById(R.id.dlg_txt_map_name);
        mapNameTxt.setText(downloadMap.getName());
        TextView mapDescriptionTxt = vwDialogDownloadMap.findViewById(R.id.dlg_txt_map_description);
        mapDescriptionTxt.setText(downloadMap.getDescription());

        ImageView imgInfoView = vwDialogDownloadMap.findViewById(R.id.img_msg_info);
        int color = ResourcesUtil.getColorFromResources(getActivity(), R.color.yellow_alert);
        imgInfoView.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        imgClose = vwDialogDownloadMap.findViewById(R.id.img_close_map_download);
        imgClose.getDrawable().setColorFilter(new PorterDuffColorFilter(ResourcesUtil.getColorFromResources(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP));


        // Only the loading panel is visible at first; the other panels are revealed once the info
        // arrives.
        lyLoading.setVisibility(View.VISIBLE);
        final TextView txtLoadingMessage = vwDialogDownloadMap.findViewById(R.id.loading_message);
        txtLoadingMessage.setText(getString(R.string.download_mapa_buscando_dependencias_mapa));

        // The listener is empty because the real handler is set on the Button later with
        // setOnClickListener. That replaces the dialog's own handler, so a click on it no longer
        // dismisses the dialog.
        alertDialog.setPositiveButton(getString(R.string.label_download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // This button keeps the dialog's default behavior, so a click closes the dialog unless a
        // listener is later set on the Button itself, as in the download branch.
        alertDialog.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        // Back press and outside touch do nothing; the close icon and the buttons are the only
        // ways out.
        alertDialog.setCancelable(false);

        downloadMapDialog = alertDialog.create();

        // Closing also drops a pending auto-download, which would otherwise call startDownloadMap
        // for a dialog no longer shown.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ENABLE_AUTO_DOWNLOAD) {
                    if (handlerTimerToDownload != null && runnableTimerToDownload != null) {
                        handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
                    }
                }
                downloadMapDialog.dismiss();
            }
        });

        downloadMapDialog.show();

        // The buttons exist only after show(), so they are disabled right after it. They stay
        // disabled until the map info has been processed.
        downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        downloadMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

        // Kept in a field for startDownloadMap and downloadDependences, which enqueue the files.
        downloadManager = (DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // The request starts off the UI thread, and both listeners switch back with runOnUiThread
        // before touching views.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                GisagriMobile gisagriMobile = new GisagriMobile();

                gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                    @Override
                    public void onSuccess(final Object response, int statusCode) {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    java.lang.reflect.Type type = new TypeToken<MapDownloadInfoDTO>() {
                                    }.getType();

                                    Gson gsonAdn = new GsonBuilder()
                                            .registerTypeAdapter(Date.class, new DateDeserializer())
                                            .create();

                                    // Dates in the response are parsed by the DateDeserializer
                                    // registered on this Gson instance.
                                    final MapDownloadInfoDTO mapDownloadInfo = gsonAdn.fromJson(response.toString(), type);

                                    txtLoadingMessage.setText(getString(R.string.download_mapa_calculando_tamanho));

                                    // No file is downloading yet, so cancel only closes the dialog
                                    // until startDownloadMap enqueues one.
                                    idDownload = -1;
                                    // Total still to fetch: the map size unless the map is already
                                    // downloaded and current, plus the size of each stale
                                    // dependency. For example a map of 10,000,000 with
                                    // dependencies of 2,000,000 (stale) and 1,000,000 (current)
                                    // gives 12,000,000, and only the stale one counts toward the
                                    // dependency label.
                                    int size = mapDownloadInfo.isDownloadedAndUpdated() ? 0 : mapDownloadInfo.getMapSize();

                                    final List<MapDependencyDTO> dependenceToDownload = new LinkedList<>();

                                    // A null dependency list counts as no dependencies.
                                    if (mapDownloadInfo.getDependencies() != null) {
                                        for (MapDependencyDTO dependence : mapDownloadInfo.getDependencies()) {

                                            if (!dependence.isDownloadedAndUpdated()) {
                                                dependenceToDownload.add(dependence);
                                                size += dependence.getSize();
                                            }
                                        }
                                    }

                                    long bytesAvailable = FileManager.getFreeSpace();

                                    // When free space is below the total, the dialog shows the
                                    // needed size and stops here with both buttons still disabled,
                                    // leaving only the close icon.
                                    if (bytesAvailable < size) {
                                        lyLoading.setVisibility(View.GONE);
                                        lyMessage.setVisibility(View.VISIBLE);
                                        String info = String.format(getString(R.string.download_mapa_sem_espaco), String.valueOf(FileSizeUtils.readableFileSize(size)));
                                        TextView txtMsgInfo = vwDialogDownloadMap.findViewById(R.id.txt_msg_info);
                                        txtMsgInfo.setText(info);
                                        return;
                                    } else {
                                        lyLoading.setVisibility(View.GONE);
                                        lyContent.setVisibility(View.VISIBLE);

                                        final Button downloaMapdButton = downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        final Button cancelButton = downloadMapDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                                        TextView tvDependencia = vwDialogDownloadMap.findViewById(R.id.ly_info_dep_vlr);

                                        downloaMapdButton.setEnabled(true);
                                        cancelButton.setEnabled(true);
                                        cancelButton.setText(getString(R.string.label_cancel));

                                        // Zero means nothing needs downloading, so the dialog only
                                        // offers to link the map to the user. The cancel button
                                        // keeps its default dismiss in this branch.
                                        if (size == 0) {
                                            tvInfoSizeTitle.setText(getString(R.string.download_mapa_relacionar_mapa));
                                            tvInfoSizeValor.setVisibility(View.GONE);
                                            tvDependencia.setVisibility(View.GONE);
                                            downloaMapdButton.setText(getString(R.string.label_sim));
                                            downloaMapdButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    bindMapToUser(mapDownloadInfo);
                                                }
                                            });
                                        } else {
                                            tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(size));

                                            String dependenciesMessage;
                                            // An empty list shows the no-dependencies text;
                                            // otherwise the count of stale dependencies fills the
                                            // format string.
                                            if (dependenceToDownload.size() == 0) {
                                                dependenciesMessage = getString(R.string.download_mapa_nenhuma_dependencia);
                                            } else {
                                                dependenciesMessage = String.format(getString(R.string.download_mapa_dependencias), String.valueOf(dependenceToDownload.size()));
                                            }

                                            tvDependencia.setText(dependenciesMessage);

                                            downloaMapdButton.setText(getString(R.string.label_download));
                                            // Disabling the button stops a second click from
                                            // enqueuing the map twice. The close icon is hidden
                                            // while the download runs, so cancel, which asks for
                                            // confirmation, is the exit. After an error this same
                                            // listener serves as the retry.
                                            downloaMapdButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    downloaMapdButton.setEnabled(false);
                                                    downloaMapdButton.setText(getString(R.string.label_downloading));
                                                    imgClose.setVisibility(View.GONE);
                                                    startDownloadMap(mapDownloadInfo);

                                                }
                                            });

                                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    cancelDownload(mapDownloadInfo);
                                                }
                                            });

                                            // The timer is armed only in the download branch, so
                                            // the link-only case never starts by itself.
                                            setTimerToDownload(mapDownloadInfo);
                                        }
                                    }
                                } catch (Exception e) {
                                    ExceptionManager.manageException(this.getClass().getName(), "onViewCreated -> Thread (run)", e);
                                    downloadMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                                    DialogUtils.showErrorDialog(getContext(), getString(R.string.download_mapa_title), getString(R.string.download_mapa_busca_mapa_erro));
                                }
                            }
                        });

                    }
                });

                // A failed request shows only an error dialog. The download dialog stays loading
                // with its buttons disabled until the close icon is used.
                gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                    @Override
                    public void onFail(final String response, int statusCode) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showErrorDialog(getContext(), getString(R.string.download_mapa_title), getString(R.string.download_mapa_busca_mapa_erro));
                            }
                        });

                        ExceptionManager.manageException(DownloadMapCardFragment.class.getName(), "gisagriMobile.downloadMapInfo", response);
                    }
                });

                // Issued after both listeners are set, so either result finds a handler.
                gisagriMobile.downloadMapInfo(downloadMap.getId());
            }
        });
        thread.start();
    }

    /**
     * Links a map that needs no download to the current user. onPreExecute turns the dialog into a
     * busy state on the UI thread, and doInBackground writes the user row. onPostExecute then
     * finishes as after a download or shows a bind error; the positive button still carries this
     * method's listener, so it becomes the retry.
     */
    private void bindMapToUser(final MapDownloadInfoDTO mapDownloadInfo) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.download_mapa_relacionando_mapa));
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                downloadMapDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                downloadDescription.setText(mapDownloadInfo.getName());
                imgClose.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
                progressBar.getProgressDrawable().setColorFilter(ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), PorterDuff.Mode.SRC_IN);
                lyDownload.setVisibility(View.VISIBLE);
                tvInfoSizeTitle.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    // Any database exception is logged and reported as false instead of being
                    // thrown.
                    Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.insertUpdateDownRuntimeUsuario(mapDownloadInfo.getId());
                } catch (Exception ex) {
                    ExceptionManager.manageException(this.getClass().getName(), "bindMapToUser", ex);
                    return false;

                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    finishDownload(mapDownloadInfo);
                } else {
                    setBindError(mapDownloadInfo);
                }

            }
        }.execute();
    }

    /**
     * Posts startDownloadMap after the delay. new Handler() binds to the calling thread's looper,
     * which is the UI thread because this is called inside runOnUiThread, so the task runs on the
     * UI thread. Each call replaces the stored handler and runnable.
     */
    private void setTimerToDownload(final MapDownloadInfoDTO mapDownloadInfo) {
        if (ENABLE_AUTO_DOWNLOAD) {
            handlerTimerToDownload = new Handler();
            runnableTimerToDownload = new Runnable() {
                public void run() {
                    // Disables the download button as a manual start would; the close icon is
                    // hidden once the download has been started.
                    downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    startDownloadMap(mapDownloadInfo);
                    imgClose.setVisibility(View.GONE);
                }
            };
            handlerTimerToDownload.postDelayed(runnableTimerToDownload, TIME_TO_AUTO_DOWNLOAD);
        }
    }

    /**
     * With a file in flight the user must confirm. Yes stops the timer, cancels through the shared
     * receiver, closes both dialogs and refreshes the card, which may switch to opening the map if
     * the map was stored before a dependency was cancelled. With nothing in flight the dialog just
     * closes and any pending auto-download is dropped.
     */
    private void cancelDownload(final MapDownloadInfoDTO map) {
        if (idDownload > -1) {
            DialogInterface.OnClickListener simOnClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (ENABLE_AUTO_DOWNLOAD) {
                        if (handlerTimerToDownload != null && runnableTimerToDownload != null) {
                            handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
                        }
                    }

                    DownloadManagerReceiver.getInstance(getContext()).cancelDownload(idDownload);

                    dialog.dismiss();
                    downloadMapDialog.dismiss();

                    setCardButtonAndClick(map.getId());
                }
            };

            DialogInterface.OnClickListener naoOnClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            DialogUtils.showConfirmDialog(getContext(),
                    map.getName(),
                    getString(R.string.download_mapa_cancelar_download),
                    getString(R.string.label_sim), simOnClick,
                    getString(R.string.label_nao), naoOnClick);
        } else {
            downloadMapDialog.dismiss();

            if (ENABLE_AUTO_DOWNLOAD) {
                if (handlerTimerToDownload != null && runnableTimerToDownload != null) {
                    handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
                }
            }
        }
    }

    /**
     * Reached from the download button, the timer or a retry, so the timer is cancelled first. The
     * download callbacks below compare getIdArquivo with the map id and ignore reports about other
     * files.
     */
    private void startDownloadMap(final MapDownloadInfoDTO map) {
        if (ENABLE_AUTO_DOWNLOAD) {
            if (handlerTimerToDownload != null && runnableTimerToDownload != null) {
                handlerTimerToDownload.removeCallbacks(runnableTimerToDownload);
            }
        }

        lyDownload.setVisibility(View.VISIBLE);

        progressBar.getProgressDrawable().setColorFilter(
                ResourcesUtil.getColorFromResources(getActivity(), R.color.green_success), android.graphics.PorterDuff.Mode.SRC_IN);

        downloadDescription.setText(map.getName());

        tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(map.getMapSize()));
        tvInfoSizeTitle.setText(getString(R.string.download_mapa_tamanho_arquivo));

        // A map already in the runtime table goes straight to its dependencies, so a retry after a
        // dependency failure resumes there instead of fetching the map again.
        if (Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(map.getId())) {
            downloadDependences(map);
        } else {

            // The map file is saved as "<id>.json" under the download folder, with the stored
            // refresh token sent in a Token header.
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(map.getUrl()));

            request.setTitle(getString(R.string.download_mapa_baixando) + " " + map.getName());
            request.setDescription(map.getDescription());
            request.setVisibleInDownloadsUi(true);
            request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(map.getId() + ".json")));
            request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

            // Stored so that cancel can reach this download and the finish callback can clear it.
            idDownload = downloadManager.enqueue(request);

            // The log row and File row are written before the receiver is given the log, because
            // updateTable later looks up the File row through it.
            FileLog fileLog = insertFileLog(idDownload, map);

            DownloadManagerReceiver.getInstance(getContext()).setOnDownloadManagerListener(fileLog, new IDownloadManagerListener() {

                @Override
                public void onDownloadStarted(FileLog file) {
                    if (file.getIdArquivo().equals(map.getId())) {
                        progressBar.setIndeterminate(false);
                        Log.i("DownloadMap", "Download Started");
                    }
                }

                @Override
                public void onDownloadProgress(FileLog file, double downloaded) {
                    if (file.getIdArquivo().equals(map.getId())) {

                        // Percentage of the map size; for example 2,500,000 downloaded of
                        // 10,000,000 gives round(25.0) = 25.
                        progressBar.setProgress((int) Math.round((downloaded * 100) / map.getMapSize()));
                        Log.i("DownloadMap", "Download progress: " + progressBar.getProgress());
                    }
                }

                @Override
                public void onDownloadBeginSave(FileLog file) {
                    if (file.getIdArquivo().equals(map.getId())) {
                        showSavingFileMessage(map.getName(), 0);
                        Log.i("DownloadMap", "Saving file ");
                    }
                }

                @Override
                public void onDownloadSaveProgress(FileLog file, int unziped) {
                    if (file.getIdArquivo().equals(map.getId())) {
                        showSavingFileMessage(map.getName(), unziped);
                        Log.i("DownloadMap", "Saving progress: " + unziped);
                    }
                }

                @Override
                public void onDownloadFinished(FileLog file, boolean success) {
                    if (file.getIdArquivo().equals(map.getId())) {
                        // The file is no longer in flight, so a later cancel just closes the
                        // dialog.
                        idDownload = -1;

                        // The map is stored only when the download succeeded and the table updates
                        // returned true. Then the action is logged and the dependency chain
                        // begins; otherwise the dialog switches to its error state.
                        if (success && updateTable(file, map)) {
                            LogAcoes.registerDownloadMapaRuntime(map.getId());
                            downloadDependences(map);
                        } else {
                            setDownloadError(map);
                        }

                        Log.i("DownloadMap", "Download Finished");
                    }
                }
            });
        }
    }

    /**
     * Shows the failure: a full red bar, the error text, the size still outstanding, a retry
     * button that reuses the existing download listener, and the close icon again. Refreshing the
     * card lets it open a map that was stored before a dependency failed.
     */
    private void setDownloadError(final MapDownloadInfoDTO map) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar.getProgressDrawable()
                        .setColorFilter(ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), PorterDuff.Mode.SRC_IN);

                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                downloadDescription.setText(getString(R.string.download_mapa_download_erro));
                // Dependencies already stored have been removed from the list, so only the
                // remaining ones count. The map size counts unless the DTO flags the map as
                // current.
                tvInfoSizeValor.setText(FileSizeUtils.readableFileSize(getTotalSize(map)));
                tvInfoSizeTitle.setText(getString(R.string.download_mapa_tamanho_total));
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.label_retry));
                imgClose.setVisibility(View.VISIBLE);
                setCardButtonAndClick(map.getId());
            }
        });

    }

    /**
     * Same as setDownloadError but for a failed link, and without refreshing the card, because
     * linking does not touch the runtime map table.
     */
    private void setBindError(final MapDownloadInfoDTO map) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar.getProgressDrawable().setColorFilter(
                        ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), PorterDuff.Mode.SRC_IN);

                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                downloadDescription.setText(getString(R.string.download_mapa_falha_relacionar_mapa));
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                downloadMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.label_retry));
                imgClose.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stores the downloaded map. It writes the user relation first, then a runtime map row built
     * from the DTO and from the File row saved for this log. The extent gives the lower-left
     * (xMin, yMin) and upper-right (xMax, yMax) corners. The result is true only when the relation
     * insert and insertMap both return true.
     */
    private boolean updateTable(final FileLog fileLog, final MapDownloadInfoDTO map) {

        boolean success = false;

        if (sucessfulDownloadedMap(map)) {

            if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(map.getId())) {
                final File file = Database.TABLE_FILE.getFile(fileLog);

                final Map runtimeMap = new Map() {{
                    setCdMapaRuntime(map.getId());
                    setName(map.getName());
                    setDescription(map.getDescription());
                    setDataCriacaoArquivo(new Date());
                    setDataDownload(new Date());
                    setDownloadPath(map.getUrl());
                    // The unzip path comes from the File row looked up through the log entry.
                    setUnZipPath(file.getLocalPath());
                    setGeoDatabaseName("");
                    setLlX(map.getExtent().xMin);
                    setLlY(map.getExtent().yMin);
                    setUrX(map.getExtent().xMax);
                    setUrY(map.getExtent().yMax);
                }};

                success = Database.TABLE_GIS_MAPA_RUNTIME.insertMap(runtimeMap);
            }
        }

        return success;
    }

    /**
     * Records a downloaded dependency by its type string. A basemap counts as done when it carries
     * metadata, and a cube needs metadata JSON that yields a Cubo row and its info row. Any other
     * type counts as done. JSON or insert errors are logged and rethrown wrapped, and the caller's
     * catch turns them into the error state.
     */
    private boolean updateTable(final MapDownloadInfoDTO map, final FileLog fileLog, final MapDependencyDTO dependency) throws Exception {

        boolean success = false;

        if (dependency.getType().equals(File.Type.BASEMAP.toString())) {

            if (sucessfulDownloadedBaseMap(dependency)) {

                if (dependency.getMetadata() != null) {
                    success = true;
                }
            }

        } else if (dependency.getType().equals(File.Type.CUBO.toString())) {

            if (sucessfulDownloadeCubo(dependency)) {

                if (dependency.getMetadata() != null) {

                    try {
                        // Metadata read here: an info object with cdRelatorio, dcrCampoCubo,
                        // dcrCampoIdentify and prioridade, plus top-level cdVisao, dcrRelatorio
                        // and dcrNomeFisico. A missing key throws JSONException.
                        JSONObject jsonMetadata = new JSONObject(dependency.getMetadata());

                        Cubo cubo = new Cubo(
                                jsonMetadata.getJSONObject("info").getInt("cdRelatorio"),
                                jsonMetadata.getInt("cdVisao"),
                                jsonMetadata.getString("dcrRelatorio"),
                                jsonMetadata.getString("dcrNomeFisico"));

                        success = Database.TABLE_GIS_CUBO.insertGisCubo(cubo);

                        // The info row is written only after the cube insert succeeds, and its
                        // result becomes the overall result.
                        if (!success) {
                            ExceptionManager.manageException(this.getClass().getName(), "updateTable (cubo)", new Exception("Erro ao inserir cubo."));
                        } else {
                            success = Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(
                                    jsonMetadata.getJSONObject("info").getInt("cdRelatorio"),
                                    jsonMetadata.getJSONObject("info").getString("dcrCampoCubo"),
                                    jsonMetadata.getJSONObject("info").getString("dcrCampoIdentify"),
                                    jsonMetadata.getJSONObject("info").getInt("prioridade"));
                        }
                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getName(), "updateTable (cubo)", e);
                        throw new Exception(e);
                    }
                } else {
                    success = false;
                }

            }

        } else {
            success = true;
        }

        return success;
    }


    private boolean sucessfulDownloadedMap(MapDownloadInfoDTO map) {
        return true;
    }

    private boolean sucessfulDownloadedBaseMap(MapDependencyDTO basemap) {
        return true;
    }

    private boolean sucessfulDownloadeCubo(MapDependencyDTO cubo) {
        return true;
    }

    /**
     * Same sum as the one shown when the dialog opens: the map size unless the map is current,
     * plus each dependency that is still stale.
     */
    private int getTotalSize(MapDownloadInfoDTO mapDownloadInfo) {
        int size = mapDownloadInfo.isDownloadedAndUpdated() ? 0 : mapDownloadInfo.getMapSize();
        if (mapDownloadInfo.getDependencies() != null) {
            for (MapDependencyDTO dependence : mapDownloadInfo.getDependencies()) {
                if (!dependence.isDownloadedAndUpdated()) {
                    size += dependence.getSize();
                }
            }
        }

        return size;
    }

    /**
     * Switches to the unpacking stage, posted to the UI thread. The description names the file,
     * and the reported value goes straight into the bar.
     */
    private void showSavingFileMessage(final String mapName, final int unziped) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                downloadDescription.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo), mapName));
                progressBar.setIndeterminate(false);
                progressBar.setProgress(unziped);
            }
        });
    }

    /**
     * Sets the description, the bar mode and the size label together on the UI thread; used when a
     * dependency download begins.
     */
    private void setDownloadProgress(final String downloadDescriptionText, final boolean indeterminate, final String tvInfoSizeValorText) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                downloadDescription.setText(downloadDescriptionText);
                progressBar.setIndeterminate(indeterminate);
                tvInfoSizeValor.setText(tvInfoSizeValorText);
            }
        });

    }

    /**
     * Downloads dependencies one at a time by recursion over the map DTO's own list. The first
     * entry is dropped at once if it is current; otherwise it is enqueued and removed only after
     * its finish callback stores it, and then the method calls itself again. With no entries left,
     * or a null list, it finishes. For example with [A current, B stale], A is removed, B is
     * enqueued, and B's success empties the list and calls finishDownload.
     */
    private void downloadDependences(final MapDownloadInfoDTO map) {

        if (map.getDependencies() != null && map.getDependencies().size() > 0) {

            final MapDependencyDTO mapDependencyDTO = map.getDependencies().get(0);

            if (mapDependencyDTO.isDownloadedAndUpdated()) {
                map.getDependencies().remove(mapDependencyDTO);
                downloadDependences(map);
            } else {

                // The bar stays indeterminate, with the dependency size shown, until the started
                // callback arrives.
                setDownloadProgress(mapDependencyDTO.getName(), true, FileSizeUtils.readableFileSize(mapDependencyDTO.getSize()));

                // Backslashes in the server URL become forward slashes before parsing.
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mapDependencyDTO.getUrl().replace('\\', '/')));

                request.setTitle(getString(R.string.download_mapa_baixando) + " " + mapDependencyDTO.getId());
                request.setDescription(mapDependencyDTO.getId());
                // Saved as "<id>.json", like the map file.
                request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(mapDependencyDTO.getId() + ".json")));
                request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                idDownload = downloadManager.enqueue(request);

                // The log row carries the dependency id that the callbacks below compare against.
                FileLog fileLog = insertFileLog(idDownload, mapDependencyDTO);

                DownloadManagerReceiver.getInstance(getContext()).setOnDownloadManagerListener(fileLog, new IDownloadManagerListener() {

                    @Override
                    public void onDownloadStarted(FileLog file) {
                        if (file.getIdArquivo().equals(mapDependencyDTO.getId())) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(0);
                            Log.i("DownloadMap", "Download Started");
                        }
                    }

                    @Override
                    public void onDownloadProgress(FileLog file, double downloaded) {
                        if (file.getIdArquivo().equals(mapDependencyDTO.getId())) {

                            // Percentage of this dependency's size; for example 512 of 2048 gives
                            // 25.
                            progressBar.setProgress((int) Math.round((downloaded * 100) / mapDependencyDTO.getSize()));
                            Log.i("DownloadMap", "Download progress: " + progressBar.getProgress());
                        }
                    }

                    @Override
                    public void onDownloadBeginSave(FileLog file) {
                        if (file.getIdArquivo().equals(mapDependencyDTO.getId())) {
                            showSavingFileMessage(mapDependencyDTO.getName(), 0);
                            Log.i("DownloadMap", "Saving file ");
                        }
                    }

                    @Override
                    public void onDownloadSaveProgress(FileLog file, int unziped) {
                        if (file.getIdArquivo().equals(mapDependencyDTO.getId())) {
                            showSavingFileMessage(mapDependencyDTO.getName(), unziped);
                            Log.i("DownloadMap", "Saving progress: " + unziped);
                        }
                    }

                    @Override
                    public void onDownloadFinished(FileLog file, boolean success) {

                        // The try also catches the exception rethrown by updateTable for cube
                        // metadata, so that case shows the error state too.
                        try {
                            if (file.getIdArquivo().equals(mapDependencyDTO.getId())) {
                                idDownload = -1;

                                // A dependency leaves the list only after it is stored, so a retry
                                // starts again at the one that failed.
                                if (success && updateTable(map, file, mapDependencyDTO)) {
                                    map.getDependencies().remove(mapDependencyDTO);
                                    downloadDependences(map);
                                } else {
                                    setDownloadError(map);
                                }

                                Log.i("DownloadMap", "Download Finished");
                            }
                        } catch (Exception e) {
                            setDownloadError(map);
                        }
                    }
                });
            }

        } else {
            finishDownload(map);
        }
    }

    /**
     * Ends the flow after the last dependency or a successful link. The dialog closes, a snackbar
     * offers to open the map if the fragment still has a view, and the card switches to opening
     * the map.
     */
    private void finishDownload(final MapDownloadInfoDTO map) {
        downloadMapDialog.dismiss();

        final View.OnClickListener mapClick = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openRuntimeMap(map.getId());
            }
        };
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.download_mapa_download_completo), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.download_mapa_abrir_mapa), mapClick).show();
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                downloadButton.setVisibility(View.GONE);
                downloadButton.setEnabled(false);
            }
        });

        // Same effect as the open listener chosen by setCardButtonAndClick, installed directly
        // without rereading the table.
        cardMapDownload.setOnClickListener(mapClick);
    }

    /**
     * Returns false when the check throws, because the exception is only logged.
     */
    public boolean dependencyExists(MapDependencyDTO dependence) {
        boolean founded = false;
        try {
            // A dependency exists when the FILE table no longer requires it to be downloaded
            if (!Database.TABLE_FILE.checkDownloadMapDependenceRequired(dependence.getId(), dependence.getType(), dependence.getHash())) {
                founded = true;
            } else {
                founded = false;
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "dependencyExists", ex);
        }

        return founded;
    }

    /**
     * Registers an enqueued map download. It writes a FileLog with ENQUEUED status, the
     * DownloadManager id and type MAPA, then a File row with the size, hash, URL and metadata. The
     * returned log is what the receiver is given to track.
     */
    private FileLog insertFileLog(final long idDownload, final MapDownloadInfoDTO mapDownloadInfoDTO) {

        final FileLog fileLog = new FileLog() {{
            setIdArquivo(mapDownloadInfoDTO.getId());
            setStatus(FileLog.LogStatus.ENQUEUED);
            setIdDownloadManager(idDownload);
            setTipoArquivo(File.Type.MAPA);
            setFiltro(null);
            setUpdateDate(new Date(System.currentTimeMillis()));
        }};

        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);

        final FileInfo fileInfo = new FileInfo() {{
            setSize(mapDownloadInfoDTO.getMapSize());
            setHash(mapDownloadInfoDTO.getHash());
            setDate(new Date());
        }};

        final File file = new File() {{
            setId(mapDownloadInfoDTO.getId());
            setName(mapDownloadInfoDTO.getName());
            setType(File.Type.MAPA);
            setUrl(mapDownloadInfoDTO.getUrl());
            setInfo(fileInfo);
            setFilter(null);
            setMetadata(mapDownloadInfoDTO.getMetadata());
        }};

        Database.TABLE_FILE.insertOrUpdate(file);

        return fileLog;
    }

    /**
     * Same as the map version but for a dependency. The type comes from its type string through
     * File.Type.valueOf, which throws IllegalArgumentException when the string names no constant.
     */
    private FileLog insertFileLog(final long idDownload, final MapDependencyDTO mapDependencyDTO) {

        final FileLog fileLog = new FileLog() {{
            setIdArquivo(mapDependencyDTO.getId());
            setStatus(FileLog.LogStatus.ENQUEUED);
            setTipoArquivo(File.Type.valueOf(mapDependencyDTO.getType()));
            setFiltro(null);
            setIdDownloadManager(idDownload);
            setUpdateDate(new Date(System.currentTimeMillis()));
        }};

        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);

        final FileInfo fileInfo = new FileInfo() {{
            setSize(mapDependencyDTO.getSize());
            setHash(mapDependencyDTO.getHash());
            setDate(new Date());
        }};

        final File file = new File() {{
            setId(mapDependencyDTO.getId());
            setName(mapDependencyDTO.getName());
            setType(File.Type.valueOf(mapDependencyDTO.getType()));
            setUrl(mapDependencyDTO.getUrl());
            setInfo(fileInfo);
            setFilter(null);
            setMetadata(mapDependencyDTO.getMetadata());
        }};

        Database.TABLE_FILE.insertOrUpdate(file);

        return fileLog;
    }

    /**
     * Loads the runtime map by id and opens MapActivity with it as a serializable extra. If the
     * table has no such map, an error dialog is shown instead.
     */
    private void openRuntimeMap(String mapID) {
        GISagriMap map = Database.TABLE_GIS_MAPA_RUNTIME.getMapByID(mapID, GISagriMap.MapType.MAPA);
        if (map != null) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MapActivity.PARAM_MAP, map);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            DialogUtils.showErrorDialog(getContext(), getString(R.string.download_mapa_title), getString(R.string.download_mapa_abrir_mapa_erro));

        }
    }
}
