/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: what to ask a feature
 * service for when generating a geodatabase: its layers (from the service info), the area and its
 * spatial reference, the spatial reference of the result and whether attachments come along.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public class GenerateGeodatabaseParameters {

    private final int[] layerIds;
    private final Envelope extent;
    private final SpatialReference inSpatialRef;
    private SpatialReference outSpatialRef;
    private boolean returnAttachments;

    public GenerateGeodatabaseParameters(FeatureServiceInfo serviceInfo, Envelope extent, SpatialReference inSpatialRef) {
        LayerServiceInfo[] layers = serviceInfo == null ? new LayerServiceInfo[0] : serviceInfo.getLayers();
        this.layerIds = new int[layers.length];
        for (int i = 0; i < layers.length; i++) {
            layerIds[i] = layers[i].getId();
        }
        this.extent = extent;
        this.inSpatialRef = inSpatialRef;
        this.outSpatialRef = inSpatialRef;
    }

    public int[] getLayerIds() {
        return layerIds.clone();
    }

    public Envelope getExtent() {
        return extent;
    }

    public SpatialReference getInSpatialRef() {
        return inSpatialRef;
    }

    public SpatialReference getOutSpatialRef() {
        return outSpatialRef;
    }

    public void setOutSpatialRef(SpatialReference outSpatialRef) {
        this.outSpatialRef = outSpatialRef;
    }

    public boolean isReturnAttachments() {
        return returnAttachments;
    }

    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }
}
