/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: what a sync of a
 * geodatabase covers, as Geodatabase.getSyncParameters gives it: the replica id (when the
 * geodatabase holds one) and the layer ids.
 */
package com.esri.core.tasks.geodatabase;

public class SyncGeodatabaseParameters {

    private final String replicaId;
    private final int[] layerIds;

    public SyncGeodatabaseParameters(String replicaId, int[] layerIds) {
        this.replicaId = replicaId;
        this.layerIds = layerIds == null ? new int[0] : layerIds.clone();
    }

    public String getReplicaId() {
        return replicaId;
    }

    public int[] getLayerIds() {
        return layerIds.clone();
    }
}
