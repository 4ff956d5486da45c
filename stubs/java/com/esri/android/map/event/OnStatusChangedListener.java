/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface
 * com.esri.android.map.event.OnStatusChangedListener: told when the MapView is initialized (it has
 * a spatial reference and an extent) and when a layer added to it is loaded or failed to load.
 * The stand-in MapView posts these to the main thread.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {

    enum STATUS {
        INITIALIZED,
        INITIALIZATION_FAILED,
        LAYER_LOADED,
        LAYER_LOADING_FAILED
    }

    /** source is the MapView (INITIALIZED...) or the layer (LAYER_...). */
    void onStatusChanged(Object source, STATUS status);
}
