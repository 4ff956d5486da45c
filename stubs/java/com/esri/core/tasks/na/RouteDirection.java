/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: one step of a route's
 * directions: its text, its stretch of the route (a Polyline), its length in kilometres and its
 * time in minutes.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;

public class RouteDirection {

    private final String text;
    private final Geometry geometry;
    private final double length;
    private final double minutes;

    public RouteDirection(String text, Geometry geometry, double length, double minutes) {
        this.text = text;
        this.geometry = geometry;
        this.length = length;
        this.minutes = minutes;
    }

    public String getText() {
        return text;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** Kilometres. */
    public double getLength() {
        return length;
    }

    public double getMinutes() {
        return minutes;
    }
}
