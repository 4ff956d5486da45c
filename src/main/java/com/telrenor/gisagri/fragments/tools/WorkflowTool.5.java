package com.telrenor.gisagri.fragments.tools;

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
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.List;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {


    private MapView mapView;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private WorkflowMapa workflowMapa;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;

    /**
     * The same value serves as the metre radius for every touch buffer and as the tolerance for
     * the layer hit tests in getFeatureIDs and getGraphicIDs, so changing it changes both.
     */
    private static int TOUCH_BUFFER = 10;

    private double gpsBuffer;

    /*
		 * Selected Tool
		 */
    private ToolEnum selectedTool;

    /*
         * Workflow Layers
         */
    private FeatureLayer workflowLayer;
    private GraphicsLayer graphicsLayerInactive;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerExtra;

    /*
     * Edit Themes
     */
    private WorkflowEditTheme editTheme;


    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;

    public int currentWorkflowRequestPosition = -1;

    /**
     * Splits a multipath into one geometry per path. Each part is a Polygon when geometryType is
     * POLYGON and a Polyline otherwise.
     */
    private ArrayList<Geometry> getGeometriesFromMultiPath(MultiPath multiPath) {
        ArrayList<Geometry> geometries = new ArrayList<>();

        for (int pathIdx = 0; pathIdx < multiPath.getPathCount(); pathIdx++) {
            int ini = multiPath.getPathStart(pathIdx);
            int fim = multiPath.getPathEnd(pathIdx);

            MultiPath geometry;
            if (geometryType == WorkflowGeometryType.POLYGON)
                geometry = new Polygon();
            else
                geometry = new Polyline();

            geometry.startPath(multiPath.getPoint(ini));
            // getPathEnd is one past the path's last point, so this copies points ini+1 to fim-1.
            for (int i = ini + 1; i < fim; i++)
                geometry.lineTo(multiPath.getPoint(i));

            // The new geometry has a single path, so index 0 is its only path. Closing it here
            // matches how selectToMerge rebuilds parts, so the list contains checks compare like
            // with like.
            if (!geometry.isClosedPath(0))
                geometry.closeAllPaths();

            geometries.add(geometry);
        }

        return geometries;
    }

    /**
     * Toggles the touched area in or out of the current request's merge list. Nothing happens when
     * the touch hits a geometry the current request already owns.
     */
    private void selectToMerge(float x, float y) {
        //verify if some request geometry was touched
        Point mapPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(mapPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        //verify if this Talhao is still free
        boolean talhaoJaFoiSelecionado = false;
        for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (talhaoJaFoiSelecionado)
                break;
            for (Geometry geo : wig.getGeometryList()) {
                if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                    talhaoJaFoiSelecionado = true;
                    break;
                }
            }
        }

        if (!talhaoJaFoiSelecionado) {
            //Select Feature in EDT
            long edtGrapId = 0L;
            if (workflowLayer != null) {
                // When several features overlap the touch, only the first ID is used. An ID of 0
                // counts as no hit.
                final long[] graphicIDs = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                if (graphicIDs.length > 0)
                    edtGrapId = graphicIDs[0];

                // Once a feature is found the method returns here, so the inactive graphics layer
                // is only searched when the feature layer had no hit.
                if (workflowLayer != null && edtGrapId > 0) {
                    Feature edtFeature = workflowLayer.getFeature(edtGrapId);
                    Polygon polygon = (Polygon) edtFeature.getGeometry();

                    //verify if this Talhao is still free
                    boolean canSelect = true;
                    // A feature already covered by any request's geometry, at the touch point,
                    // cannot be merged.
                    for (WorkflowRequest wip : listWorkflowRequest) {
                        if (!canSelect)
                            break;

                        for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                            if (canSelect) {
                                for (Geometry geo : wig.getGeometryList()) {
                                    if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                                        canSelect = false;
                                        break;
                                    }
                                }
                            } else
                                break;
                        }
                    }

                    if (canSelect) {
                        //Separa em poligonos individuais e alterna cada um na lista de geometrias do merge
                        for (int pathIdx = 0; pathIdx < polygon.getPathCount(); pathIdx++) {
                            int ini = polygon.getPathStart(pathIdx);
                            int fim = polygon.getPathEnd(pathIdx);

                            MultiPath multiPath = new Polygon();

                            multiPath.startPath(polygon.getPoint(ini));
                            for (int i = ini + 1; i < fim; i++)
                                multiPath.lineTo(polygon.getPoint(i));

                            if (!multiPath.isClosedPath(0))
                                multiPath.closeAllPaths();

                            // Each part is toggled. One already in the merge list is removed along
                            // with its key. A new part is added only if the current geometry does
                            // not already own it.
                            if (currentWorkflowRequest.getMergeGeometries().contains(multiPath)) {
                                currentWorkflowRequest.getMergeGeometries().remove(multiPath);
                                removeChave(edtFeature);
                            } else if (!currentWorkflowRequestGeometry.getGeometryList().contains(multiPath)) {
                                currentWorkflowRequest.getMergeGeometries().add(multiPath);
                                addChave(edtFeature);
                            }
                        }

                        //Desenhar todas as geometrias que serão utilizadas no merge.
                        graphicsLayerCurrentEdit.removeAll();
                        graphicsLayerExtra.removeAll();

                        // The current edit layer is rebuilt from the whole merge list, so it
                        // always shows exactly what will be merged.
                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic graphic = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.addGraphic(graphic);
                        }

                        printOtherGeometries();
                    }

                    return;
                } else if (graphicsLayerInactive != null) {
                    //verifica se alguma geometria já foi selecionada para o merge.

                    int grapId = 0;
                    final int[] inactiveGraphicIDs = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
                    if (inactiveGraphicIDs.length > 0)
                        grapId = inactiveGraphicIDs[0];

                    if (grapId > 0) {
                        Graphic graphic = graphicsLayerInactive.getGraphic(grapId);
                        List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) graphic.getGeometry());

                        for (Geometry geometry : geometryList) {
                            if (currentWorkflowRequest.getMergeGeometries().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().remove(geometry);
                                // ORIGIN holds the list of key strings carried by an inactive
                                // graphic. Graphics without it change the merge list but not the
                                // origin keys.
                                if (graphic.getAttributeValue("ORIGIN") != null) {
                                    removeChave((ArrayList<String>) graphic.getAttributeValue("ORIGIN"));
                                }
                            } else if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().add(geometry);
                                if (graphic.getAttributeValue("ORIGIN") != null) {
                                    addChave((ArrayList<String>) graphic.getAttributeValue("ORIGIN"));
                                }
                            }
                        }

                        //Desenhar todas as geometrias que serão utilizadas no merge.
                        graphicsLayerCurrentEdit.removeAll();
                        graphicsLayerExtra.removeAll();

                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic g = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.addGraphic(g);
                        }

                        printOtherGeometries();
                    }
                }
            }
        }
    }

    /**
     * Returns the main field's value as a one-item list. The list is empty when no main field is
     * set or the feature has no value for it.
     */
    private ArrayList<String> getChave(Feature edtFeature) {
        ArrayList<String> origin = new ArrayList<>();

        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null)
                origin.add(String.valueOf(obj));
        }

        return origin;
    }

    private void addChave(Feature edtFeature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null) {
                // Keys are kept unique, so the single remove in removeChave is enough to drop a
                // key.
                if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(String.valueOf(obj)))
                    currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(obj));
            }
        }
    }

    private void addChave(List<String> origins) {
        for (String origin : origins)
            if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(origin))
                currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(origin));
    }

    private void removeChave(Feature edtFeature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null)
                currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(obj));
        }
    }

    private void removeChave(List<String> origins) {
        for (String origin : origins)
            currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(origin));
    }

    /*
     * Selects the request geometry under the touched point and makes it the current one.
     */
    private void selectItemFromMap(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));
        boolean selectItem = false;

        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (selectItem)
                break;

            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag on, the first geometry of each request cannot be
                // picked by touch.
                if (hasFlagAffectedArea()) {
                    if (workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0)
                        continue;
                }

                if (selectItem)
                    break;
                else {
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                            currentWorkflowRequest = workflowRequest;
                            currentWorkflowRequestPosition = listWorkflowRequest.indexOf(workflowRequest);
                            currentWorkflowRequestGeometry = workflowRequestGeometry;
                            // The current geometry is a copy, so vertex edits do not change the
                            // stored geometry in the list.
                            currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
                            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (geometryType == WorkflowGeometryType.POINT) {
                                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) geo.copy());
                            } else {
                                // Under the affected-area flag the geometry becomes current but
                                // its vertices are not loaded for editing.
                                if (!hasFlagAffectedArea())
                                    selectEditableGeometry(geo.copy());
                            }
                            selectItem = true;
                            break;
                        }
                    }
                }
            }
        }

        // Only the first geometry hit is selected. After that the item path is refreshed and the
        // active tool is cleared.
        if (selectItem) {
            changeSelectedItemPath();
            deselectTool();
        }
    }

    private void selectCopiedFeatureToGetProperties(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        // Resetting first means a tap that hits no feature leaves nothing to copy. If several
        // features are hit, the last one's attributes are kept.
        currentWorkflowRequest.setAttributesToCopy(null);
        for (Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
            if (GeometryEngine.intersects(feature.getGeometry(), bufferedTouchedPolygon, mapView.getSpatialReference())) {
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());

                graphicsLayerCurrentEdit.addGraphic(new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol()));
            } else {
                graphicsLayerExtra.addGraphic(new Graphic(feature.getGeometry(), getExtraSymbol()));
            }
        }
        // The current geometry's outline is added last so it draws over the selected features.
        graphicsLayerCurrentEdit.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));
    }

    private void selectMergedFeatureToGetProperties(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        boolean intersected = false;

        MultiPath multiPath;
        for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
            if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                intersected = true;
                // The list geometry itself is made current, not a copy, so the equals test below
                // picks it out as the selected one.
                currentWorkflowRequestGeometry.setCurrentGeometry(geo);
                multiPath = (MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry();
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // Vertices of all paths are loaded into one GeoPoint.
                for (int i = 0; i < multiPath.getPointCount(); i++) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(multiPath.getPoint(i));
                }
                break;
            }
        }

        if (intersected) {
            graphicsLayerExtra.removeAll();
            graphicsLayerCurrentEdit.removeAll();

            final long[] edtGraphicIDs = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
            // If no feature lies under the touch, the attributes set earlier are kept.
            if (edtGraphicIDs.length > 0) {
                currentWorkflowRequestGeometry.setAttributes(workflowLayer.getFeature(edtGraphicIDs[0]).getAttributes());
            }

            for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                if (geo.equals(currentWorkflowRequestGeometry.getCurrentGeometry()))
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(geo, editTheme.getToolSelectedSymbol()));
                else
                    graphicsLayerExtra.addGraphic(new Graphic(geo, getExtraSymbol()));
            }
        }
    }

    private void clearSelectionToGetProperties() {
        graphicsLayerExtra.removeAll();
        graphicsLayerCurrentEdit.removeAll();

        // Clearing leaves one empty GeoPoint, so code that reads index 0 still finds an entry.
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
            graphicsLayerExtra.addGraphic(new Graphic(geo, getExtraSymbol()));
        }
    }

    private void drawGeometryInactive(List<Geometry> selectedGeometries, Point touchedPoint, boolean drawVertex) {
        boolean found = false;
        List<Graphic> extraGraphics;
        double j = 1;

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        // Grows the touch buffer until some geometry is hit
        while (!found) {
            extraGraphics = new ArrayList<>();
            Polygon bufferedTouchPoint = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                    TOUCH_BUFFER * j, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

            // Every geometry hit in the same pass resets the geo points and becomes current, so
            // the last hit in list order wins.
            for (Geometry geometry : selectedGeometries) {
                if (GeometryEngine.intersects(geometry, bufferedTouchPoint, mapView.getSpatialReference())) {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    // Only the first path's points are loaded, taken from index 0.
                    for (int i = 0; i < ((MultiPath) geometry).getPathSize(0); i++)
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(((MultiPath) geometry).getPoint(i));

                    found = true;

                    drawLine(false);
                    currentWorkflowRequestGeometry.setCurrentGeometry(geometry);

                    if (drawVertex && this.selectedTool != ToolEnum.SPLIT) {
                        drawVertex();
                    }
                } else {
                    Graphic graphic = new Graphic(geometry, geometryOperation == WorkflowGeometryOperation.SELECT
                            ? getSelectedSymbol() : getExtraSymbol());

                    extraGraphics.add(graphic);
                }
            }

            // Graphics collected on a pass that missed are dropped. Only the misses from the final
            // pass are drawn.
            if (found) {
                for (Graphic graphic : extraGraphics)
                    graphicsLayerExtra.addGraphic(graphic);
            } else
                j += 0.1;
        }

        printGeometries();
    }

    public void addGPSPoint(ToolEnum tool, boolean zoomToPoint) {
        // The location display must be running before getPoint can return the device position.
        if (!mapView.getLocationDisplayManager().isStarted())
            mapView.getLocationDisplayManager().start();

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point newPoint = mapView.getLocationDisplayManager().getPoint();
            if (zoomToPoint)
                zoomToPoint(newPoint);

            Geometry bufferedNewPoint;

            // With a zero buffer the duplicate test needs the new point to intersect the last
            // point exactly. With gpsBuffer 2, any fix within 2 m of the last collected point is
            // ignored.
            if(gpsBuffer == 0)
                bufferedNewPoint = newPoint;
            else
                bufferedNewPoint = GeometryEngine.buffer(newPoint, mapView.getSpatialReference(), gpsBuffer, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

            // The duplicate test only checks the last point of the selected GeoPoint, so returning
            // to an earlier vertex is still collected.
            if (tool == ToolEnum.EDIT_VERTEX || tool == ToolEnum.AUTO_COLLECT) {
                //Verifica se o último vértice coletado não é igual ao ponto atual
                boolean duplicatePoint = (currentWorkflowRequestGeometry.getGeoPoints() != null
                        && currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;

                if (!duplicatePoint) {
                    if (geometryType == WorkflowGeometryType.POINT)
                        currentWorkflowRequestGeometry.getGeoPoints().clear();

                    // On an empty cache the state before this point is stored first, so the first
                    // collected point has a snapshot to go back to. add(index, ...) needs
                    // currentPosition to be at most the cache size.
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }

                    currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(newPoint);
                    currentPosition++;
                    // ArrayList.clone copies only the list, so each snapshot shares its GeoPoint
                    // objects with the live list. Points added later to an existing GeoPoint also
                    // show up in earlier snapshots.
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                }
            } else if (tool == ToolEnum.SPLIT_AUTO_COLLECT) {
                //Verifica se o ponto já não está no último ponto split coletado
                boolean duplicatePoint = (currentWorkflowRequest.getSplitPoints() != null
                        && currentWorkflowRequest.getSplitPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequest.getSplitPoints().get(currentWorkflowRequest.getSplitPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;
                if (!duplicatePoint) {
                    // These tools take screen positions, so the GPS map point is converted back to
                    // screen coordinates.
                    Point screenPoint = mapView.toScreenPoint(newPoint);

                    insertSplitPoint((float) screenPoint.getX(), (float) screenPoint.getY());
                }
            } else if (tool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT || tool == ToolEnum.INTERSECT_AUTO_COLLECT) {
                //Verifica se o ponto já não está no último drawPoint coletado
                boolean duplicatePoint = (currentWorkflowRequest.getDrawPoints() != null
                        && currentWorkflowRequest.getDrawPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequest.getDrawPoints().get(currentWorkflowRequest.getDrawPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;
                if (!duplicatePoint) {
                    Point screenPoint = mapView.toScreenPoint(newPoint);

                    if (tool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT)
                        drawToSelectFeatures((float) screenPoint.getX(), (float) screenPoint.getY(), false);
                    else
                        drawToIntersectFeatures((float) screenPoint.getX(), (float) screenPoint.getY(), false);
                }
            }
        } else
            gps.showSettingsAlert();
    }
}
