/*
 * Holds a basemap's code, name and location, and turns the location into a download address when a
 * sync center is configured.
 */
package com.telrenor.gisagri.models.GISagriLink.Sync;

import com.telrenor.gisagri.utils.PreferenceManager;

public class GISagriLinkBasemap
{
    private int cd_basemap;
    private String name;
    private String url;

    public int getCd_basemap()
    {
        return cd_basemap;
    }

    public void setCd_basemap(int cd_basemap)
    {
        this.cd_basemap = cd_basemap;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * With a sync center set and the stored text lacking URLs.DownloadFile's text, that text is
     * put in front, so "a.tpk" becomes DownloadFile + "a.tpk"; otherwise the stored value comes
     * back unchanged.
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
}
