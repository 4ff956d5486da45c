package com.telrenor.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {
    private MapView mapView;
    private FeatureLayer workflowLayer;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private LinearLayout llSelectByDrawing, llAutoCollect, llSplit, llIntersect;
    private ImageButton ibItemBack, ibItemNext;
    private GraphicsLayer graphicsLayerSplit;
    private GraphicsLayer graphicsLayerDrawTool;
    // TOOL VARS
    private ToolEnum selectedTool;
    public WorkflowProcessDefinition workflowProcessDefinition;
    
    /**
     * -1 means no request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public WorkflowRequest currentWorkflowRequest;
    
    public int currentWorkflowRequestGeometryPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    
    private Timer timerGPSAuto;
    /**
     * -1 means no point snapshot was taken before auto-collect.
     */
    int cachedPositionBeforeAutoCollect = -1;

    
    // // // // //
    // UTILS //
    // // // // //
    private void regroupFeatures(List<Geometry> combinedFeatures, ArrayList<Geometry>
            remainderGeometries) {
        // An empty combinedFeatures leaves the stored geometry list, percent and request
        // untouched.
        if(combinedFeatures.size() > 0) {
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
            currentWorkflowRequestGeometry.getGeometryList().addAll(combinedFeatures);
            currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentGeometry
                    (currentWorkflowRequestGeometry.getOriginalGeometrySize(),
                            currentWorkflowRequestGeometry.getGeometryList()));
            // set current
            currentWorkflowRequestGeometry.setCurrentGeometry(combinedFeatures.get
                    (combinedFeatures.size() - 1));
            // workflow workflowFeature point model
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            // copy vertices
            MultiPath mp = (MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry().copy();
            for (int i = 0; i < mp.getPointCount(); i++)
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mp.getPoint(i));
            currentWorkflowRequestGeometry.setSpatialUpdate(true);
            // // // //
            // updating..
            // // // //
            currentWorkflowRequest.getWorkflowRequestGeometries().set
                    (currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry)
                            currentWorkflowRequestGeometry.clone());
            currentWorkflowRequest.setPendingChanges(true);
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                    currentWorkflowRequest.clone());
            printGeometries();
        }
    
        // The remainder's share is what the kept parts do not cover: 62.5% kept leaves 37.5%. If
        // combinedFeatures was empty, this uses the percent already stored on the geometry.
        double percentGeoSize = 100 - currentWorkflowRequestGeometry.getPercentGeometrySize();
    
        // The remainder dialog is skipped only for a new geometry under UPDATE_INSERT. In that
        // case the remainder geometries are dropped.
        if(!(geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT &&
                currentWorkflowRequestGeometry.isNewGeo()))
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_regroup_use_remainder_geometries),
                    getString(R.string.label_sim),
                    useRemainderGeometriesConfirm(remainderGeometries,
                            currentWorkflowRequestPosition + 1, percentGeoSize),
                    getString(R.string.label_nao),
                    useRemainderGeometriesCancel(remainderGeometries, percentGeoSize));
    
        // This runs right after the dialog is requested, not from its buttons.
        deselectTool();
    }
    
    /**
     * All parts are merged into one Polygon for POLYGON, otherwise into one Polyline, so the size
     * is measured as a whole.
     */
    private double getPercentGeometry(double
                                              originalGeometrySize, List<Geometry> currentGeometries) {
        MultiPath currentMP;
        if(geometryType == WorkflowGeometryType.POLYGON)
            currentMP = new Polygon();
        else currentMP = new Polyline();
    
        for (Geometry geo : currentGeometries)
            currentMP.add((MultiPath) geo, false);
    
        return getPercentGeometry(originalGeometrySize, currentMP);
    }
    
    private double getPercentGeometry(double originalGeometrySize, Geometry currentMP) {
        double currentSize;
        // LINE is measured by geodesic length and every other type by geodesic area, in the units
        // from getLinearUnit / getAreaUnit.
        if(geometryType == WorkflowGeometryType.LINE)
            currentSize = GeometryEngine.geodesicLength(currentMP, mapView.getSpatialReference(),
                    getLinearUnit());
        else
            currentSize = GeometryEngine.geodesicArea(currentMP, mapView.getSpatialReference(),
                    getAreaUnit());
    
        double percentGeoSize = 0;
        // The percent stays 0 when the original size is zero or negative, or the measured size is
        // negative. Example: 25 of an original 100 gives 25.0.
        if(!(originalGeometrySize <= 0) && !(currentSize < 0))
            percentGeoSize = getPercentSize(currentSize, originalGeometrySize);
    
        return percentGeoSize;
    }
    
    private double getPercentSize(double size, double geoSize) {
        // Rounds to three decimals before dividing. DecimalFormat follows the default locale, so a
        // comma decimal separator is turned into a dot for Double.valueOf. "#.###" has no grouping
        // separator, so thousands never appear. Example: 1234.56789 becomes "1234,568", then
        // 1234.568.
        size = Double.valueOf(new DecimalFormat("#.###").format(size).replace(",", "."));
        geoSize = Double.valueOf(new DecimalFormat("#.###").format(geoSize).replace(",", "."));
    
        return (size * 100) / geoSize;
    }
    
    @NonNull
    private DialogInterface.OnClickListener useRemainderGeometriesConfirm(final ArrayList<Geometry>
                                                                                  remainderGeometries, final int position,
                                                                          final double percentGeoSize) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRemainderRequest(remainderGeometries, true, position, percentGeoSize);
            }
        };
    }
    
    @NonNull
    private DialogInterface.OnClickListener useRemainderGeometriesCancel(final ArrayList<Geometry>
                                                                                 remainderGeometries, final double percentGeoSAize) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRemainderRequest(remainderGeometries, false, -1, percentGeoSAize);
            }
        };
    }
    
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean active, int position, double percentGeoSize) {
        createRemainderRequest(remainderGeometries, active, position, percentGeoSize,
                currentWorkflowRequestGeometry.getAttributes(),
                currentWorkflowRequestGeometry.getGeometryOrigin());
    }
    
    /**
     * An empty remainder list makes this a no-op, so no empty request is ever created.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean active, int position, double percentGeoSize, Map<String, Object>
                                                attributes, ArrayList<String> geometryOrigin) {
        if(remainderGeometries.size() > 0) {
            // REQUEST //
            WorkflowRequest request = new WorkflowRequest();
            // The active flag is stored as "S" or "N".
            request.setAtivo(active ? "S" : "N");
            request.setSavedAttributes(currentWorkflowRequest.savedAttributes());
            request.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
            request.setAttributeFragment(new DynamicFormFragment().setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                            onSaveAttributes(), onCloseAttributes()));
            // If the current request's attributes were saved, its form data is copied into the new
            // form. Otherwise only the process definition key is set.
            if(currentWorkflowRequest.savedAttributes()) {
                request.getAttributeFragment().setProcessDefinitionKey
                        (workflowProcessDefinition.getId(), null);
                copyListFormData(request, currentWorkflowRequest.getAttributeFragment()
                        .getListFormData());
            } else request.getAttributeFragment().setProcessDefinitionKey
                    (workflowProcessDefinition.getId());
            // REQUEST GEO //
            WorkflowRequestGeometry requestGeometry = new WorkflowRequestGeometry();
            requestGeometry.setAttributes(attributes);
            requestGeometry.setGeometryList(remainderGeometries);
            requestGeometry.setGeometryOrigin(geometryOrigin);
            // set current
            requestGeometry.setCurrentGeometry(remainderGeometries.get(0));
            // workflow workflowFeature point model
            requestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            requestGeometry.getGeoPoints().add(new GeoPoint());
            // set size
            requestGeometry.setOriginalGeometrySize
                    (currentWorkflowRequestGeometry.getOriginalGeometrySize());
            requestGeometry.setPercentGeometrySize(percentGeoSize);
            // copy vertices
            MultiPath mp = (MultiPath) requestGeometry.getCurrentGeometry().copy();
            for (int i = 0; i < mp.getPointCount(); i++)
                requestGeometry.getGeoPoints().get(0).getPoints().add(mp.getPoint(i));
    
            requestGeometry.setGeometrySize(0);
            requestGeometry.setSelectedPoint(null);
            requestGeometry.setSpatialUpdate(true);
            // flag to denote currently selected feature
            request.setHasSelectedFeature(true);
            // // // //
            // adding..
            // // // //
            request.getWorkflowRequestGeometries().add(requestGeometry);
    
            // Active requests are inserted at position, which must lie within 0..size of
            // listWorkflowRequest. They are also drawn on the all-paths layer. Inactive ones are
            // only appended to the inactive list, and the position is ignored.
            if(active) {
                listWorkflowRequest.add(position, request);
                for (Geometry geo : remainderGeometries) {
                    Graphic graphic = new Graphic(geo, getOuterSymbol());
                    graphicsLayerAllItemPaths.addGraphic(graphic);
                }
            } else listWorkflowRequestInactive.add(request);
            setItensBox();
            printInactiveGeometries();
        }
    }
    
    // // // // //
    // HELPERS //
    // // // // //
    
    private View.OnClickListener ibCancel_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        };
    }
    
    /**
     * Auto-collect modes stop GPS and the timer, then fall back to their parent tool. Any other
     * tool goes to cancelTool.
     */
    private void cancelAction() {
        if(selectedTool == ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES)
            clearSelectionToGetProperties();
        else if(selectedTool == ToolEnum.SPLIT_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();
            selectedTool = ToolEnum.SPLIT;
        
            llAutoCollect.setVisibility(View.GONE);
            llSplit.setVisibility(View.VISIBLE);
            // Restores the split points saved before auto-collect started. ArrayList.clone is
            // shallow, so later list edits do not change the cached entry.
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedSplitPoints() != null &&
                    currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                currentWorkflowRequest.setCurrentSplitPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setSplitPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedSplitPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            // -1 marks that no snapshot is pending.
            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerSplit.removeAll();
        
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        }
        else if(selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();

            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llSelectByDrawing.setVisibility(View.VISIBLE);
        
            // Same restore as for split, using the cached draw points.
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedDrawPoints() != null &&
                    currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedDrawPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerDrawTool.removeAll();
        
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();
        }
        else if(selectedTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();

            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llIntersect.setVisibility(View.VISIBLE);
        
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedDrawPoints() != null &&
                    currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedDrawPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            cachedPositionBeforeAutoCollect = -1;

            setUpOptions();
        } else if(selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            // Cancelling a copy clears both the map selection and the pending attributes.
            workflowLayer.clearSelection();
            currentWorkflowRequest.setAttributesToCopy(null);
            cancelTool();
        }
        else cancelTool();
    }
    
    /**
     * The tool-specific cleanup runs before deselectTool. The confirm-dialog branches leave the
     * tool active until a dialog button acts.
     */
    private void cancelTool() {
        // turn off tool
        if(selectedTool == ToolEnum.EDIT_VERTEX) {
            // unsaved vertex changes: ask before discarding
            if(currentWorkflowRequest.getSavedPoints() != null &&
                    currentWorkflowRequestGeometry.getGeoPoints() != null &&
                    !currentWorkflowRequestGeometry.getGeoPoints().
                            equals(currentWorkflowRequest.getSavedPoints()))
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message),
                        getString(R.string.label_confirmar),
                        dialogCancelEditVertexConfirm(),
                        getString(R.string.label_cancel),
                        dialogCancelEditVertexCancel());
            else {
            /*
            Decides to keep the geo or not
             */
                if((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                        geometryOperation == WorkflowGeometryOperation.INSERT) && (
                        (currentWorkflowRequest.getSavedPoints() == null ||
                                currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() ==
                                        0))) {
                    // A new part of a multigeometry is removed outright and the previous part
                    // becomes current. If none remain, a fresh geometry is started.
                    if (currentWorkflowRequestGeometry.isNewGeo() && isMultigeometry()) {
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove
                                (currentWorkflowRequestGeometryPosition);
                        if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                            currentWorkflowRequestGeometryPosition--;
                            currentWorkflowRequestGeometry =
                                    currentWorkflowRequest.getWorkflowRequestGeometries().get
                                            (currentWorkflowRequestGeometryPosition);
                        }
                        else newWorkflowRequestGeometry();
                    } else if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                        // Otherwise only the current part is dropped. The current part is removed
                        // only when it is in the list.
                        if (currentWorkflowRequestGeometry.getCurrentGeometry() != null &&
                                currentWorkflowRequestGeometry.getGeometryList()
                                        .contains(currentWorkflowRequestGeometry.getCurrentGeometry()))
                            currentWorkflowRequestGeometry.getGeometryList()
                                    .remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                        // Selection is refreshed only if parts remain.
                        if (currentWorkflowRequestGeometry.getGeometryList().size() > 0)
                            selectEditableGeometry();
                    }
                }
                deselectTool();
            }
        }
        else if(selectedTool == ToolEnum.SPLIT) {
            // Both the live and cached split points are reset, so a later split starts from
            // nothing.
            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
            graphicsLayerSplit.removeAll();
            
            deselectTool();
        }
        else if(selectedTool == ToolEnum.AUTO_COLLECT) {
            // A saved geometry means there is collected work to lose, so the user is asked first.
            if(currentWorkflowRequest.getSavedGeometry() != null)
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message),
                        getString(R.string.label_confirmar),
                        dialogCancelAutoCollectConfirm(),
                        getString(R.string.label_cancel),
                        dialogCancelEditVertexCancel());
            else {
                // Discards the collected geometry and resets the saved and current points to a
                // single empty GeoPoint each.
                currentWorkflowRequestGeometry.getGeometryList().remove(
                        currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                // graphicsLayerSplit is null-checked here but not in the SPLIT branch.
                if(graphicsLayerSplit != null)
                    graphicsLayerSplit.removeAll();
    
                deselectTool();
            }
        }
        else if(selectedTool == ToolEnum.SEARCH) {
            toolSearch_OnClose();
        }
        else deselectTool();
    }
    
    private View.OnClickListener btnButtonMultigeometry_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultigeometryDialog();
            }
        };
    }
    
    private View.OnClickListener ibItemNext_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current request is written back as a clone before moving, so edits are kept
                // in the list. At the last item the button is hidden instead.
                if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition < listWorkflowRequest.size
                        () - 1) {
                    // back up last..
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                            currentWorkflowRequest.clone());
                    // reset itens to highlight the correct one
                    currentWorkflowRequestPosition++;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                } else
                    ibItemNext.setVisibility(View.INVISIBLE);
            }
        };
    }
    
    private View.OnClickListener ibItemBack_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors Next: save, then step back. At the first item the button is hidden.
                if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition > 0) {
                    // back up last..
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                            currentWorkflowRequest.clone());
                    // reset itens to highlight the correct one
                    currentWorkflowRequestPosition--;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                } else
                    ibItemBack.setVisibility(View.INVISIBLE);
            }
        };
    }
}
