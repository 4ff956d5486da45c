package com.telrenor.gisagri.fragments.tools;
import android.content.DialogInterface;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.utils.DialogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map tool that picks workflow geometries from a touch. A touch is checked first against the
 * current request's geometries, then against other requests, then against the feature layer and
 * the inactive graphics layer.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {
    /**
     * The same value of 10 is used in two ways. GeometryEngine.buffer takes it as 10 meters in map
     * space, while getFeatureIDs and getGraphicIDs take it as their screen tolerance argument.
     * Changing it changes both hit tests at once.
     */
    private static int TOUCH_BUFFER = 10;

    private MapView mapView;
    private FeatureLayer workflowLayer;
    private GraphicsLayer graphicsLayerInactive;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;

    private WorkflowGeometryType geometryType;
    private WorkflowEdicao workflowEdicao;
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    /**
     * Index into cachedPoints. It is -1 until the first snapshot is added, and then 0.
     */
    int currentPosition = -1;
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestInactivePosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    /**
     * Seleciona o geometry dentro da camada de workflow.
     */
    private void selectFeature(float x, float y) {
        if (workflowLayer != null) {
            Point touchedPoint = mapView.toMapPoint(x, y);
            // A 10 meter disc around the touch is used, so thin lines and small parts can still be
            // hit.
            Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));

            // Set when a match is found, so the outer loop can stop too.
            boolean talhaoJaFoiSelecionado = false;
            //Primeiro procura a geometria tocada entre as geometrias já selecionadas.
            if (currentWorkflowRequest.hasSelectedFeature()) {
                for (WorkflowRequestGeometry wig: currentWorkflowRequest.getWorkflowRequestGeometries()){
                    if (talhaoJaFoiSelecionado){
                        break;
                    }
                    for (Geometry geo : wig.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                            // The current geometry entry changes only in multigeometry mode with
                            // more than one entry. Otherwise the touched geometry is made editable
                            // inside the entry that is already current.
                            if(isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1){
                                currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wig);
                                // This is a clone, so edits land on the copy. The entry in
                                // getWorkflowRequestGeometries() is not replaced here.
                                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
                            }
                            selectEditableGeometry(geo);
                            printGeometries();
                            talhaoJaFoiSelecionado = true;
                            break;
                        }
                    }
                }
            }

            if (!talhaoJaFoiSelecionado) {
                boolean talhaoPertenceAOutraRequesicao = false;
                for (WorkflowRequest wip : listWorkflowRequest) {
                    // When the list holds exactly one request, the scan stops before checking
                    // anything, so nothing can block the selection.
                    if (listWorkflowRequest.size() == 1 || talhaoPertenceAOutraRequesicao) {
                        break;
                    }
                    if (!wip.equals(currentWorkflowRequest)) {
                        for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                            if (talhaoPertenceAOutraRequesicao) {
                                break;
                            }
                            for (Geometry geo : wig.getGeometryList()) {
                                // Geometries already in the current selection are skipped, because
                                // contains() compares with equals. This way, touching a geometry
                                // the current request already holds does not count as a conflict
                                // with another request.
                                if (!currentWorkflowRequestGeometry.getGeometryList().contains(geo) && GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                                    talhaoPertenceAOutraRequesicao = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // In single-geometry mode, a request that already has a selection and was modified
                // cannot switch to another feature by tapping. Multigeometry mode always gets past
                // this check.
                if (!talhaoPertenceAOutraRequesicao && (isMultigeometry() || !currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequest.getWasModified())) {
                    long selectionLayerId = 0;
                    // Only the first hit ID is used. An ID of 0 is treated as no hit, both here
                    // and in the later > 0 check.
                    long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                    if (ids.length > 0) {
                        selectionLayerId = ids[0];
                    }
                    if (workflowLayer != null && selectionLayerId > 0) {
                        // In multigeometry mode with a selection already present, a new geometry
                        // entry is started so the existing one is not overwritten. This has to
                        // happen before clearSelection and before the attributes are assigned.
                        if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                            newWorkflowRequestGeometry();
                        }
                        clearSelection();
                        // map the feature ID to the Feature
                        Feature edtFeature = workflowLayer.getFeature(selectionLayerId);
                        currentWorkflowRequestGeometry.setAttributes(edtFeature.getAttributes());

                        MultiPath geometry = null;
                        // geometryType must match the layer's geometry. Every type other than
                        // POLYGON is cast to Polyline.
                        if(geometryType == WorkflowGeometryType.POLYGON){
                            geometry =  (Polygon) edtFeature.getGeometry() ;
                        }else{
                            geometry =  (Polyline) edtFeature.getGeometry();
                        }

                        // Only LINE is measured by geodesic length. Every other type is measured
                        // by geodesic area, using the units from getLinearUnit or getAreaUnit.
                        if (geometryType == WorkflowGeometryType.LINE) {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), getLinearUnit()));
                        } else {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), getAreaUnit()));
                        }
                        // adjustStand turns the feature into a list of geometries. Only the first
                        // one that intersects the touch buffer becomes editable. If none does,
                        // nothing is made editable, but the selection flag is still set.
                        currentWorkflowRequestGeometry.setGeometryList(adjustStand(geometry));
                        for(Geometry g : currentWorkflowRequestGeometry.getGeometryList()){
                            if (GeometryEngine.intersects(g, touchEnvelope, mapView.getSpatialReference())) {
                                selectEditableGeometry(g);
                                break;
                            }
                        }
                        printGeometries();
                        currentWorkflowRequest.setHasSelectedFeature(true);
                    }
                    else if (!currentWorkflowRequest.getWasModified() && !isMultigeometry()) {
                        clearSelection();
                    }
                }
            }
        }
    }

    /**
     * Picks an already inserted geometry of the current request for editing and loads its vertices
     * as the undo starting point. If none is touched, it asks whether a new geometry should be
     * created at the touch point.
     */
    private void selectInsertedFeature(float x, float y) {
        //Não faz nada.
        if (hasFlagAffectedArea() && (workflowEdicao != null && workflowEdicao.getCdWorkflowEdicao() > -1)) {
            return;
        }
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
        boolean touchAreaFound = false;
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (touchAreaFound) {
                break;
            }
            for (Geometry geo : wrg.getGeometryList()) {
                if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                    touchAreaFound = true;
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrg);
                    // The clone is taken from the list at the index just found, so later edits
                    // touch the copy until it is written back below.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
                    currentWorkflowRequest.setSavedGeometry(geo.copy());
                    // The points are reset to a single GeoPoint that holds every vertex of the
                    // touched geometry.
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    // The undo cache is restarted, so index 0 is this first snapshot and
                    // currentPosition 0 refers to it.
                    cachedPoints = new ArrayList<>();
                    if (geometryType == WorkflowGeometryType.POINT){
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point)geo.copy());
                    }
                    else{
                        MultiPath multiPath = (MultiPath) geo.copy();
                        // Only the vertices of path 0 are copied into the GeoPoint. Any further
                        // parts of a multipart geometry are left out of the editable points.
                        for (int j = 0; j < multiPath.getPathSize(0); j++) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(multiPath.getPoint(j));
                        }
                    }

                    // These ArrayList clones are shallow. savedPoints and the cachedPoints
                    // snapshot are separate lists, but they share the same GeoPoint objects as
                    // currentWorkflowRequestGeometry.
                    currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    cachedPoints.add((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    currentPosition = 0;
                    // A further clone is stored, so the list entry does not share an object with
                    // currentWorkflowRequestGeometry.
                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    break;
                }
            }
        }
        if (touchAreaFound) {
            printGeometries();
            zoomToCurrentGeometry();
        } else {
            // The new-geometry prompt appears only in multigeometry mode or while the request is
            // unmodified.
            if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {
                DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // x and y are converted again when the user confirms, using the map view's
                        // state at that moment.
                        Point touchedPoint = mapView.toMapPoint(x, y);
                        newGeometry(touchedPoint);
                    }
                };
                DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_new_geometry),
                        getString(R.string.workflow_tool_ask_new_geometry),
                        getString(R.string.label_sim), positiveButton,
                        getString(R.string.label_nao), negativeButton, R.drawable.ic_view_add_64);
            }
        }
    }

    /**
     * Seleciona a geometria tocada para edição ou, se nenhuma for encontrada, pergunta se deve criar uma nova.
     */
    private void selectToUpdateInsertFeature(float x, float y) {
        boolean selectToUpdate = false;
        long selectionLayerId = 0;
        // A hit on the feature layer decides at once. The other searches run only when there is no
        // hit.
        long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
        if (ids.length > 0) {
            selectionLayerId = ids[0];
        }
        if (selectionLayerId > 0) {
            selectToUpdate = true;
        }
        //Procura entre as geometrias já selecionadas.
        if (!selectToUpdate) {
            Point touchedPoint = mapView.toMapPoint(x, y);
            Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
            if (currentWorkflowRequest.hasSelectedFeature()) {
                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (selectToUpdate) {
                        break;
                    }
                    for (Geometry geo : wig.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                            selectToUpdate = true;
                            break;
                        }
                    }
                }
            }
        }
        //Procura na layer de workflow não ativa.
        if (!selectToUpdate) {
            int grapId = 0;
            int[] ids2 = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
            if (ids2.length > 0) {
                grapId = ids2[0];
            }
            if (grapId > 0) {
                selectToUpdate = true;
            }
        }
        // Every kind of hit goes to the same selection routine with drawVertex false.
        if (selectToUpdate) {
            selectToUpdateFeature(x, y, false);
            zoomToCurrentGeometry();
        } else if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {
            DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Point touchedPoint = mapView.toMapPoint(x, y);
                    newGeometry(touchedPoint);
                }
            };
            DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_new_geometry),
                    getString(R.string.workflow_tool_ask_new_geometry),
                    getString(R.string.label_sim), positiveButton,
                    getString(R.string.label_nao), negativeButton, R.drawable.ic_view_add_64);
        }
    }

    /**
     * Seleciona um geometry para ser editado.
     */
    private void selectToUpdateFeature(float x, float y, boolean drawVertex) {
        // With drawVertex, the inactive-layer path also draws the vertices of the chosen geometry.
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
        boolean talhaoJaFoiSelecionado = false;
        if (currentWorkflowRequest.hasSelectedFeature()) {
            for (WorkflowRequestGeometry wig: currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (talhaoJaFoiSelecionado) {
                    break;
                }
                for (Geometry geo : wig.getGeometryList()) {
                    if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                        if(isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1){
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wig);
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
                        }
                        selectEditableGeometry(geo);
                        printGeometries();
                        talhaoJaFoiSelecionado = true;
                        break;
                    }
                }
            }
        }
        if (!talhaoJaFoiSelecionado) {
            boolean talhaoPertenceAOutraRequesicao = false;
            for (WorkflowRequest wip : listWorkflowRequest) {
                if (listWorkflowRequest.size() == 1 || talhaoPertenceAOutraRequesicao) {
                    break;
                }
                if (!wip.equals(currentWorkflowRequest)) {
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        if (talhaoPertenceAOutraRequesicao) {
                            break;
                        }
                        for (Geometry geo : wig.getGeometryList()) {
                            if (!currentWorkflowRequestGeometry.getGeometryList().contains(geo) && GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                                talhaoPertenceAOutraRequesicao = true;
                                break;
                            }
                        }
                    }
                }
            }

            // This check is the same shape as in selectFeature, but it is gated by
            // hasSpatialUpdate of the current geometry instead of getWasModified of the request.
            if (!talhaoPertenceAOutraRequesicao && (!currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequestGeometry.hasSpatialUpdate() || isMultigeometry())) {
                if (workflowLayer != null) {
                    long selectionLayerId = 0;
                    long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                    if (ids.length > 0) {
                        selectionLayerId = ids[0];
                    }
                    if (selectionLayerId > 0) {//Geometria encontrada dentro no layer.
                        if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                            newWorkflowRequestGeometry();
                        }
                        // map the feature ID to the Feature
                        Feature edtFeature = workflowLayer.getFeature(selectionLayerId);
                        // The origin key of the feature is recorded before its attributes and
                        // geometry are copied in.
                        currentWorkflowRequestGeometry.setGeometryOrigin(getChave(edtFeature));
                        currentWorkflowRequestGeometry.setAttributes(edtFeature.getAttributes());
                        // "S" marks a request taken from the active layer. The inactive path below
                        // sets "N".
                        currentWorkflowRequest.setAtivo("S");
                        MultiPath geometry = null;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            geometry = (Polygon) edtFeature.getGeometry();
                        } else {
                            geometry = (Polyline) edtFeature.getGeometry();
                        }
                        if (geometryType == WorkflowGeometryType.LINE) {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), getLinearUnit()));
                        } else {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), getAreaUnit()));
                        }
                        // A freshly selected feature starts at its full original size, which is
                        // 100 percent.
                        currentWorkflowRequestGeometry.setGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
                        currentWorkflowRequestGeometry.setPercentGeometrySize(100);
                        currentWorkflowRequestGeometry.setGeometryList(adjustStand(geometry));
                        for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                            if (GeometryEngine.intersects(g, touchEnvelope, mapView.getSpatialReference())) {
                                selectEditableGeometry(g);
                                break;
                            }
                        }
                        printGeometries();
                        currentWorkflowRequest.setHasSelectedFeature(true);
                        currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                        currentWorkflowRequest.setSavedGeometry(edtFeature.getGeometry());
                        cachedPoints.add((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                        currentPosition = 0;
                        // Both writes back need valid positions.
                        // currentWorkflowRequestGeometryPosition and
                        // currentWorkflowRequestPosition start at -1, and List.set throws with -1,
                        // so they must already point at the current entries when this runs.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    }
                    //Caso a geometria não tenha sido encontrada dentro do layer, procura na layer de workflow não ativa.
                    else if(graphicsLayerInactive != null && (!isMultigeometry() || !currentWorkflowRequest.hasSelectedFeature())){
                        int grapId = 0;
                        boolean geometriaPertenceAOutraWorkflowRequestInactive = false;
                        int[] ids2 = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
                        if (ids2.length > 0) {
                            grapId = ids2[0];
                        }
                        if (grapId > 0) {
                            // The graphic must hold a line or polygon for this MultiPath cast. Its
                            // parts are then matched against stored geometry lists through
                            // contains(), which uses equals.
                            List<Geometry> selectedGeometries = getGeometriesFromMultiPath((MultiPath) graphicsLayerInactive.getGraphic(grapId).getGeometry());
                            for(WorkflowRequest workflowRequest : listWorkflowRequestInactive){
                                if(geometriaPertenceAOutraWorkflowRequestInactive){
                                    break;
                                }
                                for(WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries())
                                {
                                    if(geometriaPertenceAOutraWorkflowRequestInactive){
                                        break;
                                    }
                                    for(Geometry geometry : workflowRequestGeometry.getGeometryList()){
                                        if(selectedGeometries.contains(geometry)){
                                            geometriaPertenceAOutraWorkflowRequestInactive = true;
                                            // Records which inactive request supplied the
                                            // geometry.
                                            currentWorkflowRequestInactivePosition = listWorkflowRequestInactive.indexOf(workflowRequest);
                                            currentWorkflowRequest.setAtivo("N");
                                            currentWorkflowRequest.setHasSelectedFeature(true);
                                            if(currentWorkflowRequestGeometry.getGeoPoints() != null){
                                                currentWorkflowRequest.setSavedPoints((ArrayList)currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }
                                            currentWorkflowRequest.setAttributeFragment(workflowRequest.getAttributeFragment());
                                            if(workflowRequest.getSavedGeometry() != null){
                                                currentWorkflowRequest.setSavedGeometry(workflowRequest.getSavedGeometry().copy());
                                            }
                                            currentWorkflowRequestGeometry.setSpatialUpdate(workflowRequest.hasSpatialUpdate());
                                            // Cloned lists mean that adding or removing parts
                                            // later does not change the inactive request's own
                                            // lists. The geometries inside are still shared.
                                            currentWorkflowRequestGeometry.setGeometryList((ArrayList)workflowRequestGeometry.getGeometryList().clone());
                                            currentWorkflowRequestGeometry.setGeometryOrigin((ArrayList)workflowRequestGeometry.getGeometryOrigin().clone());
                                            currentWorkflowRequestGeometry.setPercentGeometrySize(workflowRequestGeometry.getPercentGeometrySize());
                                            // When an edition code exists or attributes were
                                            // saved, the attributes are rebuilt from the form.
                                            // Each field gets its first answer, and fields with no
                                            // answers are left out.
                                            if(workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()){
                                                currentWorkflowRequestGeometry.setAttributes(new HashMap<String, Object>());
                                                List<WorkflowFormData> listFormData = workflowRequest.getAttributeFragment().getListFormData();
                                                for(WorkflowFormData wfd : listFormData)
                                                {
                                                    if(wfd.getListaResposta() != null && wfd.getListaResposta().size() != 0){
                                                        currentWorkflowRequestGeometry.getAttributes().put(wfd.getField(), wfd.getListaResposta().get(0).getResposta());
                                                    }
                                                }
                                            }else{
                                                currentWorkflowRequestGeometry.setAttributes(workflowRequestGeometry.getAttributes());
                                            }
                                            if(currentWorkflowRequestGeometry.getGeoPoints() != null){
                                                cachedPoints.add((ArrayList)currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }

                                            currentPosition = 0;
                                            // The touch point is passed on, so the drawing can
                                            // focus on the part that was tapped.
                                            drawGeometryInactive(currentWorkflowRequestGeometry.getGeometryList(), touchedPoint, drawVertex);
                                            // This break only leaves the innermost loop. The flag
                                            // stops the two outer loops.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

}
