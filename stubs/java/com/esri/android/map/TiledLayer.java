/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.TiledLayer: a layer
 * drawn from a tile cache (local tile packages, tiled map services). Adds nothing to Layer here.
 */
package com.esri.android.map;

public abstract class TiledLayer extends Layer {

    protected TiledLayer() {
    }

    protected TiledLayer(String url) {
        super(url);
    }
}
