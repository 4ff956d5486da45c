/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.LocationDisplayManager:
 * shows the device's position on a MapView. The stand-in draws nothing. start() registers a
 * listener of its own with android's LocationManager (GPS and network providers, on the main
 * looper) and takes the most recent last known location as the current one; each update is
 * kept, re-centres the map while the auto-pan mode is not OFF, and is passed on to the listener
 * given with setLocationListener. getPoint() is the last location projected to the map's spatial
 * reference. Panning the map by hand turns auto-pan OFF.
 */
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocationDisplayManager {

    public enum AutoPanMode {
        OFF,
        LOCATION,
        COMPASS,
        NAVIGATION
    }

    private static final long MIN_TIME_MS = 1000L;

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER
    };

    private final MapView mapView;

    private final LocationListener deviceListener = new DeviceListener();

    private volatile LocationListener locationListener;

    private volatile Location location;

    private volatile AutoPanMode autoPanMode = AutoPanMode.OFF;

    private volatile boolean started;

    private boolean accuracyCircleOn = true;

    private boolean showLocation = true;

    LocationDisplayManager(MapView mapView) {
        this.mapView = mapView;
    }

    /** Starts following the device's location. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        Location best = null;
        for (String provider : new String[] {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (RuntimeException ignored) {
                // no such provider, or no permission
            }
        }
        if (best != null) {
            location = best;
        }
        for (String provider : PROVIDERS) {
            try {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, deviceListener,
                            Looper.getMainLooper());
                }
            } catch (RuntimeException ignored) {
                // no such provider, or no permission
            }
        }
    }

    /** Stops following the device's location; the last location is kept. */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = locationManager();
        if (manager != null) {
            try {
                manager.removeUpdates(deviceListener);
            } catch (RuntimeException ignored) {
                // nothing registered
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** The listener that is passed every location update (null for none). */
    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    /** The last location known, or null. */
    public Location getLocation() {
        return location;
    }

    /** The last location in the map's spatial reference (WGS84 when the map has none), or null. */
    public Point getPoint() {
        Location current = location;
        if (current == null) {
            return null;
        }
        SpatialReference sr = mapView.getSpatialReference();
        if (sr == null || sr.getID() == SpatialReference.WKID_WGS84) {
            return new Point(current.getLongitude(), current.getLatitude());
        }
        return GeometryEngine.project(current.getLongitude(), current.getLatitude(), sr);
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    /**
     * Sets the auto-pan mode; while started, any mode but OFF centres the map on the location
     * right away.
     */
    public void setAutoPanMode(AutoPanMode mode) {
        this.autoPanMode = mode == null ? AutoPanMode.OFF : mode;
        panToLocation();
    }

    public boolean isAccuracyCircleOn() {
        return accuracyCircleOn;
    }

    public void setAccuracyCircleOn(boolean on) {
        this.accuracyCircleOn = on;
    }

    public boolean isShowLocation() {
        return showLocation;
    }

    public void setShowLocation(boolean show) {
        this.showLocation = show;
    }

    /** The user panned the map: auto-pan stops. */
    void onUserPan() {
        autoPanMode = AutoPanMode.OFF;
    }

    private void panToLocation() {
        if (!started || autoPanMode == AutoPanMode.OFF || !mapView.isLoaded()) {
            return;
        }
        Point point = getPoint();
        if (point != null) {
            mapView.centerAt(point, false);
        }
    }

    private LocationManager locationManager() {
        Context context = mapView.getContext();
        if (context == null) {
            return null;
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The listener registered with the LocationManager. */
    private class DeviceListener implements LocationListener {

        @Override
        public void onLocationChanged(Location newLocation) {
            if (!started || newLocation == null) {
                return;
            }
            location = newLocation;
            panToLocation();
            LocationListener listener = locationListener;
            if (listener != null) {
                listener.onLocationChanged(newLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LocationListener listener = locationListener;
            if (listener != null) {
                listener.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            LocationListener listener = locationListener;
            if (listener != null) {
                listener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationListener listener = locationListener;
            if (listener != null) {
                listener.onProviderDisabled(provider);
            }
        }
    }
}
