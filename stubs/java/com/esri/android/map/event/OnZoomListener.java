/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface
 * com.esri.android.map.event.OnZoomListener: told before and after the MapView zooms by a pinch,
 * with the pivot (screen pixels) and the zoom factor (above 1 zooms in). The stand-in MapView's
 * touch handling (MapOnTouchListener) calls it; programmatic extent changes do not.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnZoomListener extends Serializable {

    void preAction(float pivotX, float pivotY, double factor);

    void postAction(float pivotX, float pivotY, double factor);
}
