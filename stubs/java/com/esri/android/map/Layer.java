/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.Layer: the base of
 * every map layer. Keeps the layer's id (unique in the process), name, visibility, opacity, scale
 * range, URL, spatial reference and full extent, and the MapView it was added to. Draws nothing.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id = NEXT_ID.getAndIncrement();

    private String name;

    private boolean visible = true;

    private float opacity = 1f;

    private double minScale;

    private double maxScale;

    private String url;

    private SpatialReference spatialReference;

    private Envelope fullExtent;

    private MapView mapView;

    protected Layer() {
    }

    protected Layer(String url) {
        this.url = url;
    }

    /** The layer's id, unique among the layers of this process. */
    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /** The smallest scale (most zoomed out) the layer shows at; 0 for no limit. */
    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    /** The largest scale (most zoomed in) the layer shows at; 0 for no limit. */
    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public String getUrl() {
        return url;
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    /** The layer's spatial reference, or null when it takes the map's (graphics layers). */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    protected void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /** The extent of the layer's data, or null when not known. */
    public Envelope getFullExtent() {
        return fullExtent == null ? null : (Envelope) fullExtent.copy();
    }

    protected void setFullExtent(Envelope fullExtent) {
        this.fullExtent = fullExtent == null ? null : (Envelope) fullExtent.copy();
    }

    /** The layer's extent: its full extent here. */
    public Envelope getExtent() {
        return getFullExtent();
    }

    /** Whether the layer could be set up from its source. */
    public boolean isInitialized() {
        return true;
    }

    /** The MapView the layer is in, or null. */
    MapView getMapView() {
        return mapView;
    }

    void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + "]";
    }
}
