package com.telrenor.gisagri.fragments.tools;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessoMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.MapUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.List;
import java.util.Map;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener,
        OnLongPressListener {
    private ToolEnum selectedTool;
    private MapView mapView;

    private WorkflowGeometryOperation geometryOperation;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public WorkflowProcessDefinition workflowProcessDefinition;

    private OnSingleTapListener oldSingleTapListener;
    private OnLongPressListener oldLongPressListener;

    private Toolbar toolbar;

    private double gpsBuffer;

    private LinearLayout llSelectLayer;
    private TextView tvSelectLayerTitle;// tv_select_layer_name
    private ImageButton ibSelectLayerBack;// ib_select_layer_back
    private ImageButton ibSelectLayerNext;// ib_select_layer_next
    ImageButton ibConfirm;// ib_confirm
    ImageButton ibCancel;// ib_cancel

    private LinearLayout llTolbox;

    private LinearLayout llSelectByDrawing;
    ImageButton ibSelectByDrawingUndo;
    ImageButton ibSelectByDrawingRedo;
    ImageButton ibSelectByDrawingAddGpsPoint;
    ImageButton ibSelectByDrawingAutoCollect;

    private LinearLayout llIntersect;
    ImageButton ibIntersectUndo;
    ImageButton ibIntersectRedo;
    ImageButton ibIntersectAddGpsPoint;
    ImageButton ibIntersectAutoCollect;

    private LinearLayout llAutoCollect;
    ImageButton ibAutoCollectPlay;
    ImageButton ibAutoCollectPause;

    private LinearLayout llSplit;
    ImageButton ibSplitUndo;
    ImageButton ibSplitRedo;
    ImageButton ibSplitClear;
    ImageButton ibSplitAutoCollect;

    private LinearLayout llEditVertex;
    ImageButton ibEditVertexClear;
    ImageButton ibEditVertexUndo;
    ImageButton ibEditVertexRedo;
    ImageButton ibEditVertexNewPart;
    ImageButton ibEditVertexAddGpsPoint;

    private LinearLayout llItens;
    private TextView tvItens;
    private TextView tvItemDate;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;

    private LinearLayout lnltPanelInfo;
    private TextView txvwPainelInfo;

    private LinearLayout lnltPanelStatus;
    private TextView txvwStatusTitle;
    private TextView txvwStatusDescriptor;

    private LinearLayout lnltPanelStatusExtraInfo;
    private TextView txvwStatusExtraInfoTitle;
    private TextView txvwStatusExtraInfoDescriptor;

    private FloatingActionButton fabTools;

    private FeatureLayer workflowLayer;

    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerAffectedArea;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerInactive;
    private GraphicsLayer graphicsLayerExtra;

    TextView tvArea;

    private WorkflowEdicao workflowEdicao;
    public String workflowEdicaoNome;

    public List<WorkflowRequest> listWorkflowRequest;
    private Button btnButtonMultigeometry;
    private List<WorkflowEditTheme> editThemes;
    private WorkflowEditTheme editTheme;
    private WorkflowMapa workflowMapa;

    private String workflowMapaFilter;
    private String unidadeGestaoFilter;

    private Map<String, Object> extraFlags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_workflow_tool,
                container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);
        ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // workflowEdicaoNome and workflowProcessDefinition have to be set before the view is
        // created; a null workflowProcessDefinition fails here and again at the process map lookup
        // below.
        toolbar.setTitle(workflowEdicaoNome);
        toolbar.setSubtitle(workflowProcessDefinition.getName());

        // Runs before this fragment adds any of its own graphics layers to the map.
        saveOriginalLayerVisibility();

        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        fabTools = (FloatingActionButton) view.findViewById(R.id.workflow_tool_tools);
        ColorUtils.colorizeDrawable(fabTools.getDrawable(),
                ResourcesUtil.getColorFromResources(getActivity(), R.color.white));
        fabTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkflowTools();
            }
        });

        initializeViews(view);

        this.setHasOptionsMenu(true);

        // An INSERT with no stored edition (none, or a code below 1) opens straight into vertex
        // editing. Every other case starts with no tool selected.
        if (geometryOperation == WorkflowGeometryOperation.INSERT &&
                (workflowEdicao == null ||
                        workflowEdicao.getCdWorkflowEdicao() < 1)) {
            selectTool(ToolEnum.EDIT_VERTEX);
        } else {
            selectedTool = ToolEnum.NONE;
        }

        // The map's current listeners are kept before this fragment takes over taps and long
        // presses, so the earlier handlers are still reachable.
        oldSingleTapListener = mapView.getOnSingleTapListener();
        oldLongPressListener = mapView.getOnLongPressListener();
        mapView.setOnSingleTapListener(this);
        mapView.setOnLongPressListener(this);

        editThemes = getWorkflowEditThemes();
        // The theme list must hold at least one entry, or get(0) throws; the first theme is the
        // default.
        editTheme = editThemes.get(0);
        gpsBuffer = getGpsBuffer();
        long idWorkflowMapa;
        // With multiclient and a sync center, the current client code is the map lookup key.
        // Otherwise the logged user's management unit code is used.
        if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
            idWorkflowMapa = PreferenceManager.getInstance().getCurrentClientCode();
        } else {
            idWorkflowMapa = GISagriApplication.getLoggedUser().getCdUnidadeGestao();
        }

        List<WorkflowProcessoMapa> processosMapa = Database.TABLE_WORKFLOW_PROC_MAPA
                .getWorkflowProcessoMapaByProcessKey(workflowProcessDefinition.getKey(),
                        idWorkflowMapa);
        // Only the first process map and its first map are used. If either is missing, an INSERT
        // carries on with no map, so workflowMapa and both filters stay null and no layers are
        // loaded. Other operations are finished with the no-map reason. No return follows that
        // call, so the rest of the method still runs.
        if (processosMapa != null && processosMapa.size() > 0) {
            List<WorkflowMapa> maps = Database.TABLE_WORKFLOW_MAPA
                    .getWorkflowMapsByIdWorkflowMapa(
                            processosMapa.get(0).getIdWorkflowMapa());
            if (maps != null && maps.size() > 0) {
                workflowMapa = maps.get(0);
                workflowMapaFilter = processosMapa.get(0).getFilter();
                unidadeGestaoFilter = getUnidadeGestaoFilter();
                loadWorkflowMapaLayers();
            } else if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                finishForInvalidOperation(getString(
                        R.string.workflow_invalid_operation_reason_no_map));
            }
        } else if (geometryOperation != WorkflowGeometryOperation.INSERT) {
            finishForInvalidOperation(getString(
                    R.string.workflow_invalid_operation_reason_no_map));
        }

        // Only operations that work on existing geometries get the inactive layer and the
        // definition expression filter.
        if (geometryOperation == WorkflowGeometryOperation.UPDATE ||
                geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            // Layers are added from bottom to top: inactive, all paths, affected area, extra, and
            // current edit last, so the geometry being edited draws above everything else.
            graphicsLayerInactive = new GraphicsLayer();
            graphicsLayerInactive.setName("INACTIVE_GISAGRI");
            mapView.addLayer(graphicsLayerInactive);
            printInactiveGeometries();
            // This reads workflowLayer. Its guard on workflowMapa only passes when
            // loadWorkflowMapaLayers has run above.
            deleteUsedGeometriesFromLayer();
        }

        graphicsLayerAllItemPaths = new GraphicsLayer();
        graphicsLayerAllItemPaths.setName("ALL_PATHS_GISAGRI");
        mapView.addLayer(graphicsLayerAllItemPaths);


        graphicsLayerAffectedArea = new GraphicsLayer();
        graphicsLayerAffectedArea.setName("AFFECTED_AREA_GISAGRI");
        mapView.addLayer(graphicsLayerAffectedArea);

        graphicsLayerExtra = new GraphicsLayer();
        graphicsLayerExtra.setName("EXTRA_GISAGRI");
        mapView.addLayer(graphicsLayerExtra);

        graphicsLayerCurrentEdit = new GraphicsLayer();
        graphicsLayerCurrentEdit.setName("CURRENT_GISAGRI");
        mapView.addLayer(graphicsLayerCurrentEdit);

        ColorUtils.colorizeToolbar(toolbar,
                ResourcesUtil.getColorFromResources(getContext(), R.color.white));
        // A non-null edition means an existing one is being reopened, and
        // currentWorkflowRequestGeometry must also be set. Its geometry list is replaced before
        // the path is drawn and the area is computed.
        if (workflowEdicao != null) {
            currentWorkflowRequestGeometry.setGeometryList(
                    adjustStand(currentWorkflowRequestGeometry.getGeometryList()));
            changeSelectedItemPath();
            updateArea(true);
        }

        setItensBox();

        return view;
    }

    /**
     * Reads the GPS_BUFFER general preference. A missing or empty value gives 0. The value must be
     * a whole number: "15" gives 15.0, while "2.5" throws NumberFormatException.
     */
    private double getGpsBuffer() {
        String prefGpsBuffer = PreferenceManager.getInstance().getGeneralPreferences(
                "GPS_BUFFER");
        double gpsBuffer = 0;
        if (prefGpsBuffer != null && !prefGpsBuffer.isEmpty()) {
            gpsBuffer = Integer.valueOf(prefGpsBuffer);
        }
        return gpsBuffer;
    }

    /**
     * Wraps the current management unit filter in an IN clause with padding spaces, so it can be
     * joined with "and". For "1,2" the result is " CD_UNIDADE_GESTAO in (1,2) ". It returns null
     * when there is no filter.
     */
    public static String getUnidadeGestaoFilter() {
        String sqlFilter = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();

        return sqlFilter == null ? null : String
                .format(" %s in (%s) ", "CD_UNIDADE_GESTAO", sqlFilter);
    }

    // As instâncias de View têm de ser inicializadas.
    private void initializeViews(View view) {
        tvArea = (TextView) view.findViewById(R.id.workflow_tool_tv_area);

        btnButtonMultigeometry = (Button) view
                .findViewById(R.id.fragment_workflow_tool_ib_multigeometry);
        btnButtonMultigeometry.setOnClickListener(btnButtonMultigeometry_OnClick());

        llItens = (LinearLayout) view.findViewById(
                R.id.fragment_workflow_tool_ll_itens);
        tvItens = (TextView) view.findViewById(
                R.id.fragment_workflow_tool_tv_itens);
        tvItemDate = (TextView) view.findViewById(
                R.id.fragment_workflow_tool_tv_date);
        ibItemBack = (ImageButton) view.findViewById(
                R.id.fragment_workflow_tool_ib_itens_back);
        ibItemBack.setOnClickListener(ibItemBack_OnClick());
        ibItemNext = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_ib_itens_next);
        ibItemNext.setOnClickListener(ibItemNext_OnClick());

        llSelectLayer = (LinearLayout) view.findViewById(
                R.id.fragment_workflow_tool_ll_select_layer);
        tvSelectLayerTitle = (TextView) view.findViewById(
                R.id.fragment_workflow_tool_tv_select_layer_name);
        ibSelectLayerBack = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_ib_select_layer_back);
        ibSelectLayerBack.setOnClickListener(ibSelectLayerBack_OnClick());
        ibSelectLayerNext = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_ib_select_layer_next);
        ibSelectLayerNext.setOnClickListener(ibSelectLayerNext_OnClick());
        ibConfirm = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_ib_confirm);
        ibConfirm.setOnClickListener(ibConfirm_OnClick());
        ibCancel = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_ib_cancel);
        ibCancel.setOnClickListener(ibCancel_OnClick());

        llTolbox = (LinearLayout) view.findViewById(
                R.id.fragment_workflow_tool_ll_toolbox);

        llSelectByDrawing = (LinearLayout) view
                .findViewById(R.id.fragment_workflow_tool_select_by_drawing);
        llIntersect = (LinearLayout) view
                .findViewById(R.id.fragment_workflow_tool_intersect);
        llEditVertex = (LinearLayout) view
                .findViewById(R.id.fragment_workflow_tool_ll_edit_vertex);
        llAutoCollect = (LinearLayout) view
                .findViewById(R.id.fragment_workflow_tool_ll_auto_collect);
        llSplit = (LinearLayout) view
                .findViewById(R.id.fragment_workflow_tool_ll_split);

        ibSelectByDrawingUndo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_undo);
        ibSelectByDrawingUndo.setOnClickListener(ibSelectByDrawingUndo_OnClick());
        ibSelectByDrawingRedo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_redo);
        ibSelectByDrawingRedo.setOnClickListener(ibSelectByDrawingRedo_OnClick());
        ibSelectByDrawingAddGpsPoint = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_add_gps_point);
        ibSelectByDrawingAddGpsPoint
                .setOnClickListener(ibSelectByDrawingAddGpsPoint_OnClick());
        ibSelectByDrawingAutoCollect = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_auto_collect);
        ibSelectByDrawingAutoCollect
                .setOnClickListener(ibSelectByDrawingAutoCollect_OnClick());

        ibIntersectUndo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_intersect_ib_undo);
        ibIntersectUndo.setOnClickListener(ibIntersectUndo_OnClick());
        ibIntersectRedo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_intersect_ib_redo);
        ibIntersectRedo.setOnClickListener(ibIntersectRedo_OnClick());
        ibIntersectAddGpsPoint = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_intersect_ib_add_gps_point);
        ibIntersectAddGpsPoint.setOnClickListener(ibIntersectAddGpsPoint_OnClick());
        ibIntersectAutoCollect = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_intersect_ib_auto_collect);
        ibIntersectAutoCollect.setOnClickListener(ibIntersectAutoCollect_OnClick());

        ibEditVertexClear = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_clear);
        ibEditVertexClear.setOnClickListener(ibEditVertexClear_OnClick());
        ibEditVertexUndo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_undo);
        ibEditVertexUndo.setOnClickListener(ibEditVertexUndo_OnClick());
        ibEditVertexRedo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_redo);
        ibEditVertexRedo.setOnClickListener(ibEditVertexRedo_OnClick());
        ibEditVertexNewPart = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_new_part);
        ibEditVertexNewPart.setOnClickListener(ibEditVertexNewPart_OnClick());
        ibEditVertexAddGpsPoint = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_add_gps_point);
        ibEditVertexAddGpsPoint.setOnClickListener(ibEditVertexAddGpsPoint_OnClick());

        ibAutoCollectPause = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_auto_collect_ib_pause);
        ibAutoCollectPause.setOnClickListener(ibAutoCollectPause_OnClick());
        ibAutoCollectPlay = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_auto_collect_ib_play);
        ibAutoCollectPlay.setOnClickListener(ibAutoCollectPlay_OnClick());

        ibSplitUndo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_split_ib_undo);
        ibSplitUndo.setOnClickListener(ibSplitUndo_OnClick());
        ibSplitRedo = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_split_ib_redo);
        ibSplitRedo.setOnClickListener(ibSplitRedo_OnClick());
        ibSplitClear = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_split_ib_clear);
        ibSplitClear.setOnClickListener(ibSplitClear_OnClick());
        ibSplitAutoCollect = (ImageButton) view
                .findViewById(R.id.fragment_workflow_tool_split_ib_auto_collect);
        ibSplitAutoCollect.setOnClickListener(ibSplitAutoCollect_OnClick());

        lnltPanelInfo = (LinearLayout) view.findViewById(R.id.lnltPanelInfo);
        txvwPainelInfo = (TextView) view.findViewById(R.id.txvwPainelInfo);

        lnltPanelStatus = (LinearLayout) view.findViewById(R.id.lnltPanelStatus);
        txvwStatusTitle = (TextView) view.findViewById(R.id.txvwStatusTitle);
        txvwStatusDescriptor = (TextView) view.findViewById(R.id.txvwStatusDescriptor);

        lnltPanelStatusExtraInfo = (LinearLayout) view.findViewById(R.id.txvwStatusExtraInfo);
        txvwStatusExtraInfoTitle = (TextView) view.findViewById(R.id.txvwStatusExtraInfoTitle);
        txvwStatusExtraInfoDescriptor = (TextView) view
                .findViewById(R.id.txvwStatusExtraInfoDescriptor);
    }

    /**
     * True only when the affected area flag is on and the current request geometry has at least
     * one overlapped geometry. A null list counts as none.
     */
    public boolean hasAffectedArea() {
        return hasFlagAffectedArea() &&
                currentWorkflowRequestGeometry.getOverlapedGeometries() != null &&
                currentWorkflowRequestGeometry.getOverlapedGeometries().size() > 0;
    }

    /**
     * Same rule as above, applied to the given request geometry instead of the current one.
     */
    public boolean hasAffectedArea(WorkflowRequestGeometry workflowRequestGeometry) {
        return hasFlagAffectedArea() &&
                workflowRequestGeometry.getOverlapedGeometries() != null &&
                workflowRequestGeometry.getOverlapedGeometries().size() > 0;
    }

    /**
     * extraFlags must be non-null. The value is read through toString, so only "true" in any case
     * turns the flag on; anything else, or a missing key, gives false.
     */
    public boolean hasFlagAffectedArea() {
        Object flag = extraFlags.get("flag_affected_area");
        return flag != null ? Boolean.valueOf(flag.toString()) : false;
    }

    public boolean isMultigeometry() {
        Object flag = extraFlags.get("flag_multigeometry");
        return flag != null ? Boolean.valueOf(flag.toString()) : false;
    }

    /**
     * Hides from workflowLayer the features already used by spatially updated request geometries.
     * Nothing happens unless a map with a non-empty main field is loaded.
     */
    private void deleteUsedGeometriesFromLayer() {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null &&
                !workflowMapa.getDcrCampoPrincipal().equals("")) {
            // listWorkflowRequest must be non-null here. Origins are collected from every request,
            // with a trailing ", " after each one.
            String where = "";
            for (WorkflowRequest wip : listWorkflowRequest) {
                for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                    if (wig.hasSpatialUpdate() && wig.getGeometryOrigin() != null) {
                        for (String origem : wig.getGeometryOrigin()) {
                            where = where + origem + ", ";
                        }
                    }
                }
            }
            // With no origins, the layer's definition expression is left untouched. Otherwise the
            // last ", " is cut off: origins 12 and 15 give "12, 15", and the filter becomes "<main
            // field> not in (12, 15)".
            if (!where.equals("")) {
                where = where.substring(0, where.length() - 2);
                String filter = String.format(
                        "%s not in (%s)",
                        workflowMapa.getDcrCampoPrincipal(),
                        where);

                // The process map filter goes in front only when it is not null, not the text
                // "null", and not blank.
                if ((workflowMapaFilter != null) && (!"null".equals(workflowMapaFilter)) &&
                        (!workflowMapaFilter.trim().equals("")))
                    filter = (new StringBuilder()).append(workflowMapaFilter)
                            .append(" and ").append(filter).toString();

                // The management unit filter is added only when the layer has a CD_UNIDADE_GESTAO
                // field, so the expression never names a field the layer lacks.
                if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("") &&
                        MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO",
                                workflowLayer)) {
                    filter += " and " + unidadeGestaoFilter;
                }

                workflowLayer.setDefinitionExpression(filter);
                // The selection is cleared after the new expression is set.
                workflowLayer.clearSelection();
            }
        }
    }
}
