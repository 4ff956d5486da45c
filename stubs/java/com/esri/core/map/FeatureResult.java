/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the features a query
 * returned, iterated as Objects (each one a Feature), with their count.
 */
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FeatureResult implements Iterable<Object> {

    private final List<Object> features;

    public FeatureResult(List<? extends Feature> features) {
        this.features = new ArrayList<Object>(features);
    }

    public long featureCount() {
        return features.size();
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.unmodifiableList(features).iterator();
    }
}
