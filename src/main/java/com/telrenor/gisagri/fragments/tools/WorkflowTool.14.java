package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CustomNumberPicker;
import com.telrenor.gisagri.models.OverlapedGeometry;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.ParameterRunnable;
import java.util.ArrayList;
import java.util.List;

/**
 * Map tool for editing workflow request geometries. It keeps one selected WorkflowRequest, one
 * selected WorkflowRequestGeometry inside it, and an undo history of point lists.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    /**
     * Distances are in metres, because the buffers use unit 9001; POINT_ZOOM_DISTANCE is used only
     * by zoomToPoint.
     */
    private static int POLYGON_ZOOM_DISTANCE = 100;
    private static int POINT_ZOOM_DISTANCE = 40;
    /**
     * Seconds, used when the interval picker gives 0 or invalid input.
     */
    private static int DEFAULT_AUTO_COLLECT_TIME = 5;

    private GraphicsLayer graphicsLayerAffectedArea;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerExtra;
    private GraphicsLayer graphicsLayerSplit;
    /**
     * Milliseconds between automatic collections, set only from the auto collect dialog.
     */
    private Integer intervalo;
    private MapView mapView;

    // Multigeometry
    public int currentWorkflowRequestPosition = -1;
    /**
     * -1 until a request is drawn; changeSelectedItemPath sets it to the last index and
     * printAffectedAreaGeometries sets it to 0.
     */
    public int currentWorkflowRequestGeometryPosition = -1;
    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;

    // Undo
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    /**
     * Index of the latest snapshot in cachedPoints; -1 means no history. It is raised before
     * add(index, ...), so each snapshot goes in at the next slot.
     */
    int currentPosition = -1;


    // --------------------------------------------------------------
    //    MULTIGEOMETRY
    // --------------------------------------------------------------

    private void printAffectedAreaGeometries() {
        // All edit layers are cleared first; if neither branch matches, the map is left without
        // these geometries.
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();
        graphicsLayerAffectedArea.removeAll();
        if (hasAffectedArea()) {
            // This branch reads index 0 of both lists without checks, so when an affected area is
            // flagged the first request geometry must hold at least one geometry.
            Geometry geometry = (Geometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().get(0);
            if (geometryType == WorkflowGeometryType.POINT)
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getVertexSymbol()));
            else
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getSelectedSymbol()));

            List<OverlapedGeometry> overlapedGeometries = currentWorkflowRequestGeometry.getOverlapedGeometries();
            for (OverlapedGeometry overlapedGeometry : overlapedGeometries) {
                for (Geometry geo : overlapedGeometry.getGeometries()) {
                    graphicsLayerAffectedArea.addGraphic(new Graphic(geo, getIntersectedSymbol()));
                }
            }
        } else if (currentWorkflowRequest.getWorkflowRequestGeometries() != null && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0 &&
                currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList() != null && currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().size() > 0) {
            Geometry geometry = (Geometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().get(0);
            this.currentWorkflowRequestGeometryPosition = 0;
            // The selection becomes the clone() result, not the list element, and the position is
            // forced to 0 so it matches that first entry.
            this.currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0).clone();
            if (geometryType == WorkflowGeometryType.POINT)
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getVertexSymbol()));
            else
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getSelectedSymbol()));

            // Geometries from index 1 on are drawn as extras that cannot be edited; lines use only
            // the outline of the fill symbol.
            for (int i = 1; i < currentWorkflowRequest.getWorkflowRequestGeometries().size(); i++) {
                WorkflowRequestGeometry wig = currentWorkflowRequest.getWorkflowRequestGeometries().get(i);
                for (Geometry geo : wig.getGeometryList()) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                    } else if (geometryType == WorkflowGeometryType.LINE) {
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getIntersectedSymbol().getOutline()));
                    } else{
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getIntersectedSymbol()));
                    }
                }
            }


            updateButtonMultigeometryVisibility();
            setItensBox();
            // The zoom targets the last request geometry, not the one selected at index 0.
            zoomToGeometry(currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1));
        }
    }

    /**
     * Draws the geometries of all WorkflowRequests, printing the selected one as editable
     */
    private void changeSelectedItemPath() {
        // All four layers are cleared first so nothing from the previous selection stays on the
        // map.
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();
        graphicsLayerAllItemPaths.removeAll();

        graphicsLayerAffectedArea.removeAll();

        if (hasFlagAffectedArea()) {
            printAffectedAreaGeometries();
        } else {
            for (WorkflowRequest wip : listWorkflowRequest) {
                // Matching uses equals, so any request equal to the current one is drawn as
                // editable rather than in the outer layer.
                if (!wip.equals(currentWorkflowRequest)) {
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        // Geometries of other requests with a null list are skipped.
                        if (wig.getGeometryList() != null) {
                            for (Geometry geo : wig.getGeometryList()) {
                                if (geometryType == WorkflowGeometryType.POINT) {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                                } else if (geometryType == WorkflowGeometryType.LINE) {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol().getOutline()));
                                } else {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol()));
                                }
                            }
                        }
                    }
                } else {
                    // The selected request always starts on its last geometry, so it must hold at
                    // least one; with an empty list the position would be -1 and get fails.
                    this.currentWorkflowRequestGeometryPosition = wip.getWorkflowRequestGeometries().size() - 1;
                    this.currentWorkflowRequestGeometry = wip.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                    printGeometries();
                }
            }

            updateButtonMultigeometryVisibility();
            setItensBox();
            zoomToCurrentGeometry();
        }
    }

    // Unit code 9001 is the metre
    private void zoomToPoint(Point point) {
        Geometry buffer = GeometryEngine.buffer(point, mapView.getSpatialReference(), POINT_ZOOM_DISTANCE, Unit.create(9001));
        mapView.setExtent(buffer, 230);
    }

    /**
     * Make the zoom in a given geometry
     *
     * @param workflowRequestGeometry geometry to zoom to
     */
    private void zoomToGeometry(WorkflowRequestGeometry workflowRequestGeometry) {
        // Nothing is zoomed when there is no current geometry; otherwise the full extent for the
        // geometry type is padded by POLYGON_ZOOM_DISTANCE metres.
        if (workflowRequestGeometry != null && workflowRequestGeometry.getCurrentGeometry() != null) {
            Geometry buffer = GeometryEngine.buffer(workflowRequestGeometry.getFullExtent(geometryType), mapView.getSpatialReference(), POLYGON_ZOOM_DISTANCE, Unit.create(9001));
            mapView.setExtent(buffer, 230);
        }
    }

    /**
     * Make the zoom in the current geometry
     */
    private void zoomToCurrentGeometry() {
        if (currentWorkflowRequestGeometry != null && currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
            Geometry buffer = GeometryEngine.buffer(currentWorkflowRequestGeometry.getFullExtent(geometryType), mapView.getSpatialReference(), POLYGON_ZOOM_DISTANCE, Unit.create(9001));
            mapView.setExtent(buffer, 230);
        }
    }

    /**
     * This no-op listener lets the negative button just close the dialog.
     */
    private DialogInterface.OnClickListener dialogCancelInsertFeatureCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelInsertFeatureConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The current request is removed only when another one remains, and the last one
                // is then selected; removing the only request closes the fragment instead.
                if (listWorkflowRequest.size() > 1) {

                    listWorkflowRequest.remove(currentWorkflowRequestPosition);
                    currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                    deselectTool();

                } else {
                    finishFragment();
                }
            }
        };
    }

    // ---------------------------------------------------------------------------
    //      #TOOL
    // --------------------------------------------------------------------------
    private void cancelEditVextex() {
        // Branch order matters: a saved geometry always wins, and the insert branches only apply
        // when nothing was saved before the edit.
        if (currentWorkflowRequest.getSavedGeometry() != null) {
            currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
            // The restored copy replaces the current geometry in place, or is appended when the
            // current geometry is no longer in the list, e.g. after it was cleared.
            int geoListIndex = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            if(geoListIndex == -1)
                currentWorkflowRequestGeometry.getGeometryList().add(currentWorkflowRequest.getSavedGeometry().copy());
            else
                currentWorkflowRequestGeometry.getGeometryList().set(geoListIndex, currentWorkflowRequest.getSavedGeometry().copy());
            currentWorkflowRequestGeometry.setCurrentGeometry(currentWorkflowRequest.getSavedGeometry().copy());

            // An empty first GeoPoint in the saved points means no feature was selected before the
            // edit, so the selection flag is dropped too.
            if(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0)
                currentWorkflowRequest.setHasSelectedFeature(false);
        }
        else if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.INSERT) && currentWorkflowRequestGeometry.isNewGeo()) {
            // This drops the newly added request geometry and steps back to the previous one, so
            // the position must be at least 1 here.
            if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);
                currentWorkflowRequestGeometryPosition = currentWorkflowRequestGeometryPosition - 1;
                currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
            } else {
                // The reset keeps one empty GeoPoint, because callers read getGeoPoints().get(0)
                // without a size check.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                currentWorkflowRequestGeometry.setNewGeo(false);
                currentWorkflowRequest.setHasSelectedFeature(false);
            }
        } else if((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.INSERT) && (currentWorkflowRequest.getSavedPoints() == null || currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) && currentWorkflowRequestGeometry.getGeometryList().size() > 0){
            // Only the unsaved current geometry is removed; if other geometries remain, one is
            // selected for editing again.
            if(currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentWorkflowRequestGeometry.getGeometryList().contains(currentWorkflowRequestGeometry.getCurrentGeometry()))
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            if(currentWorkflowRequestGeometry.getGeometryList().size() > 0){
                selectEditableGeometry();
            }
        }else {
            // Fallback: the current geometry is dropped and both point lists go back to a single
            // empty GeoPoint.
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        }

        // The edit layer is always cleared; the split layer may not exist yet, hence the null
        // check.
        graphicsLayerCurrentEdit.removeAll();
        if (graphicsLayerSplit != null)
            graphicsLayerSplit.removeAll();

        deselectTool();
    }

    private void cancelAutoCollect() {
        // Unlike cancelEditVextex, the saved points and saved geometry are used without null
        // checks, so auto collect must have stored both before starting.
        currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
        if (currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()) == -1)
            currentWorkflowRequestGeometry.getGeometryList().add(currentWorkflowRequest.getSavedGeometry().copy());
        else
            currentWorkflowRequestGeometry.getGeometryList().set(currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()), currentWorkflowRequest.getSavedGeometry().copy());
        // Copies are stored so that later edits to the current geometry leave the saved snapshot
        // unchanged.
        currentWorkflowRequestGeometry.setCurrentGeometry(currentWorkflowRequest.getSavedGeometry().copy());
        currentWorkflowRequest.setSplitPoints(new ArrayList<>());
        currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());

        if (graphicsLayerSplit != null)
            graphicsLayerSplit.removeAll();

        deselectTool();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelEditVextex();
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAutoCollect();
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    public void toolSelectByDrawing_OnClick() {
        selectTool(ToolEnum.SELECT_BY_DRAWING);
    }

    public void toolIntersect_OnClick() {
        selectTool(ToolEnum.INTERSECT);
    }

    public void toolEditVertex_OnClick() {
        toolEditVertex_OnClick(null);
    }

    public void toolEditVertex_OnClick(Point touchedPoint) {
        selectTool(ToolEnum.EDIT_VERTEX);

        // A touched point is appended to the first GeoPoint before drawing; vertices are drawn
        // only when at least one point exists.
        if (touchedPoint != null)
            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);

        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0)
            drawVertex();

        setUpOptions();
    }

    public void toolAutoCollect_OnClick() {
        autoCollect(ToolEnum.AUTO_COLLECT);
    }
    private void autoCollect(final ToolEnum tool) {
        View vw = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);

        final CustomNumberPicker npIntervalo = (CustomNumberPicker) vw.findViewById(R.id.dlg_gps_auto_time_value);
        final CheckBox cbxClearGeometry = (CheckBox) vw.findViewById(R.id.dlg_gps_auto_cbx_option);

        if (currentWorkflowRequest.hasSelectedFeature()) {
            vw.findViewById(R.id.dlg_gps_auto_ll_options).setVisibility(View.VISIBLE);
            cbxClearGeometry.setText(getString(R.string.workflow_dlg_auto_collect_clear_geo));
        }

        npIntervalo.setDrawableClickListener(new CustomNumberPicker.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                // Non-numeric text counts as 0; the left control never goes below 0 and the right
                // one has no upper bound.
                int qtd = 0;
                try {
                    qtd = Integer.parseInt(npIntervalo.getText().toString());
                } catch (Exception e) {
                    qtd = 0;
                }
                switch (target) {
                    case LEFT:
                        int newValue = qtd - 1;
                        if (newValue >= 0) {
                            qtd = newValue;
                            npIntervalo.setText(String.valueOf(qtd));
                        }
                        break;
                    case RIGHT:
                        qtd = qtd + 1;
                        npIntervalo.setText(String.valueOf(qtd));
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog
                .setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty, non-numeric or zero input falls back to the default, e.g. "0"
                        // gives 5000 ms and "12" gives 12000 ms.
                        int seconds;
                        try {
                            seconds = Integer.parseInt(npIntervalo.getText().toString());
                        } catch (NumberFormatException e) {
                            seconds = 0;
                        }
                        if (seconds > 0)
                            intervalo = seconds * 1000;
                        else
                            intervalo = DEFAULT_AUTO_COLLECT_TIME * 1000;

                        dialog.dismiss();
                        // The tool is selected before the geometry is cleared and GPS collection
                        // starts.
                        selectTool(tool);
                        // The clear option is shown only when a feature is selected, so the
                        // checkbox is ignored otherwise.
                        if (currentWorkflowRequest.hasSelectedFeature() && cbxClearGeometry.isChecked()) {
                            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                            currentWorkflowRequestGeometry.setCurrentGeometry(null);
                            // The emptied point list is inserted as a new undo step just after the
                            // current one.
                            currentPosition = currentPosition + 1;
                            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                            graphicsLayerCurrentEdit.removeAll();
                            // The saved geometry stays drawn as a reference while the new points
                            // are collected.
                            drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                        }
                        startGPSAuto(tool);
                    }
                });

        alertDialog
                .setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertDialog.create();
        dialog.setView(vw);
        // Dismissing with back acts like the negative button: nothing is selected and no
        // collection starts.
        dialog.setCancelable(true);
        dialog.show();
    }

    public void toolCopyGeometry_OnClick() {
        selectTool(ToolEnum.COPY_GEOMETRY);
    }

    public void toolMerge_OnClick() {
        selectTool(ToolEnum.MERGE);
        showGenericInfo(getString(R.string.workflow_select_geometry_to_merge));
        // The merge lists are reset, then seeded with every geometry of the current request
        // geometry, which is drawn as selected next to the others to choose from.
        currentWorkflowRequest.setMergeGeometries(new ArrayList<>());
        currentWorkflowRequest.setMergeGeometriesOrigin(new ArrayList<>());

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        printOtherGeometries();

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            currentWorkflowRequest.getMergeGeometries().add(geometry);
            Graphic graphic = new Graphic(geometry, getSelectedSymbol());
            graphicsLayerCurrentEdit.addGraphic(graphic);
        }
    }

    public void toolSplit_OnClick() {
        selectTool(ToolEnum.SPLIT);

    }

    /**
     * Close and save differ only in the flag passed: false here, true in onSaveAttributes.
     */
    public ParameterRunnable onCloseAttributes() {
        return new ParameterRunnable() {
            @Override
            public void run() {
                toolEditAttributes_OnClose(false);
            }
        };
    }

    public ParameterRunnable onSaveAttributes() {
        return new ParameterRunnable() {
            @Override
            public void run() {
                toolEditAttributes_OnClose(true);
            }
        };
    }
}
