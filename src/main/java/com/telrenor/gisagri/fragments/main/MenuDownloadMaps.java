/*
 * Lists the maps the user can download and places them on an ArcGIS map. A background thread asks
 * the server for the list, and the parsed result goes both into a swipeable card carousel and onto
 * the map as red points. Panning, zooming or choosing a geocode suggestion rebuilds the carousel
 * with only the maps whose extent centre lies in the visible area. Selecting a card zooms to that
 * map and marks its extent and a pin. Geocode suggestions load from the local database only after
 * the server reply is handled; onStop cancels that load and onStart restarts it.
 */
package com.telrenor.gisagri.fragments.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.DTO.MapDownloadDTO;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.SplashScreenActivity;
import com.telrenor.gisagri.adapters.cardview.downloadmap.DownloadMapCarouselAdapter;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeocodeDAO;
import com.telrenor.gisagri.fragments.main.tabs.IReloadableFragment;
import com.telrenor.gisagri.interfaces.NewDownloadReloadCallback;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment with two entry points: the network reply built in onCreateView, and map gestures wired
 * in prepareMap. The two share mapsToDownload, cardAdapter and the three graphics layers.
 * reloadFragment does nothing, so reloading goes through the host activity's
 * NewDownloadReloadCallback instead.
 */
public class MenuDownloadMaps extends Fragment implements IReloadableFragment {

    /**
     * Only CARD is ever assigned in this class.
     */
    private enum VIEW_MODE {CARD, LIST}

    public ViewPager pager;
    /**
     * Full list from the server, assigned on the UI thread in the success callback. Filtering
     * builds new lists from it rather than changing it.
     */
    List<MapDownloadDTO> mapsToDownload;
    VIEW_MODE viewMode = VIEW_MODE.CARD;

    /**
     * Card, list and offline containers. The fail listener hides the first two and shows the
     * offline one.
     */
    private RelativeLayout layoutCard;
    private RelativeLayout layoutList;
    private RelativeLayout layoutOffline;

    private MapView mapView;
    /**
     * Holds one red circle per downloadable map, added by drawRuntimeMapsPoint.
     */
    private GraphicsLayer pointGraphicsLayer = null;
    /**
     * Holds at most one pin, because drawRuntimeCurrentMapPoint clears it before each add.
     */
    private GraphicsLayer selectedPointGraphicsLayer = null;
    /**
     * Holds at most one extent polygon, because drawRuntimeMapExtent clears it before each add.
     */
    private GraphicsLayer extentGraphicsLayer = null;

    /**
     * Replaced each time the carousel is rebuilt, so it reflects the latest filter, not
     * necessarily the full list.
     */
    public DownloadMapCarouselAdapter cardAdapter;
    private RecyclerView listAdapter;

    public AutoCompleteTextView geocode;
    private ImageView clearGeocodeText;
    /**
     * Kept so onStop can cancel the suggestion load and onStart can tell that it was cancelled.
     */
    AsyncTask loadGeocodeTask;

    private NewDownloadReloadCallback mNewDownloadReloadCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NewDownloadReloadCallback; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mNewDownloadReloadCallback = ((NewDownloadReloadCallback) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        final View view = inflater.inflate(R.layout.fragment_main_download_map, container, false);
        layoutCard = (RelativeLayout) view.findViewById(R.id.ly_download_map_card_view);
        layoutList = (RelativeLayout) view.findViewById(R.id.ly_download_map_list_view);
        layoutOffline = (RelativeLayout) view.findViewById(R.id.ly_download_map_offline);
        pager = (ViewPager) view.findViewById(R.id.maps_pager_download_map);
        geocode = (AutoCompleteTextView) view.findViewById(R.id.txt_down_maps_geocode);
        clearGeocodeText = (ImageView) view.findViewById(R.id.txt_down_maps_geocode_clear);
        mapView = (MapView) view.findViewById(R.id.mapview_download_map);
        // The layers and listeners exist before any data arrives, so the success callback can draw
        // points straight away.
        prepareMap();

        final Context ctx = view.getContext();
        // This dialog stays up until the success, fail or invalid-credentials path dismisses it.
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(ctx, getString(R.string.download_map_search_map_info), true);
        final GisagriMobile gisagriMobile = new GisagriMobile();
        gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener(){
            @Override
            public void onSuccess(final Object response, int index){
                // The fragment may have been detached while the request ran; with no activity
                // there is nothing to update, so the reply is dropped.
                final android.app.Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // UI work is posted with runOnUiThread because the listener may be called on the
                // worker thread that made the request.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The anonymous TypeToken subclass keeps the generic type
                            // List<MapDownloadDTO>, so Gson can build typed elements instead of
                            // maps.
                            final Type token = new TypeToken<List<MapDownloadDTO>>() {
                            }.getType();
                            // Date fields are read through DateDeserializer rather than Gson's
                            // default date parsing.
                            final Gson gsonAdn = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                            mapsToDownload = gsonAdn.fromJson(response.toString(), token);
                            // List.remove(Object) removes the first null element it finds.
                            if (mapsToDownload.contains(null)) {
                                mapsToDownload.remove(null);
                            }
                            // With no maps, the pager is hidden and an alert is shown.
                            // plotRuntimeMaps then finds no adapter on a first load and draws
                            // nothing.
                            if (mapsToDownload.isEmpty()) {
                                pager.setVisibility(View.GONE);
                                DialogUtils.showAlertDialog(getContext(), getString(R.string.download_no_maps_title), getString(R.string.download_no_maps_message));
                            } else {
                                showMapsToDownload();
                            }
                            // Runs after showMapsToDownload, so cardAdapter holds the full list at
                            // this point and every map gets a point.
                            plotRuntimeMaps();
                        } catch (final Exception e2) {
                            ExceptionManager.manageException(getClass().getName(), "onViewCreated -> Thread (run)", e2);
                        } finally {
                            progressDialog.dismiss();
                            loadGeocode();
                        }
                    }
                });
            }
        });
        gisagriMobile.setOnInvalidCredentialsListener(new AbstractGisRestSecurity.InvalidCredentialsListener() {
            @Override
            public void onInvalidCredentials(String msg, int index) {
                // Clears the stored last user, then starts the splash screen with NEW_TASK and
                // CLEAR_TASK, which removes the current task's activities.
                progressDialog.dismiss();
                Intent intent=new Intent(getActivity(),SplashScreenActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PreferenceManager.getInstance().setLastUser("","");
                startActivity(intent);
            }
        });
        gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(String response, int index) {
                final android.app.Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The dialog is dismissed before the UI post, and the layouts are then swapped on
                // the UI thread to show the offline screen.
                progressDialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutCard.setVisibility(View.GONE);
                        layoutList.setVisibility(View.GONE);
                        layoutOffline.setVisibility(View.VISIBLE);

                        Button reloadFragment = (Button) layoutOffline.findViewById(R.id.bt_reload_fragment);
                        // Reload is left to the host activity through the callback; this
                        // fragment's own reloadFragment is empty.
                        reloadFragment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    mNewDownloadReloadCallback.onButtonNewDownloadClicked();
                            }
                        });
                    }
                });
            }
        });
        // listMapsToDownload runs on a plain thread, and its results come back only through the
        // three listeners set above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                gisagriMobile.listMapsToDownload();
            }
        }).start();



        return view;
    }

    /**
     * Método responsável por configurar o map view
     */
    private void prepareMap() {
        // With no MapView in the layout, nothing is set up, and later calls that touch the
        // graphics layers would find them null.
        if (mapView != null) {
            try {
                createTiledLayers();
                createGraphicLayers();
                addMapViewTapListener();
                addMapViewPanZoomListener();
            } catch (final Exception e) {
                ExceptionManager.manageException(getClass().getName(), "prepareMap", e);
            }
        }
    }

    /**
     * Método responsável por gerar as camadas híbridas no map view
     */
    private void createTiledLayers() {
        final String urlMapa = PreferenceManager.getInstance().getUrlPreferences("BasemapMapExtentScreen");
        final String urlMapaLabel = PreferenceManager.getInstance().getUrlPreferences("BasemapLabelMapExtentScreen");
        // Indices 0 and 1 put the labels above the basemap. The graphics layers are added
        // afterwards, so they draw over both.
        mapView.addLayer(new ArcGISTiledMapServiceLayer(urlMapa),0);
        mapView.addLayer(new ArcGISTiledMapServiceLayer(urlMapaLabel),1);
        mapView.setEsriLogoVisible(true);
    }

    /**
     * Criar layers de pontos/polígonos - mapa
     */
    private void createGraphicLayers() {
        // create graphic layers for map extents, map points and the selected map point
        extentGraphicsLayer = new GraphicsLayer();
        // Adding order sets drawing order: points at the bottom, the extent polygon over them, and
        // the selected pin on top.
        pointGraphicsLayer = new GraphicsLayer();
        selectedPointGraphicsLayer = new GraphicsLayer();
        // add graphic layers to the mapview
        mapView.addLayer(pointGraphicsLayer);
        mapView.addLayer(extentGraphicsLayer);
        mapView.addLayer(selectedPointGraphicsLayer);
    }

    /**
     * Método responsável por capturar evento de tap no map view
     */
    private void addMapViewTapListener() {
        // A single tap hides the keyboard and slides the search box in or out.
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onSingleTap(final float x, final float y) {
                final InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

                if (getView() != null) {
                    final LinearLayout search_box = (LinearLayout) getView().findViewById(R.id.download_map_search_box);
                    if (search_box != null) {
                        int newVisibility;
                        // The target visibility is chosen now; a hidden box is made visible first
                        // so its slide runs, and a visible one is hidden in onAnimationEnd.
                        if (search_box.getVisibility() == View.VISIBLE) {
                            newVisibility = View.GONE;
                        } else {
                            newVisibility = View.VISIBLE;
                        }

                        // Y values are fractions of the box's own height: sliding out goes from 0
                        // to -1.0, one full height upward, and sliding in goes from -1.0 to 0.
                        Animation slideAnimation;
                        if (search_box.getVisibility() == View.VISIBLE) {
                            slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        } else {
                            slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                        }
                        final int finalVisibility = newVisibility;
                        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(final Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                search_box.setVisibility(finalVisibility);
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }
                        });
                        // 400 ms is both the slide duration and the delay before a hiding box
                        // becomes GONE.
                        slideAnimation.setDuration(400);
                        search_box.setVisibility(View.VISIBLE);
                        search_box.startAnimation(slideAnimation);
                    }
                }
            }
        });
    }

    /**
     * Método responsável por capturar eventos de zoom e manipular o map view
     */
    private void addMapViewPanZoomListener() {
        // After each zoom gesture the carousel is rebuilt for the new extent.
        mapView.setOnZoomListener(new OnZoomListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void preAction(final float pivotX, final float pivotY, final double factor) {
            }

            @Override
            public void postAction(final float pivotX, final float pivotY, final double factor) {
                getIntersectedMapsWithMapviewExtent();
            }
        });
        mapView.setOnPanListener(new OnPanListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void prePointerUp(final float fromx, final float fromy, final float tox, final float toy) {
            }

            @Override
            public void prePointerMove(final float fromx, final float fromy, final float tox, final float toy) {
            }

            @Override
            public void postPointerUp(final float fromx, final float fromy, final float tox, final float toy) {
            }

            @Override
            public void postPointerMove(final float fromx, final float fromy, final float tox, final float toy) {
                // The filter runs on every pointer move, not only at the end of a pan, so the
                // carousel can be rebuilt many times during one drag.
                getIntersectedMapsWithMapviewExtent();
            }
        });
    }

    /**
     * Método responsável por iniciar recursos da combo de geocoding
     */
    private void loadGeocode() {
        if (geocode != null) {
            // onPreExecute locks the field with a loading hint, doInBackground reads the
            // suggestions off the UI thread, and onPostExecute wires every listener and unlocks
            // the field.
            loadGeocodeTask = new AsyncTask<Void, Void, Void>() {
                // Written in doInBackground and read only in onPostExecute; AsyncTask makes the
                // write visible to the UI thread.
                List<String> geocodeOptionsList;

                @Override
                protected void onPreExecute() {
                    geocode.setEnabled(false);
                    geocode.setHint(R.string.loading_geocode_suggestions);
                }

                @Override
                protected Void doInBackground(final Void... voids) {
                    geocodeOptionsList = Database.TABLE_VW_GIS_GEOCODING.getAllGeocoding();
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                    // Tints the clear icon with the asbestos colour before showing it.
                    final Drawable drawable = clearGeocodeText.getDrawable();
                    ColorUtils.colorizeDrawable(drawable, ResourcesUtil.getColorFromResources(R.color.asbestos));
                    clearGeocodeText.setImageDrawable(drawable);
                    clearGeocodeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            geocode.setText("");
                        }
                    });
                    // The suggestions come straight from the database list; filtering as the user
                    // types is left to ArrayAdapter.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, geocodeOptionsList);
                    geocode.setAdapter(adapter);
                    geocode.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    // The dropdown opens only after two characters. For example, typing one letter
                    // shows nothing, and a second letter opens matching suggestions.
                    geocode.setThreshold(2);
                    geocode.setSingleLine(true);
                    geocode.setEms(15);
                    geocode.requestFocus();
                    geocode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                            final InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                            // Picking a suggestion passes true and Enter passes false; the flag is
                            // handed on to GeocodeDAO.getWhereGeocoding.
                            searchByTextGeocode(adapter.getItem(position), true);
                        }
                    });
                    geocode.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                            // Only ACTION_DOWN is handled, so one Enter press runs one search
                            // instead of one for the down event and one for the up event.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    final InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                                    searchByTextGeocode(geocode.getText() == null ? "" : geocode.getText().toString(), false);
                                }
                            }
                            // Returning false leaves the key to the view's default handling too.
                            return false;
                        }
                    });
                    geocode.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(final Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int i1, final int i2) {
                        }

                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int i1, final int count) {
                            // The clear icon is shown only while there is text to clear.
                            clearGeocodeText.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                        }
                    });
                    // Unlocking here means the field stays disabled if the task is cancelled
                    // before it finishes.
                    geocode.setEnabled(true);
                    geocode.setHint(R.string.search);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Método responsável por realizar a busca pelo geocoding
     */
    private void searchByTextGeocode(final String searchText, final boolean singleTap) {
        try {
            // Null or empty text does nothing, so pressing Enter on an empty field leaves the map
            // unchanged.
            if ((searchText != null) && !searchText.isEmpty()) {
                final GeocodeDAO geocodeDAO = new GeocodeDAO();
                // The query runs on the calling thread, which is the UI thread for both callers.
                final List<Geocode> results = geocodeDAO.getWhereGeocoding(searchText, singleTap);
                if ((results != null) && (results.size() > 0)) {
                    // Only the first result is used; any later matches are ignored.
                    final Geocode result = results.get(0);
                    // The result gets the map's spatial reference before its extent is read and
                    // applied.
                    result.setSpatialReference(mapView.getSpatialReference());
                    mapView.setExtent(result.getExtent());
                    // The carousel is refiltered 1100 ms after the extent is set, so it reads the
                    // map's extent at that later moment rather than at once.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getIntersectedMapsWithMapviewExtent();
                        }
                    }, 1100);

                }
            }
        } catch (final Exception e) {
            ExceptionManager.manageException(getClass().getName(), "searchByTextGeocode", e);
        }
    }

    /**
     * Método responsável por manipular apresentação dos mapas a serem baixados
     */
    private void showMapsToDownload() {
        // Null or empty input builds no carousel and leaves the pager's visibility unchanged.
        if ((mapsToDownload != null) && (mapsToDownload.size() != 0)) {
            pager.setVisibility(View.VISIBLE);
                // The adapter gets the child fragment manager, so card fragments are owned by this
                // fragment.
                cardAdapter = new DownloadMapCarouselAdapter(this, mapsToDownload, getChildFragmentManager());
                startCardCarousel(cardAdapter);
        }
    }

    /**
     * Método responsável iniciar os recursos do adapter dos cardviews
     */
    private void startCardCarousel(final DownloadMapCarouselAdapter newAdapter) {
        // The adapter is always set before listeners are replaced, so the scroll callbacks below
        // read the adapter just installed.
        pager.setAdapter(newAdapter);
        cardAdapter.notifyDataSetChanged();
        // Clearing first keeps rebuilds, which happen on every pan move, from stacking duplicate
        // listeners.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // While swiping, the current card shrinks from 1.0 to 0.7 and the next card grows
                // from 0.7 to 1.0. For example, at offset 0.5 both cards are at 0.85.
                if ((positionOffset >= 0f) && (positionOffset <= 1f)) {
                    final CardLinearLayout cur = cardAdapter.getRootView(position);
                    if (cur != null) {
                        cur.setScaleBoth(1.0f - (positionOffset * 0.3f));
                        cardAdapter.setCur(cur);
                        // The last page has no next card to scale.
                        if (position < (cardAdapter.getCount() - 1)) {
                            final CardLinearLayout next = cardAdapter.getRootView(position + 1);
                            next.setScaleBoth(0.7f + (positionOffset * 0.3f));
                            cardAdapter.setNext(next);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(final int position) {
                // Selecting a card draws its extent, zooms to it and places the pin.
                zoomToRuntimeMap(cardAdapter.getMapValueAtPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        pager.setCurrentItem(0);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        // A negative margin of 350 px makes pages overlap, so neighbouring cards show beside the
        // current one.
        pager.setPageMargin(-350);
    }

    /**
     * Método responsável por filtrar mapas de baixar com base no map view extent
     */
    private void getIntersectedMapsWithMapviewExtent() {
        try {
            // A map is kept when the centre of its extent lies inside the visible extent, not when
            // the extents merely overlap. For example, a map that half covers the screen but is
            // centred off screen is left out.
            final List<MapDownloadDTO> filterMaps = new LinkedList<>();
            for (final MapDownloadDTO map : mapsToDownload) {
                // Maps with no extent are never kept by this filter.
                if ((map.getEsriExtent() != null) && GeometryEngine.contains(mapView.getExtent(), map.getEsriExtent().getCenter(), mapView.getSpatialReference())) {
                    filterMaps.add(map);
                }
            }

            // An empty result hides the carousel; otherwise a fresh adapter replaces cardAdapter
            // with the filtered list.
            if (filterMaps.isEmpty()) {
                pager.setVisibility(View.GONE);
            } else {
                pager.setVisibility(View.VISIBLE);
                    cardAdapter = new DownloadMapCarouselAdapter(this, filterMaps, getChildFragmentManager());
                    startCardCarousel(cardAdapter);
                    cardAdapter.notifyDataSetChanged();
            }
        } catch (final Exception ex) {
            // Any failure, including one while building the filtered list, is passed to
            // ExceptionManager and leaves the carousel as it was.
            ExceptionManager.manageException(getClass().getName(), "getIntersectedMapsWithMapviewExtent", ex);
        }
    }

    /**
     * Método responsável por plotar os mapas a ser baixados no map view principal
     */
    private void plotRuntimeMaps() {
        // Needs an adapter holding at least one map; otherwise no points are drawn and the extent
        // stays as it is.
        if ((cardAdapter != null) && (cardAdapter.getValues() != null) && (cardAdapter.getCount() > 0)) {
            // Starts from the first map's extent, and merge then grows it to the bounding box of
            // all of them. For example, extents x 0..10 and x 20..30 give x 0..30.
            Envelope envelopes = null;
            for (final MapDownloadDTO map : cardAdapter.getValues()) {
                if (envelopes == null) envelopes = map.getEsriExtent();
                else envelopes.merge(map.getEsriExtent());
                // Each map gets one point at its extent centre; drawRuntimeMapsPoint skips maps
                // with no extent.
                drawRuntimeMapsPoint(map.getEsriExtent(), map);
            }
            if (envelopes != null) {
                // The map is zoomed out so every plotted point is in view.
                mapView.setExtent(envelopes);
            }
        }
    }

    /**
     * Método responsável por desenhar os pontos de mapas a serem baixados
     */
    private void drawRuntimeMapsPoint(final Envelope extent, final MapDownloadDTO map) {
        if (extent != null) {
            final Point p = extent.getCenter();
            // Red circle, 12 in size, with a darker red outline of width 1.
            final SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.rgb(231, 76, 60), 12, SimpleMarkerSymbol.STYLE.CIRCLE);
            symbol.setOutline(new SimpleLineSymbol(Color.rgb(192, 57, 43), 1));
            final HashMap<String, Object> attributes = new HashMap<>();
            // The map id is stored under cdMapaRuntime, which ties the point back to its map.
            attributes.put("cdMapaRuntime", map.getId());
            final Graphic g = new Graphic(p, symbol, attributes);
            pointGraphicsLayer.addGraphic(g);
        }
    }

    /**
     * Método responsável por dar zoom em determinado mapa selecionado em runtime
     */
    private void zoomToRuntimeMap(final MapDownloadDTO selectedMap) {
        // A null map or one with no extent leaves the map and layers unchanged.
        if (selectedMap != null && selectedMap.getEsriExtent() != null) {
            try {
                // Order: the extent polygon is replaced, the map zooms, then the pin moves to the
                // centre of the extent.
                drawRuntimeMapExtent(selectedMap);

                zoomToMap(selectedMap);

                drawRuntimeCurrentMapPoint(selectedMap.getEsriExtent().getCenter());
            } catch (final Exception e) {
                ExceptionManager.manageException(getClass().getName(), "zoomToRuntimeMap", e);
            }
        }
    }

    /**
     * Método responsável por desenhar o extends de mapa atual em runtime
     */
    private void drawRuntimeMapExtent(final MapDownloadDTO map) {
        // Clearing first keeps only the current selection's polygon on the layer.
        extentGraphicsLayer.removeAll();
        final SimpleFillSymbol sfs = new SimpleFillSymbol(Color.RED);
        sfs.setOutline(new SimpleLineSymbol(Color.RED, 1));
        // An alpha of 70 out of 255 leaves the fill mostly transparent, so the basemap shows
        // through.
        sfs.setAlpha(70);
        final Graphic g = new Graphic(map.getEsriExtent(), sfs);
        extentGraphicsLayer.addGraphic(g);
    }

    /**
     * Método responsável por desenhar o ponto do mapa atual em runtime
     */
    private void drawRuntimeCurrentMapPoint(final Point p) {
        // Clearing first keeps only the current selection's pin on the layer.
        selectedPointGraphicsLayer.removeAll();
        final Drawable d = ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);
        final PictureMarkerSymbol pms = new PictureMarkerSymbol(d);
        final Graphic g = new Graphic(p, pms);
        selectedPointGraphicsLayer.addGraphic(g);
    }

    /**
     * Método responsável por iniciar evento de zoom no map view
     */
    private void zoomToMap(final MapDownloadDTO m) {
        try {
            if (m != null && m.getEsriExtent() != null) {
                // Sets the visible area to the map's own extent.
                mapView.setExtent(m.getEsriExtent());
            }
        } catch (final Exception e) {
            ExceptionManager.manageException(getClass().getName(), "zoomToMap", e);
        }
    }

    /**
     * Método responsável por atualizar o map view caso tenha alguma modificação
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            // unpause and pause follow the fragment lifecycle, so the MapView runs only while the
            // fragment is resumed.
            mapView.unpause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A task is restarted only if it was cancelled, which here happens in onStop. A task that
        // finished normally is left alone, so suggestions are not reloaded.
        if (loadGeocodeTask != null && loadGeocodeTask.isCancelled()) {
            loadGeocodeTask = null;
            loadGeocode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the task means onPostExecute is not called, so a stop during loading makes
        // onStart load the geocode suggestions again.
        if (loadGeocodeTask != null && loadGeocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadGeocodeTask.cancel(true);
        }
    }

    @Override
    public void reloadFragment() {
    }
}
