/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: what a feature service
 * says about one of its layers (id, name, visibility by default). A geodatabase table gives its
 * own from its row in GDB_Layers; FeatureServiceInfo reads them from the service's JSON.
 */
package com.esri.core.ags;

public class LayerServiceInfo {

    private final int id;
    private final String name;
    private final boolean defaultVisibility;

    public LayerServiceInfo(int id, String name, boolean defaultVisibility) {
        this.id = id;
        this.name = name;
        this.defaultVisibility = defaultVisibility;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultVisibility() {
        return defaultVisibility;
    }
}
