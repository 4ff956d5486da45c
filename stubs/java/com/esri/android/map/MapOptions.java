/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.MapOptions: the
 * basemap type of a MapView, optionally with a centre (WGS84 latitude / longitude) and a zoom level.
 * MapView(Context, MapOptions) and MapView.setMapOptions put the matching basemap layer at the
 * bottom of the map (OpenStreetMapLayer for OSM, otherwise an ArcGISTiledMapServiceLayer with
 * the service's URL; the stand-in fetches no tiles).
 */
package com.esri.android.map;

public class MapOptions {

    public enum MapType {
        STREETS,
        TOPO,
        SATELLITE,
        HYBRID,
        NATIONAL_GEOGRAPHIC,
        OCEANS,
        GRAY,
        OSM
    }

    private final MapType mapType;

    private final boolean hasCenter;

    private final double centerLatitude;

    private final double centerLongitude;

    private final int zoom;

    public MapOptions(MapType mapType) {
        this.mapType = mapType;
        this.hasCenter = false;
        this.centerLatitude = 0;
        this.centerLongitude = 0;
        this.zoom = -1;
    }

    public MapOptions(MapType mapType, double centerLatitude, double centerLongitude, int zoom) {
        this.mapType = mapType;
        this.hasCenter = true;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.zoom = zoom;
    }

    public MapType getMapType() {
        return mapType;
    }

    /** Whether a centre and zoom level were given. */
    public boolean hasCenter() {
        return hasCenter;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    /** The zoom level (0 = whole world, each level doubles the scale), or -1 when not given. */
    public int getZoom() {
        return zoom;
    }
}
