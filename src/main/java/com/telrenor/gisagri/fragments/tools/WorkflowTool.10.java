package com.telrenor.gisagri.fragments.tools;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.MultiPath;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.TipButtonAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener{

    private ToolEnum selectedTool;
    private LinearLayout llSelectByDrawing;
    private LinearLayout llIntersect;
    private LinearLayout llAutoCollect;
    private LinearLayout llSplit;
    private MapView mapView;
    private FeatureLayer workflowLayer;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private Timer timerGPSAuto;
    private WorkflowReagrupar workflowReagrupar;
    int cachedPositionBeforeAutoCollect = -1;
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestInactivePosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public WorkflowRequest currentWorkflowRequest;


    /**
     * Checks the minimum input for the active tool and shows an alert when it is missing. Drawn
     * areas need 3 points, merge needs 2 geometries, a split line needs 2 points, and copy needs
     * at least one geometry.
     */
    private boolean isValidGeometry(){
        if (selectedTool == ToolEnum.SELECT_BY_DRAWING || selectedTool == ToolEnum.INTERSECT){
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() < 3){
                DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_3_points));
                return false;
            }
        }else if (selectedTool == ToolEnum.MERGE){
            if (currentWorkflowRequest.getMergeGeometries() == null || currentWorkflowRequest.getMergeGeometries().size() < 2 ){
                DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_2_geometries));
                return false;
            }
        }else if (selectedTool == ToolEnum.SPLIT){
            if (currentWorkflowRequest.getSplitPoints() == null || currentWorkflowRequest.getSplitPoints().size() < 2 ){
                DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_split_line));
                return false;
            }
        }else if (selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES){
            if (currentWorkflowRequest.getAttributesToCopy() == null){
                DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        }else if (selectedTool == ToolEnum.COPY_GEOMETRY){
            if (currentWorkflowRequest.getCopyGeometries() == null || currentWorkflowRequest.getCopyGeometries().size() == 0){
                DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        }else{
            // Plain editing is checked by geometry type: a point needs exactly 1 vertex, a line at
            // least 2, a polygon at least 3. Any other type passes. Only the first GeoPoint entry
            // is checked, so the list must not be empty.
            switch (geometryType){
                case POINT:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() != 1 )
                    {
                        DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_1_point));
                        return false;
                    }
                    break;
                case LINE:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 2){
                        DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_2_points));
                        return false;
                    }
                    break;
                case POLYGON:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 3){
                        DialogUtils.showAlertDialog(this.getContext(), this.getString(R.string.workflow_tool_title),this.getString(R.string.error_workflow_required_3_points));
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    private View.OnClickListener ibConfirm_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidGeometry())
                {

                    // The working geometry is written back only when a geometry exists and has
                    // points. A request still marked "N" is taken off the inactive list and marked
                    // "S" by this commit, and its inactive position is cleared because that index
                    // no longer exists.
                    if (currentWorkflowRequestGeometry.getCurrentGeometry()  != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0 ){
                        if (currentWorkflowRequest.getAtivo().equals("N")){
                            listWorkflowRequestInactive.remove(currentWorkflowRequestInactivePosition);
                            currentWorkflowRequestInactivePosition = -1;
                            currentWorkflowRequest.setAtivo("S");
                        }
                        // A clone is stored so that later edits to the working copy do not change
                        // the committed entry.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry)currentWorkflowRequestGeometry.clone());
                    }
                    switch (selectedTool){
                        case MERGE:
                            mergeFeatures();
                            break;
                        case COPY_ATTRIBUTES:
                            deselectTool();
                            break;
                        case EDIT_ATTRIBUTES:
                            deselectTool();
                            break;
                        case COPY_GEOMETRY:
                            copyGeometry();
                            break;
                        case SPLIT:
                            splitFeatures();
                            break;
                        case AUTO_COLLECT:
                            autoCollectConfirm();
                            break;
                        case HISTORY:
                            deselectTool();
                            break;
                        case NEW_GEOMETRY:
                            deselectTool();
                            break;
                        case EDIT_VERTEX:
                            editVertexConfirm();
                            break;
                        case REGROUP:
                            regroupFeatures(workflowReagrupar.getGeometries(),workflowReagrupar.getRemainderGeometries());
                            break;
                        case INTERSECT:
                            intersect();
                            break;
                        case SELECT_BY_DRAWING:
                            selectByDrawing();
                            break;
                        case SELECT_ITEM:
                            deselectTool();
                            break;
                        case NEW_ITEM:
                            deselectTool();
                            break;
                        // Confirming an auto-collect step returns to its parent tool. This shows
                        // the parent panel, stops location display and the collection timer, and
                        // drops the cached position. Each of the three auto-collect cases repeats
                        // these steps.
                        case INTERSECT_AUTO_COLLECT:
                            llIntersect.setVisibility(View.VISIBLE);
                            llAutoCollect.setVisibility(View.GONE);
                            if (mapView.getLocationDisplayManager().isStarted())
                                mapView.getLocationDisplayManager().stop();
                            if (timerGPSAuto != null)
                                timerGPSAuto.cancel();
                            selectedTool = ToolEnum.INTERSECT;
                            cachedPositionBeforeAutoCollect = -1;
                            setUpOptions();
                            break;
                        case SPLIT_AUTO_COLLECT:
                            llSplit.setVisibility(View.VISIBLE);
                            llAutoCollect.setVisibility(View.GONE);
                            if (mapView.getLocationDisplayManager().isStarted())
                                mapView.getLocationDisplayManager().stop();
                            if (timerGPSAuto != null)
                                timerGPSAuto.cancel();
                            selectedTool = ToolEnum.SPLIT;
                            cachedPositionBeforeAutoCollect = -1;
                            setUpOptions();
                            break;
                        case SELECT_BY_DRAWING_AUTO_COLLECT:
                            llSelectByDrawing.setVisibility(View.VISIBLE);
                            llAutoCollect.setVisibility(View.GONE);
                            if (mapView.getLocationDisplayManager().isStarted())
                                mapView.getLocationDisplayManager().stop();
                            if (timerGPSAuto != null)
                                timerGPSAuto.cancel();
                            selectedTool = ToolEnum.SELECT_BY_DRAWING;
                            cachedPositionBeforeAutoCollect = -1;
                            setUpOptions();
                            break;
                        case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                            selectProperties();
                            break;
                        case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
                            selectCopiedProperties();
                            break;
                    }
                    // This reads selectedTool after the switch, which may already have changed it,
                    // for example from an auto-collect case to its parent tool. Used geometries
                    // are removed from the layer unless the tool is
                    // SELECT_MERGED_ITEM_TO_GET_PROPERTIES. Inactive geometries are redrawn in
                    // either case.
                    if ((geometryOperation == WorkflowGeometryOperation.UPDATE || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.AREA_SELECT) && currentWorkflowRequest.hasSpatialUpdate()){
                        if (selectedTool != ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES)
                        {
                            deleteUsedGeometriesFromLayer();
                        }
                        printInactiveGeometries();
                    }
                }
            }
        };
    }

    //region Private Methods
    private void changedGeometryIfChangedPoints(){
        // The spatial-update and pending-changes flags are sticky. Once true they stay true, and
        // otherwise they turn true only when the points differ from the saved ones.
        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequest.hasSpatialUpdate() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        // Both positions must be valid indices; the -1 default would make set() throw.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry)currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        // Reflects whether a geometry is actually selected, unlike changedGeometry, which always
        // sets true.
        currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequestGeometry.getCurrentGeometry() != null);
        // The request is cloned into the list so that later edits to the working request stay out
        // of it until the next commit.
        listWorkflowRequest.set(currentWorkflowRequestPosition,(WorkflowRequest)currentWorkflowRequest.clone());
    }

    /**
     * Unconditional form of changedGeometryIfChangedPoints, for callers that already know the
     * geometry changed.
     */
    private void changedGeometry(){
        currentWorkflowRequestGeometry.setSpatialUpdate(true);
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry)currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(true);
        currentWorkflowRequest.setHasSelectedFeature(true);
        listWorkflowRequest.set(currentWorkflowRequestPosition,(WorkflowRequest)currentWorkflowRequest.clone());
    }

    private void autoCollectConfirm(){

        changedGeometryIfChangedPoints();
        deselectTool();
    }

    private void selectByDrawing(){

        // For an area selection over a multigeometry, the user chooses between selecting every
        // intersecting feature and intersecting with the drawing. Cancelling the dialog leaves all
        // state untouched.
        if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT && isMultigeometry()){
            final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            List<TipButtonAction> tipButtonActions =  new ArrayList<>();

            tipButtonActions.add(new TipButtonAction(this.getString(R.string.workflow_tool_select_all),ResourcesUtil.getDrawableFromResources(this.getContext(), R.drawable.ic_action_select_all),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelectByDrawing();
                }
            }));

            tipButtonActions.add(new TipButtonAction(this.getString(R.string.workflow_tool_select_intersect),ResourcesUtil.getDrawableFromResources(this.getContext(), R.drawable.ic_workflow_tool_intersect),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intersect(true, false);
                }
            }));

            DialogUtils.showTipDialog(this.getContext(), this.getString(R.string.workflow_tool_select_by_drawing), this.getString(R.string.workflow_tool_available_options), tipButtonActions,"" ,null, this.getString(R.string.label_cancel),cancelClick);
        }else{
            doSelectByDrawing();
        }

    }



    /**
     * Runs the drawing query off the UI thread. The working request and geometry are snapshotted
     * first so that a cancel can roll back whatever the background pass changed.
     */
    private void doSelectByDrawing(){

        final AsyncTask<Void,Void,Void> atSelectByDrawing = new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;

            @Override
            protected void onPreExecute() {
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry)currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest)currentWorkflowRequest.clone();
                dialog = showToolInProgressDialog(getString(R.string.workflow_group_tool_selection), getString(R.string.workflow_tool_select_by_drawing_in_progress), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_select_by_drawing), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(false) does not interrupt doInBackground, which still runs to the
                        // end and mutates the fields. onCancelled then runs instead of
                        // onPostExecute and restores the snapshots.
                        cancel(false);
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With no feature already selected, the list is replaced, so the query results
                // start a fresh selection. Otherwise they are appended to the existing geometries.
                if (!currentWorkflowRequest.hasSelectedFeature())
                    currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
                // Records the geometry count before any query result is added. With one geometry
                // already selected and three features found, this stores 1 while the list ends at
                // 4.
                currentWorkflowRequest.setCdWorkflowItemEdicao(currentWorkflowRequest.getWorkflowRequestGeometries().size());
                QueryParameters queryParameters = null;
                try {
                    queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(currentWorkflowRequest.getDrawGeometry());
                    queryParameters.setReturnGeometry(true);
                    // Reuses the layer's definition expression so the query only returns features
                    // the layer itself shows.
                    queryParameters.setWhere(workflowLayer.getDefinitionExpression());
                    Future<FeatureResult> intersectResult = workflowLayer.getFeatureTable().queryFeatures(queryParameters, null);
                    for (final Object element : intersectResult.get()) {
                        if (element instanceof Feature) {
                            Feature feature = (Feature) element;
                            // Every intersecting feature is cast to MultiPath, so the layer's
                            // geometries are taken to be lines or polygons.
                            newWorkflowRequestGeometry((MultiPath)feature.getGeometry(),feature,false);
                        }
                    }
                    if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0){
                        currentWorkflowRequest.setHasSelectedFeature(true);
                        // The last geometry added becomes the one being edited. It is worked on as
                        // a clone, so edits reach the list only when written back.
                        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() -1;
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                        selectEditableGeometry();
                    }else{
                        // When nothing was found, a blank geometry is added at position 0. Its
                        // single empty GeoPoint keeps later getGeoPoints().get(0) calls from
                        // failing on an empty list.
                        currentWorkflowRequestGeometryPosition = 0;
                        currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
                        currentWorkflowRequestGeometry.setCurrentGeometry(null);
                        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                        currentWorkflowRequestGeometry.setGeometrySize(0.0);
                        currentWorkflowRequestGeometry.setSelectedPoint(null);
                        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                // The drawn shape is cleared on every path, including failure and cancel, so the
                // next drawing starts from no points.
                currentWorkflowRequest.setCachedDrawPoints(null);
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                deselectTool();
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            protected void onCancelled() {
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();
                deselectTool();
                if (dialog != null)
                    dialog.dismiss();
            }
        };
        atSelectByDrawing.execute();
    }



    //endregion


}
