/*
 * Runs a map legend tool on the activity's current MapView. It lists in a spinner each map layer
 * that can have a legend: not named in the application layer list, not a graphics, tiled or
 * OpenStreetMap layer, and inside its scale range. It then shows a LegendAdapter for the chosen
 * layer. It swaps in its own tap and zoom listeners, and rebuilds the layer list after each zoom.
 * In single-layer mode it hides the other eligible layers, after saving their visibility in
 * layerConfigurations. A tap then selects features of the chosen layer and opens the legend entry
 * whose symbol matches. finishLegendTool restores the visibilities and listeners, then removes the
 * fragment.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.LegendAdapter;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link FragmentTool} subclass.
 */
public class LayerLegendInMapTool extends FragmentTool {
    /**
     * Map listeners in place before the tool started; defineMapActions captures them and
     * finishLegendTool puts them back on the map.
     */
    private OnSingleTapListener mOldOnSingleTapListener;
    private OnZoomListener mOldOnZoomListener;
    private OnFragmentInteractionListener mListener;
    private MapView mapView;
    /**
     * Mode flag: true shows only the selected layer and lets taps identify features; false is the
     * all-layers view.
     */
    boolean legendShowOnlyActualLayer = false;
    /**
     * Layer whose legend is on screen; null when no layer passes the eligibility and scale
     * filters.
     */
    private Layer selectedLayer;
    private Spinner layersOption;
    RecyclerView recyclerView;
    TextView textInformation;
    TextView textAllLayers;
    FrameLayout legendFrame;
    RelativeLayout legendDetail;
    FrameLayout frameLayout;
    ImageView legendDetailClose;
    ImageView legendDetailImage;
    TextView legendDetailText;
    /**
     * Cached legend adapter; set to null so getLegendAdapter builds one for the current
     * selectedLayer.
     */
    LegendAdapter legendAdapter;
    FrameLayout legendList;
    /**
     * Starts as the activity's work point in onAttach, and is replaced by the tapped map point
     * before each identify.
     */
    private Point actualPoint;
    /**
     * Visibilities recorded before single-layer mode hid layers; returnLayerConfiguration applies
     * them and empties the list.
     */
    List<LayerConfig> layerConfigurations;

    public static LayerLegendInMapTool newInstance() {
        LayerLegendInMapTool fragment = new LayerLegendInMapTool();
        return fragment;
    }

    public LayerLegendInMapTool() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outer container kept across configuration changes; onConfigurationChanged only swaps its
        // child view.
        frameLayout = new FrameLayout(getActivity());
        frameLayout.setFitsSystemWindows(true);

        // Must be set before defineMapActions and initLegendTool, which both read mapView.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        // Runs here and not in initLegendTool, so a rotation rebuild does not store the tool's own
        // listeners as the old ones.
        defineMapActions();


        // A null orientation marks the first build, which resets the saved visibilities and the
        // mode.
        frameLayout.addView(initLegendTool(inflater, container, null));
        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Passes a non-null orientation, so the rebuild keeps layerConfigurations and the mode
            // and picks its layout from the new orientation.
            frameLayout.addView(initLegendTool(inflater, frameLayout, newConfig.orientation));
        }
    }

    /**
     * Inflates the legend layout, binds the views, makes the toolbar the action bar and wires the
     * listeners. It then fills the spinner, picks the list layout and reapplies single-layer mode
     * if it is on; orientation is null only on the first build.
     */
    protected View initLegendTool(LayoutInflater inflater, ViewGroup container, Integer orientation) {
        final View actualView = inflater.inflate(R.layout.fragment_layer_legend_in_map_tool, container, false);
        layersOption = (Spinner) actualView.findViewById(R.id.legend_spinner_layers);
        recyclerView = (RecyclerView) actualView.findViewById(R.id.legend_list_legends);
        textInformation = (TextView) actualView.findViewById(R.id.legend_text_exp);
        textAllLayers = (TextView) actualView.findViewById(R.id.legend_all_layers_txt);
        legendFrame = (FrameLayout) actualView.findViewById(R.id.layers_frame_legend);
        legendDetail = (RelativeLayout) actualView.findViewById(R.id.legend_detail);
        legendDetailClose = (ImageView) actualView.findViewById(R.id.legend_detail_close);
        legendDetailImage = (ImageView) actualView.findViewById(R.id.legend_detail_image);
        legendDetailText = (TextView) actualView.findViewById(R.id.legend_detail_text);
        legendList = (FrameLayout) actualView.findViewById(R.id.legend_list);
        Toolbar toolbar = (Toolbar) actualView.findViewById(R.id.legend_toolbar);

        ((MapActivity) getActivity()).setSupportActionBar(toolbar);
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.legenda_tool));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Needed so onCreateOptionsMenu adds the legend menu to the toolbar just installed.
        setHasOptionsMenu(true);

        // The saved visibilities and the mode survive a rebuild caused by a configuration change.
        if (orientation == null) {
            // Starts empty, so the first switch to single-layer mode records the current
            // visibilities.
            layerConfigurations = new LinkedList<>();
            legendShowOnlyActualLayer = false;
        }

        layersOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Removes the feature highlight of the layer being left, before the switch.
                if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
                    ((FeatureLayer) selectedLayer).clearSelection();
                }
                selectedLayer = ((LegendLayer) layersOption.getSelectedItem()).getLayer();
                // Forces a new adapter for the newly selected layer instead of reusing the
                // previous layer's legend.
                legendAdapter = null;
                recyclerView.setAdapter(getLegendAdapter());
                recyclerView.getAdapter().notifyDataSetChanged();
                if (legendShowOnlyActualLayer) {
                    //Aqui se actualiza las configuraciones (visibilidades debido a que se cambio la capa
                    saveActualLayerConfigurationAndChangeVisibility();
                }
                // Runs after the visibility change, so a layer just made visible in single-layer
                // mode is not reported as invisible.
                refreshLayersViewOptions();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textAllLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayerDialogFragment layerDialogFragment = LayerDialogFragment.newInstance(getString(R.string.layers_title),
                        true);
                layerDialogFragment.show(getFragmentManager(), "LayersFragment");
            }
        });

        // Closing the detail panel brings the legend list back.
        legendDetailClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                legendDetail.setVisibility(View.GONE);
                legendList.setVisibility(View.VISIBLE);
            }

        });
        // Spinner items are rebuilt from the current map layers and scale on each build.
        List<LegendLayer> dataForTheAdapter = new ArrayList<>();
        dataForTheAdapter.addAll(getAvaiableLayers());

        ArrayAdapter<LegendLayer> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, dataForTheAdapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layersOption.setAdapter(adapter);

        // After setAdapter the spinner stands on the first item; with no items the layer is null
        // and the "no layers at scale" message is shown.
        selectedLayer = dataForTheAdapter.size() > 0 ? ((LegendLayer) layersOption.getSelectedItem()).getLayer() : null;

        RecyclerView.LayoutManager layoutManager;
        // Uses the orientation from the configuration change, or the current resources on the
        // first build.
        Integer oriental = orientation != null ? orientation : getResources().getConfiguration().orientation;
        // Landscape uses a vertical list; any other orientation uses a horizontal grid of 3 rows.
        if (oriental == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.HORIZONTAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Reuses the cached adapter when one exists.
        recyclerView.setAdapter(getLegendAdapter());
        recyclerView.setHasFixedSize(true);
        refreshLayersViewOptions();
        // Restores single-layer mode after a rebuild; layerConfigurations is not empty then, so
        // the original visibilities are not overwritten.
        if (legendShowOnlyActualLayer) {
            applyChangeViewModeAction();
        }
        return actualView;
    }


    /**
     * Picks what the legend area shows: no layer gives "no layers at scale", out of scale gives
     * "out of scale", in scale but hidden gives "invisible", otherwise the list. Each message
     * hides the list.
     */
    private void refreshLayersViewOptions() {
        if (selectedLayer == null) {
            refreshInformationMessage(getString(R.string.no_layers_at_scale));
        } else {
            boolean visibleAtScale = checkLayerVisibleAtActualScale(selectedLayer);
            if (visibleAtScale) {
                if (selectedLayer.isVisible()) {
                    hideInformationMessage();
                } else {
                    refreshInformationMessage(getString(R.string.layer_invisible));
                }
            } else {
                refreshInformationMessage(getString(R.string.layer_out_scale));

            }
        }
    }

    /**
     * Runs after every zoom. It clears the selection, closes the detail panel and rebuilds the
     * spinner for the new scale, keeping the same layer if it is still listed.
     */
    private void refreshLayersByScale() {
        if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
            ((FeatureLayer) selectedLayer).clearSelection();
        }
        legendDetail.setVisibility(View.GONE);
        legendList.setVisibility(View.VISIBLE);
        List<LegendLayer> dataForTheAdapter = new ArrayList<>();
        dataForTheAdapter.addAll(getAvaiableLayers());
        ArrayAdapter<LegendLayer> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, dataForTheAdapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layersOption.setAdapter(adapter);
        if (dataForTheAdapter.size() > 0) {
            // If the previous layer dropped out of scale, getPositionLayer gives 0 and the first
            // listed layer becomes selected.
            int pos = getPositionLayer(dataForTheAdapter, selectedLayer);
            selectedLayer = ((LegendLayer) layersOption.getItemAtPosition(pos)).getLayer();
            layersOption.setSelection(pos);
            refreshLayersViewOptions();
        } else {
            selectedLayer = null;
            refreshLayersViewOptions();
        }

    }

    /**
     * Linear search by equals; returns 0 when the layer is absent or null, so callers fall back to
     * the first item.
     */
    private int getPositionLayer(List<LegendLayer> legendLayerList, Layer layer) {
        int pos = 0;
        for (int i = 0; i < legendLayerList.size(); i++) {
            LegendLayer legendLayer = legendLayerList.get(i);
            if (legendLayer.getLayer().equals(layer)) {
                return i;
            }
        }

        return pos;

    }

    private void refreshInformationMessage(String message) {
        textInformation.setText(message);
        textInformation.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void hideInformationMessage() {
        textInformation.setText("");
        textInformation.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A zero limit means no limit on that side. Example: minScale 50000, maxScale 1000; a map
     * scale of 20000 passes both tests, 100000 fails the first and 500 fails the second.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        return ((layer.getMinScale() == 0L || mapView.getScale() <= layer.getMinScale()) &&
                (layer.getMaxScale() == 0L || mapView.getScale() >= layer.getMaxScale()));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.legend_tool_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the items handled here; any other item is passed to the superclass.
        boolean methodResponse = true;
        switch (item.getItemId()) {
            // The up arrow closes the tool; action_hide_layers opens the view-mode chooser.
            case android.R.id.home:
                finishLegendTool();
                break;
            case R.id.action_hide_layers:
                showChoiceView();
                break;
            default:
                methodResponse = super.onOptionsItemSelected(item);
        }
        return methodResponse;
    }

    /**
     * Option 0 is all layers and option 1 is the single layer; the current mode is preselected.
     */
    private void showChoiceView() {
        String[] options = {getString(R.string.legend_view_mode_todos), getString(R.string.legend_view_mode_unico)};
        int actualPos = 0;
        if (legendShowOnlyActualLayer) {
            actualPos = 1;
        }
        AlertDialog dialogChoice = new AlertDialog.Builder(getContext()).
                setTitle(getString(R.string.legend_view_mode_title)).
                setSingleChoiceItems(options, actualPos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Choosing index 1 turns single-layer mode on, and index 0 turns it off.
                        legendShowOnlyActualLayer = whichButton == 1;
                        applyChangeViewModeAction();
                        dialog.dismiss();
                    }
                }).
                setCancelable(true).
                create();
        dialogChoice.show();

    }

    /**
     * Single-layer mode shows the spinner and legend frame, hides the all-layers link and hides
     * the other layers. The other mode reverses the views and restores the saved visibilities.
     */
    private void applyChangeViewModeAction() {
        if (legendShowOnlyActualLayer) {
            textAllLayers.setVisibility(View.GONE);
            legendFrame.setVisibility(View.VISIBLE);
            layersOption.setVisibility(View.VISIBLE);
            saveActualLayerConfigurationAndChangeVisibility();
        } else {
            textAllLayers.setVisibility(View.VISIBLE);
            legendFrame.setVisibility(View.GONE);
            layersOption.setVisibility(View.GONE);
            returnLayerConfiguration();
        }

    }


    /**
     * Teardown order: clear the highlight, restore visibilities if needed, reset the mode, give
     * the map its earlier listeners, then remove the fragment.
     */
    public void finishLegendTool() {
        if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
            ((FeatureLayer) selectedLayer).clearSelection();
        }
        if (legendShowOnlyActualLayer) {
            returnLayerConfiguration();
            // The flag is true here, so this leaves the tool in all-layers mode.
            legendShowOnlyActualLayer = !legendShowOnlyActualLayer;
        }
        mapView.setOnSingleTapListener(mOldOnSingleTapListener);
        mapView.setOnZoomListener(mOldOnZoomListener);
        finishActualFragment();
    }

    /**
     * Removes this fragment with the activity's support fragment manager, then lets MapActivity
     * end the tool.
     */
    private void finishActualFragment() {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();
        ((MapActivity) getActivity()).finishTool();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            // Takes the activity's work point as the starting identify point and registers this
            // fragment as the active tool.
            actualPoint = ((MapActivity) context).getWorkPoint();
            ((MapActivity) context).initTool(this);
        }
        // Keeps the activity as the interaction listener only when it implements the interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onBackPressed() {
        finishLegendTool();
    }

    /**
     * Covers each eligible layer whatever its scale. Visibilities are recorded only while the list
     * is empty, so changing layers in single mode keeps the originals. Example: A visible and B
     * hidden are saved as A=true and B=false; both are hidden, then the selected layer is shown.
     */
    private void saveActualLayerConfigurationAndChangeVisibility() {
        List<String> allApplicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        boolean save = layerConfigurations == null || layerConfigurations.size() == 0;
        for (Layer l : mapView.getLayers()) {
            if (!allApplicationLayers.contains(l.getName()) && checkLayerValidToLegend(l)) {
                if (save) {
                    layerConfigurations.add(new LayerConfig(l.getID(), l.isVisible()));
                }
                l.setVisible(false);
            }
        }
        // The selected layer is shown last, after the loop has hidden it with the rest.
        if (selectedLayer != null) {
            selectedLayer.setVisible(true);
        }
    }

    /**
     * Gives each eligible layer its saved visibility by ID; layers with no saved entry keep their
     * current state.
     */
    private void returnLayerConfiguration() {
        List<String> allApplicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        for (Layer l : mapView.getLayers()) {
            if (!allApplicationLayers.contains(l.getName()) && checkLayerValidToLegend(l)) {
                LayerConfig oldConfiguration = getLayerConfig(l);
                if (oldConfiguration != null) {
                    l.setVisible(oldConfiguration.isVisible());
                }

            }
        }
        //ACtualizar el visible del layer seleccionado;
        if (selectedLayer != null) {
            LayerConfig oldConfiguration = getLayerConfig(selectedLayer);
            if (oldConfiguration != null) {
                selectedLayer.setVisible(oldConfiguration.isVisible());
            }
        }
        // An empty list lets the next switch to single-layer mode record fresh visibilities.
        layerConfigurations = new LinkedList<>();
    }


    /**
     * Matches by layer ID; returns null when there is no list or no entry.
     */
    private LayerConfig getLayerConfig(Layer layer) {
        if (layerConfigurations != null) {
            for (LayerConfig config : layerConfigurations) {
                if (config.getIdLayer() == layer.getID()) {
                    return config;
                }

            }
        }
        return null;
    }


    /**
     * Saves the current listeners before replacing them; taps act only in single-layer mode and
     * each finished zoom refreshes the layer list.
     */
    private void defineMapActions() {
        mOldOnSingleTapListener = mapView.getOnSingleTapListener();
        mOldOnZoomListener = mapView.getOnZoomListener();
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(float v, float v1) {
                if (legendShowOnlyActualLayer) {
                    // Converts the screen tap into map coordinates for the query.
                    actualPoint = mapView.toMapPoint(v, v1);
                    doIdentifyLegend();
                }
            }
        });
        mapView.setOnZoomListener(new OnZoomListener() {
            @Override
            public void preAction(float v, float v1, double v2) {

            }

            @Override
            public void postAction(float v, float v1, double v2) {
                refreshLayersByScale();
            }
        });
    }

    /**
     * Keeps the map's layer order, so spinner positions follow mapView.getLayers.
     */
    private ArrayList<LegendLayer> getAvaiableLayers() {
        List<String> allApplicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        ArrayList<LegendLayer> layers = new ArrayList<>();
        for (Layer l : mapView.getLayers()) {
            if (!allApplicationLayers.contains(l.getName()) && checkLayerValidToLegend(l) && checkLayerVisibleAtActualScale(l)) {
                layers.add(new LegendLayer(l.getName(), l));
            }
        }
        return layers;
    }

    /**
     * Identifies only on feature layers; other layer types get a toast.
     */
    private void doIdentifyLegend() {
        if (selectedLayer instanceof FeatureLayer) {
            final QueryParameters qf = new QueryParameters();
            // Line and point features are queried with a 10 meter buffer around the tap, since a
            // bare point rarely intersects them; polygons use the point itself.
            if (((FeatureLayer) selectedLayer).getGeometryType() == Geometry.Type.LINE ||
                    ((FeatureLayer) selectedLayer).getGeometryType() == Geometry.Type.POLYLINE ||
                    ((FeatureLayer) selectedLayer).getGeometryType() == Geometry.Type.POINT) {
                SpatialReference sr = mapView.getSpatialReference();
                // 9001 is the unit code for meters
                Polygon pointBuffer = GeometryEngine.buffer(actualPoint, sr, 10,
                        Unit.create(9001));
                qf.setGeometry(pointBuffer);
            } else {
                qf.setGeometry(actualPoint);
            }

            qf.setReturnGeometry(true);
            // SelectionMode.NEW replaces the previous selection, so only the tapped features stay
            // highlighted.
            qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);
            ((FeatureLayer) selectedLayer).selectFeatures(qf, FeatureLayer.SelectionMode.NEW, new CallbackListener<FeatureResult>() {
                @Override
                public void onError(Throwable throwable) {
                    // Selection errors are passed to ExceptionManager and nothing is shown.
                    ExceptionManager.manageException("Identify -> MyOnSingleTapListener", "onSingleTap", new Exception(throwable.getMessage()));
                }

                @Override
                public void onCallback(FeatureResult features) {
                    // An empty or null result leaves the view unchanged.
                    if (features != null && features.featureCount() != 0) {
                        for (Object element : features) {
                            if (element instanceof Feature) {
                                final Feature feature = (Feature) element;
                                Symbol symbol = feature.getSymbol();
                                if(recyclerView!= null){
                                    // Looks up the legend entry by the feature's symbol; -1 means
                                    // the symbol is not in the legend, and nothing is shown.
                                    final int pos = ((LegendAdapter)recyclerView.getAdapter()).getPositionSymbolElement(symbol);
                                    if(pos>-1){
                                        final Activity activity = getActivity();
                                        // The fragment may already be detached when the result
                                        // arrives; then nothing is shown.
                                        if (activity == null) {
                                            return;
                                        }
                                        // View updates are posted to the UI thread from the query
                                        // callback.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    // Tuple field x is the label and y holds the bitmap
                                                    // of the legend entry.
                                                    LegendAdapter.Tuple<String, LegendAdapter.LegendBitmap> legend = ((LegendAdapter)recyclerView.getAdapter()).getItemAtPositon(pos);
                                                    legendDetailImage.setImageBitmap(legend.y.getBitmap());
                                                    legendDetailText.setText(legend.x);
                                                    legendDetail.setVisibility(View.VISIBLE);
                                                    legendList.setVisibility(View.GONE);
                                                }catch (Exception ex){
                                                    ExceptionManager.manageException(getClass().getName(),"doIdentifyLegend",ex);
                                                }
                                            }
                                        });
                                    }

                                }

                                // Only the first Feature in the result is used, whether or not its
                                // symbol matched.
                                break;

                            }
                        }
                    }
                }
            });

        } else {
            Toast.makeText(getContext(),
                    GISagriApplication.getAppContext().getResources().getString(R.string.identify_layer_invalido), Toast.LENGTH_LONG).
                    show();
        }

    }

    /**
     * Graphics layers and tiled or OpenStreetMap base layers are left out of the legend.
     */
    private boolean checkLayerValidToLegend(Layer l) {
        if ((l instanceof GraphicsLayer) ||
                (l instanceof ArcGISLocalTiledLayer) ||
                (l instanceof ArcGISTiledMapServiceLayer) ||
                (l instanceof OpenStreetMapLayer)) {
            return false;
        }
        return true;
    }

    /**
     * Built lazily for the current selectedLayer; callers null the field to force a new one.
     */
    private LegendAdapter getLegendAdapter(){
        if(legendAdapter == null) {
            legendAdapter = new LegendAdapter(selectedLayer);
        }
        return legendAdapter;
    }

    /**
     * Implemented by activities that contain this fragment to receive
     * interaction events from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Visibility of one map layer, keyed by layer ID, as saved before single-layer mode hid it.
     */
    public class LayerConfig {
        public long idLayer;
        public boolean visible;

        public LayerConfig(long idLayer) {
            this.idLayer = idLayer;
        }

        public LayerConfig(long idLayer, boolean visible) {
            this.idLayer = idLayer;
            this.visible = visible;
        }

        public long getIdLayer() {
            return idLayer;
        }

        public void setIdLayer(long idLayer) {
            this.idLayer = idLayer;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public String toString() {
            return "" + idLayer;
        }
    }


    /**
     * Spinner item pairing a layer with its display name; ArrayAdapter shows the toString value,
     * which is that name.
     */
    public class LegendLayer {
        public String name;
        public Layer layer;

        public LegendLayer(String name, Layer layer) {
            this.name = name;
            this.layer = layer;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Layer getLayer() {
            return layer;
        }

        public void setLayer(Layer layer) {
            this.layer = layer;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
