/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface
 * com.esri.android.map.event.OnSingleTapListener: told of a single tap on the MapView, at screen
 * pixel coordinates. The stand-in MapView's touch handling (MapOnTouchListener) calls it.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {

    void onSingleTap(float x, float y);
}
