package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CustomNumberPicker;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.OverlapedGeometry;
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
import com.telrenor.gisagri.models.Workflow.WorkflowProcessoMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowReagrupar;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.GeometryUtil;
import com.telrenor.gisagri.utils.MapUtils;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.TipButtonAction;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Fragment tool that manages workflow editing on the map.
 * <p>
 * Map tool that edits workflow requests, their geometries and attribute forms, and receives single
 * taps and long presses from the map.
 * <p>
 * Map tool for editing workflow request geometries. It keeps one selected WorkflowRequest, one
 * selected WorkflowRequestGeometry inside it, and an undo history of point lists.
 * <p>
 * Map tool that picks workflow geometries from a touch. A touch is checked first against the
 * current request's geometries, then against other requests, then against the feature layer and
 * the inactive graphics layer.
 * <p>
 * Map tool for drawing and editing workflow geometries. It keeps separate undo/redo histories for
 * vertex editing, selection/intersect drawing and split lines, and can feed them from GPS
 * auto-collection.
 * <p>
 * Map tool for editing workflow request geometries. It handles single taps and long presses, and
 * keeps the map's previous listeners so finishFragment can put them back.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    private boolean showMiddleVertex = true;

    //Resources
    private static int LINE_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_line_split);
    private static int LAST_VERTEX_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_last_vertex_split);

    /**
     * The same value of 10 is used in two ways. GeometryEngine.buffer takes it as 10 meters in map
     * space, while getFeatureIDs and getGraphicIDs take it as their screen tolerance argument.
     * Changing it changes both hit tests at once.
     * <p>
     * The same value serves as the metre radius for every touch buffer and as the tolerance for
     * the layer hit tests in getFeatureIDs and getGraphicIDs, so changing it changes both.
     * <p>
     * This value serves both as the getFeatureIDs touch tolerance and as the metre radius of the
     * buffer in copyAttributes.
     * <p>
     * Touch tolerance, in meters, used to pick a geometry on long press
     */
    private static int TOUCH_BUFFER = 10;

    /**
     * Distances are in metres, because the buffers use unit 9001; POINT_ZOOM_DISTANCE is used only
     * by zoomToPoint.
     */
    private static int POLYGON_ZOOM_DISTANCE = 100;
    private static int POINT_ZOOM_DISTANCE = 40;

    /**
     * Seconds, used when the interval picker gives 0 or invalid input.
     */
    private static int DEFAULT_AUTO_COLLECT_TIME = 5;
    /**
     * This value is in seconds; it is multiplied by 1000 where it is used.
     */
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

    // Undo
    /**
     * Undo/redo snapshots of the edited vertices. currentPosition -1 means no snapshot exists yet,
     * so the first push lands at index 0.
     * <p>
     * Undo/redo history. Each entry is a snapshot of the geo points, and currentPosition indexes
     * the snapshot now shown (-1 before any history exists). Snapshots are cloned on the way in
     * and out, so edits to the live geometry never change a stored entry.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    /**
     * -1 means no snapshot has been stored yet. It is incremented before each insert.
     * <p>
     * Index into cachedPoints. It is -1 until the first snapshot is added, and then 0.
     * <p>
     * Index of the latest snapshot in cachedPoints; -1 means no history. It is raised before
     * add(index, ...), so each snapshot goes in at the next slot.
     */
    int currentPosition = -1;
    /**
     * -1 means no point snapshot was taken before auto-collect.
     */
    int cachedPositionBeforeAutoCollect = -1;
    private boolean editableLayerOnly = true;
    private MapView mapView;

    private Map<String, Object> extraFlags;

    private Button btnButtonMultigeometry;

    TextView tvArea;

    /*
     * GraphicLayers
     */

    //símbolos de desenho dos itens em edição
    private GraphicsLayer graphicsLayerCurrentEdit;         //geometria em processo de edição

    private GraphicsLayer graphicsLayerSplit;

    private GraphicsLayer graphicsLayerAffectedArea;

    private GraphicsLayer graphicsLayerCurrentEditHist;

    private GraphicsLayer graphicsLayerDrawTool;

    private GraphicsLayer graphicsLayerExtra;               //geometrias para referencia

    private GraphicsLayer graphicsLayerAllItemPaths;

    //state - busca e insert/update inactive workflow itens
    private GraphicsLayer graphicsLayerInactive;

    /*
     * Main Tools
     */
    private FloatingActionButton fabTools;

    private WorkflowTools workflowTools;

    private SearchTool searchTool;

    /*
		 * Selected Tool
		 */
    // TOOL VARS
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

    ImageButton ibConfirm;// ib_confirm
    ImageButton ibCancel;// ib_cancel

    //Item List
    private TextView tvItemDate;
    private TextView tvItens;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;

    //Select layer
    private TextView tvSelectLayerTitle;// tv_select_layer_name
    private ImageButton ibSelectLayerNext;// ib_select_layer_next
    private ImageButton ibSelectLayerBack;// ib_select_layer_back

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

    //Gerenciar itens do Workflow
    public List<WorkflowRequest> listWorkflowRequest;

    public List<WorkflowRequest> listWorkflowRequestInactive;

    //item E. Workflow
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    /*
     * Edit Themes
     */
    private WorkflowEditTheme editTheme;

    private List<WorkflowEditTheme> editThemes;

    //coleções de dados
    /*
         * Workflow Layers
         */
    private FeatureLayer workflowLayer;

    private WorkflowEdicao workflowEdicao;

    public String workflowEdicaoNome;

    private WorkflowMapa workflowMapa;

    public WorkflowProcessDefinition workflowProcessDefinition;

    //Configuracion de la herramienta
    private WorkflowGeometryOperation geometryOperation;

    private WorkflowGeometryType geometryType;

    // Multigeometry
    /**
     * -1 means no request or geometry is selected.
     * <p>
     * -1 means no request is selected.
     * <p>
     * -1 means no active request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    /**
     * -1 means no inactive request is selected. It is reset to -1 after the request leaves the
     * inactive list.
     */
    public int currentWorkflowRequestInactivePosition = -1;
    //gerenciar estado (edição de pontos)
    /**
     * -1 means no geometry of the request is being edited.
     * <p>
     * -1 until a request is drawn; changeSelectedItemPath sets it to the last index and
     * printAffectedAreaGeometries sets it to 0.
     * <p>
     * Index into currentWorkflowRequest's geometry list that updateArea overwrites. It must point
     * at an existing entry before updateArea runs, because set(-1, ...) throws.
     */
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

    /**
     * Milliseconds between automatic collections, set only from the auto collect dialog.
     */
    private Integer intervalo;

    private Timer timerGPSAuto;

    private HashMap<Long, Boolean> originalLayerVisibility;

    private String unidadeGestaoFilter;

    private String workflowMapaFilter;

    /**
     * The back button of the search tool closes the search rather than leaving the workflow.
     */
    private View.OnClickListener searchBackOnClick = new View.OnClickListener() {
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

    //<editor-fold desc="Métodos Privados">
    //Métodos Privados
    private void loadWorkflowMapaLayers() {
        if (workflowMapa == null) return;
        Geodatabase localGdb = null;
        try {
            String runtimeGeodatabasePath = workflowMapa.getDcrPathMapa();
            String geodatabasePath = findGeodatabasePath(runtimeGeodatabasePath);
            localGdb = new Geodatabase(geodatabasePath);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "loadWorkflowMapaLayers", e);
            //TODO: tratar caso não carregue a geodatabase.
        }
        // Any failure while opening the geodatabase, including no file being found, leaves
        // localGdb null, so no layers are added.
        if (localGdb != null) {
            try {
                //Percorre as tabelas da geodatabase em ordem reversa.
                for (int i = localGdb.getGeodatabaseTables().size(); i > 0; i--) {
                    GeodatabaseFeatureTable gdbFeatureTable;
                    // The loop counter runs from size down to 1, so layerId covers size-1 down to
                    // 0. With 3 tables, the ids are 2, 1 and 0.
                    int layerId = i - 1;
                    try {
                        gdbFeatureTable = localGdb.getGeodatabaseFeatureTableByLayerId(layerId);
                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getName(), "loadLocalGeoDatabase", e);
                        // A table that fails to load is skipped, and the remaining tables still
                        // load.
                        continue;
                    }

                    String desc_params = gdbFeatureTable.getDescription();
                    if (gdbFeatureTable.hasGeometry()) {
                        FeatureLayer fl = new FeatureLayer(gdbFeatureTable);
                        boolean validLayer = MapUtils.checkParamLoadLayerWorkflow(desc_params);
                        if (validLayer) {
                            fl.setEnableLabels(true);
                            fl.setVisible(gdbFeatureTable.getLayerServiceInfo().isDefaultVisibility());
                            String filter = "";
                            // The unit filter is applied only to layers that have the
                            // CD_UNIDADE_GESTAO field. Other layers get no filter from it.
                            if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("")) {
                                if (MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO", fl)) {
                                    filter = unidadeGestaoFilter;
                                }
                            }
                            if (fl.getName().equals(workflowMapa.getDcrLayer())) {
                                workflowLayer = fl;
                                // A transparent selection color keeps selected features from being
                                // highlighted on the workflow layer.
                                workflowLayer.setSelectionColor(Color.TRANSPARENT);
                                // The workflow map filter applies only to the workflow layer. The
                                // literal text "null" counts as no filter. With unit filter "A"
                                // and map filter "B", the expression is "A and B".
                                if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals("")) {
                                    if ("".equals(filter)) {
                                        filter = workflowMapaFilter;
                                    } else {
                                        filter += " and " + workflowMapaFilter;
                                    }
                                }
                                if (!filter.equals("")) {
                                    workflowLayer.setDefinitionExpression(filter);
                                }
                                if (editTheme != null) {
                                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());
                                }
                                mapView.addLayer(workflowLayer);
                            } else {
                                if (!filter.equals("")) {
                                    fl.setDefinitionExpression(filter);
                                }
                                // The name is built from i, which is layerId + 1. Layer id 0
                                // becomes WKF_LAYER_1. Renaming happens after the comparison with
                                // getDcrLayer, so only the non-workflow layers get this name.
                                String layerName = "WKF_LAYER_" + i;
                                fl.setName(layerName);
                                mapView.addLayer(fl);
                            }
                        }
                    }
                }
                // Operations other than INSERT need the workflow layer. Without it, a dialog is
                // shown that closes the fragment. INSERT can go on with no workflow layer.
                if (geometryOperation != WorkflowGeometryOperation.INSERT && workflowLayer == null) {
                    finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
                }
            } catch (Exception e) {
                // Any other error while adding layers stops the loop and is shown to the user as a
                // toast.
                Toast.makeText(mapView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void finishForInvalidOperation(String reason) {
        DialogUtils.showAlertDialogWithAction(
                getContext(),
                getString(R.string.workflow_invalid_operation_title),
                reason,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment closes only after the user taps the dialog button.
                        finishFragment();
                    }
                }
        );
    }

    private String findGeodatabasePath(String runtimePath) {
        // Returns null when no file of that type is found.
        File file = FileManager.findFileByType(new File(runtimePath), ".geodatabase", false, false);
        return file == null ? null : file.getAbsolutePath();
    }

    private void printInactiveGeometries() {
        if (workflowLayer == null || graphicsLayerInactive == null)
            return;

        graphicsLayerInactive.removeAll();
        // Inactive items are drawn with the workflow layer's renderer, so they use the same
        // symbols.
        graphicsLayerInactive.setRenderer(workflowLayer.getRenderer());
        // listWorkflowRequestInactive must not be null at this point.
        for (WorkflowRequest wip : listWorkflowRequestInactive) {
            for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                MultiPath multiPath;
                // The polygon type builds a Polygon; every other type builds a Polyline. All parts
                // of a request geometry are merged into one graphic.
                if (geometryType == WorkflowGeometryType.POLYGON)
                    multiPath = new Polygon();
                else
                    multiPath = new Polyline();

                for (Geometry geometry : wig.getGeometryList()) {
                    // Each part must be a MultiPath. false keeps the part's vertex order.
                    multiPath.add((MultiPath) geometry, false);
                }
                Graphic graphic = new Graphic(multiPath, null);
                if (wig.getGeometryOrigin() != null)
                    graphic.getAttributes().put("ORIGIN", wig.getGeometryOrigin());
                graphicsLayerInactive.addGraphic(graphic);
            }
        }
    }

    /**
     * Gerencia o box de itens do workflow.<br>
     * Visibilidade da barra de itens.<br>
     * Botão previous e next conforme item inicial e final.<br>
     * Posição do item e quantidade de itens no workflow.<br>
     * Data de atualização do item.<br>
     */
    private void setItensBox() {
        // The item bar appears only when no tool is selected and there is more than one request.
        if (selectedTool == ToolEnum.NONE && listWorkflowRequest.size() > 1) {
            llItens.setVisibility(View.VISIBLE);

            // Back is hidden on the first item and Next on the last, so the position stays between
            // 0 and size-1.
            if (currentWorkflowRequestPosition == 0)
                ibItemBack.setVisibility(View.INVISIBLE);
            else
                ibItemBack.setVisibility(View.VISIBLE);

            if (currentWorkflowRequestPosition == listWorkflowRequest.size() - 1)
                ibItemNext.setVisibility(View.INVISIBLE);
            else
                ibItemNext.setVisibility(View.VISIBLE);

            String itemPagination = getString(R.string.label_workflow_item_pagination);
            // The position is shown counting from 1. Index 0 of 3 items is shown as item 1 of 3.
            itemPagination = String.format(itemPagination, currentWorkflowRequestPosition + 1, listWorkflowRequest.size());
            tvItens.setText(itemPagination);

            WorkflowItemEdicao itemEdicao = null;
            // Only ids greater than 0 are looked up. If no edit record is found, the date line is
            // hidden.
            if (currentWorkflowRequest != null && currentWorkflowRequest.getCdWorkflowItemEdicao() > 0L) {
                itemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(currentWorkflowRequest.getCdWorkflowItemEdicao());
            }
            if (itemEdicao == null) {
                tvItemDate.setVisibility(View.GONE);
            } else {
                tvItemDate.setVisibility(View.VISIBLE);
                // If formatting fails, "-" is shown instead of the date.
                String itemSavedDateText = "-";
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //TODO: buscar texto formatado de um único local.
                    SimpleDateFormat hourForm = new SimpleDateFormat("HH:mm"); //TODO: buscar texto formatado de um único local.
                    String date = dateFormat.format(itemEdicao.getDataAtz());
                    String hour = hourForm.format(itemEdicao.getDataAtz());
                    itemSavedDateText = String.format(getString(R.string.label_workflow_item_save_data), date, hour);
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "setItensBox", e);
                }
                tvItemDate.setText(itemSavedDateText);
            }
        } else {
            llItens.setVisibility(View.GONE);
        }

        // The area label is shown only during vertex editing of lines and polygons.
        tvArea.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);

        updateButtonMultigeometryVisibility();
    }

    /**
     * Insere/Atualiza vértices da geometria em edição a partir do ponto tocado.<br>
     * Para pontos, substitui ou grava o ponto.<br>
     * Para linhas e polígonos, seleciona, move ou adiciona vértices.<br>
     * Desenha no vetor para edição.
     *
     * @param x coordenada x do toque na tela.
     * @param y coordenada y do toque na tela.
     */
    private void insertFeature(float x, float y) {
        final Point touchedPoint = mapView.toMapPoint(x, y);
        if (geometryType == WorkflowGeometryType.POINT) {
            // For points, path 0 holds a single point. A tap replaces it instead of appending, so
            // the list never grows past one point.
            if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().set(0, touchedPoint);
            } else {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);
            }

            currentPosition++;
            // This is the undo history. currentPosition is advanced first, so the first snapshot
            // goes to index 0. ArrayList.clone copies only the list: the GeoPoint objects are
            // shared with the snapshot.
            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

            graphicsLayerCurrentEdit.removeAll();

            Graphic graphic = new Graphic(touchedPoint, getLastVertexSymbol());
            graphicsLayerCurrentEdit.addGraphic(graphic);

            currentWorkflowRequestGeometry.setCurrentGeometry(graphic.getGeometry());
            // The geometry list is reset to exactly one element, the touched point.
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
            currentWorkflowRequestGeometry.getGeometryList().add(graphic.getGeometry());
            currentWorkflowRequest.setHasSelectedFeature(true);

            // A copy of the edited geometry is written back into the request.
            // currentWorkflowRequestGeometryPosition must be a valid index here.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

            setUpOptions();
        } else {
            // A tap is first matched against the existing vertices.
            currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView));

            // If no vertex was hit and midpoint mode is off, the tap is matched against the
            // midpoints. The midpoint flag records whether one was hit.
            if (!currentWorkflowRequestGeometry.isMidPoint() && currentWorkflowRequest.getSelectedIndex() == -1) {
                currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getMidPoints(), mapView));
                currentWorkflowRequestGeometry.setMidPoint(currentWorkflowRequest.getSelectedIndex() > -1);
            } else {
                // A vertex hit always turns midpoint mode off.
                if (currentWorkflowRequest.getSelectedIndex() > -1)
                    currentWorkflowRequestGeometry.setMidPoint(false);
            }

            if (currentWorkflowRequest.getSelectedIndex() == -1) {
                if (currentWorkflowRequestGeometry.getSelectedPoint() == null) {
                    // The first edit also stores the state before the change, so undo can return
                    // to it. With an empty cache, the initial state goes to index 0 and the state
                    // after the tap goes to index 1.
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    // With nothing selected, a tap on empty space appends a vertex to path 0.
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);
                    currentPosition++;
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                } else {
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    if (currentWorkflowRequestGeometry.isMidPoint()) {
                        // A selected midpoint inserts a new vertex after lastIndex; a selected
                        // vertex is replaced at lastIndex. With lastIndex 2, the new vertex goes
                        // to index 3.
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(currentWorkflowRequest.getLastIndex() + 1, touchedPoint);
                        currentWorkflowRequestGeometry.setMidPoint(false);
                    } else
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);

                    currentWorkflowRequestGeometry.setSelectedPoint(null);
                    currentPosition++;
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // After the change is saved, the selected path index goes back to 0.
                    currentWorkflowRequest.setSelectedGeoPointIndex(0);
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            } else {
                // Moving takes two taps. This tap only marks the vertex. The next tap that hits no
                // vertex places it, through the branch above.
                currentWorkflowRequestGeometry.setSelectedPoint(touchedPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
                graphicsLayerCurrentEdit.removeAll();
                drawLine(false);
                drawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex(), currentWorkflowRequestGeometry.isMidPoint());
                setUpOptions();
            }
        }
    }

    /**
     * Desenha ou seleciona feature em edição.
     *
     * @param x coordenada x do toque na tela.
     * @param y coordenada y do toque na tela.
     */
    private void updateFeature(float x, float y) {
        // The first tap selects the feature to edit, and later taps edit its vertices.
        if (currentWorkflowRequest.hasSelectedFeature()) {
            insertFeature(x, y);
        } else {
            selectToUpdateFeature(x, y, true);
            setUpOptions();
        }
    }

    //</editor-fold>

    /**
     * Seleciona um vértice já desenhado ou insere logo após o último vértice.
     *
     * @param x              coordenada x do toque na tela.
     * @param y              coordenada y do toque na tela.
     * @param editingVertice seleção de vértice para edição/mover.
     */
    private void drawToSelectFeatures(float x, float y, boolean editingVertice) { //Drawing Mode
        Point touchedPoint = mapView.toMapPoint(x, y);
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(x, y, currentWorkflowRequest.getDrawPoints(), mapView));
        // An existing draw point is selected only when editingVertice is true. Otherwise a tap
        // near it adds a new point.
        if (currentWorkflowRequest.getSelectedIndex() != -1 && editingVertice) {
            currentWorkflowRequest.setSelectedDrawPoint(touchedPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
            graphicsLayerDrawTool.removeAll();
            drawSelectionToolLine();
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());
            setUpOptions();
        } else {
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {
                //guarda o estado inicial no cache.
                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone()
                    );
                }
                currentWorkflowRequest.getDrawPoints().add(touchedPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(
                        currentWorkflowRequest.getCurrentDrawPosition(),
                        (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            } else {
                // The point chosen by the previous tap is moved to the touched position, and the
                // selection is cleared.
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);
                currentWorkflowRequest.setSelectedDrawPoint(null);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(
                        currentWorkflowRequest.getCurrentDrawPosition(),
                        (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        }
    }

    /**
     * Seleciona a feature a ser interceptada ou desenha a linha de interseção.
     * Permite seleção de vértices já desenhados.
     *
     * @param x              coordenada x do toque na tela.
     * @param y              coordenada y do toque na tela.
     * @param editingVertice seleção de vértice para edição/mover.
     */
    private void drawToIntersectFeatures(float x, float y, boolean editingVertice) {
        // With no feature selected, and outside multigeometry mode, the tap picks the feature to
        // intersect instead of drawing.
        if (!currentWorkflowRequest.hasSelectedFeature() && !isMultigeometry()) {
            selectToUpdateFeature(x, y, false);
        } else {
            Point touchedPoint = mapView.toMapPoint(x, y);
            currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(x, y, currentWorkflowRequest.getDrawPoints(), mapView));
            if (currentWorkflowRequest.getSelectedIndex() != -1 && editingVertice) {
                currentWorkflowRequest.setSelectedDrawPoint(touchedPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());
                setUpOptions();
            } else {
                if (currentWorkflowRequest.getSelectedDrawPoint() == null) {
                    //guarda o estado inicial no cache.
                    if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                        currentWorkflowRequest.incCurrentDrawPosition();
                        currentWorkflowRequest.getCachedDrawPoints().add(
                                currentWorkflowRequest.getCurrentDrawPosition(),
                                (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone()
                        );
                    }
                    currentWorkflowRequest.getDrawPoints().add(touchedPoint);

                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                } else {
                    currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);
                    currentWorkflowRequest.setSelectedDrawPoint(null);

                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        }
    }

    /**
     * Seleciona o geometry dentro da camada de workflow.
     */
    private void selectFeature(float x, float y) {
        if (workflowLayer != null) {
            Point touchedPoint = mapView.toMapPoint(x, y);
            // A 10 meter disc around the touch is used, so thin lines and small parts can still be
            // hit.
            Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));

            // Set when a match is found, so the outer loop can stop too.
            boolean talhaoJaFoiSelecionado = false;
            //Primeiro procura a geometria tocada entre as geometrias já selecionadas.
            if (currentWorkflowRequest.hasSelectedFeature()) {
                for (WorkflowRequestGeometry wig: currentWorkflowRequest.getWorkflowRequestGeometries()){
                    if (talhaoJaFoiSelecionado){
                        break;
                    }
                    for (Geometry geo : wig.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                            // The current geometry entry changes only in multigeometry mode with
                            // more than one entry. Otherwise the touched geometry is made editable
                            // inside the entry that is already current.
                            if(isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1){
                                currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wig);
                                // This is a clone, so edits land on the copy. The entry in
                                // getWorkflowRequestGeometries() is not replaced here.
                                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
                            }
                            selectEditableGeometry(geo);
                            printGeometries();
                            talhaoJaFoiSelecionado = true;
                            break;
                        }
                    }
                }
            }

            if (!talhaoJaFoiSelecionado) {
                boolean talhaoPertenceAOutraRequesicao = false;
                for (WorkflowRequest wip : listWorkflowRequest) {
                    // When the list holds exactly one request, the scan stops before checking
                    // anything, so nothing can block the selection.
                    if (listWorkflowRequest.size() == 1 || talhaoPertenceAOutraRequesicao) {
                        break;
                    }
                    if (!wip.equals(currentWorkflowRequest)) {
                        for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                            if (talhaoPertenceAOutraRequesicao) {
                                break;
                            }
                            for (Geometry geo : wig.getGeometryList()) {
                                // Geometries already in the current selection are skipped, because
                                // contains() compares with equals. This way, touching a geometry
                                // the current request already holds does not count as a conflict
                                // with another request.
                                if (!currentWorkflowRequestGeometry.getGeometryList().contains(geo) && GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                                    talhaoPertenceAOutraRequesicao = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // In single-geometry mode, a request that already has a selection and was modified
                // cannot switch to another feature by tapping. Multigeometry mode always gets past
                // this check.
                if (!talhaoPertenceAOutraRequesicao && (isMultigeometry() || !currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequest.getWasModified())) {
                    long selectionLayerId = 0;
                    // Only the first hit ID is used. An ID of 0 is treated as no hit, both here
                    // and in the later > 0 check.
                    long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                    if (ids.length > 0) {
                        selectionLayerId = ids[0];
                    }
                    if (workflowLayer != null && selectionLayerId > 0) {
                        // In multigeometry mode with a selection already present, a new geometry
                        // entry is started so the existing one is not overwritten. This has to
                        // happen before clearSelection and before the attributes are assigned.
                        if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                            newWorkflowRequestGeometry();
                        }
                        clearSelection();
                        // map the feature ID to the Feature
                        Feature edtFeature = workflowLayer.getFeature(selectionLayerId);
                        currentWorkflowRequestGeometry.setAttributes(edtFeature.getAttributes());

                        MultiPath geometry = null;
                        // geometryType must match the layer's geometry. Every type other than
                        // POLYGON is cast to Polyline.
                        if(geometryType == WorkflowGeometryType.POLYGON){
                            geometry =  (Polygon) edtFeature.getGeometry() ;
                        }else{
                            geometry =  (Polyline) edtFeature.getGeometry();
                        }

                        // Only LINE is measured by geodesic length. Every other type is measured
                        // by geodesic area, using the units from getLinearUnit or getAreaUnit.
                        if (geometryType == WorkflowGeometryType.LINE) {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), getLinearUnit()));
                        } else {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), getAreaUnit()));
                        }
                        // adjustStand turns the feature into a list of geometries. Only the first
                        // one that intersects the touch buffer becomes editable. If none does,
                        // nothing is made editable, but the selection flag is still set.
                        currentWorkflowRequestGeometry.setGeometryList(adjustStand(geometry));
                        for(Geometry g : currentWorkflowRequestGeometry.getGeometryList()){
                            if (GeometryEngine.intersects(g, touchEnvelope, mapView.getSpatialReference())) {
                                selectEditableGeometry(g);
                                break;
                            }
                        }
                        printGeometries();
                        currentWorkflowRequest.setHasSelectedFeature(true);
                    }
                    else if (!currentWorkflowRequest.getWasModified() && !isMultigeometry()) {
                        clearSelection();
                    }
                }
            }
        }
    }

    /**
     * Picks an already inserted geometry of the current request for editing and loads its vertices
     * as the undo starting point. If none is touched, it asks whether a new geometry should be
     * created at the touch point.
     */
    private void selectInsertedFeature(float x, float y) {
        //Não faz nada.
        if (hasFlagAffectedArea() && (workflowEdicao != null && workflowEdicao.getCdWorkflowEdicao() > -1)) {
            return;
        }
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
        boolean touchAreaFound = false;
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (touchAreaFound) {
                break;
            }
            for (Geometry geo : wrg.getGeometryList()) {
                if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                    touchAreaFound = true;
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrg);
                    // The clone is taken from the list at the index just found, so later edits
                    // touch the copy until it is written back below.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
                    currentWorkflowRequest.setSavedGeometry(geo.copy());
                    // The points are reset to a single GeoPoint that holds every vertex of the
                    // touched geometry.
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    // The undo cache is restarted, so index 0 is this first snapshot and
                    // currentPosition 0 refers to it.
                    cachedPoints = new ArrayList<>();
                    if (geometryType == WorkflowGeometryType.POINT){
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point)geo.copy());
                    }
                    else{
                        MultiPath multiPath = (MultiPath) geo.copy();
                        // Only the vertices of path 0 are copied into the GeoPoint. Any further
                        // parts of a multipart geometry are left out of the editable points.
                        for (int j = 0; j < multiPath.getPathSize(0); j++) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(multiPath.getPoint(j));
                        }
                    }

                    // These ArrayList clones are shallow. savedPoints and the cachedPoints
                    // snapshot are separate lists, but they share the same GeoPoint objects as
                    // currentWorkflowRequestGeometry.
                    currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    cachedPoints.add((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    currentPosition = 0;
                    // A further clone is stored, so the list entry does not share an object with
                    // currentWorkflowRequestGeometry.
                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    break;
                }
            }
        }
        if (touchAreaFound) {
            printGeometries();
            zoomToCurrentGeometry();
        } else {
            // The new-geometry prompt appears only in multigeometry mode or while the request is
            // unmodified.
            if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {
                DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // x and y are converted again when the user confirms, using the map view's
                        // state at that moment.
                        Point touchedPoint = mapView.toMapPoint(x, y);
                        newGeometry(touchedPoint);
                    }
                };
                DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_new_geometry),
                        getString(R.string.workflow_tool_ask_new_geometry),
                        getString(R.string.label_sim), positiveButton,
                        getString(R.string.label_nao), negativeButton, R.drawable.ic_view_add_64);
            }
        }
    }

    /**
     * Seleciona a geometria tocada para edição ou, se nenhuma for encontrada, pergunta se deve criar uma nova.
     */
    private void selectToUpdateInsertFeature(float x, float y) {
        boolean selectToUpdate = false;
        long selectionLayerId = 0;
        // A hit on the feature layer decides at once. The other searches run only when there is no
        // hit.
        long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
        if (ids.length > 0) {
            selectionLayerId = ids[0];
        }
        if (selectionLayerId > 0) {
            selectToUpdate = true;
        }
        //Procura entre as geometrias já selecionadas.
        if (!selectToUpdate) {
            Point touchedPoint = mapView.toMapPoint(x, y);
            Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
            if (currentWorkflowRequest.hasSelectedFeature()) {
                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (selectToUpdate) {
                        break;
                    }
                    for (Geometry geo : wig.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                            selectToUpdate = true;
                            break;
                        }
                    }
                }
            }
        }
        //Procura na layer de workflow não ativa.
        if (!selectToUpdate) {
            int grapId = 0;
            int[] ids2 = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
            if (ids2.length > 0) {
                grapId = ids2[0];
            }
            if (grapId > 0) {
                selectToUpdate = true;
            }
        }
        // Every kind of hit goes to the same selection routine with drawVertex false.
        if (selectToUpdate) {
            selectToUpdateFeature(x, y, false);
            zoomToCurrentGeometry();
        } else if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {
            DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Point touchedPoint = mapView.toMapPoint(x, y);
                    newGeometry(touchedPoint);
                }
            };
            DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_new_geometry),
                    getString(R.string.workflow_tool_ask_new_geometry),
                    getString(R.string.label_sim), positiveButton,
                    getString(R.string.label_nao), negativeButton, R.drawable.ic_view_add_64);
        }
    }

    /**
     * Seleciona um geometry para ser editado.
     */
    private void selectToUpdateFeature(float x, float y, boolean drawVertex) {
        // With drawVertex, the inactive-layer path also draws the vertices of the chosen geometry.
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon touchEnvelope = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), WorkflowTool.TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));
        boolean talhaoJaFoiSelecionado = false;
        if (currentWorkflowRequest.hasSelectedFeature()) {
            for (WorkflowRequestGeometry wig: currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (talhaoJaFoiSelecionado) {
                    break;
                }
                for (Geometry geo : wig.getGeometryList()) {
                    if (GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                        if(isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1){
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wig);
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
                        }
                        selectEditableGeometry(geo);
                        printGeometries();
                        talhaoJaFoiSelecionado = true;
                        break;
                    }
                }
            }
        }
        if (!talhaoJaFoiSelecionado) {
            boolean talhaoPertenceAOutraRequesicao = false;
            for (WorkflowRequest wip : listWorkflowRequest) {
                if (listWorkflowRequest.size() == 1 || talhaoPertenceAOutraRequesicao) {
                    break;
                }
                if (!wip.equals(currentWorkflowRequest)) {
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        if (talhaoPertenceAOutraRequesicao) {
                            break;
                        }
                        for (Geometry geo : wig.getGeometryList()) {
                            if (!currentWorkflowRequestGeometry.getGeometryList().contains(geo) && GeometryEngine.intersects(geo, touchEnvelope, mapView.getSpatialReference())) {
                                talhaoPertenceAOutraRequesicao = true;
                                break;
                            }
                        }
                    }
                }
            }

            // This check is the same shape as in selectFeature, but it is gated by
            // hasSpatialUpdate of the current geometry instead of getWasModified of the request.
            if (!talhaoPertenceAOutraRequesicao && (!currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequestGeometry.hasSpatialUpdate() || isMultigeometry())) {
                if (workflowLayer != null) {
                    long selectionLayerId = 0;
                    long[] ids = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                    if (ids.length > 0) {
                        selectionLayerId = ids[0];
                    }
                    if (selectionLayerId > 0) {//Geometria encontrada dentro no layer.
                        if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                            newWorkflowRequestGeometry();
                        }
                        // map the feature ID to the Feature
                        Feature edtFeature = workflowLayer.getFeature(selectionLayerId);
                        // The origin key of the feature is recorded before its attributes and
                        // geometry are copied in.
                        currentWorkflowRequestGeometry.setGeometryOrigin(getChave(edtFeature));
                        currentWorkflowRequestGeometry.setAttributes(edtFeature.getAttributes());
                        // "S" marks a request taken from the active layer. The inactive path below
                        // sets "N".
                        currentWorkflowRequest.setAtivo("S");
                        MultiPath geometry = null;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            geometry = (Polygon) edtFeature.getGeometry();
                        } else {
                            geometry = (Polyline) edtFeature.getGeometry();
                        }
                        if (geometryType == WorkflowGeometryType.LINE) {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicLength(geometry, mapView.getSpatialReference(), getLinearUnit()));
                        } else {
                            currentWorkflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.geodesicArea(geometry, mapView.getSpatialReference(), getAreaUnit()));
                        }
                        // A freshly selected feature starts at its full original size, which is
                        // 100 percent.
                        currentWorkflowRequestGeometry.setGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
                        currentWorkflowRequestGeometry.setPercentGeometrySize(100);
                        currentWorkflowRequestGeometry.setGeometryList(adjustStand(geometry));
                        for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                            if (GeometryEngine.intersects(g, touchEnvelope, mapView.getSpatialReference())) {
                                selectEditableGeometry(g);
                                break;
                            }
                        }
                        printGeometries();
                        currentWorkflowRequest.setHasSelectedFeature(true);
                        currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                        currentWorkflowRequest.setSavedGeometry(edtFeature.getGeometry());
                        cachedPoints.add((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                        currentPosition = 0;
                        // Both writes back need valid positions.
                        // currentWorkflowRequestGeometryPosition and
                        // currentWorkflowRequestPosition start at -1, and List.set throws with -1,
                        // so they must already point at the current entries when this runs.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    }
                    //Caso a geometria não tenha sido encontrada dentro do layer, procura na layer de workflow não ativa.
                    else if(graphicsLayerInactive != null && (!isMultigeometry() || !currentWorkflowRequest.hasSelectedFeature())){
                        int grapId = 0;
                        boolean geometriaPertenceAOutraWorkflowRequestInactive = false;
                        int[] ids2 = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
                        if (ids2.length > 0) {
                            grapId = ids2[0];
                        }
                        if (grapId > 0) {
                            // The graphic must hold a line or polygon for this MultiPath cast. Its
                            // parts are then matched against stored geometry lists through
                            // contains(), which uses equals.
                            List<Geometry> selectedGeometries = getGeometriesFromMultiPath((MultiPath) graphicsLayerInactive.getGraphic(grapId).getGeometry());
                            for(WorkflowRequest workflowRequest : listWorkflowRequestInactive){
                                if(geometriaPertenceAOutraWorkflowRequestInactive){
                                    break;
                                }
                                for(WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries())
                                {
                                    if(geometriaPertenceAOutraWorkflowRequestInactive){
                                        break;
                                    }
                                    for(Geometry geometry : workflowRequestGeometry.getGeometryList()){
                                        if(selectedGeometries.contains(geometry)){
                                            geometriaPertenceAOutraWorkflowRequestInactive = true;
                                            // Records which inactive request supplied the
                                            // geometry.
                                            currentWorkflowRequestInactivePosition = listWorkflowRequestInactive.indexOf(workflowRequest);
                                            currentWorkflowRequest.setAtivo("N");
                                            currentWorkflowRequest.setHasSelectedFeature(true);
                                            if(currentWorkflowRequestGeometry.getGeoPoints() != null){
                                                currentWorkflowRequest.setSavedPoints((ArrayList)currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }
                                            currentWorkflowRequest.setAttributeFragment(workflowRequest.getAttributeFragment());
                                            if(workflowRequest.getSavedGeometry() != null){
                                                currentWorkflowRequest.setSavedGeometry(workflowRequest.getSavedGeometry().copy());
                                            }
                                            currentWorkflowRequestGeometry.setSpatialUpdate(workflowRequest.hasSpatialUpdate());
                                            // Cloned lists mean that adding or removing parts
                                            // later does not change the inactive request's own
                                            // lists. The geometries inside are still shared.
                                            currentWorkflowRequestGeometry.setGeometryList((ArrayList)workflowRequestGeometry.getGeometryList().clone());
                                            currentWorkflowRequestGeometry.setGeometryOrigin((ArrayList)workflowRequestGeometry.getGeometryOrigin().clone());
                                            currentWorkflowRequestGeometry.setPercentGeometrySize(workflowRequestGeometry.getPercentGeometrySize());
                                            // When an edition code exists or attributes were
                                            // saved, the attributes are rebuilt from the form.
                                            // Each field gets its first answer, and fields with no
                                            // answers are left out.
                                            if(workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()){
                                                currentWorkflowRequestGeometry.setAttributes(new HashMap<String, Object>());
                                                List<WorkflowFormData> listFormData = workflowRequest.getAttributeFragment().getListFormData();
                                                for(WorkflowFormData wfd : listFormData)
                                                {
                                                    if(wfd.getListaResposta() != null && wfd.getListaResposta().size() != 0){
                                                        currentWorkflowRequestGeometry.getAttributes().put(wfd.getField(), wfd.getListaResposta().get(0).getResposta());
                                                    }
                                                }
                                            }else{
                                                currentWorkflowRequestGeometry.setAttributes(workflowRequestGeometry.getAttributes());
                                            }
                                            if(currentWorkflowRequestGeometry.getGeoPoints() != null){
                                                cachedPoints.add((ArrayList)currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }

                                            currentPosition = 0;
                                            // The touch point is passed on, so the drawing can
                                            // focus on the part that was tapped.
                                            drawGeometryInactive(currentWorkflowRequestGeometry.getGeometryList(), touchedPoint, drawVertex);
                                            // This break only leaves the innermost loop. The flag
                                            // stops the two outer loops.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Splits a multipath into one geometry per path. Each part is a Polygon when geometryType is
     * POLYGON and a Polyline otherwise.
     */
    private ArrayList<Geometry> getGeometriesFromMultiPath(MultiPath multiPath) {
        ArrayList<Geometry> geometries = new ArrayList<>();

        for (int pathIdx = 0; pathIdx < multiPath.getPathCount(); pathIdx++) {
            int ini = multiPath.getPathStart(pathIdx);
            int fim = multiPath.getPathEnd(pathIdx);

            MultiPath geometry;
            if (geometryType == WorkflowGeometryType.POLYGON)
                geometry = new Polygon();
            else
                geometry = new Polyline();

            geometry.startPath(multiPath.getPoint(ini));
            // getPathEnd is one past the path's last point, so this copies points ini+1 to fim-1.
            for (int i = ini + 1; i < fim; i++)
                geometry.lineTo(multiPath.getPoint(i));

            // The new geometry has a single path, so index 0 is its only path. Closing it here
            // matches how selectToMerge rebuilds parts, so the list contains checks compare like
            // with like.
            if (!geometry.isClosedPath(0))
                geometry.closeAllPaths();

            geometries.add(geometry);
        }

        return geometries;
    }

    /**
     * Toggles the touched area in or out of the current request's merge list. Nothing happens when
     * the touch hits a geometry the current request already owns.
     */
    private void selectToMerge(float x, float y) {
        //verify if some request geometry was touched
        Point mapPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(mapPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        //verify if this Talhao is still free
        boolean talhaoJaFoiSelecionado = false;
        for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (talhaoJaFoiSelecionado)
                break;
            for (Geometry geo : wig.getGeometryList()) {
                if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                    talhaoJaFoiSelecionado = true;
                    break;
                }
            }
        }

        if (!talhaoJaFoiSelecionado) {
            //Select Feature in EDT
            long edtGrapId = 0L;
            if (workflowLayer != null) {
                // When several features overlap the touch, only the first ID is used. An ID of 0
                // counts as no hit.
                final long[] graphicIDs = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
                if (graphicIDs.length > 0)
                    edtGrapId = graphicIDs[0];

                // Once a feature is found the method returns here, so the inactive graphics layer
                // is only searched when the feature layer had no hit.
                if (workflowLayer != null && edtGrapId > 0) {
                    Feature edtFeature = workflowLayer.getFeature(edtGrapId);
                    Polygon polygon = (Polygon) edtFeature.getGeometry();

                    //verify if this Talhao is still free
                    boolean canSelect = true;
                    // A feature already covered by any request's geometry, at the touch point,
                    // cannot be merged.
                    for (WorkflowRequest wip : listWorkflowRequest) {
                        if (!canSelect)
                            break;

                        for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                            if (canSelect) {
                                for (Geometry geo : wig.getGeometryList()) {
                                    if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                                        canSelect = false;
                                        break;
                                    }
                                }
                            } else
                                break;
                        }
                    }

                    if (canSelect) {
                        //Separa em poligonos individuais e alterna cada um na lista de geometrias do merge
                        for (int pathIdx = 0; pathIdx < polygon.getPathCount(); pathIdx++) {
                            int ini = polygon.getPathStart(pathIdx);
                            int fim = polygon.getPathEnd(pathIdx);

                            MultiPath multiPath = new Polygon();

                            multiPath.startPath(polygon.getPoint(ini));
                            for (int i = ini + 1; i < fim; i++)
                                multiPath.lineTo(polygon.getPoint(i));

                            if (!multiPath.isClosedPath(0))
                                multiPath.closeAllPaths();

                            // Each part is toggled. One already in the merge list is removed along
                            // with its key. A new part is added only if the current geometry does
                            // not already own it.
                            if (currentWorkflowRequest.getMergeGeometries().contains(multiPath)) {
                                currentWorkflowRequest.getMergeGeometries().remove(multiPath);
                                removeChave(edtFeature);
                            } else if (!currentWorkflowRequestGeometry.getGeometryList().contains(multiPath)) {
                                currentWorkflowRequest.getMergeGeometries().add(multiPath);
                                addChave(edtFeature);
                            }
                        }

                        //Desenhar todas as geometrias que serão utilizadas no merge.
                        graphicsLayerCurrentEdit.removeAll();
                        graphicsLayerExtra.removeAll();

                        // The current edit layer is rebuilt from the whole merge list, so it
                        // always shows exactly what will be merged.
                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic graphic = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.addGraphic(graphic);
                        }

                        printOtherGeometries();
                    }

                    return;
                } else if (graphicsLayerInactive != null) {
                    //verifica se alguma geometria já foi selecionada para o merge.

                    int grapId = 0;
                    final int[] inactiveGraphicIDs = graphicsLayerInactive.getGraphicIDs(x, y, TOUCH_BUFFER);
                    if (inactiveGraphicIDs.length > 0)
                        grapId = inactiveGraphicIDs[0];

                    if (grapId > 0) {
                        Graphic graphic = graphicsLayerInactive.getGraphic(grapId);
                        List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) graphic.getGeometry());

                        for (Geometry geometry : geometryList) {
                            if (currentWorkflowRequest.getMergeGeometries().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().remove(geometry);
                                // ORIGIN holds the list of key strings carried by an inactive
                                // graphic. Graphics without it change the merge list but not the
                                // origin keys.
                                if (graphic.getAttributeValue("ORIGIN") != null) {
                                    removeChave((ArrayList<String>) graphic.getAttributeValue("ORIGIN"));
                                }
                            } else if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().add(geometry);
                                if (graphic.getAttributeValue("ORIGIN") != null) {
                                    addChave((ArrayList<String>) graphic.getAttributeValue("ORIGIN"));
                                }
                            }
                        }

                        //Desenhar todas as geometrias que serão utilizadas no merge.
                        graphicsLayerCurrentEdit.removeAll();
                        graphicsLayerExtra.removeAll();

                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic g = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.addGraphic(g);
                        }

                        printOtherGeometries();
                    }
                }
            }
        }
    }

    /**
     * Returns the main field's value as a one-item list. The list is empty when no main field is
     * set or the feature has no value for it.
     */
    private ArrayList<String> getChave(Feature edtFeature) {
        ArrayList<String> origin = new ArrayList<>();

        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null)
                origin.add(String.valueOf(obj));
        }

        return origin;
    }

    private void addChave(Feature edtFeature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null) {
                // Keys are kept unique, so the single remove in removeChave is enough to drop a
                // key.
                if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(String.valueOf(obj)))
                    currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(obj));
            }
        }
    }

    private void addChave(List<String> origins) {
        for (String origin : origins)
            if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(origin))
                currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(origin));
    }

    private void removeChave(Feature edtFeature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object obj = edtFeature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (obj != null)
                currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(obj));
        }
    }

    private void removeChave(List<String> origins) {
        for (String origin : origins)
            currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(origin));
    }

    /*
     * Selects the request geometry under the touched point and makes it the current one.
     */
    private void selectItemFromMap(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));
        boolean selectItem = false;

        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (selectItem)
                break;

            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag on, the first geometry of each request cannot be
                // picked by touch.
                if (hasFlagAffectedArea()) {
                    if (workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0)
                        continue;
                }

                if (selectItem)
                    break;
                else {
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                            currentWorkflowRequest = workflowRequest;
                            currentWorkflowRequestPosition = listWorkflowRequest.indexOf(workflowRequest);
                            currentWorkflowRequestGeometry = workflowRequestGeometry;
                            // The current geometry is a copy, so vertex edits do not change the
                            // stored geometry in the list.
                            currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
                            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (geometryType == WorkflowGeometryType.POINT) {
                                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) geo.copy());
                            } else {
                                // Under the affected-area flag the geometry becomes current but
                                // its vertices are not loaded for editing.
                                if (!hasFlagAffectedArea())
                                    selectEditableGeometry(geo.copy());
                            }
                            selectItem = true;
                            break;
                        }
                    }
                }
            }
        }

        // Only the first geometry hit is selected. After that the item path is refreshed and the
        // active tool is cleared.
        if (selectItem) {
            changeSelectedItemPath();
            deselectTool();
        }
    }

    private void selectCopiedFeatureToGetProperties(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        // Resetting first means a tap that hits no feature leaves nothing to copy. If several
        // features are hit, the last one's attributes are kept.
        currentWorkflowRequest.setAttributesToCopy(null);
        for (Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
            if (GeometryEngine.intersects(feature.getGeometry(), bufferedTouchedPolygon, mapView.getSpatialReference())) {
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());

                graphicsLayerCurrentEdit.addGraphic(new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol()));
            } else {
                graphicsLayerExtra.addGraphic(new Graphic(feature.getGeometry(), getExtraSymbol()));
            }
        }
        // The current geometry's outline is added last so it draws over the selected features.
        graphicsLayerCurrentEdit.addGraphic(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));
    }

    private void selectMergedFeatureToGetProperties(float x, float y) {
        Point touchedPoint = mapView.toMapPoint(x, y);
        Polygon bufferedTouchedPolygon = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                TOUCH_BUFFER, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

        boolean intersected = false;

        MultiPath multiPath;
        for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
            if (GeometryEngine.intersects(geo, bufferedTouchedPolygon, mapView.getSpatialReference())) {
                intersected = true;
                // The list geometry itself is made current, not a copy, so the equals test below
                // picks it out as the selected one.
                currentWorkflowRequestGeometry.setCurrentGeometry(geo);
                multiPath = (MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry();
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // Vertices of all paths are loaded into one GeoPoint.
                for (int i = 0; i < multiPath.getPointCount(); i++) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(multiPath.getPoint(i));
                }
                break;
            }
        }

        if (intersected) {
            graphicsLayerExtra.removeAll();
            graphicsLayerCurrentEdit.removeAll();

            final long[] edtGraphicIDs = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);
            // If no feature lies under the touch, the attributes set earlier are kept.
            if (edtGraphicIDs.length > 0) {
                currentWorkflowRequestGeometry.setAttributes(workflowLayer.getFeature(edtGraphicIDs[0]).getAttributes());
            }

            for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
                if (geo.equals(currentWorkflowRequestGeometry.getCurrentGeometry()))
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(geo, editTheme.getToolSelectedSymbol()));
                else
                    graphicsLayerExtra.addGraphic(new Graphic(geo, getExtraSymbol()));
            }
        }
    }

    private void clearSelectionToGetProperties() {
        graphicsLayerExtra.removeAll();
        graphicsLayerCurrentEdit.removeAll();

        // Clearing leaves one empty GeoPoint, so code that reads index 0 still finds an entry.
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        for (Geometry geo : currentWorkflowRequestGeometry.getGeometryList()) {
            graphicsLayerExtra.addGraphic(new Graphic(geo, getExtraSymbol()));
        }
    }

    private void drawGeometryInactive(List<Geometry> selectedGeometries, Point touchedPoint, boolean drawVertex) {
        boolean found = false;
        List<Graphic> extraGraphics;
        double j = 1;

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        // Grows the touch buffer until some geometry is hit
        while (!found) {
            extraGraphics = new ArrayList<>();
            Polygon bufferedTouchPoint = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(),
                    TOUCH_BUFFER * j, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

            // Every geometry hit in the same pass resets the geo points and becomes current, so
            // the last hit in list order wins.
            for (Geometry geometry : selectedGeometries) {
                if (GeometryEngine.intersects(geometry, bufferedTouchPoint, mapView.getSpatialReference())) {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    // Only the first path's points are loaded, taken from index 0.
                    for (int i = 0; i < ((MultiPath) geometry).getPathSize(0); i++)
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(((MultiPath) geometry).getPoint(i));

                    found = true;

                    drawLine(false);
                    currentWorkflowRequestGeometry.setCurrentGeometry(geometry);

                    if (drawVertex && this.selectedTool != ToolEnum.SPLIT) {
                        drawVertex();
                    }
                } else {
                    Graphic graphic = new Graphic(geometry, geometryOperation == WorkflowGeometryOperation.SELECT
                            ? getSelectedSymbol() : getExtraSymbol());

                    extraGraphics.add(graphic);
                }
            }

            // Graphics collected on a pass that missed are dropped. Only the misses from the final
            // pass are drawn.
            if (found) {
                for (Graphic graphic : extraGraphics)
                    graphicsLayerExtra.addGraphic(graphic);
            } else
                j += 0.1;
        }

        printGeometries();
    }

    public void addGPSPoint(ToolEnum tool, boolean zoomToPoint) {
        // The location display must be running before getPoint can return the device position.
        if (!mapView.getLocationDisplayManager().isStarted())
            mapView.getLocationDisplayManager().start();

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point newPoint = mapView.getLocationDisplayManager().getPoint();
            if (zoomToPoint)
                zoomToPoint(newPoint);

            Geometry bufferedNewPoint;

            // With a zero buffer the duplicate test needs the new point to intersect the last
            // point exactly. With gpsBuffer 2, any fix within 2 m of the last collected point is
            // ignored.
            if(gpsBuffer == 0)
                bufferedNewPoint = newPoint;
            else
                bufferedNewPoint = GeometryEngine.buffer(newPoint, mapView.getSpatialReference(), gpsBuffer, com.esri.core.geometry.Unit.create(LinearUnit.Code.METER));

            // The duplicate test only checks the last point of the selected GeoPoint, so returning
            // to an earlier vertex is still collected.
            if (tool == ToolEnum.EDIT_VERTEX || tool == ToolEnum.AUTO_COLLECT) {
                //Verifica se o último vértice coletado não é igual ao ponto atual
                boolean duplicatePoint = (currentWorkflowRequestGeometry.getGeoPoints() != null
                        && currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;

                if (!duplicatePoint) {
                    if (geometryType == WorkflowGeometryType.POINT)
                        currentWorkflowRequestGeometry.getGeoPoints().clear();

                    // On an empty cache the state before this point is stored first, so the first
                    // collected point has a snapshot to go back to. add(index, ...) needs
                    // currentPosition to be at most the cache size.
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }

                    currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(newPoint);
                    currentPosition++;
                    // ArrayList.clone copies only the list, so each snapshot shares its GeoPoint
                    // objects with the live list. Points added later to an existing GeoPoint also
                    // show up in earlier snapshots.
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                }
            } else if (tool == ToolEnum.SPLIT_AUTO_COLLECT) {
                //Verifica se o ponto já não está no último ponto split coletado
                boolean duplicatePoint = (currentWorkflowRequest.getSplitPoints() != null
                        && currentWorkflowRequest.getSplitPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequest.getSplitPoints().get(currentWorkflowRequest.getSplitPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;
                if (!duplicatePoint) {
                    // These tools take screen positions, so the GPS map point is converted back to
                    // screen coordinates.
                    Point screenPoint = mapView.toScreenPoint(newPoint);

                    insertSplitPoint((float) screenPoint.getX(), (float) screenPoint.getY());
                }
            } else if (tool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT || tool == ToolEnum.INTERSECT_AUTO_COLLECT) {
                //Verifica se o ponto já não está no último drawPoint coletado
                boolean duplicatePoint = (currentWorkflowRequest.getDrawPoints() != null
                        && currentWorkflowRequest.getDrawPoints().size() > 0
                        && GeometryEngine.intersects((Geometry) currentWorkflowRequest.getDrawPoints().get(currentWorkflowRequest.getDrawPoints().size() - 1), bufferedNewPoint, mapView.getSpatialReference())) ? true : false;
                if (!duplicatePoint) {
                    Point screenPoint = mapView.toScreenPoint(newPoint);

                    if (tool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT)
                        drawToSelectFeatures((float) screenPoint.getX(), (float) screenPoint.getY(), false);
                    else
                        drawToIntersectFeatures((float) screenPoint.getX(), (float) screenPoint.getY(), false);
                }
            }
        } else
            gps.showSettingsAlert();
    }

    public void addGPSPointInSelectionTool() {
        // The location display is started if needed, because the point read below comes from it.
        if (!mapView.getLocationDisplayManager().isStarted()) {
            mapView.getLocationDisplayManager().start();
        }


        GPSUtils gps = new GPSUtils(getContext());
        // check if GPS enabled
        if (gps.canGetLocation()) {
            Point ptMap = mapView.getLocationDisplayManager().getPoint();

            //Al abrir la herramienta agrego el primer punto a cache para recuperarlo luego (No guarda en DB)
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() == 0) {
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            }

            currentWorkflowRequest.getDrawPoints().add(ptMap);
            currentWorkflowRequest.incCurrentDrawPosition();
            // Each added point advances the draw position and caches a clone of the whole list at
            // that position. Cloning keeps each snapshot unchanged when later points are added.
            currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            // The draw layer is cleared and fully redrawn, line first and then vertices, so
            // vertices appear above the line.
            graphicsLayerDrawTool.removeAll();
            drawSelectionToolLine();
            drawSelectionToolVertex();

            setUpOptions();

        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }

    }

    /**
     * Dibuja la linea con los puntos cargados
     */
    private void drawLine(boolean saveGeometry) {
        Graphic gResult = null;

        // GeoPoint 0 is the outer ring or the line; any further GeoPoints are holes. At least one
        // GeoPoint must exist. With a single vertex, only the POINT branch below can save
        // anything.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {

            if (geometryType == WorkflowGeometryType.POLYGON) {
                Polygon geometry = new Polygon();
                geometry.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    geometry.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }
                geometry.closePathWithLine();
                // A negative signed area means the outer ring was drawn the other way round.
                // Reversing it gives the outer ring a positive area whatever order the user tapped
                // in. Holes are added as drawn.
                if (geometry.calculateArea2D() < 0) {
                    geometry.reverseAllPaths();
                }

                if (currentWorkflowRequestGeometry.getGeoPoints().size() > 1) {
                    for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
                        Polygon hole = new Polygon();

                        hole.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(0));
                        for (int j = 1; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                            hole.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j));

                        }
                        hole.closePathWithLine();
                        geometry.add(hole, false);
                    }
                }

                gResult = new Graphic(geometry, getSelectedSymbol());
                graphicsLayerCurrentEdit.addGraphic(gResult);
            } else if (geometryType == WorkflowGeometryType.LINE) {
                Polyline geometry = new Polyline();

                geometry.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    geometry.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                gResult = new Graphic(geometry, getSelectedSymbol().getOutline());
                graphicsLayerCurrentEdit.addGraphic(gResult);
            }

            if (saveGeometry) {
                //Quito geometria existente
                int currentPos = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());

                currentWorkflowRequestGeometry.setCurrentGeometry(gResult.getGeometry().copy());

                // If the previous geometry was found, it is replaced in place so the list keeps
                // its order. If the index is -1, the new geometry is appended instead. Copies are
                // stored so list entries never share an instance with the drawn graphic.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentPos != -1) {
                    currentWorkflowRequestGeometry.getGeometryList().set(currentPos, gResult.getGeometry().copy());
                } else {
                    currentWorkflowRequestGeometry.getGeometryList().add(gResult.getGeometry().copy());
                }

                // Writes a clone back into the request, so later edits to the working object do
                // not alter the stored one. currentWorkflowRequestGeometryPosition must be a valid
                // index here; at its initial -1, List.set throws IndexOutOfBoundsException.
                currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            }
        } else if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0 && saveGeometry) {
            //Quito geometria existente
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
        } else if (geometryType == WorkflowGeometryType.POINT && saveGeometry && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1) {

            Graphic g = new Graphic(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0), getLastVertexSymbol());

            int currentPos = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(g.getGeometry().copy());

            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentPos != -1) {
                currentWorkflowRequestGeometry.getGeometryList().set(currentPos, g.getGeometry().copy());
            } else {
                currentWorkflowRequestGeometry.getGeometryList().add(g.getGeometry().copy());
            }

            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

        }
    }

    /**
     * Dibuja la linea de corte
     */
    private void drawSplitLine() {
        if (currentWorkflowRequest.getSplitPoints().size() > 1) {
            Polyline geometry = new Polyline();
            geometry.startPath(currentWorkflowRequest.getSplitPoints().get(0));

            for (int i = 1; i < currentWorkflowRequest.getSplitPoints().size(); i++) {
                geometry.lineTo(currentWorkflowRequest.getSplitPoints().get(i));
            }

            Graphic g = new Graphic(geometry, new SimpleLineSymbol(LINE_SPLIT_COLOR, 2));

            graphicsLayerSplit.addGraphic(g);
        }

    }

    /**
     * Dibuja los vertices
     */
    private void drawVertex() {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(-1, false);
        }

        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                Point point = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);

                // Only the last vertex of the first GeoPoint gets the last-vertex symbol. Holes
                // never do.
                if (i == 0 && j == currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() - 1)
                {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(point, getLastVertexSymbol()));
                } else {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(point, getVertexSymbol()));
                }
            }
        }

        updateArea(true);

    }

    /**
     * Dibuja la geometria guardada
     */
    private void drawHistGeometry(Geometry savedGeometry) {
        if (savedGeometry != null) {
            if (graphicsLayerCurrentEditHist == null) {
                graphicsLayerCurrentEditHist = new GraphicsLayer();
                graphicsLayerCurrentEditHist.setName("CURRENT_HIST");

                // The history layer is inserted at the current-edit layer's index, which shifts
                // that layer up one place. If no layer name matches, it goes in at index 0.
                int pos = 0;
                for (int i = 0; i < mapView.getLayers().length; i++) {

                    Layer l = mapView.getLayer(i);

                    if (graphicsLayerCurrentEdit.getName().equals(l.getName())) {
                        pos = i;
                        break;
                    }
                }

                mapView.addLayer(graphicsLayerCurrentEditHist, pos);
            } else {
                graphicsLayerCurrentEditHist.removeAll();
            }

            Graphic g = new Graphic(savedGeometry, getHistSymbol());
            graphicsLayerCurrentEditHist.addGraphic(g);

        }

    }

    private void drawMidPoints(int selected, boolean isMidSelected) {
        // Midpoints are rebuilt from scratch on every draw, so they always follow the current
        // vertices.
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());

        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            if (currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size() > 1) {
                currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint(i));
                for (int j = 1; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                    Point p1 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j - 1);
                    Point p2 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);

                    // Each midpoint is the plain average of its two neighbours, e.g. (0,0) and
                    // (4,2) give (2,1).
                    currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints().add(
                            new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));

                }

                // For a polygon, the closing midpoint between the last and the first vertex goes
                // last. A ring of 3 vertices therefore gets 3 midpoints, and the third one lies on
                // the closing edge.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    // And then the one to close the area, always at the last position
                    Point p1 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(0);
                    Point p2 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size() - 1);

                    currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints().add(
                            new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));
                }

                // The midpoint position restarts at 0 for every ring and is compared against the
                // same selected index.
                int pos = 0;
                for (Point p : currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints()) {
                    if (isMidSelected && selected == pos) {
                        graphicsLayerCurrentEdit.addGraphic(new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 15, SimpleMarkerSymbol.STYLE.CIRCLE)));
                    } else {
                        graphicsLayerCurrentEdit.addGraphic(new Graphic(p, new SimpleMarkerSymbol(getMiddleVertexSymbol().getColor(), 15, SimpleMarkerSymbol.STYLE.CIRCLE)));
                    }
                    pos++;
                }
            }
        }

    }


    private void drawSplitVertex() {

        for (Point point : currentWorkflowRequest.getSplitPoints()) {
            Graphic g;

            if (currentWorkflowRequest.getSplitPoints().indexOf(point) == currentWorkflowRequest.getSplitPoints().size() - 1) {
                g = new Graphic(point, new SimpleMarkerSymbol(LAST_VERTEX_SPLIT_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            } else {
                g = new Graphic(point, new SimpleMarkerSymbol(LINE_SPLIT_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            }

            graphicsLayerSplit.addGraphic(g);

        }

    }

    private void drawSelectionToolLine() {
        if (currentWorkflowRequest.getDrawPoints().size() > 1) {
            MultiPath geometry;

            // Two points are shown as a segment, three or more as a filled polygon. The geometry
            // drawn last is kept as the request's draw geometry.
            if (currentWorkflowRequest.getDrawPoints().size() == 2) {
                geometry = new Polyline();
            } else {
                geometry = new Polygon();
            }

            geometry.startPath(currentWorkflowRequest.getDrawPoints().get(0));
            for (int i = 1; i < currentWorkflowRequest.getDrawPoints().size(); i++) {
                geometry.lineTo(currentWorkflowRequest.getDrawPoints().get(i));
            }

            Graphic g = new Graphic(geometry, currentWorkflowRequest.getDrawPoints().size() == 2 ? getSelectedSymbol().getOutline() : getSelectedSymbol());

            currentWorkflowRequest.setDrawGeometry(g.getGeometry());

            graphicsLayerDrawTool.addGraphic(g);

        }
    }

    private void drawSelectionToolVertex() {

        int idx = 0;
        for (Point p : currentWorkflowRequest.getDrawPoints()) {
            if (idx == currentWorkflowRequest.getDrawPoints().size() - 1) {
                graphicsLayerDrawTool.addGraphic(new Graphic(p, getLastVertexSymbol()));
            } else {
                graphicsLayerDrawTool.addGraphic(new Graphic(p, getVertexSymbol()));
            }
            idx++;
        }
    }


    private void drawSelectToDrawVertexAndMarkSelected(int selected) {
        int posCounter = 0;

        Graphic gSelected = null;

        for (Point p : currentWorkflowRequest.getDrawPoints()) {
            if (posCounter == selected) {
                gSelected = new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            } else {
                Graphic g = new Graphic(p, getVertexSymbol());
                graphicsLayerDrawTool.addGraphic(g);
            }

            posCounter++;
        }

        // The selected vertex is added after all the others so it is drawn on top of them.
        if (gSelected != null) {
            graphicsLayerDrawTool.addGraphic(gSelected);
        }
    }

    private void drawVertexAndMarkSelected(int selected, boolean isMidSelected) {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(selected, isMidSelected);
        }

        Graphic gSelected = null;

        for (int geoPointIndex = 0; geoPointIndex < currentWorkflowRequestGeometry.getGeoPoints().size(); geoPointIndex++) {

            int posCounter = 0;

            for (Point p : currentWorkflowRequestGeometry.getGeoPoints().get(geoPointIndex).getPoints()) {
                // A vertex is highlighted only in the selected ring, and only when the selection
                // is a real vertex rather than a midpoint.
                if (geoPointIndex == currentWorkflowRequest.getSelectedGeoPointIndex() && !isMidSelected && posCounter == selected) {
                    gSelected = new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                } else {
                    Graphic g = new Graphic(p, getVertexSymbol());
                    graphicsLayerCurrentEdit.addGraphic(g);
                }

                posCounter++;
            }


        }

        if (gSelected != null) {
            graphicsLayerCurrentEdit.addGraphic(gSelected);
        }

    }


    private void clearSelection() {
        graphicsLayerCurrentEdit.removeAll();
    }

    /**
     * Chequea si una capa es visible en la escala actual del mapa
     *
     * @param layer Capa a evaluar
     * @return Si es visible o no.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        // A scale of 0 means no limit on that side. Scales are denominators, so the min scale is
        // the zoomed-out bound (map scale must not exceed it) and the max scale is the zoomed-in
        // bound (map scale must not fall below it).
        return (layer.getMinScale() == 0 || mapView.getScale() <= layer.getMinScale()) && (layer.getMaxScale() == 0 || mapView.getScale() >= layer.getMaxScale());
    }

    public void showWorkflowTools() {
        // This guard keeps the tools fragment from being added twice.
        if (!isWorkflowToolsVisible) {
            workflowTools = WorkflowTools.newInstance(geometryOperation, geometryType);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.setCustomAnimations(R.anim.slide_up_msg, 0);


            ft.add(R.id.parent_map, workflowTools);
            ft.commit();

            // The instance is handed over after the commit is queued. The commit itself runs
            // asynchronously.
            isWorkflowToolsVisible = true;
            workflowTools.setWorkflowToolInstance(this);
        }
    }

    public void hideWorkflowTools() {
        // The flag is cleared even when no fragment is present, so a later show call can add one.
        isWorkflowToolsVisible = false;
        if (workflowTools != null) {
            tvArea.setText("");

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            ft.remove(workflowTools);
            ft.commit();
            workflowTools = null;
        }
    }

    private void startGPSAuto(final ToolEnum tool) {
        try {

            disableView(ibAutoCollectPlay);
            enableView(ibAutoCollectPause);

            // Compass pan mode keeps the map following the device while points are collected.
            mapView.getLocationDisplayManager().setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);

            scheduleTimerGPS(tool);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.manageException("WorkflowTool", "startGPSAuto", ex);
        }
    }

    private void scheduleTimerGPS(final ToolEnum tool) {
        final Dialog dialog = showToolInProgressDialog(getString(R.string.workflow_tool_auto_collect),
                getString(R.string.workflow_tool_calibrating_gps),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_gps_point),
                null);
        dialog.show();

        if (!mapView.getLocationDisplayManager().isStarted()) {
            mapView.getLocationDisplayManager().start();
        }

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one. The delay is 5 s × 1000 = 5000 ms of GPS calibration before the first point.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // The first point is added with true and every later timer point with
                        // false.
                        addGPSPoint(tool, true);
                    }
                });

                // Timer tasks run on the timer's own thread, so each point is posted back to the
                // UI thread. intervalo is both the first delay and the period, in milliseconds. A
                // null value fails on unboxing, and a value of 0 or less is rejected by
                // Timer.schedule.
                timerGPSAuto = new Timer();
                timerGPSAuto.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                addGPSPoint(tool, false);
                            }
                        });
                    }
                }, intervalo, intervalo);
            }
        }, TIME_TO_WAIT_GPS_CALIBRATE * 1000);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mapView is set only when the host is a MapActivity. Otherwise it stays null.
        if (context instanceof MapActivity) {
            mapView = ((MapActivity) context).getCurrentMapView();

            ((MapActivity) context).initTool(this);
        }
    }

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
                this.currentWorkflowRequest.setSplitPoints(new ArrayList<Point>());
                this.currentWorkflowRequest.setCurrentSplitPosition(-1);
                this.currentWorkflowRequest.setCachedSplitPoints(new ArrayList<ArrayList<Point>>());
                showHideToolBox(true);
                break;
            case SELECT_BY_DRAWING:
                // Select-by-drawing and intersect share the graphicsLayerDrawTool field but give
                // the layer different names.
                this.graphicsLayerDrawTool = new GraphicsLayer();
                this.graphicsLayerDrawTool.setName("CURRENT_GISAGRI_DRAW_TO_SELECT");
                this.mapView.addLayer(graphicsLayerDrawTool);
                this.currentWorkflowRequest.setDrawPoints(new ArrayList<Point>());
                this.currentWorkflowRequest.setCurrentDrawPosition(-1);
                this.currentWorkflowRequest.setCachedDrawPoints(new ArrayList<ArrayList<Point>>());
                showHideToolBox(true);
                break;
            case INTERSECT:
                this.graphicsLayerDrawTool = new GraphicsLayer();
                this.graphicsLayerDrawTool.setName("CURRENT_GISAGRI_DRAW_TO_INTERSECT");
                this.mapView.addLayer(graphicsLayerDrawTool);
                this.currentWorkflowRequest.setDrawPoints(new ArrayList<Point>());
                this.currentWorkflowRequest.setCurrentDrawPosition(-1);
                this.currentWorkflowRequest.setCachedDrawPoints(new ArrayList<ArrayList<Point>>());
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

    /**
     * Função para detectar se o ponto tocado está próximo a um vértice de um GeoPoint
     *
     * @param x      Posição X tocada na tela
     * @param y      Posição Y tocada na tela
     * @param points Geopoint atual tocado
     * @param map    Instância do mapa atual
     * @return Posição do vértice mais próximo do geopoint
     */

    public int getSelectedGeoPointIndex(double x, double y, ArrayList<GeoPoint> points, MapView map) {

        if (points == null || points.size() == 0) {
            return -1;
        }

        // Get selected point
        for (int i = 0; i < points.size(); i++) {
            int pos = getSelectedPointIndex(x, y, points.get(i).getPoints(), map);
            if (pos > -1) {
                currentWorkflowRequest.setSelectedGeoPointIndex(i);
                return pos;
            }
        }
        return -1;
    }

    /**
     * Verifica se o ponto tocado está próximo a um vértice
     *
     * @param x      Posição X tocada na tela
     * @param y      Posição Y tocada na tela
     * @param points Geopoint selecionado atualmente
     * @param map    map
     * @return posição do vértice mais próximo do geopoint atual
     */
    public int getSelectedPointIndex(double x, double y, ArrayList<Point> points, MapView map) {

        if (points == null || points.size() == 0) {
            return -1;
        }

        int minVertexIndex = -1;
        // Starting from MAX_VALUE makes the first vertex the initial candidate. The strict
        // comparison keeps the earliest vertex on ties.
        double distSQ_Small = Double.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            Point p = map.toScreenPoint(points.get(i));
            double diffx = p.getX() - x;
            double diffy = p.getY() - y;
            double distSQ = diffx * diffx + diffy * diffy;
            if (distSQ < distSQ_Small) {
                minVertexIndex = i;
                distSQ_Small = distSQ;
            }
        }

        // Tolerance is a squared screen distance (40 px)
        boolean result = distSQ_Small < 1600;
        // The distance is measured in screen pixels, so the tolerance does not change with zoom.
        // Exactly 40 px, such as an offset of (24, 32) giving 1600, is rejected.
        if (!result) {
            minVertexIndex = -1;
        }
        return minVertexIndex;
    }


    @Override
    public void onSingleTap(float x, float y) {

        // selectedTool and geometryOperation must not be null, since switching on a null enum
        // throws NullPointerException. Combinations without a case, such as EDIT_VERTEX with
        // AREA_SELECT, do nothing.
        switch (selectedTool) {

            case NONE:

                switch (geometryOperation) {
                    case INSERT:
                        selectInsertedFeature(x, y);
                        break;
                    case SELECT:
                        selectFeature(x, y);
                        zoomToCurrentGeometry();
                        break;
                    case UPDATE:
                        selectToUpdateFeature(x, y, false);
                        zoomToCurrentGeometry();
                        break;
                    case UPDATE_INSERT:
                        selectToUpdateInsertFeature(x, y);
                        break;
                    case AREA_SELECT:
                        selectToUpdateFeature(x, y, false);
                        zoomToCurrentGeometry();
                        break;
                }
                break;
            case EDIT_VERTEX:

                switch (geometryOperation) {
                    case INSERT:
                        insertFeature(x, y);
                        break;
                    case SELECT:
                        selectFeature(x, y);
                        break;
                    case UPDATE:
                        updateFeature(x, y);
                        break;
                    case UPDATE_INSERT:
                        insertFeature(x, y);
                        break;
                }
                break;
            case SPLIT:
                insertSplitPoint(x, y);
                break;
            case SELECT_BY_DRAWING:
                drawToSelectFeatures(x, y, true);
                break;
            case INTERSECT:
                drawToIntersectFeatures(x, y, true);
                break;
            case COPY_GEOMETRY:
                selectToCopyGeometry(x, y);
                break;
            case MERGE:
                selectToMerge(x, y);
                break;
            case COPY_ATTRIBUTES:
                copyAttributes(x, y);
                break;
            case REGROUP:
                // REGROUP receives map coordinates, while the other tools receive screen
                // coordinates.
                workflowReagrupar.selectGeometry(mapView.toMapPoint(x, y));
                break;
            case SELECT_ITEM:
                selectItemFromMap(x, y);
                break;
            case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                selectMergedFeatureToGetProperties(x, y);
                break;
            case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
                selectCopiedFeatureToGetProperties(x, y);
                break;
        }

        // This runs after every tap, whichever tool handled it.
        updateButtonMultigeometryVisibility();
    }

    private void showMultigeometryDialog() {

        android.content.DialogInterface.OnClickListener confirmButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishCollectMultigeometry();
            }
        };

        // Cancelling just closes the dialog and keeps the multigeometry as it is.
        android.content.DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogUtils.showConfirmDialog(getContext()
                , getString(R.string.workflow_tool_multigeometry)
                , getString(R.string.workflow_tool_multigeometry_finish_collect)
                , getString(R.string.workflow_tool_multigeometry_finish_collect_label)
                , confirmButton
                , getString(R.string.label_ok)
                , cancelButton
                , R.drawable.ic_dialog_workflow_multigeometry);
    }

    private void finishCollectMultigeometry() {

        // The form data must be read before the request is removed from the list.
        List<WorkflowRequest> workflowRequestList = splitRequestGeometries(currentWorkflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());

        // The request is replaced by one new request per geometry, appended at the end of the
        // list. Requests after the old position move down by one.
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        listWorkflowRequest.addAll(workflowRequestList);

        // The last of the newly appended requests becomes current.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = (WorkflowRequest) listWorkflowRequest.get(currentWorkflowRequestPosition).clone();

        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.size() - 1;
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

        printGeometries();
        printOuterPaths();
        setItensBox();
    }

    private List<WorkflowRequest> splitRequestGeometries(WorkflowRequest currentWorkflowRequest, List<WorkflowFormData> listFormData) {

        List<WorkflowRequest> workflowRequestList = new ArrayList<>();

        // Each geometry entry becomes its own new request, marked active, pending and with unsaved
        // attributes.
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            WorkflowRequest workflowRequest = new WorkflowRequest();
            workflowRequest.setAtivo("S");
            workflowRequest.setHasSelectedFeature(true);
            workflowRequest.setIsNewRequest(true);
            workflowRequest.setSavedAttributes(false);
            workflowRequest.setPendingChanges(true);
            workflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());

            WorkflowRequestGeometry workflowRequestGeometry = (WorkflowRequestGeometry) wrg.clone();

            // Only the last entry of each geometryList is taken as the current geometry, so that
            // list must not be empty.
            Geometry geometry = wrg.getGeometryList().get(wrg.getGeometryList().size() - 1).copy();

            workflowRequestGeometry.setCdWorkflowGeometria(wrg.getCdWorkflowGeometria());

            if (wrg.getAttributes() != null)
                workflowRequestGeometry.setAttributes(wrg.getAttributes());
            else
                workflowRequestGeometry.setAttributes(new HashMap<String, Object>());

            workflowRequestGeometry.setSpatialUpdate(wrg.hasSpatialUpdate());
            workflowRequestGeometry.setGeometryOrigin(wrg.getGeometryOrigin());

            workflowRequestGeometry.setGeometryList(wrg.getGeometryList());

            workflowRequestGeometry.setGeometrySize(wrg.getGeometrySize());
            workflowRequestGeometry.setOriginalGeometrySize(wrg.getOriginalGeometrySize());
            workflowRequestGeometry.setPercentGeometrySize(wrg.getPercentGeometrySize());

            workflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());

            workflowRequestGeometry.setCurrentGeometry(geometry.copy());

            // Non-point geometries must be MultiPath, or the cast throws ClassCastException. The
            // vertices of all its parts go into the single GeoPoint, in order.
            if (geometryType == WorkflowGeometryType.POINT) {
                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) geometry.copy());
            } else {
                MultiPath currentGeometry = (MultiPath) geometry.copy();
                for (int i = 0; i < currentGeometry.getPointCount(); i++) {
                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(currentGeometry.getPoint(i));
                }
            }

            workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);

            // The flag is stored as the string "true" or "false", while the size below is stored
            // as a Double.
            workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE, Boolean.toString(getFlagSpatialUpdate()));

            // For LINE this sums geodesic length, and otherwise it sums area, over every geometry
            // in the list. For example, polygons of 1.5 and 2.0 area units store 3.5.
            double totalArea = 0;
            for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                if (geometryType == WorkflowGeometryType.LINE) {
                    totalArea += GeometryEngine.geodesicLength(geo, mapView.getSpatialReference(), getLinearUnit());
                } else {
                    totalArea += GeometryEngine.geodesicArea(geo, mapView.getSpatialReference(), getAreaUnit());
                }
            }

            workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE, totalArea);

            // The percentage is written only for AREA_SELECT and only when above zero, as a
            // string.
            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT)
                if (workflowRequestGeometry.getPercentGeometrySize() > 0)
                    workflowRequestGeometry.getAttributes().put(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE, String.valueOf(workflowRequestGeometry.getPercentGeometrySize()));

            workflowRequest.setAttributeFragment(
                    new DynamicFormFragment()
                            .setProcessDefinitionKey(workflowProcessDefinition.getId(), null)
                            .setWorkflowTool(this)
                            .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
            );

            // Form data is copied before refreshGISAttributes runs on the new request.
            copyListFormData(workflowRequest, listFormData);

            refreshGISAttributes(workflowRequest);

            workflowRequestList.add(workflowRequest);
        }

        return workflowRequestList;
    }

    private void updateButtonMultigeometryVisibility() {

        // The button is shown only with no tool active, more than one geometry, and no
        // affected-area flag.
        if (selectedTool == ToolEnum.NONE && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea())
            btnButtonMultigeometry.setVisibility(View.VISIBLE);
        else
            btnButtonMultigeometry.setVisibility(View.GONE);
    }

    private void selectToCopyGeometry(float x, float y) {

        llSelectLayer.setVisibility(View.GONE);

        currentWorkflowRequest.setCopyGeometries(new HashMap<>());
        currentWorkflowRequest.setLayersToCopy(new HashMap<>());

        graphicsLayerCurrentEdit.removeAll();

        List<FeatureLayer> visibleLayers = new ArrayList<>();

        for (Layer layer : mapView.getLayers()) {
            // A layer counts only if it is visible, drawn at the current scale, and has a feature
            // under the touch.
            if (layer instanceof FeatureLayer && layer.isVisible() && checkLayerVisibleAtActualScale(layer) && ((FeatureLayer) layer).getFeatureIDs(x, y, TOUCH_BUFFER).length > 0) {
                visibleLayers.add((FeatureLayer) layer);
            }
        }

        // With exactly one candidate layer it is selected directly and no layer chooser is shown.
        // With none, the copy maps stay empty and nothing is drawn.
        if (visibleLayers.size() == 1) {
            currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);

            long[] features = visibleLayers.get(0).getFeatureIDs(x, y, TOUCH_BUFFER);

            // Only the first feature ID is used. The geometry must be a MultiPath or the cast
            // throws.
            List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) visibleLayers.get(0).getFeature(features[0]).getGeometry());

            currentWorkflowRequest.getCopyGeometries().put(0, geometryList);
            currentWorkflowRequest.getLayersToCopy().put(0, visibleLayers.get(0).getName());


            for (Geometry geometry : geometryList) {
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
            }
        } else if (visibleLayers.size() >= 1) {
            currentWorkflowRequest.setVisibleIntersectedLayers(visibleLayers.size());
            currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);

            double selectScale = 0;
            for (int i = 0; i < visibleLayers.size(); i++) {

                long[] features = visibleLayers.get(i).getFeatureIDs(x, y, TOUCH_BUFFER);

                List<Geometry> geometryList = getGeometriesFromMultiPath((MultiPath) visibleLayers.get(i).getFeature(features[0]).getGeometry());

                // Map keys are indices into visibleLayers, which follows the map's layer order.
                currentWorkflowRequest.getCopyGeometries().put(i, geometryList);
                currentWorkflowRequest.getLayersToCopy().put(i, visibleLayers.get(i).getName());

                // Define selected layer as min scale
                if (visibleLayers.get(i).getMinScale() > selectScale) {
                    selectScale = visibleLayers.get(i).getMinScale();
                    currentWorkflowRequest.setSelectedLayerToCopyGeometries(i);
                }
            }

            List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

            tvSelectLayerTitle.setText(visibleLayers.get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()).getName());
            for (Geometry geometry : geometryList) {
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
            }

            llSelectLayer.setVisibility(View.VISIBLE);
        }
    }

    private void copyAttributes(float x, float y) {

        if (workflowLayer == null)
            return;

        Point touchedPoint = mapView.toMapPoint(x, y);

        // Build search area
        Polygon bufferedTouchedPoint = GeometryEngine.buffer(touchedPoint, mapView.getSpatialReference(), TOUCH_BUFFER, Unit.create(LinearUnit.Code.METER));

        long selectionLayerId = 0;

        // Check if the workflow layer has a feature at the touched point
        long[] features = workflowLayer.getFeatureIDs(x, y, TOUCH_BUFFER);

        if (features.length > 0) {
            selectionLayerId = features[0];
        }

        // A feature ID of 0 is treated the same as no feature. Only the first ID under the touch
        // is used.
        if (selectionLayerId > 0) {
            // Selected feature on the saved layer
            graphicsLayerCurrentEdit.removeAll();
            Feature edtFeature = workflowLayer.getFeature(selectionLayerId);

            currentWorkflowRequest.setAttributesToCopy(edtFeature.getAttributes());

            graphicsLayerCurrentEdit.addGraphic(new Graphic(edtFeature.getGeometry(), editTheme.getToolSelectedSymbol()));

        } else {

            // Check other requests graphics
            ArrayList<WorkflowRequest> list = new ArrayList<>();
            list.addAll(listWorkflowRequest);
            list.addAll(listWorkflowRequestInactive);

            // Active requests are searched before inactive ones, and the loop never stops early.
            // Each match clears the layer and overwrites the attributes, so the last intersecting
            // geometry wins.
            for (WorkflowRequest workflowRequest : list) {
                for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {

                    for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {

                        if (GeometryEngine.intersects(geometry, bufferedTouchedPoint, mapView.getSpatialReference())) {
                            graphicsLayerCurrentEdit.removeAll();

                            // Saved or already edited requests take their attributes from the form
                            DynamicFormFragment frag = workflowRequest.getAttributeFragment();

                            // Edited or saved requests copy the first answer of each form field,
                            // and set copiedFromForm, which is never reset to false here. Other
                            // requests copy their geometry attributes only when non-empty.
                            // Otherwise the previous attributesToCopy is kept.
                            if (workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()) {

                                currentWorkflowRequest.setAttributesToCopy(new HashMap<String, Object>());
                                currentWorkflowRequest.setCopiedFromForm(true);

                                for (WorkflowFormData formData : frag.getListFormData()) {
                                    if (formData.getField() != null) {
                                        if (formData.getListaResposta() != null && formData.getListaResposta().size() > 0)
                                            currentWorkflowRequest.getAttributesToCopy().put(formData.getField(), formData.getListaResposta().get(0).getResposta());
                                    }
                                }

                            } else {
                                if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().size() > 0)
                                    currentWorkflowRequest.setAttributesToCopy(workflowRequestGeometry.getAttributes());
                            }

                            graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
                        }
                    }
                }
            }
        }
    }

    private void insertSplitPoint(float x, float y) {

        if (currentWorkflowRequest.hasSelectedFeature()) {

            graphicsLayerSplit.removeAll();

            Point touchedPoint = mapView.toMapPoint(x, y);

            // On the first split tap, the cache is seeded with a snapshot of the existing split
            // points at position 0. This keeps the state before any new point as the first cache
            // entry.
            if (currentWorkflowRequest.getCachedSplitPoints() == null || currentWorkflowRequest.getCachedSplitPoints().size() == 0) {

                currentWorkflowRequest.setCurrentSplitPosition(0);

                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<ArrayList<Point>>());

                if (currentWorkflowRequest.getSplitPoints() == null) {
                    currentWorkflowRequest.setSplitPoints(new ArrayList<Point>());
                }

                currentWorkflowRequest.getCachedSplitPoints().add((ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());
            }

            currentWorkflowRequest.getSplitPoints().add(touchedPoint);

            currentWorkflowRequest.incCurrentSplitPosition();

            // The snapshot is inserted at the current position rather than appended. If the
            // position was moved back, later snapshots are shifted, not dropped. Starting empty,
            // the first tap gives cache [[], [p1]] at position 1, and the second gives [[], [p1],
            // [p1, p2]].
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(), (ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());

            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else {

            // With no feature selected yet, a tap only selects a feature and never becomes a split
            // point.
            selectFeature(x, y);
            if (currentWorkflowRequest.hasSelectedFeature()) {
                graphicsLayerExtra.removeAll();
                setUpOptions();
            }
        }
    }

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


    /**
     * Intersect geometria atual com a camada selecionada
     */
    private void intersect(final boolean createRemainderInativo, final boolean cropIfIsSingleGeometry) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private boolean hasIntersection;

            @Override
            protected void onPreExecute() {
                this.hasIntersection = false;
                // These snapshots are taken on the UI thread before doInBackground edits the
                // current request and geometry in place. onCancelled restores them, so a cancelled
                // run leaves both fields as they were.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();
                dialog = showToolInProgressDialog(getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_intersect_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect),
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                // cancel(false) does not stop doInBackground. That work runs to
                                // the end, and then onCancelled runs instead of onPostExecute. Its
                                // edits are thrown away by the restore there, and
                                // listWorkflowRequest is never written.
                                cancel(false);
                            }
                        });
            }

            @Override
            protected Void doInBackground(Void... params) {
                com.esri.core.geometry.Geometry drawGeometry;
                if (geometryOperation == WorkflowGeometryOperation.INSERT)
                    drawGeometry = currentWorkflowRequestGeometry.getCurrentGeometry();
                else
                    drawGeometry = currentWorkflowRequest.getDrawGeometry();
                // Multi-geometry or explicit cropping selects new features from the layer by the
                // drawn area. Otherwise only the geometries already in the request are clipped,
                // used as a mask.
                if ((isMultigeometry()) || (cropIfIsSingleGeometry)) {
                    //Seleciona por área de desenho
                    QueryParameters q = new QueryParameters();
                    q.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                    q.setGeometry(drawGeometry);
                    q.setReturnGeometry(true);
                    q.setWhere(workflowLayer.getDefinitionExpression());
                    // The query is started before the local removal loop, so the layer lookup runs
                    // while the loop works. fut.get() below blocks until it is done.
                    Future<FeatureResult> fut = workflowLayer.getFeatureTable().queryFeatures(q, null);
                    //Removo as geometrias cadastradas que intersectam com as geometrias desenhadas
                    List<WorkflowRequestGeometry> cloneReferences = (List<WorkflowRequestGeometry>)
                            currentWorkflowRequest.getWorkflowRequestGeometries().clone();
                    for (WorkflowRequestGeometry wig : cloneReferences) {
                        for (com.esri.core.geometry.Geometry geo : wig.getGeometryList()) {
                            if (GeometryEngine.intersects(drawGeometry, geo, mapView.getSpatialReference())) {
                                currentWorkflowRequest.getWorkflowRequestGeometries().remove(wig);
                                // One intersecting piece is enough to drop the whole entry. The
                                // break avoids a second remove of the same entry.
                                break;
                            }
                        }
                    }
                    try {
                        FeatureResult res = fut.get();
                        for (Object obj : res) {
                            if (obj instanceof Feature) {
                                Feature f = (Feature) obj;
                                MultiPath geometry = (MultiPath) f.getGeometry();
                                MultiPath intersection = (MultiPath) GeometryEngine.intersect(drawGeometry, geometry, mapView.getSpatialReference());
                                ArrayList<com.esri.core.geometry.Geometry> listGeo = getGeometriesFromMultiPath(intersection);
                                if (listGeo != null && listGeo.size() > 0) {
                                    newWorkflowRequestGeometry(intersection, f, true);
                                    hasIntersection = true;
                                    // The part of the feature outside the drawn area becomes an
                                    // inactive request. Its share is measured against the
                                    // feature's geodesic length or area.
                                    if (createRemainderInativo) {
                                        MultiPath difference = (MultiPath) GeometryEngine.difference(geometry, intersection, mapView.getSpatialReference());
                                        if (geometryType == WorkflowGeometryType.LINE) {
                                            double geoSize = GeometryEngine.geodesicLength(f.getGeometry(), mapView.getSpatialReference(), getLinearUnit());
                                            double percentGeoSize = getPercentGeometry(geoSize, difference);
                                            createRemainderRequest(getGeometriesFromMultiPath(difference),
                                                    false, -1, percentGeoSize, f.getAttributes(), getChave(f));
                                        } else {
                                            double geoSize = GeometryEngine.geodesicArea(f.getGeometry(), mapView.getSpatialReference(), getAreaUnit());
                                            double percentGeoSize = getPercentGeometry(geoSize, difference);
                                            createRemainderRequest(getGeometriesFromMultiPath(difference),
                                                    false, -1, percentGeoSize, f.getAttributes(), getChave(f));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //Seleciona por máscara
                    for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                        MultiPath editable;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            editable = new Polygon();
                        } else {
                            editable = new Polyline();
                        }
                        for (com.esri.core.geometry.Geometry geo : wig.getGeometryList()) {
                            editable.add((MultiPath) geo, false);
                        }
                        MultiPath intersection = (MultiPath) GeometryEngine.intersect(drawGeometry, editable, mapView.getSpatialReference());
                        ArrayList<com.esri.core.geometry.Geometry> listGeo = getGeometriesFromMultiPath(intersection);
                        if (listGeo != null && listGeo.size() > 0) {
                            hasIntersection = true;
                            wig.setSpatialUpdate(true);
                            wig.setGeometryList(listGeo);
                            wig.setPercentGeometrySize(getPercentGeometry(wig.getOriginalGeometrySize(), intersection));
                            if (createRemainderInativo) {
                                MultiPath difference = (MultiPath) GeometryEngine.difference(editable, intersection, mapView.getSpatialReference());
                                // The remainder share is the rest of the original. If 30% is kept,
                                // the inactive remainder is given 70.
                                double percentGeoSize = 100d - wig.getPercentGeometrySize();
                                createRemainderRequest(getGeometriesFromMultiPath(difference),
                                        false, -1, percentGeoSize);
                            }
                        }
                    }
                }
                // The drawing state is cleared whether or not anything intersected, so the next
                // draw starts empty.
                currentWorkflowRequest.setCachedDrawPoints(null);
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (hasIntersection) {
                    currentWorkflowRequest.setHasSelectedFeature(true);
                    //remover ao concluir o intersect
                    if (geometryOperation == WorkflowGeometryOperation.INSERT ||
                            currentWorkflowRequestGeometry.getGeometryList() == null ||
                            currentWorkflowRequestGeometry.getGeometryList().size() == 0) {
                        // In INSERT the drawn placeholder is replaced by the clipped pieces, so it
                        // is removed. In other modes it is removed only when it holds no geometry.
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometry);
                    }
                    // The last entry becomes current. This needs the list to be non-empty after
                    // the removal above, or get(-1) throws.
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    // A clone is written back so the stored request does not change with later
                    // edits to currentWorkflowRequest.
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    selectEditableGeometry();
                    deleteUsedGeometriesFromLayer();
                    printInactiveGeometries();
                } else {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_tool_drawn_geo_doesnt_intersect_select_stand));
                }
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                //Recupera a geometria original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        task.execute();
    }

    /**
     * trigger Intersect geometria atual com a camada selecionada
     */
    private void intersect() {
        // Area selection always keeps the remainder. Other operations ask the user first.
        if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            intersect(true, false);
        } else {
            DialogInterface.OnClickListener dialogPositiveButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intersect(true, false);
                }
            };
            DialogInterface.OnClickListener dialogNegativeButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Answering no clips without creating remainder requests.
                    intersect(false, false);
                }
            };
            // Exibe confirmação
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_keep_remainder),
                    getString(R.string.label_sim), dialogPositiveButton,
                    getString(R.string.label_nao), dialogNegativeButton);
        }
    }

    /**
     * Rebuilds the editable points with one GeoPoint per path, indexed by path. For example, a
     * polyline with paths of 3 and 4 points gives two GeoPoints holding 3 and 4 points. getPathEnd
     * is exclusive.
     */
    private void selectEditableGeometry(Geometry geo) {
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.setCurrentGeometry(geo.copy());
        MultiPath ml = (MultiPath) geo.copy();
        for (int i = 0; i < ml.getPathCount(); i++) {
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
            for (int j = ml.getPathStart(i); j < ml.getPathEnd(i); j++) {
                currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().add(ml.getPoint(j));
            }
        }
        // currentWorkflowRequestGeometryPosition must point at an existing entry, since set() does
        // not append.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
    }

    /**
     * Sinaliza a geometria atual como editavel
     */
    private void selectEditableGeometry() {
        // Uses the last geometry in the list. Throws if the list is empty.
        Geometry geo = currentWorkflowRequestGeometry.getGeometryList().get(currentWorkflowRequestGeometry.getGeometryList().size() - 1).copy();
        selectEditableGeometry(geo);
    }

    /**
     * Insere uma nova geometria vazia na relação de atualizações de geometria
     */
    private void newWorkflowRequestGeometry() {
        WorkflowRequestGeometry wig = new WorkflowRequestGeometry();
        wig.setCdWorkflowGeometria((long) -1);
        wig.setGeometryList(new ArrayList<Geometry>());
        wig.setCurrentGeometry(null);
        wig.setGeoPoints(new ArrayList<GeoPoint>());
        wig.getGeoPoints().add(new GeoPoint());
        wig.setAttributes(new HashMap<String, Object>());
        wig.setGeometryOrigin(new ArrayList<String>());
        wig.setSpatialUpdate(false);
        // The current geometry and the stored entry are separate clones. Changes to one are not
        // seen in the other until written back.
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wig.clone();
        // The size is read before add, so the position equals the index of the new entry.
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size();
        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) wig.clone());
    }

    /**
     * Insere uma geometria cadastrada na relação de atualizações de geometria
     */
    private boolean newWorkflowRequestGeometry(MultiPath geometry, Feature selectedFeature, boolean spatialUpdate) {
        // A feature piece already present in any request, compared with List.contains and so by
        // Geometry.equals, is not added again. The method then returns false.
        boolean create = true;
        ArrayList<Geometry> listGeo = getGeometriesFromMultiPath(geometry);
        int i = 0;
        for (WorkflowRequest wip : listWorkflowRequest) {
            if (!create)
                break;
            // For the current position the live currentWorkflowRequest is searched, not the list
            // entry. Its edits reach listWorkflowRequest only in onPostExecute.
            if (currentWorkflowRequestPosition != i) {
                for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                    if (!create)
                        break;
                    for (Geometry geo : wig.getGeometryList()) {
                        if (listGeo.contains(geo)) {
                            create = false;
                            break;
                        }
                    }
                }
            } else {
                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (!create)
                        break;
                    for (Geometry geo : wig.getGeometryList()) {
                        if (listGeo.contains(geo)) {
                            create = false;
                            break;
                        }
                    }
                }
            }
            i++;
        }
        if (create) {
            WorkflowRequestGeometry wig = new WorkflowRequestGeometry();
            wig.setGeometryList(listGeo);
            wig.setCdWorkflowGeometria((long) -1);
            wig.setSelectedPoint(null);
            wig.setAttributes(selectedFeature.getAttributes());
            // INSERT creates new geometry, so no origin key is recorded for it.
            if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                ArrayList<String> chave = getChave(selectedFeature);
                wig.setGeometryOrigin(chave);
            }
            wig.setGeoPoints(new ArrayList<GeoPoint>());
            wig.getGeoPoints().add(new GeoPoint());
            wig.setCurrentGeometry(null);
            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
                if (geometryType == WorkflowGeometryType.LINE) {
                    wig.setOriginalGeometrySize(GeometryEngine.geodesicLength((selectedFeature).getGeometry(), mapView.getSpatialReference(), getLinearUnit()));
                } else {
                    wig.setOriginalGeometrySize(GeometryEngine.geodesicArea((selectedFeature).getGeometry(), mapView.getSpatialReference(), getAreaUnit()));
                }
                wig.setPercentGeometrySize(getPercentGeometry(wig.getOriginalGeometrySize(), geometry));
                // Only a partial take counts as a spatial update. A piece covering 100% or more of
                // the feature keeps the feature's shape.
                wig.setSpatialUpdate(spatialUpdate && wig.getPercentGeometrySize() < 100);
            } else {
                wig.setSpatialUpdate(spatialUpdate);
            }
            // A clipped result with no parts is not stored. true is still returned.
            if (wig.getGeometryList().size() > 0) {
                currentWorkflowRequest.getWorkflowRequestGeometries().add(wig);
            }
        }
        return create;
    }

    private void copyGeometry() {
        // Nothing is copied when no copy geometries exist. The tool is still deselected.
        if (currentWorkflowRequest.getCopyGeometries() != null &&
                currentWorkflowRequest.getCopyGeometries().size() > 0) {
            List<Geometry> geometries = currentWorkflowRequest.getCopyGeometries().get(
                    currentWorkflowRequest.getSelectedLayerToCopyGeometries());
            for (Geometry geo : geometries) {
                currentWorkflowRequestGeometry.getGeometryList().add(geo);
            }
            // Only when nothing is being edited does the first copied geometry become the editable
            // one.
            if (currentWorkflowRequestGeometry.getCurrentGeometry() == null
                    && currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                MultiPath copiedGeo = (MultiPath) currentWorkflowRequestGeometry.getGeometryList().get(0);
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // getPointCount spans all paths, so the points of every path are flattened into
                // the single GeoPoint.
                for (int i = 0; i < copiedGeo.getPointCount(); i++) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(copiedGeo.getPoint(i));
                }
                currentWorkflowRequestGeometry.setCurrentGeometry(copiedGeo);
                // A clone is saved so later point edits do not change the saved points.
                currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                changedGeometry();
            }
            llSelectLayer.setVisibility(View.GONE);
            printGeometries();
        }
        deselectTool();
    }

    private void selectCopiedProperties() {
        workflowLayer.clearSelection();
        printOuterPaths();
        deselectTool();
    }

    /**
     * Trigger de confirmação de edição do segmento/ponto selecionado
     * Caso seja inclusão e ja tenha sido inserido algum ponto, força a confirmação da inclusão
     */
    private void editVertexConfirm() {
        // An INSERT with no points placed has nothing to confirm.
        if (geometryOperation == WorkflowGeometryOperation.INSERT &&
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0) {
            deselectTool();
        } else {
            // This is evaluated before changedGeometryIfChangedPoints, so it reflects the state
            // before the point changes are applied.
            boolean copyAttr = !currentWorkflowRequestGeometry.hasSpatialUpdate() &&
                    (geometryOperation == WorkflowGeometryOperation.INSERT ||
                            (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo()));
            changedGeometryIfChangedPoints();
            // The affected-area check takes precedence over copying attributes.
            if (hasFlagAffectedArea()) {
                selectIntersectedGeometries();
            } else if (copyAttr && workflowLayer != null) {
                selectFeatureToCopyAttributes();
            } else {
                deselectTool();
            }
        }
    }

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

    // // // // //
    // UTILS //
    // // // // //
    private void regroupFeatures(List<Geometry> combinedFeatures, ArrayList<Geometry>
            remainderGeometries) {
        // An empty combinedFeatures leaves the stored geometry list, percent and request
        // untouched.
        if(combinedFeatures.size() > 0) {
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
            currentWorkflowRequestGeometry.getGeometryList().addAll(combinedFeatures);
            currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentGeometry
                    (currentWorkflowRequestGeometry.getOriginalGeometrySize(),
                            currentWorkflowRequestGeometry.getGeometryList()));
            // set current
            currentWorkflowRequestGeometry.setCurrentGeometry(combinedFeatures.get
                    (combinedFeatures.size() - 1));
            // workflow workflowFeature point model
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            // copy vertices
            MultiPath mp = (MultiPath) currentWorkflowRequestGeometry.getCurrentGeometry().copy();
            for (int i = 0; i < mp.getPointCount(); i++)
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mp.getPoint(i));
            currentWorkflowRequestGeometry.setSpatialUpdate(true);
            // // // //
            // updating..
            // // // //
            currentWorkflowRequest.getWorkflowRequestGeometries().set
                    (currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry)
                            currentWorkflowRequestGeometry.clone());
            currentWorkflowRequest.setPendingChanges(true);
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                    currentWorkflowRequest.clone());
            printGeometries();
        }
    
        // The remainder's share is what the kept parts do not cover: 62.5% kept leaves 37.5%. If
        // combinedFeatures was empty, this uses the percent already stored on the geometry.
        double percentGeoSize = 100 - currentWorkflowRequestGeometry.getPercentGeometrySize();
    
        // The remainder dialog is skipped only for a new geometry under UPDATE_INSERT. In that
        // case the remainder geometries are dropped.
        if(!(geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT &&
                currentWorkflowRequestGeometry.isNewGeo()))
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_regroup_use_remainder_geometries),
                    getString(R.string.label_sim),
                    useRemainderGeometriesConfirm(remainderGeometries,
                            currentWorkflowRequestPosition + 1, percentGeoSize),
                    getString(R.string.label_nao),
                    useRemainderGeometriesCancel(remainderGeometries, percentGeoSize));
    
        // This runs right after the dialog is requested, not from its buttons.
        deselectTool();
    }
    
    /**
     * All parts are merged into one Polygon for POLYGON, otherwise into one Polyline, so the size
     * is measured as a whole.
     */
    private double getPercentGeometry(double
                                              originalGeometrySize, List<Geometry> currentGeometries) {
        MultiPath currentMP;
        if(geometryType == WorkflowGeometryType.POLYGON)
            currentMP = new Polygon();
        else currentMP = new Polyline();
    
        for (Geometry geo : currentGeometries)
            currentMP.add((MultiPath) geo, false);
    
        return getPercentGeometry(originalGeometrySize, currentMP);
    }
    
    private double getPercentGeometry(double originalGeometrySize, Geometry currentMP) {
        double currentSize;
        // LINE is measured by geodesic length and every other type by geodesic area, in the units
        // from getLinearUnit / getAreaUnit.
        if(geometryType == WorkflowGeometryType.LINE)
            currentSize = GeometryEngine.geodesicLength(currentMP, mapView.getSpatialReference(),
                    getLinearUnit());
        else
            currentSize = GeometryEngine.geodesicArea(currentMP, mapView.getSpatialReference(),
                    getAreaUnit());
    
        double percentGeoSize = 0;
        // The percent stays 0 when the original size is zero or negative, or the measured size is
        // negative. Example: 25 of an original 100 gives 25.0.
        if(!(originalGeometrySize <= 0) && !(currentSize < 0))
            percentGeoSize = getPercentSize(currentSize, originalGeometrySize);
    
        return percentGeoSize;
    }
    
    private double getPercentSize(double size, double geoSize) {
        // Rounds to three decimals before dividing. DecimalFormat follows the default locale, so a
        // comma decimal separator is turned into a dot for Double.valueOf. "#.###" has no grouping
        // separator, so thousands never appear. Example: 1234.56789 becomes "1234,568", then
        // 1234.568.
        size = Double.valueOf(new DecimalFormat("#.###").format(size).replace(",", "."));
        geoSize = Double.valueOf(new DecimalFormat("#.###").format(geoSize).replace(",", "."));
    
        return (size * 100) / geoSize;
    }
    
    @NonNull
    private DialogInterface.OnClickListener useRemainderGeometriesConfirm(final ArrayList<Geometry>
                                                                                  remainderGeometries, final int position,
                                                                          final double percentGeoSize) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRemainderRequest(remainderGeometries, true, position, percentGeoSize);
            }
        };
    }
    
    @NonNull
    private DialogInterface.OnClickListener useRemainderGeometriesCancel(final ArrayList<Geometry>
                                                                                 remainderGeometries, final double percentGeoSAize) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRemainderRequest(remainderGeometries, false, -1, percentGeoSAize);
            }
        };
    }
    
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean active, int position, double percentGeoSize) {
        createRemainderRequest(remainderGeometries, active, position, percentGeoSize,
                currentWorkflowRequestGeometry.getAttributes(),
                currentWorkflowRequestGeometry.getGeometryOrigin());
    }
    
    /**
     * An empty remainder list makes this a no-op, so no empty request is ever created.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean active, int position, double percentGeoSize, Map<String, Object>
                                                attributes, ArrayList<String> geometryOrigin) {
        if(remainderGeometries.size() > 0) {
            // REQUEST //
            WorkflowRequest request = new WorkflowRequest();
            // The active flag is stored as "S" or "N".
            request.setAtivo(active ? "S" : "N");
            request.setSavedAttributes(currentWorkflowRequest.savedAttributes());
            request.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
            request.setAttributeFragment(new DynamicFormFragment().setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                            onSaveAttributes(), onCloseAttributes()));
            // If the current request's attributes were saved, its form data is copied into the new
            // form. Otherwise only the process definition key is set.
            if(currentWorkflowRequest.savedAttributes()) {
                request.getAttributeFragment().setProcessDefinitionKey
                        (workflowProcessDefinition.getId(), null);
                copyListFormData(request, currentWorkflowRequest.getAttributeFragment()
                        .getListFormData());
            } else request.getAttributeFragment().setProcessDefinitionKey
                    (workflowProcessDefinition.getId());
            // REQUEST GEO //
            WorkflowRequestGeometry requestGeometry = new WorkflowRequestGeometry();
            requestGeometry.setAttributes(attributes);
            requestGeometry.setGeometryList(remainderGeometries);
            requestGeometry.setGeometryOrigin(geometryOrigin);
            // set current
            requestGeometry.setCurrentGeometry(remainderGeometries.get(0));
            // workflow workflowFeature point model
            requestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            requestGeometry.getGeoPoints().add(new GeoPoint());
            // set size
            requestGeometry.setOriginalGeometrySize
                    (currentWorkflowRequestGeometry.getOriginalGeometrySize());
            requestGeometry.setPercentGeometrySize(percentGeoSize);
            // copy vertices
            MultiPath mp = (MultiPath) requestGeometry.getCurrentGeometry().copy();
            for (int i = 0; i < mp.getPointCount(); i++)
                requestGeometry.getGeoPoints().get(0).getPoints().add(mp.getPoint(i));
    
            requestGeometry.setGeometrySize(0);
            requestGeometry.setSelectedPoint(null);
            requestGeometry.setSpatialUpdate(true);
            // flag to denote currently selected feature
            request.setHasSelectedFeature(true);
            // // // //
            // adding..
            // // // //
            request.getWorkflowRequestGeometries().add(requestGeometry);
    
            // Active requests are inserted at position, which must lie within 0..size of
            // listWorkflowRequest. They are also drawn on the all-paths layer. Inactive ones are
            // only appended to the inactive list, and the position is ignored.
            if(active) {
                listWorkflowRequest.add(position, request);
                for (Geometry geo : remainderGeometries) {
                    Graphic graphic = new Graphic(geo, getOuterSymbol());
                    graphicsLayerAllItemPaths.addGraphic(graphic);
                }
            } else listWorkflowRequestInactive.add(request);
            setItensBox();
            printInactiveGeometries();
        }
    }
    
    // // // // //
    // HELPERS //
    // // // // //
    
    private View.OnClickListener ibCancel_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        };
    }
    
    /**
     * Auto-collect modes stop GPS and the timer, then fall back to their parent tool. Any other
     * tool goes to cancelTool.
     */
    private void cancelAction() {
        if(selectedTool == ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES)
            clearSelectionToGetProperties();
        else if(selectedTool == ToolEnum.SPLIT_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();
            selectedTool = ToolEnum.SPLIT;
        
            llAutoCollect.setVisibility(View.GONE);
            llSplit.setVisibility(View.VISIBLE);
            // Restores the split points saved before auto-collect started. ArrayList.clone is
            // shallow, so later list edits do not change the cached entry.
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedSplitPoints() != null &&
                    currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                currentWorkflowRequest.setCurrentSplitPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setSplitPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedSplitPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            // -1 marks that no snapshot is pending.
            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerSplit.removeAll();
        
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        }
        else if(selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();

            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llSelectByDrawing.setVisibility(View.VISIBLE);
        
            // Same restore as for split, using the cached draw points.
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedDrawPoints() != null &&
                    currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedDrawPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerDrawTool.removeAll();
        
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();
        }
        else if(selectedTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
            if(mapView.getLocationDisplayManager().isStarted())
                mapView.getLocationDisplayManager().stop();
            if(this.timerGPSAuto != null)
                this.timerGPSAuto.cancel();

            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llIntersect.setVisibility(View.VISIBLE);
        
            if(cachedPositionBeforeAutoCollect > -1 &&
                    currentWorkflowRequest.getCachedDrawPoints() != null &&
                    currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition
                        (cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList) ((ArrayList)
                        currentWorkflowRequest.getCachedDrawPoints()
                                .get(cachedPositionBeforeAutoCollect)).clone());
            }
            cachedPositionBeforeAutoCollect = -1;

            setUpOptions();
        } else if(selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            // Cancelling a copy clears both the map selection and the pending attributes.
            workflowLayer.clearSelection();
            currentWorkflowRequest.setAttributesToCopy(null);
            cancelTool();
        }
        else cancelTool();
    }
    
    /**
     * The tool-specific cleanup runs before deselectTool. The confirm-dialog branches leave the
     * tool active until a dialog button acts.
     */
    private void cancelTool() {
        // turn off tool
        if(selectedTool == ToolEnum.EDIT_VERTEX) {
            // unsaved vertex changes: ask before discarding
            if(currentWorkflowRequest.getSavedPoints() != null &&
                    currentWorkflowRequestGeometry.getGeoPoints() != null &&
                    !currentWorkflowRequestGeometry.getGeoPoints().
                            equals(currentWorkflowRequest.getSavedPoints()))
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message),
                        getString(R.string.label_confirmar),
                        dialogCancelEditVertexConfirm(),
                        getString(R.string.label_cancel),
                        dialogCancelEditVertexCancel());
            else {
            /*
            Decides to keep the geo or not
             */
                if((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                        geometryOperation == WorkflowGeometryOperation.INSERT) && (
                        (currentWorkflowRequest.getSavedPoints() == null ||
                                currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() ==
                                        0))) {
                    // A new part of a multigeometry is removed outright and the previous part
                    // becomes current. If none remain, a fresh geometry is started.
                    if (currentWorkflowRequestGeometry.isNewGeo() && isMultigeometry()) {
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove
                                (currentWorkflowRequestGeometryPosition);
                        if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                            currentWorkflowRequestGeometryPosition--;
                            currentWorkflowRequestGeometry =
                                    currentWorkflowRequest.getWorkflowRequestGeometries().get
                                            (currentWorkflowRequestGeometryPosition);
                        }
                        else newWorkflowRequestGeometry();
                    } else if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                        // Otherwise only the current part is dropped. The current part is removed
                        // only when it is in the list.
                        if (currentWorkflowRequestGeometry.getCurrentGeometry() != null &&
                                currentWorkflowRequestGeometry.getGeometryList()
                                        .contains(currentWorkflowRequestGeometry.getCurrentGeometry()))
                            currentWorkflowRequestGeometry.getGeometryList()
                                    .remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                        // Selection is refreshed only if parts remain.
                        if (currentWorkflowRequestGeometry.getGeometryList().size() > 0)
                            selectEditableGeometry();
                    }
                }
                deselectTool();
            }
        }
        else if(selectedTool == ToolEnum.SPLIT) {
            // Both the live and cached split points are reset, so a later split starts from
            // nothing.
            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
            graphicsLayerSplit.removeAll();
            
            deselectTool();
        }
        else if(selectedTool == ToolEnum.AUTO_COLLECT) {
            // A saved geometry means there is collected work to lose, so the user is asked first.
            if(currentWorkflowRequest.getSavedGeometry() != null)
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message),
                        getString(R.string.label_confirmar),
                        dialogCancelAutoCollectConfirm(),
                        getString(R.string.label_cancel),
                        dialogCancelEditVertexCancel());
            else {
                // Discards the collected geometry and resets the saved and current points to a
                // single empty GeoPoint each.
                currentWorkflowRequestGeometry.getGeometryList().remove(
                        currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                // graphicsLayerSplit is null-checked here but not in the SPLIT branch.
                if(graphicsLayerSplit != null)
                    graphicsLayerSplit.removeAll();
    
                deselectTool();
            }
        }
        else if(selectedTool == ToolEnum.SEARCH) {
            toolSearch_OnClose();
        }
        else deselectTool();
    }
    
    private View.OnClickListener btnButtonMultigeometry_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultigeometryDialog();
            }
        };
    }
    
    private View.OnClickListener ibItemNext_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current request is written back as a clone before moving, so edits are kept
                // in the list. At the last item the button is hidden instead.
                if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition < listWorkflowRequest.size
                        () - 1) {
                    // back up last..
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                            currentWorkflowRequest.clone());
                    // reset itens to highlight the correct one
                    currentWorkflowRequestPosition++;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                } else
                    ibItemNext.setVisibility(View.INVISIBLE);
            }
        };
    }
    
    private View.OnClickListener ibItemBack_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors Next: save, then step back. At the first item the button is hidden.
                if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition > 0) {
                    // back up last..
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest)
                            currentWorkflowRequest.clone());
                    // reset itens to highlight the correct one
                    currentWorkflowRequestPosition--;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                } else
                    ibItemBack.setVisibility(View.INVISIBLE);
            }
        };
    }

    // --------------------------------------------------------------
    //    MULTIGEOMETRY
    // --------------------------------------------------------------

    private void printAffectedAreaGeometries() {
        // All edit layers are cleared first; if neither branch matches, the map is left without
        // these geometries.
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();
        graphicsLayerAffectedArea.removeAll();
        if (hasAffectedArea()) {
            // This branch reads index 0 of both lists without checks, so when an affected area is
            // flagged the first request geometry must hold at least one geometry.
            Geometry geometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().get(0);
            if (geometryType == WorkflowGeometryType.POINT)
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getVertexSymbol()));
            else
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getSelectedSymbol()));

            List<OverlapedGeometry> overlapedGeometries = currentWorkflowRequestGeometry.getOverlapedGeometries();
            for (OverlapedGeometry overlapedGeometry : overlapedGeometries) {
                for (Geometry geo : overlapedGeometry.getGeometries()) {
                    graphicsLayerAffectedArea.addGraphic(new Graphic(geo, getIntersectedSymbol()));
                }
            }
        } else if (currentWorkflowRequest.getWorkflowRequestGeometries() != null && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0 &&
                currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList() != null && currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().size() > 0) {
            Geometry geometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().get(0);
            this.currentWorkflowRequestGeometryPosition = 0;
            // The selection becomes the clone() result, not the list element, and the position is
            // forced to 0 so it matches that first entry.
            this.currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0).clone();
            if (geometryType == WorkflowGeometryType.POINT)
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getVertexSymbol()));
            else
                graphicsLayerCurrentEdit.addGraphic(new Graphic(geometry, getSelectedSymbol()));

            // Geometries from index 1 on are drawn as extras that cannot be edited; lines use only
            // the outline of the fill symbol.
            for (int i = 1; i < currentWorkflowRequest.getWorkflowRequestGeometries().size(); i++) {
                WorkflowRequestGeometry wig = currentWorkflowRequest.getWorkflowRequestGeometries().get(i);
                for (Geometry geo : wig.getGeometryList()) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                    } else if (geometryType == WorkflowGeometryType.LINE) {
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getIntersectedSymbol().getOutline()));
                    } else{
                        graphicsLayerExtra.addGraphic(new Graphic(geo, getIntersectedSymbol()));
                    }
                }
            }


            updateButtonMultigeometryVisibility();
            setItensBox();
            // The zoom targets the last request geometry, not the one selected at index 0.
            zoomToGeometry(currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1));
        }
    }

    /**
     * Draws the geometries of all WorkflowRequests, printing the selected one as editable
     */
    private void changeSelectedItemPath() {
        // All four layers are cleared first so nothing from the previous selection stays on the
        // map.
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();
        graphicsLayerAllItemPaths.removeAll();

        graphicsLayerAffectedArea.removeAll();

        if (hasFlagAffectedArea()) {
            printAffectedAreaGeometries();
        } else {
            for (WorkflowRequest wip : listWorkflowRequest) {
                // Matching uses equals, so any request equal to the current one is drawn as
                // editable rather than in the outer layer.
                if (!wip.equals(currentWorkflowRequest)) {
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        // Geometries of other requests with a null list are skipped.
                        if (wig.getGeometryList() != null) {
                            for (Geometry geo : wig.getGeometryList()) {
                                if (geometryType == WorkflowGeometryType.POINT) {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                                } else if (geometryType == WorkflowGeometryType.LINE) {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol().getOutline()));
                                } else {
                                    graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol()));
                                }
                            }
                        }
                    }
                } else {
                    // The selected request always starts on its last geometry, so it must hold at
                    // least one; with an empty list the position would be -1 and get fails.
                    this.currentWorkflowRequestGeometryPosition = wip.getWorkflowRequestGeometries().size() - 1;
                    this.currentWorkflowRequestGeometry = wip.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                    printGeometries();
                }
            }

            updateButtonMultigeometryVisibility();
            setItensBox();
            zoomToCurrentGeometry();
        }
    }

    // Unit code 9001 is the metre
    private void zoomToPoint(Point point) {
        Geometry buffer = GeometryEngine.buffer(point, mapView.getSpatialReference(), POINT_ZOOM_DISTANCE, Unit.create(9001));
        mapView.setExtent(buffer, 230);
    }

    /**
     * Make the zoom in a given geometry
     *
     * @param workflowRequestGeometry geometry to zoom to
     */
    private void zoomToGeometry(WorkflowRequestGeometry workflowRequestGeometry) {
        // Nothing is zoomed when there is no current geometry; otherwise the full extent for the
        // geometry type is padded by POLYGON_ZOOM_DISTANCE metres.
        if (workflowRequestGeometry != null && workflowRequestGeometry.getCurrentGeometry() != null) {
            Geometry buffer = GeometryEngine.buffer(workflowRequestGeometry.getFullExtent(geometryType), mapView.getSpatialReference(), POLYGON_ZOOM_DISTANCE, Unit.create(9001));
            mapView.setExtent(buffer, 230);
        }
    }

    /**
     * Make the zoom in the current geometry
     */
    private void zoomToCurrentGeometry() {
        if (currentWorkflowRequestGeometry != null && currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
            Geometry buffer = GeometryEngine.buffer(currentWorkflowRequestGeometry.getFullExtent(geometryType), mapView.getSpatialReference(), POLYGON_ZOOM_DISTANCE, Unit.create(9001));
            mapView.setExtent(buffer, 230);
        }
    }

    /**
     * This no-op listener lets the negative button just close the dialog.
     */
    private DialogInterface.OnClickListener dialogCancelInsertFeatureCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelInsertFeatureConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The current request is removed only when another one remains, and the last one
                // is then selected; removing the only request closes the fragment instead.
                if (listWorkflowRequest.size() > 1) {

                    listWorkflowRequest.remove(currentWorkflowRequestPosition);
                    currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
                    currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                    changeSelectedItemPath();
                    deselectTool();

                } else {
                    finishFragment();
                }
            }
        };
    }

    // ---------------------------------------------------------------------------
    //      #TOOL
    // --------------------------------------------------------------------------
    private void cancelEditVextex() {
        // Branch order matters: a saved geometry always wins, and the insert branches only apply
        // when nothing was saved before the edit.
        if (currentWorkflowRequest.getSavedGeometry() != null) {
            currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
            // The restored copy replaces the current geometry in place, or is appended when the
            // current geometry is no longer in the list, e.g. after it was cleared.
            int geoListIndex = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            if(geoListIndex == -1)
                currentWorkflowRequestGeometry.getGeometryList().add(currentWorkflowRequest.getSavedGeometry().copy());
            else
                currentWorkflowRequestGeometry.getGeometryList().set(geoListIndex, currentWorkflowRequest.getSavedGeometry().copy());
            currentWorkflowRequestGeometry.setCurrentGeometry(currentWorkflowRequest.getSavedGeometry().copy());

            // An empty first GeoPoint in the saved points means no feature was selected before the
            // edit, so the selection flag is dropped too.
            if(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0)
                currentWorkflowRequest.setHasSelectedFeature(false);
        }
        else if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.INSERT) && currentWorkflowRequestGeometry.isNewGeo()) {
            // This drops the newly added request geometry and steps back to the previous one, so
            // the position must be at least 1 here.
            if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);
                currentWorkflowRequestGeometryPosition = currentWorkflowRequestGeometryPosition - 1;
                currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
            } else {
                // The reset keeps one empty GeoPoint, because callers read getGeoPoints().get(0)
                // without a size check.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                currentWorkflowRequestGeometry.setNewGeo(false);
                currentWorkflowRequest.setHasSelectedFeature(false);
            }
        } else if((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.INSERT) && (currentWorkflowRequest.getSavedPoints() == null || currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) && currentWorkflowRequestGeometry.getGeometryList().size() > 0){
            // Only the unsaved current geometry is removed; if other geometries remain, one is
            // selected for editing again.
            if(currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentWorkflowRequestGeometry.getGeometryList().contains(currentWorkflowRequestGeometry.getCurrentGeometry()))
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            if(currentWorkflowRequestGeometry.getGeometryList().size() > 0){
                selectEditableGeometry();
            }
        }else {
            // Fallback: the current geometry is dropped and both point lists go back to a single
            // empty GeoPoint.
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        }

        // The edit layer is always cleared; the split layer may not exist yet, hence the null
        // check.
        graphicsLayerCurrentEdit.removeAll();
        if (graphicsLayerSplit != null)
            graphicsLayerSplit.removeAll();

        deselectTool();
    }

    private void cancelAutoCollect() {
        // Unlike cancelEditVextex, the saved points and saved geometry are used without null
        // checks, so auto collect must have stored both before starting.
        currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
        if (currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()) == -1)
            currentWorkflowRequestGeometry.getGeometryList().add(currentWorkflowRequest.getSavedGeometry().copy());
        else
            currentWorkflowRequestGeometry.getGeometryList().set(currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()), currentWorkflowRequest.getSavedGeometry().copy());
        // Copies are stored so that later edits to the current geometry leave the saved snapshot
        // unchanged.
        currentWorkflowRequestGeometry.setCurrentGeometry(currentWorkflowRequest.getSavedGeometry().copy());
        currentWorkflowRequest.setSplitPoints(new ArrayList<>());
        currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());

        if (graphicsLayerSplit != null)
            graphicsLayerSplit.removeAll();

        deselectTool();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelEditVextex();
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAutoCollect();
            }
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
    }

    public void toolSelectByDrawing_OnClick() {
        selectTool(ToolEnum.SELECT_BY_DRAWING);
    }

    public void toolIntersect_OnClick() {
        selectTool(ToolEnum.INTERSECT);
    }

    public void toolEditVertex_OnClick() {
        toolEditVertex_OnClick(null);
    }

    public void toolEditVertex_OnClick(Point touchedPoint) {
        selectTool(ToolEnum.EDIT_VERTEX);

        // A touched point is appended to the first GeoPoint before drawing; vertices are drawn
        // only when at least one point exists.
        if (touchedPoint != null)
            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);

        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0)
            drawVertex();

        setUpOptions();
    }

    public void toolAutoCollect_OnClick() {
        autoCollect(ToolEnum.AUTO_COLLECT);
    }
    private void autoCollect(final ToolEnum tool) {
        View vw = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);

        final CustomNumberPicker npIntervalo = (CustomNumberPicker) vw.findViewById(R.id.dlg_gps_auto_time_value);
        final CheckBox cbxClearGeometry = (CheckBox) vw.findViewById(R.id.dlg_gps_auto_cbx_option);

        if (currentWorkflowRequest.hasSelectedFeature()) {
            vw.findViewById(R.id.dlg_gps_auto_ll_options).setVisibility(View.VISIBLE);
            cbxClearGeometry.setText(getString(R.string.workflow_dlg_auto_collect_clear_geo));
        }

        npIntervalo.setDrawableClickListener(new CustomNumberPicker.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                // Non-numeric text counts as 0; the left control never goes below 0 and the right
                // one has no upper bound.
                int qtd = 0;
                try {
                    qtd = Integer.parseInt(npIntervalo.getText().toString());
                } catch (Exception e) {
                    qtd = 0;
                }
                switch (target) {
                    case LEFT:
                        int newValue = qtd - 1;
                        if (newValue >= 0) {
                            qtd = newValue;
                            npIntervalo.setText(String.valueOf(qtd));
                        }
                        break;
                    case RIGHT:
                        qtd = qtd + 1;
                        npIntervalo.setText(String.valueOf(qtd));
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog
                .setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty, non-numeric or zero input falls back to the default, e.g. "0"
                        // gives 5000 ms and "12" gives 12000 ms.
                        int seconds;
                        try {
                            seconds = Integer.parseInt(npIntervalo.getText().toString());
                        } catch (NumberFormatException e) {
                            seconds = 0;
                        }
                        if (seconds > 0)
                            intervalo = seconds * 1000;
                        else
                            intervalo = DEFAULT_AUTO_COLLECT_TIME * 1000;

                        dialog.dismiss();
                        // The tool is selected before the geometry is cleared and GPS collection
                        // starts.
                        selectTool(tool);
                        // The clear option is shown only when a feature is selected, so the
                        // checkbox is ignored otherwise.
                        if (currentWorkflowRequest.hasSelectedFeature() && cbxClearGeometry.isChecked()) {
                            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                            currentWorkflowRequestGeometry.setCurrentGeometry(null);
                            // The emptied point list is inserted as a new undo step just after the
                            // current one.
                            currentPosition = currentPosition + 1;
                            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                            graphicsLayerCurrentEdit.removeAll();
                            // The saved geometry stays drawn as a reference while the new points
                            // are collected.
                            drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                        }
                        startGPSAuto(tool);
                    }
                });

        alertDialog
                .setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertDialog.create();
        dialog.setView(vw);
        // Dismissing with back acts like the negative button: nothing is selected and no
        // collection starts.
        dialog.setCancelable(true);
        dialog.show();
    }

    public void toolCopyGeometry_OnClick() {
        selectTool(ToolEnum.COPY_GEOMETRY);
    }

    public void toolMerge_OnClick() {
        selectTool(ToolEnum.MERGE);
        showGenericInfo(getString(R.string.workflow_select_geometry_to_merge));
        // The merge lists are reset, then seeded with every geometry of the current request
        // geometry, which is drawn as selected next to the others to choose from.
        currentWorkflowRequest.setMergeGeometries(new ArrayList<>());
        currentWorkflowRequest.setMergeGeometriesOrigin(new ArrayList<>());

        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerExtra.removeAll();

        printOtherGeometries();

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            currentWorkflowRequest.getMergeGeometries().add(geometry);
            Graphic graphic = new Graphic(geometry, getSelectedSymbol());
            graphicsLayerCurrentEdit.addGraphic(graphic);
        }
    }

    public void toolSplit_OnClick() {
        selectTool(ToolEnum.SPLIT);

    }

    /**
     * Close and save differ only in the flag passed: false here, true in onSaveAttributes.
     */
    public ParameterRunnable onCloseAttributes() {
        return new ParameterRunnable() {
            @Override
            public void run() {
                toolEditAttributes_OnClose(false);
            }
        };
    }

    public ParameterRunnable onSaveAttributes() {
        return new ParameterRunnable() {
            @Override
            public void run() {
                toolEditAttributes_OnClose(true);
            }
        };
    }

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

    public void showSearchTool() {
        if (!isSearchToolVisible) {
            MapActivity mapActivity = (MapActivity) getActivity();
            // Removing and re-adding the point layer puts it on top, so search results draw above
            // the workflow layers.
            mapView.removeLayer(mapActivity.getPointGraphicsLayer());
            mapView.addLayer(mapActivity.getPointGraphicsLayer());
            searchTool = SearchTool.newInstance(mapActivity.getCurrentMap(), mapView, mapActivity.getPointGraphicsLayer());
            searchTool.backOnClick = searchBackOnClick;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up_msg, 0);
            fragmentTransaction.add(R.id.parent_map, searchTool);
            fragmentTransaction.commit();
            isSearchToolVisible = true;
        }
    }

    /**
     * The point layer is cleared even when no search tool is showing.
     */
    public void hideSearchTool() {
        ((MapActivity) getActivity()).getPointGraphicsLayer().removeAll();
        isSearchToolVisible = false;
        if (searchTool != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            fragmentTransaction.remove(searchTool);
            fragmentTransaction.commit();
            searchTool = null;
        }
    }

    public void toolNewGeometry_OnClick() {
        newGeometry(null);
    }

    public void toolSelectItem_OnClick() {
        selectTool(ToolEnum.SELECT_ITEM);
        // All three layers are cleared before redrawing, so repeated clicks do not stack duplicate
        // graphics.
        graphicsLayerExtra.removeAll();
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerAllItemPaths.removeAll();
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag set, the first geometry entry of each request is
                // left off the overview, and entries whose geometry list is null are skipped.
                // Points use the vertex symbol and lines and polygons the outer symbol.
                if ((hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) ||
                        workflowRequestGeometry.getGeometryList() == null) {
                    continue;
                }
                for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                    } else {
                        graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol()));
                    }
                }
            }
        }
    }

    public void toolSaveItem_OnClick() {
        if (validate(currentWorkflowRequest)) {
            // A multigeometry item with more than one geometry entry, and no affected-area flag,
            // has its collection closed first. The save is then retried, so validation runs again
            // on the updated state.
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSaveItem_OnClick();
            } else {
                saveWorkflowEdicao(false);
                saveWorkflowItemEdicao(currentWorkflowRequest, currentWorkflowRequestPosition, true);
                hideWorkflowTools();
                setItensBox();
            }
        }
    }

    /**
     * An unmodified request always fails with the "no change" alert. A modified one needs at least
     * one geometry entry with a non-empty list, and an attribute form without errors. Every
     * failure shows an alert and deselects the tool.
     */
    private boolean validate(WorkflowRequest workflowRequest) {
        if (workflowRequest.getWasModified()) {
            boolean hasGeometry = false;
            for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                if (wig.getGeometryList().size() > 0) {
                    hasGeometry = true;
                    break;
                }
            }
            if (!hasGeometry) {
                DialogUtils.showAlertDialog(
                        getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.error_workflow_save_no_geometry)
                );
                deselectTool();
                hideWorkflowTools();
                return false;
            }
            refreshGISAttributes(workflowRequest);
            workflowRequest.getAttributeFragment().setFlags(false,false);
            if (workflowRequest.getAttributeFragment() == null || workflowRequest.getAttributeFragment().hasFormError()) {
                DialogUtils.showAlertDialog(
                        getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.error_workflow_save_no_attributes)
                );
                deselectTool();
                return false;
            }
            return true;
        }
        DialogUtils.showAlertDialog(
                getContext(),
                getString(R.string.workflow_tool_title),
                getString(R.string.error_workflow_save_no_change)
        );
        deselectTool();
        hideWorkflowTools();
        return false;
    }

    /**
     * Stops at the first request that fails, so at most one alert is shown. An empty list passes.
     */
    private boolean validate() {
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (!validate(workflowRequest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With askToConfirm the name dialog is shown instead of saving. Its save button calls back
     * here with false, so the second pass saves directly.
     */
    private void validateSaveAndExit(boolean askToConfirm) {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                validateSaveAndExit(askToConfirm);
            } else {
                if (askToConfirm) {
                    showSaveWorkflowConfirm(false);
                } else {
                    saveWorkflow(true);
                }
            }
        }
    }

    public void toolFinish_OnClick() {
        validateSaveAndExit(true);
    }

    public void toolSave_OnClick() {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSave_OnClick();
            } else {
                saveWorkflow(false);
            }
        }
    }

    /**
     * When finishFragmentIfCancel is set, the cancel button becomes "discard" and also closes the
     * fragment.
     */
    private void showSaveWorkflowConfirm(boolean finishFragmentIfCancel) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        final View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_workflow, null);

        alertDialog.setView(vw);

        final EditText editText = vw.findViewById(R.id.dlg_save_workflow_input_name);
        editText.setText(workflowEdicaoNome);

        TextView txtType = vw.findViewById(R.id.dlg_save_workflow_text_type);
        txtType.setText(workflowProcessDefinition.getName());

        alertDialog.setCancelable(true);
        final AlertDialog dialog = alertDialog.show();
        Button cancelButton = vw.findViewById(R.id.dlg_save_workflow_btn_cancel);
        if (finishFragmentIfCancel) {
            cancelButton.setText(R.string.label_workflow_dlg_btn_discard);
        }
        Button saveButton = vw.findViewById(R.id.dlg_save_workflow_btn_save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finishFragmentIfCancel) {
                    finishFragment();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name does nothing and leaves the dialog open until a name is typed or
                // it is cancelled.
                if (editText.getText() == null || "".equals(editText.getText().toString())) {
                } else {
                    workflowEdicaoNome = editText.getText().toString();
                    dialog.dismiss();
                    validateSaveAndExit(false);
                }
            }
        });
    }

    /**
     * Saves in up to two background stages. With an affected area, prepareAffectedAreaSave runs
     * first. Validation then runs on the UI thread, and the save task starts only if it passes.
     * Without an affected area, the save task starts at once and no validation is done here.
     */
    private void saveWorkflow(final boolean finishFragment) {
        try {
            final ProgressDialog loadDialog = new ProgressDialog(getContext());
            loadDialog.setIndeterminate(true);
            loadDialog.setCancelable(false);
            final ProgressDialog savingDialog = new ProgressDialog(getContext());
            savingDialog.setIndeterminate(true);
            savingDialog.setCancelable(false);
            // One-element array so the anonymous task can write the result of validate().
            final boolean[] validate = new boolean[1];
            final AsyncTask<Void, Void, Void> saveWorkflow = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    savingDialog.setMessage(getString(R.string.workflow_msg_saving));
                    savingDialog.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    saveWorkflowEdicao(true);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    savingDialog.dismiss();
                    callSuccessDialog(finishFragment);
                }
            };
            if (hasAffectedArea()) {
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        loadDialog.setMessage(getString(R.string.workflow_msg_loading_request));
                        loadDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        prepareAffectedAreaSave();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        validate[0] = validate();
                        // The selected item path is refreshed only when the fragment stays open
                        // after saving.
                        if (!finishFragment) {
                            changeSelectedItemPath();
                        }
                        if (validate[0]) {
                            saveWorkflow.execute();
                        }
                        loadDialog.dismiss();
                    }

                }.execute();
            } else {
                saveWorkflow.execute();
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(
                    getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_save_error)
            );
            ExceptionManager.manageException(getClass().getName(), "saveWorkflow", e);
        }
    }

    private void callSuccessDialog(final boolean finishFragment) {
        DialogUtils.showSuccessDialog(
                getContext(),
                getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_save_success_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideWorkflowTools();
                        deselectTool();
                        if (finishFragment) {
                            finishFragment();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * The first call inserts the header with id 0 and stores the id returned by the insert. Its
     * status is "CLOSED" when the affected-area flag is set and "OPENED" otherwise. Later calls
     * update the date and replace the name only when it is non-empty. Items are written only when
     * saveItens is set and the header id is not negative.
     */
    private void saveWorkflowEdicao(boolean saveItens) {
        if (workflowEdicao == null) {
            workflowEdicao = new WorkflowEdicao(0, workflowProcessDefinition.getId(),
                    GISagriApplication.getLoggedUser().getCdUsuario(), workflowEdicaoNome,
                    hasFlagAffectedArea() ? "CLOSED" : "OPENED", new Date(System.currentTimeMillis()), "A", null);
            workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false));
        } else {
            if (workflowEdicaoNome != null
                    && !workflowEdicaoNome.equals("")) {
                workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
            }
            workflowEdicao.setDataAtz(new Date(System.currentTimeMillis()));
            Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(workflowEdicao, null);
        }
        if (saveItens && workflowEdicao.getCdWorkflowEdicao() > -1) {
            int idx = 0;
            for (WorkflowRequest wip : listWorkflowRequest) {
                saveWorkflowItemEdicao(wip, idx, false);
                idx++;
            }
            // After saving, the last active request becomes current. An empty active list makes
            // this throw IndexOutOfBoundsException.
            currentWorkflowRequest = listWorkflowRequest.get(listWorkflowRequest.size() - 1);
            int indexInactive = 0;
            for (WorkflowRequest wip : listWorkflowRequestInactive) {
                saveWorkflowItemEdicao(wip, indexInactive, false);
                indexInactive++;
            }
        }
    }

    /**
     * A request with an id of -1 or more is updated and one with an id below -1 is inserted. Check
     * it against the condition on the next line before changing either branch. pathPosition must
     * be the index of the request in the list matching its ativo value. "S" writes back into
     * listWorkflowRequest and anything else into listWorkflowRequestInactive.
     */
    private void saveWorkflowItemEdicao(WorkflowRequest workflowRequest, int pathPosition, boolean saveInactivesRelatives) {
        if (workflowRequest.getCdWorkflowItemEdicao() > -1) {
            WorkflowItemEdicao workflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                saveWorkflowGeometria(workflowRequest, wig, workflowItemEdicao.getCdWorkflowItemEdicao());
            }
            workflowItemEdicao.setAtivo(workflowRequest.getAtivo());
            // Geometry is stored through saveWorkflowGeometria above, not on the item row.
            workflowItemEdicao.setGeometriaJsonList(null);
            workflowItemEdicao.setDataAtz(new Date(System.currentTimeMillis()));
            Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(workflowItemEdicao);
            saveWorkflowResposta(workflowRequest.getAttributeFragment(), workflowRequest.getCdWorkflowItemEdicao());
        } else {
            WorkflowItemEdicao workflowItemEdicao = new WorkflowItemEdicao(
                    0, workflowEdicao.getCdWorkflowEdicao(), "",
                    "", "", "", new Date(System.currentTimeMillis()), "A", workflowRequest.getAtivo(),
                    null, null
            );
            long cdWorkflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(workflowItemEdicao, false);
            if (cdWorkflowItemEdicao > -1) {
                workflowRequest.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wig, cdWorkflowItemEdicao);
                }
                // An inactive request whose attributes were never saved gets them refreshed before
                // its form data is written.
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdWorkflowItemEdicao);
            }
        }
        // These flags are reset even when the insert returned a negative id and nothing was
        // written.
        workflowRequest.setIsNewRequest(false);
        workflowRequest.setPendingChanges(false);
        workflowRequest.setSavedAttributes(true);
        workflowRequest.setHasSelectedFeature(true);
        if (workflowRequest.getAtivo().equals("S")) {
            listWorkflowRequest.set(pathPosition, workflowRequest);
            // Cascades to every inactive request sharing at least one origin string with this one.
            // Each is saved once, at its own index. Those nested saves pass false, so the cascade
            // never goes deeper than one level.
            if (saveInactivesRelatives) {
                ArrayList<String> origins = new ArrayList<>();
                for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                    origins.addAll(wig.getGeometryOrigin());
                }
                for (WorkflowRequest wip : listWorkflowRequestInactive) {
                    boolean hasSavedPath = false;
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        if (!hasSavedPath) {
                            for (String value : wig.getGeometryOrigin()) {
                                if (origins.contains(value)) {
                                    saveWorkflowItemEdicao(wip, listWorkflowRequestInactive.indexOf(wip), false);
                                    hasSavedPath = true;
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } else {
            listWorkflowRequestInactive.set(pathPosition, workflowRequest);
        }
    }

    /**
     * Points store only the current geometry. Polygons and polylines merge every part of the
     * geometry list into one multipath, with paths kept in their original direction. Each part
     * must be a MultiPath or the cast fails.
     */
    private void saveWorkflowGeometria(WorkflowRequest workflowRequest, WorkflowRequestGeometry workflowRequestGeometry, long cdWorkflowItemEdicao) {
        String geometriaJson;
        if (geometryType == WorkflowGeometryType.POINT) {
            geometriaJson = GeometryEngine.geometryToJson(mapView.getSpatialReference(), workflowRequestGeometry.getCurrentGeometry());
        } else {
            MultiPath multiPath;
            if (geometryType == WorkflowGeometryType.POLYGON) {
                multiPath = new Polygon();
            } else {
                multiPath = new Polyline();
            }
            for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                multiPath.add((MultiPath) geo, false);
            }
            geometriaJson = GeometryEngine.geometryToJson(mapView.getSpatialReference(), multiPath);
        }
        // For an existing row, all stored origins are deleted and rebuilt from the current origin
        // list, so removed origins do not linger. Each new origin carries the parent id and the
        // original geometry size.
        if (workflowRequestGeometry.getCdWorkflowGeometria() > -1) {
            WorkflowGeometria workflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometria(workflowRequestGeometry.getCdWorkflowGeometria());
            workflowGeometria.setGeometriaJson(geometriaJson);
            for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.deleteWorkflowGeometriaOrigem(workflowGeometriaOrigem);
            }
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                workflowGeometriaOrigemList.add(new WorkflowGeometriaOrigem(
                        workflowRequestGeometry.getCdWorkflowGeometria(),
                        0,
                        origin,
                        workflowRequestGeometry.getOriginalGeometrySize()
                ));
            }
            workflowGeometria.setWorkflowGeometriaOrigemList(workflowGeometriaOrigemList);
            Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(workflowGeometria);
        } else {
            // New origins get parent id 0. The geometry id is known only after the insert below.
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                workflowGeometriaOrigemList.add(new WorkflowGeometriaOrigem(
                        0,
                        0,
                        origin,
                        workflowRequestGeometry.getOriginalGeometrySize()
                ));
            }
            WorkflowGeometria workflowGeometria = new WorkflowGeometria(0, cdWorkflowItemEdicao, geometriaJson,
                    workflowGeometriaOrigemList);
            long cdWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(workflowGeometria);
            if (cdWorkflowGeometria > -1) {
                // indexOf finds the entry by equals, and the id from the insert is stored there.
                // The next save then takes the update branch.
                workflowRequest.getWorkflowRequestGeometries()
                        .get(workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry))
                        .setCdWorkflowGeometria(cdWorkflowGeometria);
            }
        }
    }

    private void saveWorkflowResposta(DynamicFormFragment dynamicFormFragment, long cdWorkflowItemEdicao) {
        // The form data is tied to the item id before it is saved.
        dynamicFormFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
        dynamicFormFragment.saveFormData();
    }

    /**
     * Returns the first entry whose id matches. It returns null for a null or empty list, or when
     * nothing matches.
     */
    private WorkflowFormData getWorkflowFormDataByName(List<WorkflowFormData> listFormData, int id) {
        if (listFormData == null || listFormData.size() == 0) return null;
        for (WorkflowFormData data : listFormData) {
            if (data.getId() == id) {
                return data;
            }
        }
        return null;
    }


    /**
     * Rebuilds the fragment's form data from cloned questions, keeping at most one prefilled
     * answer each.
     */
    private void copyListFormData(WorkflowRequest workflowRequest, List<WorkflowFormData> listFormData) {
        List<WorkflowFormData> list = new ArrayList<>();

        for (WorkflowFormData questao : listFormData) {
            WorkflowFormData workflowFormData = (WorkflowFormData) questao.clone();
            workflowFormData.setListaResposta(new ArrayList<>());
            // Only the first answer is carried over, and only when it is non-empty. The copied
            // answer gets cdWorkflowResposta 0L instead of the source's value.
            if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0 && !questao.getListaResposta().get(0).getResposta().equals("")) {
                WorkflowResposta resposta = new WorkflowResposta();
                resposta.setIdQuestao(workflowFormData.getField());
                resposta.setCdWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
                resposta.setCdWorkflowResposta(0L);
                if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                    resposta.setResposta(questao.getListaResposta().get(0).getResposta());
                } else {
                    resposta.setResposta("");
                }
                workflowFormData.addResposta(resposta);
            }

            // Visibility, read-only and required flags follow the form data already in the
            // fragment when a match is found; otherwise the clone keeps its own flags.
            WorkflowFormData originalWFM = getWorkflowFormDataByName(
                    workflowRequest.getAttributeFragment().getListFormData(), questao.getId());
            if (originalWFM != null) {
                workflowFormData.setVisible(originalWFM.isVisible());
                workflowFormData.setReadOnly(originalWFM.isReadOnly());
                workflowFormData.setRequired(originalWFM.isRequired());
            }
            list.add(workflowFormData);
        }
        // Replaces the fragment's whole list, so questions absent from listFormData are dropped.
        workflowRequest.getAttributeFragment().setListFormData(list);
    }

    private void refreshGISAttributes(WorkflowRequest workflowRequest) {
        if (workflowRequest.getAttributeFragment() != null
                && !workflowRequest.savedAttributes()) {
            HashMap<String, Object> fields = new HashMap<>();

            // Attributes come from the second geometry only when the first carries an affected
            // area and there are exactly two geometries; otherwise they come from the first.
            Map<String, Object> attributes = workflowRequest.getWorkflowRequestGeometries()
                    .get((hasAffectedArea(workflowRequest.getWorkflowRequestGeometries().get(0))
                            && workflowRequest.getWorkflowRequestGeometries()
                            .size() == 2) ? 1 : 0).getAttributes();

            if (attributes != null) {

                // A key is dropped as soon as any geometry holds a different non-null value for
                // it. A missing key or a null on either side keeps it. Example: {x:1, y:2} against
                // {x:1, y:3} leaves only x.
                for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                    List<String> list = new ArrayList<>();

                    for (String key : attributes.keySet()) {
                        if (workflowRequestGeometry.getAttributes() != null &&
                                workflowRequestGeometry.getAttributes().containsKey(key)
                                && attributes.get(key) != null
                                && workflowRequestGeometry.getAttributes().get(key) != null
                                && !attributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key)))
                            list.add(key);
                    }

                    // Keys are removed only after the keySet loop ends, because removing while
                    // iterating a HashMap's keySet throws ConcurrentModificationException.
                    for (String key : list)
                        attributes.remove(key);
                }

                for (String key : attributes.keySet()) {
                    if (attributes.get(key) != null)
                        fields.put(key, String.valueOf(attributes.get(key)));
                }

            }

            // An empty fields map is still applied when no source attributes exist.
            workflowRequest.getAttributeFragment().setFields(fields);
            workflowRequest.getAttributeFragment().refresh(false);
            // Marking the request saved means later calls skip it until the flag is cleared
            // elsewhere. The fields are still set to an empty map when the source attributes were
            // null.
            workflowRequest.setSavedAttributes(true);
        }

    }

    /**
     * AREA_SELECT never flags a spatial update. INSERT flags it only without an affected area.
     * UPDATE and UPDATE_INSERT follow the request's own hasSpatialUpdate(). Any other operation
     * yields false.
     */
    private boolean getFlagSpatialUpdate() {
        return geometryOperation != WorkflowGeometryOperation.AREA_SELECT
                && ((geometryOperation == WorkflowGeometryOperation.INSERT && !hasFlagAffectedArea())
                || ((geometryOperation == WorkflowGeometryOperation.UPDATE
                || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)
                && currentWorkflowRequest.hasSpatialUpdate()));
    }

    /**
     * Publishes size, unit, spatial-update and percentage fields of the current request to its
     * attribute form.
     */
    private void refreshGISAttributes() {
        if (currentWorkflowRequest.getAttributeFragment() != null) {

            double totalArea = 0;
            if (geometryType != WorkflowGeometryType.POINT) {

                // With an affected area and exactly two geometries, only the second geometry's
                // parts are summed; otherwise every part of every geometry counts. Points skip
                // this and keep a size of 0.
                if (hasFlagAffectedArea() && currentWorkflowRequest.getWorkflowRequestGeometries().size() == 2) {
                    for (Geometry geo : currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        totalArea += getGeometrySize(geo);
                    }
                } else {
                    for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geo : wig.getGeometryList()) {
                            totalArea += getGeometrySize(geo);
                        }
                    }
                }
            }
            // The size is stored even when it is 0.
            currentWorkflowRequestGeometry.setGeometrySize(totalArea);
            HashMap<String, Object> attrib = new HashMap<>();
            currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE,
                    String.valueOf(currentWorkflowRequestGeometry.getGeometrySize()));

            // The unit abbreviation is set only once per request. Points get an empty string.
            if (currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) == null) {
                String unidadeAbrev = "";
                if (geometryType == WorkflowGeometryType.LINE) {
                    unidadeAbrev = getLinearUnit().getAbbreviation();
                } else if (geometryType == WorkflowGeometryType.POLYGON) {
                    unidadeAbrev = getAreaUnit().getAbbreviation();
                }
                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEO_ABREV, unidadeAbrev);
            }

            // The spatial-update flag and percentage are published only for single geometries, or
            // for a multigeometry with fewer than two entries.
            if (!isMultigeometry() || currentWorkflowRequest.getWorkflowRequestGeometries().size() < 2) {

                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE, Boolean.toString(getFlagSpatialUpdate()));

                // The percentage is recomputed only when both sizes are positive, so a zero
                // original size never reaches getPercentSize. Otherwise the previous percentage is
                // written again.
                if (totalArea > 0 && currentWorkflowRequestGeometry.getOriginalGeometrySize() > 0) {

                    currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentSize(totalArea, currentWorkflowRequestGeometry.getOriginalGeometrySize()));
                }
                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE, String.valueOf(currentWorkflowRequestGeometry.getPercentGeometrySize()));
            }


            // Keep only attributes whose values do not differ between the geometries
            if (currentWorkflowRequest != null && !currentWorkflowRequest.savedAttributes()
                    && currentWorkflowRequestGeometry.getAttributes() != null) {

                // Working on a clone keeps the geometry's own map intact while keys are removed.
                // The cast throws ClassCastException if getAttributes() returns anything but a
                // HashMap.
                Map<String, Object> att = (Map<String, Object>) ((HashMap<String, Object>)
                        currentWorkflowRequestGeometry.getAttributes()).clone();

                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    List<String> list = new ArrayList<>();

                    for (String key : att.keySet()) {
                        if (wig.getAttributes() != null && wig.getAttributes().containsKey(key)
                                && att.get(key) != null && wig.getAttributes().get(key) != null
                                && !att.get(key).equals(wig.getAttributes().get(key))) {
                            list.add(key);
                        }
                    }

                    for (String key : list) {
                        att.remove(key);
                    }
                }
                for (String key : att.keySet()) {
                    if (att.get(key) != null)
                        attrib.put(key, String.valueOf(att.get(key)));
                }
            }


            // Precedence in attrib is: merged geometry attributes, then overridden by
            // attributesToCopy, then by the request's own attributes. The copy map is consumed
            // once and nulled.
            if (currentWorkflowRequest.getAttributesToCopy() != null) {

                for (String key : currentWorkflowRequest.getAttributesToCopy().keySet()) {
                    if (currentWorkflowRequest.getAttributesToCopy().get(key) != null) {
                        attrib.put(key, String.valueOf(currentWorkflowRequest.getAttributesToCopy().get(key)));
                    }
                }
                currentWorkflowRequest.setAttributesToCopy(null);
            }

            for (String key : currentWorkflowRequest.getAttributes().keySet()) {
                attrib.put(key, currentWorkflowRequest.getAttributes().get(key));
            }

            currentWorkflowRequest.getAttributeFragment().setFields(attrib);


            // The flag is cleared before the new fragment is built, so the form copy happens only
            // once per request. The new fragment receives the same attrib map.
            if (currentWorkflowRequest.isCopiedFromForm()) {
                currentWorkflowRequest.setCopiedFromForm(false);
                currentWorkflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setProcessDefinitionKey(workflowProcessDefinition.getId())
                                .setFields(attrib)
                                .setWorkflowTool(this)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                                        onSaveAttributes(), onCloseAttributes()));
                currentWorkflowRequest.getAttributeFragment().setCopyAllOnInit(true);

            }


        }
    }

    private View.OnClickListener ibSplitClear_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clear is recorded as its own history step, so undo can restore the points that
                // were there before.
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.incCurrentSplitPosition();
                // A clone is stored so that later edits to the live split points cannot alter this
                // snapshot.
                currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(),
                        (ArrayList) currentWorkflowRequest.getSplitPoints().clone());
                graphicsLayerSplit.removeAll();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSplitRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Redo only moves forward while a later snapshot exists, which keeps the position
                // within 0..size-1.
                if (currentWorkflowRequest.getCurrentSplitPosition() < currentWorkflowRequest.getCachedSplitPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentSplitPosition();
                    // The snapshot is cloned on restore so that editing the live points leaves the
                    // history entry unchanged.
                    currentWorkflowRequest.setSplitPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedSplitPoints().get(currentWorkflowRequest.getCurrentSplitPosition())).clone());
                    // The layer is emptied before the line and then the vertices are redrawn from
                    // the restored points.
                    graphicsLayerSplit.removeAll();
                    drawSplitLine();
                    drawSplitVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSplitUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the oldest snapshot, so undo stops there.
                if (currentWorkflowRequest.getCurrentSplitPosition() > 0) {
                    currentWorkflowRequest.decCurrentSplitPosition();
                    currentWorkflowRequest.setSplitPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedSplitPoints().get(currentWorkflowRequest.getCurrentSplitPosition())).clone());
                    graphicsLayerSplit.removeAll();
                    drawSplitLine();
                    drawSplitVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() > 0) {
                    currentWorkflowRequest.decCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }


    private View.OnClickListener ibSelectByDrawingRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPointInSelectionTool();
            }


        };
    }

    private View.OnClickListener ibSelectByDrawingAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTool = ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llSelectByDrawing.setVisibility(View.GONE);
                // Remembers the draw position at the moment auto-collection starts.
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
                autoCollect(ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibIntersectUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() > 0) {
                    currentWorkflowRequest.decCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }


    private View.OnClickListener ibIntersectRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibIntersectAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPointInSelectionTool();
            }


        };
    }

    private View.OnClickListener ibIntersectAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTool = ToolEnum.INTERSECT_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llIntersect.setVisibility(View.GONE);
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
                autoCollect(ToolEnum.INTERSECT_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibSplitAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTool = ToolEnum.SPLIT_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llSplit.setVisibility(View.GONE);
                // Split auto-collection records the split history position, not the draw position.
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentSplitPosition();
                autoCollect(ToolEnum.SPLIT_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibAutoCollectPlay_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause are toggled together so that only one of them is enabled at a
                // time.
                enableView(ibAutoCollectPause);
                disableView(ibAutoCollectPlay);
                // timerGPSAuto stays non-null after cancel(), so a later play still reaches
                // scheduleTimerGPS. A cancelled java.util.Timer accepts no new tasks.
                if (timerGPSAuto != null) {
                    scheduleTimerGPS(selectedTool);
                }
            }
        };
    }

    private View.OnClickListener ibAutoCollectPause_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableView(ibAutoCollectPause);
                enableView(ibAutoCollectPlay);
                if (timerGPSAuto != null) {
                    timerGPSAuto.cancel();
                }
            }
        };
    }

    private View.OnClickListener ibEditVertexClear_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing leaves one empty GeoPoint rather than an empty list. The cleared state
                // is pushed as a new history entry so it can be undone.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentPosition++;
                cachedPoints.add(currentPosition, (ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                graphicsLayerCurrentEdit.removeAll();
                // The saved geometry is redrawn first, as background, because removeAll wiped it
                // from the edit layer.
                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }


    private View.OnClickListener ibEditVertexRedo_OnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redo is possible only while a newer snapshot exists past currentPosition.
                if (currentPosition < cachedPoints.size()-1){
                    currentPosition++;

                    // Restore a clone so that later edits do not write back into the history
                    // entry.
                    currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) cachedPoints.get(currentPosition).clone());
                    // Clear the edit layer before redrawing, so vertices from the replaced state
                    // do not stay on screen.
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            }
        };
    }
    private View.OnClickListener ibEditVertexUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 holds the initial state of the part, so undo stops there.
                if (currentPosition > 0){
                    currentPosition--;

                    currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) cachedPoints.get(currentPosition).clone());
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibEditVertexNewPart_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask before starting a new part only when there is edit history (currentPosition
                // > 0) and the first saved part already has points. "Yes" saves the current
                // geometry and "No" discards it.
                if (cachedPoints != null
                        && currentPosition > 0
                        && currentWorkflowRequest.getSavedPoints() != null
                        && currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() > 0) {

                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.workflow_dlg_unsaved_geometry), getString(R.string.label_sim), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNewPart(true);
                        }
                    }, getString(R.string.label_nao), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNewPart(false);
                        }
                    });
                }
                else{
                    // With no prompt, the geometry is saved only when the first saved part is
                    // empty.
                    startNewPart(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0);
                }
            }
        };
    }

    /**
     * The current edit is saved or cancelled first, before the geometry is reset. Resetting first
     * would lose the points that changedGeometryIfChangedPoints needs.
     */
    private void startNewPart(boolean saveCurrentGeometry){

        if (saveCurrentGeometry) {
            changedGeometryIfChangedPoints();
            deselectTool();
        }else{
            cancelEditVextex();
        }

        this.selectTool(ToolEnum.EDIT_VERTEX);

        // A new part always starts with exactly one empty GeoPoint in geo points, mid points and
        // saved points. Code such as updateArea reads index 0 without checking for an empty list.
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setCurrentGeometry(null);

        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());

        // Reset the history to a single snapshot of the empty part, so undo cannot go back into
        // the previous part.
        this.currentPosition = 0;
        this.cachedPoints = new ArrayList<>();
        this.cachedPoints.add(this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        printGeometries();

    }

    private View.OnClickListener ibEditVertexAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPoint(selectedTool, false);
            }
        };
    }

    public void finishCurrentFragment() {
        boolean savedAll = true;

        // Any request with pending changes is enough to need the second "unsaved" prompt.
        for (WorkflowRequest wip : listWorkflowRequest){
            if (wip.hasPendingChanges()){
                savedAll = false;
                break;
            }
        }

        // savedAll is evaluated now and captured by the listener. Changes made while the dialog is
        // open do not affect it.
        DialogUtils.showConfirmDialog(this.getContext(),
                getString(R.string.workflow_dlg_close_title),
                getString(R.string.workflow_dlg_close_message),
                getString(R.string.label_sim),
                dialogFinishConfirm(savedAll),
                getString(R.string.label_nao),
                dialogFinishCancel());
    }

    /**
     * "No" only dismisses the dialog and the tool stays active.
     */
    private DialogInterface.OnClickListener dialogFinishCancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    private DialogInterface.OnClickListener dialogFinishConfirm(final boolean savedAll) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (savedAll) {
                    finishFragment();
                }else {
                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_close_title),
                            getString(R.string.workflow_dlg_unsaved_request), getString(R.string.label_sim), dialogSaveConfirm(),
                            getString(R.string.label_nao), dialogSaveDiscard());
                }
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveConfirm() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing happens if validation fails, so the fragment stays open with the edits.
                if (validate()) {
                    showSaveWorkflowConfirm(true);
                }
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveDiscard() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishFragment();
            }
        };
    }

    /**
     * Teardown order matters. The tool is deselected while its layers still exist, the listeners
     * are restored, the graphics layers are removed, and only then is the fragment closed.
     */
    private void finishFragment() {
        // Deselect the tool if any
        this.deselectTool();

        // removes workflow layer
        this.removeWorkflowLayer();

        // Restore the layer visibility as it was before
        this.restoreOriginalLayerVisibility();

        // Restore onSingleTapListener from the map
        if (this.oldSingleTapListener != null) {
            // Restore the listeners only if some were captured. Otherwise the tool's own listeners
            // stay on the map.
            this.mapView.setOnSingleTapListener(this.oldSingleTapListener);
        }

        // Restore LongPressListener from the map
        if (this.oldLongPressListener != null) {
            this.mapView.setOnLongPressListener(this.oldLongPressListener);
        }

        if (this.graphicsLayerCurrentEdit != null){
            this.mapView.removeLayer(this.graphicsLayerCurrentEdit);
        }
        if (this.graphicsLayerCurrentEditHist != null){
            this.mapView.removeLayer(this.graphicsLayerCurrentEditHist);
        }

        if (this.graphicsLayerExtra != null){
            this.mapView.removeLayer(this.graphicsLayerExtra);
        }

        if (this.graphicsLayerAllItemPaths != null){
            this.mapView.removeLayer(this.graphicsLayerAllItemPaths);
        }

        if (this.graphicsLayerSplit != null){
            this.mapView.removeLayer(this.graphicsLayerSplit);
        }

        if (this.graphicsLayerInactive != null){
            this.mapView.removeLayer(this.graphicsLayerInactive);
        }

        if (this.graphicsLayerAffectedArea != null){
            this.mapView.removeLayer(this.graphicsLayerAffectedArea);
        }

        if (this.graphicsLayerDrawTool != null) {
            this.mapView.removeLayer(this.graphicsLayerDrawTool);
        }

        // Close the Fragment
        FragmentManager manager = this.getActivity().getSupportFragmentManager();
        // Removing the fragment and popping the back stack together leave no empty back-stack
        // entry behind.
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();
        manager.popBackStack();

        // Redesenha os workflows no mapa após finalizar o fragment
        ((MapActivity) getActivity()).drawWorkflows();
        ((MapActivity) getActivity()).finishTool();
    }

    private void removeWorkflowLayer(){
        if (workflowLayer != null){
            mapView.removeLayer(workflowLayer);
        }

        // Besides workflowLayer, every layer whose name starts with "WKF_LAYER_" is removed.
        // Unnamed layers are skipped.
        for(Layer layer : mapView.getLayers()){
            if(layer.getName() != null && layer.getName().startsWith("WKF_LAYER_")) mapView.removeLayer(layer);
        }
    }

    /**
     * Measures only the first part (index 0), and needs at least 2 points. Lines get a length in
     * the linear unit; every other geometry type gets a geodesic area in the area unit. When the
     * result is 0 or less, the label is cleared and no abbreviation is stored.
     */
    public void updateArea(boolean showArea) {
        Unit unit = null;
        double selectedArea = 0;

        String unidadeAbrev = "";

        if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {

            if (this.geometryType == WorkflowGeometryType.LINE) {
                Polyline line = new Polyline();
                line.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));

                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    line.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                unit = getLinearUnit();
                unidadeAbrev = unit.getAbbreviation();
                // calculateLength2D gives the planar length in map units, which convertFromMeters
                // then treats as meters.
                selectedArea = line.calculateLength2D();
                selectedArea = ((LinearUnit) unit).convertFromMeters(selectedArea);

            } else {
                MultiPath multipath = new Polygon();
                multipath.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));

                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    multipath.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                double tempArea;

                unit = getAreaUnit();
                unidadeAbrev = unit.getAbbreviation();

                if (this.geometryType == WorkflowGeometryType.LINE) {
                    tempArea = GeometryEngine.geodesicLength(multipath, mapView.getSpatialReference(), getLinearUnit());
                } else {

                    tempArea = GeometryEngine.geodesicArea(multipath,
                            mapView.getSpatialReference(), getAreaUnit());

                }

                // The sign of a geodesic area depends on ring orientation, so a negative value
                // here means the ring was drawn the other way round.
                if (tempArea < 0) multipath.reverseAllPaths();
                selectedArea = tempArea;
            }

        }

        if (selectedArea > 0) {
            NumberFormat f = NumberFormat.getNumberInstance();

            // Storing the abbreviation fixes the unit for this request. After this, getLinearUnit
            // and getAreaUnit prefer it over the user preferences.
            currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEO_ABREV, unidadeAbrev);

            // Point geometries never show a label, even when showArea is true.
            if (showArea && this.geometryType != WorkflowGeometryType.POINT){
                tvArea.setText(String.format("%s %s ", f.format(selectedArea), unidadeAbrev));
                tvArea.setVisibility(View.VISIBLE);
            }else{
                tvArea.setText("");
            }

        } else {
            tvArea.setText("");
        }

        // Runs even when nothing was measured. A clone is stored so that further edits to
        // currentWorkflowRequestGeometry do not change the request's list.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
    }

    /**
     * Priority order: the request's stored abbreviation, then the user's LINEAR_UNIT preference,
     * then the default distance unit. Any exception is logged and falls through to the default.
     */
    public LinearUnit getLinearUnit(){
        Unit unit = null;

        try {
            // FIELD_GEO_ABREV is shared with getAreaUnit. updateArea writes a linear abbreviation
            // for LINE geometries and an area abbreviation for the rest.
            if (currentWorkflowRequest.getAttributes()!= null && currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) != null) {

                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV).toString()).getUnit();

            } else if (userPreferences.size() > 0) {
                // Get Lineal Unit
                for (UserPreference userPreference : userPreferences) {

                    if (userPreference.getPreferenceKey().equals("LINEAR_UNIT")) {
                        unit = userPreference.getUnit();
                        break;
                    }

                }
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "getLinearUnit", e);
        }

        if (unit == null){

            unit = UnidadeMedidaUtils.getUnidadeDistanciaPadrao().getUnit();

        }

        return (LinearUnit) unit;
    }

    /**
     * Same priority as getLinearUnit, using the AREA_UNIT preference and then the default area
     * unit.
     */
    public AreaUnit getAreaUnit(){
        Unit unit = null;
        try {

            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) != null) {

                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV).toString()).getUnit();

            } else if (userPreferences.size() > 0) {
                // Get Area Unit
                for (UserPreference userPreference : userPreferences) {

                    if (userPreference.getPreferenceKey().equals("AREA_UNIT")) {
                        unit = userPreference.getUnit();
                        break;
                    }

                }

            }
        }catch(Exception e){
            ExceptionManager.manageException(this.getClass().getName(), "getAreaUnit", e);
        }

        if (unit == null){
            unit = UnidadeMedidaUtils.getUnidadeAreaPadrao().getUnit();
        }

        return (AreaUnit) unit;
    }

    public List<WorkflowEditTheme> getWorkflowEditThemes() {

        // The themes come in a fixed order, dark first and then light.
        List<WorkflowEditTheme> workflowEditThemes = new LinkedList<>();
        workflowEditThemes.add(getDarkTheme());
        workflowEditThemes.add(getLightTheme());

        return workflowEditThemes;
    }


    private WorkflowEditTheme getDarkTheme() {
        SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.white));
        // An alpha of 0 hides the fill, so layer features draw as white outlines only.
        simpleFillSymbol.setAlpha(0);
        simpleFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.white), 1));

        SimpleRenderer simRenderer = new SimpleRenderer(simpleFillSymbol);

        //Current Poligon
        SimpleFillSymbol selectedFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate));
        // Alpha runs from 0 to 255. 100 is about 39% opacity, 30 about 12% and 50 about 20%.
        selectedFillSymbol.setAlpha(100);
        selectedFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate), 4));

        //Historical Polygons
        SimpleFillSymbol histFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        histFillSymbol.setAlpha(100);
        histFillSymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        histFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.alizarin), 1, SimpleLineSymbol.STYLE.DASHDOTDOT));

        //Other Polygons same workflow
        SimpleFillSymbol extraFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.alizarin));
        extraFillSymbol.setAlpha(30);
        extraFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.pomegranate), 2));

        //Other Workflows
        SimpleFillSymbol outerFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.concrete));
        outerFillSymbol.setAlpha(100);
        outerFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 1));

        // Selected Under Tool
        SimpleFillSymbol selectInToolFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole));
        selectInToolFillSymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectInToolFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole), 4));

        // Affected Area
        SimpleFillSymbol interseccaoFillSymbol = new SimpleFillSymbol(Color.rgb(100, 150, 255));

        // All Items
        SimpleFillSymbol itemGeometryFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.orange));
        itemGeometryFillSymbol.setAlpha(50);
        itemGeometryFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.orange), 2));

        return new WorkflowEditTheme("DARK", getString(R.string.workflow_theme_dark))
                .setLayerRenderer(simRenderer)
                .setMarkerSymbols(new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.turquoise), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.clouds), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 20, SimpleMarkerSymbol.STYLE.CIRCLE)
                        , new SimpleMarkerSymbol(Color.rgb(127, 140, 141), 20, SimpleMarkerSymbol.STYLE.CIRCLE))
                .setFillSymbols(selectedFillSymbol
                        , histFillSymbol
                        , extraFillSymbol
                        , outerFillSymbol
                        , interseccaoFillSymbol
                        , itemGeometryFillSymbol)
                .setSelectedInToolSymbol(selectInToolFillSymbol);
    }

    private WorkflowEditTheme getLightTheme() {

        SimpleFillSymbol simFillSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        simFillSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 1));
        SimpleRenderer simRenderer = new SimpleRenderer(simFillSymbol);

        //selectedSymbol
        SimpleFillSymbol selectedSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue));
        // Alpha 100 of 255 leaves the selected fill partly see-through.
        selectedSymbol.setAlpha(100);
        selectedSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue), 4));

        //selectedInGeometrySymbol
        SimpleFillSymbol selectedInGeometrySymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.cape_honey));
        selectedInGeometrySymbol.setAlpha(100);
        selectedInGeometrySymbol.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectedInGeometrySymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 4, SimpleLineSymbol.STYLE.DASHDOTDOT));

        //innerSymbol
        SimpleFillSymbol innerSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt));
        // Alpha 0 draws only the outline of inner parts.
        innerSymbol.setAlpha(0);
        innerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 2));

        //outerSymbol
        SimpleFillSymbol outerSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.asbestos));
        outerSymbol.setAlpha(100);
        outerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.asbestos), 1));

        //selectedInToolSymbol
        SimpleFillSymbol selectedSymbolInList = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole));
        selectedSymbolInList.setStyle(SimpleFillSymbol.STYLE.CROSS);
        selectedSymbolInList.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.belize_hole), 4));

        //overlapSymbol
        SimpleFillSymbol overlapSymbol = new SimpleFillSymbol(Color.rgb(100, 150, 255));

        //overlapedSymbol
        SimpleFillSymbol overlapedSymbol = new SimpleFillSymbol(ResourcesUtil.getColorFromResources(R.color.orange));
        innerSymbol.setAlpha(0);
        innerSymbol.setOutline(new SimpleLineSymbol(ResourcesUtil.getColorFromResources(R.color.orange), 2));

        return new WorkflowEditTheme("LIGHT", getString(R.string.workflow_theme_light))
            .setLayerRenderer(simRenderer)
            .setMarkerSymbols( new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.turquoise), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.midnight_blue), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(ResourcesUtil.getColorFromResources(R.color.concrete), 20, SimpleMarkerSymbol.STYLE.CIRCLE), new SimpleMarkerSymbol(Color.rgb(127, 140, 141), 20, SimpleMarkerSymbol.STYLE.CIRCLE))
            .setFillSymbols(selectedSymbol, selectedInGeometrySymbol, innerSymbol, outerSymbol, overlapSymbol, overlapedSymbol)
            .setSelectedInToolSymbol(selectedSymbolInList);
    }

    /**
     * Records each layer's visibility by ID, then leaves only basemap layers visible.
     */
    private void saveOriginalLayerVisibility() {
        originalLayerVisibility = new HashMap<Long, Boolean>();
        for (Layer tempLayer : mapView.getLayers()) {
            // Graphics layers and the workflow layer are not recorded, so restore never touches
            // them.
            if(tempLayer instanceof GraphicsLayer ||
                    workflowLayer != null && workflowLayer.getID() == tempLayer.getID()) {
                // Graphics layers and the workflow layer keep their visibility
                continue;
            }
            originalLayerVisibility.put(tempLayer.getID(), tempLayer.isVisible());
            tempLayer.setVisible(isBasemapLayer(tempLayer));
        }
    }

    /**
     * Does nothing if visibility was never saved.
     */
    private void restoreOriginalLayerVisibility() {
        if(originalLayerVisibility == null) {
            return;
        }
        for (Iterator<Map.Entry<Long, Boolean>> it = originalLayerVisibility.entrySet().iterator(); it.hasNext();) {
            try {
                Map.Entry<Long, Boolean> pair = it.next();
                Layer tempLayer = mapView.getLayerByID(pair.getKey());
                if (tempLayer != null) tempLayer.setVisible(pair.getValue());
                // Each entry is removed once applied, so a later restore does not apply it twice;
                // a layer no longer on the map is skipped.
                it.remove();
            } catch (Exception e) {
                ExceptionManager.manageException(this.getClass().getName(), "restoreOriginalLayerVisibility", e);
            }
        }
    }

    /**
     * Only these tiled and OpenStreetMap layers count as basemaps and stay visible while editable
     * layers only is on.
     */
    private boolean isBasemapLayer(Layer layer) {
        return layer instanceof ArcGISLocalTiledLayer ||
                layer instanceof ArcGISTiledMapServiceLayer ||
                layer instanceof OpenStreetMapLayer;
    }

    public void showWorkflowSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        //This will inflate the .xml to your alert dialog
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_workflow_settings,null);
        alertDialog.setView(dialogView);

        Switch swtLayerEditable = (Switch) dialogView.findViewById(R.id.workflow_settings_layes_editable);
        swtLayerEditable.setChecked(editableLayerOnly);
        swtLayerEditable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editableLayerOnly = isChecked;
                // Switching on hides non-basemap layers, and switching off brings back the
                // recorded visibility.
                if(editableLayerOnly) {
                    saveOriginalLayerVisibility();
                } else {
                    restoreOriginalLayerVisibility();
                }
            }
        });

        Switch swtMiddleVertex = (Switch) dialogView.findViewById(R.id.workflow_settings_middle_vertex);
        swtMiddleVertex.setChecked(showMiddleVertex);
        swtMiddleVertex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showMiddleVertex = isChecked;
            }
        });

        // Finds the current theme by ID; if none matches, the spinner keeps its first item.
        int i = 0, currentPosition = -1;
        for(WorkflowEditTheme tempEditTheme : editThemes) {
            if(editTheme.getID().equals(tempEditTheme.getID())) {
                currentPosition = i;
            }
            i++;
        }
        Spinner spThemes = (Spinner) dialogView.findViewById(R.id.workflow_settings_theme);
        ArrayAdapter<WorkflowEditTheme> areaOperadoraAdapter = new ArrayAdapter<WorkflowEditTheme>(this.getContext(), android.R.layout.simple_spinner_item, editThemes);
        areaOperadoraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spThemes.setAdapter(areaOperadoraAdapter);
        if(currentPosition > -1) spThemes.setSelection(currentPosition);
        // Spinner also reports the initial selection, so this runs once when the dialog opens,
        // reapplying the theme and deselecting the tool.
        spThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editTheme = editThemes.get(position);
                if(workflowLayer != null) {
                    // The new renderer is applied to the workflow layer right away, not on OK.
                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());
                }
                deselectTool();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        alertDialog.setCancelable(true);
        // OK only closes the dialog; every setting already took effect when it was changed.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Builds one new WorkflowRequest for each overlapped geometry of the current geometry, and
     * replaces listWorkflowRequest.
     */
    public void prepareAffectedAreaSave() {
        listWorkflowRequest = new ArrayList<>();
        // Form data is read once and each form gets its own clone of the list; ArrayList.clone is
        // shallow, so the WorkflowFormData items are shared.
        ArrayList<WorkflowFormData> originalListFormData = (ArrayList<WorkflowFormData>) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L, false);
        for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
            WorkflowRequest workflowRequest = new WorkflowRequest();
            workflowRequest.setHasSelectedFeature(true);
            workflowRequest.setIsNewRequest(true);
            workflowRequest.setWorkflowRequestGeometries(new ArrayList<WorkflowRequestGeometry>());
            workflowRequest.setSavedAttributes(false);
            workflowRequest.setPendingChanges(false);
            workflowRequest.setAtivo("S");

            WorkflowRequestGeometry geometryNew = new WorkflowRequestGeometry();
            geometryNew.setGeometryList(new ArrayList<Geometry>());
            geometryNew.setGeometryOrigin(new ArrayList<>());
            geometryNew.setSpatialUpdate(false);
            // The first entry of each new request always holds the current geometry.
            geometryNew.getGeometryList().add(currentWorkflowRequestGeometry.getCurrentGeometry());

            workflowRequest.getWorkflowRequestGeometries().add(geometryNew);

            WorkflowRequestGeometry geometryOverlaped = new WorkflowRequestGeometry();
            geometryOverlaped.setGeometryList(new ArrayList<Geometry>());
            geometryOverlaped.setGeometryOrigin(new ArrayList<>());
            geometryOverlaped.setSpatialUpdate(false);
            // The overlapped entry takes the overlapped geometry list itself, replacing the empty
            // list set just above.
            geometryOverlaped.setGeometryList((ArrayList<Geometry>) overlapedGeometry.getGeometries());

            if(geometryOverlaped.getGeometryList().size() > 0) {
                geometryOverlaped.setGeoPoints(new ArrayList<GeoPoint>());
                geometryOverlaped.getGeoPoints().add(new GeoPoint());
                // The last overlapped geometry becomes the current one; the MultiPath cast needs a
                // polygon or polyline here.
                geometryOverlaped.setCurrentGeometry(geometryOverlaped.getGeometryList().get(geometryOverlaped.getGeometryList().size() -1).copy());
                Object multipath  = geometryOverlaped.getCurrentGeometry().copy();

                MultiPath currentGeometry = (MultiPath) multipath;
                for (int i = 0; i < currentGeometry.getPointCount(); i++) {
                    geometryOverlaped.getGeoPoints().get(0).getPoints().add(currentGeometry.getPoint(i));
                }

                geometryOverlaped.setGeometrySize(0);
                geometryOverlaped.setSelectedPoint(null);

                // The size attribute is the sum of getGeometrySize over all overlapped parts,
                // stored as a string, e.g. 120.5 and 79.5 give "200.0".
                double totalArea = 0;
                for(Geometry overGeo : geometryOverlaped.getGeometryList()) {
                    totalArea = totalArea + getGeometrySize(overGeo);
                }
                overlapedGeometry.getGeometryAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE, String.valueOf(totalArea));

                geometryOverlaped.setAttributes(overlapedGeometry.getGeometryAttributes());

                workflowRequest.getWorkflowRequestGeometries().add(geometryOverlaped);
            }
            DynamicFormFragment overlapedAttributesFragmentOverlaped = new DynamicFormFragment();
            overlapedAttributesFragmentOverlaped.setProcessDefinitionKey(workflowProcessDefinition.getId(), (List)originalListFormData.clone())
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes());
            workflowRequest.setAttributeFragment(overlapedAttributesFragmentOverlaped);

            if(workflowRequest.getWorkflowRequestGeometries().size() > 0) {
                copyListFormData(workflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());
                refreshGISAttributes(workflowRequest);

                listWorkflowRequest.add(workflowRequest);
            }
        }

        // Needs at least one overlapped geometry; with none the position is -1 and get throws
        // IndexOutOfBoundsException.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

        // Selects the last geometry of the last request, which is the overlapped entry when it had
        // parts, else the current geometry copy.
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
        currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Removing a part is only allowed while the geometry has no spatial update, so the
        // original geometry is still there to fall back on.
        if(isMultigeometry() && !currentWorkflowRequestGeometry.hasSpatialUpdate()) { // Multigeometry deve ter geometria original para poder "deleter"
            WorkflowRequestGeometry selectedGeometry = null;

            Point mapPoint = mapView.toMapPoint(x, y);
            // 9001: meter
            Geometry t = GeometryEngine.buffer(mapPoint, mapView.getSpatialReference(), TOUCH_BUFFER, Unit.create(9001));
            Polygon p = (Polygon) t;

            boolean isCurrentGeometry = false;

            int geometryPosition = -1;
            // Only the first WorkflowRequestGeometry with any part inside the 10 m touch buffer is
            // picked; geometryPosition is its index as found by indexOf.
            for(WorkflowRequestGeometry workflowRequestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if(selectedGeometry == null) {
                    geometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry);
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        if(GeometryEngine.intersects(p, geo, mapView.getSpatialReference())) {
                            selectedGeometry = workflowRequestGeometry;
                            isCurrentGeometry = currentWorkflowRequestGeometry.equals(workflowRequestGeometry);
                            break;
                        }
                    }
                } else {
                    break;
                }
            }

            // A geometry with a spatial update is never removed, even if it was hit.
            if(selectedGeometry != null && !selectedGeometry.hasSpatialUpdate()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(geometryPosition);
                // Pending changes are only raised if they were already pending or the attributes
                // were saved before.
                currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.savedAttributes());
                currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0);

                // If the last geometry was removed, the current geometry is reset to an empty one
                // and added back at position 0, so the request always keeps at least one entry.
                if(currentWorkflowRequest.getWorkflowRequestGeometries().size() == 0) {
                    currentWorkflowRequest.setHasSelectedFeature(false);

                    currentWorkflowRequestGeometry.setSpatialUpdate(false);
                    currentWorkflowRequestGeometry.setCdWorkflowGeometria(-1L);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());

                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);

                    currentWorkflowRequestGeometry.setAttributes(new HashMap<>());
                    currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    currentWorkflowRequestGeometryPosition = 0;
                    currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                } else if(isCurrentGeometry) {
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                } else if(geometryPosition < currentWorkflowRequestGeometryPosition) { // Remover uma geometria a esquerda reduza a posicao
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequestGeometryPosition - 1;
                }

                printGeometries();
                updateButtonMultigeometryVisibility();
                zoomToCurrentGeometry();
            }

        }
        // The long press is always reported as handled, even when nothing was removed.
        return true;
    }
}
