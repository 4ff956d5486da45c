package com.telrenor.gisagri.fragments.tools;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class WorkflowTool extends FragmentTool implements
        OnSingleTapListener, OnLongPressListener {

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private MapView mapView;
    private LinearLayout llSelectLayer;
    private FeatureLayer workflowLayer;

    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;


    /**
     * Intersect geometria atual com a camada selecionada
     */
    private void intersect(final boolean createRemainderInativo, final boolean cropIfIsSingleGeometry) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private boolean hasIntersection;

            @Override
            protected void onPreExecute() {
                this.hasIntersection = false;
                // These snapshots are taken on the UI thread before doInBackground edits the
                // current request and geometry in place. onCancelled restores them, so a cancelled
                // run leaves both fields as they were.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();
                dialog = showToolInProgressDialog(getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_intersect_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect),
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                // cancel(false) does not stop doInBackground. That work runs to
                                // the end, and then onCancelled runs instead of onPostExecute. Its
                                // edits are thrown away by the restore there, and
                                // listWorkflowRequest is never written.
                                cancel(false);
                            }
                        });
            }

            @Override
            protected Void doInBackground(Void... params) {
                com.esri.core.geometry.Geometry drawGeometry;
                if (geometryOperation == WorkflowGeometryOperation.INSERT)
                    drawGeometry = currentWorkflowRequestGeometry.getCurrentGeometry();
                else
                    drawGeometry = currentWorkflowRequest.getDrawGeometry();
                // Multi-geometry or explicit cropping selects new features from the layer by the
                // drawn area. Otherwise only the geometries already in the request are clipped,
                // used as a mask.
                if ((isMultigeometry()) || (cropIfIsSingleGeometry)) {
                    //Seleciona por área de desenho
                    QueryParameters q = new QueryParameters();
                    q.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                    q.setGeometry(drawGeometry);
                    q.setReturnGeometry(true);
                    q.setWhere(workflowLayer.getDefinitionExpression());
                    // The query is started before the local removal loop, so the layer lookup runs
                    // while the loop works. fut.get() below blocks until it is done.
                    Future<FeatureResult> fut = workflowLayer.getFeatureTable().queryFeatures(q, null);
                    //Removo as geometrias cadastradas que intersectam com as geometrias desenhadas
                    List<WorkflowRequestGeometry> cloneReferences = (List<WorkflowRequestGeometry>)
                            ((ArrayList<WorkflowRequestGeometry>) currentWorkflowRequest.getWorkflowRequestGeometries()).clone();
                    for (WorkflowRequestGeometry wig : cloneReferences) {
                        for (com.esri.core.geometry.Geometry geo : wig.getGeometryList()) {
                            if (GeometryEngine.intersects(drawGeometry, geo, mapView.getSpatialReference())) {
                                currentWorkflowRequest.getWorkflowRequestGeometries().remove(wig);
                                // One intersecting piece is enough to drop the whole entry. The
                                // break avoids a second remove of the same entry.
                                break;
                            }
                        }
                    }
                    try {
                        FeatureResult res = fut.get();
                        for (Object obj : res) {
                            if (obj instanceof Feature) {
                                Feature f = (Feature) obj;
                                MultiPath geometry = (MultiPath) f.getGeometry();
                                MultiPath intersection = (MultiPath) GeometryEngine.intersect(drawGeometry, geometry, mapView.getSpatialReference());
                                ArrayList<com.esri.core.geometry.Geometry> listGeo = getGeometriesFromMultiPath(intersection);
                                if (listGeo != null && listGeo.size() > 0) {
                                    newWorkflowRequestGeometry(intersection, f, true);
                                    hasIntersection = true;
                                    // The part of the feature outside the drawn area becomes an
                                    // inactive request. Its share is measured against the
                                    // feature's geodesic length or area.
                                    if (createRemainderInativo) {
                                        MultiPath difference = (MultiPath) GeometryEngine.difference(geometry, intersection, mapView.getSpatialReference());
                                        if (geometryType == WorkflowGeometryType.LINE) {
                                            double geoSize = GeometryEngine.geodesicLength(f.getGeometry(), mapView.getSpatialReference(), getLinearUnit());
                                            double percentGeoSize = getPercentGeometry(geoSize, difference);
                                            createRemainderRequest(getGeometriesFromMultiPath(difference),
                                                    false, -1, percentGeoSize, f.getAttributes(), getChave(f));
                                        } else {
                                            double geoSize = GeometryEngine.geodesicArea(f.getGeometry(), mapView.getSpatialReference(), getAreaUnit());
                                            double percentGeoSize = getPercentGeometry(geoSize, difference);
                                            createRemainderRequest(getGeometriesFromMultiPath(difference),
                                                    false, -1, percentGeoSize, f.getAttributes(), getChave(f));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //Seleciona por máscara
                    for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                        MultiPath editable;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            editable = new Polygon();
                        } else {
                            editable = new Polyline();
                        }
                        for (com.esri.core.geometry.Geometry geo : wig.getGeometryList()) {
                            editable.add((MultiPath) geo, false);
                        }
                        MultiPath intersection = (MultiPath) GeometryEngine.intersect(drawGeometry, editable, mapView.getSpatialReference());
                        ArrayList<com.esri.core.geometry.Geometry> listGeo = getGeometriesFromMultiPath(intersection);
                        if (listGeo != null && listGeo.size() > 0) {
                            hasIntersection = true;
                            wig.setSpatialUpdate(true);
                            wig.setGeometryList(listGeo);
                            wig.setPercentGeometrySize(getPercentGeometry(wig.getOriginalGeometrySize(), intersection));
                            if (createRemainderInativo) {
                                MultiPath difference = (MultiPath) GeometryEngine.difference(editable, intersection, mapView.getSpatialReference());
                                // The remainder share is the rest of the original. If 30% is kept,
                                // the inactive remainder is given 70.
                                double percentGeoSize = 100d - wig.getPercentGeometrySize();
                                createRemainderRequest(getGeometriesFromMultiPath(difference),
                                        false, -1, percentGeoSize);
                            }
                        }
                    }
                }
                // The drawing state is cleared whether or not anything intersected, so the next
                // draw starts empty.
                currentWorkflowRequest.setCachedDrawPoints(null);
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (hasIntersection) {
                    currentWorkflowRequest.setHasSelectedFeature(true);
                    //remover ao concluir o intersect
                    if (geometryOperation == WorkflowGeometryOperation.INSERT ||
                            currentWorkflowRequestGeometry.getGeometryList() == null ||
                            currentWorkflowRequestGeometry.getGeometryList().size() == 0) {
                        // In INSERT the drawn placeholder is replaced by the clipped pieces, so it
                        // is removed. In other modes it is removed only when it holds no geometry.
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometry);
                    }
                    // The last entry becomes current. This needs the list to be non-empty after
                    // the removal above, or get(-1) throws.
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    // A clone is written back so the stored request does not change with later
                    // edits to currentWorkflowRequest.
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    selectEditableGeometry();
                    deleteUsedGeometriesFromLayer();
                    printInactiveGeometries();
                } else {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_tool_drawn_geo_doesnt_intersect_select_stand));
                }
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                //Recupera a geometria original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        task.execute();
    }

    /**
     * trigger Intersect geometria atual com a camada selecionada
     */
    private void intersect() {
        // Area selection always keeps the remainder. Other operations ask the user first.
        if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            intersect(true, false);
        } else {
            DialogInterface.OnClickListener dialogPositiveButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intersect(true, false);
                }
            };
            DialogInterface.OnClickListener dialogNegativeButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Answering no clips without creating remainder requests.
                    intersect(false, false);
                }
            };
            // Exibe confirmação
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_keep_remainder),
                    getString(R.string.label_sim), dialogPositiveButton,
                    getString(R.string.label_nao), dialogNegativeButton);
        }
    }

    /**
     * Rebuilds the editable points with one GeoPoint per path, indexed by path. For example, a
     * polyline with paths of 3 and 4 points gives two GeoPoints holding 3 and 4 points. getPathEnd
     * is exclusive.
     */
    private void selectEditableGeometry(Geometry geo) {
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
        MultiPath ml = (MultiPath) geo.copy();
        for (int i = 0; i < ml.getPathCount(); i++) {
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
            for (int j = ml.getPathStart(i); j < ml.getPathEnd(i); j++) {
                currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().add(ml.getPoint(j));
            }
        }
        // currentWorkflowRequestGeometryPosition must point at an existing entry, since set() does
        // not append.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
    }

    /**
     * Sinaliza a geometria atual como editavel
     */
    private void selectEditableGeometry() {
        // Uses the last geometry in the list. Throws if the list is empty.
        Geometry geo = currentWorkflowRequestGeometry.getGeometryList().get(currentWorkflowRequestGeometry.getGeometryList().size() - 1).copy();
        selectEditableGeometry(geo);
    }

    /**
     * Insere uma nova geometria vazia na relação de atualizações de geometria
     */
    private void newWorkflowRequestGeometry() {
        WorkflowRequestGeometry wig = new WorkflowRequestGeometry();
        wig.setCdWorkflowGeometria((long) -1);
        wig.setGeometryList(new ArrayList<Geometry>());
        wig.setCurrentGeometry(null);
        wig.setGeoPoints(new ArrayList<GeoPoint>());
        wig.getGeoPoints().add(new GeoPoint());
        wig.setAttributes(new HashMap<String, Object>());
        wig.setGeometryOrigin(new ArrayList<String>());
        wig.setSpatialUpdate(false);
        // The current geometry and the stored entry are separate clones. Changes to one are not
        // seen in the other until written back.
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
        // The size is read before add, so the position equals the index of the new entry.
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size();
        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) wig.clone());
    }

    /**
     * Insere uma geometria cadastrada na relação de atualizações de geometria
     */
    private boolean newWorkflowRequestGeometry(MultiPath geometry, Feature selectedFeature, boolean spatialUpdate) {
        // A feature piece already present in any request, compared with List.contains and so by
        // Geometry.equals, is not added again. The method then returns false.
        boolean create = true;
        ArrayList<Geometry> listGeo = getGeometriesFromMultiPath(geometry);
        int i = 0;
        for (WorkflowRequest wip : listWorkflowRequest) {
            if (!create)
                break;
            // For the current position the live currentWorkflowRequest is searched, not the list
            // entry. Its edits reach listWorkflowRequest only in onPostExecute.
            if (currentWorkflowRequestPosition != i) {
                for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                    if (!create)
                        break;
                    for (Geometry geo : wig.getGeometryList()) {
                        if (listGeo.contains(geo)) {
                            create = false;
                            break;
                        }
                    }
                }
            } else {
                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (!create)
                        break;
                    for (Geometry geo : wig.getGeometryList()) {
                        if (listGeo.contains(geo)) {
                            create = false;
                            break;
                        }
                    }
                }
            }
            i++;
        }
        if (create) {
            WorkflowRequestGeometry wig = new WorkflowRequestGeometry();
            wig.setGeometryList(listGeo);
            wig.setCdWorkflowGeometria((long) -1);
            wig.setSelectedPoint(null);
            wig.setAttributes(selectedFeature.getAttributes());
            // INSERT creates new geometry, so no origin key is recorded for it.
            if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                ArrayList<String> chave = getChave(selectedFeature);
                wig.setGeometryOrigin(chave);
            }
            wig.setGeoPoints(new ArrayList<GeoPoint>());
            wig.getGeoPoints().add(new GeoPoint());
            wig.setCurrentGeometry(null);
            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
                if (geometryType == WorkflowGeometryType.LINE) {
                    wig.setOriginalGeometrySize(GeometryEngine.geodesicLength((selectedFeature).getGeometry(), mapView.getSpatialReference(), getLinearUnit()));
                } else {
                    wig.setOriginalGeometrySize(GeometryEngine.geodesicArea((selectedFeature).getGeometry(), mapView.getSpatialReference(), getAreaUnit()));
                }
                wig.setPercentGeometrySize(getPercentGeometry(wig.getOriginalGeometrySize(), geometry));
                // Only a partial take counts as a spatial update. A piece covering 100% or more of
                // the feature keeps the feature's shape.
                wig.setSpatialUpdate(spatialUpdate && wig.getPercentGeometrySize() < 100);
            } else {
                wig.setSpatialUpdate(spatialUpdate);
            }
            // A clipped result with no parts is not stored. true is still returned.
            if (wig.getGeometryList().size() > 0) {
                currentWorkflowRequest.getWorkflowRequestGeometries().add(wig);
            }
        }
        return create;
    }

    private void copyGeometry() {
        // Nothing is copied when no copy geometries exist. The tool is still deselected.
        if (currentWorkflowRequest.getCopyGeometries() != null &&
                currentWorkflowRequest.getCopyGeometries().size() > 0) {
            List<Geometry> geometries = currentWorkflowRequest.getCopyGeometries().get(
                    currentWorkflowRequest.getSelectedLayerToCopyGeometries());
            for (Geometry geo : geometries) {
                currentWorkflowRequestGeometry.getGeometryList().add(geo);
            }
            // Only when nothing is being edited does the first copied geometry become the editable
            // one.
            if (currentWorkflowRequestGeometry.getCurrentGeometry() == null
                    && currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                MultiPath copiedGeo = (MultiPath) currentWorkflowRequestGeometry.getGeometryList().get(0);
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // getPointCount spans all paths, so the points of every path are flattened into
                // the single GeoPoint.
                for (int i = 0; i < copiedGeo.getPointCount(); i++) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(copiedGeo.getPoint(i));
                }
                currentWorkflowRequestGeometry.setCurrentGeometry(copiedGeo);
                // A clone is saved so later point edits do not change the saved points.
                currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                changedGeometry();
            }
            llSelectLayer.setVisibility(View.GONE);
            printGeometries();
        }
        deselectTool();
    }

    private void selectCopiedProperties() {
        workflowLayer.clearSelection();
        printOuterPaths();
        deselectTool();
    }

    /**
     * Trigger de confirmação de edição do segmento/ponto selecionado
     * Caso seja inclusão e ja tenha sido inserido algum ponto, força a confirmação da inclusão
     */
    private void editVertexConfirm() {
        // An INSERT with no points placed has nothing to confirm.
        if (geometryOperation == WorkflowGeometryOperation.INSERT &&
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0) {
            deselectTool();
        } else {
            // This is evaluated before changedGeometryIfChangedPoints, so it reflects the state
            // before the point changes are applied.
            boolean copyAttr = !currentWorkflowRequestGeometry.hasSpatialUpdate() &&
                    (geometryOperation == WorkflowGeometryOperation.INSERT ||
                            (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo()));
            changedGeometryIfChangedPoints();
            // The affected-area check takes precedence over copying attributes.
            if (hasFlagAffectedArea()) {
                selectIntersectedGeometries();
            } else if (copyAttr && workflowLayer != null) {
                selectFeatureToCopyAttributes();
            } else {
                deselectTool();
            }
        }
    }

}
