/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the graphics handed to a
 * route solve as stops or barriers, in the order added, with their spatial reference.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NAFeaturesAsFeature {

    private final List<Graphic> features = new ArrayList<Graphic>();
    private SpatialReference spatialReference;

    public void addFeature(Graphic feature) {
        features.add(feature);
    }

    public List<Graphic> getFeatures() {
        return Collections.unmodifiableList(features);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }
}
