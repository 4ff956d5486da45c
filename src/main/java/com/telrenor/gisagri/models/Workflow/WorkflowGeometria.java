/*
 * Stores one geometry of an edited workflow item as an Esri-style JSON string, along with the
 * item's code and a list of origin records, and turns that JSON into Esri Geometry objects on
 * demand. getGeometries reads the layout chosen by the caller's WorkflowGeometryType and builds
 * one Geometry per path or ring. For polygons it then passes the result to adjustGeometries, which
 * folds each polygon lying within another into that container.
 */
package com.telrenor.gisagri.models.Workflow;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowGeometria {
    private long cdWorkflowGeometria;
    private long cdWorkflowItemEdicao;
    private String geometriaJson;
    private List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList;

    public WorkflowGeometria(long cdWorkflowGeometria, long cdWorkflowItemEdicao, String geometriaJson, List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.geometriaJson = geometriaJson;
        this.workflowGeometriaOrigemList = workflowGeometriaOrigemList;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public String getGeometriaJson() {
        return geometriaJson;
    }

    public ArrayList<Geometry> getGeometries(WorkflowGeometryType geometryType) {
        ArrayList<Geometry> geometryList;

        try {
            // Parsing happens on every call and nothing is cached, so repeated calls build new
            // Geometry objects.
            JSONObject geometriasJSON = new JSONObject(geometriaJson);
            geometryList = new ArrayList<>();

            // The spatialReference.wkid entry is required for every type, points included; if it
            // is absent, the JSONException path returns null. It is used only by the polygon
            // adjustment, and the built geometries carry no spatial reference.
            SpatialReference spatialReference = SpatialReference.create(geometriasJSON.getJSONObject("spatialReference").getInt("wkid"));

            if(geometryType == WorkflowGeometryType.POINT){
                geometryList.add(new Point(geometriasJSON.getDouble("x"), geometriasJSON.getDouble("y")));
            }else{
                JSONArray rings;

                if(geometryType == WorkflowGeometryType.LINE){
                    rings = geometriasJSON.getJSONArray("paths");
                }else{
                    rings = geometriasJSON.getJSONArray("rings");
                }

                for(int i=0; i<rings.length(); i++){
                    MultiPath multiPath;
                    JSONArray ring = rings.getJSONArray(i);
                    // Each ring or path becomes its own MultiPath, so three rings give three
                    // separate geometries before adjustment. Only the first two numbers of each
                    // vertex are read.
                    if(geometryType == WorkflowGeometryType.POLYGON)
                        multiPath = new Polygon();
                    else
                        multiPath = new Polyline();

                    for(int j=0; j<ring.length(); j++){
                        JSONArray point = ring.getJSONArray(j);
                        Point pointObject = new Point(point.getDouble(0), point.getDouble(1));
                        // The first vertex opens the path and each later one extends it. For
                        // example, [[0,0],[4,0],[4,3]] gives one path of two segments.
                        if(j == 0) multiPath.startPath(pointObject);
                        else multiPath.lineTo(pointObject);
                    }
                    geometryList.add(multiPath);
                }
            }
            if(geometryType == WorkflowGeometryType.POLYGON) geometryList = adjustGeometries(geometryList, spatialReference);
        } catch (JSONException e) {
            // Any JSON error yields null rather than an empty list, so callers must check for
            // null.
            geometryList = null;
            e.printStackTrace();
        }

        return geometryList;
    }

    /**
     * Works on a shallow copy of the list. For each polygon, the first other polygon in the copy
     * that contains it receives its rings, and the contained one is removed from the copy. The
     * Geometry objects are shared, so merged containers also change in the input list. Example:
     * for [A,B] with B inside A, A gains B's ring and the result is [A]; A is not within B, so it
     * stays.
     */
    private ArrayList<Geometry> adjustGeometries(ArrayList<Geometry> geometryList, SpatialReference spatialReference){
        ArrayList<Geometry> adjustedGeometryList = (ArrayList<Geometry>) geometryList.clone();
        for(Geometry geometry : geometryList){
            boolean isWhiten = false;
            for(Geometry compareGeometry : adjustedGeometryList){
                if(!geometry.equals(compareGeometry)){
                    if(GeometryEngine.within(geometry, compareGeometry, spatialReference)){
                        ((MultiPath) compareGeometry).add((MultiPath) geometry, false);
                        isWhiten = true;
                        break;
                    }
                }
            }
            if(isWhiten) adjustedGeometryList.remove(geometry);
        }
        return adjustedGeometryList;
    }

    public void setGeometriaJson(String geometriaJson) {
        this.geometriaJson = geometriaJson;
    }

    public List<WorkflowGeometriaOrigem> getWorkflowGeometriaOrigemList() {
        return workflowGeometriaOrigemList;
    }

    public void setWorkflowGeometriaOrigemList(List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList) {
        this.workflowGeometriaOrigemList = workflowGeometriaOrigemList;
    }
}
