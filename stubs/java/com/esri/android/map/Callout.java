/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.Callout: the MapView's
 * pop-up bubble at a map point. The stand-in keeps what it shows, where, and whether it is
 * showing; it draws nothing.
 */
package com.esri.android.map;

import android.view.View;

import com.esri.core.geometry.Point;

public class Callout {

    private final MapView mapView;

    private View content;

    private Point coordinates;

    private boolean showing;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    /** Shows the content view at that map point. */
    public void show(Point mapPoint, View content) {
        this.coordinates = mapPoint;
        this.content = content;
        this.showing = true;
    }

    /** Shows the current content at that map point. */
    public void show(Point mapPoint) {
        show(mapPoint, content);
    }

    public void hide() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public View getContent() {
        return content;
    }

    public void setContent(View content) {
        this.content = content;
    }

    public Point getCoordinates() {
        return coordinates;
    }

    MapView getMapView() {
        return mapView;
    }
}
