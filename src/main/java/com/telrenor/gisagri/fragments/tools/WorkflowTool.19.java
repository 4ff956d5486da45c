package com.telrenor.gisagri.fragments.tools;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Unit;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.OverlapedGeometry;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {
    private MapView mapView;
    private WorkflowEditTheme editTheme;
    private List<WorkflowEditTheme> editThemes;
    private HashMap<Long, Boolean> originalLayerVisibility;
    private boolean editableLayerOnly = true;
    private boolean showMiddleVertex = true;

    private FeatureLayer workflowLayer;
    public WorkflowRequest currentWorkflowRequest;
    public int currentWorkflowRequestPosition = -1;
    public List<WorkflowRequest> listWorkflowRequest;

    public int currentWorkflowRequestGeometryPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    public WorkflowProcessDefinition workflowProcessDefinition;

    /**
     * Touch tolerance, in meters, used to pick a geometry on long press
     */
     private static int TOUCH_BUFFER = 10;

    private WorkflowEditTheme getLightTheme() {

        SimpleFillSymbol simFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        simFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 1));
        SimpleRenderer simRenderer = new SimpleRenderer(simFillSymbol);

        //selectedSymbol
        SimpleFillSymbol selectedSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue));
        // Alpha 100 of 255 leaves the selected fill partly see-through.
        selectedSymbol.setAlpha(100);
        selectedSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue), 4));

        //selectedInGeometrySymbol
        SimpleFillSymbol selectedInGeometrySymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        selectedInGeometrySymbol.setAlpha(100);
        selectedInGeometrySymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectedInGeometrySymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 4, SimpleLineSymbol.STYLE.DASHDOTDOT));

        //innerSymbol
        SimpleFillSymbol innerSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt));
        // Alpha 0 draws only the outline of inner parts.
        innerSymbol.setAlpha(0);
        innerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 2));

        //outerSymbol
        SimpleFillSymbol outerSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.asbestos));
        outerSymbol.setAlpha(100);
        outerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.asbestos), 1));

        //selectedInToolSymbol
        SimpleFillSymbol selectedSymbolInList = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole));
        selectedSymbolInList.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectedSymbolInList.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole), 4));

        //overlapSymbol
        SimpleFillSymbol overlapSymbol = new SimpleFillSymbol(Color.rgb(100, 150, 255));

        //overlapedSymbol
        SimpleFillSymbol overlapedSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.orange));
        innerSymbol.setAlpha(0);
        innerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.orange), 2));

        return new WorkflowEditTheme("LIGHT", getString(R.string.workflow_theme_light))
            .setLayerRenderer(simRenderer)
            .setMarkerSymbols( new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.turquoise), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(Color.rgb(127, 140, 141), 20, SimpleMarkerSymbol.STYLE.CIRCLE))
            .setFillSymbols(selectedSymbol, selectedInGeometrySymbol, innerSymbol, outerSymbol, overlapSymbol, overlapedSymbol)
            .setSelectedInToolSymbol(selectedSymbolInList);
    }

    /**
     * Records each layer's visibility by ID, then leaves only basemap layers visible.
     */
    private void saveOriginalLayerVisibility() {
        originalLayerVisibility = new HashMap<Long, Boolean>();
        for (Layer tempLayer : mapView.getLayers()) {
            // Graphics layers and the workflow layer are not recorded, so restore never touches
            // them.
            if(tempLayer instanceof GraphicsLayer ||
                    workflowLayer != null && workflowLayer.getID() == tempLayer.getID()) {
                // Graphics layers and the workflow layer keep their visibility
                continue;
            }
            originalLayerVisibility.put(tempLayer.getID(), tempLayer.isVisible());
            tempLayer.setVisible(isBasemapLayer(tempLayer));
        }
    }

    /**
     * Does nothing if visibility was never saved.
     */
    private void restoreOriginalLayerVisibility() {
        if(originalLayerVisibility == null) {
            return;
        }
        for (Iterator<Map.Entry<Long, Boolean>> it = originalLayerVisibility.entrySet().iterator(); it.hasNext();) {
            try {
                Map.Entry<Long, Boolean> pair = it.next();
                Layer tempLayer = mapView.getLayerByID(pair.getKey());
                if (tempLayer != null) tempLayer.setVisible(pair.getValue());
                // Each entry is removed once applied, so a later restore does not apply it twice;
                // a layer no longer on the map is skipped.
                it.remove();
            } catch (Exception e) {
                ExceptionManager.manageException(this.getClass().getName(), "restoreOriginalLayerVisibility", e);
            }
        }
    }

    /**
     * Only these tiled and OpenStreetMap layers count as basemaps and stay visible while editable
     * layers only is on.
     */
    private boolean isBasemapLayer(Layer layer) {
        return layer instanceof ArcGISLocalTiledLayer ||
                layer instanceof ArcGISTiledMapServiceLayer ||
                layer instanceof OpenStreetMapLayer;
    }

    public void showWorkflowSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        //This will inflate the .xml to your alert dialog
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_workflow_settings,null);
        alertDialog.setView(dialogView);

        Switch swtLayerEditable = (Switch) dialogView.findViewById(R.id.workflow_settings_layes_editable);
        swtLayerEditable.setChecked(editableLayerOnly);
        swtLayerEditable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editableLayerOnly = isChecked;
                // Switching on hides non-basemap layers, and switching off brings back the
                // recorded visibility.
                if(editableLayerOnly) {
                    saveOriginalLayerVisibility();
                } else {
                    restoreOriginalLayerVisibility();
                }
            }
        });

        Switch swtMiddleVertex = (Switch) dialogView.findViewById(R.id.workflow_settings_middle_vertex);
        swtMiddleVertex.setChecked(showMiddleVertex);
        swtMiddleVertex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showMiddleVertex = isChecked;
            }
        });

        // Finds the current theme by ID; if none matches, the spinner keeps its first item.
        int i = 0, currentPosition = -1;
        for(WorkflowEditTheme tempEditTheme : editThemes) {
            if(editTheme.getID().equals(tempEditTheme.getID())) {
                currentPosition = i;
            }
            i++;
        }
        Spinner spThemes = (Spinner) dialogView.findViewById(R.id.workflow_settings_theme);
        ArrayAdapter<WorkflowEditTheme> areaOperadoraAdapter = new ArrayAdapter<WorkflowEditTheme>(this.getContext(), android.R.layout.simple_spinner_item, editThemes);
        areaOperadoraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spThemes.setAdapter(areaOperadoraAdapter);
        if(currentPosition > -1) spThemes.setSelection(currentPosition);
        // Spinner also reports the initial selection, so this runs once when the dialog opens,
        // reapplying the theme and deselecting the tool.
        spThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editTheme = editThemes.get(position);
                if(workflowLayer != null) {
                    // The new renderer is applied to the workflow layer right away, not on OK.
                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());
                }
                deselectTool();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        alertDialog.setCancelable(true);
        // OK only closes the dialog; every setting already took effect when it was changed.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Builds one new WorkflowRequest for each overlapped geometry of the current geometry, and
     * replaces listWorkflowRequest.
     */
    public void prepareAffectedAreaSave() {
        listWorkflowRequest = new ArrayList<>();
        // Form data is read once and each form gets its own clone of the list; ArrayList.clone is
        // shallow, so the WorkflowFormData items are shared.
        ArrayList<WorkflowFormData> originalListFormData = (ArrayList<WorkflowFormData>) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L, false);
        for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
            WorkflowRequest workflowRequest = new WorkflowRequest();
            workflowRequest.setHasSelectedFeature(true);
            workflowRequest.setIsNewRequest(true);
            workflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
            workflowRequest.setSavedAttributes(false);
            workflowRequest.setPendingChanges(false);
            workflowRequest.setAtivo("S");

            WorkflowRequestGeometry geometryNew = new WorkflowRequestGeometry();
            geometryNew.setGeometryList(new ArrayList<Geometry>());
            geometryNew.setGeometryOrigin(new ArrayList<>());
            geometryNew.setSpatialUpdate(false);
            // The first entry of each new request always holds the current geometry.
            geometryNew.getGeometryList().add(currentWorkflowRequestGeometry.getCurrentGeometry());

            workflowRequest.getWorkflowRequestGeometries().add(geometryNew);

            WorkflowRequestGeometry geometryOverlaped = new WorkflowRequestGeometry();
            geometryOverlaped.setGeometryList(new ArrayList<Geometry>());
            geometryOverlaped.setGeometryOrigin(new ArrayList<>());
            geometryOverlaped.setSpatialUpdate(false);
            // The overlapped entry takes the overlapped geometry list itself, replacing the empty
            // list set just above.
            geometryOverlaped.setGeometryList((ArrayList<Geometry>) overlapedGeometry.getGeometries());

            if(geometryOverlaped.getGeometryList().size() > 0) {
                geometryOverlaped.setGeoPoints(new ArrayList<GeoPoint>());
                geometryOverlaped.getGeoPoints().add(new GeoPoint());
                // The last overlapped geometry becomes the current one; the MultiPath cast needs a
                // polygon or polyline here.
                geometryOverlaped.setCurrentGeometry(geometryOverlaped.getGeometryList().get(geometryOverlaped.getGeometryList().size() -1).copy());
                Object multipath  = geometryOverlaped.getCurrentGeometry().copy();

                MultiPath currentGeometry = (MultiPath) multipath;
                for (int i = 0; i < currentGeometry.getPointCount(); i++) {
                    geometryOverlaped.getGeoPoints().get(0).getPoints().add(currentGeometry.getPoint(i));
                }

                geometryOverlaped.setGeometrySize(0);
                geometryOverlaped.setSelectedPoint(null);

                // The size attribute is the sum of getGeometrySize over all overlapped parts,
                // stored as a string, e.g. 120.5 and 79.5 give "200.0".
                double totalArea = 0;
                for(Geometry overGeo : geometryOverlaped.getGeometryList()) {
                    totalArea = totalArea + getGeometrySize(overGeo);
                }
                overlapedGeometry.getGeometryAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE, String.valueOf(totalArea));

                geometryOverlaped.setAttributes(overlapedGeometry.getGeometryAttributes());

                workflowRequest.getWorkflowRequestGeometries().add(geometryOverlaped);
            }
            DynamicFormFragment overlapedAttributesFragmentOverlaped = new DynamicFormFragment();
            overlapedAttributesFragmentOverlaped.setProcessDefinitionKey(workflowProcessDefinition.getId(), (List)originalListFormData.clone())
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes());
            workflowRequest.setAttributeFragment(overlapedAttributesFragmentOverlaped);

            if(workflowRequest.getWorkflowRequestGeometries().size() > 0) {
                copyListFormData(workflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());
                refreshGISAttributes(workflowRequest);

                listWorkflowRequest.add(workflowRequest);
            }
        }

        // Needs at least one overlapped geometry; with none the position is -1 and get throws
        // IndexOutOfBoundsException.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

        // Selects the last geometry of the last request, which is the overlapped entry when it had
        // parts, else the current geometry copy.
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
        currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Removing a part is only allowed while the geometry has no spatial update, so the
        // original geometry is still there to fall back on.
        if(isMultigeometry() && !currentWorkflowRequestGeometry.hasSpatialUpdate()) { // Multigeometry deve ter geometria original para poder "deleter"
            WorkflowRequestGeometry selectedGeometry = null;

            Point mapPoint = mapView.toMapPoint(x, y);
            // 9001: meter
            Geometry t = GeometryEngine.buffer(mapPoint, mapView.getSpatialReference(), TOUCH_BUFFER, Unit.create(9001));
            Polygon p = (Polygon) t;

            boolean isCurrentGeometry = false;

            int geometryPosition = -1;
            // Only the first WorkflowRequestGeometry with any part inside the 10 m touch buffer is
            // picked; geometryPosition is its index as found by indexOf.
            for(WorkflowRequestGeometry workflowRequestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if(selectedGeometry == null) {
                    geometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry);
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        if(GeometryEngine.intersects(p, geo, mapView.getSpatialReference())) {
                            selectedGeometry = workflowRequestGeometry;
                            isCurrentGeometry = currentWorkflowRequestGeometry.equals(workflowRequestGeometry);
                            break;
                        }
                    }
                } else {
                    break;
                }
            }

            // A geometry with a spatial update is never removed, even if it was hit.
            if(selectedGeometry != null && !selectedGeometry.hasSpatialUpdate()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(geometryPosition);
                // Pending changes are only raised if they were already pending or the attributes
                // were saved before.
                currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.savedAttributes());
                currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0);

                // If the last geometry was removed, the current geometry is reset to an empty one
                // and added back at position 0, so the request always keeps at least one entry.
                if(currentWorkflowRequest.getWorkflowRequestGeometries().size() == 0) {
                    currentWorkflowRequest.setHasSelectedFeature(false);

                    currentWorkflowRequestGeometry.setSpatialUpdate(false);
                    currentWorkflowRequestGeometry.setCdWorkflowGeometria(-1L);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());

                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);

                    currentWorkflowRequestGeometry.setAttributes(new HashMap<>());
                    currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    currentWorkflowRequestGeometryPosition = 0;
                    currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                } else if(isCurrentGeometry) {
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                } else if(geometryPosition < currentWorkflowRequestGeometryPosition) { // Remover uma geometria a esquerda reduza a posicao
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequestGeometryPosition - 1;
                }

                printGeometries();
                updateButtonMultigeometryVisibility();
                zoomToCurrentGeometry();
            }

        }
        // The long press is always reported as handled, even when nothing was removed.
        return true;
    }

}
