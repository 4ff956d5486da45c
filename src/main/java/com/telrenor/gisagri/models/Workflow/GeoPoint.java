/*
 * Holds an integer id together with a mutable list of Esri points; the id defaults to 0, and the
 * constructors that take no list start from an empty ArrayList.
 */
package com.telrenor.gisagri.models.Workflow;

import com.esri.core.geometry.Point;

import java.util.ArrayList;

public class GeoPoint {

    private int geoId = 0;
    private ArrayList<Point> points;

    public int getGeoId() {
        return geoId;
    }

    public void setGeoId(final int geoId) {
        this.geoId = geoId;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public void setPoints(final ArrayList<Point> points) {
        this.points = points;
    }

    public GeoPoint(){
        this.geoId = 0;
        this.points = new ArrayList<>();
    }

    public GeoPoint(final int geoId){
        this.geoId = geoId;
        this.points = new ArrayList<>();
    }

    public GeoPoint(final ArrayList<Point> points){
        this.geoId = 0;
        this.points = points;
    }

    public GeoPoint(final int geoId, final ArrayList<Point> points){
        this.geoId =  geoId;
        this.points = points;
    }

    /**
     * ArrayList.clone copies the list but not the Point objects, so the copy and the original
     * share the same Point instances while their lists can change independently.
     */
    protected Object clone()
    {
        return new GeoPoint(this.geoId, (ArrayList<Point>) this.getPoints().clone());
    }
}
