/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Point.
 * A 2D point held as two doubles; an empty point has NaN coordinates.
 */
package com.esri.core.geometry;

/**
 * Stores only x and y, changed only through the package-private assign; the library Point also
 * carries z and m values and has public setters such as setX and setY, which this stub lacks.
 */
public class Point extends Geometry {

    private static final long serialVersionUID = 1L;

    private double x = Double.NaN;
    private double y = Double.NaN;

    /** An empty point. */
    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Package use: moves the point (projection). */
    void assign(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    @Override
    public void setEmpty() {
        x = Double.NaN;
        y = Double.NaN;
    }

    @Override
    public Geometry copy() {
        return new Point(x, y);
    }

    @Override
    public void queryEnvelope(Envelope env) {
        if (isEmpty()) {
            env.setEmpty();
        } else {
            env.setCoords(x, y, x, y);
        }
    }

    @Override
    int getDimension() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return isEmpty() || (finite(x) && finite(y));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "Point[" + x + ", " + y + "]";
    }
}
