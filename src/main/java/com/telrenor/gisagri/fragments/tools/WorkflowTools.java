/*
 * Builds and shows a vertical list of grouped editing tools for a workflow request. Each tool's
 * enabled state and visibility come from the geometry operation, the geometry type and the current
 * state of a WorkflowTool host. The factory stores the operation and type, and
 * setWorkflowToolInstance injects the host. onCreateView then calls initializeTools, which reads
 * the host's current request, its request list and its affected-area checks to build the groups
 * for the RecyclerView adapter. Tool clicks and both header buttons forward to methods on the
 * host, and the list reflects the host's state only as it was when the view was last created.
 */
package com.telrenor.gisagri.fragments.tools;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.WorkflowGridToolsAdapter;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.WorkflowTools.WorkflowGroupTool;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * A support-library Fragment whose host must be set before its view is created, because
 * initializeTools dereferences workflowToolInstance with no null check.
 */
public class WorkflowTools extends Fragment {

    /**
     * Drives the switch in initializeTools and must be non-null by then, since switching on a null
     * enum throws NullPointerException; only newInstance assigns it.
     */
    WorkflowGeometryOperation geometryOperation;
    /**
     * Compared only against POINT and POLYGON, so any other type fails every POLYGON check and
     * passes every not-POINT check.
     */
    WorkflowGeometryType geometryType;
    /**
     * Groups in display order, replaced by a new list each time initializeTools runs and handed
     * directly to the adapter.
     */
    private List<WorkflowGroupTool> groupTools;
    /**
     * Set in onAttach only when the context implements the interface, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host that holds the workflow requests and performs every tool action; read while tools are
     * built and again on each click.
     */
    private WorkflowTool workflowToolInstance;

    /**
     * The arguments bundle is left empty, and operation and type are kept only in fields, so they
     * must be supplied through this factory before the view is built.
     */
    public static WorkflowTools newInstance(WorkflowGeometryOperation geometryOperation,
                                            WorkflowGeometryType geometryType) {
        WorkflowTools fragment = new WorkflowTools();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.geometryOperation = geometryOperation;
        fragment.geometryType = geometryType;
        return fragment;
    }

    /**
     * Must be called before the view is created, since initializeTools reads isMultigeometry,
     * currentWorkflowRequest, listWorkflowRequest and the affected-area checks straight from this
     * host.
     */
    public void setWorkflowToolInstance(WorkflowTool wkfTool) {
        this.workflowToolInstance = wkfTool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tools are built before inflation so groupTools is filled when the adapter is created
        // below, and each view creation re-reads the host's current state.
        initializeTools();

        View view = inflater.inflate(R.layout.fragment_workflow_tools, container, false);
        // Header Colors
        final ImageView backButton = (ImageView) view.findViewById(R.id.workflow_tools_back);
        final ImageView settingsButton = (ImageView) view.findViewById(R.id.workflow_tools_settings);
        // Set Colors to Header Tools
        ColorUtils.colorizeDrawable(backButton.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));
        ColorUtils.colorizeDrawable(settingsButton.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));

        // Back only hides the tool panel; the null check makes the button do nothing if no host
        // was set.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (workflowToolInstance != null) {
                    workflowToolInstance.hideWorkflowTools();
                }
            }
        });

        // The panel is hidden first and the settings dialog shown second, and nothing happens
        // without a host.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (workflowToolInstance != null) {
                    workflowToolInstance.hideWorkflowTools();
                    workflowToolInstance.showWorkflowSettingsDialog();
                }
            }
        });

        RecyclerView toolList = (RecyclerView) view.findViewById(R.id.workflow_tools_list);
        toolList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the list instance that initializeTools just filled, in which groups
        // with no tools were never added.
        toolList.setAdapter(new WorkflowGridToolsAdapter(getContext(), groupTools));
        toolList.setHasFixedSize(true);
        // Removes shadow
        toolList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //adding padding to the list
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.workflow_top_spacing);
        // Puts spacing above the first group only; GridSpaceItemDecoration gives every later row
        // zero offset.
        toolList.addItemDecoration(new GridSpaceItemDecoration(spacingInPixels));

        return view;
    }

    /**
     * Creates seven groups and their tools, sets each tool's enabled flag, attaches tools to
     * groups, and then keeps only non-empty groups. Later steps overwrite earlier ones: the
     * operation switch runs first, then the item rules, the save labels and the affected-area
     * override. Moving any step therefore changes the final flags.
     */
    private void initializeTools() {
        // A fresh list on every call, so recreating the view never duplicates groups.
        groupTools = new LinkedList<>();
        // GROUPS
        WorkflowGroupTool groupMap = new WorkflowGroupTool("MAP", getString(R.string.workflow_group_tool_map));
        WorkflowGroupTool groupSelection = new WorkflowGroupTool("SELECTION", getString(R.string.workflow_group_tool_selection));
        WorkflowGroupTool groupEdit = new WorkflowGroupTool("EDIT", getString(R.string.workflow_group_tool_edit));
        WorkflowGroupTool groupAttributes = new WorkflowGroupTool("ATTRIBUTE", getString(R.string.workflow_group_tool_attb));
        WorkflowGroupTool groupGeometry = new WorkflowGroupTool("GEOMETRY", getString(R.string.workflow_group_tool_geometry));
        WorkflowGroupTool groupRequest = new WorkflowGroupTool("REQUEST", getString(R.string.workflow_group_tool_request));
        WorkflowGroupTool groupWorkflow = new WorkflowGroupTool("WORKFLOW", getString(R.string.workflow_group_tool_workflow));

        // TOOLS
        //Mapa
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSearch = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SEARCH", getString(R.string.workflow_tool_search), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_search));
        // The factory method runs now, but the listener it returns calls the host only when the
        // tool is clicked.
        toolSearch.setOnClickListener(toolSearch_OnClick());
        //Seleção
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSelectByDrawing = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SELECT_BY_DRAWING", getString(R.string.workflow_tool_by_drawing), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_select_by_drawing));
        toolSelectByDrawing.setOnClickListener(toolSelectByDrawing_OnClick());
        //Editar
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolEditVertex = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("EDIT_VTX", getString(R.string.workflow_tool_vtx_edit), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_edit));
        toolEditVertex.setOnClickListener(toolEditVertex_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolAutoCollect = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("AUTO_COLLECT", getString(R.string.workflow_tool_auto_collect), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_autocollect));
        toolAutoCollect.setOnClickListener(toolAutoCollect_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolHistory = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("HISTORY", getString(R.string.workflow_tool_history), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_history));
        toolHistory.setOnClickListener(toolHistory_OnClick());
        //Geometria
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolNewGeometry = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("NEW_GEOMETRY", getString(R.string.workflow_tool_new_geometry), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_add));
        toolNewGeometry.setOnClickListener(toolNewGeometry_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolDeleteGeometry = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("DELETE_GEOMETRY", getString(R.string.workflow_tool_delete_geometry), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_delete));
        toolDeleteGeometry.setOnClickListener(toolDeleteGeometry_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolCopyGeometry = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("COPY_GEOMETRY", getString(R.string.workflow_tool_copy_geometry), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_copy));
        toolCopyGeometry.setOnClickListener(toolCopyGeometry_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolMerge = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("MERGE", getString(R.string.workflow_tool_merge), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_merge));
        toolMerge.setOnClickListener(toolMerge_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSplit = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SPLIT", getString(R.string.workflow_tool_split), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_split));
        toolSplit.setOnClickListener(toolSplit_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolRegroup = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("REGROUP", getString(R.string.workflow_tool_regroup), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_regroup));
        toolRegroup.setOnClickListener(toolRegroup_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolIntersect = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("INTERSECT", getString(R.string.workflow_tool_intersect), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect));
        toolIntersect.setOnClickListener(toolIntersect_OnClick());

        //Atributos
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolAttEdit = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("EDIT_ATTRIBUTE", getString(R.string.workflow_tool_edit_attrb), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_edit_attributes));
        toolAttEdit.setOnClickListener(toolAttEdit_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolCopyAttributes = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("COPY_ATTRIBUTE", getString(R.string.workflow_tool_copy_attributes), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_copy));
        toolCopyAttributes.setOnClickListener(toolCopyAttributes_OnClick());
        //Solicitação
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolNewItem = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("NEW_ITEM", getString(R.string.workflow_tool_new_item), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_add));
        toolNewItem.setOnClickListener(toolNewItem_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolDeleteItem = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("DELETE_ITEM", getString(R.string.workflow_tool_delete_item), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_delete));
        toolDeleteItem.setOnClickListener(toolDeleteItem_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSaveItem = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SAVE_ITEM", getString(R.string.workflow_tool_save_item), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
        toolSaveItem.setOnClickListener(toolSaveItem_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSelectItem = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SELECT_ITEM", getString(R.string.workflow_tool_select_item), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_earth));
        toolSelectItem.setOnClickListener(toolSelectItem_OnClick());
        //Workflow
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolSave = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("SAVE", getString(R.string.workflow_tool_save), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
        toolSave.setOnClickListener(toolSave_OnClick());
        com.telrenor.gisagri.models.WorkflowTools.WorkflowTool toolFinish = new com.telrenor.gisagri.models.WorkflowTools.WorkflowTool("FINISH", getString(R.string.workflow_tool_finish), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_exit));
        toolFinish.setOnClickListener(toolFinish_OnClick());

        // TOOLS ENABLE
        switch (geometryOperation) {
            // Selection only: every geometry-changing tool is switched off.
            case SELECT:
                toolEditVertex.setEnable(false);
                toolNewGeometry.setEnable(false);
                toolAutoCollect.setEnable(false);
                toolCopyGeometry.setEnable(false);
                toolSplit.setEnable(false);
                toolMerge.setEnable(false);
                toolRegroup.setEnable(false);
                toolIntersect.setEnable(false);
                // Drawing a selection is allowed only when the host reports a multigeometry
                // request.
                toolSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());
                break;

            // Inserting: vertex editing is always on, while split, merge, regroup, intersect,
            // drawn selection and history are off.
            case INSERT:
                toolEditVertex.setEnable(true);
                // Enabled for multigeometry, or for a request not yet modified; for example,
                // single-geometry with getWasModified true gives false || false, so it is
                // disabled.
                toolNewGeometry.setEnable(workflowToolInstance.isMultigeometry() || !workflowToolInstance.currentWorkflowRequest.getWasModified());
                // Auto-collect is off only for POINT.
                toolAutoCollect.setEnable(geometryType != WorkflowGeometryType.POINT);
                //Recortar som apenas para conjunto de poligonos
                toolCopyGeometry.setEnable(geometryType == WorkflowGeometryType.POLYGON && !workflowToolInstance.hasFlagAffectedArea());
                toolSplit.setEnable(false);
                toolMerge.setEnable(false);
                toolRegroup.setEnable(false);
                toolIntersect.setEnable(false);
                toolSelectByDrawing.setEnable(false);
                toolHistory.setEnable(false);
                break;

            case UPDATE_INSERT:
                // Updating or inserting: vertex editing needs a selected feature in the current
                // request.
                toolEditVertex.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());
                // Só desabilitar caso seja item que não pode ser multiplo
                toolNewGeometry.setEnable(workflowToolInstance.isMultigeometry() || !workflowToolInstance.currentWorkflowRequest.getWasModified());
                //Recortar som apenas para conjunto de poligonos
                toolCopyGeometry.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                // Merge, split, regroup and copy geometry follow the POLYGON check alone here,
                // with no affected-area condition.
                toolMerge.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolSplit.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolRegroup.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                // Intersect and auto-collect need only a non-POINT type; history is not set here
                // but is switched off after the switch.
                toolIntersect.setEnable(geometryType != WorkflowGeometryType.POINT);
                toolAutoCollect.setEnable(geometryType != WorkflowGeometryType.POINT);
                toolSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());
                break;

            case UPDATE:
                // Same as UPDATE_INSERT except that new geometry is always off and auto-collect
                // also needs a selected feature.
                toolEditVertex.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());
                toolNewGeometry.setEnable(false);
                toolAutoCollect.setEnable(geometryType != WorkflowGeometryType.POINT && workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());
                //Recortar som apenas para conjunto de poligonos
                toolCopyGeometry.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolSplit.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolMerge.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolRegroup.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolIntersect.setEnable(geometryType != WorkflowGeometryType.POINT);
                toolSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());
                break;

            // Only split and regroup (POLYGON), intersect (non-POINT) and drawn selection
            // (multigeometry) can be enabled.
            case AREA_SELECT:
                toolEditVertex.setEnable(false);
                toolNewGeometry.setEnable(false);
                toolAutoCollect.setEnable(false);
                toolCopyGeometry.setEnable(false);
                toolSplit.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolMerge.setEnable(false);
                toolRegroup.setEnable(geometryType == WorkflowGeometryType.POLYGON);
                toolIntersect.setEnable(geometryType != WorkflowGeometryType.POINT);
                toolSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());
                break;
        }

        // Logica para ITENS
        // Verdadeiro para liberar, falso para desabilitar
        boolean itemsEnable = !(workflowToolInstance.isMultigeometry()
                && workflowToolInstance.currentWorkflowRequest.getWorkflowRequestGeometries().size() >= 2
                && (!workflowToolInstance.hasFlagAffectedArea() || workflowToolInstance.hasAffectedArea()));

        // itemsEnable is false only when the request is multigeometry, already has two or more
        // geometries, and either lacks the affected-area flag or has an affected area; for
        // example, multigeometry with 3 geometries and no flag gives !(true && true && true) =
        // false. A new item also needs a modified request and no affected-area flag.
        toolNewItem.setEnable(workflowToolInstance.currentWorkflowRequest.getWasModified() && !workflowToolInstance.hasFlagAffectedArea() && itemsEnable);
        // Selecting another item needs at least two requests in the host list, so with a single
        // request it stays off.
        toolSelectItem.setEnable(workflowToolInstance.listWorkflowRequest.size() > 1 && itemsEnable);
        // Deleting an item also needs more than one request, and it ignores itemsEnable but is
        // blocked once an affected area exists.
        toolDeleteItem.setEnable(workflowToolInstance.listWorkflowRequest.size() > 1 && !workflowToolInstance.hasAffectedArea());
        // Attribute editing depends only on a selected feature, whatever the operation.
        toolAttEdit.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());
        // Copying attributes is never enabled in SELECT, and it needs a selected feature and no
        // affected-area flag.
        toolCopyAttributes.setEnable(
                geometryOperation != WorkflowGeometryOperation.SELECT &&
                        workflowToolInstance.currentWorkflowRequest.hasSelectedFeature()
                        && !workflowToolInstance.hasFlagAffectedArea());
        // Unconditional, so history ends disabled for every operation even though it is created
        // with a listener.
        toolHistory.setEnable(false);

        //Tool Save
        if (!workflowToolInstance.currentWorkflowRequest.hasPendingChanges()) {
            // With no pending changes, the per-item save becomes a disabled "saved" entry with a
            // check icon.
            toolSaveItem.setName(getString(R.string.workflow_tool_saved_item));
            toolSaveItem.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check));
            toolSaveItem.setEnable(false);
        }
        else {
            // With pending changes, the save label and icon are set and the tool is enabled unless
            // an affected area exists.
            toolSaveItem.setName(getString(R.string.workflow_tool_save_item));
            toolSaveItem.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
            toolSaveItem.setEnable(workflowToolInstance.currentWorkflowRequest.hasPendingChanges() && !workflowToolInstance.hasAffectedArea());
        }
        // Habilita somente o corte
        if (workflowToolInstance.hasFlagAffectedArea() &&
                workflowToolInstance.currentWorkflowRequest.getCdWorkflowItemEdicao() > 0) {
            // With the affected-area flag set and getCdWorkflowItemEdicao() above 0, vertex
            // editing and auto-collect are forced off; this must stay after the switch, or the
            // switch would set them again.
            toolEditVertex.setEnable(false);
            toolAutoCollect.setEnable(false);
        }

        // Becomes true at the first request in the host list with pending changes; an empty list
        // leaves it false.
        boolean requestEnable = false;
        // The loop stops at the first match, since one pending request is enough to enable the
        // workflow-wide save.
        for (WorkflowRequest request : workflowToolInstance.listWorkflowRequest) {
            if (request.hasPendingChanges()) {
                requestEnable = true;
                break;
            }
        }

        // Mirrors the per-item save: a disabled check-icon "saved" entry when nothing is pending,
        // and otherwise an enabled save label.
        if (!requestEnable) {
            toolSave.setName(getString(R.string.workflow_tool_saved));
            toolSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check));
            toolSave.setEnable(false);
        }
        else {
            toolSave.setName(getString(R.string.workflow_tool_save));
            toolSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
            toolSave.setEnable(true);
        }

        // ADDING TOOLS TO GROUPS
        groupMap.addTool(toolSearch);

        // Com area afetada, as ferramentas de selecao, edicao e geometria ficam ocultas
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            // With the affected-area flag set, the selection, edit and geometry groups receive
            // none of these tools.
            groupSelection.addTool(toolSelectByDrawing);
            // Adding EDIT GROUP
            groupEdit.addTool(toolEditVertex);
            groupEdit.addTool(toolAutoCollect);
            groupEdit.addTool(toolHistory);

            groupGeometry.addTool(toolNewGeometry);
            groupGeometry.addTool(toolCopyGeometry);
            groupGeometry.addTool(toolMerge);
            groupGeometry.addTool(toolSplit);
            groupGeometry.addTool(toolRegroup);
            groupGeometry.addTool(toolIntersect);
        }
        // Attribute editing is listed in every state, while copying attributes and new items are
        // hidden under the affected-area flag.
        groupAttributes.addTool(toolAttEdit);
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            groupAttributes.addTool(toolCopyAttributes);
        }
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            groupRequest.addTool(toolNewItem);
        }

        // Uses hasAffectedArea rather than the flag checked above, so delete, save and select item
        // disappear only once an affected area exists.
        if (!workflowToolInstance.hasAffectedArea()) {
            groupRequest.addTool(toolDeleteItem);
            groupRequest.addTool(toolSaveItem);
            groupRequest.addTool(toolSelectItem);
        }
        // Save and finish are added in every state.
        groupWorkflow.addTool(toolSave);
        groupWorkflow.addTool(toolFinish);

        // Groups are appended in a fixed order (map, selection, edit, attributes, geometry,
        // request, workflow) and only when their tool list is non-null and non-empty.
        if (groupMap.getTools() != null && groupMap.getTools().size() > 0) {
            groupTools.add(groupMap);
        }
        if (groupSelection.getTools() != null && groupSelection.getTools().size() > 0) {
            groupTools.add(groupSelection);
        }
        if (groupEdit.getTools() != null && groupEdit.getTools().size() > 0) {
            groupTools.add(groupEdit);
        }
        if (groupAttributes.getTools() != null && groupAttributes.getTools().size() > 0) {
            groupTools.add(groupAttributes);
        }
        if (groupGeometry.getTools() != null && groupGeometry.getTools().size() > 0) {
            groupTools.add(groupGeometry);
        }
        if (groupRequest.getTools() != null && groupRequest.getTools().size() > 0) {
            groupTools.add(groupRequest);
        }
        if (groupWorkflow.getTools() != null && groupWorkflow.getTools().size() > 0) {
            groupTools.add(groupWorkflow);
        }
    }

    ////////////////////////////////// GROUP MAP //////////////////////////////////

    private View.OnClickListener toolSearch_OnClick() {
        // Each factory below returns a new listener that forwards the click to a host method,
        // reading workflowToolInstance at click time.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolSearch_OnClick();
            }
        };
    }

    private View.OnClickListener toolDeleteGeometry_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolDeleteGeometry_OnClick();
            }
        };
    }

    private View.OnClickListener toolSelectByDrawing_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolSelectByDrawing_OnClick();
            }
        };
    }

    private View.OnClickListener toolIntersect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolIntersect_OnClick();
            }
        };
    }

    private View.OnClickListener toolSelectItem_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolSelectItem_OnClick();
            }
        };
    }

    private View.OnClickListener toolNewGeometry_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New geometry forwards unconditionally; whether it can be clicked depends on the
                // multigeometry and modified checks in initializeTools.
                workflowToolInstance.toolNewGeometry_OnClick();
            }
        };
    }

    private View.OnClickListener toolNewItem_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New item is reached only when the request was modified, itemsEnable holds and no
                // affected-area flag is set.
                workflowToolInstance.toolNewItem_OnClick();
            }
        };
    }

    private View.OnClickListener toolDeleteItem_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete item forwards directly, with its availability decided by the request
                // count and hasAffectedArea in initializeTools.
                workflowToolInstance.toolDeleteItem_OnClick();
            }
        };
    }

    private View.OnClickListener toolEditVertex_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolEditVertex_OnClick();
            }
        };
    }

    private View.OnClickListener toolAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolAutoCollect_OnClick();
            }
        };
    }

    private View.OnClickListener toolHistory_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolHistory_OnClick();
            }
        };
    }

    ////////////////////////////////// GROUP GEOMETRY //////////////////////////////////
    private View.OnClickListener toolCopyGeometry_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy geometry forwards directly; its enabled state depends on the operation, the
                // POLYGON type and, when inserting, the affected-area flag.
                workflowToolInstance.toolCopyGeometry_OnClick();
            }
        };
    }

    private View.OnClickListener toolMerge_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolMerge_OnClick();
            }
        };
    }

    private View.OnClickListener toolSplit_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolSplit_OnClick();
            }
        };
    }

    private View.OnClickListener toolRegroup_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolRegroup_OnClick();
            }
        };
    }

    ////////////////////////////////// GROUP ATRIBUTES //////////////////////////////////
    private View.OnClickListener toolAttEdit_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attribute editing forwards to toolEditAttributes_OnClick, the only factory whose
                // host method name differs from its own.
                workflowToolInstance.toolEditAttributes_OnClick();
            }
        };
    }

    private View.OnClickListener toolCopyAttributes_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflowToolInstance.toolCopyAttributes_OnClick();
            }
        };
    }

    ////////////////////////////////// GROUP WORKFLOWS //////////////////////////////////
    private View.OnClickListener toolSave_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The workflow-wide save is enabled only when some request in the host list has
                // pending changes.
                workflowToolInstance.toolSave_OnClick();
            }
        };
    }

    private View.OnClickListener toolFinish_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish has no enable rule in initializeTools and is listed in every state.
                workflowToolInstance.toolFinish_OnClick();
            }
        };
    }

    private View.OnClickListener toolSaveItem_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The per-item save is listed only while no affected area exists, and it is
                // enabled only with pending changes.
                workflowToolInstance.toolSaveItem_OnClick();
            }
        };
    }

    /**
     * Passes the URI to the attached activity when it implements the listener, and otherwise does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface is accepted without error, leaving
        // mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds a reference to the activity.
        mListener = null;
    }

    /**
     * Callback an activity may implement to receive URIs sent through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Adds vertical space above the first row of the list only, with zero offset on every other
     * side and row.
     */
    private class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        /**
         * space is in pixels, taken from the workflow_top_spacing dimension in onCreateView.
         */
        private GridSpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildLayoutPosition(view) == 0) {
                // For example, with space 24 the row at position 0 gets a 24 px top offset and the
                // row at position 1 gets 0.
                outRect.top = this.space;
            } else {
                outRect.top = 0;
            }
        }
    }

}
