/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.TiledServiceLayer: a
 * tiled layer whose tiles come from a web service. The stand-in fetches no tiles; such layers are
 * in Web Mercator (3857) over the whole world.
 */
package com.esri.android.map;

import com.esri.core.geometry.SpatialReference;

public abstract class TiledServiceLayer extends TiledLayer {

    protected TiledServiceLayer(String url) {
        super(url);
        SpatialReference webMercator =
                SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        setSpatialReference(webMercator);
        setFullExtent(webMercator.getPannableExtent());
    }
}
