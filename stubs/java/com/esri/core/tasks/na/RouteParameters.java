/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: what a route solve takes:
 * the stops, the point, polyline and polygon barriers, the spatial reference of the result and
 * whether directions are wanted.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;

public class RouteParameters {

    private NAFeaturesAsFeature stops;
    private NAFeaturesAsFeature pointBarriers;
    private NAFeaturesAsFeature polylineBarriers;
    private NAFeaturesAsFeature polygonBarriers;
    private SpatialReference outSpatialReference;
    private boolean returnDirections;

    public NAFeaturesAsFeature getStops() {
        return stops;
    }

    public void setStops(NAFeaturesAsFeature stops) {
        this.stops = stops;
    }

    public NAFeaturesAsFeature getPointBarriers() {
        return pointBarriers;
    }

    public void setPointBarriers(NAFeaturesAsFeature pointBarriers) {
        this.pointBarriers = pointBarriers;
    }

    public NAFeaturesAsFeature getPolylineBarriers() {
        return polylineBarriers;
    }

    public void setPolylineBarriers(NAFeaturesAsFeature polylineBarriers) {
        this.polylineBarriers = polylineBarriers;
    }

    public NAFeaturesAsFeature getPolygonBarriers() {
        return polygonBarriers;
    }

    public void setPolygonBarriers(NAFeaturesAsFeature polygonBarriers) {
        this.polygonBarriers = polygonBarriers;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    /** The spatial reference of the route returned (the stops' when unset). */
    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }

    public boolean isReturnDirections() {
        return returnDirections;
    }

    public void setReturnDirections(boolean returnDirections) {
        this.returnDirections = returnDirections;
    }
}
