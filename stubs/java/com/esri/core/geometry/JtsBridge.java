/*
 * Part of the stand-in for the ArcGIS Runtime 10.2 for Android package com.esri.core.geometry
 * (no such class in the 10.2 API). Converts the stand-in geometries to and from JTS
 * (org.locationtech.jts) geometries, on which GeometryEngine computes.
 *
 * Polygons are read with the even-odd rule: a ring inside another ring is a hole whatever its
 * direction, and self-crossing rings are repaired (GeometryFixer). Polygons written back get
 * clockwise outer rings and counter-clockwise holes, without a repeated closing vertex.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

final class JtsBridge {

    static final GeometryFactory FACTORY = new GeometryFactory();

    private JtsBridge() {
    }

    // ---------------------------------------------------------------- to JTS

    static org.locationtech.jts.geom.Geometry toJts(Geometry g) {
        if (g == null) {
            return FACTORY.createGeometryCollection();
        }
        if (g instanceof Point) {
            Point p = (Point) g;
            if (p.isEmpty()) {
                return FACTORY.createPoint();
            }
            return FACTORY.createPoint(new Coordinate(p.getX(), p.getY()));
        }
        if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            if (e.isEmpty()) {
                return FACTORY.createPolygon();
            }
            return FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(
                    e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
        }
        if (g instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) g;
            Coordinate[] cs = new Coordinate[m.getPointCount()];
            for (int i = 0; i < cs.length; i++) {
                Point p = m.getPoint(i);
                cs[i] = new Coordinate(p.getX(), p.getY());
            }
            return FACTORY.createMultiPointFromCoords(cs);
        }
        if (g instanceof Polygon) {
            return polygonToJts((Polygon) g);
        }
        if (g instanceof Polyline) {
            return polylineToJts((Polyline) g);
        }
        throw new IllegalArgumentException("Unsupported geometry " + g.getClass().getName());
    }

    private static org.locationtech.jts.geom.Geometry polylineToJts(Polyline pl) {
        List<LineString> lines = new ArrayList<>();
        for (int i = 0; i < pl.getPathCount(); i++) {
            List<double[]> v = pl.pathVertices(i, true);
            if (v.isEmpty()) {
                continue;
            }
            Coordinate[] cs;
            if (v.size() == 1) {
                cs = new Coordinate[]{coord(v.get(0)), coord(v.get(0))};
            } else {
                cs = new Coordinate[v.size()];
                for (int j = 0; j < cs.length; j++) {
                    cs[j] = coord(v.get(j));
                }
            }
            lines.add(FACTORY.createLineString(cs));
        }
        if (lines.size() == 1) {
            return lines.get(0);
        }
        return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
    }

    private static org.locationtech.jts.geom.Geometry polygonToJts(Polygon pg) {
        List<org.locationtech.jts.geom.Polygon> rings = new ArrayList<>();
        for (int i = 0; i < pg.getPathCount(); i++) {
            List<double[]> v = pg.pathVertices(i, false);
            List<Coordinate> cs = new ArrayList<>();
            for (double[] c : v) {
                Coordinate cc = coord(c);
                if (cs.isEmpty() || !cs.get(cs.size() - 1).equals2D(cc)) {
                    cs.add(cc);
                }
            }
            if (cs.size() > 1 && cs.get(0).equals2D(cs.get(cs.size() - 1))) {
                cs.remove(cs.size() - 1);
            }
            if (cs.size() < 3) {
                continue;
            }
            cs.add(new Coordinate(cs.get(0)));
            LinearRing ring = FACTORY.createLinearRing(cs.toArray(new Coordinate[0]));
            rings.add(FACTORY.createPolygon(ring));
        }
        if (rings.isEmpty()) {
            return FACTORY.createPolygon();
        }
        // Each ring on its own, repaired if it crosses itself.
        List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
        boolean allValid = true;
        for (org.locationtech.jts.geom.Polygon r : rings) {
            if (r.isValid()) {
                parts.add(r);
            } else {
                allValid = false;
                parts.add(GeometryFixer.fix(r));
            }
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        if (allValid && disjointEnvelopes(parts)) {
            return FACTORY.createMultiPolygon(rings.toArray(new org.locationtech.jts.geom.Polygon[0]));
        }
        // Even-odd rule: fold the rings together with symmetric difference.
        org.locationtech.jts.geom.Geometry result = parts.get(0);
        for (int i = 1; i < parts.size(); i++) {
            result = OverlayNGRobust.overlay(result, parts.get(i), OverlayNG.SYMDIFFERENCE);
        }
        return result;
    }

    private static boolean disjointEnvelopes(List<org.locationtech.jts.geom.Geometry> parts) {
        for (int i = 0; i < parts.size(); i++) {
            for (int j = i + 1; j < parts.size(); j++) {
                if (parts.get(i).getEnvelopeInternal().intersects(parts.get(j).getEnvelopeInternal())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Coordinate coord(double[] c) {
        return new Coordinate(c[0], c[1]);
    }

    // ---------------------------------------------------------------- from JTS

    /**
     * Converts a JTS result to a stand-in geometry of the given dimension (0, 1 or 2), keeping
     * only the parts of that dimension. dimension 0 gives a MultiPoint, 1 a Polyline, 2 a
     * Polygon; an empty result gives an empty geometry of that type.
     */
    static Geometry fromJts(org.locationtech.jts.geom.Geometry g, int dimension) {
        switch (dimension) {
            case 0: {
                MultiPoint mp = new MultiPoint();
                collectPoints(g, mp);
                return mp;
            }
            case 1: {
                Polyline pl = new Polyline();
                collectLines(g, pl);
                return pl;
            }
            default: {
                Polygon pg = new Polygon();
                collectPolygons(g, pg);
                return pg;
            }
        }
    }

    /** The highest dimension of the non-empty parts of g, or -1 when g is empty. */
    static int dimensionOf(org.locationtech.jts.geom.Geometry g) {
        if (g == null || g.isEmpty()) {
            return -1;
        }
        if (g instanceof GeometryCollection) {
            int d = -1;
            for (int i = 0; i < g.getNumGeometries(); i++) {
                d = Math.max(d, dimensionOf(g.getGeometryN(i)));
            }
            return d;
        }
        return g.getDimension();
    }

    private static void collectPoints(org.locationtech.jts.geom.Geometry g, MultiPoint out) {
        if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                collectPoints(g.getGeometryN(i), out);
            }
        } else if (g instanceof org.locationtech.jts.geom.Point && !g.isEmpty()) {
            Coordinate c = g.getCoordinate();
            out.add(c.x, c.y);
        }
    }

    private static void collectLines(org.locationtech.jts.geom.Geometry g, Polyline out) {
        if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                collectLines(g.getGeometryN(i), out);
            }
        } else if (g instanceof LineString && !g.isEmpty()) {
            List<double[]> v = new ArrayList<>();
            for (Coordinate c : g.getCoordinates()) {
                v.add(new double[]{c.x, c.y});
            }
            out.appendPath(v, false);
        }
    }

    private static void collectPolygons(org.locationtech.jts.geom.Geometry g, Polygon out) {
        if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                collectPolygons(g.getGeometryN(i), out);
            }
        } else if (g instanceof org.locationtech.jts.geom.Polygon && !g.isEmpty()) {
            org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) g;
            addRing(out, p.getExteriorRing().getCoordinates(), true);
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                addRing(out, p.getInteriorRingN(i).getCoordinates(), false);
            }
        }
    }

    /** Adds a closed JTS ring: outer rings clockwise, holes counter-clockwise. */
    private static void addRing(Polygon out, Coordinate[] ring, boolean outer) {
        if (ring.length < 4) {
            return;
        }
        Coordinate[] cs = ring.clone();
        boolean ccw = Orientation.isCCW(cs);
        if (outer == ccw) {
            CoordinateArrays.reverse(cs);
        }
        List<double[]> v = new ArrayList<>();
        for (int i = 0; i < cs.length - 1; i++) {
            v.add(new double[]{cs[i].x, cs[i].y});
        }
        out.appendPath(v, true);
    }
}
