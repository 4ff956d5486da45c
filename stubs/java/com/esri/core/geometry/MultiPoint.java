/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.MultiPoint.
 * An ordered list of points held in memory.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each vertex as a plain {x, y} pair, so per-vertex z and m values, which the library class
 * can carry, are not stored by this stub.
 */
public class MultiPoint extends Geometry {

    private static final long serialVersionUID = 1L;

    private final List<double[]> points = new ArrayList<>();

    public MultiPoint() {
    }

    /** Appends a copy of p. */
    public void add(Point p) {
        points.add(new double[]{p.getX(), p.getY()});
    }

    void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public int getPointCount() {
        return points.size();
    }

    /** A new point holding the coordinates at index. */
    public Point getPoint(int index) {
        double[] c = points.get(index);
        return new Point(c[0], c[1]);
    }

    @Override
    public Type getType() {
        return Type.MULTIPOINT;
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public void setEmpty() {
        points.clear();
    }

    @Override
    public Geometry copy() {
        MultiPoint m = new MultiPoint();
        for (double[] c : points) {
            m.points.add(c.clone());
        }
        return m;
    }

    @Override
    public void queryEnvelope(Envelope env) {
        env.setEmpty();
        for (double[] c : points) {
            env.merge(new Point(c[0], c[1]));
        }
    }

    @Override
    int getDimension() {
        return 0;
    }

    @Override
    public boolean isValid() {
        for (double[] c : points) {
            if (!finite(c[0]) || !finite(c[1])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MultiPoint)) {
            return false;
        }
        MultiPoint m = (MultiPoint) o;
        if (m.points.size() != points.size()) {
            return false;
        }
        for (int i = 0; i < points.size(); i++) {
            if (Double.compare(points.get(i)[0], m.points.get(i)[0]) != 0
                    || Double.compare(points.get(i)[1], m.points.get(i)[1]) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 7;
        for (double[] c : points) {
            h = 31 * h + Double.hashCode(c[0]);
            h = 31 * h + Double.hashCode(c[1]);
        }
        return h;
    }

    @Override
    public String toString() {
        return "MultiPoint[" + points.size() + " points]";
    }
}
