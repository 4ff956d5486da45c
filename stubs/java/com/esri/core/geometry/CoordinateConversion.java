/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class
 * com.esri.core.geometry.CoordinateConversion. Formats points as decimal degrees, after
 * projecting them to WGS84 with GeometryEngine.project: "<lat><N|S> <lon><E|W>", latitude
 * with two integer digits and longitude with three, both with the requested number of
 * decimals and a '.' separator, e.g. "23.550000000S 046.633000000W". Only points in WGS84 or
 * Web Mercator can be converted; any other spatial reference (or null) throws
 * IllegalArgumentException.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CoordinateConversion {

    private CoordinateConversion() {
    }

    public static String pointToDecimalDegrees(Point point, SpatialReference sr, int decimals) {
        if (point == null || point.isEmpty()) {
            throw new IllegalArgumentException("The point is empty");
        }
        if (sr == null || !(sr.isGeographic() || sr.isWebMercator())) {
            throw new IllegalArgumentException("Cannot convert from " + sr + " to WGS84");
        }
        Point p = (Point) GeometryEngine.project(point, sr, SpatialReference.create(SpatialReference.WKID_WGS84));
        int d = Math.max(0, decimals);
        double lat = p.getY();
        double lon = p.getX();
        String latText = String.format(Locale.ROOT, "%0" + (d > 0 ? 3 + d : 2) + "." + d + "f", Math.abs(lat));
        String lonText = String.format(Locale.ROOT, "%0" + (d > 0 ? 4 + d : 3) + "." + d + "f", Math.abs(lon));
        return latText + (lat < 0 ? "S" : "N") + " " + lonText + (lon < 0 ? "W" : "E");
    }

    public static List<String> pointsToDecimalDegrees(List<Point> points, SpatialReference sr, int decimals) {
        List<String> out = new ArrayList<>();
        for (Point p : points) {
            out.add(pointToDecimalDegrees(p, sr, decimals));
        }
        return out;
    }
}
