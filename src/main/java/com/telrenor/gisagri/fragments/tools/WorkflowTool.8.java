package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GeometryUtil;
import com.telrenor.gisagri.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    private MapView mapView;

    private GraphicsLayer graphicsLayerDrawTool;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerCurrentEditHist;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerSplit;
    private GraphicsLayer graphicsLayerExtra;

    private LinearLayout lnltPanelInfo;
    private LinearLayout lnltPanelStatus;
    private LinearLayout lnltPanelStatusExtraInfo;
    private LinearLayout llSelectLayer;

    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequest currentWorkflowRequest;
    public int currentWorkflowRequestPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public int currentWorkflowRequestGeometryPosition = -1;

    public WorkflowProcessDefinition workflowProcessDefinition;
    public String workflowEdicaoNome;

    private WorkflowGeometryType geometryType;

    private ToolEnum selectedTool;

    private Toolbar toolbar;

    private Timer timerGPSAuto;

    private WorkflowReagrupar workflowReagrupar;

    /**
     * Desseleciona a ferramenta selecionada e volta ao estado inicial
     */
    private void deselectTool() {
        toolbar.setTitle(workflowEdicaoNome);
        if(workflowProcessDefinition!=null){
            toolbar.setSubtitle(workflowProcessDefinition.getName());
        }
        MenuItem edtNameMenuItem = toolbar.getMenu().findItem(R.id.action_workflow_edit);
        if(edtNameMenuItem!=null)
            edtNameMenuItem.setVisible(true);

        // Geometries are redrawn before tool-specific layers are cleared, so the map shows the
        // stored state once the tool closes.
        if (hasFlagAffectedArea()) {
            printAffectedAreaGeometries();
        } else {
            printGeometries();
        }
        // Runs while selectedTool still holds the tool being left; it becomes NONE only after the
        // switch. selectedTool must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch (selectedTool) {
            case EDIT_VERTEX:
                if (mapView.getLocationDisplayManager().isStarted())
                    mapView.getLocationDisplayManager().stop();
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.removeAll();
                    mapView.removeLayer(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case SPLIT:
                graphicsLayerSplit = null;
                if (mapView.getLocationDisplayManager().isStarted())
                    mapView.getLocationDisplayManager().stop();
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case SELECT_BY_DRAWING:
                // Clears the drawn shape before dropping the reference, which needs the layer to
                // be non-null on entry for this tool and INTERSECT.
                graphicsLayerDrawTool.removeAll();
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplayManager().isStarted())
                    mapView.getLocationDisplayManager().stop();
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case INTERSECT:
                graphicsLayerDrawTool.removeAll();
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplayManager().isStarted())
                    mapView.getLocationDisplayManager().stop();
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case AUTO_COLLECT:
                if (mapView.getLocationDisplayManager().isStarted())
                    mapView.getLocationDisplayManager().stop();
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.removeAll();
                    mapView.removeLayer(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case COPY_GEOMETRY:
                llSelectLayer.setVisibility(View.GONE);
                break;
            case REGROUP:
                if(this.lnltPanelStatus != null) {
                    this.lnltPanelStatus.setVisibility(View.GONE);
                }
                if(this.lnltPanelStatusExtraInfo != null) {
                    this.lnltPanelStatusExtraInfo.setVisibility(View.GONE);
                }
                // finishTool must run before the reference is dropped; the next REGROUP session
                // starts from null.
                workflowReagrupar.finishTool();
                workflowReagrupar = null;
                break;
            default:
                break;
        }
        lnltPanelInfo.setVisibility(View.GONE);
        selectedTool = ToolEnum.NONE;
        updateButtonMultigeometryVisibility();
        showHideToolBox(false);
        setItensBox();
    }

    /**
     * No action on cancel; the merge result is left unapplied.
     */
    private DialogInterface.OnClickListener updateMergeFeatureCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    private DialogInterface.OnClickListener updateMergeFeatureConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Points skip simplification; only lines and polygons are merged into one
                // multipath and re-split.
                if (geometryType != WorkflowGeometryType.POINT) {
                    currentWorkflowRequestGeometry.setGeometryList(simplifyMultipah());
                    selectEditableGeometry();
                }
                currentWorkflowRequest.setHasSelectedFeature(true);
                currentWorkflowRequest.setPendingChanges(true);
                currentWorkflowRequestGeometry.setSpatialUpdate(true);
                // Flags are set before the write-back so the stored request and geometry carry
                // them; both positions must still index the slots the working objects came from.
                currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                deleteUsedGeometriesFromLayer();
                printOuterPaths();
                deselectTool();
            }
        };
    }

    /**
     * Recebe as geometrias a ser reagrupadas e faz o processamento ara eliminar as geometrias que estão dentro de outras.
     *
     * @param geometryList Geometrias a ser reagrupadas
     * @return Geometrias reagrupadas
     */
    private ArrayList<Geometry> adjustStand(List<Geometry> geometryList) {
        ArrayList<Geometry> adjustedGeometries = new ArrayList<Geometry>();

        for (Geometry geometry : geometryList) {
            boolean isWithin = false;
            ArrayList<Geometry> withinGeometries = new ArrayList<Geometry>();

            for (Geometry geometryClone : geometryList) {
                // Skips the geometry itself; two separate entries that are equal also skip each
                // other, so both are kept.
                if (geometry.equals(geometryClone)) continue;

                if (GeometryEngine.within(geometry, geometryClone, mapView.getSpatialReference())) {
                    // Removes the current geometry as it is contained into another one
                    isWithin = true;
                    break;
                } else if (GeometryEngine.within(geometryClone, geometry, mapView.getSpatialReference())) {
                    // Remember the geometry contained in the current one
                    withinGeometries.add(geometryClone);
                }
            }

            if (!isWithin) {
                // Adjust total stand removing geometries that current one contains
                Geometry adjustedGeometry = geometry.copy();

                if (withinGeometries.size() > 0) {
                    for (Geometry geoWithin : withinGeometries) {
                        adjustedGeometry = GeometryEngine.difference(adjustedGeometry, geoWithin, mapView.getSpatialReference());
                    }
                }

                adjustedGeometries.add(adjustedGeometry);
            }
        }

        for (Geometry geo : adjustedGeometries) {
            graphicsLayerCurrentEdit.addGraphic(new Graphic(geo, getExtraSymbol()));
        }

        return adjustedGeometries;
    }

    /**
     * Método sobrecarregado que recebe uma geometria a ser avaliada, quando detecta mais de uma
     * geometria envia para ser reagrupado pelo método principal, e quando é apenas uma geometria
     * retorna a mesma.
     *
     * @param multipathToAdjust Geometria a ser reagruparda.
     * @return Geometria reagrupada.
     */
    private ArrayList<Geometry> adjustStand(MultiPath multipathToAdjust) {

        // With a single path there is nothing to nest, so its parts are returned without the
        // containment pass.
        return multipathToAdjust.getPathCount() > 1 ? adjustStand(getGeometriesFromMultiPath(multipathToAdjust)) : getGeometriesFromMultiPath(multipathToAdjust);
    }

    /**
     * Unions all geometries into one multipath, simplifies it and re-splits the parts. Parts
     * overlapping an input with positive size are kept, the larger winning when kept parts
     * intersect; leftover parts are cut from the first kept part they touch. Any exception returns
     * the unmodified list.
     */
    private ArrayList<Geometry> simplifyMultipah() {
        ArrayList<Geometry> simplifiedGeometries;

        try {
            MultiPath multipathToSimplify;

            // POLYGON builds a Polygon; every other type, POINT included, builds a Polyline.
            if (geometryType == WorkflowGeometryType.POLYGON)
                multipathToSimplify = new Polygon();
            else
                multipathToSimplify = new Polyline();

            for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                multipathToSimplify.add((MultiPath) geo, false);
            }

            ArrayList<Geometry> geometries = getGeometriesFromMultiPath((MultiPath) GeometryEngine.simplify(multipathToSimplify, mapView.getSpatialReference()));
            simplifiedGeometries = new ArrayList<Geometry>();
            ArrayList<Geometry> middleGeometries = new ArrayList<Geometry>();

            for (Geometry geometry : geometries) {
                boolean wasChosen = false;

                for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                    Geometry intersect = GeometryEngine.intersect(geometry, geo, mapView.getSpatialReference());
                    // A zero-size intersection, such as a shared edge or a single touching point,
                    // does not count as overlap.
                    if (intersect != null && getGeometrySize(intersect) > 0) {
                        wasChosen = true;
                        break;
                    }
                }

                if (wasChosen) {
                    Geometry intersectGeometry = null;

                    for (Geometry simplifiedGeo : simplifiedGeometries) {
                        if (GeometryEngine.intersects(geometry, simplifiedGeo, mapView.getSpatialReference())) {
                            intersectGeometry = simplifiedGeo;
                            break;
                        }
                    }

                    if (intersectGeometry == null) {
                        simplifiedGeometries.add(geometry);
                    } else {
                        if (getGeometrySize(geometry) > getGeometrySize(intersectGeometry)) {
                            simplifiedGeometries.set(simplifiedGeometries.indexOf(intersectGeometry), geometry);
                        }
                    }
                } else {
                    middleGeometries.add(geometry);
                }
            }

            for (Geometry middleGeometry : middleGeometries) {
                for (Geometry geometry : simplifiedGeometries) {
                    if (GeometryEngine.intersects(geometry, middleGeometry, mapView.getSpatialReference())) {
                        // set is not a structural change, so the loop's iterator stays valid;
                        // break limits the cut to the first intersecting geometry.
                        simplifiedGeometries.set(simplifiedGeometries.indexOf(geometry), GeometryEngine.difference(geometry, middleGeometry, mapView.getSpatialReference()));
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            simplifiedGeometries = currentWorkflowRequestGeometry.getGeometryList();
        }

        return simplifiedGeometries;
    }


    /**
     * Lines are compared by geodesic length, all other types by geodesic area, in the tool's
     * units.
     */
    private double getGeometrySize(Geometry geometry) {
        return geometryType == WorkflowGeometryType.LINE ? GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), getLinearUnit()) : GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), getAreaUnit());
    }

    private void mergeFeatures() {
        // Must be read before the merge geometries are appended, as it marks whether the list was
        // empty beforehand.
        boolean addCurrentGeometry = currentWorkflowRequestGeometry.getGeometryList().size() == 0;

        graphicsLayerExtra.removeAll();
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerAllItemPaths.removeAll();


        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequestGeometry.hasSpatialUpdate() || currentWorkflowRequest.getMergeGeometries().size() > 0);
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.getMergeGeometries().size() > 0);

        // Geometries already in the list are not added twice.
        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
            if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
            }
        }

        currentWorkflowRequestGeometry.getGeometryOrigin().addAll(currentWorkflowRequest.getMergeGeometriesOrigin());

        //Sem geometria anterior, a última geometria unida passa a ser a atual
        if (addCurrentGeometry) {
            // With no duplicates among the merge geometries the list size equals their count, so
            // this takes the last one. Example: three merged into an empty list gives size 3 and
            // index 2.
            currentWorkflowRequestGeometry.setCurrentGeometry(currentWorkflowRequest.getMergeGeometries().get(currentWorkflowRequestGeometry.getGeometryList().size() - 1).copy());
            MultiPath multiPath = (MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry();

            // Rebuilds the vertex list as a single GeoPoint holding every point of the new current
            // geometry in order.
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            for (int i = 0; i < multiPath.getPointCount(); i++) {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(multiPath.getPoint(i));
            }
        }
        printGeometries();
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

        DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_select_geo_to_get_prop));
        showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));
        // The tool switches so the next tap picks the geometry whose attributes are kept.
        selectedTool = ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES;
    }

    /**
     * Efetua a funcionalidade de split, dividindo a geometria atual seguindo a polilinha
     * formada pelos pontos de split.
     */
    private void splitFeatures() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private List<MultiPath> multiPaths;
            private MultiPath splitLine;
            private SpatialReference spatialReference = mapView.getSpatialReference();
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private Dialog dialog;

            @Override
            protected void onPreExecute() {
                // Keeps the references held before the split so onCancelled can point the fields
                // back at them.
                oldcurrentWorkflowRequestGeometry = currentWorkflowRequestGeometry;
                oldCurrentWorkflowRequest = currentWorkflowRequest;

                dialog = showToolInProgressDialog(getString(R.string.workflow_tool_split), getString(R.string.workflow_tool_split_in_progress), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_split), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(false) does not interrupt doInBackground; once it returns,
                        // onCancelled runs instead of onPostExecute.
                        cancel(false);
                    }
                });

                graphicsLayerSplit.removeAll();

                splitLine = new Polyline();
                // Needs at least one split point; the points are joined in list order into one
                // polyline.
                splitLine.startPath(currentWorkflowRequest.getSplitPoints().get(0));

                for (int i = 1; i < currentWorkflowRequest.getSplitPoints().size(); i++) {
                    splitLine.lineTo(currentWorkflowRequest.getSplitPoints().get(i));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                //Remove a geometria atual para realizar o split
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                GeometryUtil geometryUtil = new GeometryUtil(spatialReference);
                multiPaths = geometryUtil.split((MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry(), (Polyline) splitLine);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (multiPaths != null && multiPaths.size() > 0) {
                    graphicsLayerCurrentEdit.removeAll();
                    graphicsLayerExtra.removeAll();

                    //Re-adiciona as geometrias restantes na camada extra.
                    for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getExtraSymbol()));
                    }
                    // A part becomes current and is drawn selected when its path count equals its
                    // 1-based position in the result; e.g. a single-path first part. All other
                    // parts are drawn on the extra layer.
                    int idx = 1;
                    for (MultiPath multiPath : multiPaths) {
                        currentWorkflowRequestGeometry.getGeometryList().add(multiPath);
                        if (multiPath.getPathCount() == idx) {
                            currentWorkflowRequestGeometry.setCurrentGeometry(multiPath.copy());
                            graphicsLayerCurrentEdit.addGraphic(new Graphic(multiPath, getSelectedSymbol()));
                        } else {
                            graphicsLayerExtra.addGraphic(new Graphic(multiPath, getExtraSymbol()));
                        }
                        idx++;
                    }
                    // Only a real split, more than one part, marks the request as changed.
                    if (multiPaths.size() > 1) {
                        currentWorkflowRequestGeometry.setSpatialUpdate(true);
                        currentWorkflowRequest.setPendingChanges(true);
                    }
                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                }

                // Runs whether or not the split produced parts, so the tool always closes.
                selectEditableGeometry();
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    currentWorkflowRequestGeometry = oldcurrentWorkflowRequestGeometry;
                    currentWorkflowRequest = oldCurrentWorkflowRequest;
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getSelectedSymbol()));
                    deselectTool();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    ExceptionManager.manageException("WorkflowTool", "splitFeatures", e);
                }
            }
        };

        task.execute();
    }

    private Dialog showToolInProgressDialog(String title, String description, Drawable image, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialog_tool_in_progress, null);
        alertDialog.setView(vw);

        ImageView toolImage = (ImageView) vw.findViewById(R.id.dlg_tool_in_progress_img);
        ColorUtils.colorizeDrawable(image, ResourcesUtil.getColorFromResources(R.color.white));
        toolImage.setImageDrawable(image);

        TextView txtTitle = (TextView) vw.findViewById(R.id.dlg_tool_in_progress_title);
        txtTitle.setText(title);
        TextView txtDescription = (TextView) vw.findViewById(R.id.dlg_tool_in_progress_description);
        txtDescription.setText(description);

        // Back press and outside taps do not close the dialog; the cancel button is the only way
        // to cancel it.
        alertDialog.setCancelable(false);

        final Dialog dialog = alertDialog.show();
        final Button button = ((Button) vw.findViewById(R.id.dlg_tool_in_progress_cancel_button));

        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // cancel rather than dismiss, so the listener set above is invoked.
                        dialog.cancel();
                    } catch (Exception e) {
                        ExceptionManager.manageException("WorkflowTool", "showToolInProgressDialog", e);
                    }
                }
            });
            button.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the layout size the same with or without the
            // button.
            button.setVisibility(View.INVISIBLE);
        }

        return dialog;
    }
}
