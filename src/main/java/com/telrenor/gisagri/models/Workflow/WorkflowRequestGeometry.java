/*
 * Holds the editable state of one workflow geometry: an id, the current geometry, a list of
 * geometries with their point lists, size figures, origins, attributes, and flags for new and
 * spatially updated geometries. equals compares the id, sizes and flags by value but lists, maps
 * and geometries by reference, and hashCode uses only the id, so equal objects hash alike. clone
 * is a shallow field copy, while the points list set through setGeoPoints has its own clone that
 * copies each GeoPoint. getFullExtent joins geometryList into one MultiPoint or Polygon to read
 * its bounding envelope.
 */
package com.telrenor.gisagri.models.Workflow;

import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.telrenor.gisagri.models.OverlapedGeometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkflowRequestGeometry implements Cloneable, Serializable {
    /**
     * Starts at -1 until setCdWorkflowGeometria is called; hashCode reads nothing else, so
     * changing it while the object is a key in a hash set or map leaves it under the old hash.
     */
    private long cdWorkflowGeometria = -1;
    private Map<String, Object> attributes;
    private Geometry currentGeometry;
    private ArrayList<Geometry> geometryList;
    private double geometrySize;
    /**
     * Kept beside geometrySize and percentGeometrySize, but unlike them it is not compared by
     * equals.
     */
    private double originalGeometrySize;
    private double percentGeometrySize;
    private Point selectedPoint;
    private boolean spatialUpdate = false;
    private boolean isNewGeo = false;
    private ArrayList<String> geometryOrigin;
    private List<OverlapedGeometry> overlapedGeometries;
    private boolean isMidPoint;
    private ArrayList<GeoPoint> points;
    private ArrayList<GeoPoint> midPoints;

    @Override
    public boolean equals(Object obj) {
        // The object fields below are compared with ==, so two instances holding equal but
        // distinct lists, maps or geometries are unequal; selectedPoint, originalGeometrySize,
        // overlapedGeometries, isMidPoint and midPoints take no part.
        boolean isEqual = false;
        if (obj instanceof WorkflowRequestGeometry) {
            WorkflowRequestGeometry wig = (WorkflowRequestGeometry) obj;
            // Duas geometrias são iguais se:
            // - os códigos de workflow_geometria forem iguais
            // - as geometrias correntes forem as mesmas
            // - a lista de geometrias e a de pontos forem as mesmas
            // - e o tamanho da geometria atual for igual
            // - e o tamanho da geometria atual em relação à original for igual
            // - e os indicadores de nova geometria e de atualização espacial forem iguais
            // - e os atributos e as origens forem os mesmos
            isEqual = (this.cdWorkflowGeometria == wig.cdWorkflowGeometria) &&
                    (this.currentGeometry == wig.currentGeometry) &&
                    (this.geometryList == wig.geometryList) &&
                    (this.points == wig.points) &&
                    (this.geometrySize == wig.geometrySize) &&
                    (this.percentGeometrySize == wig.percentGeometrySize) &&
                    (this.isNewGeo == wig.isNewGeo) &&
                    (this.spatialUpdate == wig.spatialUpdate) &&
                    (this.attributes == wig.attributes) &&
                    (this.geometryOrigin == wig.geometryOrigin);
        }

        // Object identity is OR'ed in so an instance equals itself even when a size is NaN, since
        // NaN == NaN is false; a null argument fails instanceof and yields false.
        isEqual = super.equals(obj) || isEqual;

        return isEqual;
    }

    /**
     * With the default id -1 the long is all ones, -1 >>> 32 keeps only the low 32 ones, and the
     * XOR leaves just the high half set, so the int cast gives 0.
     */
    @Override
    public int hashCode() {
        // Every field equals compares may change except cdWorkflowGeometria, which equal objects share.
        return (int) (cdWorkflowGeometria ^ (cdWorkflowGeometria >>> 32));
    }

    @Override
    public Object clone() {
        Object clone = null;
        try {
            // Object.clone copies fields one by one, so the copy shares geometryList, points,
            // attributes and the geometries with the original; if the call fails, the error is
            // logged and null is returned.
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            Log.e("ERRO WIG: ", e.getMessage());
        }
        return clone;
    }

    /**
     * For POINT every item must be a Point, otherwise every item must be a MultiPath such as a
     * polygon or polyline; a mismatched item throws ClassCastException and a null geometryList
     * throws NullPointerException.
     */
    public Envelope getFullExtent(WorkflowGeometryType type) {
        Polygon polygon;

        Envelope retorno = new Envelope();

        if (type == WorkflowGeometryType.POINT) {
            MultiPoint temp = new com.esri.core.geometry.MultiPoint();

            for (Geometry item : this.geometryList) {
                temp.add((com.esri.core.geometry.Point) item);
            }

            temp.queryEnvelope(retorno);

        } else {
            polygon = new Polygon();
            for (Geometry item : this.geometryList) {
                // Only path index 0 of each item is copied, so further rings or parts of an item
                // do not widen the extent.
                polygon.addPath((MultiPath) item, 0, false);
            }

            polygon.queryEnvelope(retorno);

        }

        return retorno;
    }

    public boolean hasSpatialUpdate() {
        return spatialUpdate;
    }

    public void setSpatialUpdate(boolean spatialUpdate) {
        this.spatialUpdate = spatialUpdate;
    }

    public ArrayList<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(ArrayList<Geometry> geometryList) {
        this.geometryList = geometryList;
    }

    public ArrayList<GeoPoint> getGeoPoints() {
        return points;
    }

    public void setGeoPoints(ArrayList<GeoPoint> points) {
        // Lista cujo clone copia cada ponto em vez de compartilhar as referências
        this.points = new ArrayList<GeoPoint>(){
            @Override
            public Object clone() {
                ArrayList<GeoPoint> clone = new ArrayList<>();
                for (GeoPoint gp : this) {
                    clone.add((GeoPoint) gp.clone());
                }
                return clone;
            }
        };
        // Elements are copied into the new list, so later adds or removes on the caller's list
        // don't reach this one, though the GeoPoint objects stay shared until clone is called; a
        // null argument throws NullPointerException.
        this.points.addAll(points);
    }

    public ArrayList<String> getGeometryOrigin() {
        return geometryOrigin;
    }

    public void setGeometryOrigin(ArrayList<String> geometryOrigin) {
        this.geometryOrigin = geometryOrigin;
    }

    public List<OverlapedGeometry> getOverlapedGeometries() {
        return overlapedGeometries;
    }

    public void setOverlapedGeometries(List<OverlapedGeometry> overlapedGeometries) {
        this.overlapedGeometries = overlapedGeometries;
    }

    public boolean isNewGeo() {
        return isNewGeo;
    }

    public void setNewGeo(boolean newGeo) {
        isNewGeo = newGeo;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public Geometry getCurrentGeometry() {
        return currentGeometry;
    }

    public void setCurrentGeometry(Geometry currentGeometry) {
        this.currentGeometry = currentGeometry;
    }

    public double getGeometrySize() {
        return geometrySize;
    }

    public void setGeometrySize(double geometrySize) {
        this.geometrySize = geometrySize;
    }

    public double getOriginalGeometrySize() {
        return originalGeometrySize;
    }

    public void setOriginalGeometrySize(double originalGeometrySize) {
        this.originalGeometrySize = originalGeometrySize;
    }

    public double getPercentGeometrySize() {
        return percentGeometrySize;
    }

    public void setPercentGeometrySize(double percentGeometrySize) {
        this.percentGeometrySize = percentGeometrySize;
    }

    public Point getSelectedPoint() {
        return selectedPoint;
    }

    public void setSelectedPoint(Point selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public ArrayList<GeoPoint> getMidPoints() {
        return midPoints;
    }

    public void setMidPoints(ArrayList<GeoPoint> midPoints) {
        // Stored as given, unlike setGeoPoints, so the caller's list and this field are the same
        // object.
        this.midPoints = midPoints;
    }

    public boolean isMidPoint() {
        return isMidPoint;
    }

    public void setMidPoint(boolean midPoint) {
        this.isMidPoint = midPoint;
    }
}
