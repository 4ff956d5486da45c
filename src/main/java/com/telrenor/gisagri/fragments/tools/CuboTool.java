/*
 * Lets the user pick a cube of the current map from a spinner and then identify a map feature by
 * tapping, opening the cube detail screen for the tapped feature. Creating the view takes over the
 * map's single-tap listener and fills the spinner. Each spinner choice clears the cached layer and
 * field, so the next identify searches the map layers again. Each tap or selection selects the
 * features at actualPoint in the first visible feature layer that has the cube's identify field,
 * and passes that feature's field value to InsightCuboDetailActivity. Closing the tool restores
 * the earlier tap listener, clears the selection and removes the fragment.
 */
package com.telrenor.gisagri.fragments.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Point;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.InsightCuboDetailActivity;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Use the {@link CuboTool#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CuboTool extends FragmentTool  {

    /**
     * Key under which newInstance stores the serialized map in the arguments bundle and onCreate
     * reads it back.
     */
    private static final String PARAM_MAPA = "PARAM_MAPA";

    /**
     * Built from cubosForMap in changeCuboOption and used as the spinner adapter's data.
     */
    private List<CuboToolItem> listCubos;
    /**
     * Set only by the spinner listener; while it is null, doCuboIdentify does nothing.
     */
    private CuboToolItem cuboSelected;
    private GISagriMap currentMap;
    /**
     * Cube code mapped to its description, loaded in onCreateView.
     */
    private HashMap<Integer, String> cubosForMap;
    private Spinner cuboOptions;
    private MapView mapView;
    /**
     * Query geometry for the identify: starts as the activity's work point in onAttach and is
     * replaced by each tapped point.
     */
    private Point actualPoint;
    /**
     * Cached identify layer; null means the next identify must scan the map layers again, which
     * also happens on every tap while no layer qualifies.
     */
    private FeatureLayer cuboIdentifyLayer;
    /**
     * Field name as spelled in the layer's table, taken from checkFieldIdentify, so its case or
     * prefix can differ from the name stored for the cube.
     */
    private String fieldIdentify;


    /**
     * The listener that was in place before this tool; finishCuboTool puts it back.
     */
    private OnSingleTapListener mOldOnSingleTapListener;


    private OnFragmentInteractionListener mListener;

    public CuboTool() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mapa the map whose cubes are offered.
     * @return A new instance of fragment CuboTool.
     */
    public static CuboTool newInstance(GISagriMap mapa) {
        CuboTool fragment = new CuboTool();
        Bundle args = new Bundle();
        // The map travels in the arguments so onCreate can read it back; if there are no
        // arguments, currentMap stays null.
        args.putSerializable(PARAM_MAPA, mapa);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentMap = (GISagriMap) getArguments().getSerializable(PARAM_MAPA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cubo_tool, container, false);

        // Must be loaded before changeCuboOption builds the spinner items below.
        cubosForMap = Database.TABLE_GIS_CUBO.getCubosForMap(currentMap);

        // Assumes the host activity is a MapActivity, as the casts below do too.
        mapView = ((MapActivity)getActivity()).getCurrentMapView();

        // Needs mapView, so it must stay after the assignment above.
        defineOnMapClick();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.cubo_toolbar);
        ((MapActivity)getActivity()).setSupportActionBar(toolbar);


        if (((MapActivity)getActivity()).getSupportActionBar() != null) {
            ((MapActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.cubo_title));
            ((MapActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without this, the home/up item never reaches onOptionsItemSelected and the toolbar arrow
        // would not close the tool.
        setHasOptionsMenu(true);


        cuboOptions = (Spinner) view.findViewById(R.id.cubo_spinner_cubos);
        cuboOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cuboSelected = (CuboToolItem)cuboOptions.getSelectedItem();
                // Clearing the cache makes doCuboIdentify look for the newly chosen cube's field
                // instead of reusing the previous cube's layer.
                cuboIdentifyLayer = null;
                fieldIdentify = null;
                doCuboIdentify();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Runs after the listener is registered, so the spinner's selection events reach it.
        changeCuboOption();

        return view;
    }

    private void changeCuboOption(){
        // With no cubes, no adapter is set, cuboSelected stays null and taps have no effect.
        if(cubosForMap != null && cubosForMap.size() > 0) {
            // Items follow the HashMap's iteration order, not the order of the cube codes.
            List<Map.Entry<Integer, String>> cuboList = new ArrayList<Map.Entry<Integer,String>>(cubosForMap.entrySet());
            listCubos = new LinkedList<CuboToolItem>();
            for (Map.Entry<Integer, String> entry : cuboList) {
                listCubos.add(new CuboToolItem(entry.getKey(), entry.getValue()));
            }

            // The adapter shows each item's toString, which is the cube description.
            ArrayAdapter<CuboToolItem> adapter = new ArrayAdapter<CuboToolItem>(getContext(), R.layout.simple_spinner_item, listCubos);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cuboOptions.setAdapter(adapter);
        }
    }

    // defines the behavior when the user taps on the screen
    private void defineOnMapClick(){

        // Saved before being replaced so it can be restored when the tool closes.
        mOldOnSingleTapListener = mapView.getOnSingleTapListener();

        // my OnSingleTapListener
        OnSingleTapListener myOnSingleTapListener = new OnSingleTapListener() {
            public void onSingleTap(float x, float y) {

                // Converts screen pixels to map coordinates for the spatial query.
                actualPoint = mapView.toMapPoint(x, y);
                doCuboIdentify();
            }
        };
        mapView.setOnSingleTapListener(myOnSingleTapListener);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private void finishCuboTool(){
        // The previous listener is restored before the fragment is removed, so taps stop reaching
        // this tool.
        mapView.setOnSingleTapListener(mOldOnSingleTapListener);
        if(cuboIdentifyLayer != null && cuboIdentifyLayer instanceof FeatureLayer){
            // Removes the highlight left by selectFeatures.
            cuboIdentifyLayer.clearSelection();
        }
        finishActualFragment();
    }

    private void finishActualFragment(){
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();
        ((MapActivity)getActivity()).finishTool();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish this fragment
                finishCuboTool();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MapActivity host supplies the starting point and registers this tool.
        if (context instanceof MapActivity) {
            actualPoint = ((MapActivity)context).getWorkPoint();
            ((MapActivity)context).initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onBackPressed() {
        finishCuboTool();
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to a listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void doCuboIdentify(){
        if(cuboSelected != null){
            // The layer scan runs only when nothing is cached; later taps reuse the layer and
            // field.
            if(cuboIdentifyLayer == null){
                String campoRelatorio = Database.TABLE_CUBO_INFO.getCampoIdentify(cuboSelected.getCdRelatorio());
                List<FeatureLayer> lyrsIdentify = new LinkedList<>();
                List<String> fields = new LinkedList<>();
                boolean fieldFounded = false;
                // Layers are scanned in map order, and the first visible match is used.
                for (Layer l: mapView.getLayers()) {
                    if(l instanceof FeatureLayer){
                        String layerField = checkFieldIdentify(campoRelatorio, (FeatureLayer) l);
                        if(layerField != null) {
                            fieldFounded = true;

                            // A hidden layer with the field still sets fieldFounded, which picks
                            // the "layer hidden" message below instead of "field unavailable".
                            if(l.isVisible() && ! lyrsIdentify.contains(l)){
                                lyrsIdentify.add((FeatureLayer)l);
                                fields.add(layerField);
                            }
                        }

                    }
                }

                if(lyrsIdentify == null || lyrsIdentify.size() == 0) {
                    // The message depends on whether any feature layer had the field at all. Only
                    // the hidden-layer message is formatted with the field name.
                    String s = fieldFounded ? String.format(getString(R.string.erro_ly_cubo_invisivel), campoRelatorio) : getString(R.string.erro_ly_campo_identify_indisp);
                    Snackbar.make(getView(), s, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                    // Leaves the cache null, so the next tap repeats the scan, for example after
                    // the user makes a layer visible.
                    return;
                }



                // The layer and its field are taken from the same index, so they always belong
                // together.
                cuboIdentifyLayer = lyrsIdentify.get(0);
                fieldIdentify = fields.get(0);

            }

            doCuboQuery();
        }
    }


    private void doCuboQuery(){


        // Skips the query when no layer was found for the cube.
        if(cuboIdentifyLayer != null && fieldIdentify != null){
            QueryParameters qf = new QueryParameters();
            qf.setGeometry(actualPoint);
            qf.setReturnGeometry(true);
            qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);

            // Mode NEW replaces any earlier selection instead of adding to it; the results arrive
            // in the callback.
            cuboIdentifyLayer.selectFeatures(qf, FeatureLayer.SelectionMode.NEW, new CallbackListener<FeatureResult>() {
                @Override
                public void onError(Throwable e) {
                    ExceptionManager.manageException("CubeTool -> MyOnSingleTapListener", "onSingleTap", new Exception(e.getMessage()));
                }

                @Override
                public void onCallback(FeatureResult result) {
                    if (result != null && result.featureCount() != 0) {
                        Iterator<Object> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            Object element = iterator.next();
                            if (element instanceof Feature) {
                                Feature feature = (Feature) element;


                                // Attributes are keyed by the layer's own field name, which is why
                                // fieldIdentify keeps that spelling.
                                Object fieldValue = feature.getAttributes().get(fieldIdentify);
                                if(fieldValue != null && !fieldValue.toString().trim().isEmpty()){
                                    String valor = fieldValue.toString();


                                    // Whole numbers lose the decimal part: 1234.0 gives "1234" and
                                    // 12.7 gives "12". A value of 0.0 stays "0.0" because of the
                                    // zero check.
                                    if(fieldValue instanceof Double){
                                        try{
                                            Double dValue = Double.parseDouble(valor);
                                            int iValue = dValue.intValue();
                                            if(dValue != 0){
                                                valor = iValue+"";
                                            }
                                        }catch(Exception ex){
                                            ExceptionManager.manageException(this.getClass().getName(), "doCuboQuery", ex);
                                        }
                                    }



                                    startCuboViewer(valor);

                                }
                                // Stops after the first Feature whether or not its value was
                                // usable, so at most one viewer opens; a blank value opens none.
                                break;
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // Shown when the tap hit no feature of the identify layer.
                        Snackbar.make(getView(), getString(R.string.cubo_nenhum_resultado), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            });
        }

    }


    private void startCuboViewer(String fieldValue){
        Intent intent = new Intent(getActivity(), InsightCuboDetailActivity.class);

        // Reads the cube that is selected when the result arrives, not when the query was sent.
        int cdRelatorio = cuboSelected.getCdRelatorio();
        String cuboName = Database.TABLE_GIS_CUBO.getCuboName(cdRelatorio);

        Bundle bundle = new Bundle();
        bundle.putString(InsightCuboDetailActivity.PARAM_NM_MAPA, cuboName);
        bundle.putInt(InsightCuboDetailActivity.PARAM_CD_RELATORIO, cdRelatorio);
        bundle.putString(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, fieldValue);
        intent.putExtras(bundle);
        startActivity(intent);
    }



    /**
     * Spinner entry pairing a cube code with its description; toString supplies the label the
     * spinner shows.
     */
    private class CuboToolItem {


        private Integer cdRelatorio;
        private String dcrRelatorio;

        public CuboToolItem(Integer cdRelatorio, String dcrRelatorio){

            this.cdRelatorio = cdRelatorio;
            this.dcrRelatorio = dcrRelatorio;
        }


        public Integer getCdRelatorio() {
            return cdRelatorio;
        }

        public void setCdRelatorio(Integer cdRelatorio) {
            this.cdRelatorio = cdRelatorio;
        }

        public String getDcrRelatorio() {
            return dcrRelatorio;
        }

        public void setDcrRelatorio(String dcrRelatorio) {
            this.dcrRelatorio = dcrRelatorio;
        }

        @Override
        public String toString() {
            return dcrRelatorio;
        }

    }


    /**
     * Compares names case-insensitively after dropping any qualifier before the last "..": for a
     * table field "abc..CD_X" and a requested "cd_x", "abc..cd_x" becomes "cd_x" and matches, and
     * "abc..CD_X" is returned. Returns null when the layer has no feature table or no field
     * matches.
     */
    public String checkFieldIdentify(String field, FeatureLayer fl){
        FeatureTable ft = fl.getFeatureTable();
        if(ft != null){
            for(Field f: ft.getFields()){
                String fieldName = f.getName().toLowerCase();
                // qualified names: keep only the part after the last ".."
                if(fieldName.contains("..")){
                    // The dots are escaped because split takes a regular expression, where an
                    // unescaped dot matches any character.
                    String[] fieldNameSep =fieldName.split("\\.\\.");
                    fieldName = fieldNameSep[fieldNameSep.length-1];
                }
                if(fieldName.equals(field.toLowerCase())){
                    return f.getName();
                }


            }
        }

        return  null;
    }


}
