package com.telrenor.gisagri.fragments.tools;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.UserPreference;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    private boolean showMiddleVertex = true;

    //Resources
    private static int LINE_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_line_split);
    private static int LAST_VERTEX_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_last_vertex_split);

    private static int TOUCH_BUFFER = 10;

    private static int POLYGON_ZOOM_DISTANCE = 100;
    private static int POINT_ZOOM_DISTANCE = 40;

    private static int DEFAULT_AUTO_COLLECT_TIME = 5;
    private static int TIME_TO_WAIT_GPS_CALIBRATE = 5;

    public final static String WORKFLOW_FIELD_FILTER = "CD_UNIDADE_GESTAO";

    private Toolbar toolbar;
    private LinearLayout lnltPanelInfo;
    private TextView txvwPainelInfo;

    private LinearLayout lnltPanelStatus;
    private TextView txvwStatusDescriptor;
    private TextView txvwStatusTitle;

    private LinearLayout lnltPanelStatusExtraInfo;
    private TextView txvwStatusExtraInfoDescriptor;
    private TextView txvwStatusExtraInfoTitle;

    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;
    int cachedPositionBeforeAutoCollect = -1;
    private boolean editableLayerOnly = true;
    private MapView mapView;

    private Map<String, Object> extraFlags;

    private Button btnButtonMultigeometry;

    TextView tvArea;

    /*
     * GraphicLayers
     */

    private GraphicsLayer graphicsLayerCurrentEdit;

    private GraphicsLayer graphicsLayerSplit;

    private GraphicsLayer graphicsLayerAffectedArea;

    private GraphicsLayer graphicsLayerCurrentEditHist;

    private GraphicsLayer graphicsLayerDrawTool;

    private GraphicsLayer graphicsLayerExtra;

    private GraphicsLayer graphicsLayerAllItemPaths;

    private GraphicsLayer graphicsLayerInactive;

    /*
     * Main Tools
     */
    private FloatingActionButton fabTools;

    private WorkflowTools workflowTools;

    private SearchTool searchTool;

    private ToolEnum selectedTool;

    /**
     * This runs in the field initializer, so preferences are read from the DAO each time an
     * instance is constructed, before onCreate.
     */
    private List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();

    public boolean isWorkflowToolsVisible = false;
    public boolean isSearchToolVisible = false;

    /*
     * Edit Tools
     */

    private LinearLayout llSplit;
    private LinearLayout llSelectByDrawing;
    private LinearLayout llEditVertex;
    private LinearLayout llAutoCollect;
    private LinearLayout llIntersect;
    private LinearLayout llItens;
    private LinearLayout llSelectLayer;
    private LinearLayout llTolbox;

    ImageButton ibConfirm, ibCancel;

    //Item List
    private TextView tvItemDate;
    private TextView tvItens;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;

    //Select layer
    private TextView tvSelectLayerTitle;
    private ImageButton ibSelectLayerNext;
    private ImageButton ibSelectLayerBack;

    //Edit Vertex tool buttons
    ImageButton ibEditVertexAddGpsPoint;
    ImageButton ibEditVertexNewPart;
    ImageButton ibEditVertexClear;
    ImageButton ibEditVertexUndo;
    ImageButton ibEditVertexRedo;

    //Intersect tool buttons
    ImageButton ibIntersectAddGpsPoint;
    ImageButton ibIntersectUndo;
    ImageButton ibIntersectRedo;
    ImageButton ibIntersectAutoCollect;

    //Split
    ImageButton ibSplitUndo;
    ImageButton ibSplitRedo;
    ImageButton ibSplitClear;
    ImageButton ibSplitAutoCollect;

    //Select by Drawing
    ImageButton ibSelectByDrawingRedo;
    ImageButton ibSelectByDrawingUndo;
    ImageButton ibSelectByDrawingAddGpsPoint;
    ImageButton ibSelectByDrawingAutoCollect;

    //Auto Collect
    ImageButton ibAutoCollectPlay;
    ImageButton ibAutoCollectPause;

    /*
     * Workflow Objects
     */

    public WorkflowRequest currentWorkflowRequest;

    public List<WorkflowRequest> listWorkflowRequest;

    public List<WorkflowRequest> listWorkflowRequestInactive;

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    private WorkflowEditTheme editTheme;

    private List<WorkflowEditTheme> editThemes;

    private FeatureLayer workflowLayer;

    private WorkflowEdicao workflowEdicao;

    public String workflowEdicaoNome;

    private WorkflowMapa workflowMapa;

    public WorkflowProcessDefinition workflowProcessDefinition;

    private WorkflowGeometryOperation geometryOperation;

    private WorkflowGeometryType geometryType;

    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestInactivePosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    private WorkflowReagrupar workflowReagrupar;

    private WorkflowRequest getCurrentWorkflowRequest() {
        return listWorkflowRequest.get(currentWorkflowRequestPosition);
    }

    private WorkflowRequest getCurrentWorkflowRequestInactive() {
        return listWorkflowRequestInactive.get(currentWorkflowRequestInactivePosition);
    }

    private WorkflowRequestGeometry getcurrentWorkflowRequestGeometry() {
        return getCurrentWorkflowRequest().getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
    }

    /*
     * Control variables
     */

    private OnSingleTapListener oldSingleTapListener;

    private OnLongPressListener oldLongPressListener;

    private double gpsBuffer;

    private Integer intervalo;

    private Timer timerGPSAuto;

    private HashMap<Long, Boolean> originalLayerVisibility;

    private String unidadeGestaoFilter;

    private String workflowMapaFilter;

    /**
     * The back button of the search tool closes the search rather than leaving the workflow.
     */
    private ImageButton.OnClickListener searchBackOnClick = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            toolSearch_OnClose();
        }
    };

    // Copies each form field and attaches the answers whose question id matches the field
    private static List<WorkflowFormData> bindRespostaToListFormData(ArrayList<WorkflowFormData> listFormData, List<WorkflowResposta> listResposta) {
        List<WorkflowFormData> list = new ArrayList<>();

        for (WorkflowFormData workflowFormData : listFormData) {
            WorkflowFormData wfd = (WorkflowFormData) workflowFormData.clone();
            // The empty list is set on the source entry, not on the copy, and the answers are
            // attached only to the copy.
            workflowFormData.setListaResposta(new ArrayList<WorkflowResposta>());
            // An answer whose question id matches no field is dropped. Matches are attached in
            // answer-list order. Every answer needs a non-null question id or equals throws.
            for (int i = 0; i < listResposta.size(); i++) {
                WorkflowResposta resposta = listResposta.get(i);
                if (resposta.getIdQuestao().equals(wfd.getField())) {
                    wfd.addResposta(resposta);
                }
            }
            list.add(wfd);
        }
        return list;
    }

    public static WorkflowTool newInstance(WorkflowProcessDefinition workflowProcessDefinition, WorkflowGeometryOperation geometryOperation, WorkflowGeometryType geometryType, Map<String, Object> extraFlags) {
        WorkflowTool fragment = new WorkflowTool();
        fragment.workflowProcessDefinition = workflowProcessDefinition;
        fragment.geometryOperation = geometryOperation;
        fragment.geometryType = geometryType;
        fragment.extraFlags = extraFlags;

        fragment.listWorkflowRequest = new ArrayList<>();
        fragment.listWorkflowRequestInactive = new ArrayList<>();
        fragment.currentWorkflowRequest = new WorkflowRequest();
        // Positions start at 0, matching the single request and single geometry added below. The
        // getters throw while any position is still -1.
        fragment.currentWorkflowRequestPosition = 0;
        fragment.currentWorkflowRequest.setAtivo("S");
        fragment.currentWorkflowRequest.setHasSelectedFeature(false);
        fragment.currentWorkflowRequest.setIsNewRequest(true);
        fragment.currentWorkflowRequest.setSavedAttributes(false);
        fragment.currentWorkflowRequest.setPendingChanges(false);
        fragment.currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());

        // workflowProcessDefinition must be non-null, because its id and name are read here.
        fragment.currentWorkflowRequest.setAttributeFragment(
                new DynamicFormFragment()
                        .setProcessDefinitionKey(fragment.workflowProcessDefinition.getId())
                        .setWorkflowTool(fragment)
                        .setDynamicFormHeaderActions(
                                fragment.workflowProcessDefinition.getName(),
                                fragment.onSaveAttributes(),
                                fragment.onCloseAttributes()
                        )
        );

        fragment.currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
        fragment.currentWorkflowRequestGeometry.setCurrentGeometry(null);
        fragment.currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
        fragment.currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<String>());
        fragment.currentWorkflowRequestGeometryPosition = 0;
        fragment.currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        // A new request starts with one empty GeoPoint, so the first vertex always has a path to
        // go into.
        fragment.currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        fragment.currentWorkflowRequestGeometry.setGeometrySize(0);
        fragment.currentWorkflowRequestGeometry.setSelectedPoint(null);

        // The request is given the geometry before the request is cloned into the list, so the
        // listed copy already holds it. The list receives clone() results rather than the fields
        // themselves, and the position-based getters read the list entries.
        fragment.currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) fragment.currentWorkflowRequestGeometry.clone());
        fragment.listWorkflowRequest.add((WorkflowRequest) fragment.currentWorkflowRequest.clone());

        return fragment;
    }

    public static WorkflowTool newInstance(WorkflowEdicao workflowEdicao, WorkflowProcessDefinition workflowProcessDefinition, WorkflowGeometryOperation geometryOperation, WorkflowGeometryType geometryType, Map<String, Object> extraFlags) {
        WorkflowTool fragment;
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowEdicao.getWorkflowItemEdicaoList();

        // With no items, this falls back to a blank new request. Only the edit's name is kept, and
        // the workflowEdicao field stays unset.
        if (workflowItemEdicaoList != null && workflowItemEdicaoList.size() > 0) {
            fragment = new WorkflowTool();

            fragment.workflowProcessDefinition = workflowProcessDefinition;
            fragment.geometryOperation = geometryOperation;
            fragment.geometryType = geometryType;
            fragment.extraFlags = extraFlags;
            fragment.workflowEdicao = workflowEdicao;
            fragment.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();

            fragment.listWorkflowRequest = new ArrayList<>();
            fragment.listWorkflowRequestInactive = new ArrayList<>();

            // The form definition is loaded once and reused for every item.
            // bindRespostaToListFormData builds a separate list for each item.
            ArrayList<WorkflowFormData> listFormData = (ArrayList<WorkflowFormData>) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L, false);

            for (WorkflowItemEdicao wie : workflowItemEdicaoList) {
                WorkflowRequest wio = new WorkflowRequest();
                wio.setCdWorkflowItemEdicao(wie.getCdWorkflowItemEdicao());
                wio.setHasSelectedFeature(true);
                wio.setIsNewRequest(false);
                wio.setPendingChanges(false);
                wio.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
                wio.setAtivo(wie.getAtivo());

                // This one map is shared by every geometry of the item, so a change made through
                // one geometry is seen by all of them.
                HashMap<String, Object> attributes = new HashMap<>();
                boolean hasSpatialUpdate = false;
                List<WorkflowResposta> listResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(wie.getCdWorkflowItemEdicao());
                for (WorkflowResposta resposta : listResposta) {
                    attributes.put(resposta.getIdQuestao(), resposta.getResposta());

                    // Boolean.valueOf yields true only for "true", ignoring case. Any other
                    // non-null text yields false. If the flag is answered more than once, the last
                    // answer wins.
                    if (resposta.getIdQuestao().equals(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE) && resposta.getResposta() != null) {
                        hasSpatialUpdate = Boolean.valueOf(resposta.getResposta());
                    }
                }

                for (WorkflowGeometria wg : wie.getGeometriaJsonList()) {
                    WorkflowRequestGeometry wrg = new WorkflowRequestGeometry();
                    wrg.setCdWorkflowGeometria(wg.getCdWorkflowGeometria());
                    wrg.setGeometryList(new ArrayList<Geometry>());
                    wrg.setGeometryOrigin(new ArrayList<String>());
                    wrg.setAttributes(attributes);
                    // A geometry counts as new only under UPDATE_INSERT and only when it has no
                    // origin records. Every other case is treated as an edit of existing geometry.
                    wrg.setNewGeo(geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && wg.getWorkflowGeometriaOrigemList().size() == 0);
                    wrg.setSpatialUpdate(hasSpatialUpdate);

                    for (Geometry geometry : wg.getGeometries(geometryType)) {
                        // geometry.copy() keeps later edits from writing back into the loaded
                        // record's geometries.
                        wrg.getGeometryList().add(geometry.copy());
                    }

                    double originalSize = 0;

                    for (WorkflowGeometriaOrigem workflowGeometriaOrigem : wg.getWorkflowGeometriaOrigemList()) {
                        wrg.getGeometryOrigin().add(workflowGeometriaOrigem.getChaveGeometria());

                        // The original size is the sum over all origins. Two origins of 1.5 and
                        // 2.0 give 3.5, and a geometry with no origins gives 0.
                        originalSize += workflowGeometriaOrigem.getOriginalSize();
                    }

                    wrg.setOriginalGeometrySize(originalSize);

                    // A geometry record that produced no geometries for this type is dropped. An
                    // item left with none is dropped later as well.
                    if (wrg.getGeometryList().size() > 0) {
                        wrg.setGeoPoints(new ArrayList<GeoPoint>());
                        // The editable geometry is a copy of the last stored geometry, so vertex
                        // edits do not change the entry in the geometry list.
                        wrg.setCurrentGeometry(wrg.getGeometryList().get(wrg.getGeometryList().size() - 1).copy());

                        // For POINT the current geometry must be a Point. It is kept as the single
                        // vertex of a single GeoPoint.
                        if (geometryType == WorkflowGeometryType.POINT) {
                            wrg.getGeoPoints().add(new GeoPoint());
                            wrg.getGeoPoints().get(0).getPoints().add((Point) wrg.getCurrentGeometry().copy());
                        } else {
                            // Any non-POINT type must yield MultiPath geometries (polylines or
                            // polygons), or this cast throws ClassCastException. Each path becomes
                            // one GeoPoint carrying its path index.
                            MultiPath currentGeometry = ((MultiPath) wrg.getCurrentGeometry().copy());

                            for (int i = 0; i < currentGeometry.getPathCount(); i++) {
                                wrg.getGeoPoints().add(new GeoPoint(i));

                                // getPathEnd is exclusive. For a multipath with paths of 4 and 3
                                // vertices, path 0 takes vertices 0 to 3 and path 1 takes vertices
                                // 4 to 6, giving two GeoPoint entries indexed 0 and 1.
                                for (int j = currentGeometry.getPathStart(i); j < currentGeometry.getPathEnd(i); j++) {
                                    wrg.getGeoPoints().get(i).getPoints().add(currentGeometry.getPoint(j));
                                }
                            }
                        }
                        wrg.setSelectedPoint(null);
                        wrg.setGeometrySize(0);

                        wio.getWorkflowRequestGeometries().add(wrg);
                    }
                }

                wio.setAttributeFragment(
                        new DynamicFormFragment()
                                .setCdWorkflowItemEdicao(wie.getCdWorkflowItemEdicao())
                                .setProcessDefinitionKey(
                                        workflowProcessDefinition.getId(),
                                        bindRespostaToListFormData(listFormData, listResposta)
                                )
                                .setWorkflowTool(fragment)
                                .setDynamicFormHeaderActions(
                                        workflowProcessDefinition.getName(),
                                        fragment.onSaveAttributes(),
                                        fragment.onCloseAttributes()
                                )
                );

                fragment.refreshGISAttributes(wio);

                if (wio.getWorkflowRequestGeometries().size() > 0) {
                    // "S" marks an active item and anything else inactive. A null flag throws
                    // NullPointerException here.
                    if (wio.getAtivo().equals("S")) {
                        fragment.listWorkflowRequest.add(wio);
                    } else {
                        fragment.listWorkflowRequestInactive.add(wio);
                    }
                }
            }

            // If every item was inactive or lost all its geometries, the active list is empty, the
            // position becomes -1 and the get on the next line throws IndexOutOfBoundsException.
            // Callers need at least one active item with a non-empty geometry list.
            fragment.currentWorkflowRequestPosition = fragment.listWorkflowRequest.size() - 1;
            fragment.currentWorkflowRequest = fragment.listWorkflowRequest.get(fragment.currentWorkflowRequestPosition);
            // Selects the last geometry of the last active request. Requests reach the active list
            // only with at least one geometry, so this index is never -1 here.
            fragment.currentWorkflowRequestGeometryPosition = fragment.currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
            fragment.currentWorkflowRequestGeometry = fragment.currentWorkflowRequest.getWorkflowRequestGeometries().get(fragment.currentWorkflowRequestGeometryPosition);
        } else {
            fragment = WorkflowTool.newInstance(workflowProcessDefinition, geometryOperation, geometryType, extraFlags);
            fragment.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a process-wide AppCompat switch, not limited to this fragment. It lets vector
        // drawable resources be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The workflow menu is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.menu_workflow_tool, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar up button is routed to the same back handling and is reported as
                // consumed.
                onBackPressed();
                b = true;
                break;
            }

            // This case has no break, so it continues into default and the returned value comes
            // from the superclass handler.
            case R.id.action_workflow_edit: {
                setProcessName();
            }

            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    public void setProcessName() {
        // The dialog opens prefilled with the current name, which may be null for a new workflow.
        DialogUtils.showInputTextDialog(getActivity(),
                getString(R.string.workflow_dlg_set_workflow_name_title),
                workflowEdicaoNome,
                getString(R.string.workflow_dlg_set_workflow_name_hint),
                false,
                getString(R.string.label_confirmar),
                dialogSetWorkflowEdicaoNameConfirm(),
                getString(R.string.label_cancel),
                null);
    }

    private DialogUtils.OnClickResultListener dialogSetWorkflowEdicaoNameConfirm() {
        return new DialogUtils.OnClickResultListener() {
            @Override
            public void onClickResult(String nome) {
                // The name is accepted as typed, empty text included. toolbar must already be
                // assigned when the dialog is confirmed.
                workflowEdicaoNome = nome;
                toolbar.setTitle(workflowEdicaoNome);
            }
        };
    }
}
