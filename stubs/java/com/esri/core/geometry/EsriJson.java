/*
 * Part of the stand-in for the ArcGIS Runtime 10.2 for Android package com.esri.core.geometry
 * (no such class in the 10.2 API). Writes and reads the Esri JSON form of geometries for
 * GeometryEngine.geometryToJson / jsonToGeometry; reading uses Gson.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds the JSON text by hand and reads it back with Gson. On reading, the geometry type is
 * chosen by which key is present, checked in the order x, xmin, points, paths, rings. A null
 * geometry writes only the spatial reference, or {} when there is none.
 */
final class EsriJson {

    private EsriJson() {
    }

    static String write(SpatialReference sr, Geometry g) {
        StringBuilder sb = new StringBuilder("{");
        if (g instanceof Point) {
            Point p = (Point) g;
            sb.append("\"x\":").append(num(p.getX())).append(",\"y\":").append(num(p.getY()));
        } else if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            sb.append("\"xmin\":").append(num(e.getXMin()))
                    .append(",\"ymin\":").append(num(e.getYMin()))
                    .append(",\"xmax\":").append(num(e.getXMax()))
                    .append(",\"ymax\":").append(num(e.getYMax()));
        } else if (g instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) g;
            sb.append("\"points\":[");
            for (int i = 0; i < m.getPointCount(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                Point p = m.getPoint(i);
                sb.append('[').append(num(p.getX())).append(',').append(num(p.getY())).append(']');
            }
            sb.append(']');
        } else if (g instanceof MultiPath) {
            MultiPath m = (MultiPath) g;
            sb.append(g instanceof Polygon ? "\"rings\":[" : "\"paths\":[");
            for (int i = 0; i < m.getPathCount(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('[');
                List<double[]> v = m.pathVertices(i, true);
                for (int j = 0; j < v.size(); j++) {
                    if (j > 0) {
                        sb.append(',');
                    }
                    sb.append('[').append(num(v.get(j)[0])).append(',').append(num(v.get(j)[1])).append(']');
                }
                sb.append(']');
            }
            sb.append(']');
        } else if (g != null) {
            throw new IllegalArgumentException("Unsupported geometry " + g.getClass().getName());
        }
        if (sr != null) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("\"spatialReference\":{\"wkid\":").append(sr.getID()).append('}');
        }
        return sb.append('}').toString();
    }

    private static String num(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "null";
        }
        // Whole numbers below 1e15 are written without a fraction, so 12.0 becomes 12. NaN and
        // infinities become JSON null, which dbl reads back as NaN.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    static Geometry read(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        if (o.has("x")) {
            return new Point(dbl(o.get("x")), dbl(o.get("y")));
        }
        if (o.has("xmin")) {
            Envelope e = new Envelope();
            double xmin = dbl(o.get("xmin"));
            if (!Double.isNaN(xmin)) {
                e.setCoords(xmin, dbl(o.get("ymin")), dbl(o.get("xmax")), dbl(o.get("ymax")));
            }
            return e;
        }
        if (o.has("points")) {
            MultiPoint m = new MultiPoint();
            for (JsonElement p : o.getAsJsonArray("points")) {
                JsonArray a = p.getAsJsonArray();
                m.add(dbl(a.get(0)), dbl(a.get(1)));
            }
            return m;
        }
        if (o.has("paths")) {
            Polyline pl = new Polyline();
            for (JsonElement path : o.getAsJsonArray("paths")) {
                pl.appendPath(vertices(path.getAsJsonArray(), false), false);
            }
            return pl;
        }
        if (o.has("rings")) {
            Polygon pg = new Polygon();
            for (JsonElement ring : o.getAsJsonArray("rings")) {
                pg.appendPath(vertices(ring.getAsJsonArray(), true), true);
            }
            return pg;
        }
        throw new IllegalArgumentException("Not an Esri JSON geometry: " + json);
    }

    /** The vertices of a path; for a ring the repeated closing vertex is dropped. */
    private static List<double[]> vertices(JsonArray arr, boolean ring) {
        List<double[]> v = new ArrayList<>();
        for (JsonElement p : arr) {
            JsonArray a = p.getAsJsonArray();
            v.add(new double[]{dbl(a.get(0)), dbl(a.get(1))});
        }
        if (ring && v.size() > 1) {
            double[] first = v.get(0);
            double[] last = v.get(v.size() - 1);
            if (first[0] == last[0] && first[1] == last[1]) {
                v.remove(v.size() - 1);
            }
        }
        return v;
    }

    private static double dbl(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return Double.NaN;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            return "NaN".equalsIgnoreCase(s) ? Double.NaN : Double.parseDouble(s);
        }
        return e.getAsDouble();
    }
}
