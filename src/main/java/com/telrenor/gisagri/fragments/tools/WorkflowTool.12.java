package com.telrenor.gisagri.fragments.tools;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.OverlapedGeometry;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.TipButtonAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    /**
     * -1 means no request or geometry is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public WorkflowRequest currentWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequest;
    private LinearLayout lnltPanelInfo;
    private TextView txvwPainelInfo;
    private FeatureLayer workflowLayer;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerExtra;
    private GraphicsLayer graphicsLayerAffectedArea;
    private ToolEnum selectedTool;
    private MapView mapView;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    TextView tvArea;
    ImageButton ibEditVertexAddGpsPoint;
    ImageButton ibEditVertexUndo;
    ImageButton ibEditVertexRedo;
    ImageButton ibEditVertexNewPart;
    ImageButton ibEditVertexClear;

    /**
     * Queries the features that intersect the current geometry and stores each one with its
     * filtered attributes as an overlapped geometry. When an affected area results, the first
     * overlap's attributes go into the form and the request.
     */
    private void selectIntersectedGeometries() {

        final ProgressDialog loadDialog = new ProgressDialog(this.getContext());
        loadDialog.setIndeterminate(true);
        loadDialog.setCancelable(false);
        loadDialog.setMessage(getString(R.string.workflow_msg_aa_verify));

        final ProgressDialog progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        AsyncTask asyncTask = new AsyncTask<Void, Long, Void>() {

            @Override
            protected void onPreExecute() {
                // Before starting background thread
                // Show Progress Bar Dialog
                loadDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    long counter = 0;

                    if (workflowLayer != null) {

                        QueryParameters q = new QueryParameters();
                        q.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                        q.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
                        q.setReturnGeometry(true);
                        // The layer's definition expression is reused as the where clause, so only
                        // features the layer currently shows are counted.
                        q.setWhere(workflowLayer.getDefinitionExpression());

                        Future<FeatureResult> futureResult = workflowLayer.getFeatureTable().queryFeatures(q, null);

                        currentWorkflowRequestGeometry.setOverlapedGeometries(new ArrayList<OverlapedGeometry>());
                        // A negative value marks the total feature count rather than a step.
                        // onProgressUpdate uses the sign to tell the two apart. For example, 5
                        // features publish -5, then 0 to 4 inside the loop, then 5 after it.
                        publishProgress(futureResult.get().featureCount() * -1);

                        // get() returns the same completed result that was counted above, so this
                        // loop does not wait again.
                        for (Object element : futureResult.get()) {
                            publishProgress(counter);
                            counter++;

                            if (element instanceof Feature) {
                                Feature feature = (Feature) element;
                                Geometry selectValue = feature.getGeometry();

                                List<Geometry> geometries = new ArrayList<>();
                                geometries.add(selectValue);

                                currentWorkflowRequestGeometry.getOverlapedGeometries().add(
                                        new OverlapedGeometry()
                                                .setGeometries(geometries)
                                                .setGeometryAttributes(filterStandValues(feature.getAttributes())));
                            }
                        }

                        publishProgress(counter);
                    }

                    if (hasAffectedArea()) {

                        graphicsLayerCurrentEdit.removeAll();
                        graphicsLayerExtra.removeAll();
                        graphicsLayerAllItemPaths.removeAll();
                        graphicsLayerAffectedArea.removeAll();

                        // The request, its form and the geometry all take the attributes of the
                        // first overlapped feature. If the list is empty, get(0) throws and the
                        // catch below skips every remaining step.
                        currentWorkflowRequest.getAttributeFragment().setFields(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        // This marks the form data as not coming from a spatial update.
                        currentWorkflowRequest.getAttributeFragment().getFields().put(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE, "false");
                        currentWorkflowRequest.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequestGeometry.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequest.getAttributeFragment().refresh(true);

                        // Clones of the edited geometry and request are written back at the
                        // current positions. Both positions must be valid, not -1, or set() throws
                        // into the catch below.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

                    }

                } catch (Exception e) {
                    // Any failure, including the blocking get() calls, is only logged.
                    // onPostExecute still runs and decides from hasAffectedArea().
                    e.printStackTrace();
                }

                return null;
            }

            /**
             * After completing background task
             * **/
            @Override
            protected void onPostExecute(Void result) {

                progressDialog.dismiss();

                // loadDialog may already be gone, dismissed when the total arrived. It stays up
                // only when workflowLayer is null or the query failed before publishing.
                if (loadDialog.isShowing()) {
                    loadDialog.dismiss();
                }

                if (hasAffectedArea()) {

                    graphicsLayerCurrentEdit.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));
                    createIntersectedGeometries();

                } else {

                    deselectTool();
                }

            }

            protected void onProgressUpdate(Long... progress) {
                // A negative value carries the total. It ends the indeterminate "verifying" phase
                // and sets the bar's max to the count, so 5 arrives as -5 and sets max 5.
                if (progress[0] < 0) {

                    loadDialog.dismiss();

                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax((int) (progress[0] * -1));
                    progressDialog.setMessage(WorkflowTool.this.getString(R.string.workflow_msg_aa_split));
                    progressDialog.show();

                } else {

                    progressDialog.setProgress((int) (progress[0] * 1));

                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Clips every overlapped geometry to the current geometry, records its length or area, splits
     * it into parts and draws them on the affected-area layer.
     */
    private void createIntersectedGeometries() {

        final ProgressDialog progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setMessage(WorkflowTool.this.getString(R.string.workflow_msg_aa_show));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(currentWorkflowRequestGeometry.getOverlapedGeometries().size());

        AsyncTask asyncTask = new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                int counter = 0;

                for (OverlapedGeometry geo : currentWorkflowRequestGeometry.getOverlapedGeometries()) {

                    // Each overlapped feature is clipped to the current geometry before it is
                    // measured. The size therefore covers only the shared part.
                    geo.getGeometries().set(0, GeometryEngine.intersect(geo.getGeometries().get(0), currentWorkflowRequestGeometry.getCurrentGeometry(), mapView.getSpatialReference()));

                    if (geometryType == WorkflowGeometryType.LINE) {
                        geo.addAttribute(WorkflowFormData.FIELD_GEOMETRY_SIZE, "" + GeometryEngine.geodesicLength(geo.getGeometries().get(0), mapView.getSpatialReference(), getLinearUnit()));
                    } else {
                        geo.addAttribute(WorkflowFormData.FIELD_GEOMETRY_SIZE, "" + GeometryEngine.geodesicArea(geo.getGeometries().get(0), mapView.getSpatialReference(), getAreaUnit()));
                    }

                    // The clipped result is cast to MultiPath and split into single parts, so each
                    // part gets its own graphic. Results that are not polylines or polygons would
                    // fail the cast.
                    geo.setGeometries(getGeometriesFromMultiPath((MultiPath) geo.getGeometries().get(0)));

                    for (Geometry g : geo.getGeometries()) {
                        graphicsLayerAffectedArea.addGraphic(new Graphic(g, getIntersectedSymbol()));
                    }

                    publishProgress(counter);
                    counter++;
                }

                // This final step reports the full count so the bar reaches its max.
                publishProgress(counter);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The bar is forced to max in case the last progress update has not been delivered
                // yet.
                progressDialog.setProgress(progressDialog.getMax());

                deselectTool();

                progressDialog.dismiss();
            }

            protected void onProgressUpdate(Integer... progress) {
                progressDialog.setProgress(progress[0]);
            }
        };

        asyncTask.execute();
    }

    /**
     * Keeps only the attributes that have a form field and a non-null value, keyed by the form's
     * field name.
     */
    private Map<String, Object> filterStandValues(Map<String, Object> attributes) {

        Map<String, Object> retorno = new HashMap<>();

        for (WorkflowFormData workflowFormData : currentWorkflowRequest.getAttributeFragment().getListFormData()) {
            // Attributes are looked up under the upper-cased field name but stored under the
            // form's own spelling. Field "area" reads key "AREA" and is stored as "area".
            Object resposta = attributes.get(workflowFormData.getField().toUpperCase());

            // Both real nulls and the literal text "null" are dropped, so such fields stay absent
            // from the result.
            if (resposta != null && !resposta.toString().equalsIgnoreCase("null"))
                retorno.put(workflowFormData.getField(), resposta);
        }

        return retorno;
    }

    /**
     * Selects layer features that intersect the current geometry, draws them, and asks whether to
     * copy attributes or to intersect. With no result or on error, the tool is deselected.
     */
    private void selectFeatureToCopyAttributes() {

        // The list is reset on every call, so features from an earlier selection never accumulate.
        currentWorkflowRequest.setIntersectedFeatures(new ArrayList<Feature>());

        QueryParameters qf = new QueryParameters();
        qf.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
        qf.setReturnGeometry(true);
        qf.setInSpatialReference(mapView.getSpatialReference());
        qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);

        final CallbackListener<FeatureResult> listener = new CallbackListener<FeatureResult>() {
            @Override
            public void onCallback(FeatureResult result) {

                // The query callback may arrive off the UI thread. Views and graphics layers are
                // touched only after posting to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (result != null && result.featureCount() != 0) {

                            for (Object element : result) {
                                if (element instanceof Feature) {
                                    Feature feature = (Feature) element;
                                    currentWorkflowRequest.getIntersectedFeatures().add(feature);
                                }
                            }

                            graphicsLayerCurrentEdit.removeAll();
                            graphicsLayerExtra.removeAll();
                            graphicsLayerAllItemPaths.removeAll();

                            disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint);

                            for (Feature f : currentWorkflowRequest.getIntersectedFeatures()) {
                                graphicsLayerExtra.addGraphic(new Graphic(f.getGeometry(), getExtraSymbol()));
                            }

                            graphicsLayerCurrentEdit.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));

                            // From here on, the tool mode is picking the feature whose properties
                            // will be copied.
                            selectedTool = ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES;
                            tvArea.setVisibility(View.GONE);

                            showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));

                            // The overlap choice is offered only for INSERT or UPDATE_INSERT. It
                            // also needs a multigeometry or exactly one intersected feature.
                            boolean showSmartTool = (geometryOperation == WorkflowGeometryOperation.INSERT || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT) && (isMultigeometry() || currentWorkflowRequest.getIntersectedFeatures().size() == 1);

                            // With a single intersected feature, the choice is hidden when the new
                            // geometry lies fully within it, since nothing outside it would
                            // remain.
                            if (showSmartTool && currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                                Geometry geo = currentWorkflowRequest.getIntersectedFeatures().get(0).getGeometry();
                                showSmartTool = !GeometryEngine.within(currentWorkflowRequestGeometry.getCurrentGeometry(), geo, mapView.getSpatialReference());
                            }

                            if (showSmartTool) {

                                DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        printOuterPaths();
                                        cancelAction();
                                    }
                                };

                                List<TipButtonAction> actions = new ArrayList<>();
                                actions.add(new TipButtonAction(getString(R.string.workflow_tool_copy_attributes), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_copy), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // One candidate is copied and confirmed at once. With
                                        // several, editing buttons are disabled so the user picks
                                        // the source feature on the map.
                                        if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                                            currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                                            ibConfirm_OnClick().onClick(null);
                                        } else {
                                            disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                                        }

                                    }
                                }));
                                actions.add(new TipButtonAction(getString(R.string.workflow_tool_select_intersect), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_intersect), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        intersect(false, true);
                                    }
                                }));

                                DialogUtils.showTipDialog(getContext(),
                                        getString(R.string.workflow_tool_overlap_found),
                                        getString(R.string.workflow_tool_what_to_do),
                                        actions, "", null, getString(R.string.label_cancel), cancelClick);

                            } else {

                                showDialogCopyAttributes();

                            }
                        } else {
                            deselectTool();
                        }
                    }
                });

            }

            @Override
            public void onError(final Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deselectTool();
                        Log.e("selectFeatureToCopyAttr", throwable.getMessage());
                    }
                });
            }
        };

        // NEW replaces any previous selection on the layer instead of adding to it.
        workflowLayer.selectFeatures(qf, FeatureLayer.SelectionMode.NEW, listener);
    }

    /**
     * Asks whether to copy properties from the intersected features. Declining redraws the outer
     * paths and cancels the action.
     */
    private void showDialogCopyAttributes() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // This follows the same rule as the tip dialog: one candidate is copied
                        // directly, several leave the user to pick one.
                        if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                            currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                            ibConfirm_OnClick().onClick(null);
                        } else {
                            disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        printOuterPaths();
                        cancelAction();
                        break;
                }
            }
        };

        String textSelect = getString(R.string.workflow_tool_select_geo_to_copy_prop);
        // The intersected feature count fills the placeholder of the localized message.
        textSelect = String.format(textSelect, currentWorkflowRequest.getIntersectedFeatures().size() + "");

        DialogUtils.showConfirmDialog(getContext(),
                getString(R.string.workflow_tool_title),
                textSelect,
                getString(R.string.label_sim), dialogClickListener,
                getString(R.string.label_nao), dialogClickListener);
    }

    private void showGenericInfo(String msg) {
        txvwPainelInfo.setText(msg);
        lnltPanelInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation is only offered once a current geometry exists. Otherwise the user is told to
     * select one first.
     */
    private void selectProperties() {
        if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {

            DialogUtils.showConfirmDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_confirm),
                    getString(R.string.label_confirmar), updateMergeFeatureConfirm(),
                    getString(R.string.label_cancel), updateMergeFeatureCancel());

        } else {
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_to_get_prop));
        }
    }

}
