package com.telrenor.gisagri;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.google.gson.Gson;
import com.telrenor.gisagri.adapters.cardview.CardCollectAdapter;
import com.telrenor.gisagri.adapters.cardview.CardRecentAdapter;
import com.telrenor.gisagri.adapters.listview.WorkflowExpandableListAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.tools.BasemapsGalleryFragment;
import com.telrenor.gisagri.fragments.tools.CollectDialogFragment;
import com.telrenor.gisagri.fragments.tools.CuboTool;
import com.telrenor.gisagri.fragments.tools.DrawAndMeasureTool;
import com.telrenor.gisagri.fragments.tools.EditTool;
import com.telrenor.gisagri.fragments.tools.FragmentTool;
import com.telrenor.gisagri.fragments.tools.GISagriLinkMapTool;
import com.telrenor.gisagri.fragments.tools.IdentifyTool;
import com.telrenor.gisagri.fragments.tools.InspectTool;
import com.telrenor.gisagri.fragments.tools.LayerLegendInMapTool;
import com.telrenor.gisagri.fragments.tools.RecentDialogFragment;
import com.telrenor.gisagri.fragments.tools.RouteTool;
import com.telrenor.gisagri.fragments.tools.SearchTool;
import com.telrenor.gisagri.fragments.tools.ShareTool;
import com.telrenor.gisagri.fragments.tools.WorkflowFilterDialogFragment;
import com.telrenor.gisagri.fragments.tools.WorkflowTool;
import com.telrenor.gisagri.map.widgets.CompassWidget;
import com.telrenor.gisagri.map.widgets.GPSWidget;
import com.telrenor.gisagri.map.widgets.GeocodeWidget;
import com.telrenor.gisagri.map.widgets.GeofenceWidget;
import com.telrenor.gisagri.map.widgets.PanoramaWidget;
import com.telrenor.gisagri.map.widgets.ScaleWidget;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.Extent;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.models.GeofenceGeometry;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.models.RecentMenuOption;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinitionDetail;
import com.telrenor.gisagri.models.WorkflowTools.CollectMenuOption;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.Constants;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.MapUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tela do mapa: abre o mapa escolhido (o mapa base off-line e as camadas dos seus .geodatabase),
 * guarda o ponto de trabalho e hospeda as ferramentas do mapa.
 *
 * Cada ferramenta e um FragmentTool adicionado ao container parent_map: ao ser anexada ela chama
 * initTool(this), e ao fechar remove o proprio fragment e chama finishTool(). O menu lateral
 * (menu/activity_map_drawer.xml) inicia as ferramentas; o modo de abertura (PARAM_MAP_MODE, um
 * dos Constants.OPEN_MAP_MODE_*) pode iniciar uma delas ao abrir o mapa.
 */
public class MapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Mapa a abrir (models.Maps.GISagriMap, Serializable). Obrigatorio.
     */
    public static final String PARAM_MAP = "PARAM_MAP";
    /**
     * Modo de abertura, um dos Constants.OPEN_MAP_MODE_* (MAP_MODE_GOOGLE_MAPS, MAP_MODE_EXTERNAL...).
     * Sem ele o mapa abre no modo normal.
     */
    public static final String PARAM_MAP_MODE = "PARAM_MAP_MODE";
    /**
     * Ponto compartilhado, GISagriLinkPointParam em JSON ({"x":..,"y":..,"zoom":..}, Web Mercator).
     * Vira o ponto de trabalho ao abrir o mapa.
     */
    public static final String PARAM_JSON_GOOGLE_MAPS_POINT = "PARAM_JSON_GOOGLE_MAPS_POINT";
    /**
     * Codigo (long) do grupo de edicao. Presente, o mapa abre em edicao com a EditTool nesse grupo.
     * A EditTool usa a mesma chave nos seus argumentos.
     */
    public static final String PARAM_CD_EDITAVEL_EDIT_MODE = "PARAM_CD_EDITAVEL_EDIT_MODE";

    /**
     * Estado do GPS nas ferramentas que ligam e desligam a localizacao.
     */
    public enum GPSMode {
        INATIVO,
        GPS
    }

    private static final String TAG = "MapActivity";
    private static final String TAG_TOOL = "MAP_TOOL";
    private static final String ATTR_GUID = "guid";
    private static final String ATTR_CD_WORKFLOW_EDICAO = "cdWorkflowEdicao";
    private static final String BASEMAP_TYPE_ONLINE = "ONLINE";

    /**
     * Escala do nivel de zoom 0 (96 dpi); cada nivel divide por 2.
     */
    private static final double SCALE_ZOOM_0 = 591657527.591555;
    /**
     * Nivel de zoom de um ponto compartilhado sem zoom (cerca de 1:9.000).
     */
    private static final int DEFAULT_SHARED_POINT_ZOOM = 16;

    private static final int COLOR_EVENTO = Color.rgb(52, 152, 219);
    private static final int COLOR_EVENTO_FILL = Color.argb(100, 52, 152, 219);
    private static final int COLOR_WORKFLOW = Color.rgb(155, 89, 182);
    private static final int COLOR_WORKFLOW_FILL = Color.argb(100, 155, 89, 182);

    /**
     * Itens do menu que um aplicativo chamador (GISagri Link) pode liberar no modo externo, com o
     * nome da ferramenta em Constants.GISAGRI_TOOLS na mesma posicao.
     */
    private static final int[] EXTERNAL_TOOL_ITEMS = {R.id.nav_identify, R.id.nav_measure, R.id.nav_legend,
            R.id.nav_basemaps, R.id.nav_cubo, R.id.nav_route, R.id.nav_edit, R.id.nav_workflow};
    private static final String[] EXTERNAL_TOOL_NAMES = {Constants.GISAGRI_TOOLS.IDENTIFY_TOOL,
            Constants.GISAGRI_TOOLS.DRAW_AND_MEASURE_TOOL, Constants.GISAGRI_TOOLS.LEGEND_TOOL,
            Constants.GISAGRI_TOOLS.BASEMAP_TOOL, Constants.GISAGRI_TOOLS.CUBE_TOOL,
            Constants.GISAGRI_TOOLS.ROUTE_TOOL, Constants.GISAGRI_TOOLS.EDIT_TOOL,
            Constants.GISAGRI_TOOLS.WORKFLOW_TOOL};

    /**
     * Menu lateral; a EditTool desmarca nele o item nav_edit.
     */
    public NavigationView navigationView;

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private View mapTopBar;
    private View tabCardbox;
    private View tabInsights;
    private View basemapsPanel;
    private TabLayout basemapsTabs;
    private AutoCompleteTextView searchText;
    private MapView mapView;

    private GISagriMap currentMap;
    private String mapMode;
    private Long cdGrupoEdit;
    private GISagriLinkPointParam sharedPoint;

    private Layer basemapLayer;
    private Basemap currentBasemap;
    private final List<FeatureLayer> mapLayers = new ArrayList<>();
    private final List<String> layersToIdentifyIgnore = new ArrayList<>();
    private GraphicsLayer eventosLayer;
    private GraphicsLayer workflowLayer;
    private GraphicsLayer pointGraphicsLayer;
    private boolean eventosVisible;
    /**
     * cd_workflow_edicao -> desenhar no mapa; o filtro de workflows altera este mapa diretamente.
     */
    private final HashMap<Long, Boolean> workflowCheckList = new HashMap<>();

    private Point workPoint;
    private String textWorkPoint;
    private int identifyPosLayer = 0;
    private boolean mapReady;

    private FragmentTool currentTool;
    /**
     * No modo externo, a GISagriLinkMapTool: fica por baixo das outras ferramentas e volta quando
     * elas fecham.
     */
    private FragmentTool baseTool;
    private SearchTool searchTool;

    private GPSWidget gpsWidget;
    private CompassWidget compassWidget;
    private ScaleWidget scaleWidget;
    private GeocodeWidget geocodeWidget;
    private GeofenceWidget geofenceWidget;
    private PanoramaWidget panoramaWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As ferramentas recebem mapa, camadas e ouvintes da activity e nao guardam estado, entao
        // uma activity recriada comeca sem os fragments de antes.
        super.onCreate(null);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_map);

        readExtras();
        if (currentMap == null) {
            Toast.makeText(this, getString(R.string.map_menu_no_map), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(currentMap.getName());

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mapTopBar = findViewById(R.id.map_top_bar);
        tabCardbox = findViewById(R.id.tab_cardbox_map_search);
        tabInsights = findViewById(R.id.tab_insights);
        basemapsPanel = findViewById(R.id.map_basemaps_panel);
        basemapsTabs = (TabLayout) findViewById(R.id.map_basemaps_tabs);
        searchText = (AutoCompleteTextView) findViewById(R.id.map_search_text);
        mapView = (MapView) findViewById(R.id.map_view);
        setMapToolbar();

        mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(Object source, STATUS status) {
                if (source == mapView && (status == STATUS.INITIALIZED || status == STATUS.INITIALIZATION_FAILED)) {
                    onMapReady();
                }
            }
        });

        loadBasemap();
        loadMapLayers();

        eventosLayer = new GraphicsLayer();
        workflowLayer = new GraphicsLayer();
        pointGraphicsLayer = new GraphicsLayer();
        mapView.addLayer(workflowLayer);
        mapView.addLayer(eventosLayer);
        mapView.addLayer(pointGraphicsLayer);

        defineMapListeners();
        createWidgets();
        prepareMenu();

        // Um mapa sem camada que ainda possa lhe dar referencia espacial nunca fica inicializado;
        // segue sem esperar por ele.
        if (mapView.isLoaded() || !canStillInitialize()) {
            onMapReady();
        }
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Object map = extras.getSerializable(PARAM_MAP);
            if (map instanceof GISagriMap) {
                currentMap = (GISagriMap) map;
            }
            mapMode = extras.getString(PARAM_MAP_MODE);
            if (extras.containsKey(PARAM_CD_EDITAVEL_EDIT_MODE)) {
                cdGrupoEdit = extras.getLong(PARAM_CD_EDITAVEL_EDIT_MODE);
                if (mapMode == null) {
                    mapMode = Constants.OPEN_MAP_MODE_IN_EDIT;
                }
            }
            String pointJson = extras.getString(PARAM_JSON_GOOGLE_MAPS_POINT);
            if (pointJson != null) {
                try {
                    sharedPoint = new Gson().fromJson(pointJson, GISagriLinkPointParam.class);
                } catch (Exception ex) {
                    ExceptionManager.manageException(TAG, "readExtras", ex);
                }
            }
        }
        if (mapMode == null) {
            mapMode = Constants.OPEN_MAP_MODE_NORMAL;
        }
        if (sharedPoint == null && (Constants.OPEN_MAP_MODE_GOOGLE_MAPS.equals(mapMode)
                || Constants.OPEN_MAP_MODE_SHARE.equals(mapMode))) {
            sharedPoint = GISagriApplication.GISagriShareParameter;
        }
        // O ponto compartilhado e usado uma vez so: sem isto a lista de mapas voltaria a pedir um
        // mapa para ele.
        if (sharedPoint != null) {
            GISagriApplication.GISagriShareParameter = null;
        }
    }

    private boolean isExternalMode() {
        return Constants.OPEN_MAP_MODE_EXTERNAL.equals(mapMode);
    }

    private void setMapToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // O lugar do titulo e da pesquisa de locais; o botao home abre o menu lateral.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    //region Carga do mapa

    /**
     * O mapa base do mapa (GIS_REL_RUNTIME_BASEMAP), se o arquivo existir; senao o mapa base padrao.
     */
    private void loadBasemap() {
        Basemap basemap = null;
        try {
            List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(currentMap);
            for (Basemap b : basemaps) {
                if (!b.isDefault() && b.getPathUnZip() != null && new File(b.getPathUnZip()).exists()) {
                    basemap = b;
                    break;
                }
            }
            if (basemap == null && !basemaps.isEmpty()) {
                basemap = basemaps.get(0);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "loadBasemap", ex);
        }
        if (basemap == null) {
            basemap = new Basemap()
                    .setNome(getString(R.string.default_basemap))
                    .setPathUnZip(PreferenceManager.getInstance().getDefaultBasemapPath())
                    .isDefault(true);
        }

        String path = basemap.getPathUnZip();
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, getString(R.string.map_error_open_basemap) + path, Toast.LENGTH_LONG).show();
            return;
        }
        basemapLayer = new ArcGISLocalTiledLayer(path);
        mapView.addLayer(basemapLayer, 0);
        currentBasemap = basemap;
    }

    /**
     * Uma FeatureLayer por tabela com geometria de cada .geodatabase do mapa (a pasta do mapa ou o
     * proprio arquivo). A descricao da tabela pode tira-la do mapa (@mapviewer.load=false) ou da
     * identificacao (@identify=false).
     */
    private void loadMapLayers() {
        List<File> geodatabases = new ArrayList<>();
        if (currentMap.getPath() != null) {
            findGeodatabases(new File(currentMap.getPath()), geodatabases);
        }
        for (File file : geodatabases) {
            Geodatabase geodatabase;
            try {
                geodatabase = new Geodatabase(file.getAbsolutePath());
            } catch (FileNotFoundException ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                continue;
            } catch (Exception ex) {
                ExceptionManager.manageException(TAG, "loadMapLayers", ex);
                Toast.makeText(this, getString(R.string.map_error_open_geodatabase) + ex.getMessage(), Toast.LENGTH_LONG).show();
                continue;
            }
            List<GeodatabaseFeatureTable> tables = geodatabase.getGeodatabaseTables();
            // Da ultima para a primeira, para a camada 0 ficar por cima.
            for (int i = tables.size() - 1; i >= 0; i--) {
                GeodatabaseFeatureTable table = tables.get(i);
                if (!table.hasGeometry()) {
                    continue;
                }
                String description = table.getDescription() == null ? "" : table.getDescription();
                if (!MapUtils.checkParamLoadLayerMapViewer(description)) {
                    continue;
                }
                FeatureLayer featureLayer = new FeatureLayer(table);
                featureLayer.setEnableLabels(true);
                if (table.getLayerServiceInfo() != null) {
                    featureLayer.setVisible(table.getLayerServiceInfo().isDefaultVisibility());
                }
                if (!MapUtils.checkParamLoadLayerIdentify(description)) {
                    layersToIdentifyIgnore.add(featureLayer.getName());
                }
                mapView.addLayer(featureLayer);
                mapLayers.add(featureLayer);
            }
        }
    }

    private static void findGeodatabases(File file, List<File> found) {
        if (file.isFile()) {
            // Os -wal e -shm do SQLite nao terminam em .geodatabase.
            if (file.getName().endsWith(".geodatabase")) {
                found.add(file);
            }
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    findGeodatabases(child, found);
                }
            }
        }
    }

    /**
     * Se alguma camada do mapa ainda carrega ou ja tem referencia espacial.
     */
    private boolean canStillInitialize() {
        for (Layer layer : mapView.getLayers()) {
            if (!(layer instanceof GraphicsLayer) && (!layer.isInitialized() || layer.getSpatialReference() != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Roda uma vez, com o mapa inicializado: extensao inicial, ponto compartilhado, pesquisa de
     * locais e a ferramenta do modo de abertura.
     */
    private void onMapReady() {
        if (mapReady || isFinishing()) {
            return;
        }
        mapReady = true;

        Envelope initialExtent = getInitialExtent();
        if (initialExtent != null) {
            mapView.setExtent(initialExtent);
        }
        // As ferramentas de pesquisa usam a extensao do mapa.
        if (!hasExtent(currentMap.getExtent()) && mapView.getSpatialReference() != null) {
            Envelope visible = new Envelope();
            mapView.getExtent().queryEnvelope(visible);
            currentMap.setExtent(visible);
        }

        if (sharedPoint != null && mapView.getSpatialReference() != null) {
            Point point = (Point) toMap(new Point(sharedPoint.getX(), sharedPoint.getY()),
                    SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
            int zoom = sharedPoint.getZoom() > 0 ? sharedPoint.getZoom() : DEFAULT_SHARED_POINT_ZOOM;
            mapView.zoomToScale(point, SCALE_ZOOM_0 / Math.pow(2, zoom));
            setWorkPoint(point);
        }

        createGeocodeWidget();
        if (workPoint != null) {
            updateTextWorkPoint(workPoint);
        }
        scaleWidget.refreshScaleBarSize();

        if (isExternalMode()) {
            startTool(GISagriLinkMapTool.newInstance());
        } else if (Constants.OPEN_MAP_MODE_IN_EDIT.equals(mapMode)) {
            startEditTool();
        } else if (Constants.OPEN_MAP_MODE_WORKFLOW.equals(mapMode) && CheckTools.hasWorkflowTool()) {
            chooseWorkflow();
        }
    }

    /**
     * A extensao do mapa (Web Mercator), ou a soma das extensoes das suas camadas.
     */
    private Envelope getInitialExtent() {
        if (mapView.getSpatialReference() == null) {
            return null;
        }
        Extent extent = currentMap.getExtent();
        if (hasExtent(extent)) {
            return envelopeToMap(extent.getEnvelope(), SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        }
        Envelope layersExtent = null;
        for (FeatureLayer layer : mapLayers) {
            Envelope full = layer.getFullExtent();
            if (full == null || full.isEmpty()) {
                continue;
            }
            int wkid = layer.getSpatialReference() == null ? 0 : layer.getSpatialReference().getID();
            Envelope inMap = envelopeToMap(full, wkid);
            if (layersExtent == null) {
                layersExtent = inMap;
            } else {
                layersExtent.merge(inMap);
            }
        }
        return layersExtent;
    }

    private static boolean hasExtent(Extent extent) {
        return extent != null && extent.getxMax() > extent.getxMin() && extent.getyMax() > extent.getyMin();
    }

    //endregion

    //region Widgets e eventos do mapa

    private void createWidgets() {
        gpsWidget = new GPSWidget(this, mapView, (FloatingActionButton) findViewById(R.id.map_gps)).create();
        compassWidget = new CompassWidget(this, mapView, (ViewGroup) findViewById(R.id.compass)).create();
        scaleWidget = new ScaleWidget(this, mapView, (TextView) findViewById(R.id.map_scale_text), findViewById(R.id.map_scale_bar));
        try {
            geofenceWidget = new GeofenceWidget(this, mapView);
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "createWidgets", ex);
        }
        try {
            panoramaWidget = new PanoramaWidget(this, mapView).create();
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "createWidgets", ex);
        }
        findViewById(R.id.detail_evt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panoramaWidget != null) {
                    panoramaWidget.closeInsightResult();
                }
            }
        });
        updateCompassPosition();
    }

    /**
     * As sugestoes da pesquisa vem da extensao do mapa; um local escolhido vira o ponto de
     * trabalho.
     */
    private void createGeocodeWidget() {
        try {
            Envelope geocodeExtent;
            if (hasExtent(currentMap.getExtent())) {
                geocodeExtent = currentMap.getExtent().getEnvelope();
            } else {
                geocodeExtent = new Envelope();
                mapView.getExtent().queryEnvelope(geocodeExtent);
            }
            geocodeWidget = new GeocodeWidget(this, mapView, geocodeExtent, searchText)
                    .defineGeocodeResultAction(new GeocodeWidget.GeocodeAction() {
                        @Override
                        public void geocodeResult(Geocode geocode, boolean isUniqueResult) {
                            if (geocode.getExtent() != null) {
                                mapView.setExtent(geocode.getExtent());
                            }
                            setWorkPoint(geocode.getCentroid());
                            textWorkPoint = geocode.getDescricao();
                        }
                    })
                    .create();
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "createGeocodeWidget", ex);
        }
    }

    private void defineMapListeners() {
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(float x, float y) {
                onMapSingleTap(x, y);
            }
        });
        mapView.setOnLongPressListener(new OnLongPressListener() {
            @Override
            public boolean onLongPress(float x, float y) {
                setWorkPointFromScreen(x, y);
                return true;
            }
        });
        mapView.setOnZoomListener(new OnZoomListener() {
            @Override
            public void preAction(float pivotX, float pivotY, double factor) {
            }

            @Override
            public void postAction(float pivotX, float pivotY, double factor) {
                scaleWidget.refreshScaleBarSize();
                redrawInsights();
            }
        });
        mapView.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerMove(float fromx, float fromy, float tox, float toy) {
            }

            @Override
            public void postPointerMove(float fromx, float fromy, float tox, float toy) {
            }

            @Override
            public void prePointerUp(float fromx, float fromy, float tox, float toy) {
            }

            @Override
            public void postPointerUp(float fromx, float fromy, float tox, float toy) {
                redrawInsights();
            }
        });
    }

    private void redrawInsights() {
        if (panoramaWidget != null && panoramaWidget.isPanoramaOpen()) {
            panoramaWidget.drawInsightsPoints();
        }
    }

    /**
     * Um toque abre o que houver no ponto (marca de panorama, cerca virtual, ocorrencia); em
     * lugar vazio ele marca o ponto de trabalho.
     */
    private void onMapSingleTap(float x, float y) {
        if (panoramaWidget != null && panoramaWidget.isPanoramaOpen()) {
            panoramaWidget.onPanoramaItemClick(x, y);
            return;
        }
        if (geofenceWidget != null && geofenceWidget.isOpen && showGeofenceAt(x, y)) {
            return;
        }
        if (eventosVisible && openEventoAt(x, y)) {
            return;
        }
        setWorkPointFromScreen(x, y);
    }

    private boolean showGeofenceAt(float x, float y) {
        try {
            GeofenceGeometry geofence = geofenceWidget.getSelectedGeofence(x, y);
            if (geofence != null) {
                DialogUtils.showInfoDialog(this, geofence.getGeofence().getName(),
                        geofence.getDescription() == null ? "" : geofence.getDescription());
                return true;
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "showGeofenceAt", ex);
        }
        return false;
    }

    private boolean openEventoAt(float x, float y) {
        int[] ids = eventosLayer.getGraphicIDs(x, y, 10, 1);
        if (ids != null && ids.length > 0) {
            Graphic graphic = eventosLayer.getGraphic(ids[0]);
            Object guid = graphic == null ? null : graphic.getAttributeValue(ATTR_GUID);
            if (guid != null) {
                Intent intent = new Intent(this, OfflineEventoActivity.class);
                intent.putExtra(OfflineEventoActivity.PARAM_EVENTO, guid.toString());
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private void setWorkPointFromScreen(float x, float y) {
        Point point = mapView.toMapPoint(x, y);
        if (point != null) {
            setWorkPoint(point);
            updateTextWorkPoint(point);
        }
    }

    /**
     * O texto do ponto de trabalho e o nome do local mais proximo (VW_GIS_GEOCODING), ou null.
     */
    private void updateTextWorkPoint(Point point) {
        textWorkPoint = null;
        if (geocodeWidget == null) {
            return;
        }
        try {
            Point webMercatorPoint = (Point) fromMap(point, SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
            geocodeWidget.reverseGeocodeSearch(webMercatorPoint, new GeocodeWidget.ReverseGeocodeAction() {
                @Override
                public void reverseGeocodeResult(String geocode, boolean isUniqueResult) {
                    textWorkPoint = geocode;
                }
            });
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "updateTextWorkPoint", ex);
        }
    }

    private void updateCompassPosition() {
        if (compassWidget == null) {
            return;
        }
        boolean insightsBar = mapTopBar.getVisibility() == View.VISIBLE
                && tabCardbox.getVisibility() == View.VISIBLE && tabInsights.getVisibility() == View.VISIBLE;
        compassWidget.changeCompassPosition(insightsBar ? CompassWidget.CompassPosition.TOP_BOTTOM
                : CompassWidget.CompassPosition.TOP_MEDIUM);
    }

    //endregion

    //region Menu lateral

    private void prepareMenu() {
        Menu menu = navigationView.getMenu();
        boolean workflowTool = CheckTools.hasWorkflowTool();

        // Como no menu principal: sem a licenca Standard do ArcGIS nao ha edicao.
        boolean basicLicense = EsriLoginActivity.BASIC_LICENSE.equals(
                PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"));
        menu.findItem(R.id.nav_edit).setVisible(!basicLicense);
        menu.findItem(R.id.nav_workflow).setVisible(workflowTool);
        menu.findItem(R.id.nav_events).setTitle(getString(workflowTool ? R.string.map_menu_events_workflow : R.string.map_menu_events));
        menu.findItem(R.id.nav_geofences).setVisible(geofenceWidget != null
                && geofenceWidget.getGeofences() != null && !geofenceWidget.getGeofences().isEmpty());
        menu.findItem(R.id.nav_insights).setChecked(tabCardbox.getVisibility() == View.VISIBLE
                && tabInsights.getVisibility() == View.VISIBLE);

        if (isExternalMode()) {
            // Chamado por outro aplicativo: so as ferramentas que ele liberou em "tools".
            List<String> tools = GISagriApplication.GISagriLinkParameter != null
                    && GISagriApplication.GISagriLinkParameter.getTools() != null
                    ? GISagriApplication.GISagriLinkParameter.getTools() : Collections.<String>emptyList();
            List<Integer> allowed = new ArrayList<>();
            for (int i = 0; i < EXTERNAL_TOOL_ITEMS.length; i++) {
                if (tools.contains(EXTERNAL_TOOL_NAMES[i])) {
                    allowed.add(EXTERNAL_TOOL_ITEMS[i]);
                }
            }
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(item.isVisible() && allowed.contains(item.getItemId()));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_events:
                if (CheckTools.hasWorkflowTool()) {
                    showWorkflowFilter();
                } else {
                    showHideOfflineEventos(!eventosVisible);
                }
                return false;
            case R.id.nav_insights:
                if (panoramaWidget != null) {
                    boolean enable = !item.isChecked();
                    panoramaWidget.enableDisablePanorama(enable);
                    item.setChecked(enable);
                    updateCompassPosition();
                }
                return false;
            case R.id.nav_geofences:
                if (geofenceWidget != null) {
                    boolean show = !item.isChecked();
                    if (show) {
                        geofenceWidget.startTool();
                    } else {
                        geofenceWidget.endTool();
                    }
                    item.setChecked(show);
                    navigationView.getMenu().findItem(R.id.nav_geofences_filter).setVisible(show);
                }
                return false;
            case R.id.nav_geofences_filter:
                if (geofenceWidget != null) {
                    geofenceWidget.showGeofencesMenu();
                }
                return false;
            case R.id.nav_close_map:
                finish();
                return false;
            default:
                break;
        }

        if (!canStartTool()) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.nav_identify:
                startTool(IdentifyTool.newInstance());
                break;
            case R.id.nav_search:
                showSearchTool();
                break;
            case R.id.nav_measure:
                startTool(DrawAndMeasureTool.newInstance(currentMap));
                break;
            case R.id.nav_legend:
                startTool(LayerLegendInMapTool.newInstance());
                break;
            case R.id.nav_basemaps:
                showBasemapsGallery();
                break;
            case R.id.nav_cubo:
                startTool(CuboTool.newInstance(currentMap));
                break;
            case R.id.nav_route:
                startTool(RouteTool.newInstance(currentMap));
                break;
            case R.id.nav_share:
                startTool(ShareTool.newInstance());
                break;
            case R.id.nav_inspect:
                startTool(InspectTool.newInstance());
                break;
            case R.id.nav_edit:
                startEditTool();
                break;
            case R.id.nav_workflow:
                chooseWorkflow();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Abre ou fecha o menu lateral (o botao home do mapa e o da GISagriLinkMapTool).
     */
    public void menuToogle() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (drawer.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * O botao home que nenhuma ferramenta tratou: sem ferramenta abre o menu; com uma (a
     * ShareTool nao trata o seu) fecha a ferramenta.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (currentTool != null && currentTool != baseTool) {
            closeCurrentTool();
        } else {
            menuToogle();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (basemapsPanel != null && basemapsPanel.getVisibility() == View.VISIBLE) {
            hideBasemapsGallery();
        } else if (searchTool != null) {
            hideSearchTool();
        } else if (currentTool instanceof ShareTool) {
            closeCurrentTool();
        } else if (currentTool != null) {
            currentTool.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    //endregion

    //region Ferramentas

    private boolean canStartTool() {
        return currentTool == null || currentTool == baseTool;
    }

    private void startTool(FragmentTool tool) {
        if (!canStartTool()) {
            return;
        }
        hideBasemapsGallery();
        hideSearchTool();
        getSupportFragmentManager().beginTransaction().add(R.id.parent_map, tool, TAG_TOOL).commit();
    }

    private void startEditTool() {
        MenuItem editItem = navigationView.getMenu().findItem(R.id.nav_edit);
        if (editItem != null) {
            editItem.setChecked(true);
        }
        startTool(EditTool.newInstance(currentMap, cdGrupoEdit));
    }

    /**
     * Chamado pela ferramenta ao ser anexada: ela passa a ter a tela (a sua barra substitui a do
     * mapa) ate chamar finishTool.
     */
    public void initTool(FragmentTool tool) {
        if (tool instanceof GISagriLinkMapTool) {
            baseTool = tool;
        } else if (baseTool != null && baseTool.getView() != null) {
            baseTool.getView().setVisibility(View.GONE);
        }
        currentTool = tool;
        drawer.closeDrawer(GravityCompat.START);
        drawer.setDrawerLockMode(tool == baseTool ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        hideBasemapsGallery();
        mapTopBar.setVisibility(View.GONE);
        gpsWidget.changeGPSButtonVisibility(false);
        if (panoramaWidget != null) {
            panoramaWidget.closeInsightResult();
        }
        updateCompassPosition();
    }

    /**
     * Chamado pela ferramenta depois de remover o seu fragment: o mapa volta a ter a sua barra e
     * os seus botoes (no modo externo, volta a GISagriLinkMapTool).
     */
    public void finishTool() {
        if (baseTool != null && currentTool != baseTool && baseTool.isAdded()) {
            currentTool = baseTool;
            restoreBaseTool();
        } else {
            currentTool = null;
            if (baseTool != null && !baseTool.isAdded()) {
                baseTool = null;
            }
            setMapToolbar();
            mapTopBar.setVisibility(searchTool == null ? View.VISIBLE : View.GONE);
            gpsWidget.changeGPSButtonVisibility(true);
            MenuItem editItem = navigationView.getMenu().findItem(R.id.nav_edit);
            if (editItem != null) {
                editItem.setChecked(false);
            }
        }
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        updateCompassPosition();
        supportInvalidateOptionsMenu();
    }

    private void restoreBaseTool() {
        View baseView = baseTool.getView();
        if (baseView == null) {
            return;
        }
        baseView.setVisibility(View.VISIBLE);
        Toolbar baseToolbar = (Toolbar) baseView.findViewById(R.id.external_map_toolbar);
        if (baseToolbar != null) {
            setSupportActionBar(baseToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (GISagriApplication.GISagriLinkParameter != null && GISagriApplication.GISagriLinkParameter.getDisplay() != null) {
                    actionBar.setTitle(GISagriApplication.GISagriLinkParameter.getDisplay().getTitle());
                }
            }
            baseToolbar.setNavigationIcon(R.drawable.ic_menu);
        }
    }

    private void closeCurrentTool() {
        FragmentTool tool = currentTool;
        if (tool != null) {
            getSupportFragmentManager().beginTransaction().remove(tool).commit();
            finishTool();
        }
    }

    /**
     * A pesquisa de locais (SearchTool) por cima do mapa; a camada do ponto vai para o topo, como
     * na WorkflowTool. Fecha com o voltar.
     */
    private void showSearchTool() {
        if (searchTool != null) {
            return;
        }
        hideBasemapsGallery();
        mapView.removeLayer(pointGraphicsLayer);
        mapView.addLayer(pointGraphicsLayer);
        searchTool = SearchTool.newInstance(currentMap, mapView, pointGraphicsLayer);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up_msg, 0);
        transaction.add(R.id.parent_map, searchTool);
        transaction.commit();
        mapTopBar.setVisibility(View.GONE);
        updateCompassPosition();
    }

    private void hideSearchTool() {
        if (searchTool == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(searchTool).commit();
        searchTool = null;
        if (currentTool == null) {
            mapTopBar.setVisibility(View.VISIBLE);
        }
        updateCompassPosition();
    }

    /**
     * Galeria de mapas base (BasemapsGalleryFragment): a aba Off-line lista os do mapa e os locais;
     * a On-line, os do ArcGIS Online (ou um aviso no modo off-line). Um toque chama changeBasemap.
     */
    private void showBasemapsGallery() {
        if (basemapsTabs.getTabCount() == 0) {
            basemapsTabs.addTab(basemapsTabs.newTab().setText(getString(R.string.map_menu_basemaps_offline)));
            basemapsTabs.addTab(basemapsTabs.newTab().setText(getString(R.string.map_menu_basemaps_online)));
            basemapsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    showBasemapsPage(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        basemapsPanel.setVisibility(View.VISIBLE);
        showBasemapsPage(basemapsTabs.getSelectedTabPosition() < 0 ? 0 : basemapsTabs.getSelectedTabPosition());
    }

    private void showBasemapsPage(int position) {
        Fragment page;
        if (position == 1 && PreferenceManager.isOfflineMode()) {
            page = new BasemapsGalleryFragment.BasemapsGalleryOfflineMode();
        } else {
            page = new BasemapsGalleryFragment();
            Bundle args = new Bundle();
            args.putSerializable("map", currentMap);
            args.putSerializable("basemap", currentBasemap);
            args.putString("type", position == 1 ? BASEMAP_TYPE_ONLINE : null);
            page.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.map_basemaps_gallery, page).commit();
    }

    private void hideBasemapsGallery() {
        if (basemapsPanel == null || basemapsPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        basemapsPanel.setVisibility(View.GONE);
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.map_basemaps_gallery);
        if (page != null) {
            getSupportFragmentManager().beginTransaction().remove(page).commit();
        }
    }

    /**
     * Troca o mapa base (o da galeria): um .tpk off-line ou um mapa base on-line do ArcGIS Online.
     */
    public void changeBasemap(Basemap basemap) {
        if (basemap == null) {
            return;
        }
        try {
            Layer newLayer;
            if (basemap.isOnline()) {
                if (basemap.getOnlineBasemapType() == null) {
                    throw new IllegalArgumentException(basemap.getNome());
                }
                if (basemapLayer != null) {
                    mapView.removeLayer(basemapLayer);
                }
                mapView.setMapOptions(new MapOptions(basemap.getOnlineBasemapType()));
                newLayer = mapView.getLayer(0);
            } else {
                String path = basemap.getPathUnZip();
                if (path == null || !new File(path).exists()) {
                    throw new FileNotFoundException(String.valueOf(path));
                }
                newLayer = new ArcGISLocalTiledLayer(path);
                if (basemapLayer != null) {
                    mapView.removeLayer(basemapLayer);
                }
                mapView.addLayer(newLayer, 0);
            }
            basemapLayer = newLayer;
            currentBasemap = basemap;
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "changeBasemap", ex);
            Toast.makeText(this, getString(R.string.map_error_open_basemap) + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        hideBasemapsGallery();
    }

    /**
     * Escolha do workflow: as edicoes abertas (RecentDialogFragment) e, em "nova", os processos
     * (CollectDialogFragment); sem edicao aberta, direto os processos.
     */
    private void chooseWorkflow() {
        List<CollectMenuOption> options = new ArrayList<>();
        for (WorkflowProcessDefinition definition : Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList()) {
            options.add(new CollectMenuOption(definition, null));
        }
        List<RecentMenuOption> recent = new ArrayList<>();
        if (GISagriApplication.getLoggedUser() != null) {
            for (WorkflowEdicao edicao : Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(
                    GISagriApplication.getLoggedUser().getCdUsuario(), WorkflowEdicao.WORKFLOW_STATUS_OPENED, false)) {
                recent.add(new RecentMenuOption(edicao, Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId()), null));
            }
        }
        if (options.isEmpty() && recent.isEmpty()) {
            DialogUtils.showAlertDialog(this, getString(R.string.map_menu_workflow), getString(R.string.map_menu_workflow_empty));
            return;
        }
        final CollectDialogFragment collect = CollectDialogFragment.createInstance(options);
        collect.setCardCollectOnItemClickListener(new CardCollectAdapter.CardCollectOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowProcessDefinition definition) {
                startWorkflowTool(definition);
            }
        });
        if (recent.isEmpty()) {
            collect.show(getSupportFragmentManager(), "CollectDialogFragment");
            return;
        }
        RecentDialogFragment recentDialog = RecentDialogFragment.createInstance(recent, options);
        recentDialog.setCardRecentOnItemClickListener(new CardRecentAdapter.CardRecentOnItemClickListener() {
            @Override
            public void onItemClick(WorkflowEdicao edicao) {
                startWorkflowTool(edicao);
            }
        });
        recentDialog.setOnNewWorkflowClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect.show(getSupportFragmentManager(), "CollectDialogFragment");
            }
        });
        recentDialog.show(getSupportFragmentManager(), "RecentDialogFragment");
    }

    /**
     * A operacao e o tipo de geometria vem dos detalhes do processo (geometry_operation,
     * geometry_type; padrao insert e polygon); os demais detalhes vao como flags.
     */
    private void startWorkflowTool(Object option) {
        try {
            WorkflowEdicao edicao = null;
            WorkflowProcessDefinition definition;
            if (option instanceof WorkflowEdicao) {
                edicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(
                        ((WorkflowEdicao) option).getCdWorkflowEdicao(), true, true);
                if (edicao == null) {
                    throw new IllegalStateException(((WorkflowEdicao) option).getDcrWorkflowEdicao());
                }
                definition = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId());
                if (definition == null) {
                    throw new IllegalStateException(edicao.getProcessId());
                }
            } else {
                definition = (WorkflowProcessDefinition) option;
            }

            WorkflowGeometryOperation operation = WorkflowGeometryOperation.INSERT;
            WorkflowGeometryType geometryType = WorkflowGeometryType.POLYGON;
            Map<String, Object> extraFlags = new HashMap<>();
            List<WorkflowProcessDefinitionDetail> details =
                    Database.TABLE_WORKFLOW_PROCESS_DEFINITION_DETAIL.getProcessDefinitionDetailByProcessId(definition.getId());
            if (details != null) {
                for (WorkflowProcessDefinitionDetail detail : details) {
                    String name = detail.getPropertyName();
                    String value = detail.getPropertyValue();
                    if (WorkflowGeometryOperation.getPropertyName().equals(name)) {
                        for (WorkflowGeometryOperation candidate : WorkflowGeometryOperation.values()) {
                            if (candidate.getPropertyValue().equalsIgnoreCase(value)) {
                                operation = candidate;
                            }
                        }
                    } else if (WorkflowGeometryType.getPropertyName().equals(name)) {
                        for (WorkflowGeometryType candidate : WorkflowGeometryType.values()) {
                            if (candidate.getPropertyValue().equalsIgnoreCase(value)) {
                                geometryType = candidate;
                            }
                        }
                    } else if (name != null) {
                        extraFlags.put(name, value);
                    }
                }
            }

            startTool(edicao == null
                    ? WorkflowTool.newInstance(definition, operation, geometryType, extraFlags)
                    : WorkflowTool.newInstance(edicao, definition, operation, geometryType, extraFlags));
        } catch (Exception ex) {
            ExceptionManager.manageException(TAG, "startWorkflowTool", ex);
            DialogUtils.showErrorDialog(this, getString(R.string.map_menu_workflow),
                    getString(R.string.map_menu_workflow_error, String.valueOf(ex.getMessage())));
        }
    }

    //endregion

    //region Ocorrencias e workflows desenhados no mapa

    /**
     * Mostra (ou apaga) as ocorrencias gravadas neste mapa pelo usuario (CFG_EVENTO e
     * GIS_GEOMETRIA). Um toque numa delas abre a ocorrencia.
     */
    public void showHideOfflineEventos(boolean show) {
        eventosVisible = show;
        if (eventosLayer != null) {
            eventosLayer.removeAll();
            if (show) {
                try {
                    for (Evento evento : Database.TABLE_CFG_EVENTO.getAllEventoByMap(currentMap.getId())) {
                        drawEvento(evento);
                    }
                } catch (Exception ex) {
                    ExceptionManager.manageException(TAG, "showHideOfflineEventos", ex);
                }
            }
        }
        if (!CheckTools.hasWorkflowTool() && navigationView != null) {
            navigationView.getMenu().findItem(R.id.nav_events).setChecked(show);
        }
    }

    private void drawEvento(Evento evento) {
        List<Geometria> geometrias = evento.getGeometria();
        if (geometrias == null || geometrias.isEmpty()) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(ATTR_GUID, evento.getGuid());

        String tipo = evento.getTipoGeometria();
        MultiPath path = "POL".equals(tipo) ? new Polygon() : new Polyline();
        boolean first = true;
        for (Geometria geometria : geometrias) {
            int wkid = geometria.getWkid() > 0 ? geometria.getWkid() : SpatialReference.WKID_WGS84;
            Point point = (Point) toMap(new Point(geometria.getVlrX(), geometria.getVlrY()), wkid);
            if ("PTO".equals(tipo)) {
                eventosLayer.addGraphic(new Graphic(point, new SimpleMarkerSymbol(COLOR_EVENTO, 10, SimpleMarkerSymbol.STYLE.CIRCLE), attributes));
            } else if (first) {
                path.startPath(point);
            } else {
                path.lineTo(point);
            }
            first = false;
        }
        if (!"PTO".equals(tipo)) {
            eventosLayer.addGraphic(new Graphic(path, symbolFor(path, COLOR_EVENTO, COLOR_EVENTO_FILL), attributes));
        }
    }

    /**
     * Redesenha as geometrias das edicoes de workflow marcadas no filtro de workflows
     * (WorkflowFilterDialogFragment) e ao fim da WorkflowTool.
     */
    public void drawWorkflows() {
        if (workflowLayer == null) {
            return;
        }
        workflowLayer.removeAll();
        boolean any = workflowCheckList.containsValue(Boolean.TRUE);
        if (any && GISagriApplication.getLoggedUser() != null) {
            try {
                List<WorkflowEdicao> edicoes = Database.TABLE_WORKFLOW_EDICAO
                        .getWorkflowEdicaoByCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
                for (WorkflowEdicao edicao : edicoes) {
                    if (!Boolean.TRUE.equals(workflowCheckList.get(edicao.getCdWorkflowEdicao()))
                            || edicao.getWorkflowItemEdicaoList() == null) {
                        continue;
                    }
                    for (WorkflowItemEdicao item : edicao.getWorkflowItemEdicaoList()) {
                        if (item.getGeometriaJsonList() == null) {
                            continue;
                        }
                        for (WorkflowGeometria geometria : item.getGeometriaJsonList()) {
                            drawWorkflowGeometria(edicao, geometria);
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.manageException(TAG, "drawWorkflows", ex);
            }
        }
        if (CheckTools.hasWorkflowTool() && navigationView != null) {
            navigationView.getMenu().findItem(R.id.nav_events).setChecked(any);
        }
    }

    private void drawWorkflowGeometria(WorkflowEdicao edicao, WorkflowGeometria geometria) throws Exception {
        if (geometria.getGeometriaJson() == null) {
            return;
        }
        // O tipo e a referencia espacial vem do proprio JSON (Esri JSON).
        JSONObject json = new JSONObject(geometria.getGeometriaJson());
        WorkflowGeometryType type = json.has("rings") ? WorkflowGeometryType.POLYGON
                : json.has("paths") ? WorkflowGeometryType.LINE : WorkflowGeometryType.POINT;
        JSONObject spatialReference = json.optJSONObject("spatialReference");
        int wkid = spatialReference == null ? 0 : spatialReference.optInt("wkid", 0);
        List<Geometry> geometries = geometria.getGeometries(type);
        if (geometries == null) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(ATTR_CD_WORKFLOW_EDICAO, edicao.getCdWorkflowEdicao());
        for (Geometry geometry : geometries) {
            Geometry inMap = toMap(geometry, wkid);
            workflowLayer.addGraphic(new Graphic(inMap, symbolFor(inMap, COLOR_WORKFLOW, COLOR_WORKFLOW_FILL), attributes));
        }
    }

    private static Symbol symbolFor(Geometry geometry, int color, int fillColor) {
        if (geometry instanceof Polygon) {
            SimpleFillSymbol fill = new SimpleFillSymbol(fillColor, SimpleFillSymbol.STYLE.SOLID);
            fill.setOutline(new SimpleLineSymbol(color, 2));
            return fill;
        }
        if (geometry instanceof Polyline) {
            return new SimpleLineSymbol(color, 3);
        }
        return new SimpleMarkerSymbol(color, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
    }

    /**
     * Filtro das edicoes de workflow do usuario, agrupadas pelo processo. Confirmar redesenha as
     * marcadas; cancelar volta a marcacao de antes.
     */
    private void showWorkflowFilter() {
        List<String> headers = new ArrayList<>();
        HashMap<String, List<WorkflowEdicao>> children = new HashMap<>();
        if (GISagriApplication.getLoggedUser() != null) {
            for (WorkflowEdicao edicao : Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdUsuario(
                    GISagriApplication.getLoggedUser().getCdUsuario())) {
                WorkflowProcessDefinition definition = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId());
                String header = definition != null && definition.getName() != null ? definition.getName() : String.valueOf(edicao.getProcessId());
                if (!children.containsKey(header)) {
                    headers.add(header);
                    children.put(header, new ArrayList<WorkflowEdicao>());
                }
                children.get(header).add(edicao);
                if (!workflowCheckList.containsKey(edicao.getCdWorkflowEdicao())) {
                    workflowCheckList.put(edicao.getCdWorkflowEdicao(), false);
                }
            }
        }
        WorkflowFilterDialogFragment dialog = new WorkflowFilterDialogFragment();
        dialog.setListAdapter(new WorkflowExpandableListAdapter(headers, children, workflowCheckList));
        dialog.setOnLeaveListener(new WorkflowFilterDialogFragment.OnLeaveListener() {
            @Override
            public void onLeave(HashMap<Long, Boolean> checkList) {
                if (checkList != workflowCheckList) {
                    workflowCheckList.clear();
                    workflowCheckList.putAll(checkList);
                }
                drawWorkflows();
            }
        });
        dialog.show(getSupportFragmentManager(), "WorkflowFilterDialogFragment");
    }

    //endregion

    //region Projecao

    /**
     * A geometria na referencia espacial do mapa (de wkid); sem as duas referencias, como veio.
     */
    private Geometry toMap(Geometry geometry, int wkid) {
        SpatialReference mapSpatialReference = mapView.getSpatialReference();
        if (geometry == null || mapSpatialReference == null || wkid <= 0 || sameSpatialReference(mapSpatialReference.getID(), wkid)) {
            return geometry;
        }
        return GeometryEngine.project(geometry, SpatialReference.create(wkid), mapSpatialReference);
    }

    private Geometry fromMap(Geometry geometry, int wkid) {
        SpatialReference mapSpatialReference = mapView.getSpatialReference();
        if (geometry == null || mapSpatialReference == null || sameSpatialReference(mapSpatialReference.getID(), wkid)) {
            return geometry;
        }
        return GeometryEngine.project(geometry, mapSpatialReference, SpatialReference.create(wkid));
    }

    private Envelope envelopeToMap(Envelope envelope, int wkid) {
        Point min = (Point) toMap(new Point(envelope.getXMin(), envelope.getYMin()), wkid);
        Point max = (Point) toMap(new Point(envelope.getXMax(), envelope.getYMax()), wkid);
        return new Envelope(min.getX(), min.getY(), max.getX(), max.getY());
    }

    private static boolean sameSpatialReference(int wkid1, int wkid2) {
        return wkid1 == wkid2 || (isWebMercator(wkid1) && isWebMercator(wkid2));
    }

    private static boolean isWebMercator(int wkid) {
        return wkid == 3857 || wkid == 102100 || wkid == 102113 || wkid == 900913;
    }

    //endregion

    //region Membros usados pelas ferramentas

    public MapView getCurrentMapView() {
        return mapView;
    }

    public GISagriMap getCurrentMap() {
        return currentMap;
    }

    public LocationDisplayManager getCurrentLocationDisplayManager() {
        if (gpsWidget != null && gpsWidget.getCurrentLocationDisplayManager() != null) {
            return gpsWidget.getCurrentLocationDisplayManager();
        }
        return mapView == null ? null : mapView.getLocationDisplayManager();
    }

    /**
     * Camada do ponto de trabalho (e do resultado da pesquisa de locais).
     */
    public GraphicsLayer getPointGraphicsLayer() {
        return pointGraphicsLayer;
    }

    public Point getWorkPoint() {
        return workPoint;
    }

    /**
     * Marca o ponto de trabalho no mapa (null o apaga).
     */
    public void setWorkPoint(Point point) {
        workPoint = point;
        if (pointGraphicsLayer != null) {
            pointGraphicsLayer.removeAll();
            if (point != null) {
                Drawable pin = ResourcesUtil.getDrawableFromResources(this, R.mipmap.map_pin);
                pointGraphicsLayer.addGraphic(new Graphic(point, new PictureMarkerSymbol(pin)));
            }
        }
    }

    public String getTextWorkPoint() {
        return textWorkPoint;
    }

    public void setTextWorkPoint(String textWorkPoint) {
        this.textWorkPoint = textWorkPoint;
    }

    /**
     * Posicao da camada escolhida na ultima identificacao, para a IdentifyTool voltar a ela.
     */
    public int getIdentifyPosLayer() {
        return identifyPosLayer;
    }

    public void setIdentifyPosLayer(int identifyPosLayer) {
        this.identifyPosLayer = identifyPosLayer;
    }

    /**
     * Nomes das camadas do mapa que a identificacao nao oferece (@identify=false).
     */
    public List<String> getLayersToIdentifyIgnore() {
        return layersToIdentifyIgnore;
    }

    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.unpause();
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocationDisplayManager locationDisplayManager = getCurrentLocationDisplayManager();
        if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
            locationDisplayManager.stop();
        }
        super.onDestroy();
    }
}
