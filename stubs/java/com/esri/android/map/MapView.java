/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.MapView: the map
 * view. Here it is a real android ViewGroup that draws nothing. It keeps its layers (bottom
 * first), its spatial reference (taken from the first layer added that has one), its extent as
 * a centre, a resolution (map units per pixel) and a rotation angle, its listeners, its Callout
 * and its LocationDisplayManager. It converts screen pixels <-> map points linearly from the
 * extent and its size; when it has not been laid out it counts as 1000 x 1000 pixels. Scales
 * assume 96 dpi, with degrees of WGS84 (4326, 4674) taken at 111319.49 m and other units as
 * metres. Touches go to a MapOnTouchListener (replaceable with setOnTouchListener), which turns
 * them into taps, long presses, pans and pinch zooms; programmatic extent changes call no
 * listener. Status changes (map initialized, layer loaded) are posted to the main thread.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    /** Width and height used while the view has no laid-out size. */
    static final int DEFAULT_SIZE = 1000;

    private static final double DPI = 96.0;

    private static final double METERS_PER_INCH = 0.0254;

    private static final double METERS_PER_DEGREE = 2 * Math.PI * 6378137.0 / 360.0;

    /** Web Mercator resolution at zoom level 0 (256-pixel tiles). */
    private static final double MERCATOR_RESOLUTION_ZOOM_0 = 2 * Math.PI * 6378137.0 / 256.0;

    private static final String ARCGIS_ONLINE_SERVICES =
            "https://services.arcgisonline.com/ArcGIS/rest/services/";

    private final List<Layer> layers = new ArrayList<Layer>();

    private final Object extentLock = new Object();

    private SpatialReference spatialReference;

    private boolean hasExtent;

    private double centerX;

    private double centerY;

    private double resolution;

    private double rotationAngle;

    private double minScale;

    private double maxScale;

    private MapOptions pendingOptions;

    private Layer basemapLayer;

    private boolean wrapAround;

    private boolean allowRotationByPinch;

    private boolean esriLogoVisible;

    private boolean paused;

    private int mapBackgroundColor = 0xFFFFFFFF;

    private int mapGridColor;

    private float mapGridSize;

    private float mapGridLineSize;

    private OnSingleTapListener onSingleTapListener;

    private OnLongPressListener onLongPressListener;

    private OnPanListener onPanListener;

    private OnZoomListener onZoomListener;

    private OnStatusChangedListener onStatusChangedListener;

    private View.OnTouchListener touchListener;

    private Callout callout;

    private LocationDisplayManager locationDisplayManager;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout constructor. Understood attributes (any namespace): url (a tiled map service
     * layer), initExtent ("xmin ymin xmax ymax"), mapoptions.MapType (a MapOptions.MapType name),
     * mapoptions.center ("latitude, longitude") and mapoptions.ZoomLevel.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readAttributes(attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        readAttributes(attrs);
    }

    /** A map with the basemap of the options. */
    public MapView(Context context, MapOptions options) {
        super(context);
        init(context);
        setMapOptions(options);
    }

    /** A map with a tiled map service layer from url (user and password are not used). */
    public MapView(Context context, String url, String user, String passwd) {
        super(context);
        init(context);
        if (url != null && !url.isEmpty()) {
            addLayer(new ArcGISTiledMapServiceLayer(url));
        }
    }

    /** A map in that spatial reference, showing that extent. */
    public MapView(Context context, SpatialReference spatialReference, Envelope extent) {
        super(context);
        init(context);
        this.spatialReference = spatialReference;
        if (extent != null && !extent.isEmpty()) {
            setExtent(extent);
        } else if (spatialReference != null) {
            setDefaultExtent(null);
        }
    }

    private void init(Context context) {
        callout = new Callout(this);
        locationDisplayManager = new LocationDisplayManager(this);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        String url = null;
        String initExtent = null;
        String mapType = null;
        String center = null;
        String zoom = null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if ("url".equals(name)) {
                url = value;
            } else if ("initExtent".equals(name)) {
                initExtent = value;
            } else if ("mapoptions.MapType".equals(name)) {
                mapType = value;
            } else if ("mapoptions.center".equals(name)) {
                center = value;
            } else if ("mapoptions.ZoomLevel".equals(name)) {
                zoom = value;
            }
        }
        if (initExtent != null) {
            String[] parts = initExtent.trim().split("[\\s,]+");
            if (parts.length == 4) {
                try {
                    setExtent(new Envelope(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                            Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
                } catch (NumberFormatException ignored) {
                    // not an extent: left unset
                }
            }
        }
        if (mapType != null) {
            MapOptions.MapType type = null;
            for (MapOptions.MapType t : MapOptions.MapType.values()) {
                if (t.name().equalsIgnoreCase(mapType.trim())) {
                    type = t;
                }
            }
            if (type != null) {
                MapOptions options = new MapOptions(type);
                if (center != null) {
                    String[] latLon = center.trim().split("[\\s,]+");
                    try {
                        int level = zoom == null ? 0 : Integer.parseInt(zoom.trim());
                        options = new MapOptions(type, Double.parseDouble(latLon[0]),
                                Double.parseDouble(latLon[1]), level);
                    } catch (RuntimeException ignored) {
                        // keep the options without a centre
                    }
                }
                setMapOptions(options);
            }
        }
        if (url != null && !url.isEmpty()) {
            addLayer(new ArcGISTiledMapServiceLayer(url));
        }
    }

    // ----------------------------------------------------------------------------------- layers

    /** Adds the layer on top of the others and returns its id. */
    public long addLayer(Layer layer) {
        return addLayer(layer, Integer.MAX_VALUE);
    }

    /**
     * Inserts the layer at that position (0 = bottom; beyond the end = top) and returns its id.
     * A layer already in the map stays where it is. The first layer with a spatial reference
     * gives the map its spatial reference and, if the map has no extent yet, its extent.
     */
    public long addLayer(Layer layer, int index) {
        if (layer == null) {
            throw new IllegalArgumentException("layer is null");
        }
        synchronized (layers) {
            if (layers.contains(layer)) {
                return layer.getID();
            }
            int position = Math.max(0, Math.min(index, layers.size()));
            layers.add(position, layer);
        }
        layer.setMapView(this);
        boolean initializedNow = false;
        synchronized (extentLock) {
            if (spatialReference == null && layer.getSpatialReference() != null) {
                spatialReference = layer.getSpatialReference();
                initializedNow = true;
            }
            if (spatialReference != null && !hasExtent) {
                setDefaultExtent(layer.getFullExtent());
                initializedNow = true;
            }
        }
        applyPendingOptions();
        postStatus(layer, layer.isInitialized()
                ? OnStatusChangedListener.STATUS.LAYER_LOADED
                : OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED);
        if (initializedNow) {
            postStatus(this, OnStatusChangedListener.STATUS.INITIALIZED);
        }
        return layer.getID();
    }

    public void removeLayer(Layer layer) {
        if (layer == null) {
            return;
        }
        boolean removed;
        synchronized (layers) {
            removed = layers.remove(layer);
        }
        if (removed) {
            layer.setMapView(null);
            if (layer == basemapLayer) {
                basemapLayer = null;
            }
        }
    }

    public void removeLayer(int index) {
        Layer layer = getLayer(index);
        if (layer != null) {
            removeLayer(layer);
        }
    }

    /** Removes every layer; the spatial reference and extent stay. */
    public void removeAll() {
        for (Layer layer : getLayers()) {
            removeLayer(layer);
        }
    }

    /** The layers, bottom first. */
    public Layer[] getLayers() {
        synchronized (layers) {
            return layers.toArray(new Layer[layers.size()]);
        }
    }

    /** The layer at that position (0 = bottom), or null. */
    public Layer getLayer(int index) {
        synchronized (layers) {
            return index >= 0 && index < layers.size() ? layers.get(index) : null;
        }
    }

    /** The layer of the map with that id, or null. */
    public Layer getLayerByID(long id) {
        synchronized (layers) {
            for (Layer layer : layers) {
                if (layer.getID() == id) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Puts the basemap of the options at the bottom of the map, in place of the one earlier
     * options put there, and applies their centre and zoom level.
     */
    public boolean setMapOptions(MapOptions options) {
        if (options == null || options.getMapType() == null) {
            return false;
        }
        if (basemapLayer != null) {
            removeLayer(basemapLayer);
        }
        Layer basemap = createBasemap(options.getMapType());
        synchronized (extentLock) {
            pendingOptions = options.hasCenter() ? options : null;
        }
        addLayer(basemap, 0);
        basemapLayer = basemap;
        applyPendingOptions();
        return true;
    }

    private static Layer createBasemap(MapOptions.MapType type) {
        Layer layer;
        switch (type) {
            case OSM:
                return new OpenStreetMapLayer();
            case STREETS:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "World_Street_Map/MapServer");
                break;
            case SATELLITE:
            case HYBRID:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "World_Imagery/MapServer");
                break;
            case NATIONAL_GEOGRAPHIC:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "NatGeo_World_Map/MapServer");
                break;
            case OCEANS:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "Ocean/World_Ocean_Base/MapServer");
                break;
            case GRAY:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "Canvas/World_Light_Gray_Base/MapServer");
                break;
            case TOPO:
            default:
                layer = new ArcGISTiledMapServiceLayer(ARCGIS_ONLINE_SERVICES + "World_Topo_Map/MapServer");
                break;
        }
        layer.setName(type.name());
        return layer;
    }

    /** Applies a centre and zoom level given by MapOptions once the map has a spatial reference. */
    private void applyPendingOptions() {
        MapOptions options;
        synchronized (extentLock) {
            if (pendingOptions == null || spatialReference == null) {
                return;
            }
            options = pendingOptions;
            pendingOptions = null;
        }
        centerAt(options.getCenterLatitude(), options.getCenterLongitude(), false);
        if (options.getZoom() >= 0) {
            double base = isGeographic(spatialReference) ? 360.0 / 256.0 : MERCATOR_RESOLUTION_ZOOM_0;
            setResolution(base / Math.pow(2, options.getZoom()));
        }
    }

    // ----------------------------------------------------------------------------------- extent

    /** The map's spatial reference, or null until a layer with one was added. */
    public SpatialReference getSpatialReference() {
        synchronized (extentLock) {
            return spatialReference;
        }
    }

    /** Whether the map has a spatial reference and an extent. */
    public boolean isLoaded() {
        synchronized (extentLock) {
            return spatialReference != null && hasExtent;
        }
    }

    /** Fits the envelope of the geometry in the view; a point (or empty size) is centred on. */
    public void setExtent(Geometry geometry) {
        setExtent(geometry, 0, false);
    }

    /** As setExtent(geometry), leaving padding pixels free on each side. */
    public void setExtent(Geometry geometry, int padding) {
        setExtent(geometry, padding, false);
    }

    /** As setExtent(geometry, padding); the stand-in does not animate. */
    public void setExtent(Geometry geometry, int padding, boolean animated) {
        if (geometry == null || geometry.isEmpty()) {
            return;
        }
        Envelope env = new Envelope();
        geometry.queryEnvelope(env);
        if (env.isEmpty()) {
            return;
        }
        double width = env.getXMax() - env.getXMin();
        double height = env.getYMax() - env.getYMin();
        double cx = (env.getXMin() + env.getXMax()) / 2;
        double cy = (env.getYMin() + env.getYMax()) / 2;
        synchronized (extentLock) {
            double r = resolution;
            if (width > 0 || height > 0) {
                double availableWidth = Math.max(1, viewWidth() - 2.0 * padding);
                double availableHeight = Math.max(1, viewHeight() - 2.0 * padding);
                r = Math.max(width / availableWidth, height / availableHeight);
            } else if (!hasExtent || r <= 0) {
                r = isGeographic(spatialReference) ? 1e-5 : 1.0;
            }
            centerX = cx;
            centerY = cy;
            resolution = clampResolution(r);
            hasExtent = true;
        }
    }

    /**
     * The visible area as a polygon of the four screen corners (lower-left, upper-left,
     * upper-right, lower-right), or null while the map has no extent.
     */
    public Polygon getExtent() {
        synchronized (extentLock) {
            int w = viewWidth();
            int h = viewHeight();
            Point ll = toMapPoint(0f, h);
            if (ll == null) {
                return null;
            }
            Polygon polygon = new Polygon();
            polygon.startPath(ll);
            polygon.lineTo(toMapPoint(0f, 0f));
            polygon.lineTo(toMapPoint((float) w, 0f));
            polygon.lineTo(toMapPoint((float) w, (float) h));
            polygon.closeAllPaths();
            return polygon;
        }
    }

    /** The map point at the centre of the view, or null while the map has no extent. */
    public Point getCenter() {
        synchronized (extentLock) {
            return hasExtent ? new Point(centerX, centerY) : null;
        }
    }

    /** Centres the view on the map point, keeping the scale; the stand-in does not animate. */
    public void centerAt(Point point, boolean animated) {
        if (point == null || point.isEmpty()) {
            return;
        }
        synchronized (extentLock) {
            centerX = point.getX();
            centerY = point.getY();
            if (!hasExtent) {
                resolution = clampResolution(isGeographic(spatialReference) ? 1e-5 : 1.0);
                hasExtent = true;
            }
        }
    }

    /** Centres the view on a WGS84 latitude / longitude, projected to the map. */
    public void centerAt(double latitude, double longitude, boolean animated) {
        SpatialReference sr = getSpatialReference();
        Point point = sr == null ? new Point(longitude, latitude) : GeometryEngine.project(longitude, latitude, sr);
        centerAt(point, animated);
    }

    /** Map units per screen pixel (0 while the map has no extent). */
    public double getResolution() {
        synchronized (extentLock) {
            return hasExtent ? resolution : 0;
        }
    }

    public void setResolution(double res) {
        if (res <= 0) {
            return;
        }
        synchronized (extentLock) {
            if (!hasExtent) {
                return;
            }
            resolution = clampResolution(res);
        }
    }

    /** The map scale (1:scale) at 96 dpi, or 0 while the map has no extent. */
    public double getScale() {
        synchronized (extentLock) {
            return hasExtent ? resolutionToScale(resolution) : 0;
        }
    }

    public void setScale(double scale) {
        if (scale > 0) {
            setResolution(scaleToResolution(scale));
        }
    }

    public void setScale(double scale, boolean animated) {
        setScale(scale);
    }

    /** Centres on the point and sets the scale. */
    public void zoomToScale(Point center, double scale) {
        centerAt(center, false);
        setScale(scale);
    }

    /** Centres on the point and zooms in by the factor (above 1 zooms in, below 1 out). */
    public void zoomTo(Point center, float factor) {
        centerAt(center, false);
        if (factor > 0) {
            synchronized (extentLock) {
                if (hasExtent) {
                    resolution = clampResolution(resolution / factor);
                }
            }
        }
    }

    public void zoomin() {
        zoomTo(null, 2f);
    }

    public void zoomout() {
        zoomTo(null, 0.5f);
    }

    /** The smallest scale (most zoomed out) the map may show; 0 for no limit. */
    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    /** The largest scale (most zoomed in) the map may show; 0 for no limit. */
    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    /** The map's rotation in degrees, counter-clockwise. */
    public double getRotationAngle() {
        synchronized (extentLock) {
            return rotationAngle;
        }
    }

    /** Rotates the map about the view's centre to that angle (degrees, counter-clockwise). */
    public void setRotationAngle(double degrees) {
        synchronized (extentLock) {
            rotationAngle = degrees % 360.0;
        }
    }

    public void setRotationAngle(double degrees, boolean animated) {
        setRotationAngle(degrees);
    }

    /** The map point under the screen pixel (x, y), or null while the map has no extent. */
    public Point toMapPoint(float x, float y) {
        return toMapPoint((double) x, (double) y);
    }

    private Point toMapPoint(double x, double y) {
        synchronized (extentLock) {
            if (!hasExtent) {
                return null;
            }
            double sx = x - viewWidth() / 2.0;
            double sy = viewHeight() / 2.0 - y;
            double a = Math.toRadians(rotationAngle);
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            double mx = centerX + resolution * (sx * cos + sy * sin);
            double my = centerY + resolution * (-sx * sin + sy * cos);
            return new Point(mx, my);
        }
    }

    /** The map point under the screen pixel given as a Point (x, y), or null. */
    public Point toMapPoint(Point screenPoint) {
        if (screenPoint == null || screenPoint.isEmpty()) {
            return null;
        }
        return toMapPoint(screenPoint.getX(), screenPoint.getY());
    }

    /** The screen pixel of the map point, or null while the map has no extent. */
    public Point toScreenPoint(Point mapPoint) {
        if (mapPoint == null || mapPoint.isEmpty()) {
            return null;
        }
        synchronized (extentLock) {
            if (!hasExtent || resolution <= 0) {
                return null;
            }
            double dx = (mapPoint.getX() - centerX) / resolution;
            double dy = (mapPoint.getY() - centerY) / resolution;
            double a = Math.toRadians(rotationAngle);
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            double sx = dx * cos - dy * sin;
            double sy = dx * sin + dy * cos;
            return new Point(viewWidth() / 2.0 + sx, viewHeight() / 2.0 - sy);
        }
    }

    /** Moves the map so that the map point under (fromX, fromY) comes under (toX, toY). */
    void panBy(float fromX, float fromY, float toX, float toY) {
        synchronized (extentLock) {
            Point from = toMapPoint(fromX, fromY);
            Point to = toMapPoint(toX, toY);
            if (from == null || to == null) {
                return;
            }
            centerX -= to.getX() - from.getX();
            centerY -= to.getY() - from.getY();
        }
    }

    /** Zooms by the factor (above 1 zooms in) keeping the map point under the pivot in place. */
    void zoomBy(double factor, float pivotX, float pivotY) {
        if (factor <= 0) {
            return;
        }
        synchronized (extentLock) {
            Point pivot = toMapPoint(pivotX, pivotY);
            if (pivot == null) {
                return;
            }
            double newResolution = clampResolution(resolution / factor);
            double applied = resolution / newResolution;
            centerX = pivot.getX() + (centerX - pivot.getX()) / applied;
            centerY = pivot.getY() + (centerY - pivot.getY()) / applied;
            resolution = newResolution;
        }
    }

    /**
     * The square of the map around the screen pixel (x, y) reaching tolerance pixels each way
     * (half a pixel for a tolerance of 0), or null while the map has no extent.
     */
    Envelope searchArea(float x, float y, int tolerance) {
        synchronized (extentLock) {
            Point center = toMapPoint(x, y);
            if (center == null) {
                return null;
            }
            double d = (tolerance > 0 ? tolerance : 0.5) * resolution;
            return new Envelope(center.getX() - d, center.getY() - d, center.getX() + d, center.getY() + d);
        }
    }

    /** Sets the extent to the given full extent, else to the spatial reference's whole world. */
    private void setDefaultExtent(Envelope fullExtent) {
        Envelope env = fullExtent;
        if (env == null || env.isEmpty()) {
            env = spatialReference == null ? null : spatialReference.getPannableExtent();
        }
        if (env == null || env.isEmpty()) {
            centerX = 0;
            centerY = 0;
            resolution = 1.0;
            hasExtent = true;
            return;
        }
        double width = env.getXMax() - env.getXMin();
        double height = env.getYMax() - env.getYMin();
        centerX = (env.getXMin() + env.getXMax()) / 2;
        centerY = (env.getYMin() + env.getYMax()) / 2;
        double r = Math.max(width / viewWidth(), height / viewHeight());
        resolution = r > 0 ? r : 1.0;
        hasExtent = true;
    }

    private double clampResolution(double r) {
        double scale = resolutionToScale(r);
        if (minScale > 0 && scale > minScale) {
            return scaleToResolution(minScale);
        }
        if (maxScale > 0 && scale < maxScale) {
            return scaleToResolution(maxScale);
        }
        return r;
    }

    private double resolutionToScale(double r) {
        return r * metersPerUnit() * DPI / METERS_PER_INCH;
    }

    private double scaleToResolution(double scale) {
        return scale * METERS_PER_INCH / (DPI * metersPerUnit());
    }

    private double metersPerUnit() {
        return isGeographic(spatialReference) ? METERS_PER_DEGREE : 1.0;
    }

    private static boolean isGeographic(SpatialReference sr) {
        return sr != null && (sr.getID() == SpatialReference.WKID_WGS84 || sr.getID() == 4674);
    }

    int viewWidth() {
        int w = getWidth();
        return w > 0 ? w : DEFAULT_SIZE;
    }

    int viewHeight() {
        int h = getHeight();
        return h > 0 ? h : DEFAULT_SIZE;
    }

    // -------------------------------------------------------------------------------- listeners

    public OnSingleTapListener getOnSingleTapListener() {
        return onSingleTapListener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.onSingleTapListener = listener;
    }

    public OnLongPressListener getOnLongPressListener() {
        return onLongPressListener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        this.onLongPressListener = listener;
    }

    public OnPanListener getOnPanListener() {
        return onPanListener;
    }

    public void setOnPanListener(OnPanListener listener) {
        this.onPanListener = listener;
    }

    public OnZoomListener getOnZoomListener() {
        return onZoomListener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        this.onZoomListener = listener;
    }

    public OnStatusChangedListener getOnStatusChangedListener() {
        return onStatusChangedListener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.onStatusChangedListener = listener;
    }

    /** Sets the listener that gets the view's touches (by default a MapOnTouchListener). */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
        super.setOnTouchListener(listener);
    }

    /** The listener that gets the view's touches. */
    public View.OnTouchListener getOnTouchListener() {
        return touchListener;
    }

    private void postStatus(final Object source, final OnStatusChangedListener.STATUS status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnStatusChangedListener listener = onStatusChangedListener;
                if (listener != null) {
                    listener.onStatusChanged(source, status);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------- others

    public Callout getCallout() {
        return callout;
    }

    public LocationDisplayManager getLocationDisplayManager() {
        return locationDisplayManager;
    }

    public void enableWrapAround(boolean enable) {
        this.wrapAround = enable;
    }

    public boolean isWrapAroundEnabled() {
        return wrapAround;
    }

    public void setAllowRotationByPinch(boolean allow) {
        this.allowRotationByPinch = allow;
    }

    public boolean isAllowRotationByPinch() {
        return allowRotationByPinch;
    }

    public void setEsriLogoVisible(boolean visible) {
        this.esriLogoVisible = visible;
    }

    public boolean isEsriLogoVisible() {
        return esriLogoVisible;
    }

    /** The colours of the empty map: background, grid colour, grid size and grid line width. */
    public void setMapBackground(int backgroundColor, int gridColor, float gridSize, float gridLineSize) {
        this.mapBackgroundColor = backgroundColor;
        this.mapGridColor = gridColor;
        this.mapGridSize = gridSize;
        this.mapGridLineSize = gridLineSize;
    }

    public int getMapBackgroundColor() {
        return mapBackgroundColor;
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Releases the map: stops the location display. */
    public void recycle() {
        locationDisplayManager.stop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
