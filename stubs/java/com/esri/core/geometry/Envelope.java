/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Envelope.
 * An axis-aligned rectangle held as xmin/ymin/xmax/ymax (NaN when empty). Its area operations
 * in GeometryEngine treat it as a rectangular polygon.
 */
package com.esri.core.geometry;

/**
 * Holds the rectangle as four doubles, and NaN in any of them means empty. Width, height, area,
 * length, the centre point and containment check isEmpty first and give 0, false or an empty
 * point. setCoords sorts the corners into min and max, but the single-side setters store their
 * value unchecked.
 */
public class Envelope extends Geometry {

    private static final long serialVersionUID = 1L;

    private double xmin = Double.NaN;
    private double ymin = Double.NaN;
    private double xmax = Double.NaN;
    private double ymax = Double.NaN;

    /** An empty envelope. */
    public Envelope() {
    }

    /** The corners may be given in any order; they are sorted into min and max. */
    public Envelope(double x1, double y1, double x2, double y2) {
        setCoords(x1, y1, x2, y2);
    }

    public void setCoords(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        xmax = Math.max(x1, x2);
        ymin = Math.min(y1, y2);
        ymax = Math.max(y1, y2);
    }

    public double getXMin() {
        return xmin;
    }

    public double getYMin() {
        return ymin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMax() {
        return ymax;
    }

    public void setXMin(double v) {
        xmin = v;
    }

    public void setYMin(double v) {
        ymin = v;
    }

    public void setXMax(double v) {
        xmax = v;
    }

    public void setYMax(double v) {
        ymax = v;
    }

    public double getWidth() {
        return isEmpty() ? 0 : xmax - xmin;
    }

    public double getHeight() {
        return isEmpty() ? 0 : ymax - ymin;
    }

    public double getCenterX() {
        return (xmin + xmax) / 2;
    }

    public double getCenterY() {
        return (ymin + ymax) / 2;
    }

    /** The centre point (an empty point when the envelope is empty). */
    public Point getCenter() {
        if (isEmpty()) {
            return new Point();
        }
        return new Point(getCenterX(), getCenterY());
    }

    /** True when p lies inside or on the border. */
    public boolean contains(Point p) {
        if (isEmpty() || p == null || p.isEmpty()) {
            return false;
        }
        return p.getX() >= xmin && p.getX() <= xmax && p.getY() >= ymin && p.getY() <= ymax;
    }

    /**
     * Shrinks this envelope to its intersection with other. Returns false, and leaves this
     * envelope empty, when they do not meet.
     */
    public boolean intersect(Envelope other) {
        if (isEmpty() || other == null || other.isEmpty()) {
            setEmpty();
            return false;
        }
        double nxmin = Math.max(xmin, other.xmin);
        double nymin = Math.max(ymin, other.ymin);
        double nxmax = Math.min(xmax, other.xmax);
        double nymax = Math.min(ymax, other.ymax);
        if (nxmin > nxmax || nymin > nymax) {
            setEmpty();
            return false;
        }
        xmin = nxmin;
        ymin = nymin;
        xmax = nxmax;
        ymax = nymax;
        return true;
    }

    /** Grows this envelope to include p. */
    public void merge(Point p) {
        if (p == null || p.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            setCoords(p.getX(), p.getY(), p.getX(), p.getY());
            return;
        }
        xmin = Math.min(xmin, p.getX());
        ymin = Math.min(ymin, p.getY());
        xmax = Math.max(xmax, p.getX());
        ymax = Math.max(ymax, p.getY());
    }

    /** Grows this envelope to include other. */
    public void merge(Envelope other) {
        if (other == null || other.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
            return;
        }
        xmin = Math.min(xmin, other.xmin);
        ymin = Math.min(ymin, other.ymin);
        xmax = Math.max(xmax, other.xmax);
        ymax = Math.max(ymax, other.ymax);
    }

    /** Moves each side outwards by dx (left and right) and dy (bottom and top). */
    public void inflate(double dx, double dy) {
        if (isEmpty()) {
            return;
        }
        xmin -= dx;
        xmax += dx;
        ymin -= dy;
        ymax += dy;
        if (xmin > xmax) {
            double c = (xmin + xmax) / 2;
            xmin = c;
            xmax = c;
        }
        if (ymin > ymax) {
            double c = (ymin + ymax) / 2;
            ymin = c;
            ymax = c;
        }
    }

    @Override
    public Type getType() {
        return Type.ENVELOPE;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
    }

    @Override
    public void setEmpty() {
        xmin = Double.NaN;
        ymin = Double.NaN;
        xmax = Double.NaN;
        ymax = Double.NaN;
    }

    @Override
    public Geometry copy() {
        Envelope e = new Envelope();
        e.xmin = xmin;
        e.ymin = ymin;
        e.xmax = xmax;
        e.ymax = ymax;
        return e;
    }

    @Override
    public void queryEnvelope(Envelope env) {
        if (isEmpty()) {
            env.setEmpty();
        } else {
            env.setCoords(xmin, ymin, xmax, ymax);
        }
    }

    @Override
    int getDimension() {
        return 2;
    }

    @Override
    public double calculateArea2D() {
        return isEmpty() ? 0 : (xmax - xmin) * (ymax - ymin);
    }

    @Override
    public double calculateLength2D() {
        return isEmpty() ? 0 : 2 * ((xmax - xmin) + (ymax - ymin));
    }

    @Override
    public boolean isValid() {
        return isEmpty() || (finite(xmin) && finite(ymin) && finite(xmax) && finite(ymax));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Envelope)) {
            return false;
        }
        Envelope e = (Envelope) o;
        if (isEmpty() && e.isEmpty()) {
            return true;
        }
        return Double.compare(xmin, e.xmin) == 0 && Double.compare(ymin, e.ymin) == 0
                && Double.compare(xmax, e.xmax) == 0 && Double.compare(ymax, e.ymax) == 0;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return 0;
        }
        int h = Double.hashCode(xmin);
        h = 31 * h + Double.hashCode(ymin);
        h = 31 * h + Double.hashCode(xmax);
        return 31 * h + Double.hashCode(ymax);
    }

    @Override
    public String toString() {
        return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
