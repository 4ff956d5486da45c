/*
 * Gives the app one serializable description of a map of any kind, with an id, a kind, a name, an
 * optional description, a local path, a bounding extent and a proximity flag. It is filled either
 * field by field after the empty constructor or copied from a Map, and its extent can also be
 * taken from an Envelope.
 */
package com.telrenor.gisagri.models.Maps;

import android.support.annotation.Nullable;

import com.esri.core.geometry.Envelope;
import com.telrenor.gisagri.models.Extent;
import com.telrenor.gisagri.models.Map;

import java.io.Serializable;

/**
 * Serializing an instance requires the type of every non-transient field, Extent included, to be
 * serializable as well.
 */
public class GISagriMap implements Serializable
{
    public enum MapType
    {
        MAPA,
        EDITAVEL,
        WORKFLOW,
        LINK
    }

    private String id;
    private MapType type;
    private String name;
    @Nullable
    private String description;
    private String path;
    private Extent extent;
    @Nullable
    private boolean near;

    /**
     * Leaves every reference field null and near false, for code that fills the object through
     * setters.
     */
    public GISagriMap()
    {
    }

    /**
     * Copies the map's upper-right corner into the maxima and its lower-left corner into the
     * minima, so llX=1 and urX=5 give xMin=1 and xMax=5.
     */
    public GISagriMap(Map map, MapType type)
    {
        this.type = type;
        this.id = map.getCdMapaRuntime();
        this.name = map.getName();
        this.description = map.getDescription();
        this.path = map.getUnZipPath();
        this.extent = new Extent();
        extent.setxMax(map.getUrX());
        extent.setxMin(map.getLlX());
        extent.setyMax(map.getUrY());
        extent.setyMin(map.getLlY());
        near = map.isNear();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public MapType getType()
    {
        return type;
    }

    public void setType(MapType type)
    {
        this.type = type;
    }

    public Extent getExtent()
    {
        return extent;
    }

    public void setExtent(Extent extent)
    {
        this.extent = extent;
    }

    /**
     * Builds a fresh Extent and swaps it in, so any Extent returned earlier by getExtent keeps its
     * old values.
     */
    public void setExtent(Envelope envelope)
    {
        Extent extent = new Extent();
        extent.setxMin(envelope.getXMin());
        extent.setyMin(envelope.getYMin());
        extent.setxMax(envelope.getXMax());
        extent.setyMax(envelope.getYMax());
        this.extent = extent;
    }

    public boolean isNear()
    {
        return near;
    }

    public void setNear(boolean near)
    {
        this.near = near;
    }

}
