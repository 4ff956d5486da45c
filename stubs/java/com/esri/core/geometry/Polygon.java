/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Polygon.
 * A multipath whose paths are rings, each closed implicitly (the last vertex joins the first;
 * the first vertex is not repeated unless the caller added it). As in the 10.2 API, a clockwise
 * ring has a positive area and a counter-clockwise ring a negative one, so outer rings run
 * clockwise and holes counter-clockwise; results from GeometryEngine follow that order.
 */
package com.esri.core.geometry;

import java.util.List;

public class Polygon extends MultiPath {

    private static final long serialVersionUID = 1L;

    public Polygon() {
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }

    @Override
    int getDimension() {
        return 2;
    }

    @Override
    boolean ringsClosed() {
        return true;
    }

    /** Signed planar area: clockwise rings count positive, counter-clockwise rings negative. */
    @Override
    public double calculateArea2D() {
        double area = 0;
        for (int i = 0; i < getPathCount(); i++) {
            area += ringArea(pathVertices(i, false));
        }
        return area;
    }

    /** Signed area of one ring, clockwise positive (the shoelace sum with its sign turned). */
    static double ringArea(List<double[]> ring) {
        int n = ring.size();
        if (n < 3) {
            return 0;
        }
        double x0 = ring.get(0)[0];
        double y0 = ring.get(0)[1];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double[] a = ring.get(i);
            double[] b = ring.get((i + 1) % n);
            sum += (a[0] - x0) * (b[1] - y0) - (b[0] - x0) * (a[1] - y0);
        }
        return -sum / 2;
    }

    @Override
    public Geometry copy() {
        Polygon p = new Polygon();
        copyInto(p);
        return p;
    }
}
