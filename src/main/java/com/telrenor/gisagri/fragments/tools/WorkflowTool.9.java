package com.telrenor.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    /**
     * This value serves both as the getFeatureIDs touch tolerance and as the metre radius of the
     * buffer in copyAttributes.
     */
    private static int TOUCH_BUFFER = 10;

    private Button btnButtonMultigeometry;

    private GraphicsLayer graphicsLayerExtra;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerSplit;
    private WorkflowEditTheme editTheme;

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;

    public WorkflowProcessDefinition workflowProcessDefinition;

    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;

    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    private ToolEnum selectedTool;

    private MapView mapView;

    private WorkflowReagrupar workflowReagrupar;

    private FeatureLayer workflowLayer;

    private LinearLayout llSelectLayer;
    private TextView tvSelectLayerTitle;

    /**
     * Função para detectar se o ponto tocado está próximo a um vértice de um GeoPoint
     *
     * @param x      Posição X tocada na tela
     * @param y      Posição Y tocada na tela
     * @param points Geopoint atual tocado
     * @param map    Instância do mapa atual
     * @return Posição do vértice mais próximo do geopoint
     */

    public int getSelectedGeoPointIndex(double x, double y, ArrayList<GeoPoint> points, MapView map) {

        if (points == null || points.size() == 0) {
            return -1;
        }

        // Get selected point
        for (int i = 0; i < points.size(); i++) {
            int pos = getSelectedPointIndex(x, y, points.get(i).getPoints(), map);
            if (pos > -1) {
                currentWorkflowRequest.setSelectedGeoPointIndex(i);
                return pos;
            }
        }
        return -1;
    }

    /**
     * Verifica se o ponto tocado está próximo a um vértice
     *
     * @param x      Posição X tocada na tela
     * @param y      Posição Y tocada na tela
     * @param points Geopoint selecionado atualmente
     * @param map    map
     * @return posição do vértice mais próximo do geopoint atual
     */
    public int getSelectedPointIndex(double x, double y, ArrayList<Point> points, MapView map) {

        if (points == null || points.size() == 0) {
            return -1;
        }

        int minVertexIndex = -1;
        // Starting from MAX_VALUE makes the first vertex the initial candidate. The strict
        // comparison keeps the earliest vertex on ties.
        double distSQ_Small = Double.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            Point p = map.toScreenPoint(points.get(i));
            double diffx = p.getX() - x;
            double diffy = p.getY() - y;
            double distSQ = diffx * diffx + diffy * diffy;
            if (distSQ < distSQ_Small) {
                minVertexIndex = i;
                distSQ_Small = distSQ;
            }
        }

        // Tolerance is a squared screen distance (40 px)
        boolean result = distSQ_Small < 1600;
        // The distance is measured in screen pixels, so the tolerance does not change with zoom.
        // Exactly 40 px, such as an offset of (24, 32) giving 1600, is rejected.
        if (!result) {
            minVertexIndex = -1;
        }
        return minVertexIndex;
    }


    @Override
    public void onSingleTap(float x, float y) {

        // selectedTool and geometryOperation must not be null, since switching on a null enum
        // throws NullPointerException. Combinations without a case, such as EDIT_VERTEX with
        // AREA_SELECT, do nothing.
        switch (selectedTool) {

            case NONE:

                switch (geometryOperation) {
                    case INSERT:
                        selectInsertedFeature(x, y);
                        break;
                    case SELECT:
                        selectFeature(x, y);
                        zoomToCurrentGeometry();
                        break;
                    case UPDATE:
                        selectToUpdateFeature(x, y, false);
                        zoomToCurrentGeometry();
                        break;
                    case UPDATE_INSERT:
                        selectToUpdateInsertFeature(x, y);
                        break;
                    case AREA_SELECT:
                        selectToUpdateFeature(x, y, false);
                        zoomToCurrentGeometry();
                        break;
                }
                break;
            case EDIT_VERTEX:

                switch (geometryOperation) {
                    case INSERT:
                        insertFeature(x, y);
                        break;
                    case SELECT:
                        selectFeature(x, y);
                        break;
                    case UPDATE:
                        updateFeature(x, y);
                        break;
                    case UPDATE_INSERT:
                        insertFeature(x, y);
                        break;
                }
                break;
            case SPLIT:
                insertSplitPoint(x, y);
                break;
            case SELECT_BY_DRAWING:
                drawToSelectFeatures(x, y, true);
                break;
            case INTERSECT:
                drawToIntersectFeatures(x, y, true);
                break;
            case COPY_GEOMETRY:
                selectToCopyGeometry(x, y);
                break;
            case MERGE:
                selectToMerge(x, y);
                break;
            case COPY_ATTRIBUTES:
                copyAttributes(x, y);
                break;
            case REGROUP:
                // REGROUP receives map coordinates, while the other tools receive screen
                // coordinates.
                workflowReagrupar.selectGeometry(mapView.toMapPoint(x, y));
                break;
            case SELECT_ITEM:
                selectItemFromMap(x, y);
                break;
            case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                selectMergedFeatureToGetProperties(x, y);
                break;
            case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
                selectCopiedFeatureToGetProperties(x, y);
                break;
        }

        // This runs after every tap, whichever tool handled it.
        updateButtonMultigeometryVisibility();
    }

    private void showMultigeometryDialog() {

        android.content.DialogInterface.OnClickListener confirmButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishCollectMultigeometry();
            }
        };

        // Cancelling just closes the dialog and keeps the multigeometry as it is.
        android.content.DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogUtils.showConfirmDialog(getContext()
                , getString(R.string.workflow_tool_multigeometry)
                , getString(R.string.workflow_tool_multigeometry_finish_collect)
                , getString(R.string.workflow_tool_multigeometry_finish_collect_label)
                , confirmButton
                , getString(R.string.label_ok)
                , cancelButton
                , R.drawable.ic_dialog_workflow_multigeometry);
    }

    private void finishCollectMultigeometry() {

        // The form data must be read before the request is removed from the list.
        List<WorkflowRequest> workflowRequestList = splitRequestGeometries(currentWorkflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());

        // The request is replaced by one new request per geometry, appended at the end of the
        // list. Requests after the old position move down by one.
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        listWorkflowRequest.addAll(workflowRequestList);

        // The last of the newly appended requests becomes current.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = (WorkflowRequest) listWorkflowRequest.get(currentWorkflowRequestPosition).clone();

        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.size() - 1;
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

        printGeometries();
        printOuterPaths();
        setItensBox();
    }

    private List<WorkflowRequest> splitRequestGeometries(WorkflowRequest currentWorkflowRequest, List<WorkflowFormData> listFormData) {

        List<WorkflowRequest> workflowRequestList = new ArrayList<>();

        // Each geometry entry becomes its own new request, marked active, pending and with unsaved
        // attributes.
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            WorkflowRequest workflowRequest = new WorkflowRequest();
            workflowRequest.setAtivo("S");
            workflowRequest.setHasSelectedFeature(true);
            workflowRequest.setIsNewRequest(true);
            workflowRequest.setSavedAttributes(false);
            workflowRequest.setPendingChanges(true);
            workflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());

            WorkflowRequestGeometry workflowRequestGeometry = (WorkflowRequestGeometry) wrg.clone();

            // Only the last entry of each geometryList is taken as the current geometry, so that
            // list must not be empty.
            Geometry geometry = wrg.getGeometryList().get(wrg.getGeometryList().size() - 1).copy();

            workflowRequestGeometry.setCdWorkflowGeometria(wrg.getCdWorkflowGeometria());

            if (wrg.getAttributes() != null)
                workflowRequestGeometry.setAttributes(wrg.getAttributes());
            else
                workflowRequestGeometry.setAttributes(new HashMap<String, Object>());

            workflowRequestGeometry.setSpatialUpdate(wrg.hasSpatialUpdate());
            workflowRequestGeometry.setGeometryOrigin(wrg.getGeometryOrigin());

            workflowRequestGeometry.setGeometryList(wrg.getGeometryList());

            workflowRequestGeometry.setGeometrySize(wrg.getGeometrySize());
            workflowRequestGeometry.setOriginalGeometrySize(wrg.getOriginalGeometrySize());
            workflowRequestGeometry.setPercentGeometrySize(wrg.getPercentGeometrySize());

            workflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());

            workflowRequestGeometry.setCurrentGeometry(geometry.copy());

            // Non-point geometries must be MultiPath, or the cast throws ClassCastException. The
            // vertices of all its parts go into the single GeoPoint, in order.
            if (geometryType == WorkflowGeometryType.POINT) {
                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) geometry.copy());
            } else {
                MultiPath currentGeometry = (MultiPath) geometry.copy();
                for (int i = 0; i < currentGeometry.getPointCount(); i++) {
                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(currentGeometry.getPoint(i));
                }
            }

            workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);

            // The flag is stored as the string "true" or "false", while the size below is stored
            // as a Double.
            workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE, Boolean.toString(getFlagSpatialUpdate()));

            // For LINE this sums geodesic length, and otherwise it sums area, over every geometry
            // in the list. For example, polygons of 1.5 and 2.0 area units store 3.5.
            double totalArea = 0;
            for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                if (geometryType == WorkflowGeometryType.LINE) {
                    totalArea += GeometryEngine.geodesicLength(geo, mapView.getSpatialReference(), getLinearUnit());
                } else {
                    totalArea += GeometryEngine.geodesicArea(geo, mapView.getSpatialReference(), getAreaUnit());
                }
            }

            workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE, totalArea);

            // The percentage is written only for AREA_SELECT and only when above zero, as a
            // string.
            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT)
                if (workflowRequestGeometry.getPercentGeometrySize() > 0)
                    workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE, String.valueOf(workflowRequestGeometry.getPercentGeometrySize()));

            workflowRequest.setAttributeFragment(
                    new DynamicFormFragment()
                            .setProcessDefinitionKey(workflowProcessDefinition.getId(), null)
                            .setWorkflowTool(this)
                            .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
            );

            // Form data is copied before refreshGISAttributes runs on the new request.
            copyListFormData(workflowRequest, listFormData);

            refreshGISAttributes(workflowRequest);

            workflowRequestList.add(workflowRequest);
        }

        return workflowRequestList;
    }

    private void updateButtonMultigeometryVisibility() {

        // The button is shown only with no tool active, more than one geometry, and no
        // affected-area flag.
        if (selectedTool == ToolEnum.NONE && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea())
            btnButtonMultigeometry.setVisibility(View.VISIBLE);
        else
            btnButtonMultigeometry.setVisibility(View.GONE);
    }

    private void selectToCopyGeometry(float x, float y) {

        llSelectLayer.setVisibility(View.GONE);

        currentWorkflowRequest.setCopyGeometries(new HashMap<>());
        currentWorkflowRequest.setLayersToCopy(new HashMap<>());

        graphicsLayerCurrentEdit.removeAll();

        List<FeatureLayer> visibleLayers = new ArrayList<>();

        for (Layer layer : mapView.getLayers()) {
            // A layer counts only if it is visible, drawn at the current scale, and has a feature
            // under the touch.
            if (layer instanceof FeatureLayer && layer.isVisible() && checkLayerVisibleAtActualScale(layer) && ((FeatureLayer) layer).getFeatureIDs(x, y, TOUCH_BUFFER).length > 0) {
                visibleLayers.add((FeatureLayer) layer);
            }
        }

        // With exactly one candidate layer it is selected directly and no layer chooser is shown.
        // With none, the copy maps stay empty and nothing is drawn.
        if (visibleLayers.size() == 1) {
            currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);

            long[] features = visibleLayers.get(0).getFeatureIDs(x, y, TOUCH_BUFFER);

            // Only the first feature ID is used. The geometry must be a MultiPath or the cast
            // throws.
            List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) visibleLayers.get(0).getFeature(features[0]).getGeometry());

            currentWorkflowRequest.getCopyGeometries().put(0, geometryList);
            currentWorkflowRequest.getLayersToCopy().put(0, visibleLayers.get(0).getName());


            for (Geometry geometry : geometryList) {
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
            }
        } else if (visibleLayers.size() >= 1) {
            currentWorkflowRequest.setVisibleIntersectedLayers(visibleLayers.size());
            currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);

            double selectScale = 0;
            for (int i = 0; i < visibleLayers.size(); i++) {

                long[] features = visibleLayers.get(i).getFeatureIDs(x, y, TOUCH_BUFFER);

                List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) visibleLayers.get(i).getFeature(features[0]).getGeometry());

                // Map keys are indices into visibleLayers, which follows the map's layer order.
                currentWorkflowRequest.getCopyGeometries().put(i, geometryList);
                currentWorkflowRequest.getLayersToCopy().put(i, visibleLayers.get(i).getName());

                // Define selected layer as min scale
                if (visibleLayers.get(i).getMinScale() > selectScale) {
                    selectScale = visibleLayers.get(i).getMinScale();
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(i);
                }
            }

            List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

            tvSelectLayerTitle.setText(visibleLayers.get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()).getName());
            for (Geometry geometry : geometryList) {
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
            }

            llSelectLayer.setVisibility(View.VISIBLE);
        }
    }

    private void copyAttributes(float x, float y) {

        if (workflowLayer == null)
            return;

        Point touchedPoint = mapView.toMapPoint(x, y);

        // Build search area
        Polygon bufferedTouchedPoint = (Polygon) GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));

        long selectionLayerId = 0;

        // Check if the workflow layer has a feature at the touched point
        long[] features = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);

        if (features.length > 0) {
            selectionLayerId = features[0];
        }

        // A feature ID of 0 is treated the same as no feature. Only the first ID under the touch
        // is used.
        if (selectionLayerId > 0) {
            // Selected feature on the saved layer
            graphicsLayerCurrentEdit.removeAll();
            Feature edtFeature = workflowLayer.getFeature(selectionLayerId);

            currentWorkflowRequest.setAttributesToCopy(edtFeature.getAttributes());

            graphicsLayerCurrentEdit.addGraphic(new Graphic(edtFeature.getGeometry(), editTheme.getToolSelectedSymbol()));

        } else {

            // Check other requests graphics
            ArrayList<WorkflowRequest> list = new ArrayList<>();
            list.addAll(listWorkflowRequest);
            list.addAll(listWorkflowRequestInactive);

            // Active requests are searched before inactive ones, and the loop never stops early.
            // Each match clears the layer and overwrites the attributes, so the last intersecting
            // geometry wins.
            for (WorkflowRequest workflowRequest : list) {
                for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {

                    for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {

                        if (GeometryEngine.intersects(geometry, bufferedTouchedPoint, mapView.getSpatialReference())) {
                            graphicsLayerCurrentEdit.removeAll();

                            // Saved or already edited requests take their attributes from the form
                            DynamicFormFragment frag = (DynamicFormFragment) workflowRequest.getAttributeFragment();

                            // Edited or saved requests copy the first answer of each form field,
                            // and set copiedFromForm, which is never reset to false here. Other
                            // requests copy their geometry attributes only when non-empty.
                            // Otherwise the previous attributesToCopy is kept.
                            if (workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()) {

                                currentWorkflowRequest.setAttributesToCopy(new HashMap<String, Object>());
                                currentWorkflowRequest.setCopiedFromForm(true);

                                for (WorkflowFormData formData : frag.getListFormData()) {
                                    if (formData.getField() != null) {
                                        if (formData.getListaResposta() != null && formData.getListaResposta().size() > 0)
                                            currentWorkflowRequest.getAttributesToCopy().put(formData.getField(), ((WorkflowResposta) formData.getListaResposta().get(0)).getResposta());
                                    }
                                }

                            } else {
                                if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().size() > 0)
                                    currentWorkflowRequest.setAttributesToCopy(workflowRequestGeometry.getAttributes());
                            }

                            graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
                        }
                    }
                }
            }
        }
    }

    private void insertSplitPoint(float x, float y) {

        if (currentWorkflowRequest.hasSelectedFeature()) {

            graphicsLayerSplit.removeAll();

            Point touchedPoint = mapView.toMapPoint(x, y);

            // On the first split tap, the cache is seeded with a snapshot of the existing split
            // points at position 0. This keeps the state before any new point as the first cache
            // entry.
            if (currentWorkflowRequest.getCachedSplitPoints() == null || currentWorkflowRequest.getCachedSplitPoints().size() == 0) {

                currentWorkflowRequest.setCurrentSplitPosition(0);

                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<ArrayList<Point>>());

                if (currentWorkflowRequest.getSplitPoints() == null) {
                    currentWorkflowRequest.setSplitPoints(new ArrayList<Point>());
                }

                currentWorkflowRequest.getCachedSplitPoints().add((ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());
            }

            currentWorkflowRequest.getSplitPoints().add(touchedPoint);

            currentWorkflowRequest.incCurrentSplitPosition();

            // The snapshot is inserted at the current position rather than appended. If the
            // position was moved back, later snapshots are shifted, not dropped. Starting empty,
            // the first tap gives cache [[], [p1]] at position 1, and the second gives [[], [p1],
            // [p1, p2]].
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(), (ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());

            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else {

            // With no feature selected yet, a tap only selects a feature and never becomes a split
            // point.
            selectFeature(x, y);
            if (currentWorkflowRequest.hasSelectedFeature()) {
                graphicsLayerExtra.removeAll();
                setUpOptions();
            }
        }
    }
}
