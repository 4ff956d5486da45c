/*
 * A map tool that identifies features: when the user taps the map, it shows the attribute values
 * of the first feature found there in one chosen feature layer. Building the view replaces the map
 * view's tap and zoom listeners with this tool's own and keeps the old ones, and closing the tool
 * restores them. A tap turns the screen position into a map point, shows that point in WGS84 and
 * runs a selection query on the layer picked in the spinner. The asynchronous result becomes
 * label/value pairs, which are posted to the RecyclerView on the UI thread. The spinner list is
 * rebuilt after every zoom, and the chosen position is stored in the activity when the tool
 * closes.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.IdentifyToolResultAdapter;
import com.telrenor.gisagri.models.IdentifyAttributeValue;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class IdentifyTool extends FragmentTool  {

    private OnFragmentInteractionListener mListener;
    /**
     * Names of layers that are never offered in the spinner. This is set in onAttach only when the
     * host is a MapActivity, and getAvaiableLayers reads it without checking for null.
     */
    private List<String> layersToIgnore;
    private TextView textNoLayer;
    Spinner layersOption;
    /**
     * Spinner position the activity stored when the tool last closed. Null means none was stored,
     * and only in that case does the tool identify at once when it opens.
     */
    private Integer selectedLayerPosToIdentify;
    /**
     * Layer the next query runs against. Its selection is cleared before it is replaced and when
     * the tool closes, so highlighted features appear on only one layer at a time.
     */
    private Layer selectedLayerToIdentify;
    private RecyclerView identifyRecyclerView;

    private MapView mapView;
    /**
     * Last tapped point, in the map view's spatial reference. It starts as the activity's work
     * point and stays null until the first tap if the activity has none.
     */
    private Point currentPoint;
    private TextView textCoordinate;
    private LinearLayout coordinatePainel;

    /**
     * Listeners the map had before this tool took over. finishIdentifyTool puts them back.
     */
    private OnSingleTapListener mOldOnSingleTapListener;
    private OnZoomListener mOldOnZoomListener;

    public IdentifyTool() {
    }


    public static IdentifyTool newInstance() {
        IdentifyTool fragment = new IdentifyTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view must be fetched before defineOnMapClick, because that method reads and
        // replaces the listeners on it.
        mapView = ((MapActivity)getActivity()).getCurrentMapView();
        defineOnMapClick();

        View currentView = inflater.inflate(R.layout.fragment_identify_tool, container, false);
        Toolbar toolbar = (Toolbar) currentView.findViewById(R.id.identify_toolbar);
        ((MapActivity)getActivity()).setSupportActionBar(toolbar);
        if (((MapActivity)getActivity()).getSupportActionBar() != null) {
            ((MapActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.identify_result_title));
            ((MapActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        identifyRecyclerView = (RecyclerView) currentView.findViewById(R.id.identify_result_list);
        textNoLayer = (TextView) currentView.findViewById(R.id.legend_layers_no_visible);
        coordinatePainel = (LinearLayout) currentView.findViewById(R.id.ly_coord);
        textCoordinate = (TextView) currentView.findViewById(R.id.txt_coordinate);

        // This must be read before changeLayersOption, which uses it to choose the initial spinner
        // position.
        selectedLayerPosToIdentify = ((MapActivity)getActivity()).getIdentifyPosLayer();

        layersOption = (Spinner)  currentView.findViewById(R.id.identify_spinner_layers);
        layersOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clears the highlight on the layer being left before the new layer is taken from
                // the spinner.
                if (selectedLayerToIdentify != null && selectedLayerToIdentify instanceof FeatureLayer) {
                    ((FeatureLayer) selectedLayerToIdentify).clearSelection();
                }
                selectedLayerToIdentify = ((IdentifyTool.IdentifyLayer)layersOption.getSelectedItem()).getLayer();

                // The query reruns only while results are showing. When the list is hidden, the
                // new layer is used on the next tap.
                if (identifyRecyclerView.getVisibility() == View.VISIBLE) {
                    showCoordinate(currentPoint);
                    doIdentify();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the work point carried over from the activity, if there is one, before any tap.
        showCoordinate(currentPoint);
        changeLayersOption();
        // With no stored position, the tool identifies at once at the current point, using the
        // layer chosen by changeLayersOption. With a stored position, it waits for a tap.
        if (selectedLayerPosToIdentify == null) {
            if (layersOption.getSelectedItem() != null) {
                doIdentify();
            }
        }

        return currentView;
    }



    private void changeLayersOption() {
        // Captured before setAdapter replaces the spinner's contents, so the earlier choice can be
        // found again in the new list.
        Layer previousLayer = layersOption.getSelectedItem() != null ? ((IdentifyTool.IdentifyLayer)layersOption.getSelectedItem()).getLayer() : null;
        List<IdentifyLayer> dataForTheAdapter = getAvaiableLayers();
        if (dataForTheAdapter != null && dataForTheAdapter.size() > 0) {
            ArrayAdapter<IdentifyLayer> adapter = new ArrayAdapter<IdentifyLayer>(getContext(), R.layout.simple_spinner_item, dataForTheAdapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            layersOption.setAdapter(adapter);
            // Priority, from lowest to highest: the last entry, then the stored position, then the
            // previously selected layer. For example, with list [A, B, C], stored position 0 and
            // previous layer C still offered, the final selection is 2.
            layersOption.setSelection(dataForTheAdapter.size() - 1);
            if (selectedLayerPosToIdentify == null) {
                // The layer is assigned directly only in this branch. Otherwise the spinner's
                // selection listener sets it.
                selectedLayerToIdentify = ((IdentifyTool.IdentifyLayer)layersOption.getSelectedItem()).getLayer();
            }else{
                layersOption.setSelection(selectedLayerPosToIdentify);
            }
            // On a rebuild, keep the layer the user had chosen when it is still offered.
            if (previousLayer != null) {
                for (int i = 0; i < dataForTheAdapter.size(); i++) {
                    if (dataForTheAdapter.get(i).getLayer() == previousLayer) {
                        layersOption.setSelection(i);
                        break;
                    }
                }
            }

            textNoLayer.setVisibility(View.GONE);
            layersOption.setVisibility(View.VISIBLE);
        }else{
            // With no layers to offer, only the no-layer message stays visible.
            // selectedLayerToIdentify keeps whatever value it had before.
            textNoLayer.setVisibility(View.VISIBLE);
            layersOption.setVisibility(View.GONE);
            identifyRecyclerView.setVisibility(View.GONE);
        }

    }

    private void defineOnMapClick(){

        // Saved before they are replaced below, so that finishIdentifyTool can restore them.
        mOldOnSingleTapListener = mapView.getOnSingleTapListener();
        mOldOnZoomListener = mapView.getOnZoomListener();

        mapView.setOnSingleTapListener(new OnSingleTapListener() {

            @Override
            public void onSingleTap(float x, float y) {
                // Resets the title to the result title, because the up button may have changed it
                // to the tool title while the results were hidden.
                if (((MapActivity)getActivity()).getSupportActionBar() != null) {
                    ((MapActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.identify_result_title));
                    ((MapActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // Converts screen pixels into coordinates in the map's spatial reference.
                currentPoint = mapView.toMapPoint(x,y);
                showCoordinate(currentPoint);
                doIdentify();
            }
        });

        mapView.setOnZoomListener(new OnZoomListener() {

            @Override
            public void preAction(float x, float y, double factor) {

            }

            @Override
            public void postAction(float x, float y, double factor) {
                // Zooming changes the scale, so layers may start or stop passing
                // checkLayerVisibleAtCurrentScale. The rebuild keeps the current layer selected if
                // it is still offered.
                changeLayersOption();
            }
        });
    }

    private void showCoordinate(Point currentPoint) {
        if (currentPoint != null) {
            // Projects to WGS84 so that X and Y are longitude and latitude in degrees. %.8f gives
            // eight decimals, for example "X: -47.12345678 Y: -15.12345678", and the decimal
            // separator follows the default locale.
            Point p = (Point) GeometryEngine.project(currentPoint, mapView.getSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84));
            String coordinate = "X: " + String.format("%.8f", p.getX()) +
                    " Y: " + String.format("%.8f", p.getY());
            textCoordinate.setText(coordinate);
            coordinatePainel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.identify_tool_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()){
            case android.R.id.home:
                // The up button works in two stages. While results are showing, it hides them and
                // the coordinate and restores the tool title. If pressed again with the results
                // hidden, it closes the tool.
                if (identifyRecyclerView.getVisibility() == View.GONE){
                    finishIdentifyTool();
                }else{
                    if (((MapActivity)getActivity()).getSupportActionBar() != null) {
                        ((MapActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.identify_tool));
                        ((MapActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }

                    identifyRecyclerView.setVisibility(View.GONE);
                    coordinatePainel.setVisibility(View.GONE);
                }
                handled = true;
                break;

            case R.id.action_close_identify:
                finishIdentifyTool();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }





    private  void doIdentify(){
        // With no layer, or with a layer that is not a FeatureLayer, the user sees a toast and no
        // query runs.
        if (selectedLayerToIdentify == null) {
            Toast.makeText(getContext(), GISagriApplication.getAppContext().getResources().getString(R.string.aviso_nenhum_layer_selecionado), Toast.LENGTH_LONG).show();
        }else if(!(selectedLayerToIdentify instanceof FeatureLayer)) {
            Toast.makeText(getContext(), GISagriApplication.getAppContext().getResources().getString(R.string.identify_layer_invalido), Toast.LENGTH_LONG).show();
        }else{

            QueryParameters qf = new QueryParameters();
            if ((((FeatureLayer) selectedLayerToIdentify).getGeometryType() == Geometry.Type.LINE) ||
                    (((FeatureLayer) selectedLayerToIdentify).getGeometryType() == Geometry.Type.POLYLINE) ||
                    (((FeatureLayer) selectedLayerToIdentify).getGeometryType() == Geometry.Type.POINT) ||
                    (((FeatureLayer) selectedLayerToIdentify).getGeometryType() == Geometry.Type.MULTIPOINT)) {
                // lines and points are hard to hit exactly, so query a 10 m buffer around the tap (9001 = metre)
                SpatialReference sr = mapView.getSpatialReference();
                Polygon pointBuffer = GeometryEngine.buffer(currentPoint, sr, 10, Unit.create(9001));
                qf.setGeometry(pointBuffer);

            }else{
                // Polygon and other geometry types are queried with the bare point, since a tap
                // inside a polygon already intersects it.
                qf.setGeometry(currentPoint);
            }
            qf.setReturnGeometry(true);
            // Any feature whose geometry touches the query geometry matches.
            qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);

            // Kept final so the callback can read the field definitions, which the attribute
            // conversion needs.
            final FeatureTable fTable = ((FeatureLayer) selectedLayerToIdentify).getFeatureTable();
            ((FeatureLayer) selectedLayerToIdentify).selectFeatures(qf, FeatureLayer.SelectionMode.NEW, new CallbackListener<FeatureResult>() {
                @Override
                public void onError(Throwable throwable) {
                    // A failed query is only logged, and the list keeps what it showed before.
                    ExceptionManager.manageException("Identify -> MyOnSingleTapListener", "onSingleTap", new Exception(throwable.getMessage()));
                }

                @Override
                public void onCallback(FeatureResult objects) {
                    // A feature count of zero, or a null result, sends null to populateList. The
                    // list is still made visible, with an adapter built from null.
                    if (objects != null && objects.featureCount() != 0) {
                        // show only the first feature returned
                        for (Object element : objects) {
                            if (element instanceof Feature) {
                                Feature feature = (Feature) element;

                                ArrayList<IdentifyAttributeValue> identifyList = convertHashMap2IdentifyArray((HashMap<String, Object>)feature.getAttributes(), fTable);
                                populateList(identifyList);
                                break;
                            }
                        }
                    }else{
                        populateList(null);
                    }
                }
            });
        }

    }

    /**
     * Walks the table's fields rather than the map's keys. The output therefore follows field
     * order, includes fields missing from the map with an empty value, and drops map keys that
     * have no field. Null attributes give an empty list. Otherwise ft must not be null.
     */
    public static ArrayList<IdentifyAttributeValue> convertHashMap2IdentifyArray(HashMap<String, Object> attributes, FeatureTable ft) {
        ArrayList<IdentifyAttributeValue> rtnList = new ArrayList<IdentifyAttributeValue>();

        if (attributes != null) {
            for (Field field : ft.getFields()) {
                Object value = attributes.get(field.getName());
                if (value != null) {
                    // 50 = date field
                    if (value instanceof Long && field.getFieldType() == 50) {
                        Date date = new Date((Long) value);
                        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
                        value = sd.format(date).toString();
                    }
                    // 10 = small integer field, 20 = integer field
                    if (value instanceof Double && (field.getFieldType() == 10 || field.getFieldType() == 20)){
                        Double d = (Double)value;
                        String value1 = ""+d.intValue();
                        value = value1;
                    }
                    if (value instanceof Integer){
                        Integer iValue = (Integer)value;
                        value = ""+iValue;
                    }
                }else{
                    // Missing values become an empty string, so every field still gets a row.
                    value = "";
                }
                // Uses the alias as the label, falling back to the field name when the alias is
                // null.
                String s = (field.getAlias() == null) ? field.getName() : field.getAlias() ;
                // Any other value type reaches the list through its own toString.
                rtnList.add(new IdentifyAttributeValue(s, value.toString()));
            }
        }
        return rtnList;
    }

    private void populateList(final ArrayList<IdentifyAttributeValue> identifyArray) {

        // Returns without doing anything if the fragment is no longer attached, since there would
        // be no activity to post to.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The query callback is not assumed to run on the UI thread, so all view changes are
        // posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(identifyRecyclerView != null){
                    identifyRecyclerView.setVisibility(View.VISIBLE);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                            identifyRecyclerView.setLayoutManager(layoutManager);
                            // A new adapter is created for every result, replacing the previous
                            // list completely.
                            identifyRecyclerView.setAdapter(new IdentifyToolResultAdapter(identifyArray));
                            identifyRecyclerView.setHasFixedSize(true);
                            identifyRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MapActivity) {
            layersToIgnore = ((MapActivity)context).getLayersToIdentifyIgnore();
            currentPoint = ((MapActivity)context).getWorkPoint();
            ((MapActivity)context).initTool(this);
        }


        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Offers only FeatureLayers that are visible, in scale range, not in the application layer
     * list and not in the ignore list. They keep the order of mapView.getLayers, and the returned
     * list may be empty.
     */
    private ArrayList<IdentifyLayer> getAvaiableLayers(){
        List<String> allApplicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        ArrayList<IdentifyLayer> layers = new ArrayList<IdentifyLayer>();
        for (Layer l : mapView.getLayers()) {
            if (l instanceof FeatureLayer) {
                if (!allApplicationLayers.contains(l.getName()) &&
                    !layersToIgnore.contains(l.getName()) &&
                    checkLayerVisibleAtCurrentScale(l) &&
                    l.isVisible()) {
                    layers.add(new IdentifyLayer(l.getName(), (FeatureLayer) l));
                }
            }
        }
        return layers;
    }
    /**
     * Pairs a display name with its layer. toString returns the name, and the spinner's
     * ArrayAdapter displays that name.
     */
    public class IdentifyLayer {
        public  String name;
        public  FeatureLayer layer;

        public IdentifyLayer(String name, FeatureLayer layer) {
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

        public void setLayer(FeatureLayer layer) {
            this.layer = layer;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A limit of 0 means there is no bound on that side. For example, with minScale 50000 and
     * maxScale 1000, a map scale of 20000 passes both tests, but 60000 fails the first one.
     */
    private boolean checkLayerVisibleAtCurrentScale(Layer layer){
        return (((layer.getMinScale() == 0.0 ? true : mapView.getScale() <= layer.getMinScale())  &&
                (layer.getMaxScale() == 0.0 ? true : mapView.getScale() >= layer.getMaxScale())));

    }

    @Override
    public void onBackPressed() {
        finishIdentifyTool();
    }

    /**
     * Restores the map listeners and clears the highlight before the fragment goes away. It stores
     * the spinner position, which is -1 when nothing is selected, so the next opening can
     * preselect the same layer.
     */
    private void finishIdentifyTool() {
        mapView.setOnSingleTapListener(mOldOnSingleTapListener);
        mapView.setOnZoomListener(mOldOnZoomListener);
        if (selectedLayerToIdentify != null && selectedLayerToIdentify instanceof FeatureLayer) {
            ((FeatureLayer) selectedLayerToIdentify).clearSelection();
        }
        ((MapActivity)getActivity()).setIdentifyPosLayer(layersOption.getSelectedItemPosition());
        finishActualFragment();
    }

    private void finishActualFragment() {

        // Removes this fragment in a transaction and then tells the activity that the tool has
        // ended.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();

        ((MapActivity)getActivity()).finishTool();
    }
}
