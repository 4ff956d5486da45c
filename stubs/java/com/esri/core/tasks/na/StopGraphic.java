/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a route stop, made from a
 * graphic (its point, symbol and attributes), with a name.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

public class StopGraphic extends Graphic {

    private String name;

    public StopGraphic(Graphic graphic) {
        super(graphic.getGeometry(), graphic.getSymbol(), graphic.getAttributes());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
