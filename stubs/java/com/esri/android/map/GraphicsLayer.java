/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.GraphicsLayer: a
 * layer of graphics kept in memory, each under an int id (1, 2, 3... in the order added; 0 is
 * never used). getGraphicIDs(x, y, tolerance) finds the graphics within tolerance screen pixels
 * of a screen point, through the MapView's screen-to-map conversion and
 * GeometryEngine.intersects; it finds nothing while the layer is in no MapView. Keeps a selection
 * set, a renderer and a selection colour; draws nothing.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphicsLayer extends DynamicLayer {

    public enum RenderingMode {
        STATIC,
        DYNAMIC
    }

    private final RenderingMode renderingMode;

    private final LinkedHashMap<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();

    private final Set<Integer> selection = new LinkedHashSet<Integer>();

    private int nextId = 1;

    private Renderer renderer;

    private int selectionColor = 0xFF00FFFF;

    private int selectionColorWidth = 2;

    public GraphicsLayer() {
        this(RenderingMode.DYNAMIC);
    }

    public GraphicsLayer(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public GraphicsLayer(SpatialReference spatialReference, Envelope fullExtent) {
        this(RenderingMode.DYNAMIC);
        setSpatialReference(spatialReference);
        setFullExtent(fullExtent);
    }

    public RenderingMode getRenderingMode() {
        return renderingMode;
    }

    /** Adds the graphic and returns its new id. */
    public synchronized int addGraphic(Graphic graphic) {
        int id = nextId++;
        graphics.put(id, graphic);
        return id;
    }

    /** Adds the graphics and returns their new ids, in the same order. */
    public synchronized int[] addGraphics(Graphic[] toAdd) {
        if (toAdd == null) {
            return new int[0];
        }
        int[] ids = new int[toAdd.length];
        for (int i = 0; i < toAdd.length; i++) {
            ids[i] = addGraphic(toAdd[i]);
        }
        return ids;
    }

    /** The graphic with that id, or null. */
    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    /** Replaces the graphic kept under that id (no effect for an unknown id). */
    public synchronized void updateGraphic(int id, Graphic graphic) {
        if (graphics.containsKey(id)) {
            graphics.put(id, graphic);
        }
    }

    /** Gives the graphic under that id a new geometry, keeping its symbol and attributes. */
    public synchronized void updateGraphic(int id, Geometry geometry) {
        Graphic old = graphics.get(id);
        if (old != null) {
            graphics.put(id, new Graphic(geometry, old.getSymbol(), old.getAttributes(), old.getDrawOrder()));
        }
    }

    /** Gives the graphic under that id a new symbol, keeping its geometry and attributes. */
    public synchronized void updateGraphic(int id, Symbol symbol) {
        Graphic old = graphics.get(id);
        if (old != null) {
            graphics.put(id, new Graphic(old.getGeometry(), symbol, old.getAttributes(), old.getDrawOrder()));
        }
    }

    /** Gives the graphic under that id new attributes, keeping its geometry and symbol. */
    public synchronized void updateGraphic(int id, Map<String, Object> attributes) {
        Graphic old = graphics.get(id);
        if (old != null) {
            graphics.put(id, new Graphic(old.getGeometry(), old.getSymbol(), attributes, old.getDrawOrder()));
        }
    }

    public synchronized void removeGraphic(int id) {
        graphics.remove(id);
        selection.remove(id);
    }

    public synchronized void removeGraphics(int[] ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            removeGraphic(id);
        }
    }

    /** Removes every graphic. Ids are not reused afterwards. */
    public synchronized void removeAll() {
        graphics.clear();
        selection.clear();
    }

    public synchronized int getNumberOfGraphics() {
        return graphics.size();
    }

    /** The ids of all graphics, in the order added. */
    public synchronized int[] getGraphicIDs() {
        return toArray(graphics.keySet());
    }

    /**
     * The ids of the graphics whose geometry lies within tolerance screen pixels of the screen
     * point (x, y), topmost (last added) first. Empty while the layer is in no loaded MapView.
     */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        return getGraphicIDs(x, y, tolerance, Integer.MAX_VALUE);
    }

    /** As getGraphicIDs(x, y, tolerance), returning at most maxResults ids. */
    public int[] getGraphicIDs(float x, float y, int tolerance, int maxResults) {
        MapView map = getMapView();
        if (map == null || maxResults <= 0) {
            return new int[0];
        }
        Envelope area = map.searchArea(x, y, tolerance);
        if (area == null) {
            return new int[0];
        }
        SpatialReference sr = map.getSpatialReference();
        List<Map.Entry<Integer, Graphic>> entries;
        synchronized (this) {
            entries = new ArrayList<Map.Entry<Integer, Graphic>>(graphics.entrySet());
        }
        List<Integer> hits = new ArrayList<Integer>();
        for (int i = entries.size() - 1; i >= 0 && hits.size() < maxResults; i--) {
            Graphic graphic = entries.get(i).getValue();
            Geometry geometry = graphic == null ? null : graphic.getGeometry();
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            if (GeometryEngine.intersects(area, geometry, sr)) {
                hits.add(entries.get(i).getKey());
            }
        }
        return toArray(hits);
    }

    /** Adds the graphics to the selection (selected true) or takes them out of it. */
    public synchronized void setSelectedGraphics(int[] ids, boolean selected) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            if (!selected) {
                selection.remove(id);
            } else if (graphics.containsKey(id)) {
                selection.add(id);
            }
        }
    }

    public synchronized boolean isGraphicSelected(int id) {
        return selection.contains(id);
    }

    /** The ids of the selected graphics. */
    public synchronized int[] getSelectionIDs() {
        return toArray(selection);
    }

    public synchronized void clearSelection() {
        selection.clear();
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

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    private static int[] toArray(java.util.Collection<Integer> ids) {
        int[] out = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            out[i++] = id;
        }
        return out;
    }
}
