package com.telrenor.gisagri.fragments.tools;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.List;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {
    public String workflowEdicaoNome;
    public WorkflowProcessDefinition workflowProcessDefinition;
    private Toolbar toolbar;
    private LinearLayout llEditVertex, llItens, llSelectByDrawing, llIntersect,
            llSplit, llTolbox, llAutoCollect;
    ImageButton ibEditVertexClear, ibEditVertexUndo, ibEditVertexRedo, ibEditVertexAddGpsPoint,
            ibEditVertexNewPart, ibSplitClear, ibSplitUndo, ibSplitRedo, ibSplitAutoCollect,
            ibSelectByDrawingUndo, ibSelectByDrawingRedo, ibIntersectUndo, ibIntersectRedo;
    private WorkflowTools workflowTools;
    private MapView mapView;
    private GraphicsLayer graphicsLayerCurrentEdit, graphicsLayerExtra, graphicsLayerAllItemPaths,
            graphicsLayerDrawTool, graphicsLayerSplit;
    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowEditTheme editTheme;
    private ToolEnum selectedTool;
    public int currentWorkflowRequestPosition = -1;
    private FloatingActionButton fabTools;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open tools panel. With no tool selected it leaves the fragment. The
        // attribute editor is closed with false, and any other tool is cancelled.
        if (workflowTools != null) {
            hideWorkflowTools();
        } else if (selectedTool == ToolEnum.NONE) {
            finishCurrentFragment();
        } else if (selectedTool == ToolEnum.EDIT_ATTRIBUTES) {
            toolEditAttributes_OnClose(false);
        } else
            cancelTool();
    }

    private void setUpOptions() {
        // minPoints is 1 for a point, 2 for a line and 3 for a polygon. Any other type leaves it
        // at 0, so the point-count check always passes.
        int minPoints = 0;
        switch (geometryType) {
            case POINT:
                minPoints = 1;
                break;
            case LINE:
                minPoints = 2;
                break;
            case POLYGON:
                minPoints = 3;
                break;
        }
        switch (selectedTool) {
            case EDIT_VERTEX:
                // A new part can start only for INSERT or UPDATE_INSERT, once the current geometry
                // has at least minPoints points. For a polygon with 2 points the button stays
                // dimmed; at 3 it turns on.
                enableView(ibEditVertexNewPart, ((geometryOperation == WorkflowGeometryOperation.INSERT) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)) && currentWorkflowRequestGeometry.getCurrentGeometry() != null && ((MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry()).getPointCount() >= minPoints);
                enableView(ibEditVertexClear, currentWorkflowRequestGeometry.getGeoPoints().size() > 0 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0);
                if (cachedPoints != null && cachedPoints.size() > 0) {
                    // currentPosition indexes the cachedPoints snapshots. Undo is off at the first
                    // snapshot and redo at the last. With 3 snapshots, position 0 disables undo
                    // and position 2 disables redo.
                    enableView(ibEditVertexUndo, currentPosition != 0);
                    enableView(ibEditVertexRedo, currentPosition != cachedPoints.size() - 1);
                } else
                    disableViews(ibEditVertexUndo, ibEditVertexRedo);
                enableView(ibEditVertexAddGpsPoint, currentWorkflowRequest.hasSelectedFeature() || geometryOperation == WorkflowGeometryOperation.INSERT);
                break;
            case SPLIT:
                if (currentWorkflowRequest.getCachedSplitPoints() != null && currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                    // Clear, undo and redo for split depend on the cached snapshots. With no
                    // snapshots all three are dimmed, even if split points exist.
                    enableView(ibSplitClear, currentWorkflowRequest.getSplitPoints().size() > 0);
                    enableView(ibSplitUndo, currentWorkflowRequest.getCurrentSplitPosition() != 0);
                    enableView(ibSplitRedo, currentWorkflowRequest.getCurrentSplitPosition() != currentWorkflowRequest.getCachedSplitPoints().size() - 1);
                } else
                    disableViews(ibSplitUndo, ibSplitRedo, ibSplitClear);
                if (currentWorkflowRequest.hasSelectedFeature())
                    enableView(ibSplitAutoCollect);
                else
                    disableView(ibSplitAutoCollect);
                break;
            case SELECT_BY_DRAWING:
                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                    enableView(ibSelectByDrawingUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibSelectByDrawingRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);
                } else
                    disableViews(ibSelectByDrawingUndo, ibSelectByDrawingRedo);

                break;
            case INTERSECT:
                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                    enableView(ibIntersectUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibIntersectRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);
                } else
                    disableViews(ibIntersectUndo, ibIntersectRedo);

                break;
        }
    }

    /**
     * A disabled button stays visible and is only dimmed to 20% alpha and made unclickable.
     */
    private void enableView(View view, boolean enable) {
        if (enable) enableView(view);
        else disableView(view);
    }

    private void enableView(View view) {
        view.setAlpha(1f);
        view.setClickable(true);
    }

    private void disableView(View view) {
        view.setAlpha(.2f);
        view.setClickable(false);
    }

    private void disableViews(View... views) {
        for (View v : views)
            disableView(v);
    }

    private void selectTool(ToolEnum toolEnum) {
        selectedTool = toolEnum;
        // The current points and geometry are saved on the request before the tool starts.
        // ArrayList.clone is shallow, so the saved list is new but holds the same GeoPoint
        // objects.
        if (this.currentWorkflowRequestGeometry.getGeoPoints() != null)
            this.currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) this.currentWorkflowRequestGeometry.getGeoPoints().clone());
        if (this.currentWorkflowRequestGeometry.getCurrentGeometry() != null)
            this.currentWorkflowRequest.setSavedGeometry(this.currentWorkflowRequestGeometry.getCurrentGeometry().copy());
        hideWorkflowTools();
        // getName() holds a string resource id. A value of 0 means the tool has no title, so the
        // workflow name and process definition are shown instead.
        if (toolEnum.getName() != 0) {
            toolbar.setTitle(getString(toolEnum.getName()));
            toolbar.setSubtitle(null);
        } else {
            toolbar.setTitle(workflowEdicaoNome);
            if (workflowProcessDefinition != null)
                toolbar.setSubtitle(workflowProcessDefinition.getName());
        }
        // The edit-name action is hidden whenever a tool is selected.
        MenuItem edtNameMenuItem = toolbar.getMenu().findItem(R.id.action_workflow_edit);
        if (edtNameMenuItem != null)
            edtNameMenuItem.setVisible(false);
        switch (toolEnum) {
            case EDIT_VERTEX:
                // Every entry into vertex editing starts a new undo history. Position -1 with an
                // empty cache keeps undo and redo dimmed.
                currentPosition = -1;
                cachedPoints = new ArrayList<>();
                // A geometry is marked new only when inserting, its first part has no points and
                // there is no current geometry yet. This reads part 0, so getGeoPoints() must hold
                // at least one part.
                if (((geometryOperation == WorkflowGeometryOperation.INSERT) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)) && currentWorkflowRequestGeometry != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0 && currentWorkflowRequestGeometry.getCurrentGeometry() == null)
                    currentWorkflowRequestGeometry.setNewGeo(true);
                showHideToolBox(true);
                break;
            case SPLIT:
                if (this.currentWorkflowRequest.hasSelectedFeature()) {
                    this.currentWorkflowRequest.setSavedGeometry(this.currentWorkflowRequestGeometry.getCurrentGeometry().copy());
                }
                // Each split session adds its own named layer to the map. The extra layer is
                // cleared so only split graphics stand out.
                this.graphicsLayerSplit = new GraphicsLayer();
                this.graphicsLayerSplit.setName("CURRENT_GISAGRI_SPLIT");
                this.graphicsLayerExtra.removeAll();
                this.mapView.addLayer(this.graphicsLayerSplit);
                // Split points, position and snapshot cache are reset together. setUpOptions then
                // sees an empty cache and dims undo, redo and clear.
                this.currentWorkflowRequest.setSplitPoints(new ArrayList<GeoPoint>());
                this.currentWorkflowRequest.setCurrentSplitPosition(-1);
                this.currentWorkflowRequest.setCachedSplitPoints(new ArrayList<ArrayList<GeoPoint>>());
                showHideToolBox(true);
                break;
            case SELECT_BY_DRAWING:
                // Select-by-drawing and intersect share the graphicsLayerDrawTool field but give
                // the layer different names.
                this.graphicsLayerDrawTool = new GraphicsLayer();
                this.graphicsLayerDrawTool.setName("CURRENT_GISAGRI_DRAW_TO_SELECT");
                this.mapView.addLayer(graphicsLayerDrawTool);
                this.currentWorkflowRequest.setDrawPoints(new ArrayList<GeoPoint>());
                this.currentWorkflowRequest.setCurrentDrawPosition(-1);
                this.currentWorkflowRequest.setCachedDrawPoints(new ArrayList<ArrayList<GeoPoint>>());
                showHideToolBox(true);
                break;
            case INTERSECT:
                this.graphicsLayerDrawTool = new GraphicsLayer();
                this.graphicsLayerDrawTool.setName("CURRENT_GISAGRI_DRAW_TO_INTERSECT");
                this.mapView.addLayer(graphicsLayerDrawTool);
                this.currentWorkflowRequest.setDrawPoints(new ArrayList<GeoPoint>());
                this.currentWorkflowRequest.setCurrentDrawPosition(-1);
                this.currentWorkflowRequest.setCachedDrawPoints(new ArrayList<ArrayList<GeoPoint>>());
                showHideToolBox(true);
                break;
            case AUTO_COLLECT:
                showHideToolBox(true);
                break;
            case COPY_GEOMETRY:
                if (this.currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
                    graphicsLayerExtra.addGraphic(new Graphic(this.currentWorkflowRequestGeometry.getCurrentGeometry(), getExtraSymbol()));
                }
            // COPY_GEOMETRY has no break and runs on into this group. After its geometry is drawn
            // on the extra layer, it also shows the tool box.
            case MERGE:
            case COPY_ATTRIBUTES:
            case REGROUP:
            case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                showHideToolBox(true);
                break;
            case SELECT_ITEM:
                // Item selection hides the floating button and the item list, but leaves the tool
                // box as it is.
                fabTools.setVisibility(View.GONE);
                llItens.setVisibility(View.GONE);
                break;

        }
        // Only the panel of the chosen tool stays visible. The auto-collect panel serves three
        // tool variants.
        llSelectByDrawing.setVisibility(toolEnum == ToolEnum.SELECT_BY_DRAWING ? View.VISIBLE : View.GONE);
        llIntersect.setVisibility(toolEnum == ToolEnum.INTERSECT ? View.VISIBLE : View.GONE);
        llEditVertex.setVisibility(toolEnum == ToolEnum.EDIT_VERTEX ? View.VISIBLE : View.GONE);
        llAutoCollect.setVisibility(toolEnum == ToolEnum.AUTO_COLLECT || toolEnum == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT || toolEnum == ToolEnum.SPLIT_AUTO_COLLECT ? View.VISIBLE : View.GONE);
        llSplit.setVisibility(toolEnum == ToolEnum.SPLIT ? View.VISIBLE : View.GONE);

        // Button states are computed last, after the caches and positions above have been reset.
        setUpOptions();
        setItensBox();
        updateButtonMultigeometryVisibility();
    }

    // The floating tools button and the tool box are shown alternately.
    private void showHideToolBox(boolean b) {
        fabTools.setVisibility(b ? View.GONE : View.VISIBLE);
        llTolbox.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private SimpleMarkerSymbol getLastVertexSymbol() {
        return editTheme.getLastVertexSymbol();
    }

    private SimpleMarkerSymbol getVertexSymbol() {
        return editTheme.getVertexSymbol();
    }

    private SimpleMarkerSymbol getOuterVertexSymbol() {
        return editTheme.getOuterVertexSymbol();
    }

    private SimpleFillSymbol getSelectedSymbol() {
        return editTheme.getSelectedSymbol();
    }

    private SimpleFillSymbol getHistSymbol() {
        return editTheme.getHistSymbol();
    }

    private SimpleMarkerSymbol getMiddleVertexSymbol() {
        return editTheme.getMiddleVertexSymbol();
    }

    private SimpleFillSymbol getExtraSymbol() {
        return editTheme.getExtraSymbol();
    }

    private SimpleFillSymbol getOtherGeometrySymbol() {
        return editTheme.getOtherGeometrySymbol();
    }

    private SimpleFillSymbol getOuterSymbol() {
        return editTheme.getOuterSymbol();
    }

    private SimpleFillSymbol getIntersectedSymbol() {
        return editTheme.getIntersectedSymbol();
    }

    /**
     * This adds to graphicsLayerExtra without clearing it, so calling it twice draws the
     * geometries twice.
     */
    private void printOtherGeometries() {
        for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            // Every geometry entry of the request except the current one is drawn in the
            // other-geometry style. Lines use the outline of the fill symbol.
            if (wig.getGeometryList() != null && !wig.equals(currentWorkflowRequestGeometry)) {
                for (Geometry g : wig.getGeometryList()) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerExtra.addGraphic(new Graphic(g, getVertexSymbol()));
                    } else if (geometryType == WorkflowGeometryType.LINE) {
                        graphicsLayerExtra.addGraphic(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                    } else
                        graphicsLayerExtra.addGraphic(new Graphic(g, getOtherGeometrySymbol()));
                }
            }
        }
    }

    private void printGeometries() {
        // Both layers are cleared first so that repeated redraws do not stack graphics.
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();
        // Sibling geometries are drawn only for multigeometry requests holding more than one
        // geometry entry.
        if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
            for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (wig.getGeometryList() != null && !wig.equals(currentWorkflowRequestGeometry)) {
                    for (Geometry g : wig.getGeometryList()) {
                        if (geometryType == WorkflowGeometryType.POINT) {
                            graphicsLayerExtra.addGraphic(new Graphic(g, getVertexSymbol()));
                        } else if (geometryType == WorkflowGeometryType.LINE) {
                            graphicsLayerExtra.addGraphic(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                        } else
                            graphicsLayerExtra.addGraphic(new Graphic(g, getOtherGeometrySymbol()));
                    }
                }
            }
        }
        for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
            // Parts other than the current geometry go to the extra layer, except lines, which go
            // to the current-edit layer. With the SELECT operation they take the selected style,
            // otherwise the extra style.
            if (!g.equals(currentWorkflowRequestGeometry.getCurrentGeometry())) {
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerExtra.addGraphic(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE) {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(g, (geometryOperation == WorkflowGeometryOperation.SELECT) ? getSelectedSymbol().getOutline() : getExtraSymbol().getOutline()));
                } else
                    graphicsLayerExtra.addGraphic(new Graphic(g, (geometryOperation == WorkflowGeometryOperation.SELECT) ? getSelectedSymbol() : getExtraSymbol()));
            } else {
                // The current geometry always goes to the current-edit layer in the selected
                // style.
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(g, getSelectedSymbol().getOutline()));
                else
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(g, getSelectedSymbol()));
            }
        }
    }

    private void printOuterPaths() {
        graphicsLayerAllItemPaths.removeAll();
        // idx follows the list index of each request, so only the request at
        // currentWorkflowRequestPosition is skipped. A position of -1 draws every request.
        int idx = 0;
        for (WorkflowRequest wip : this.listWorkflowRequest) {
            if (idx != currentWorkflowRequestPosition) {
                for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                    if (wig.getGeometryList() != null) {
                        for (Geometry geo : wig.getGeometryList()) {
                            // Points from other requests use the outer vertex symbol, and every
                            // other type uses the outer fill symbol.
                            if (geometryType == WorkflowGeometryType.POINT)
                                graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                            else
                                graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol()));
                        }
                    }
                }
            }
            idx++;
        }
    }
}
