/*
 * Extends the Esri locator result with a description, a centroid and a bounding box held as raw
 * coordinates, and projects them on demand. getExtent and getCentroid pass the stored numbers
 * through GeometryEngine.project with the spatial reference held in this object. That reference
 * must be set, through the one-argument constructor or setSpatialReference, before either method
 * is called.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

public class Geocode extends LocatorGeocodeResult {

    private String Descricao;
    private double CentroidX;
    private double CentroidY;
    private double X_MIM;
    private double X_MAX;
    private double Y_MIM;
    private double Y_MAX;
    private SpatialReference spaciSpatialReference;

    public Geocode() {
        super();
    }
    public Geocode(SpatialReference spaciSpatialReference){
        this.spaciSpatialReference = spaciSpatialReference;
    }

    public void setSpatialReference(SpatialReference spaciSpatialReference) {
        this.spaciSpatialReference = spaciSpatialReference;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public double getX_MIM() {
        return X_MIM;
    }

    public void setX_MIM(double x_MIM) {
        X_MIM = x_MIM;
    }

    public double getX_MAX() {
        return X_MAX;
    }

    public void setX_MAX(double x_MAX) {
        X_MAX = x_MAX;
    }

    public double getY_MIM() {
        return Y_MIM;
    }

    public void setY_MIM(double y_MIM) {
        Y_MIM = y_MIM;
    }

    public double getY_MAX() {
        return Y_MAX;
    }

    public void setY_MAX(double y_MAX) {
        Y_MAX = y_MAX;
    }

    public double getCentroidX() {
        return CentroidX;
    }

    public void setCentroidX(double centroidX) {
        CentroidX = centroidX;
    }

    public double getCentroidY() {
        return CentroidY;
    }

    public void setCentroidY(double centroidY) {
        CentroidY = centroidY;
    }

    /**
     * Overrides the parent's extent: the min corner and the max corner are projected separately
     * and joined into a new Envelope, built from the current fields on each call.
     */
    @Override
    public Envelope getExtent() {
        Point point = GeometryEngine.project(getX_MIM(), getY_MIM(), spaciSpatialReference);
        Point point1 = GeometryEngine.project(getX_MAX(), getY_MAX(), spaciSpatialReference);

        return new Envelope(point.getX(), point.getY(), point1.getX(), point1.getY());
    }

    /**
     * Projected afresh from CentroidX and CentroidY on every call; nothing is cached.
     */
    public Point getCentroid() {
        return GeometryEngine.project(getCentroidX(), getCentroidY(), spaciSpatialReference);
    }
}
