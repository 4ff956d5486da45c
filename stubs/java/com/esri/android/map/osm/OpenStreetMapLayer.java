/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.osm.OpenStreetMapLayer:
 * the OpenStreetMap basemap, in Web Mercator (3857) over the whole world. The stand-in fetches no
 * tiles.
 */
package com.esri.android.map.osm;

import com.esri.android.map.TiledServiceLayer;

public class OpenStreetMapLayer extends TiledServiceLayer {

    private static final String OSM_TILES = "https://tile.openstreetmap.org";

    public OpenStreetMapLayer() {
        super(OSM_TILES);
        setName("OpenStreetMap");
    }
}
