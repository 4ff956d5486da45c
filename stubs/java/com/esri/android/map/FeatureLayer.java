/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.FeatureLayer: a layer
 * showing the features of a feature table (here a GeodatabaseFeatureTable). It hands its work
 * to the table: getFeature, and getFeatureIDs(x, y, tolerance) as a query of the features meeting
 * the square of tolerance screen pixels around the screen point (through the MapView's
 * screen-to-map conversion). selectFeatures runs its query on the table at once, on the calling
 * thread, updates the selection set and calls the callback before returning. The definition
 * expression is added (AND) to the where clause of both. The name is the table's name, the
 * spatial reference and full extent the table's; the renderer is the one set, else the one in
 * the table's drawing info, else a plain one for the geometry type. Draws nothing.
 */
package com.esri.android.map;

import android.graphics.Color;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.RendererHelper;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class FeatureLayer extends Layer {

    public enum SelectionMode {
        NEW,
        ADD,
        SUBTRACT
    }

    private final FeatureTable featureTable;

    private final Set<Long> selection = new LinkedHashSet<Long>();

    private String definitionExpression;

    private Renderer renderer;

    private boolean enableLabels;

    private int selectionColor = Color.CYAN;

    private int selectionColorWidth = 2;

    public FeatureLayer(FeatureTable featureTable) {
        if (featureTable == null) {
            throw new IllegalArgumentException("featureTable is null");
        }
        this.featureTable = featureTable;
        setName(featureTable.getTableName());
        setSpatialReference(featureTable.getSpatialReference());
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    /** The geometry type of the table's features (UNKNOWN for a table that does not say). */
    public Geometry.Type getGeometryType() {
        if (featureTable instanceof GeodatabaseFeatureTable) {
            return ((GeodatabaseFeatureTable) featureTable).getGeometryType();
        }
        return Geometry.Type.UNKNOWN;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return featureTable.getSpatialReference();
    }

    /** The envelope of the table's features, or null when it has none. */
    @Override
    public Envelope getFullExtent() {
        Envelope extent = featureTable.getExtent();
        return extent == null || extent.isEmpty() ? null : extent;
    }

    @Override
    public Envelope getExtent() {
        return getFullExtent();
    }

    /** The feature with that object id, or null. */
    public Feature getFeature(long id) {
        try {
            return featureTable.getFeature(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The ids of the features within tolerance screen pixels of the screen point (x, y). */
    public long[] getFeatureIDs(float x, float y, int tolerance) {
        return getFeatureIDs(x, y, tolerance, Integer.MAX_VALUE);
    }

    /** As getFeatureIDs(x, y, tolerance), returning at most maxResults ids. */
    public long[] getFeatureIDs(float x, float y, int tolerance, int maxResults) {
        MapView map = getMapView();
        if (map == null || maxResults <= 0) {
            return new long[0];
        }
        Envelope area = map.searchArea(x, y, tolerance);
        if (area == null) {
            return new long[0];
        }
        QueryParameters query = new QueryParameters();
        query.setGeometry(area);
        query.setSpatialRelationship(SpatialRelationship.INTERSECTS);
        query.setReturnGeometry(false);
        query.setWhere(definitionExpression == null || definitionExpression.trim().isEmpty()
                ? null : definitionExpression);
        if (map.getSpatialReference() != null) {
            query.setInSpatialReference(map.getSpatialReference());
        }
        long[] ids;
        try {
            ids = featureTable.queryIds(query, null).get();
        } catch (Exception e) {
            return new long[0];
        }
        if (ids == null) {
            return new long[0];
        }
        return ids.length > maxResults ? Arrays.copyOf(ids, maxResults) : ids;
    }

    /**
     * Runs the query on the table (with the definition expression added to its where clause) and
     * changes the selection by the mode: NEW replaces it, ADD adds the features found, SUBTRACT
     * takes them out. The callback gets the features found (or the error) before this returns.
     */
    public Future<FeatureResult> selectFeatures(final QueryParameters query, final SelectionMode mode,
                                                final CallbackListener<FeatureResult> callback) {
        FeatureResult result = null;
        Exception error = null;
        String where = query == null ? null : query.getWhere();
        try {
            if (query == null) {
                throw new IllegalArgumentException("query is null");
            }
            query.setWhere(withDefinitionExpression(where));
            result = featureTable.queryFeatures(query, null).get();
        } catch (Exception e) {
            error = e;
        } finally {
            if (query != null) {
                query.setWhere(where);
            }
        }
        if (result != null) {
            List<Long> ids = new ArrayList<Long>();
            for (Object element : result) {
                if (element instanceof Feature) {
                    ids.add(((Feature) element).getId());
                }
            }
            synchronized (selection) {
                SelectionMode m = mode == null ? SelectionMode.NEW : mode;
                if (m == SelectionMode.NEW) {
                    selection.clear();
                }
                if (m == SelectionMode.SUBTRACT) {
                    selection.removeAll(ids);
                } else {
                    selection.addAll(ids);
                }
            }
        }
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onCallback(result);
            }
        }
        final FeatureResult done = result;
        final Exception failed = error;
        FutureTask<FeatureResult> future = new FutureTask<FeatureResult>(new Callable<FeatureResult>() {
            @Override
            public FeatureResult call() throws Exception {
                if (failed != null) {
                    throw failed;
                }
                return done;
            }
        });
        future.run();
        return future;
    }

    /** Adds the feature to the selection. */
    public void selectFeature(long id) {
        synchronized (selection) {
            selection.add(id);
        }
    }

    /** Adds the features to the selection (additive) or makes them the selection. */
    public void selectFeatures(long[] ids, boolean additive) {
        synchronized (selection) {
            if (!additive) {
                selection.clear();
            }
            if (ids != null) {
                for (long id : ids) {
                    selection.add(id);
                }
            }
        }
    }

    public void unselectFeature(long id) {
        synchronized (selection) {
            selection.remove(id);
        }
    }

    public void unselectFeatures(long[] ids) {
        synchronized (selection) {
            if (ids != null) {
                for (long id : ids) {
                    selection.remove(id);
                }
            }
        }
    }

    public void clearSelection() {
        synchronized (selection) {
            selection.clear();
        }
    }

    /** The object ids of the selected features. */
    public long[] getSelectionIDs() {
        synchronized (selection) {
            long[] ids = new long[selection.size()];
            int i = 0;
            for (Long id : selection) {
                ids[i++] = id;
            }
            return ids;
        }
    }

    public boolean isFeatureSelected(long id) {
        synchronized (selection) {
            return selection.contains(id);
        }
    }

    /** The selected features still in the table. */
    public Feature[] getSelectedFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        for (long id : getSelectionIDs()) {
            Feature feature = getFeature(id);
            if (feature != null) {
                features.add(feature);
            }
        }
        return features.toArray(new Feature[features.size()]);
    }

    public String getDefinitionExpression() {
        return definitionExpression;
    }

    /** A where clause limiting the features the layer shows, finds and selects (null for all). */
    public void setDefinitionExpression(String definitionExpression) {
        this.definitionExpression = definitionExpression;
    }

    /**
     * The renderer set with setRenderer; else the one in the table's drawing info; else a plain
     * one for the geometry type.
     */
    public synchronized Renderer getRenderer() {
        if (renderer == null) {
            if (featureTable instanceof GeodatabaseFeatureTable) {
                renderer = RendererHelper.fromJson(((GeodatabaseFeatureTable) featureTable).getDrawingInfoJson());
            }
            if (renderer == null) {
                renderer = defaultRenderer(getGeometryType());
            }
        }
        return renderer;
    }

    public synchronized void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public boolean isEnableLabels() {
        return enableLabels;
    }

    public void setEnableLabels(boolean enableLabels) {
        this.enableLabels = enableLabels;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public int getSelectionColorWidth() {
        return selectionColorWidth;
    }

    public void setSelectionColorWidth(int selectionColorWidth) {
        this.selectionColorWidth = selectionColorWidth;
    }

    private String withDefinitionExpression(String where) {
        boolean hasDefinition = definitionExpression != null && !definitionExpression.trim().isEmpty();
        boolean hasWhere = where != null && !where.trim().isEmpty();
        if (!hasDefinition) {
            return where;
        }
        if (!hasWhere) {
            return definitionExpression;
        }
        return "(" + definitionExpression + ") AND (" + where + ")";
    }

    private static Renderer defaultRenderer(Geometry.Type type) {
        int color = Color.rgb(0, 112, 255);
        SimpleLineSymbol outline = new SimpleLineSymbol(color, 1);
        if (type == Geometry.Type.POINT || type == Geometry.Type.MULTIPOINT) {
            SimpleMarkerSymbol marker = new SimpleMarkerSymbol(color, 8, SimpleMarkerSymbol.STYLE.CIRCLE);
            return new SimpleRenderer(marker);
        }
        if (type == Geometry.Type.POLYGON || type == Geometry.Type.ENVELOPE) {
            SimpleFillSymbol fill = new SimpleFillSymbol(Color.argb(64, 0, 112, 255));
            fill.setOutline(outline);
            return new SimpleRenderer(fill);
        }
        return new SimpleRenderer(outline);
    }
}
