/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the routes a solve
 * returned (one here).
 */
package com.esri.core.tasks.na;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteResult {

    private final List<Route> routes;

    public RouteResult(List<Route> routes) {
        this.routes = Collections.unmodifiableList(new ArrayList<Route>(routes));
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
