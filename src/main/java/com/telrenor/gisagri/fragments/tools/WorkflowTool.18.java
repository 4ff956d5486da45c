package com.telrenor.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Unit;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.models.UserPreference;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Map tool for editing workflow request geometries. It handles single taps and long presses, and
 * keeps the map's previous listeners so finishFragment can put them back.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {
    private FeatureLayer workflowLayer;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;
    private ToolEnum selectedTool;

    private WorkflowGeometryType geometryType;

    /**
     * Undo/redo history. Each entry is a snapshot of the geo points, and currentPosition indexes
     * the snapshot now shown (-1 before any history exists). Snapshots are cloned on the way in
     * and out, so edits to the live geometry never change a stored entry.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;

    private MapView mapView;
    private OnSingleTapListener oldSingleTapListener;
    private OnLongPressListener oldLongPressListener;

    TextView tvArea;

    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerDrawTool;
    private GraphicsLayer graphicsLayerCurrentEditHist;
    private GraphicsLayer graphicsLayerExtra;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerSplit;
    private GraphicsLayer graphicsLayerInactive;
    private GraphicsLayer graphicsLayerAffectedArea;

    /**
     * Index into currentWorkflowRequest's geometry list that updateArea overwrites. It must point
     * at an existing entry before updateArea runs, because set(-1, ...) throws.
     */
    public int currentWorkflowRequestGeometryPosition = -1;

    private List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();

    private View.OnClickListener ibEditVertexRedo_OnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redo is possible only while a newer snapshot exists past currentPosition.
                if (currentPosition < cachedPoints.size()-1){
                    currentPosition++;

                    // Restore a clone so that later edits do not write back into the history
                    // entry.
                    currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) cachedPoints.get(currentPosition).clone());
                    // Clear the edit layer before redrawing, so vertices from the replaced state
                    // do not stay on screen.
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            }
        };
    }
    private View.OnClickListener ibEditVertexUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 holds the initial state of the part, so undo stops there.
                if (currentPosition > 0){
                    currentPosition--;

                    currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) cachedPoints.get(currentPosition).clone());
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibEditVertexNewPart_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask before starting a new part only when there is edit history (currentPosition
                // > 0) and the first saved part already has points. "Yes" saves the current
                // geometry and "No" discards it.
                if (cachedPoints != null
                        && currentPosition > 0
                        && currentWorkflowRequest.getSavedPoints() != null
                        && currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() > 0) {

                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_dlg_unsaved_geometry), getString(R.string.label_sim), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNewPart(true);
                        }
                    }, getString(R.string.label_nao), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNewPart(false);
                        }
                    });
                }
                else{
                    // With no prompt, the geometry is saved only when the first saved part is
                    // empty.
                    startNewPart(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0);
                }
            }
        };
    }

    /**
     * The current edit is saved or cancelled first, before the geometry is reset. Resetting first
     * would lose the points that changedGeometryIfChangedPoints needs.
     */
    private void startNewPart(boolean saveCurrentGeometry){

        if (saveCurrentGeometry) {
            changedGeometryIfChangedPoints();
            deselectTool();
        }else{
            cancelEditVextex();
        }

        this.selectTool(ToolEnum.EDIT_VERTEX);

        // A new part always starts with exactly one empty GeoPoint in geo points, mid points and
        // saved points. Code such as updateArea reads index 0 without checking for an empty list.
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setCurrentGeometry(null);

        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());

        // Reset the history to a single snapshot of the empty part, so undo cannot go back into
        // the previous part.
        this.currentPosition = 0;
        this.cachedPoints = new ArrayList<>();
        this.cachedPoints.add(this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        printGeometries();

    }

    private View.OnClickListener ibEditVertexAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPoint(selectedTool, false);
            }
        };
    }

    public void finishCurrentFragment() {
        boolean savedAll = true;

        // Any request with pending changes is enough to need the second "unsaved" prompt.
        for (WorkflowRequest wip : listWorkflowRequest){
            if (wip.hasPendingChanges()){
                savedAll = false;
                break;
            }
        }

        // savedAll is evaluated now and captured by the listener. Changes made while the dialog is
        // open do not affect it.
        DialogUtils.showConfirmDialog(this.getContext(),
                getString(R.string.workflow_dlg_close_title),
                getString(R.string.workflow_dlg_close_message),
                getString(R.string.label_sim),
                dialogFinishConfirm(savedAll),
                getString(R.string.label_nao),
                dialogFinishCancel());
    }

    /**
     * "No" only dismisses the dialog and the tool stays active.
     */
    private DialogInterface.OnClickListener dialogFinishCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    private DialogInterface.OnClickListener dialogFinishConfirm(final boolean savedAll) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (savedAll) {
                    finishFragment();
                }else {
                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_close_title),
                            getString(R.string.workflow_dlg_unsaved_request), getString(R.string.label_sim), dialogSaveConfirm(),
                            getString(R.string.label_nao), dialogSaveDiscard());
                }
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing happens if validation fails, so the fragment stays open with the edits.
                if (validate()) {
                    showSaveWorkflowConfirm(true);
                }
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveDiscard() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishFragment();
            }
        };
    }

    /**
     * Teardown order matters. The tool is deselected while its layers still exist, the listeners
     * are restored, the graphics layers are removed, and only then is the fragment closed.
     */
    private void finishFragment() {
        // Deselect the tool if any
        this.deselectTool();

        // removes workflow layer
        this.removeWorkflowLayer();

        // Restore the layer visibility as it was before
        this.restoreOriginalLayerVisibility();

        // Restore onSingleTapListener from the map
        if (this.oldSingleTapListener != null) {
            // Restore the listeners only if some were captured. Otherwise the tool's own listeners
            // stay on the map.
            this.mapView.setOnSingleTapListener(this.oldSingleTapListener);
        }

        // Restore LongPressListener from the map
        if (this.oldLongPressListener != null) {
            this.mapView.setOnLongPressListener(this.oldLongPressListener);
        }

        if (this.graphicsLayerCurrentEdit != null){
            this.mapView.removeLayer(this.graphicsLayerCurrentEdit);
        }
        if (this.graphicsLayerCurrentEditHist != null){
            this.mapView.removeLayer(this.graphicsLayerCurrentEditHist);
        }

        if (this.graphicsLayerExtra != null){
            this.mapView.removeLayer(this.graphicsLayerExtra);
        }

        if (this.graphicsLayerAllItemPaths != null){
            this.mapView.removeLayer(this.graphicsLayerAllItemPaths);
        }

        if (this.graphicsLayerSplit != null){
            this.mapView.removeLayer(this.graphicsLayerSplit);
        }

        if (this.graphicsLayerInactive != null){
            this.mapView.removeLayer(this.graphicsLayerInactive);
        }

        if (this.graphicsLayerAffectedArea != null){
            this.mapView.removeLayer(this.graphicsLayerAffectedArea);
        }

        if (this.graphicsLayerDrawTool != null) {
            this.mapView.removeLayer(this.graphicsLayerDrawTool);
        }

        // Close the Fragment
        FragmentManager manager = this.getActivity().getSupportFragmentManager();
        // Removing the fragment and popping the back stack together leave no empty back-stack
        // entry behind.
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();
        manager.popBackStack();

        // Redesenha os workflows no mapa após finalizar o fragment
        ((MapActivity) getActivity()).drawWorkflows();
        ((MapActivity) getActivity()).finishTool();
    }

    private void removeWorkflowLayer(){
        if (workflowLayer != null){
            mapView.removeLayer(workflowLayer);
        }

        // Besides workflowLayer, every layer whose name starts with "WKF_LAYER_" is removed.
        // Unnamed layers are skipped.
        for(Layer layer : mapView.getLayers()){
            if(layer.getName() != null && layer.getName().startsWith("WKF_LAYER_")) mapView.removeLayer(layer);
        }
    }

    /**
     * Measures only the first part (index 0), and needs at least 2 points. Lines get a length in
     * the linear unit; every other geometry type gets a geodesic area in the area unit. When the
     * result is 0 or less, the label is cleared and no abbreviation is stored.
     */
    public void updateArea(boolean showArea) {
        Unit unit = null;
        double selectedArea = 0;

        String unidadeAbrev = "";

        if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {

            if (this.geometryType == WorkflowGeometryType.LINE) {
                Polyline line = new Polyline();
                line.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));

                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    line.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                unit = getLinearUnit();
                unidadeAbrev = unit.getAbbreviation();
                // calculateLength2D gives the planar length in map units, which convertFromMeters
                // then treats as meters.
                selectedArea = line.calculateLength2D();
                selectedArea = ((LinearUnit) unit).convertFromMeters(selectedArea);

            } else {
                MultiPath multipath = new Polygon();
                multipath.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));

                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    multipath.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                double tempArea;

                unit = getAreaUnit();
                unidadeAbrev = unit.getAbbreviation();

                if (this.geometryType == WorkflowGeometryType.LINE) {
                    tempArea = GeometryEngine.geodesicLength(multipath, mapView.getSpatialReference(), getLinearUnit());
                } else {

                    tempArea = GeometryEngine.geodesicArea(multipath,
                            mapView.getSpatialReference(), getAreaUnit());

                }

                // The sign of a geodesic area depends on ring orientation, so a negative value
                // here means the ring was drawn the other way round.
                if (tempArea < 0) multipath.reverseAllPaths();
                selectedArea = tempArea;
            }

        }

        if (selectedArea > 0) {
            NumberFormat f = NumberFormat.getNumberInstance();

            // Storing the abbreviation fixes the unit for this request. After this, getLinearUnit
            // and getAreaUnit prefer it over the user preferences.
            currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEO_ABREV, unidadeAbrev);

            // Point geometries never show a label, even when showArea is true.
            if (showArea && this.geometryType != WorkflowGeometryType.POINT){
                tvArea.setText(String.format("%s %s ", f.format(selectedArea), unidadeAbrev));
                tvArea.setVisibility(View.VISIBLE);
            }else{
                tvArea.setText("");
            }

        } else {
            tvArea.setText("");
        }

        // Runs even when nothing was measured. A clone is stored so that further edits to
        // currentWorkflowRequestGeometry do not change the request's list.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
    }

    /**
     * Priority order: the request's stored abbreviation, then the user's LINEAR_UNIT preference,
     * then the default distance unit. Any exception is logged and falls through to the default.
     */
    public LinearUnit getLinearUnit(){
        Unit unit = null;

        try {
            // FIELD_GEO_ABREV is shared with getAreaUnit. updateArea writes a linear abbreviation
            // for LINE geometries and an area abbreviation for the rest.
            if (currentWorkflowRequest.getAttributes()!= null && currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) != null) {

                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV).toString()).getUnit();

            } else if (userPreferences.size() > 0) {
                // Get Lineal Unit
                for (UserPreference userPreference : userPreferences) {

                    if (userPreference.getPreferenceKey().equals("LINEAR_UNIT")) {
                        unit = userPreference.getUnit();
                        break;
                    }

                }
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "getLinearUnit", e);
        }

        if (unit == null){

            unit = UnidadeMedidaUtils.getUnidadeDistanciaPadrao().getUnit();

        }

        return (LinearUnit) unit;
    }

    /**
     * Same priority as getLinearUnit, using the AREA_UNIT preference and then the default area
     * unit.
     */
    public AreaUnit getAreaUnit(){
        Unit unit = null;
        try {

            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) != null) {

                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV).toString()).getUnit();

            } else if (userPreferences.size() > 0) {
                // Get Area Unit
                for (UserPreference userPreference : userPreferences) {

                    if (userPreference.getPreferenceKey().equals("AREA_UNIT")) {
                        unit = userPreference.getUnit();
                        break;
                    }

                }

            }
        }catch(Exception e){
            ExceptionManager.manageException(this.getClass().getName(), "getAreaUnit", e);
        }

        if (unit == null){
            unit = UnidadeMedidaUtils.getUnidadeAreaPadrao().getUnit();
        }

        return (AreaUnit) unit;
    }

    public List<WorkflowEditTheme> getWorkflowEditThemes() {

        // The themes come in a fixed order, dark first and then light.
        List<WorkflowEditTheme> workflowEditThemes = new LinkedList<>();
        workflowEditThemes.add(getDarkTheme());
        workflowEditThemes.add(getLightTheme());

        return workflowEditThemes;
    }


    private WorkflowEditTheme getDarkTheme() {
        SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.white));
        // An alpha of 0 hides the fill, so layer features draw as white outlines only.
        simpleFillSymbol.setAlpha(0);
        simpleFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.white), 1));

        SimpleRenderer simRenderer = new SimpleRenderer(simpleFillSymbol);

        //Current Poligon
        SimpleFillSymbol selectedFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate));
        // Alpha runs from 0 to 255. 100 is about 39% opacity, 30 about 12% and 50 about 20%.
        selectedFillSymbol.setAlpha(100);
        selectedFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate), 4));

        //Historical Polygons
        SimpleFillSymbol histFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        histFillSymbol.setAlpha(100);
        histFillSymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        histFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.alizarin), 1, SimpleLineSymbol.STYLE.DASHDOTDOT));

        //Other Polygons same workflow
        SimpleFillSymbol extraFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.alizarin));
        extraFillSymbol.setAlpha(30);
        extraFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate), 2));

        //Other Workflows
        SimpleFillSymbol outerFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.concrete));
        outerFillSymbol.setAlpha(100);
        outerFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 1));

        // Selected Under Tool
        SimpleFillSymbol selectInToolFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole));
        selectInToolFillSymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectInToolFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole), 4));

        // Affected Area
        SimpleFillSymbol interseccaoFillSymbol = new SimpleFillSymbol(Color.rgb(100, 150, 255));

        // All Items
        SimpleFillSymbol itemGeometryFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.orange));
        itemGeometryFillSymbol.setAlpha(50);
        itemGeometryFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.orange), 2));

        return (WorkflowEditTheme) new WorkflowEditTheme("DARK", getString(R.string.workflow_theme_dark))
                .setLayerRenderer(simRenderer)
                .setMarkerSymbols(new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.turquoise), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.clouds), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(Color.rgb(127, 140, 141), 20, SimpleMarkerSymbol.STYLE.CIRCLE))
                .setFillSymbols(selectedFillSymbol
                        , histFillSymbol
                        , extraFillSymbol
                        , outerFillSymbol
                        , interseccaoFillSymbol
                        , itemGeometryFillSymbol)
                .setSelectedInToolSymbol(selectInToolFillSymbol);
    }

}
