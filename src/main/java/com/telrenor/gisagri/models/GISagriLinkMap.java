/*
 * Plain data holder for a linked map record: an id, a map description, a path, an app id and key
 * pair, and a download date. It has no behaviour. The empty constructor leaves every field at 0 or
 * null for callers that fill it through setters, and the full constructor sets all six fields in
 * one call.
 */
package com.telrenor.gisagri.models;

import java.util.Date;

public class GISagriLinkMap {

    private long cdGISagriLinkMap;
    private String dcrMap;
    private String dcrPath;
    private String dcrAppID;
    private String dcrAppKey;
    private Date downloadDate;

    public GISagriLinkMap() {
    }

    public GISagriLinkMap(long cdGISagriLinkMap, String dcrMap, String dcrPath, String dcrAppID, String dcrAppKey, Date downloadDate) {
        this.cdGISagriLinkMap = cdGISagriLinkMap;
        this.dcrMap = dcrMap;
        this.dcrPath = dcrPath;
        this.dcrAppID = dcrAppID;
        this.dcrAppKey = dcrAppKey;
        this.downloadDate = downloadDate;
    }

    public long getCdGISagriLinkMap() {
        return cdGISagriLinkMap;
    }

    public void setCdGISagriLinkMap(long cdGISagriLinkMap) {
        this.cdGISagriLinkMap = cdGISagriLinkMap;
    }

    public String getDcrMap() {
        return dcrMap;
    }

    public void setDcrMap(String dcrMap) {
        this.dcrMap = dcrMap;
    }

    public String getDcrPath() {
        return dcrPath;
    }

    public void setDcrPath(String dcrPath) {
        this.dcrPath = dcrPath;
    }

    public String getDcrAppID() {
        return dcrAppID;
    }

    public void setDcrAppID(String dcrAppID) {
        this.dcrAppID = dcrAppID;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public String getDcrAppKey() {
        return dcrAppKey;
    }

    public void setDcrAppKey(String dcrAppKey) {
        this.dcrAppKey = dcrAppKey;
    }
}
