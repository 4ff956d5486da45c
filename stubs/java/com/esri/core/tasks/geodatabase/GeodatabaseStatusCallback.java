/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface of this name: told of each change
 * of state of a GeodatabaseSyncTask job.
 */
package com.esri.core.tasks.geodatabase;

public interface GeodatabaseStatusCallback {

    void statusUpdated(GeodatabaseStatusInfo status);
}
