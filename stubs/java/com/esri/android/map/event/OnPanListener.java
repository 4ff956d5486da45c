/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface
 * com.esri.android.map.event.OnPanListener: told before and after the MapView pans under a
 * dragging finger (screen pixel coordinates from / to), and when the finger lifts. The stand-in
 * MapView's touch handling (MapOnTouchListener) calls it; programmatic extent changes do not.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnPanListener extends Serializable {

    void prePointerMove(float fromx, float fromy, float tox, float toy);

    void postPointerMove(float fromx, float fromy, float tox, float toy);

    void prePointerUp(float fromx, float fromy, float tox, float toy);

    void postPointerUp(float fromx, float fromy, float tox, float toy);
}
