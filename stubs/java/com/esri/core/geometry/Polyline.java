/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Polyline.
 * A multipath whose paths are open lines unless closed with closePathWithLine/closeAllPaths.
 */
package com.esri.core.geometry;

public class Polyline extends MultiPath {

    private static final long serialVersionUID = 1L;

    public Polyline() {
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }

    @Override
    int getDimension() {
        return 1;
    }

    @Override
    public Geometry copy() {
        Polyline p = new Polyline();
        copyInto(p);
        return p;
    }
}
