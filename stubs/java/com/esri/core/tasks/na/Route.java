/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a solved route: its
 * graphic (a Polyline through the stops in order, no symbol), its directions, its envelope and
 * its total length (km) and time (minutes).
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Route {

    private final Graphic routeGraphic;
    private final List<RouteDirection> directions;
    private final double totalKilometers;
    private final double totalMinutes;

    public Route(Graphic routeGraphic, List<RouteDirection> directions, double totalKilometers, double totalMinutes) {
        this.routeGraphic = routeGraphic;
        this.directions = Collections.unmodifiableList(new ArrayList<RouteDirection>(directions));
        this.totalKilometers = totalKilometers;
        this.totalMinutes = totalMinutes;
    }

    public Graphic getRouteGraphic() {
        return routeGraphic;
    }

    public List<RouteDirection> getRoutingDirections() {
        return directions;
    }

    public Envelope getEnvelope() {
        Envelope envelope = new Envelope();
        if (routeGraphic.getGeometry() != null) {
            routeGraphic.getGeometry().queryEnvelope(envelope);
        }
        return envelope;
    }

    public double getTotalKilometers() {
        return totalKilometers;
    }

    public double getTotalMinutes() {
        return totalMinutes;
    }
}
