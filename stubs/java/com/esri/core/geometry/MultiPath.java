/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.MultiPath.
 * Common base of Polyline and Polygon: a list of paths (rings for a polygon), each an ordered
 * list of vertices. Points are addressed by one index running over all paths; path i holds the
 * indices getPathStart(i) (inclusive) to getPathEnd(i) (exclusive). A polygon ring is closed
 * implicitly: its last vertex is joined to its first. A polyline path is closed only after
 * closePathWithLine/closeAllPaths, which add the closing segment without adding a vertex.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {

    private static final long serialVersionUID = 1L;

    /** Vertices of all paths, each {x, y}. */
    final List<double[]> points = new ArrayList<>();
    /** Index of the first vertex of each path. */
    final List<Integer> pathStarts = new ArrayList<>();
    /** Closing-segment flag of each path (used by polylines; polygon rings are always closed). */
    final List<Boolean> pathClosed = new ArrayList<>();

    MultiPath() {
    }

    /** True for polygons, whose rings are always closed. */
    boolean ringsClosed() {
        return false;
    }

    /** Starts a new path at p. */
    public void startPath(Point p) {
        startPath(p.getX(), p.getY());
    }

    /** Starts a new path at (x, y). */
    public void startPath(double x, double y) {
        pathStarts.add(points.size());
        pathClosed.add(ringsClosed());
        points.add(new double[]{x, y});
    }

    /** Adds a segment from the last vertex to p (starts a path if there is none). */
    public void lineTo(Point p) {
        lineTo(p.getX(), p.getY());
    }

    /** Adds a segment from the last vertex to (x, y) (starts a path if there is none). */
    public void lineTo(double x, double y) {
        if (pathStarts.isEmpty()) {
            startPath(x, y);
            return;
        }
        points.add(new double[]{x, y});
    }

    /** Closes the last path with a segment back to its first vertex. */
    public void closePathWithLine() {
        if (!pathClosed.isEmpty()) {
            pathClosed.set(pathClosed.size() - 1, Boolean.TRUE);
        }
    }

    /** Closes every path with a segment back to its first vertex. */
    public void closeAllPaths() {
        for (int i = 0; i < pathClosed.size(); i++) {
            pathClosed.set(i, Boolean.TRUE);
        }
    }

    /** True when path pathIndex ends with a segment back to its first vertex. */
    public boolean isClosedPath(int pathIndex) {
        checkPath(pathIndex);
        return pathClosed.get(pathIndex);
    }

    /** True for a polygon ring with a positive (clockwise) area; a polyline has no rings. */
    public boolean isExteriorRing(int pathIndex) {
        checkPath(pathIndex);
        return ringsClosed() && Polygon.ringArea(pathVertices(pathIndex, false)) > 0;
    }

    public int getPathCount() {
        return pathStarts.size();
    }

    public int getPointCount() {
        return points.size();
    }

    /** Index of the first vertex of path pathIndex. */
    public int getPathStart(int pathIndex) {
        checkPath(pathIndex);
        return pathStarts.get(pathIndex);
    }

    /** Index one past the last vertex of path pathIndex. */
    public int getPathEnd(int pathIndex) {
        checkPath(pathIndex);
        return pathIndex + 1 < pathStarts.size() ? pathStarts.get(pathIndex + 1) : points.size();
    }

    /** Number of vertices of path pathIndex. */
    public int getPathSize(int pathIndex) {
        return getPathEnd(pathIndex) - getPathStart(pathIndex);
    }

    /** A new point holding the vertex at pointIndex. */
    public Point getPoint(int pointIndex) {
        double[] c = points.get(pointIndex);
        return new Point(c[0], c[1]);
    }

    /** Reverses the vertex order of every path. */
    public void reverseAllPaths() {
        for (int i = 0; i < getPathCount(); i++) {
            int a = getPathStart(i);
            int b = getPathEnd(i) - 1;
            while (a < b) {
                double[] t = points.get(a);
                points.set(a, points.get(b));
                points.set(b, t);
                a++;
                b--;
            }
        }
    }

    /** Appends every path of src; with reversePaths each is added in reverse vertex order. */
    public void add(MultiPath src, boolean reversePaths) {
        int n = src.getPathCount();
        for (int i = 0; i < n; i++) {
            addPath(src, i, !reversePaths);
        }
    }

    /** Appends path pathIndex of src, in its own order when forward, else reversed. */
    public void addPath(MultiPath src, int pathIndex, boolean forward) {
        int start = src.getPathStart(pathIndex);
        int end = src.getPathEnd(pathIndex);
        boolean closed = src.isClosedPath(pathIndex);
        List<double[]> copy = new ArrayList<>();
        for (int i = start; i < end; i++) {
            copy.add(src.points.get(i).clone());
        }
        if (!forward) {
            java.util.Collections.reverse(copy);
        }
        appendPath(copy, closed);
    }

    /** Appends a path made of the given vertices (package use: conversions). */
    void appendPath(List<double[]> vertices, boolean closed) {
        if (vertices.isEmpty()) {
            return;
        }
        pathStarts.add(points.size());
        pathClosed.add(closed || ringsClosed());
        points.addAll(vertices);
    }

    /** The vertices of one path, with the closing vertex appended when the path is closed. */
    List<double[]> pathVertices(int pathIndex, boolean withClosingVertex) {
        List<double[]> out = new ArrayList<>();
        int start = getPathStart(pathIndex);
        int end = getPathEnd(pathIndex);
        for (int i = start; i < end; i++) {
            out.add(points.get(i));
        }
        if (withClosingVertex && isClosedPath(pathIndex) && !out.isEmpty()) {
            double[] first = out.get(0);
            double[] last = out.get(out.size() - 1);
            if (out.size() > 1 && (first[0] != last[0] || first[1] != last[1])) {
                out.add(first);
            }
        }
        return out;
    }

    private void checkPath(int pathIndex) {
        if (pathIndex < 0 || pathIndex >= pathStarts.size()) {
            throw new IndexOutOfBoundsException("path index " + pathIndex + ", path count " + pathStarts.size());
        }
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public void setEmpty() {
        points.clear();
        pathStarts.clear();
        pathClosed.clear();
    }

    @Override
    public void queryEnvelope(Envelope env) {
        env.setEmpty();
        for (double[] c : points) {
            env.merge(new Point(c[0], c[1]));
        }
    }

    @Override
    public double calculateLength2D() {
        double len = 0;
        for (int i = 0; i < getPathCount(); i++) {
            List<double[]> v = pathVertices(i, true);
            for (int j = 1; j < v.size(); j++) {
                len += Math.hypot(v.get(j)[0] - v.get(j - 1)[0], v.get(j)[1] - v.get(j - 1)[1]);
            }
        }
        return len;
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

    /** Copies the paths of this multipath into target (which must be empty). */
    void copyInto(MultiPath target) {
        for (double[] c : points) {
            target.points.add(c.clone());
        }
        target.pathStarts.addAll(pathStarts);
        target.pathClosed.addAll(pathClosed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MultiPath m = (MultiPath) o;
        if (m.points.size() != points.size() || !m.pathStarts.equals(pathStarts)
                || !m.pathClosed.equals(pathClosed)) {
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
        int h = getClass().getName().hashCode();
        h = 31 * h + pathStarts.hashCode();
        for (double[] c : points) {
            h = 31 * h + Double.hashCode(c[0]);
            h = 31 * h + Double.hashCode(c[1]);
        }
        return h;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPathCount() + " paths, " + getPointCount() + " points]";
    }
}
