/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class
 * com.esri.android.map.ags.ArcGISTiledMapServiceLayer: a basemap drawn from the tiles of an
 * ArcGIS tiled map service. The stand-in keeps the URL and fetches nothing; the layer is taken to
 * be in Web Mercator (3857) over the whole world, as the services the app names are.
 */
package com.esri.android.map.ags;

import com.esri.android.map.TiledServiceLayer;

public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {

    public ArcGISTiledMapServiceLayer(String url) {
        super(url);
    }
}
