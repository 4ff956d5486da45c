/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.GeometryEngine.
 * Computed for real:
 *  - spatial operations and tests (intersect, intersects, union, difference, contains, within,
 *    simplify, buffer, distance, getLabelPointForPolygon) with JTS (org.locationtech.jts), on
 *    geometries converted by JtsBridge. As the Runtime does, they work with an XY tolerance
 *    from the spatial reference (1 mm: 0.001 for projected systems, about 9e-9 degrees for
 *    WGS84): overlays snap vertices closer than that, and points closer than that to a
 *    geometry count as on it. Results take the Runtime's types: intersect gives the lower
 *    dimension of its inputs, union the highest, difference the type of its first input;
 *    line results are merged into the longest paths between crossings.
 *  - geodesicLength / geodesicArea with GeographicLib (net.sf.geographiclib, WGS84 ellipsoid)
 *    after projecting to WGS84; area is signed like calculateArea2D (clockwise rings positive).
 *  - project between WGS84 (4326) and Web Mercator (3857/102100) with the spherical-Mercator
 *    formulas (R = 6378137 m). Other coordinate systems are not projected (see project).
 *  - geometryToJson / jsonToGeometry: Esri JSON; geometryToEsriShape / geometryFromEsriShape:
 *    the Esri shape (shapefile record) byte layout, little-endian.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

import org.locationtech.jts.algorithm.InteriorPoint;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.noding.snap.SnappingNoder;
import org.locationtech.jts.operation.linemerge.LineMerger;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

public class GeometryEngine {

    /** Sphere radius of Web Mercator, metres. */
    static final double MERCATOR_RADIUS = 6378137.0;
    /** Latitude limit of Web Mercator, degrees. */
    private static final double MERCATOR_MAX_LAT = 85.05112877980659;
    /** Metres per degree along the equator of the WGS84 ellipsoid. */
    private static final double METERS_PER_DEGREE = Math.PI * MERCATOR_RADIUS / 180.0;
    /** XY tolerance of a projected system (1 mm in metres). */
    private static final double PROJECTED_TOLERANCE = 0.001;
    /** XY tolerance of WGS84 (1 mm in degrees). */
    private static final double GEOGRAPHIC_TOLERANCE = 0.001 / METERS_PER_DEGREE;
    /** Segments per quarter circle of a buffer. */
    private static final int BUFFER_QUADRANT_SEGMENTS = 16;

    private static final int KIND_GEOGRAPHIC = 1;
    private static final int KIND_MERCATOR = 2;
    private static final int KIND_OTHER = 3;

    GeometryEngine() {
    }

    // ------------------------------------------------------------------ projection

    /**
     * Projects a copy of geometry from inputSR to outputSR. WGS84 <-> Web Mercator is computed
     * (latitudes are clamped to +-85.0511 degrees for Mercator). When both references are the
     * same, or either is null, or the pair is not one of those two systems, the copy is
     * returned unchanged.
     */
    public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
        if (geometry == null) {
            return null;
        }
        Geometry copy = geometry.copy();
        if (inputSR == null || outputSR == null || inputSR.equals(outputSR)) {
            return copy;
        }
        if (inputSR.isGeographic() && outputSR.isWebMercator()) {
            transform(copy, true);
        } else if (inputSR.isWebMercator() && outputSR.isGeographic()) {
            transform(copy, false);
        }
        return copy;
    }

    /** Projects the WGS84 longitude x and latitude y to outputSR. */
    public static Point project(double x, double y, SpatialReference outputSR) {
        return (Point) project(new Point(x, y), SpatialReference.create(SpatialReference.WKID_WGS84), outputSR);
    }

    /** Moves every vertex of g in place: to Mercator when toMercator, else to WGS84. */
    private static void transform(Geometry g, boolean toMercator) {
        if (g instanceof Point) {
            Point p = (Point) g;
            if (!p.isEmpty()) {
                double[] c = convert(p.getX(), p.getY(), toMercator);
                p.assign(c[0], c[1]);
            }
        } else if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            if (!e.isEmpty()) {
                double[] a = convert(e.getXMin(), e.getYMin(), toMercator);
                double[] b = convert(e.getXMax(), e.getYMax(), toMercator);
                e.setCoords(a[0], a[1], b[0], b[1]);
            }
        } else if (g instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) g;
            List<double[]> moved = new ArrayList<>();
            for (int i = 0; i < m.getPointCount(); i++) {
                Point p = m.getPoint(i);
                moved.add(convert(p.getX(), p.getY(), toMercator));
            }
            m.setEmpty();
            for (double[] c : moved) {
                m.add(c[0], c[1]);
            }
        } else if (g instanceof MultiPath) {
            for (double[] c : ((MultiPath) g).points) {
                double[] n = convert(c[0], c[1], toMercator);
                c[0] = n[0];
                c[1] = n[1];
            }
        }
    }

    private static double[] convert(double x, double y, boolean toMercator) {
        return toMercator ? lonLatToMercator(x, y) : mercatorToLonLat(x, y);
    }

    static double[] lonLatToMercator(double lon, double lat) {
        double clamped = Math.max(-MERCATOR_MAX_LAT, Math.min(MERCATOR_MAX_LAT, lat));
        double mx = MERCATOR_RADIUS * Math.toRadians(lon);
        double my = MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
        return new double[]{mx, my};
    }

    static double[] mercatorToLonLat(double x, double y) {
        double lon = Math.toDegrees(x / MERCATOR_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS)) - Math.PI / 2);
        return new double[]{lon, lat};
    }

    /** Geographic, Mercator or other; with no reference, guessed from the coordinates. */
    private static int kind(SpatialReference sr, Geometry g) {
        if (sr != null) {
            if (sr.isGeographic()) {
                return KIND_GEOGRAPHIC;
            }
            return sr.isWebMercator() ? KIND_MERCATOR : KIND_OTHER;
        }
        return looksGeographic(g) ? KIND_GEOGRAPHIC : KIND_MERCATOR;
    }

    private static boolean looksGeographic(Geometry... gs) {
        Envelope all = new Envelope();
        for (Geometry g : gs) {
            if (g != null) {
                Envelope e = new Envelope();
                g.queryEnvelope(e);
                all.merge(e);
            }
        }
        return all.isEmpty() || (all.getXMin() >= -180 && all.getXMax() <= 180
                && all.getYMin() >= -90 && all.getYMax() <= 90);
    }

    // ------------------------------------------------------------------ tolerance

    private static double tolerance(SpatialReference sr, Geometry... gs) {
        if (sr != null) {
            return sr.isGeographic() ? GEOGRAPHIC_TOLERANCE : PROJECTED_TOLERANCE;
        }
        return looksGeographic(gs) ? GEOGRAPHIC_TOLERANCE : PROJECTED_TOLERANCE;
    }

    // ------------------------------------------------------------------ relations

    /** True when geometry2 lies inside geometry1 and meets its interior (OGC "contains"). */
    public static boolean contains(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        if (geometry1 == null || geometry2 == null || geometry1.isEmpty() || geometry2.isEmpty()) {
            return false;
        }
        return containsJts(JtsBridge.toJts(geometry1), JtsBridge.toJts(geometry2), tolerance(sr, geometry1, geometry2));
    }

    /** True when geometry1 lies inside geometry2 (contains with the arguments swapped). */
    public static boolean within(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        return contains(geometry2, geometry1, sr);
    }

    /** True when the two geometries share at least one point (within the tolerance). */
    public static boolean intersects(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        if (geometry1 == null || geometry2 == null || geometry1.isEmpty() || geometry2.isEmpty()) {
            return false;
        }
        return intersectsJts(JtsBridge.toJts(geometry1), JtsBridge.toJts(geometry2), tolerance(sr, geometry1, geometry2));
    }

    private static boolean intersectsJts(org.locationtech.jts.geom.Geometry a,
                                         org.locationtech.jts.geom.Geometry b, double tol) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.intersects(b) || a.isWithinDistance(b, tol);
    }

    /**
     * Tolerant "contains": b lies within tol of a, and not wholly within tol of a's boundary
     * (for a polygon, its rings; for a line, its end points).
     */
    private static boolean containsJts(org.locationtech.jts.geom.Geometry a,
                                       org.locationtech.jts.geom.Geometry b, double tol) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.contains(b)) {
            return true;
        }
        org.locationtech.jts.geom.Envelope grown = new org.locationtech.jts.geom.Envelope(a.getEnvelopeInternal());
        grown.expandBy(tol);
        if (!grown.covers(b.getEnvelopeInternal())) {
            return false;
        }
        if (!a.buffer(tol).covers(b)) {
            return false;
        }
        org.locationtech.jts.geom.Geometry boundary = a.getBoundary();
        if (boundary.isEmpty()) {
            return true;
        }
        return !boundary.buffer(tol).covers(b);
    }

    /** Planar distance between the two geometries, in map units (NaN if either is empty). */
    public static double distance(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        if (geometry1 == null || geometry2 == null || geometry1.isEmpty() || geometry2.isEmpty()) {
            return Double.NaN;
        }
        return JtsBridge.toJts(geometry1).distance(JtsBridge.toJts(geometry2));
    }

    // ------------------------------------------------------------------ overlays

    /**
     * The part common to both geometries, of the lower of their two dimensions: a Point when a
     * point is involved (empty when it misses), a MultiPoint for a multipoint, a Polyline when a
     * line is involved, an Envelope for two envelopes, otherwise a Polygon.
     */
    public static Geometry intersect(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        int dim = Math.min(geometry1.getDimension(), geometry2.getDimension());
        double tol = tolerance(sr, geometry1, geometry2);
        if (geometry1 instanceof Point || geometry2 instanceof Point) {
            Point p = (Point) (geometry1 instanceof Point ? geometry1 : geometry2);
            Geometry other = p == geometry1 ? geometry2 : geometry1;
            if (!p.isEmpty() && !other.isEmpty()
                    && intersectsJts(JtsBridge.toJts(p), JtsBridge.toJts(other), tol)) {
                return p.copy();
            }
            return new Point();
        }
        if (geometry1 instanceof MultiPoint || geometry2 instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) (geometry1 instanceof MultiPoint ? geometry1 : geometry2);
            Geometry other = m == geometry1 ? geometry2 : geometry1;
            MultiPoint out = new MultiPoint();
            if (!other.isEmpty()) {
                org.locationtech.jts.geom.Geometry o = JtsBridge.toJts(other);
                for (int i = 0; i < m.getPointCount(); i++) {
                    Point p = m.getPoint(i);
                    if (intersectsJts(JtsBridge.toJts(p), o, tol)) {
                        out.add(p);
                    }
                }
            }
            return out;
        }
        if (geometry1 instanceof Envelope && geometry2 instanceof Envelope) {
            Envelope e = (Envelope) geometry1.copy();
            e.intersect((Envelope) geometry2);
            return e;
        }
        if (geometry1.isEmpty() || geometry2.isEmpty()) {
            return JtsBridge.fromJts(JtsBridge.FACTORY.createGeometryCollection(), dim);
        }
        org.locationtech.jts.geom.Geometry r = overlay(JtsBridge.toJts(geometry1), JtsBridge.toJts(geometry2),
                OverlayNG.INTERSECTION, tol);
        return finish(r, dim, tol);
    }

    /**
     * The union of all the geometries, of the highest dimension among them (lower-dimension
     * inputs are absorbed): a MultiPoint, a Polyline (noded at crossings, each path running
     * between crossings or ends) or a Polygon.
     */
    public static Geometry union(Geometry[] geometries, SpatialReference sr) {
        int dim = -1;
        List<Geometry> inputs = new ArrayList<>();
        if (geometries != null) {
            for (Geometry g : geometries) {
                if (g != null) {
                    dim = Math.max(dim, g.getDimension());
                    inputs.add(g);
                }
            }
        }
        if (dim < 0) {
            return new Polygon();
        }
        double tol = tolerance(sr, inputs.toArray(new Geometry[0]));
        List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
        for (Geometry g : inputs) {
            if (g.getDimension() == dim && !g.isEmpty()) {
                parts.add(JtsBridge.toJts(g));
            }
        }
        if (parts.isEmpty()) {
            return JtsBridge.fromJts(JtsBridge.FACTORY.createGeometryCollection(), dim);
        }
        org.locationtech.jts.geom.Geometry r;
        if (parts.size() == 1) {
            r = OverlayNGRobust.union(parts.get(0));
        } else {
            r = parts.get(0);
            for (int i = 1; i < parts.size(); i++) {
                r = overlay(r, parts.get(i), OverlayNG.UNION, tol);
            }
        }
        return finish(r, dim, tol);
    }

    /**
     * geometry1 less geometry2, of geometry1's type (an Envelope gives a Polygon). Taking away
     * a geometry of lower dimension changes nothing.
     */
    public static Geometry difference(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
        if (geometry2 == null || geometry1.isEmpty() || geometry2.isEmpty()
                || geometry2.getDimension() < geometry1.getDimension()) {
            return geometry1.copy();
        }
        double tol = tolerance(sr, geometry1, geometry2);
        org.locationtech.jts.geom.Geometry other = JtsBridge.toJts(geometry2);
        if (geometry1 instanceof Point) {
            return intersectsJts(JtsBridge.toJts(geometry1), other, tol) ? new Point() : geometry1.copy();
        }
        if (geometry1 instanceof MultiPoint) {
            MultiPoint m = (MultiPoint) geometry1;
            MultiPoint out = new MultiPoint();
            for (int i = 0; i < m.getPointCount(); i++) {
                Point p = m.getPoint(i);
                if (!intersectsJts(JtsBridge.toJts(p), other, tol)) {
                    out.add(p);
                }
            }
            return out;
        }
        org.locationtech.jts.geom.Geometry r = overlay(JtsBridge.toJts(geometry1), other, OverlayNG.DIFFERENCE, tol);
        return finish(r, geometry1.getDimension(), tol);
    }

    /**
     * Makes the geometry topologically simple: polygon rings are resolved with the even-odd
     * rule, repaired where they cross, and given clockwise outer rings and counter-clockwise
     * holes; polyline paths lose repeated vertices and paths of a single vertex; multipoints
     * lose repeated points. Points and envelopes are copied.
     */
    public static Geometry simplify(Geometry geometry, SpatialReference sr) {
        if (geometry instanceof Polygon) {
            if (geometry.isEmpty()) {
                return new Polygon();
            }
            double tol = tolerance(sr, geometry);
            return finish(JtsBridge.toJts(geometry), 2, tol);
        }
        if (geometry instanceof Polyline) {
            Polyline src = (Polyline) geometry;
            Polyline out = new Polyline();
            for (int i = 0; i < src.getPathCount(); i++) {
                List<double[]> v = new ArrayList<>();
                for (double[] c : src.pathVertices(i, false)) {
                    if (v.isEmpty() || v.get(v.size() - 1)[0] != c[0] || v.get(v.size() - 1)[1] != c[1]) {
                        v.add(c.clone());
                    }
                }
                if (v.size() >= 2) {
                    out.appendPath(v, src.isClosedPath(i));
                }
            }
            return out;
        }
        if (geometry instanceof MultiPoint) {
            MultiPoint src = (MultiPoint) geometry;
            MultiPoint out = new MultiPoint();
            List<Point> seen = new ArrayList<>();
            for (int i = 0; i < src.getPointCount(); i++) {
                Point p = src.getPoint(i);
                if (!seen.contains(p)) {
                    seen.add(p);
                    out.add(p);
                }
            }
            return out;
        }
        return geometry == null ? null : geometry.copy();
    }

    /**
     * A polygon around the geometry at the given distance. The distance is in unit (a
     * LinearUnit), converted to the units of sr: metres for Web Mercator and other projected
     * systems, degrees for WGS84 (1 degree taken as 111319.49 m); with a null unit it is already
     * in map units. A distance of zero or less around a point or line gives an empty polygon.
     */
    public static Polygon buffer(Geometry geometry, SpatialReference sr, double distance, Unit unit) {
        if (geometry == null || geometry.isEmpty()) {
            return new Polygon();
        }
        double d = toMapUnits(distance, unit, sr, geometry);
        org.locationtech.jts.geom.Geometry b = JtsBridge.toJts(geometry).buffer(d, BUFFER_QUADRANT_SEGMENTS);
        return (Polygon) JtsBridge.fromJts(b, 2);
    }

    private static double toMapUnits(double distance, Unit unit, SpatialReference sr, Geometry g) {
        if (unit == null) {
            return distance;
        }
        if (!(unit instanceof LinearUnit)) {
            throw new IllegalArgumentException("A buffer distance needs a linear unit, not " + unit.getName());
        }
        double meters = ((LinearUnit) unit).convertToMeters(distance);
        if (kind(sr, g) == KIND_GEOGRAPHIC) {
            return meters / METERS_PER_DEGREE;
        }
        return meters;
    }

    /** A point inside the polygon, suited to a label (null for an empty polygon). */
    public static Point getLabelPointForPolygon(Polygon polygon, SpatialReference sr) {
        if (polygon == null || polygon.isEmpty()) {
            return null;
        }
        org.locationtech.jts.geom.Geometry g = JtsBridge.toJts(polygon);
        if (g.isEmpty()) {
            return null;
        }
        Coordinate c = InteriorPoint.getInteriorPoint(g);
        return c == null ? null : new Point(c.x, c.y);
    }

    /** Overlay with snapping at the tolerance; falls back to JTS's robust overlay. */
    private static org.locationtech.jts.geom.Geometry overlay(org.locationtech.jts.geom.Geometry a,
                                                              org.locationtech.jts.geom.Geometry b,
                                                              int op, double tol) {
        try {
            return OverlayNG.overlay(a, b, op, new SnappingNoder(tol));
        } catch (RuntimeException e) {
            return OverlayNGRobust.overlay(a, b, op);
        }
    }

    /**
     * Converts an overlay result to the stand-in type of the given dimension: lines are merged
     * into maximal paths, and polygon parts thinner than the tolerance are dropped.
     */
    private static Geometry finish(org.locationtech.jts.geom.Geometry r, int dim, double tol) {
        if (dim == 1) {
            LineMerger merger = new LineMerger();
            List<org.locationtech.jts.geom.Geometry> lines = new ArrayList<>();
            collect(r, LineString.class, lines);
            merger.add(lines);
            @SuppressWarnings("unchecked")
            Collection<LineString> merged = merger.getMergedLineStrings();
            return JtsBridge.fromJts(JtsBridge.FACTORY.buildGeometry(new ArrayList<>(merged)), 1);
        }
        if (dim == 2) {
            List<org.locationtech.jts.geom.Geometry> polys = new ArrayList<>();
            collect(r, org.locationtech.jts.geom.Polygon.class, polys);
            List<org.locationtech.jts.geom.Geometry> kept = new ArrayList<>();
            for (org.locationtech.jts.geom.Geometry p : polys) {
                if (p.getArea() > tol * p.getLength() / 2) {
                    kept.add(p);
                }
            }
            return JtsBridge.fromJts(JtsBridge.FACTORY.buildGeometry(kept), 2);
        }
        return JtsBridge.fromJts(r, dim);
    }

    private static void collect(org.locationtech.jts.geom.Geometry g, Class<?> type,
                                List<org.locationtech.jts.geom.Geometry> out) {
        if (g == null || g.isEmpty()) {
            return;
        }
        if (g.getNumGeometries() > 1 || g instanceof org.locationtech.jts.geom.GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                collect(g.getGeometryN(i), type, out);
            }
        } else if (type.isInstance(g)) {
            out.add(g);
        }
    }

    // ------------------------------------------------------------------ geodesic measures

    /**
     * Length on the WGS84 ellipsoid (geodesics between the vertices), in unit (metres when unit
     * is null). Polygon rings and closed paths include their closing segment; points give 0.
     * Geometries in a system other than WGS84 or Web Mercator are measured on the plane, taking
     * map units as metres.
     */
    public static double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {
        double meters = 0;
        if (geometry != null && !geometry.isEmpty() && geometry.getDimension() > 0) {
            int kind = kind(sr, geometry);
            if (kind == KIND_OTHER) {
                meters = geometry.calculateLength2D();
            } else {
                for (List<double[]> path : lonLatPaths(geometry, kind, true)) {
                    for (int i = 1; i < path.size(); i++) {
                        double[] a = path.get(i - 1);
                        double[] b = path.get(i);
                        meters += Geodesic.WGS84.Inverse(a[1], a[0], b[1], b[0]).s12;
                    }
                }
            }
        }
        return unit == null ? meters : unit.convertFromMeters(meters);
    }

    /**
     * Area on the WGS84 ellipsoid, in unit (square metres when unit is null). Signed like
     * calculateArea2D: clockwise rings add, counter-clockwise rings (holes) subtract. Points
     * and lines give 0. Geometries in a system other than WGS84 or Web Mercator are measured
     * on the plane, taking map units as metres.
     */
    public static double geodesicArea(Geometry geometry, SpatialReference sr, AreaUnit unit) {
        double area = 0;
        if (geometry != null && !geometry.isEmpty() && geometry.getDimension() == 2) {
            int kind = kind(sr, geometry);
            if (kind == KIND_OTHER) {
                area = geometry.calculateArea2D();
            } else {
                for (List<double[]> ring : lonLatPaths(geometry, kind, false)) {
                    if (ring.size() < 3) {
                        continue;
                    }
                    PolygonArea pa = new PolygonArea(Geodesic.WGS84, false);
                    for (double[] c : ring) {
                        pa.AddPoint(c[1], c[0]);
                    }
                    PolygonResult r = pa.Compute(false, true);
                    // GeographicLib counts counter-clockwise positive; the Runtime clockwise.
                    area -= r.area;
                }
            }
        }
        return unit == null ? area : unit.convertFromSquareMeters(area);
    }

    /**
     * The paths (or rings) of a line or area geometry as WGS84 longitude/latitude pairs. With
     * closeRings the closing vertex of rings and closed paths is appended.
     */
    private static List<List<double[]>> lonLatPaths(Geometry g, int kind, boolean closeRings) {
        List<List<double[]>> out = new ArrayList<>();
        if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            List<double[]> ring = new ArrayList<>();
            ring.add(new double[]{e.getXMin(), e.getYMin()});
            ring.add(new double[]{e.getXMin(), e.getYMax()});
            ring.add(new double[]{e.getXMax(), e.getYMax()});
            ring.add(new double[]{e.getXMax(), e.getYMin()});
            if (closeRings) {
                ring.add(new double[]{e.getXMin(), e.getYMin()});
            }
            out.add(toLonLat(ring, kind));
        } else if (g instanceof MultiPath) {
            MultiPath m = (MultiPath) g;
            for (int i = 0; i < m.getPathCount(); i++) {
                out.add(toLonLat(m.pathVertices(i, closeRings), kind));
            }
        }
        return out;
    }

    private static List<double[]> toLonLat(List<double[]> v, int kind) {
        List<double[]> out = new ArrayList<>();
        for (double[] c : v) {
            out.add(kind == KIND_MERCATOR ? mercatorToLonLat(c[0], c[1]) : new double[]{c[0], c[1]});
        }
        return out;
    }

    // ------------------------------------------------------------------ JSON and shape

    /**
     * Esri JSON of the geometry, e.g. {"x":1.0,"y":2.0,"spatialReference":{"wkid":3857}},
     * {"paths":[[[x,y],...]],...}, {"rings":[[[x,y],...,[x0,y0]]],...} (rings closed),
     * {"points":[[x,y],...],...} or {"xmin":..,"ymin":..,"xmax":..,"ymax":..,...}. The
     * spatialReference member is left out when spatialReference is null.
     */
    public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
        return EsriJson.write(spatialReference, geometry);
    }

    /**
     * Reads Esri JSON as written by geometryToJson (the spatialReference member is ignored).
     * Not the Runtime's form, which reads from a Jackson JsonParser; this one takes the text.
     */
    public static Geometry jsonToGeometry(String json) {
        return EsriJson.read(json);
    }

    /** The geometry as an Esri shape record (an envelope is written as a polygon). */
    public static byte[] geometryToEsriShape(Geometry geometry) {
        return EsriShape.write(geometry);
    }

    /**
     * Reads an Esri shape record (point, multipoint, polyline or polygon, with or without Z/M,
     * which are ignored). With type ENVELOPE the envelope of the shape is returned; otherwise
     * the geometry the record holds.
     */
    public static Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type geometryType) {
        Geometry g = EsriShape.read(esriShapeBuffer);
        if (geometryType == Geometry.Type.ENVELOPE && !(g instanceof Envelope)) {
            Envelope e = new Envelope();
            g.queryEnvelope(e);
            return e;
        }
        return g;
    }
}
