/*
 * Mutable holder for one application's link settings: an id and a key, a descriptive name, two
 * integer codes for the map and the basemap, and name and description pairs for a main layer and
 * an extra layer. It can be built empty and filled through setters, or filled all at once by the
 * nine-argument constructor. Unlike the other link models in this package, none of its fields
 * carry nullable markers.
 */
package com.telrenor.gisagri.models.GISagriLink;

public class GISagriLinkAppConfig {

    private String appID;
    private String appKey;
    private String dcrNome;
    /**
     * Primitive int, so an unset code reads as 0 rather than null, and 0 cannot be told apart from
     * a real code of 0.
     */
    private int cdLinkMap;
    private int cdLinkBasemap;
    private String nmMainLayer;
    private String dcrMainLayer;
    private String nmExtraLayer;
    private String dcrExtraLayer;

    /**
     * Leaves every String field null and both integer codes at 0, so a reader cannot assume any
     * field has been set.
     */
    public GISagriLinkAppConfig() {
    }

    public GISagriLinkAppConfig(String appID, String appKey, String dcrNome, int cdLinkMap, int cdLinkBasemap, String nmMainLayer, String dcrMainLayer, String nmExtraLayer, String dcrExtraLayer) {
        this.appID = appID;
        this.appKey = appKey;
        this.dcrNome = dcrNome;
        this.cdLinkMap = cdLinkMap;
        this.cdLinkBasemap = cdLinkBasemap;
        this.nmMainLayer = nmMainLayer;
        this.dcrMainLayer = dcrMainLayer;
        this.nmExtraLayer = nmExtraLayer;
        this.dcrExtraLayer = dcrExtraLayer;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getDcrNome() {
        return dcrNome;
    }

    public void setDcrNome(String dcrNome) {
        this.dcrNome = dcrNome;
    }

    public int getCdLinkMap() {
        return cdLinkMap;
    }

    public void setCdLinkMap(int cdLinkMap) {
        this.cdLinkMap = cdLinkMap;
    }

    public int getCdLinkBasemap() {
        return cdLinkBasemap;
    }

    public void setCdLinkBasemap(int cdLinkBasemap) {
        this.cdLinkBasemap = cdLinkBasemap;
    }

    public String getNmMainLayer() {
        return nmMainLayer;
    }

    public void setNmMainLayer(String nmMainLayer) {
        this.nmMainLayer = nmMainLayer;
    }

    public String getDcrMainLayer() {
        return dcrMainLayer;
    }

    public void setDcrMainLayer(String dcrMainLayer) {
        this.dcrMainLayer = dcrMainLayer;
    }

    public String getNmExtraLayer() {
        return nmExtraLayer;
    }

    public void setNmExtraLayer(String nmExtraLayer) {
        this.nmExtraLayer = nmExtraLayer;
    }

    public String getDcrExtraLayer() {
        return dcrExtraLayer;
    }

    public void setDcrExtraLayer(String dcrExtraLayer) {
        this.dcrExtraLayer = dcrExtraLayer;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
