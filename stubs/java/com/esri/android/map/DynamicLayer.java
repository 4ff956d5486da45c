/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.DynamicLayer: a
 * layer drawn afresh for each extent (GraphicsLayer). Adds nothing to Layer here.
 */
package com.esri.android.map;

public abstract class DynamicLayer extends Layer {

    protected DynamicLayer() {
    }

    protected DynamicLayer(String url) {
        super(url);
    }
}
