/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: solves a route through the
 * stops in the order given, on a street network kept in the .geodatabase (SQLite) file passed to
 * createLocalRouteTask, in this stand-in's own simple layout:
 *
 *   GDB_Networks      name TEXT PRIMARY KEY, wkid INTEGER   (spatial reference of the edges)
 *   GDB_NetworkEdges  network TEXT NOT NULL (a GDB_Networks name), from_x REAL, from_y REAL,
 *                     to_x REAL, to_y REAL, length REAL (metres; computed when NULL), name TEXT
 *
 * Each edge is a straight segment usable both ways; edges meet where their end points are equal.
 * Each stop goes to the nearest network node; between consecutive stops the leg is the shortest
 * path (Dijkstra on the edge lengths), joined to the stops by straight pieces. Edges touched by a
 * barrier (a point barrier within 1 m, a polyline or polygon barrier that intersects the edge) are
 * left out. When the network has no path between two stops the solve fails; when the file holds
 * no edges for the network, every leg is a straight line from stop to stop.
 *
 * Lengths are geodesic metres for WGS84 and Web Mercator coordinates (planar for others); times
 * assume a fixed speed of 40 km/h. Directions: one per run of edges with the same street name
 * ("Follow <name>", "Continue" when unnamed), the last run of a leg ending "to stop <n>"; a
 * straight leg is "Go straight to stop <n>". The route's geometry and the directions' are
 * Polylines in the out spatial reference (the stops' when unset).
 */
package com.esri.core.tasks.na;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class RouteTask {

    /** The speed all times assume, in km/h. */
    public static final double SPEED_KM_PER_HOUR = 40.0;

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double MERCATOR_RADIUS_M = 6378137.0;
    private static final double POINT_BARRIER_TOLERANCE_M = 1.0;

    private final String path;
    private final String networkName;

    private RouteTask(String path, String networkName) {
        this.path = path;
        this.networkName = networkName;
    }

    /** A task for the network of that name in the geodatabase file; the file must exist. */
    public static RouteTask createLocalRouteTask(String path, String networkName) throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("Network geodatabase not found: " + path);
        }
        return new RouteTask(path, networkName);
    }

    /**
     * Gives a blank RouteParameters: no stops or barriers, no out spatial reference and
     * returnDirections false, with nothing read from the network file; the library's method
     * instead returns parameters preset with the route task's own defaults.
     */
    public RouteParameters retrieveDefaultRouteTaskParameters() {
        return new RouteParameters();
    }

    /** Solves the route; IllegalArgumentException with fewer than two stops. */
    public RouteResult solve(RouteParameters params) {
        if (params == null || params.getStops() == null) {
            throw new IllegalArgumentException("No stops");
        }
        SpatialReference stopSr = params.getStops().getSpatialReference();
        SpatialReference outSr = params.getOutSpatialReference() != null ? params.getOutSpatialReference() : stopSr;
        List<Point> stops = new ArrayList<Point>();
        for (Graphic g : params.getStops().getFeatures()) {
            if (g != null && g.getGeometry() instanceof Point && !g.getGeometry().isEmpty()) {
                stops.add((Point) g.getGeometry());
            }
        }
        if (stops.size() < 2) {
            throw new IllegalArgumentException("A route needs at least two stops, got " + stops.size());
        }

        Network network = loadNetwork();
        SpatialReference workSr = network != null && network.sr != null ? network.sr : stopSr;
        List<Point> workStops = new ArrayList<Point>();
        for (Point p : stops) {
            workStops.add((Point) project(p, stopSr, workSr));
        }
        if (network != null) {
            network.applyBarriers(params, stopSr, workSr);
        }

        List<Point> routePoints = new ArrayList<Point>();
        List<RouteDirection> directions = new ArrayList<RouteDirection>();
        double totalMetres = 0;
        for (int i = 0; i + 1 < workStops.size(); i++) {
            Point from = workStops.get(i);
            Point to = workStops.get(i + 1);
            String stopLabel = "stop " + (i + 2);
            List<Run> runs;
            if (network == null) {
                Run run = new Run(null);
                run.points.add(from);
                run.points.add(to);
                run.metres = distance(from.getX(), from.getY(), to.getX(), to.getY(), workSr);
                runs = Collections.singletonList(run);
                run.text = "Go straight to " + stopLabel;
            } else {
                runs = network.leg(from, to);
                if (runs == null) {
                    throw new IllegalStateException("No route found between stop " + (i + 1) + " and " + stopLabel);
                }
                Run last = runs.get(runs.size() - 1);
                last.text = (last.name == null ? "Continue" : "Follow " + last.name) + " to " + stopLabel;
            }
            for (Run run : runs) {
                double metres = run.metres;
                totalMetres += metres;
                appendPoints(routePoints, run.points);
                if (params.isReturnDirections()) {
                    String text = run.text != null ? run.text : (run.name == null ? "Continue" : "Follow " + run.name);
                    double km = metres / 1000.0;
                    directions.add(new RouteDirection(text, project(polyline(run.points), workSr, outSr), km,
                            minutes(km)));
                }
            }
        }

        Polyline routeLine = (Polyline) project(polyline(routePoints), workSr, outSr);
        double km = totalMetres / 1000.0;
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("Total_Kilometers", km);
        attributes.put("Total_Minutes", minutes(km));
        Route route = new Route(new Graphic(routeLine, null, attributes), directions, km, minutes(km));
        return new RouteResult(Collections.singletonList(route));
    }

    private static double minutes(double km) {
        return km / SPEED_KM_PER_HOUR * 60.0;
    }

    private static void appendPoints(List<Point> target, List<Point> points) {
        for (Point p : points) {
            if (!target.isEmpty()) {
                Point last = target.get(target.size() - 1);
                if (last.getX() == p.getX() && last.getY() == p.getY()) {
                    continue;
                }
            }
            target.add(p);
        }
    }

    private static Polyline polyline(List<Point> points) {
        Polyline line = new Polyline();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                line.startPath(points.get(i));
            } else {
                line.lineTo(points.get(i));
            }
        }
        return line;
    }

    private static Geometry project(Geometry g, SpatialReference from, SpatialReference to) {
        if (from == null || to == null || from.equals(to)) {
            return g;
        }
        return GeometryEngine.project(g, from, to);
    }

    // ------------------------------------------------------------------ distances

    private static boolean isGeographic(SpatialReference sr) {
        return sr != null && (sr.getID() == 4326 || sr.getID() == 4674);
    }

    private static boolean isWebMercator(SpatialReference sr) {
        if (sr == null) {
            return false;
        }
        int id = sr.getID();
        return id == 3857 || id == 102100 || id == 102113 || id == 900913;
    }

    /** Metres between two points of the spatial reference. */
    static double distance(double x1, double y1, double x2, double y2, SpatialReference sr) {
        if (isGeographic(sr) || isWebMercator(sr)) {
            double[] a = isWebMercator(sr) ? toLonLat(x1, y1) : new double[]{x1, y1};
            double[] b = isWebMercator(sr) ? toLonLat(x2, y2) : new double[]{x2, y2};
            double lat1 = Math.toRadians(a[1]);
            double lat2 = Math.toRadians(b[1]);
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(b[0] - a[0]);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return Math.hypot(x2 - x1, y2 - y1);
    }

    private static double[] toLonLat(double x, double y) {
        double lon = Math.toDegrees(x / MERCATOR_RADIUS_M);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS_M)) - Math.PI / 2);
        return new double[]{lon, lat};
    }

    // ------------------------------------------------------------------ network

    /** The network's edges, or null when the file holds none for this network. */
    private Network loadNetwork() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            if (!hasTable(db, "GDB_NetworkEdges")) {
                return null;
            }
            SpatialReference sr = null;
            if (hasTable(db, "GDB_Networks")) {
                Cursor c = db.rawQuery("SELECT wkid FROM GDB_Networks WHERE name = ?", new String[]{networkName});
                try {
                    if (c.moveToFirst() && !c.isNull(0)) {
                        sr = SpatialReference.create(c.getInt(0));
                    }
                } finally {
                    c.close();
                }
            }
            Network network = new Network(sr);
            Cursor c = db.rawQuery("SELECT from_x, from_y, to_x, to_y, length, name FROM GDB_NetworkEdges"
                    + " WHERE network = ? ORDER BY rowid", new String[]{networkName});
            try {
                while (c.moveToNext()) {
                    network.addEdge(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3),
                            c.isNull(4) ? -1 : c.getDouble(4), c.isNull(5) ? null : c.getString(5));
                }
            } finally {
                c.close();
            }
            return network.edges.isEmpty() ? null : network;
        } finally {
            db.close();
        }
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** A stretch of a leg along edges of one name (null: unnamed or a straight piece). */
    private static final class Run {
        final String name;
        final List<Point> points = new ArrayList<Point>();
        double metres;
        String text;

        Run(String name) {
            this.name = name;
        }
    }

    private static final class Edge {
        final int from;
        final int to;
        final double length;
        final String name;
        boolean blocked;

        Edge(int from, int to, double length, String name) {
            this.from = from;
            this.to = to;
            this.length = length;
            this.name = name;
        }

        int other(int node) {
            return node == from ? to : from;
        }
    }

    private static final class Network {
        final SpatialReference sr;
        final List<double[]> nodes = new ArrayList<double[]>();
        final Map<String, Integer> nodeIndex = new HashMap<String, Integer>();
        final List<Edge> edges = new ArrayList<Edge>();
        final List<List<Edge>> adjacency = new ArrayList<List<Edge>>();

        Network(SpatialReference sr) {
            this.sr = sr;
        }

        int node(double x, double y) {
            String key = x + "," + y;
            Integer index = nodeIndex.get(key);
            if (index == null) {
                index = nodes.size();
                nodes.add(new double[]{x, y});
                nodeIndex.put(key, index);
                adjacency.add(new ArrayList<Edge>());
            }
            return index;
        }

        void addEdge(double x1, double y1, double x2, double y2, double length, String name) {
            int a = node(x1, y1);
            int b = node(x2, y2);
            if (a == b) {
                return;
            }
            Edge edge = new Edge(a, b, length >= 0 ? length : distance(x1, y1, x2, y2, sr), name);
            edges.add(edge);
            adjacency.get(a).add(edge);
            adjacency.get(b).add(edge);
        }

        Polyline edgeLine(Edge e) {
            Polyline line = new Polyline();
            line.startPath(nodes.get(e.from)[0], nodes.get(e.from)[1]);
            line.lineTo(nodes.get(e.to)[0], nodes.get(e.to)[1]);
            return line;
        }

        void applyBarriers(RouteParameters params, SpatialReference barrierSr, SpatialReference workSr) {
            NAFeaturesAsFeature[] sets = {params.getPointBarriers(), params.getPolylineBarriers(), params.getPolygonBarriers()};
            for (NAFeaturesAsFeature set : sets) {
                if (set == null) {
                    continue;
                }
                SpatialReference from = set.getSpatialReference() != null ? set.getSpatialReference() : barrierSr;
                for (Graphic g : set.getFeatures()) {
                    if (g == null || g.getGeometry() == null || g.getGeometry().isEmpty()) {
                        continue;
                    }
                    Geometry barrier = project(g.getGeometry(), from, workSr);
                    for (Edge e : edges) {
                        if (e.blocked) {
                            continue;
                        }
                        if (barrier instanceof Point) {
                            e.blocked = pointNearEdge((Point) barrier, e);
                        } else {
                            e.blocked = GeometryEngine.intersects(barrier, edgeLine(e), workSr);
                        }
                    }
                }
            }
        }

        private boolean pointNearEdge(Point p, Edge e) {
            double[] a = nodes.get(e.from);
            double[] b = nodes.get(e.to);
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double t = ((p.getX() - a[0]) * dx + (p.getY() - a[1]) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            double cx = a[0] + t * dx;
            double cy = a[1] + t * dy;
            return distance(p.getX(), p.getY(), cx, cy, sr) <= POINT_BARRIER_TOLERANCE_M;
        }

        int nearestNode(Point p) {
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < nodes.size(); i++) {
                if (adjacency.get(i).isEmpty()) {
                    continue;
                }
                double d = distance(p.getX(), p.getY(), nodes.get(i)[0], nodes.get(i)[1], sr);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
            return best;
        }

        /** The runs of the leg from one stop to the next, or null when no path joins them. */
        List<Run> leg(Point from, Point to) {
            int start = nearestNode(from);
            int end = nearestNode(to);
            List<Edge> path = shortestPath(start, end);
            if (path == null) {
                return null;
            }
            List<Run> runs = new ArrayList<Run>();
            Run current = new Run(path.isEmpty() ? null : path.get(0).name);
            current.points.add(from);
            current.points.add(point(start));
            current.metres += distance(from.getX(), from.getY(), nodes.get(start)[0], nodes.get(start)[1], sr);
            int at = start;
            for (Edge e : path) {
                int next = e.other(at);
                if (!same(current.name, e.name)) {
                    runs.add(current);
                    Run run = new Run(e.name);
                    run.points.add(point(at));
                    current = run;
                }
                current.points.add(point(next));
                current.metres += e.length;
                at = next;
            }
            current.points.add(to);
            current.metres += distance(nodes.get(end)[0], nodes.get(end)[1], to.getX(), to.getY(), sr);
            runs.add(current);
            for (Run run : runs) {
                List<Point> cleaned = new ArrayList<Point>();
                appendPoints(cleaned, run.points);
                run.points.clear();
                run.points.addAll(cleaned);
                if (run.points.size() == 1) {
                    run.points.add(run.points.get(0));
                }
            }
            return runs;
        }

        private Point point(int node) {
            return new Point(nodes.get(node)[0], nodes.get(node)[1]);
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        /** Dijkstra over the edges that are not blocked; null when end can't be reached. */
        List<Edge> shortestPath(int start, int end) {
            if (start < 0 || end < 0) {
                return null;
            }
            final double[] dist = new double[nodes.size()];
            Arrays.fill(dist, Double.POSITIVE_INFINITY);
            Edge[] via = new Edge[nodes.size()];
            dist[start] = 0;
            PriorityQueue<double[]> queue = new PriorityQueue<double[]>(16, (a, b) -> Double.compare(a[0], b[0]));
            queue.add(new double[]{0, start});
            while (!queue.isEmpty()) {
                double[] head = queue.poll();
                int node = (int) head[1];
                if (head[0] > dist[node]) {
                    continue;
                }
                if (node == end) {
                    break;
                }
                for (Edge e : adjacency.get(node)) {
                    if (e.blocked) {
                        continue;
                    }
                    int next = e.other(node);
                    double d = dist[node] + e.length;
                    if (d < dist[next]) {
                        dist[next] = d;
                        via[next] = e;
                        queue.add(new double[]{d, next});
                    }
                }
            }
            if (Double.isInfinite(dist[end])) {
                return null;
            }
            List<Edge> path = new ArrayList<Edge>();
            int at = end;
            while (at != start) {
                Edge e = via[at];
                path.add(e);
                at = e.other(at);
            }
            Collections.reverse(path);
            return path;
        }
    }
}
