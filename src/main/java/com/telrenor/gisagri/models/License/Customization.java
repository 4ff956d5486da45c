/*
 * Carries the branding for a license: a code, icon, logo and banner addresses, a creation time and
 * a status text, each held in a private field with a plain getter and setter.
 */
package com.telrenor.gisagri.models.License;

import java.util.Date;

public class Customization
{
    /**
     * The capitalized fields are assigned in the setters without this., which works because the
     * parameters use lowercase names.
     */
    private long Code;
    private String UrlIcon;
    private String UrlLogo;
    private String UrlBanner;
    private Date CreationTime;
    private String Status;

    public long getCode()
    {
        return Code;
    }

    public void setCode(long code)
    {
        Code = code;
    }

    public String getUrlIcon()
    {
        return UrlIcon;
    }

    public void setUrlIcon(String urlIcon)
    {
        UrlIcon = urlIcon;
    }

    public String getUrlLogo()
    {
        return UrlLogo;
    }

    public void setUrlLogo(String urlLogo)
    {
        UrlLogo = urlLogo;
    }

    public String getUrlBanner()
    {
        return UrlBanner;
    }

    public void setUrlBanner(String urlBanner)
    {
        UrlBanner = urlBanner;
    }

    public Date getCreationTime()
    {
        return CreationTime;
    }

    public void setCreationTime(Date creationTime)
    {
        CreationTime = creationTime;
    }

    public String getStatus()
    {
        return Status;
    }

    public void setStatus(String status)
    {
        Status = status;
    }
}
