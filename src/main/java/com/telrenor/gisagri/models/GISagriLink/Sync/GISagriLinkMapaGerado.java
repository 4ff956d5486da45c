/*
 * Describes a generated map with its own code, the code of the map it came from, the owning app,
 * its creation time and a file location that is resolved through the sync center in the same way
 * as a basemap's.
 */
package com.telrenor.gisagri.models.GISagriLink.Sync;

import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.Date;

public class GISagriLinkMapaGerado
{
    public int cd_gisagri_link_mapa_gerado;
    public int cd_gisagri_link_mapa;
    public GISagriLinkApp app;
    /**
     * Raw stored location; read it through getUrl to get the sync-center prefix, because direct
     * field access skips it.
     */
    public String url;
    public Date creation_time;

    public int getCd_gisagri_link_mapa_gerado()
    {
        return cd_gisagri_link_mapa_gerado;
    }

    public void setCd_gisagri_link_mapa_gerado(int cd_gisagri_link_mapa_gerado)
    {
        this.cd_gisagri_link_mapa_gerado = cd_gisagri_link_mapa_gerado;
    }

    public int getCd_gisagri_link_mapa()
    {
        return cd_gisagri_link_mapa;
    }

    public void setCd_gisagri_link_mapa(int cd_gisagri_link_mapa)
    {
        this.cd_gisagri_link_mapa = cd_gisagri_link_mapa;
    }

    public GISagriLinkApp getApp()
    {
        return app;
    }

    public void setApp(GISagriLinkApp app)
    {
        this.app = app;
    }

    /**
     * The prefix is added only when a sync center is set and the text isn't already present, so a
     * value that already holds it comes back as is; a null url throws here when a sync center is
     * set.
     */
    public String getUrl()
    {
        if (!PreferenceManager.hasSyncCenter() || !url.contains(PreferenceManager.URLs.DownloadFile.toString()))
        {
            return PreferenceManager.hasSyncCenter() ? PreferenceManager.URLs.DownloadFile + url : url;
        }
        else
        {
            return url;
        }
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public Date getCreation_time()
    {
        return creation_time;
    }

    public void setCreation_time(Date creation_time)
    {
        this.creation_time = creation_time;
    }
}
