/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface
 * com.esri.android.map.event.OnLongPressListener: told of a long press on the MapView, at screen
 * pixel coordinates; returns whether it handled it. The stand-in MapView's touch handling
 * (MapOnTouchListener) calls it.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnLongPressListener extends Serializable {

    boolean onLongPress(float x, float y);
}
