/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a table of features that
 * can be queried and edited. The one implementation here is GeodatabaseFeatureTable, which keeps
 * its rows in a .geodatabase (SQLite) file.
 *
 * Queries run at once on the calling thread: the callback (if any) is called before
 * queryFeatures returns, and the returned Future is already done.
 */
package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

public abstract class FeatureTable {

    public abstract String getTableName();

    public abstract List<Field> getFields();

    /** The field of that name (case-insensitive), or null. */
    public abstract Field getField(String name);

    public abstract SpatialReference getSpatialReference();

    /** The envelope of all geometries (an empty envelope when the table has none). */
    public abstract Envelope getExtent();

    public abstract long getNumberOfFeatures();

    /** The feature with that object id, or null. */
    public abstract Feature getFeature(long id);

    /** Adds the graphic's geometry and attributes as a new row and returns its object id. */
    public abstract long addFeature(Graphic feature) throws TableException;

    /** Replaces the geometry (when not null) and the given attributes of a row. */
    public abstract void updateFeature(long id, Graphic feature) throws TableException;

    public abstract void deleteFeature(long id) throws TableException;

    public abstract Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback);

    /** The object ids the query selects. */
    public abstract Future<long[]> queryIds(QueryParameters query, CallbackListener<long[]> callback);
}
