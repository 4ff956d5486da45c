/*
 * Groups the parts of one map's configuration into a single object: a generated map, its basemap,
 * a main layer and an extra layer, all held in private fields that are only set and read through
 * accessors.
 */
package com.telrenor.gisagri.models.GISagriLink.Sync;

public class GisagriLinkMapaConfig
{
    private GISagriLinkMapaGerado mapa;
    private GISagriLinkBasemap basemap;
    private GISagriLinkLayer layer;
    /**
     * Second layer, kept apart from the main one; nothing here requires it to be set, so it may be
     * null.
     */
    private GISagriLinkLayer layer_extra;

    public GISagriLinkMapaGerado getMapa()
    {
        return mapa;
    }

    public void setMapa(GISagriLinkMapaGerado mGisagriLinkMapa)
    {
        this.mapa = mGisagriLinkMapa;
    }

    public GISagriLinkLayer getLayer()
    {
        return layer;
    }

    public void setLayer(GISagriLinkLayer mGisagriLinkLayer)
    {
        this.layer = mGisagriLinkLayer;
    }

    public GISagriLinkLayer getLayer_extra()
    {
        return layer_extra;
    }

    public void setLayer_extra(GISagriLinkLayer mGisagriLinkLayer)
    {
        this.layer_extra = mGisagriLinkLayer;
    }

    public GISagriLinkBasemap getBasemap()
    {
        return basemap;
    }

    public void setBasemap(GISagriLinkBasemap mGisagriLinkBasemap)
    {
        this.basemap = mGisagriLinkBasemap;
    }
}
