package com.telrenor.gisagri.fragments.tools;

import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.List;

/**
 * Map tool that edits workflow requests, their geometries and attribute forms, and receives single
 * taps and long presses from the map.
 */
public class WorkflowTool extends FragmentTool
        implements OnSingleTapListener, OnLongPressListener {

    private ToolEnum selectedTool;
    private MapView mapView;
    private Toolbar toolbar;
    
    private LinearLayout lnltPanelStatus;

    private LinearLayout lnltPanelStatusExtraInfo;
    private TextView txvwStatusTitle;
    private TextView txvwStatusDescriptor;
    private TextView txvwStatusExtraInfoTitle;
    private TextView txvwStatusExtraInfoDescriptor;

    private GraphicsLayer graphicsLayerCurrentEdit;         //geometria em processo de edição
    private GraphicsLayer graphicsLayerExtra;               //geometrias para referencia
    private WorkflowEditTheme editTheme;
    private WorkflowReagrupar workflowReagrupar;
    public WorkflowRequest currentWorkflowRequest;
    /**
     * -1 means no active request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    /**
     * -1 means no inactive request is selected. It is reset to -1 after the request leaves the
     * inactive list.
     */
    public int currentWorkflowRequestInactivePosition = -1;

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public int currentWorkflowRequestGeometryPosition = -1;

    public WorkflowProcessDefinition workflowProcessDefinition;

    private TextView tvSelectLayerTitle;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private FloatingActionButton fabTools;
    
    public void toolCopyAttributes_OnClick(){
        selectTool(ToolEnum.COPY_ATTRIBUTES);

        // The geometry being edited is moved to the reference layer while the edit layer is
        // cleared for choosing the source geometry.
        graphicsLayerExtra.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(),
                getExtraSymbol()));

        graphicsLayerCurrentEdit.removeAll();

            deleteUsedGeometriesFromLayer();

            showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));
    }

    public void toolEditAttributes_OnClick(){
        // The list slot receives a clone, so later edits to currentWorkflowRequestGeometry reach
        // the request only when the save path stores it again.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(
                currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry)
                        currentWorkflowRequestGeometry.clone());

        selectTool(ToolEnum.EDIT_ATTRIBUTES);

        // The attribute form is built once per request and reused on later openings.
        if(currentWorkflowRequest.getAttributeFragment() == null){
            DynamicFormFragment attributeFragment = new DynamicFormFragment()
                    .setProcessDefinitionKey(workflowProcessDefinition.getId())
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                            onSaveAttributes(),
                            onCloseAttributes());

            currentWorkflowRequest.setAttributeFragment(attributeFragment);
        }

        refreshGISAttributes();

        FragmentManager attributeFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = attributeFragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.parent_map,currentWorkflowRequest.getAttributeFragment(),
                            "attributes");

        fragmentTransaction.addToBackStack("attributes");
        fragmentTransaction.commit();

        // Records the fragment just shown, so a cancel in toolEditAttributes_OnClose can restore
        // it.
        currentWorkflowRequest.setAttributeFragmentOld(currentWorkflowRequest.getAttributeFragment());
    }

    public void toolEditAttributes_OnClose(boolean save) {
        if (save) {
            currentWorkflowRequest.setAttributeFragmentOld(currentWorkflowRequest.getAttributeFragment());
            currentWorkflowRequest.setSavedAttributes(true);
            currentWorkflowRequest.setPendingChanges(true);
            // Saving attributes on an inactive request reactivates it.
            // currentWorkflowRequestInactivePosition must then index that request in
            // listWorkflowRequestInactive, and it is reset to -1 afterwards.
            if (currentWorkflowRequest.getAtivo().equals("N")) {
                listWorkflowRequestInactive.remove(currentWorkflowRequestInactivePosition);
                currentWorkflowRequestInactivePosition = -1;
                currentWorkflowRequest.setAtivo("S");
            }
            currentWorkflowRequest.getWorkflowRequestGeometries().set(
                    currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry)
                            currentWorkflowRequestGeometry.clone());
        } else {
            // On cancel the request goes back to the fragment recorded when the form was opened.
            currentWorkflowRequest.setAttributeFragment(currentWorkflowRequest.getAttributeFragmentOld());
        }
        currentWorkflowRequest.getAttributeFragment().prepareToDispose();
        FragmentManager fm =getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(currentWorkflowRequest.getAttributeFragment());
        ft.commit();
        // Removes the fragment, then pops the "attributes" entry that toolEditAttributes_OnClick
        // added to the back stack.
        fm.popBackStack();

        // The list slot gets a clone, while currentWorkflowRequest remains the working object.
        listWorkflowRequest.set(
                    currentWorkflowRequestPosition,
                    (WorkflowRequest) currentWorkflowRequest.clone()
        );

        deselectTool();
    }
    
    public void toolRegroup_OnClick() {
        // Regrouping needs at least two geometries. Otherwise an alert is shown and the tools are
        // hidden.
        if (currentWorkflowRequestGeometry.getGeometryList().size() > 1) {
            selectTool(ToolEnum.REGROUP);

        try {
            graphicsLayerCurrentEdit.removeAll();

            Graphic graphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(),
                    getExtraSymbol());

            graphicsLayerExtra.addGraphic(graphic);

            workflowReagrupar = new WorkflowReagrupar(mapView, getAreaUnit()).
                    setSelectedSymbol(editTheme.getToolSelectedSymbol());

            MultiPath multiPath;

            if (geometryType == WorkflowGeometryType.POLYGON) {
                multiPath = new Polygon();
            } else {
                multiPath = new Polyline();
            }

            for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                // Every geometry in the list is cast to MultiPath. Passing false appends its paths
                // without reversing them. A geometry that is not a MultiPath ends in the generic
                // catch below, which only logs it.
                multiPath.add((MultiPath) geo, false);
            }
            workflowReagrupar.explodeGeometry(multiPath);

            lnltPanelStatus.setVisibility(View.VISIBLE);
            txvwStatusTitle.setText(getContext().getText(R.string.msg_workflow_reagrupar_geometria_status_titulo));
            // The status panel starts at "0%" with no area until the first area change arrives.
            txvwStatusExtraInfoTitle.setText("0%");
            txvwStatusDescriptor.setText("-");

            lnltPanelStatusExtraInfo.setVisibility(View.VISIBLE);
            txvwStatusExtraInfoDescriptor.setText(getContext().
                    getText(R.string.msg_workflow_reagrupar_geometria_status_percent_descript));

            workflowReagrupar.setOnGeometryChanged(new WorkflowReagrupar.OnGeometryChanged() {
                @Override
                public void OnAreaChanged(double percent, double area) {
                    String vlrArea;

                    // A zero area is shown as "-" and a zero percent as "0". Other values use two
                    // decimals with the default locale, so 12.345 becomes "12.35", or "12,35"
                    // where the comma is the decimal separator.
                    if (area == 0.0) vlrArea = "-";
                    else vlrArea = String.format("%.2f", area);

                    String vlrPercent;

                    if (percent == 0.0) vlrPercent = "0";
                    else vlrPercent = String.format("%.2f", percent);

                    txvwStatusDescriptor.setText(vlrArea + " " + getAreaUnit().getAbbreviation());
                    txvwStatusExtraInfoTitle.setText(vlrPercent + "%");
                }
            });
        }catch (WorkflowReagrupar.ExplodeGeometryException f) {
            f.printStackTrace();
            DialogUtils.showErrorDialog(getContext(), getString(R.string.workflow_tool_title),
                    f.getMessage());
        }catch (Exception e) {
            e.printStackTrace();
        }
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.error_workflow_required_geometry));
            hideWorkflowTools();
        }
    }
    
    public void toolHistory_OnClick() {
    	selectTool(ToolEnum.HISTORY);
    }

    public void toolNewItem_OnClick() {
        // Stores the request being left back into its slot before the current reference is
        // replaced by a new one.
        listWorkflowRequest.set(currentWorkflowRequestPosition,
                (WorkflowRequest) currentWorkflowRequest.clone());

        currentWorkflowRequest = new WorkflowRequest();
        currentWorkflowRequest.setAtivo("S");
        currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
        currentWorkflowRequest.setAttributeFragment(new DynamicFormFragment()
                .setProcessDefinitionKey(workflowProcessDefinition.getId())
                .setWorkflowTool(this)
                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                        onSaveAttributes(),
                        onCloseAttributes()));

        // This is read before the add below, so it indexes the appended element. With 3 requests
        // the position becomes 3 and the list grows to 4.
        currentWorkflowRequestPosition = listWorkflowRequest.size();

        currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
        currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        // Position 0 matches the single geometry added to the new request below.
        currentWorkflowRequestGeometryPosition = 0;
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        // A new geometry always starts with one empty GeoPoint, the same starting state that
        // newGeometry sets.
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setGeometrySize(0.0);
        currentWorkflowRequestGeometry.setSelectedPoint(null);

        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry)
                currentWorkflowRequestGeometry.clone());

        listWorkflowRequest.add((WorkflowRequest)
                currentWorkflowRequest.clone());

        setItensBox();
        changeSelectedItemPath();
        hideWorkflowTools();

        // Only INSERT goes straight into vertex editing for the new item.
        if(geometryOperation == WorkflowGeometryOperation.INSERT) {
            selectTool(ToolEnum.EDIT_VERTEX);
        }
    }

    public void toolDeleteItem_OnClick() {
        // The position is shown to the user 1-based.
        String question = String.format(getString(R.string.workflow_tool_dlg_delete_request),
                String.valueOf(currentWorkflowRequestPosition + 1));

        DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title), question,
                getString(R.string.label_confirmar), dialogDeleteRequestConfirm(),
                getString(R.string.label_cancel), dialogDeleteRequestCancel());
    }

    private void deleteCurrentItem() {
        // Removes by index, so currentWorkflowRequestPosition must point at the current request.
        listWorkflowRequest.remove(currentWorkflowRequestPosition);

        // Codes of -1 or below skip the database lookup. A lookup that returns null deletes
        // nothing.
        if (currentWorkflowRequest.getCdWorkflowItemEdicao() > -1) {
            WorkflowItemEdicao workflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO
                    .getWorkflowItemEdicao(
                            currentWorkflowRequest.getCdWorkflowItemEdicao());

            if (workflowItemEdicao != null) {
                Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(workflowItemEdicao);
            }
        }
    }

    private void deleteInactiveItem(WorkflowRequest workflowRequest) {
        // Removes by object, matched through equals, not by index.
        listWorkflowRequestInactive.remove(workflowRequest);

        if (workflowRequest.getCdWorkflowItemEdicao() > -1) {
            WorkflowItemEdicao workflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO
                    .getWorkflowItemEdicao(
                            workflowRequest.getCdWorkflowItemEdicao());

            if (workflowItemEdicao != null) {
                Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(workflowItemEdicao);
            }
        }
    }

    private void inactivateCurrentItem() {
        listWorkflowRequest.remove(currentWorkflowRequestPosition);

        // The flag is set before cloning, so the inactive copy carries "N".
        currentWorkflowRequest.setAtivo("N");

        listWorkflowRequestInactive.add((WorkflowRequest) currentWorkflowRequest.clone());
    }

    private DialogInterface.OnClickListener dialogDeleteRequestConfirm(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (geometryOperation == WorkflowGeometryOperation.UPDATE
                            || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT
                            || geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
                        // The item is only inactivated when another request still uses one of its origins
                        boolean inactivate = false;

                        // An origin shared with any other active geometry, including other
                        // geometries of this same request, keeps the item as inactive instead of
                        // deleting it. The current geometry itself is skipped by equals.
                        for (WorkflowRequest wip : listWorkflowRequest) {
                            if (inactivate) break;
                            for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                                if (inactivate) break;
                                if (!wig.equals(currentWorkflowRequestGeometry)) {
                                    for (String gor : wig.getGeometryOrigin()) {
                                        if (currentWorkflowRequestGeometry.getGeometryOrigin()
                                                .contains(gor)) {
                                            inactivate = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (inactivate) {
                            inactivateCurrentItem();
                        } else {
                            // No other active geometry shares an origin, so inactive requests that
                            // share one with the current geometry are deleted along with the item.
                            for(int r = 0; r < listWorkflowRequestInactive.size(); r++) {
                                boolean deletedPath = false;
                                WorkflowRequest wirq =
                                        listWorkflowRequestInactive.get(r);

                                for (int s = 0; s < wirq.getWorkflowRequestGeometries().size()
                                        && !deletedPath; s++) {
                                    WorkflowRequestGeometry wrgm = wirq.
                                            getWorkflowRequestGeometries().get(s);

                                    for(int t = 0; t < wrgm.getGeometryOrigin().size(); t++) {
                                        String wgot = wrgm.getGeometryOrigin().get(t);

                                        if (currentWorkflowRequestGeometry.getGeometryOrigin()
                                                .contains(wgot)) {
                                            deleteInactiveItem(wirq);
                                            deletedPath = true;
                                            break;
                                        }
                                    }
                                }

                                if (deletedPath) {
                                    // deleteInactiveItem removes wirq from the list being walked,
                                    // so the elements after it shift down one index. Stepping r
                                    // back keeps the loop from skipping the element that moved
                                    // into slot r.
                                    r--;
                                }
                            }

                            deleteCurrentItem();
                        }
                    } else {
                        deleteCurrentItem();
                    }

                    deleteUsedGeometriesFromLayer();
                    printInactiveGeometries();

                    DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_tool_delete_success_message));

                    hideWorkflowTools();

                    // After a delete the last active request becomes current. If no active request
                    // remains, get(-1) throws and the catch shows the error dialog, although the
                    // removal has already happened.
                    currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;

                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

                    changeSelectedItemPath();
                } catch (Exception err) {
                    DialogUtils.showErrorDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_tool_delete_request_error));
                }
            }
        };
    }

    /**
     * Cancelling leaves the request and both lists unchanged.
     */
    private DialogInterface.OnClickListener dialogDeleteRequestCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
    }
    
    public View.OnClickListener ibSelectLayerBack_OnClick(){
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Steps back cyclically, so with 3 visible layers index 0 wraps to 2.
                // getLayersToCopy and getCopyGeometries are read with the same index and need at
                // least getVisibleIntersectedLayers entries each.
                if (currentWorkflowRequest.getSelectedLayerToCopyGeometries() == 0) {
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(
                            currentWorkflowRequest.getVisibleIntersectedLayers() - 1);
                } else {
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(
                            currentWorkflowRequest.getSelectedLayerToCopyGeometries() - 1);
                }

                tvSelectLayerTitle.setText(
                        currentWorkflowRequest.getLayersToCopy().get(
                                currentWorkflowRequest.getSelectedLayerToCopyGeometries()));

                List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(
                        currentWorkflowRequest.getSelectedLayerToCopyGeometries());

                graphicsLayerCurrentEdit.removeAll();

                for(Geometry geom : geometryList) {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(geom, editTheme.getToolSelectedSymbol()));
                }
			}
		};
    }
    
    public View.OnClickListener ibSelectLayerNext_OnClick(){
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Steps forward cyclically, so the last index wraps to 0.
                if (currentWorkflowRequest.getSelectedLayerToCopyGeometries() ==
                        currentWorkflowRequest.getVisibleIntersectedLayers() - 1) {
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
                } else {
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(
                            currentWorkflowRequest.getSelectedLayerToCopyGeometries() + 1);
                }

                tvSelectLayerTitle.setText(
                        currentWorkflowRequest.getLayersToCopy().get(
                                currentWorkflowRequest.getSelectedLayerToCopyGeometries()));

                List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(
                        currentWorkflowRequest.getSelectedLayerToCopyGeometries());

                graphicsLayerCurrentEdit.removeAll();

                for(Geometry geom : geometryList) {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(geom, editTheme.getToolSelectedSymbol()));
                }
			}
		};
    }

    /**
     * Starts a new geometry at the touched point. A single-geometry request with a selected
     * feature is reset and both layers are cleared. A multigeometry request with a selected
     * feature gets an additional geometry. Otherwise the current geometry is reset and the layers
     * are left as they are.
     */
    private void newGeometry(Point touchedPoint) {
        if (!isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
            graphicsLayerCurrentEdit.removeAll();
            graphicsLayerExtra.removeAll();
        } else if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            newWorkflowRequestGeometry();
            printGeometries();
        } else {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        }

        // Every branch marks the geometry as new and clears the saved geometry and points before
        // vertex editing begins.
        currentWorkflowRequestGeometry.setNewGeo(true);

        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());

        toolEditVertex_OnClick(touchedPoint);
    }

    public void toolDeleteGeometry_OnClick() {
    	
    }

    public void toolSearch_OnClick() {
        // Sets the field directly, and the search close handler resets it to NONE. The FAB and
        // toolbar are hidden while searching and shown again on close.
        selectedTool = ToolEnum.SEARCH;
        
        hideWorkflowTools();
        fabTools.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);

        showSearchTool();
    }

    public void toolSearch_OnClose() {
        selectedTool = ToolEnum.NONE;
        fabTools.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);

        hideSearchTool();
    }
}
