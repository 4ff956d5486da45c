/*
 * Builds a legend for one map layer, where each row pairs a feature template name with a 40 by 40
 * bitmap of the symbol a feature from that template would get. getLegendsFromLayer computes the
 * list once in the constructor. It uses createSymbolBitmap for an ArcGISFeatureLayer, taking the
 * symbol from the layer renderer, and createSymbolBitmap2 for a FeatureLayer backed by a
 * GeodatabaseFeatureTable, taking the symbol from the created feature. Each entry keeps its Symbol
 * and FeatureTemplate, so getPositionSymbolElement can map a symbol back to a row and a row tap
 * can hand the template to the optional listener.
 */
package com.telrenor.gisagri.adapters.listview;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import com.esri.core.table.TableException;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LegendAdapter extends RecyclerView.Adapter<LegendAdapter.LegendHolder> {

    private Layer layer;
    /**
     * Computed once at construction; nothing in this class rebuilds it.
     */
    private List<Tuple<String, LegendBitmap>> layerLegend;
    /**
     * Stays null with the one-argument constructor, in which case rows get no click handler.
     */
    private OnLegendItemClickListener listener = null;

    public LegendAdapter(Layer layer) {
        this.layer = layer;
        layerLegend = getLegendsFromLayer(layer);
    }

    public LegendAdapter(Layer layer, OnLegendItemClickListener legendItemClickListener) {
        this.layer = layer;
        layerLegend = getLegendsFromLayer(layer);
        listener = legendItemClickListener;
    }

    @Override
    public LegendAdapter.LegendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ly_row_list_legend, parent, false);

        return new LegendAdapter.LegendHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LegendAdapter.LegendHolder holder, int position) {
        final Tuple<String, LegendBitmap> actualLayerLegend = layerLegend.get(position);

        holder.legendName.setText(actualLayerLegend.x);
        holder.legendImage.setImageBitmap(actualLayerLegend.y.getBitmap());

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the adapter's layer together with the template stored for the tapped
                    // row.
                    listener.onItemClick(layer, actualLayerLegend.y.getTemplate());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return layerLegend != null ? layerLegend.size() : 0;
    }

    public int getPositionSymbolElement(Symbol symbol) {
        // Compares by reference, so only the exact Symbol instance stored when the legend was
        // built matches; an equal but distinct symbol, or no match, gives -1.
        int index = -1;
        for (int pos = 0; pos < layerLegend.size(); pos++) {
            Tuple<String, LegendBitmap> legend = layerLegend.get(pos);

            if (legend.y.getSymbol() == symbol) {
                index = pos;
                break;
            }
        }

        return index;
    }

    /**
     * No bounds check: a position outside 0 to getItemCount()-1 throws IndexOutOfBoundsException.
     */
    public Tuple<String, LegendBitmap> getItemAtPositon(int position) {
        return layerLegend.get(position);
    }

    private List<Tuple<String, LegendBitmap>> getLegendsFromLayer(Layer l) {
        List<Tuple<String, LegendBitmap>> legends = new ArrayList<>();

        // Any exception ends the scan but keeps the entries added so far, so a failure yields a
        // partial or empty legend instead of propagating; layers of other types also give an empty
        // list.
        try {
            if (l instanceof ArcGISFeatureLayer) {
                ArcGISFeatureLayer af = (ArcGISFeatureLayer) l;

                FeatureType[] types = af.getTypes();

                // One entry per template per type, in the order the layer reports them.
                for (FeatureType type : types) {
                    FeatureTemplate[] tems = type.getTemplates();
                    for (FeatureTemplate tem : tems) {
                        String name = tem.getName();

                        LegendBitmap createSymbolBitmap = createSymbolBitmap(af, tem);
                        legends.add(new Tuple<String, LegendBitmap>(name,
                                createSymbolBitmap));
                    }
                }
            } else if (l instanceof FeatureLayer) {
                FeatureLayer fl = (FeatureLayer) l;

                // If the feature table is of another class this cast throws before anything is
                // added, and the catch below leaves an empty legend.
                GeodatabaseFeatureTable gdbFT = (GeodatabaseFeatureTable) fl.getFeatureTable();

                if (gdbFT != null) {
                    List<FeatureType> types = gdbFT.getFeatureTypes();
                    List<FeatureTemplate> layerTemp = gdbFT.getFeatureTemplates();
                    // Templates under feature types take precedence; the table's own templates are
                    // used only when it defines no types.
                    if (types.size() != 0) {
                        for (FeatureType type : types) {
                            FeatureTemplate[] templates = type.getTemplates();
                            for (FeatureTemplate tem : templates) {
                                String name = tem.getName();
                                LegendBitmap createSymbolBitmap = createSymbolBitmap2(fl, tem);
                                // Null means createSymbolBitmap2 failed even after its retry, so
                                // that template is left out of the legend.
                                if (createSymbolBitmap != null)
                                    legends.add(new Tuple<>(name, createSymbolBitmap));

                            }
                        }
                    } else {
                        if (layerTemp != null) {
                            for (FeatureTemplate tem : layerTemp) {
                                String name = tem.getName();
                                LegendBitmap createSymbolBitmap = createSymbolBitmap2(fl, tem);
                                if (createSymbolBitmap != null)
                                    legends.add(new Tuple<>(name, createSymbolBitmap));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException("LegendAdapter", "getLegendsFromLayer", e);
        }

        return legends;
    }

    private LegendBitmap createSymbolBitmap(ArcGISFeatureLayer featurelayer,
                                            FeatureTemplate featureTemplate) {
        // Sample shapes fill the same 40 by 40 space as the requested image: a square from (0,0)
        // to (40,40) for polygons, a diagonal from (1,1) to (39,39) for lines, and the centre
        // (20,20) for points; any other drawing tool leaves the geometry null.
        Geometry geometry = null;
        FeatureTemplate.DRAWING_TOOL drawing_tool = featureTemplate.getDrawingTool();
        if (drawing_tool == FeatureTemplate.DRAWING_TOOL.POLYGON) {
            Polygon polygon = new Polygon();
            polygon.startPath(0, 0);
            polygon.lineTo(0, 40);
            polygon.lineTo(40, 40);
            polygon.lineTo(40, 0);
            polygon.lineTo(0, 0);
            geometry = polygon;
        } else if (drawing_tool == FeatureTemplate.DRAWING_TOOL.LINE) {
            Polyline polyline = new Polyline();
            polyline.startPath(1, 1);
            polyline.lineTo(39, 39);
            geometry = polyline;
        } else if (drawing_tool == FeatureTemplate.DRAWING_TOOL.POINT)
            geometry = new Point(20, 20);

        // A feature built from the template with no geometry lets the renderer choose the symbol
        // it would give real features of that template.
        Graphic g = featurelayer.createFeatureWithTemplate(featureTemplate, null);
        Renderer renderer = featurelayer.getRenderer();
        Symbol symbol = renderer.getSymbol(g);
        // Requests a 40 by 40 image to match the sample geometry above.
        Bitmap bitmap = SymbolHelper.getLegendImage(symbol, geometry, 40, 40, -1);

        return new LegendBitmap(bitmap, symbol, featureTemplate);
    }

    private LegendBitmap createSymbolBitmap2(FeatureLayer featurelayer,
                                             FeatureTemplate featureTemplate) {
        // Same sample geometry as createSymbolBitmap; only the source of the symbol differs.
        Geometry geometry = null;
        FeatureTemplate.DRAWING_TOOL drawing_tool = featureTemplate.getDrawingTool();
        if (drawing_tool == FeatureTemplate.DRAWING_TOOL.POLYGON) {
            Polygon polygon = new Polygon();
            polygon.startPath(0, 0);
            polygon.lineTo(0, 40);
            polygon.lineTo(40, 40);
            polygon.lineTo(40, 0);
            polygon.lineTo(0, 0);
            geometry = polygon;
        } else if (drawing_tool == FeatureTemplate.DRAWING_TOOL.LINE) {
            Polyline polyline = new Polyline();
            polyline.startPath(1, 1);
            polyline.lineTo(39, 39);
            geometry = polyline;
        } else if (drawing_tool == FeatureTemplate.DRAWING_TOOL.POINT)
            geometry = new Point(20, 20);

        LegendBitmap bitmap = null;
        // This cast sits outside the try, so a table of another class throws here and ends the
        // scan in getLegendsFromLayer's catch.
        GeodatabaseFeatureTable gdbFT = (GeodatabaseFeatureTable) featurelayer.getFeatureTable();

        try {
            try {
                // Here the symbol comes from the created feature itself rather than from a
                // renderer.
                Graphic g = gdbFT.createFeatureWithTemplate(featureTemplate, null);
                Symbol symbol = g.getSymbol();
                Bitmap bitmap1 = SymbolHelper.getLegendImage(symbol, geometry, 40, 40, -1);
                bitmap = new LegendBitmap(bitmap1, symbol, featureTemplate);
            } catch (TableException e) {
                ExceptionManager.manageException(getClass().getName(), "createSymbolBitmap2", e);

                // Retry after renaming the first qualified "*.AREA" prototype attribute to "AREA"
                Map<String, Object> prototype = featureTemplate.getPrototype();
                Iterator<Map.Entry<String, Object>> prototypeIter = prototype.entrySet().iterator();

                while (prototypeIter.hasNext()) {
                    Map.Entry<String, Object> currentProp = prototypeIter.next();

                    // The match ignores case, so a key such as "parcel.Area" qualifies.
                    if (currentProp.getKey().toUpperCase().contains(".AREA")) {

                        featureTemplate.getPrototype().put("AREA", currentProp.getValue());
                        featureTemplate.getPrototype().remove(currentProp.getKey());

                        // Leaves the loop at once, so the iterator is never advanced after the map
                        // has been changed and at most one key is renamed.
                        break;
                    }

                }

                // If no key matched, this retries with the prototype unchanged; a second failure
                // is caught by the outer handler and the method returns null.
                Graphic g = gdbFT.createFeatureWithTemplate(featureTemplate, null);
                Symbol symbol = g.getSymbol();
                Bitmap bitmap1 = SymbolHelper.getLegendImage(symbol, geometry, 40, 40, -1);
                bitmap = new LegendBitmap(bitmap1, symbol, featureTemplate);
                return bitmap;
            }
        } catch (Exception e) {
            // Catches the retry's failure and any non-table exception from the first attempt;
            // bitmap is still null then, so the caller drops the template.
            ExceptionManager.manageException("VisibilityLayersExpandableListAdapter",
                    "createSymbolBitmap2", e);
        }

        return bitmap;
    }

    public static class LegendHolder extends RecyclerView.ViewHolder {
        protected TextView legendName;
        protected ImageView legendImage;

        public LegendHolder(View v) {
            super(v);
            legendName = (TextView) v.findViewById(R.id.legend_name);
            legendImage = (ImageView) v.findViewById(R.id.legend_img);
        }
    }

    public interface OnLegendItemClickListener {
        void onItemClick(Layer item, FeatureTemplate featureTemplate);
    }

    /**
     * Non-static inner class, so a Tuple can only be created through an adapter instance; both
     * fields are final and set once.
     */
    public class Tuple<X, Y> {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Keeps the symbol and template beside the image so lookups by symbol and row taps can recover
     * them.
     */
    public class LegendBitmap {
        private Bitmap bitmap;
        private Symbol symbol;
        private FeatureTemplate template;

        public LegendBitmap(Bitmap bitmap, Symbol symbol, FeatureTemplate template) {
            this.bitmap = bitmap;
            this.symbol = symbol;
            this.template = template;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Symbol getSymbol() {
            return symbol;
        }

        public void setSymbol(Symbol symbol) {
            this.symbol = symbol;
        }

        public FeatureTemplate getTemplate() {
            return template;
        }

        public void setTemplate(FeatureTemplate template) {
            this.template = template;
        }
    }
}
