/*
 * Shows a map with a card carousel of offline maps the logged-in user can download. On creation a
 * background task checks intranet access and swaps in an offline layout with a reload button if
 * there is none. Once the activity exists, initUI wires the geocode search box, map layers and
 * listeners, and, if online, fetches basemap and runtime-map JSON in one multi-GET. The success
 * callback parses both lists, attaches intersecting basemaps to each runtime map, builds the
 * carousel and plots a point per map. Panning, zooming or a geocode search then rebuild the
 * carousel with only the maps whose centre lies in the visible extent.
 */
package com.telrenor.gisagri.fragments.main.menus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.cardview.CardCarouselAdapter;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeocodeDAO;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.fragments.main.tabs.IReloadableFragment;
import com.telrenor.gisagri.interfaces.DownloadReloadCallback;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuDownloadMaps extends Fragment implements IReloadableFragment {
    /**
     * Search box for place names; assigned in initUI and filled with suggestions by initGeocode.
     */
    public AutoCompleteTextView geocode;
    MapView mapView;
    /**
     * These three graphics layers stay null unless createGraphicLayers ran, which initUI does only
     * when ConnectivityChangeReceiver reports online.
     */
    GraphicsLayer pointGraphicsLayer = null;
    GraphicsLayer selectedPointGraphicsLayer = null;
    GraphicsLayer extentGraphicsLayer = null;
    /**
     * Replaced by a new adapter on every carousel refresh; the page listeners in startCardCarousel
     * read this field rather than their argument, so it must already hold the adapter being shown.
     */
    public CardCarouselAdapter adapter;
    public ViewPager pager;
    /**
     * Every runtime map received from the server, without duplicates; the carousel may show a
     * filtered subset of it.
     */
    ArrayList<Map> arrMaps;
    /**
     * Every basemap received from the server, without duplicates; intersectedBasemapsRuntime
     * distributes them onto the runtime maps.
     */
    ArrayList<Basemap> arrBasemaps;
    /**
     * Set in onAttach from the host context and used by the offline layout's reload button.
     */
    DownloadReloadCallback mDownloadReloadCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.main_download_maps, container, false);


        // Spinner shown only while the connectivity check below runs.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        final RelativeLayout onlineLayout = (RelativeLayout) view.findViewById(R.id.rl_dowload_map);

        //Verifica online ou offline
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();

            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The intranet check may block on the network, so it runs off the UI thread; the
                // fragment's own views are touched only in onPostExecute.
                return RestConnectionManager.isConnectedIntranet(getContext());
            }

            @Override
            protected void onPostExecute(Boolean isConnected) {
                progressDialog.dismiss();

                // When connected nothing changes here; the online layout stays visible and initUI
                // fills it.
                if (!isConnected) {

                    RelativeLayout offlineLayout = (RelativeLayout) view.findViewById(R.id.ly_download_map_offline);
                    onlineLayout.setVisibility(View.GONE);
                    offlineLayout.setVisibility(View.VISIBLE);

                    Button button = (Button) offlineLayout.findViewById(R.id.bt_reload_fragment);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reload is delegated to the host activity, which decides how to
                            // recreate this fragment.
                            mDownloadReloadCallback.onButtonDownloadClicked();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The lists are created here, before initUI can run in onActivityCreated, so the parse
        // methods and the filter never see null lists.
        arrMaps = new ArrayList<Map>();
        arrBasemaps = new ArrayList<Basemap>();

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs initUI only here, because it looks up views through getView(), which is not yet set
        // during onCreateView.
        initUI(getView());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DownloadReloadCallback; any other context fails this
        // cast with a ClassCastException.
        mDownloadReloadCallback = (DownloadReloadCallback) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Rebuilds the layout in place instead of letting the activity restart, reusing the
        // existing root view.
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    //Funcao necessaria para quando reorientar a tela
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        // With a non-null root, inflate attaches the new layout to viewGroup and returns viewGroup
        // itself, so initUI receives the same root that getView() returns.
        View subview = inflater.inflate(R.layout.main_download_maps, viewGroup);
        initUI(subview);
    }

    private void initUI(View view) {
        // pager and geocode are found through getView() while mapView uses the argument; after a
        // re-inflate both point at the same root, so the lookups agree.
        pager = (ViewPager) getView().findViewById(R.id.myviewpager);
        geocode = (AutoCompleteTextView) getView().findViewById(R.id.txt_down_maps_geocode);
        mapView = (MapView) view.findViewById(R.id.map);
        initGeocode();
        // Without a connection the map gets no tiled or graphics layers and no map list is
        // requested, yet the search and map listeners are still installed.
        if (ConnectivityChangeReceiver.isOnline()) {
            createTiledLayers();
            createGraphicLayers();

            getMaps();
        }
        addMapViewTapListener();
        addMapViewPanZoomListener();
    }

    private void initGeocode() {
        if (geocode != null) {
            // Suggestions come from the local database table of geocoding names, so they work
            // offline.
            List<String> lAutoComp = Database.TABLE_VW_GIS_GEOCODING.getAllGeocoding();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, lAutoComp);
            geocode.setAdapter(adapter);
            geocode.setAdapter(adapter);

            geocode.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Suggestions appear after two typed characters.
            geocode.setThreshold(2);

            geocode.setSingleLine(true);

            geocode.setEms(15);
            geocode.requestFocus();
            geocode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    // Picking a suggestion searches with the exact flag set to true, whereas
                    // pressing Enter below searches with it false.
                    searchByTextGeocode(adapter.getItem(position).toString(), true);
                }
            });
            geocode.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                    //If the keyevent is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        // A null text is turned into an empty string, which searchByTextGeocode
                        // ignores.
                        searchByTextGeocode(geocode.getText() == null ? "" : geocode.getText().toString(), false);
                    }
                    // Returning false lets the key event continue to the view's default handling.
                    return false;
                }
            });

        }
    }

    /**
     * Verifica o geocode da String informada e posiciona o mapa conforme as coordenadas.
     *
     * @param text  texto pesquisado
     * @param value se a busca deve ser exata
     * @return sempre true
     */
    public boolean searchByTextGeocode(String text, boolean value) {
        // The map moves only when the lookup finds at least one match, and then only to the first
        // one; an empty or null text does nothing; any exception is logged, and true is still
        // returned.
        try {
            if (text != null && !text.isEmpty()) {
                GeocodeDAO daoGeocoding = new GeocodeDAO();
                List<Geocode> geocodes = daoGeocoding.getWhereGeocoding(text, value);
                if (geocodes != null && geocodes.size() > 0) {
                    Geocode geocode = geocodes.get(0);
                    // The geocode's extent is given the map's spatial reference before being
                    // applied, so its coordinates are read in the map's system.
                    geocode.setSpatialReference(mapView.getSpatialReference());
                    mapView.setExtent(geocode.getExtent());
                    // atualiza a lista dos mapas exibidos para os novos limites
                    // do mapa - usando handler com atraso, pois o
                    // mapView.setExtent
                    // nao demonstra conclusao

                    Handler handler = new Handler();
                    // After 1100 ms the carousel is refiltered against the new extent; a shorter
                    // delay could filter against the extent from before the move.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            getIntersectedMapsWithMapviewExtent();
                        }
                    }, 1100);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GeocodeAction", "onQueryTextSubmit", ex);
        }
        return true;
    }


    private void getMaps() {
        final Context context = getActivity();
        try {
            // If online, query from URL webservice.
            if (ConnectivityChangeReceiver.isOnline()) {
                // Created on the calling thread, so the failure callback can hand a message to it
                // and the toast is shown on that thread's looper whichever thread the failure
                // arrives on.
                final Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String mString = (String) msg.obj;
                        //Create the toast message here
                        Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
                    }
                };


                ParameterRunnable successCallback = new ParameterRunnable() {
                    @Override
                    public void run() {
                        Log.d("VIVZ", "successCallback JSON");
                        // The first value is a list of response bodies in the same order as the
                        // URLs passed to MultipleGETasync: basemap JSON at index 0, runtime JSON
                        // at index 1.
                        ArrayList<Object> arr = getValores();
                        List<String> jsons = (List<String>) arr.get(0);
                        String BasemapJson = jsons.get(0);
                        String RuntimeJson = jsons.get(1);
                        // Basemaps are parsed first and the basemap-to-map matching runs last, so
                        // both lists are complete when intersectedBasemapsRuntime pairs them.
                        parseJsonBasemaps(BasemapJson);
                        parseJsonMaps(RuntimeJson);
                        intersectedBasemapsRuntime();
                    }

                };

                ParameterRunnable failCallback = new ParameterRunnable() {
                    @Override
                    public void run() {

                        Log.d("VIVZ", "failCallback JSON");
                        Exception ex = (Exception) getValores().get(0);
                        Message msg = new Message();
                        // The exception's localized message is what the user sees in the toast.
                        String textToPrint = ex.getLocalizedMessage();
                        msg.obj = textToPrint;
                        mHandler.sendMessage(msg);

                        ExceptionManager.manageException(this.getClass().getName(), "getMaps", ex);
                    }

                };

                // Runtime maps are requested per user by appending the logged user's code as the
                // cdUsuario query parameter; the basemap URL takes no parameters.
                String urlRuntime = PreferenceManager.getInstance()
                        .getApiPreferences("UrlSyncDownMapa") +
                        "?" + "cdUsuario=" + GISagriApplication.getLoggedUser().getCdUsuario();
                String urlBasemap = PreferenceManager.getInstance()
                        .getApiPreferences("UrlSyncDownBasemap");


                // Both GETs go out in one asynchronous call; success gets both bodies together and
                // failure gets the exception as its first value.
                RestConnectionManager.MultipleGETasync(successCallback, failCallback, urlBasemap, urlRuntime);

            }

        } catch (Exception e) {
            Toast toast = Toast.makeText(getActivity(),
                    e.getLocalizedMessage(), Toast.LENGTH_LONG);
            toast.show();
            ExceptionManager.manageException(this.getClass().getName(), "getMaps", e);
        }

    }


    private void parseJsonBasemaps(String BasemapJson) {
        try {
            // Any JSON, date or other exception stops the loop and is only logged; basemaps added
            // before the failing element remain in arrBasemaps.
            JSONArray jsonArr = new JSONArray(BasemapJson);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject mapJSON = jsonArr.getJSONObject(i);
                int cdBasemap = mapJSON.getInt("CD_BASEMAP_OFFLINE");
                String dcrNome = mapJSON.getString("DCR_NOME");
                String dcrPath = mapJSON.getString("DCR_PATH");
                // The server timestamp uses a T between date and time; replacing it with a space
                // gives the form UtilsDAO.parseDBStringToDate parses.
                Date dataCriacaoArquivo = UtilsDAO.parseDBStringToDate(mapJSON.getString("DATA_CRIACAO_ARQUIVO").replace("T", " "));
                double urX = mapJSON.getDouble("UR_X");
                double urY = mapJSON.getDouble("UR_Y");
                double llX = mapJSON.getDouble("LL_X");
                double llY = mapJSON.getDouble("LL_Y");

                Basemap bmap = new Basemap(cdBasemap, dcrNome, dcrPath, dataCriacaoArquivo, urX, urY, llX, llY);
                // Repeated downloads add nothing twice, as far as Basemap's equals treats the
                // records as equal.
                if (!arrBasemaps.contains(bmap)) {
                    arrBasemaps.add(bmap);

                }
            }


        } catch (Exception ex) {
            ExceptionManager.manageException("TabFragmentDownloadMaps", "getBasemaps -> successCallback", ex);

        }
    }

    private void parseJsonMaps(String RuntimeJson) {
        try {
            // Only JSON and date-parse errors are caught here; any other runtime exception
            // propagates to the caller.
            JSONArray jsonArr = new JSONArray(RuntimeJson);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject mapJSON = jsonArr.getJSONObject(i);
                String cdMapaRuntime = mapJSON.getString("CD_MAPA_RUNTIME");
                String dcrNome = mapJSON.getString("DCR_NOME");
                String dcrDescricao = mapJSON.getString("DCR_MAPA");
                String downloadZip = mapJSON.getString("DCR_PATH_ARQUIVO_GERADO");
                String strDataCriacaoArquivo = mapJSON.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ");
                // Expects date and time separated by a space after the T is replaced, for example
                // 2000-01-31T08:05:00 becomes 2000-01-31 08:05:00 before parsing.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dataCriacaoArquivo = formatter.parse(strDataCriacaoArquivo);
                double urX = mapJSON.getDouble("UR_X");
                double urY = mapJSON.getDouble("UR_Y");
                double llX = mapJSON.getDouble("LL_X");
                double llY = mapJSON.getDouble("LL_Y");
                Map map = new Map(cdMapaRuntime, dcrNome, dcrDescricao, downloadZip, dataCriacaoArquivo, urX, urY, llX, llY);

                // Deduplication depends on Map's equals, so a repeated fetch does not duplicate
                // cards.
                if (!arrMaps.contains(map)) {
                    arrMaps.add(map);
                }
            }


            // With no maps the carousel is hidden and the user is told there is nothing to
            // download; adapter keeps any previous value.
            if(arrMaps.isEmpty()) {
                pager.setVisibility(View.GONE);
                DialogUtils.showAlertDialog(getContext(),
                            getString(R.string.download_no_maps_title),
                            getString(R.string.download_no_maps_message));

            }else{
                pager.setVisibility(View.VISIBLE);
                adapter = new CardCarouselAdapter(this, arrMaps, getChildFragmentManager());
                startCardCarousel(adapter);
            }
            // Plots the adapter's maps, which after the else branch are all maps in arrMaps;
            // plotRuntimeMaps ignores a null adapter.
            plotRuntimeMaps();
        } catch (ParseException e) {
            ExceptionManager.manageException("TabFragmentDownloadMaps", "getRuntimeMaps -> successCallback", e);

        } catch (JSONException e) {
            ExceptionManager.manageException("TabFragmentDownloadMaps", "getRuntimeMaps -> successCallback", e);
        }
    }
    // Inicia o card carousel, relacionando o adapter e listeners
    private void startCardCarousel(CardCarouselAdapter newAdapter) {
        pager.setAdapter(newAdapter);
        // Notifies the field adapter, so callers assign the field before calling; both callers
        // pass the same object.
        adapter.notifyDataSetChanged();

        // Called again on every pan and zoom refresh, so old listeners are cleared first to avoid
        // stacking them.
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Scales the card leaving to the left from 1.0 down to 0.7 and the next card from
                // 0.7 up to 1.0; at offset 0.5 both are 1.0 - 0.15 = 0.85.
                if (positionOffset >= 0f && positionOffset <= 1f) {
                    //Obtém o layout corrente
                    CardLinearLayout cur = adapter.getRootView(position);

                    if (cur != null) {
                        cur.setScaleBoth(1.0f - 0.3f * positionOffset);
                        adapter.setCur(cur);
                        // The last card has no right neighbour, so only the current card is scaled
                        // there.
                        if (position < adapter.getCount() - 1) {
                            //Obtem o próximo layout(a direita)
                            CardLinearLayout next = adapter.getRootView(position + 1);
                            next.setScaleBoth(0.7f + 0.3f * positionOffset);
                            adapter.setNext(next);
                        }
                    }

                }
            }


            @Override
            public void onPageSelected(int position) {
                // Selecting a card moves the map to that card's runtime map and redraws its extent
                // and pin.
                zoomToRuntimeMap(adapter.getMapValueAtPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setCurrentItem(0);
        // Keeps up to three pages on each side alive, so the scaling above finds their root views.
        pager.setOffscreenPageLimit(3);


        // The negative margin of 350 pixels makes neighbouring cards overlap and peek in from the
        // sides.
        pager.setPageMargin(-350);
    }

    // 1) O primeiro for utiliza os runtime maps para criar os envelopes
    // 2) O segundo os basemaps

    // O primeiro testa se o basemap envelope intersecta o runtime envelope
    // - se sim, add o basemap ao runtime correspondente
    private void intersectedBasemapsRuntime() {
        // Compares every runtime map with every basemap, so the work grows with the product of the
        // two list sizes; envBasemap is rebuilt inside the inner loop each time.
        for (Map m : arrMaps) {
            Envelope envRuntime = new Envelope(m.getLlX(), m.getLlY(), m.getUrX(), m.getUrY());
            for (Basemap bm : arrBasemaps) {
                Envelope envBasemap = new Envelope(bm.getLlX(), bm.getLlY(), bm.getUrX(), bm.getUrY());
                // A basemap is attached only when its envelope intersects the runtime map's and it
                // is not already in that map's list, so calling this again adds no duplicates.
                if (envBasemap.intersect(envRuntime) && !m.getBasemaps().contains(bm)) {
                    m.getBasemaps().add(bm);
                }
            }

        }
    }


    // Verifica, para cada Runtime Map, se o seu centro está contido na extensão do MapView.
    // Caso afirmativo, add à lista filterMaps.
    // Em seguida, passa a lista filterMaps para o adapter
    private void getIntersectedMapsWithMapviewExtent() {
        try {
            List<Map> filterMaps = new LinkedList<>();

            for (Map m : arrMaps) {
                // Only the envelope centre is tested: a map whose area overlaps the view while its
                // centre lies outside it is left out.
                if (GeometryEngine.contains(mapView.getExtent(), createEnvelopeForMap(m).getCenter(), mapView.getSpatialReference())) {
                    filterMaps.add(m);
                }
            }
            // When no map is in view the carousel is hidden but adapter and the plotted points
            // keep their previous contents.
            if (filterMaps.isEmpty()) {
                pager.setVisibility(View.GONE);
            }else{
                pager.setVisibility(View.VISIBLE);
                 // The filtered list becomes a new adapter, so the carousel restarts at the first
                 // filtered card.
                 adapter = new CardCarouselAdapter(this, filterMaps, getChildFragmentManager());
                startCardCarousel(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "getIntersectedMapsWithMapviewExtent", ex);
        }
    }

    private void createTiledLayers() {
        String urlMapa = PreferenceManager.getInstance().getUrlPreferences("BasemapMapExtentScreen");
        String urlMapaLabel = PreferenceManager.getInstance().getUrlPreferences("BasemapLabelMapExtentScreen");

        // Cria tiled layers
        ArcGISTiledMapServiceLayer mapLayer = new ArcGISTiledMapServiceLayer(urlMapa);
        // The basemap goes at index 0 and the label layer at index 1, so labels draw over the
        // imagery.
        mapView.addLayer(mapLayer, 0);

        ArcGISTiledMapServiceLayer mapLabelLayer = new ArcGISTiledMapServiceLayer(urlMapaLabel);
        mapView.addLayer(mapLabelLayer, 1);
        mapView.setEsriLogoVisible(true);

    }

    //Inicializa as layers
    private void createGraphicLayers() {
        extentGraphicsLayer = new GraphicsLayer();
        pointGraphicsLayer = new GraphicsLayer();
        selectedPointGraphicsLayer = new GraphicsLayer();
        // Added in this order so the selected pin draws over the extent fill, which draws over the
        // per-map points.
        mapView.addLayer(pointGraphicsLayer);
        mapView.addLayer(extentGraphicsLayer);
        mapView.addLayer(selectedPointGraphicsLayer);
    }

    //Dropa os pontos de cada mapa de runtime com o respectivo cdMapaRuntime
    private void plotRuntimeMaps() {
        // Points are drawn for the adapter's current maps, not arrMaps directly; nothing is
        // cleared first, so calling again draws duplicate points.
        if (adapter != null && adapter.getValues() != null) {
            for (Map m : adapter.getValues()) {
                Envelope extent = createEnvelopeForMap(m);
                drawRuntimeMapsPoint(extent, m);
            }
        }
    }
    //Desenha o ponto vermelho referente a cada Runtime map
    private void drawRuntimeMapsPoint(Envelope extent, Map map) {
        Point p = extent.getCenter();
        // A red circle of size 12 with a darker red outline of width 1.
        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.rgb(231,76,60), 12, SimpleMarkerSymbol.STYLE.CIRCLE);

        symbol.setOutline(new SimpleLineSymbol(Color.rgb(192,57,43), 1));

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // Each point carries its map's code under the key cdMapaRuntime.
        attributes.put("cdMapaRuntime", map.getCdMapaRuntime());

        Graphic g = new Graphic(p, symbol, attributes);
        pointGraphicsLayer.addGraphic(g);

    }

    // Função que desenha a extensão do runtime mapa selecionado, que está no centro da tela.
    private void drawRuntimeMapExtent(Map m) {
        // The layer is cleared first so only the selected map's extent is shown.
        extentGraphicsLayer.removeAll();
        Envelope extent = createEnvelopeForMap(m);

        SimpleFillSymbol sfs = new SimpleFillSymbol(Color.RED);
        sfs.setOutline(new SimpleLineSymbol(Color.RED, 1));
        // Alpha 70 of 255 keeps the red fill translucent so the map below stays readable.
        sfs.setAlpha(70);

        Graphic g = new Graphic(extent, sfs);
        extentGraphicsLayer.addGraphic(g);
    }

    // Desenha marcador centralizado na posição da extensão do mapa
    private void drawRuntimeActualMapPoint(Point p) {
        // Clearing first leaves exactly one pin, the one for the latest selection.
        selectedPointGraphicsLayer.removeAll();

        Drawable d = ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);
        PictureMarkerSymbol pms = new PictureMarkerSymbol(d);
        Graphic g = new Graphic(p, pms);
        selectedPointGraphicsLayer.addGraphic(g);

    }

    // Cria um envelope para o mapa de runtime informado.
    private Envelope createEnvelopeForMap(Map m) {
        Envelope env;

        // Envelope takes xmin, ymin, xmax, ymax, so the lower-left corner supplies the minimums
        // and the upper-right the maximums.
        env = new Envelope(m.getLlX(), m.getLlY(), m.getUrX(), m.getUrY());

        return env;

    }

    // Centraliza o mapView na extensão do selectedMap
    private void zoomToRuntimeMap(Map selectedMap) {
        // A null map does nothing; drawing, zooming and pinning errors are only logged.
        if (selectedMap != null) {
            try {
                drawRuntimeMapExtent(selectedMap);
                zoomToMap(selectedMap);

                Envelope env = createEnvelopeForMap(selectedMap);
                drawRuntimeActualMapPoint(env.getCenter());
            } catch (Exception ex) {
                ExceptionManager.manageException("TabFragmentDownloadMaps", "addMapViewTapListener -> onSingleTap", ex);
            }
        }
    }


    private void addMapViewTapListener() {
        // A single tap on the map hides the keyboard and toggles the search box with a slide
        // animation.
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onSingleTap(float x, float y) {
                InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

                if (getView() != null) {
                    final LinearLayout search_box = (LinearLayout) getView().findViewById(R.id.download_map_search_box);
                    if (search_box != null) {
                        // Declared final so the animation listener can read the target visibility
                        // when the slide ends.
                        final int visibility;
                        Animation a;
                        // A visible box slides up by its own height, and a hidden box slides down
                        // from one height above. A hidden box is made visible first so its slide
                        // runs; a visible one is hidden when the 400 ms animation ends.
                        if (search_box.getVisibility() == View.VISIBLE)
                            visibility = View.GONE;
                        else
                            visibility = View.VISIBLE;

                        if (search_box.getVisibility() == View.VISIBLE)
                            a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        else
                            a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                        a.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                search_box.setVisibility(visibility);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        a.setDuration(400);
                        search_box.setVisibility(View.VISIBLE);
                        search_box.startAnimation(a);

                    }
                }
            }
        });
    }

    //Listener de zoom e pan do mapa
    private void addMapViewPanZoomListener() {
        //Testa se o extent do mapa ta contido em algum mapa
        mapView.setOnZoomListener(new OnZoomListener() {
            private static final long serialVersionUID = 1L;


            public void preAction(float v, float v1, double v2) {
            }

            @Override
            public void postAction(float v, float v1, double v2) {
                // Refilters the carousel after every zoom ends.
                getIntersectedMapsWithMapviewExtent();
            }
        });

        mapView.setOnPanListener(new OnPanListener() {
                                     private static final long serialVersionUID = 1L;

                                     @Override
                                     public void prePointerUp(float fromx, float fromy, float tox, float toy) {

                                     }


                                     @Override
                                     public void prePointerMove(float fromx, float fromy, float tox, float toy) {

                                     }

                                     @Override
                                     public void postPointerUp(float fromx, float fromy, float tox, float toy) {
                                     }

                                     @Override
                                     public void postPointerMove(float fromx, float fromy, float tox, float toy) {
                                         // Runs on every pointer move during a pan, so the
                                         // carousel is refiltered and its adapter rebuilt many
                                         // times per drag.
                                         getIntersectedMapsWithMapviewExtent();
                                     }
                                 }
        );
    }


    //Centraliza o mapa conforme a extensao do mapa corrente
    private void zoomToMap(Map m) {
        try {
            Envelope env = createEnvelopeForMap(m);
            // Any failure while setting the extent is logged and the map stays where it was.
            mapView.setExtent(env);
        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "zoomToMap", ex);
        }
    }

    @Override
    public void reloadFragment() {

    }

    public void onResume() {
        super.onResume();
        // mapView is assigned only in initUI, so it can still be null here; pause and unpause
        // follow the fragment lifecycle.
        if (mapView != null)
            mapView.unpause();
    }

    ;

    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.pause();
    }

    ;
}
