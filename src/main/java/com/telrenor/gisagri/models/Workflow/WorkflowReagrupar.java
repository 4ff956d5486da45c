/*
 * Lets a user pick parts of a multipart polygon on a map and reports what share of its area is
 * picked. explodeGeometry splits the input into polygons, each made of an exterior ring plus the
 * non-exterior rings that follow it, and keeps them on the exploded layer and in
 * originalGeometryPath. Each tap passed to selectGeometry first tries to remove a picked part
 * under the point and otherwise adds every part under it, keeping a running area and reporting the
 * share to the OnGeometryChanged listener. explodeGeometry must run before selections, because it
 * sets areaTotal, and a listener must be set before any selection, because calculateArea calls it
 * unconditionally. After finishTool nulls both layers, the instance cannot be used again.
 */
package com.telrenor.gisagri.models.Workflow;

import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.List;

public class WorkflowReagrupar {

    /**
     * Outline and translucent fill colours given to each exploded part.
     */
    private int LINE_COLOR = Color.rgb(44, 62, 80);
    private int FILL_COLOR = Color.argb(50, 52, 73, 94);
    private MapView mapView;
    private GraphicsLayer explodedLayer, selectedLayer;
    private OnGeometryChanged onGeometryChanged;
    private AreaUnit areaUnit;
    /**
     * areaTotal is the geodesic area of the whole input in areaUnit; areaReagrupada is the sum of
     * the picked parts' areas in the same unit.
     */
    private double areaTotal, areaReagrupada;
    /**
     * Parts built by the last explodeGeometry call, in path order; getRemainderGeometries compares
     * the selection against this list.
     */
    private List<Geometry> originalGeometryPath;

    private SimpleFillSymbol symbolSelectedGeometry;

    /**
     * Only selectedLayer is added to the map here. The default picked-part symbol is a red fill at
     * alpha 100 with a red outline of width 4.
     */
    public WorkflowReagrupar(MapView mapView, AreaUnit areaUnit) {
        this.mapView = mapView;
        this.explodedLayer = new GraphicsLayer();
        this.selectedLayer = new GraphicsLayer();
        this.mapView.addLayer(selectedLayer);
        this.areaUnit = areaUnit;

        symbolSelectedGeometry = new SimpleFillSymbol(Color.RED);
        symbolSelectedGeometry.setAlpha(100);
        symbolSelectedGeometry.setOutline(new SimpleLineSymbol(Color.RED, 4));
    }

    /**
     * Returns this so calls can be chained; only graphics added after the call use the new symbol.
     */
    public WorkflowReagrupar setSelectedSymbol(SimpleFillSymbol symbolSelectedGeometry) {
        this.symbolSelectedGeometry = symbolSelectedGeometry;
        return this;
    }

    public void setOnGeometryChanged(OnGeometryChanged onGeometryChanged) {
        this.onGeometryChanged = onGeometryChanged;
    }


    /**
     * Unions all picked parts into one geometry in the map's spatial reference; returns null when
     * nothing is picked.
     */
    public Geometry getGeometry() {
        if (selectedLayer.getNumberOfGraphics() > 0) {

            Geometry outgoingGeometryPolygon[] = new Geometry[selectedLayer.getNumberOfGraphics()];

            int index = 0;
            for (int graphic : selectedLayer.getGraphicIDs()) {
                outgoingGeometryPolygon[index] = selectedLayer.getGraphic(graphic).getGeometry();
                index++;
            }
            if (outgoingGeometryPolygon.length > 0) {
                return GeometryEngine.union(outgoingGeometryPolygon, mapView.getSpatialReference());
            }
        }
        return null;
    }

    /**
     * Returns the picked parts in the layer's graphic-ID order, or an empty list when nothing is
     * picked.
     */
    public List<Geometry> getGeometries() {
        List<Geometry> outgoingGeometries = new ArrayList<>();
        if(selectedLayer.getNumberOfGraphics() > 0){
            for (int graphic : selectedLayer.getGraphicIDs()) {
                outgoingGeometries.add(selectedLayer.getGraphic(graphic).getGeometry());
            }
        }
        return outgoingGeometries;
    }

    /**
     * Returns the parts from the last explode that are not in the current selection, compared with
     * List.contains (Geometry.equals). The result is empty if explodeGeometry never ran.
     */
    public ArrayList<Geometry> getRemainderGeometries() {
        ArrayList<Geometry> remainderGeometries = new ArrayList<>();
        List<Geometry> explodedGeometries = getGeometries();
        if (originalGeometryPath != null && originalGeometryPath.size() > 0) {
            for (Geometry geometry : originalGeometryPath) {
                if (!explodedGeometries.contains(geometry)) {
                    remainderGeometries.add(geometry);
                }
            }
        }
        return remainderGeometries;
    }

    // Splits each path of a multipart geometry into its own polygon on the exploded layer
    public void explodeGeometry(Geometry incommingGeometry) throws ExplodeGeometryException {

        // Clears the previous run's parts, selection and picked area so they do not carry over;
        // areaTotal is only overwritten once a split succeeds.
        this.originalGeometryPath = new ArrayList<>();
        explodedLayer.removeAll();
        selectedLayer.removeAll();
        this.areaReagrupada = 0;

        try {
            // Input that is not a MultiPath, such as a Point, is rejected.
            if (!(incommingGeometry instanceof MultiPath)) {
                throw new ExplodeGeometryException(GISagriApplication.getAppContext().getString(R.string.msg_workflow_reagrupar_geometria_invalida));
            }

            MultiPath geometryPath = (MultiPath) incommingGeometry;

            // A geometry with a single path has nothing to split and is rejected in the else
            // branch.
            if (geometryPath.getPathCount() > 1) {
                for (int i = 0; i < geometryPath.getPathCount(); i++) {
                    Polygon polygon = new Polygon();
                    // The while loop pulls in the following non-exterior rings and advances i so
                    // the for loop skips them. For example, paths [outer A, hole A1, outer B] give
                    // i=0 → A plus A1 (i becomes 1), then i=2 → B, so two polygons result.
                    polygon.addPath(geometryPath, i, true);
                    while (i + 1 < geometryPath.getPathCount() && !geometryPath.isExteriorRing(i + 1)) {
                        polygon.addPath(geometryPath, ++i, true);
                    }
                    SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(FILL_COLOR);
                    simpleFillSymbol.setAlpha(100);
                    simpleFillSymbol.setOutline(new SimpleLineSymbol(LINE_COLOR, 4));
                    originalGeometryPath.add(polygon);
                    explodedLayer.addGraphic(new Graphic(polygon, simpleFillSymbol));
                }

                // Taken from the original input rather than summed from the parts.
                this.areaTotal = GeometryEngine.geodesicArea(incommingGeometry, mapView.getSpatialReference(), areaUnit);

            } else {
                throw new ExplodeGeometryException(GISagriApplication.getAppContext().getString(R.string.msg_workflow_reagrupar_geometria_invalida));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new ExplodeGeometryException(e.getMessage());
        }
    }

    /**
     * Works as a toggle. If deselectGeometry removed a picked part under the point, nothing is
     * added. Otherwise every exploded part intersecting the point is added, and each one adds its
     * area and fires the listener, so a tap on a shared border can pick two parts.
     */
    public void selectGeometry(Point point) {
        boolean deselected = deselectGeometry(point);
        if (!deselected) {
            if (explodedLayer.getNumberOfGraphics() > 0) {
                for (int graphicID : explodedLayer.getGraphicIDs()) {
                    Graphic gra = explodedLayer.getGraphic(graphicID);
                    if (GeometryEngine.intersects(gra.getGeometry(), point, mapView.getSpatialReference())) {
                        Geometry geometry = explodedLayer.getGraphic(graphicID).getGeometry();
                        Graphic graphic = new Graphic(geometry, symbolSelectedGeometry);
                        selectedLayer.addGraphic(graphic);
                        areaReagrupada += GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), areaUnit);
                        calculateArea();
                    }
                }
            }
        }
    }

    /**
     * Removes at most one picked part under the point (the loop breaks after the first hit),
     * subtracts its area and reports the new share.
     */
    private boolean deselectGeometry(Point point) {

        boolean deselectedGeometry = false;

        if (selectedLayer.getNumberOfGraphics() > 0) {
            for (int graphicID : selectedLayer.getGraphicIDs()) {
                Graphic gra = selectedLayer.getGraphic(graphicID);
                if (GeometryEngine.intersects(gra.getGeometry(), point, mapView.getSpatialReference())) {
                    Geometry geometry = selectedLayer.getGraphic(graphicID).getGeometry();
                    selectedLayer.removeGraphic(graphicID);
                    areaReagrupada -= GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), areaUnit);
                    deselectedGeometry = true;
                    // Keeps the running total from dropping below zero after the subtraction.
                    if(areaReagrupada < 0){
                        areaReagrupada = 0;
                    }
                    calculateArea();
                    break;
                }
            }
        }

        return deselectedGeometry;
    }

    private void calculateArea() {
        // For example, 25 of 100 area units picked gives 25.0. With areaTotal still 0, the double
        // division yields Infinity or NaN instead of throwing.
        double percent = (areaReagrupada / areaTotal) * 100.0;
        if (percent < 0) {
            percent = 0;
        }
        onGeometryChanged.OnAreaChanged(percent, areaReagrupada);
    }

    /**
     * Removes the picked layer from the map and clears and nulls both layers; every other method
     * dereferences these layers, so none may be called afterwards.
     */
    public void finishTool() {
        mapView.removeLayer(selectedLayer);
        selectedLayer.removeAll();
        explodedLayer.removeAll();
        selectedLayer = null;
        explodedLayer = null;
    }

    /**
     * Receives the picked share as a percentage (0 to 100 when the parts lie within the input) and
     * the picked area in areaUnit.
     */
    public interface OnGeometryChanged {
        void OnAreaChanged(double percent, double area);
    }

    /**
     * Because this is a Throwable and not an Exception, callers must catch it by name. It is a
     * non-static inner class, so each instance is tied to a WorkflowReagrupar.
     */
    public class ExplodeGeometryException extends Throwable {
        public ExplodeGeometryException(String message) {
            super(message);
        }
    }
}
