/*
 * Opens the GISagriMap passed in the intent: a local tiled basemap at the bottom, then one feature
 * layer per geodatabase table, then three graphics layers for workflows, stored events and the
 * work point, in that drawing order. Once the MapView reports INITIALIZED, onMapReady sets the
 * extent, applies a shared link point and may open the external-mode or edit tool. Tools are
 * fragments added to parent_map; startTool admits one at a time, and the fields currentTool and
 * baseTool are kept in step by initTool and finishTool. Tools read and write shared state through
 * the public getters, such as the work point, its text, the last identify layer and the layer
 * names excluded from identification.
 */
package com.telrenor.gisagri;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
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
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.MapUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tela do mapa: abre o mapa escolhido (mapa base .tpk e camadas do .geodatabase), guarda o ponto
 * de trabalho e inicia pelo menu lateral as ferramentas (FragmentTool), que chamam initTool ao
 * serem anexadas e finishTool ao fechar.
 */
public class MapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * onCreate casts this extra and calls getName on it with no null check, so the intent must
     * carry the map.
     */
    public static final String PARAM_MAP = "PARAM_MAP";
    /**
     * Only the value Constants.OPEN_MAP_MODE_EXTERNAL turns on external mode; any other value, or
     * no value, gives the normal map.
     */
    public static final String PARAM_MAP_MODE = "PARAM_MAP_MODE";
    /** GISagriLinkPointParam em JSON (Web Mercator). */
    public static final String PARAM_JSON_GOOGLE_MAPS_POINT = "PARAM_JSON_GOOGLE_MAPS_POINT";
    /**
     * When present, the long is kept as cdGrupoEdit, and onMapReady opens EditTool with it unless
     * external mode takes priority.
     */
    public static final String PARAM_CD_EDITAVEL_EDIT_MODE = "PARAM_CD_EDITAVEL_EDIT_MODE";

    public enum GPSMode {
        INATIVO,
        GPS
    }

    private static final String TAG = "MapActivity";
    /** Escala do nivel de zoom 0 dos mapas web (96 dpi); cada nivel divide por 2. */
    private static final double SCALE_ZOOM_0 = 591657527.591555;
    /**
     * Blue for stored events; symbolFor also derives the translucent polygon fill from it.
     */
    private static final int COLOR_EVENTO = Color.rgb(52, 152, 219);
    private static final int COLOR_WORKFLOW = Color.rgb(155, 89, 182);

    /** Itens que o aplicativo chamador libera em "tools" no modo externo. */
    private static final int[] EXTERNAL_TOOL_ITEMS = {R.id.nav_identify, R.id.nav_measure, R.id.nav_legend,
            R.id.nav_basemaps, R.id.nav_cubo, R.id.nav_route, R.id.nav_edit, R.id.nav_workflow};
    /**
     * Parallel to EXTERNAL_TOOL_ITEMS: prepareMenu pairs index t of both arrays, so they must keep
     * the same length and order.
     */
    private static final String[] EXTERNAL_TOOL_NAMES = {Constants.GISAGRI_TOOLS.IDENTIFY_TOOL,
            Constants.GISAGRI_TOOLS.DRAW_AND_MEASURE_TOOL, Constants.GISAGRI_TOOLS.LEGEND_TOOL,
            Constants.GISAGRI_TOOLS.BASEMAP_TOOL, Constants.GISAGRI_TOOLS.CUBE_TOOL,
            Constants.GISAGRI_TOOLS.ROUTE_TOOL, Constants.GISAGRI_TOOLS.EDIT_TOOL,
            Constants.GISAGRI_TOOLS.WORKFLOW_TOOL};

    public NavigationView navigationView;

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private View mapTopBar;
    private View basemapsPanel;
    private MapView mapView;

    /**
     * Its extent is filled in by onMapReady when the stored one is missing or has zero width, and
     * the geocode widget reads it afterwards.
     */
    private GISagriMap currentMap;
    private boolean externalMode;
    /**
     * null means no edit group was requested; the menu's edit item passes the same value to
     * EditTool.
     */
    private Long cdGrupoEdit;
    /**
     * Holds Web Mercator coordinates and a zoom level; it is applied once in onMapReady.
     */
    private GISagriLinkPointParam sharedPoint;

    /**
     * Kept so that changeBasemap can remove exactly this layer before adding the new one.
     */
    private Layer basemapLayer;
    private Basemap currentBasemap;
    private Geodatabase geodatabase;
    /**
     * Filled only in loadMapLayers, by layer name, and handed by reference to the tools through
     * getLayersToIdentifyIgnore.
     */
    private final List<String> layersToIdentifyIgnore = new ArrayList<>();
    /**
     * The three graphics layers are added in onCreate after the feature layers, so workflows draw
     * under events and events draw under the work point.
     */
    private final GraphicsLayer workflowLayer = new GraphicsLayer();
    private final GraphicsLayer eventosLayer = new GraphicsLayer();
    private final GraphicsLayer pointGraphicsLayer = new GraphicsLayer();
    /**
     * Keyed by cdWorkflowEdicao; only entries set to TRUE are drawn. The same map object is given
     * to the filter adapter, so the field is never reassigned.
     */
    private final HashMap<Long, Boolean> workflowCheckList = new HashMap<>();

    /**
     * In the MapView's spatial reference, not in Web Mercator.
     */
    private Point workPoint;
    /**
     * Set to null on each map tap and filled later by the reverse geocode callback, so it can stay
     * null for a while after a tap.
     */
    private String textWorkPoint;
    /** Camada da ultima identificacao; null ate a IdentifyTool fechar pela primeira vez. */
    private Integer identifyPosLayer;

    /**
     * null means no tool is open; when it is the same object as baseTool, the screen counts as
     * free for a new tool.
     */
    private FragmentTool currentTool;
    /** No modo externo, a GISagriLinkMapTool, que fica por baixo das outras ferramentas. */
    private FragmentTool baseTool;
    /**
     * Tracked apart from currentTool: it is added by the menu, not through startTool, and it never
     * calls initTool here.
     */
    private SearchTool searchTool;

    private GPSWidget gpsWidget;
    private CompassWidget compassWidget;
    private ScaleWidget scaleWidget;
    private GeocodeWidget geocodeWidget;
    private GeofenceWidget geofenceWidget;
    private PanoramaWidget panoramaWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As ferramentas recebem o mapa pelos campos, entao nao sao recriadas com a activity.
        super.onCreate(null);
        setContentView(R.layout.activity_map);

        Bundle extras = getIntent().getExtras();
        currentMap = (GISagriMap) extras.getSerializable(PARAM_MAP);
        externalMode = Constants.OPEN_MAP_MODE_EXTERNAL.equals(extras.getString(PARAM_MAP_MODE));
        if (extras.containsKey(PARAM_CD_EDITAVEL_EDIT_MODE)) {
            cdGrupoEdit = extras.getLong(PARAM_CD_EDITAVEL_EDIT_MODE);
        }
        if (extras.getString(PARAM_JSON_GOOGLE_MAPS_POINT) != null) {
            sharedPoint = new Gson().fromJson(extras.getString(PARAM_JSON_GOOGLE_MAPS_POINT), GISagriLinkPointParam.class);
            // O ponto e usado aqui; pendente, a lista de mapas voltaria a pedir um mapa para ele.
            GISagriApplication.GISagriShareParameter = null;
        }
        setTitle(currentMap.getName());

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mapTopBar = findViewById(R.id.map_top_bar);
        basemapsPanel = findViewById(R.id.map_basemaps_panel);
        mapView = (MapView) findViewById(R.id.map_view);
        setMapToolbar();

        // The listener is registered before any layer is added, so it is in place when the map
        // reports INITIALIZED.
        mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(Object source, STATUS status) {
                // The same listener also receives layer statuses; only the MapView's own
                // INITIALIZED starts onMapReady.
                if (source == mapView && status == STATUS.INITIALIZED) {
                    onMapReady();
                }
            }
        });
        loadBasemap();
        loadMapLayers();
        mapView.addLayer(workflowLayer);
        mapView.addLayer(eventosLayer);
        mapView.addLayer(pointGraphicsLayer);
        // createWidgets must run before prepareMenu, which reads geofenceWidget.getGeofences().
        defineMapListeners();
        createWidgets();
        prepareMenu();
    }

    private void setMapToolbar() {
        // finishTool calls this again to take the toolbar back after a tool, or the base tool,
        // installed its own.
        setSupportActionBar(toolbar);
        // O titulo da lugar a pesquisa de locais; o botao home abre o menu lateral.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
    }

    /** O primeiro mapa base do mapa com arquivo; sem nenhum, o padrao (o primeiro da lista). */
    private void loadBasemap() {
        // The list must hold at least one basemap: get(0) is used as the default before the loop
        // looks for a better one.
        List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(currentMap);
        currentBasemap = basemaps.get(0);
        for (Basemap basemap : basemaps) {
            // Skips the default basemap and any basemap whose unzipped path is missing on disk, so
            // a deleted tpk falls back to the first entry.
            if (!basemap.isDefault() && basemap.getPathUnZip() != null && new File(basemap.getPathUnZip()).exists()) {
                currentBasemap = basemap;
                break;
            }
        }
        basemapLayer = new ArcGISLocalTiledLayer(currentBasemap.getPathUnZip());
        mapView.addLayer(basemapLayer);
    }

    /**
     * Uma FeatureLayer por tabela com geometria do .geodatabase do mapa, a primeira por cima; a
     * descricao da tabela pode tira-la do mapa (@mapviewer.load) ou da identificacao (@identify).
     */
    private void loadMapLayers() {
        // With no map path, or no .geodatabase file under it, the map shows only the basemap and
        // the graphics layers.
        File file = currentMap.getPath() == null ? null
                : FileManager.findFileByType(new File(currentMap.getPath()), ".geodatabase", false, false);
        if (file == null) {
            return;
        }
        try {
            geodatabase = new Geodatabase(file.getAbsolutePath());
            List<GeodatabaseFeatureTable> tables = geodatabase.getGeodatabaseTables();
            // Tables are added from last to first, so the first table ends up on top. For example,
            // tables [A, B, C] are added as C, B, A, and A draws over the others.
            for (int i = tables.size() - 1; i >= 0; i--) {
                GeodatabaseFeatureTable table = tables.get(i);
                // A null description is treated as empty, so both MapUtils checks still run on it.
                String description = table.getDescription() == null ? "" : table.getDescription();
                if (table.hasGeometry() && MapUtils.checkParamLoadLayerMapViewer(description)) {
                    FeatureLayer featureLayer = new FeatureLayer(table);
                    featureLayer.setVisible(table.getLayerServiceInfo().isDefaultVisibility());
                    if (!MapUtils.checkParamLoadLayerIdentify(description)) {
                        // Exclusion works by layer name, so two layers with the same name are
                        // either both matched or both not matched.
                        layersToIdentifyIgnore.add(featureLayer.getName());
                    }
                    mapView.addLayer(featureLayer);
                }
            }
        } catch (Exception ex) {
            // Layers added before the failure stay on the map; the dialog appends the exception
            // message to the error text.
            ExceptionManager.manageException(TAG, "loadMapLayers", ex);
            DialogUtils.showErrorDialog(this, currentMap.getName(), getString(R.string.map_error_open_geodatabase) + ex.getMessage());
        }
    }

    /** Com o mapa inicializado: a extensao do mapa, o ponto compartilhado e a ferramenta do modo. */
    private void onMapReady() {
        SpatialReference webMercator = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        // The stored extent is used only when xMax > xMin; a null or zero-width extent falls
        // through to the visible one.
        if (currentMap.getExtent() != null && currentMap.getExtent().getxMax() > currentMap.getExtent().getxMin()) {
            mapView.setExtent(GeometryEngine.project(currentMap.getExtent().getEnvelope(), webMercator, mapView.getSpatialReference()));
        } else {
            // A pesquisa de locais usa a extensao do mapa.
            Envelope visible = new Envelope();
            // The visible extent is stored in the map's own spatial reference, so
            // createGeocodeWidget below always has a non-null extent.
            mapView.getExtent().queryEnvelope(visible);
            currentMap.setExtent(visible);
        }
        if (sharedPoint != null) {
            // The scale is SCALE_ZOOM_0 / 2^zoom: zoom 16 gives about 9028, and zoom 10 gives
            // about 577791.
            Point point = (Point) GeometryEngine.project(new Point(sharedPoint.getX(), sharedPoint.getY()),
                    webMercator, mapView.getSpatialReference());
            // Um link sem zoom abre no nivel 16.
            mapView.zoomToScale(point, SCALE_ZOOM_0 / Math.pow(2, sharedPoint.getZoom() > 0 ? sharedPoint.getZoom() : 16));
            // Only the point is set; textWorkPoint keeps its earlier value.
            setWorkPoint(point);
        }
        // Created here rather than in createWidgets because it needs the map extent fixed just
        // above.
        createGeocodeWidget();
        scaleWidget.refreshScaleBarSize();
        // External mode wins: in it, a cdGrupoEdit from the intent does not open the edit tool.
        if (externalMode) {
            startTool(GISagriLinkMapTool.newInstance());
        } else if (cdGrupoEdit != null) {
            startEditTool();
        }
    }

    private void createWidgets() {
        gpsWidget = new GPSWidget(this, mapView, (FloatingActionButton) findViewById(R.id.map_gps)).create();
        compassWidget = new CompassWidget(this, mapView, (ViewGroup) findViewById(R.id.compass)).create();
        compassWidget.changeCompassPosition(CompassWidget.CompassPosition.TOP_MEDIUM);
        scaleWidget = new ScaleWidget(this, mapView, (TextView) findViewById(R.id.map_scale_text), findViewById(R.id.map_scale_bar));
        geofenceWidget = new GeofenceWidget(this, mapView);
        panoramaWidget = new PanoramaWidget(this, mapView).create();
        findViewById(R.id.detail_evt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panoramaWidget.closeInsightResult();
            }
        });
        // Tab index 0 is the offline page and index 1 the online page; showBasemapsPage relies on
        // that position.
        TabLayout basemapsTabs = (TabLayout) findViewById(R.id.map_basemaps_tabs);
        basemapsTabs.addTab(basemapsTabs.newTab().setText(R.string.map_menu_basemaps_offline));
        basemapsTabs.addTab(basemapsTabs.newTab().setText(R.string.map_menu_basemaps_online));
        basemapsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showBasemapsPage(tab.getPosition() == 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Um local escolhido na pesquisa da barra do mapa vira o ponto de trabalho. */
    private void createGeocodeWidget() {
        geocodeWidget = new GeocodeWidget(this, mapView, currentMap.getExtent().getEnvelope(),
                (AutoCompleteTextView) findViewById(R.id.map_search_text))
                .defineGeocodeResultAction(new GeocodeWidget.GeocodeAction() {
                    @Override
                    public void geocodeResult(Geocode geocode, boolean isUniqueResult) {
                        // setWorkPoint runs before the text is assigned, so the pin and the text
                        // describe the same place.
                        mapView.setExtent(geocode.getExtent());
                        setWorkPoint(geocode.getCentroid());
                        textWorkPoint = geocode.getDescricao();
                    }
                })
                .create();
    }

    private void defineMapListeners() {
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(float x, float y) {
                onMapSingleTap(x, y);
            }
        });
        mapView.setOnZoomListener(new OnZoomListener() {
            @Override
            public void preAction(float pivotX, float pivotY, double factor) {
            }

            @Override
            public void postAction(float pivotX, float pivotY, double factor) {
                // After each zoom, the scale bar is resized and any open panorama markers are
                // redrawn for the new scale.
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
                // Redrawn only once the pointer is lifted, not on each move of the pan.
                redrawInsights();
            }
        });
    }

    private void redrawInsights() {
        if (panoramaWidget.isPanoramaOpen()) {
            panoramaWidget.drawInsightsPoints();
        }
    }

    /** Um toque abre a marca de panorama ou a cerca virtual do ponto; senao marca o ponto de trabalho. */
    private void onMapSingleTap(float x, float y) {
        // A tap is handled by the first match in this order: panorama marker, geofence, then the
        // new work point.
        if (panoramaWidget.isPanoramaOpen()) {
            panoramaWidget.onPanoramaItemClick(x, y);
            return;
        }
        // Geofences are hit-tested only while the geofence widget is open.
        GeofenceGeometry geofence = geofenceWidget.isOpen ? geofenceWidget.getSelectedGeofence(x, y) : null;
        if (geofence != null) {
            DialogUtils.showInfoDialog(this, geofence.getGeofence().getName(),
                    geofence.getDescription() == null ? "" : geofence.getDescription());
            return;
        }
        Point point = mapView.toMapPoint(x, y);
        setWorkPoint(point);
        // O texto do ponto de trabalho e o nome do local mais proximo (VW_GIS_GEOCODING).
        textWorkPoint = null;
        // The query uses the point projected to Web Mercator; the answer arrives in the callback,
        // which overwrites textWorkPoint.
        geocodeWidget.reverseGeocodeSearch((Point) GeometryEngine.project(point, mapView.getSpatialReference(),
                SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE)),
                new GeocodeWidget.ReverseGeocodeAction() {
                    @Override
                    public void reverseGeocodeResult(String geocode, boolean isUniqueResult) {
                        textWorkPoint = geocode;
                    }
                });
    }

    //region Menu lateral

    private void prepareMenu() {
        Menu menu = navigationView.getMenu();
        // hasWorkflowTool decides both whether the workflow item is visible and what the events
        // item does.
        boolean workflowTool = CheckTools.hasWorkflowTool();
        // Como no menu principal: a edicao pede a licenca Standard do ArcGIS.
        menu.findItem(R.id.nav_edit).setVisible(!EsriLoginActivity.BASIC_LICENSE.equals(
                PreferenceManager.getInstance().getGeneralPreferences("ESRILicense")));
        menu.findItem(R.id.nav_workflow).setVisible(workflowTool);
        menu.findItem(R.id.nav_events).setTitle(workflowTool ? R.string.map_menu_events_workflow : R.string.map_menu_events);
        // The geofence item is shown only when the widget has at least one geofence.
        menu.findItem(R.id.nav_geofences).setVisible(!geofenceWidget.getGeofences().isEmpty());
        if (externalMode) {
            // A null tools list leaves no item allowed, so every menu item is hidden.
            List<String> tools = GISagriApplication.GISagriLinkParameter.getTools();
            for (int i = 0; i < menu.size(); i++) {
                boolean allowed = false;
                // An item stays only if it is one of EXTERNAL_TOOL_ITEMS and its paired name is in
                // the link's tools. For example, with tools = [IDENTIFY_TOOL], nav_identify stays,
                // while search, events and close map are hidden.
                for (int t = 0; t < EXTERNAL_TOOL_ITEMS.length; t++) {
                    allowed |= EXTERNAL_TOOL_ITEMS[t] == menu.getItem(i).getItemId() && tools != null && tools.contains(EXTERNAL_TOOL_NAMES[t]);
                }
                // ANDing with the current visibility keeps items hidden by license or workflow
                // rules hidden.
                menu.getItem(i).setVisible(menu.getItem(i).isVisible() && allowed);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);
        // Search and the basemap gallery open only when no tool, or only the base tool, is on
        // screen.
        boolean toolFree = currentTool == null || currentTool == baseTool;
        switch (item.getItemId()) {
            case R.id.nav_events:
                // With workflows, the item opens the filter dialog; without them, it toggles the
                // stored events against the item's current check state.
                if (CheckTools.hasWorkflowTool()) {
                    showWorkflowFilter();
                } else {
                    showHideOfflineEventos(!item.isChecked());
                }
                break;
            case R.id.nav_insights:
                // The check state is flipped by hand because this method returns false, so the
                // view does not change it.
                item.setChecked(!item.isChecked());
                panoramaWidget.enableDisablePanorama(item.isChecked());
                compassWidget.changeCompassPosition(item.isChecked()
                        ? CompassWidget.CompassPosition.TOP_BOTTOM : CompassWidget.CompassPosition.TOP_MEDIUM);
                break;
            case R.id.nav_geofences:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    geofenceWidget.startTool();
                } else {
                    geofenceWidget.endTool();
                }
                navigationView.getMenu().findItem(R.id.nav_geofences_filter).setVisible(item.isChecked());
                break;
            case R.id.nav_geofences_filter:
                geofenceWidget.showGeofencesMenu();
                break;
            case R.id.nav_close_map:
                finish();
                break;
            case R.id.nav_search:
                // Only one search fragment is kept; a second tap while it is open does nothing.
                if (toolFree && searchTool == null) {
                    hideBasemapsGallery();
                    searchTool = SearchTool.newInstance(currentMap, mapView, pointGraphicsLayer);
                    getSupportFragmentManager().beginTransaction().add(R.id.parent_map, searchTool).commit();
                    mapTopBar.setVisibility(View.GONE);
                }
                break;
            case R.id.nav_basemaps:
                if (toolFree) {
                    hideSearchTool();
                    basemapsPanel.setVisibility(View.VISIBLE);
                    TabLayout basemapsTabs = (TabLayout) findViewById(R.id.map_basemaps_tabs);
                    showBasemapsPage(basemapsTabs.getSelectedTabPosition() == 1);
                }
                break;
            case R.id.nav_identify:
                // startTool ignores the request when another tool is already open.
                startTool(IdentifyTool.newInstance());
                break;
            case R.id.nav_measure:
                startTool(DrawAndMeasureTool.newInstance(currentMap));
                break;
            case R.id.nav_legend:
                startTool(LayerLegendInMapTool.newInstance());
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
        // Returning false stops the NavigationView from marking the item as selected; check marks
        // are managed by hand above.
        return false;
    }

    /** O botao home do mapa e o da GISagriLinkMapTool. */
    public void menuToogle() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /** O home que nenhuma ferramenta tratou: abre o menu, ou fecha a ferramenta (ShareTool, RouteTool). */
    @Override
    public boolean onSupportNavigateUp() {
        if (currentTool == null || currentTool == baseTool) {
            menuToogle();
        } else {
            // The fragment is removed first because finishTool expects the tool to be gone
            // already.
            getSupportFragmentManager().beginTransaction().remove(currentTool).commit();
            finishTool();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes things in order: drawer, basemap gallery, search, then the current tool,
        // which decides for itself; only then does the activity go back.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (basemapsPanel.getVisibility() == View.VISIBLE) {
            hideBasemapsGallery();
        } else if (searchTool != null) {
            hideSearchTool();
        } else if (currentTool != null) {
            currentTool.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    //endregion

    //region Ferramentas

    private void startTool(FragmentTool tool) {
        // A request that arrives while a non-base tool is open is dropped without notice. The
        // fragment goes in with the tag MAP_TOOL, and the tool registers itself through initTool
        // once attached.
        if (currentTool == null || currentTool == baseTool) {
            hideBasemapsGallery();
            hideSearchTool();
            getSupportFragmentManager().beginTransaction().add(R.id.parent_map, tool, "MAP_TOOL").commit();
        }
    }

    private void startEditTool() {
        // The edit item is checked here; finishTool unchecks it, but only when there is no base
        // tool.
        navigationView.getMenu().findItem(R.id.nav_edit).setChecked(true);
        startTool(EditTool.newInstance(currentMap, cdGrupoEdit));
    }

    /** A ferramenta anexada passa a ter a tela (a sua barra no lugar da do mapa) ate chamar finishTool. */
    public void initTool(FragmentTool tool) {
        // The GISagriLinkMapTool becomes the base tool; any other tool hides the base tool's view
        // while it runs.
        if (tool instanceof GISagriLinkMapTool) {
            baseTool = tool;
        } else if (baseTool != null) {
            baseTool.getView().setVisibility(View.GONE);
        }
        currentTool = tool;
        mapTopBar.setVisibility(View.GONE);
        gpsWidget.changeGPSButtonVisibility(false);
        panoramaWidget.closeInsightResult();
    }

    /** Chamado depois que a ferramenta removeu o seu fragment: volta a barra do mapa (ou a GISagriLinkMapTool). */
    public void finishTool() {
        // Outside external mode baseTool is null, so this clears currentTool.
        currentTool = baseTool;
        if (baseTool != null) {
            baseTool.getView().setVisibility(View.VISIBLE);
            // In external mode, the base tool's own toolbar becomes the action bar again, titled
            // from the link parameters.
            setSupportActionBar((Toolbar) baseTool.getView().findViewById(R.id.external_map_toolbar));
            getSupportActionBar().setTitle(GISagriApplication.GISagriLinkParameter.getDisplay().getTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            setMapToolbar();
            mapTopBar.setVisibility(View.VISIBLE);
            gpsWidget.changeGPSButtonVisibility(true);
            navigationView.getMenu().findItem(R.id.nav_edit).setChecked(false);
        }
        // Rebuilds the options menu for the toolbar that is now active.
        supportInvalidateOptionsMenu();
    }

    private void hideSearchTool() {
        if (searchTool != null) {
            getSupportFragmentManager().beginTransaction().remove(searchTool).commit();
            searchTool = null;
            // The map bar comes back only when no tool holds the screen.
            mapTopBar.setVisibility(currentTool == null ? View.VISIBLE : View.GONE);
        }
    }

    /** A pagina Off-line lista os mapas base do mapa e os locais; a On-line, os do portal. */
    private void showBasemapsPage(boolean online) {
        Fragment page;
        // Asking for the online page while in offline mode shows a separate offline-mode fragment
        // without arguments.
        if (online && PreferenceManager.isOfflineMode()) {
            page = new BasemapsGalleryFragment.BasemapsGalleryOfflineMode();
        } else {
            page = new BasemapsGalleryFragment();
            Bundle args = new Bundle();
            args.putSerializable("map", currentMap);
            args.putSerializable("basemap", currentBasemap);
            // A null type selects the offline list; the gallery reads the same keys map, basemap
            // and type.
            args.putString("type", online ? "ONLINE" : null);
            page.setArguments(args);
        }
        // replace, not add, so switching tabs leaves one page in the gallery container.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_basemaps_gallery, page).commit();
    }

    private void hideBasemapsGallery() {
        basemapsPanel.setVisibility(View.GONE);
    }

    /** O mapa base escolhido na galeria: um .tpk off-line ou um mapa base on-line. */
    public void changeBasemap(Basemap basemap) {
        mapView.removeLayer(basemapLayer);
        if (basemap.isOnline()) {
            // For an online basemap, new MapOptions replace the base, and the new base is taken as
            // layer 0.
            mapView.setMapOptions(new MapOptions(basemap.getOnlineBasemapType()));
            basemapLayer = mapView.getLayer(0);
        } else {
            basemapLayer = new ArcGISLocalTiledLayer(basemap.getPathUnZip());
            // An offline tpk goes in at index 0 so it stays under the feature and graphics layers.
            mapView.addLayer(basemapLayer, 0);
        }
        // Kept so the gallery can mark the current basemap the next time it opens.
        currentBasemap = basemap;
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
        // Open edits are listed only when a user is logged in; otherwise only the process list is
        // offered.
        if (GISagriApplication.getLoggedUser() != null) {
            for (WorkflowEdicao edicao : Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(
                    GISagriApplication.getLoggedUser().getCdUsuario(), WorkflowEdicao.WORKFLOW_STATUS_OPENED, false)) {
                recent.add(new RecentMenuOption(edicao, Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId()), null));
            }
        }
        // With no process and no open edit, only an alert is shown.
        if (options.isEmpty() && recent.isEmpty()) {
            DialogUtils.showAlertDialog(this, getString(R.string.map_menu_workflow), getString(R.string.map_menu_workflow_empty));
            return;
        }
        // Built before the branch so the direct path and the "new" button of the recent dialog
        // show the same dialog.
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

    /** Os detalhes do processo vao como flags; geometry_operation e geometry_type (padrao insert e polygon) escolhem a edicao. */
    private void startWorkflowTool(Object option) {
        // option is either a WorkflowEdicao from the recent list, reloaded from the database by
        // its code, or a WorkflowProcessDefinition from the process list.
        WorkflowEdicao edicao = option instanceof WorkflowEdicao ? Database.TABLE_WORKFLOW_EDICAO
                .getWorkflowEdicaoByCdWorkflowEdicao(((WorkflowEdicao) option).getCdWorkflowEdicao(), true, true) : null;
        WorkflowProcessDefinition definition = edicao == null ? (WorkflowProcessDefinition) option
                : Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId());
        Map<String, Object> flags = new HashMap<>();
        // A later detail with the same property name overwrites the earlier one in flags.
        for (WorkflowProcessDefinitionDetail detail : Database.TABLE_WORKFLOW_PROCESS_DEFINITION_DETAIL
                .getProcessDefinitionDetailByProcessId(definition.getId())) {
            flags.put(detail.getPropertyName(), detail.getPropertyValue());
        }
        Object operationValue = flags.get(WorkflowGeometryOperation.getPropertyName());
        Object typeValue = flags.get(WorkflowGeometryType.getPropertyName());
        // The value is upper-cased, so "insert" also matches INSERT; enum valueOf throws
        // IllegalArgumentException for any name it does not know.
        WorkflowGeometryOperation operation = WorkflowGeometryOperation.valueOf(operationValue == null ? "INSERT" : operationValue.toString().toUpperCase());
        WorkflowGeometryType type = WorkflowGeometryType.valueOf(typeValue == null ? "POLYGON" : typeValue.toString().toUpperCase());
        startTool(edicao == null ? WorkflowTool.newInstance(definition, operation, type, flags)
                : WorkflowTool.newInstance(edicao, definition, operation, type, flags));
    }

    //endregion

    //region Ocorrencias e workflows desenhados no mapa

    /** Mostra (ou apaga) as ocorrencias gravadas neste mapa (CFG_EVENTO e GIS_GEOMETRIA). */
    public void showHideOfflineEventos(boolean show) {
        // The layer is cleared first so repeated calls do not duplicate graphics; show == false
        // only clears it.
        eventosLayer.removeAll();
        if (show) {
            for (Evento evento : Database.TABLE_CFG_EVENTO.getAllEventoByMap(currentMap.getId())) {
                // "POL" builds a polygon and every other type builds a polyline; for "PTO" the
                // path stays empty and is skipped below.
                MultiPath path = "POL".equals(evento.getTipoGeometria()) ? new Polygon() : new Polyline();
                for (Geometria geometria : evento.getGeometria()) {
                    // Each vertex is projected from its own wkid, so one event may mix spatial
                    // references.
                    Point point = (Point) GeometryEngine.project(new Point(geometria.getVlrX(), geometria.getVlrY()),
                            SpatialReference.create(geometria.getWkid()), mapView.getSpatialReference());
                    if ("PTO".equals(evento.getTipoGeometria())) {
                        eventosLayer.addGraphic(new Graphic(point, new SimpleMarkerSymbol(COLOR_EVENTO, 10, SimpleMarkerSymbol.STYLE.CIRCLE)));
                    } else if (path.isEmpty()) {
                        path.startPath(point);
                    } else {
                        path.lineTo(point);
                    }
                }
                if (!path.isEmpty()) {
                    eventosLayer.addGraphic(new Graphic(path, symbolFor(path, COLOR_EVENTO)));
                }
            }
        }
        // With workflows, the events item opens the filter instead, so its check mark is left
        // alone.
        if (!CheckTools.hasWorkflowTool()) {
            navigationView.getMenu().findItem(R.id.nav_events).setChecked(show);
        }
    }

    /** Redesenha as geometrias das edicoes de workflow marcadas no filtro de workflows. */
    public void drawWorkflows() {
        workflowLayer.removeAll();
        for (WorkflowEdicao edicao : Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdUsuario(
                GISagriApplication.getLoggedUser().getCdUsuario())) {
            // Edits without an entry in the check list, or with no items, are skipped.
            if (!Boolean.TRUE.equals(workflowCheckList.get(edicao.getCdWorkflowEdicao())) || edicao.getWorkflowItemEdicaoList() == null) {
                continue;
            }
            for (WorkflowItemEdicao item : edicao.getWorkflowItemEdicaoList()) {
                for (WorkflowGeometria geometria : item.getGeometriaJsonList()) {
                    String json = geometria.getGeometriaJson();
                    // The geometry type is guessed from the JSON keys: "rings" means polygon,
                    // "paths" means line, and anything else is read as a point.
                    List<Geometry> geometries = geometria.getGeometries(json.contains("rings") ? WorkflowGeometryType.POLYGON
                            : json.contains("paths") ? WorkflowGeometryType.LINE : WorkflowGeometryType.POINT);
                    for (Geometry geometry : geometries == null ? new ArrayList<Geometry>() : geometries) {
                        // Each graphic carries cdWorkflowEdicao as an attribute, so a tapped
                        // graphic can be traced back to its edit.
                        workflowLayer.addGraphic(new Graphic(geometry, symbolFor(geometry, COLOR_WORKFLOW),
                                java.util.Collections.<String, Object>singletonMap("cdWorkflowEdicao", edicao.getCdWorkflowEdicao())));
                    }
                }
            }
        }
    }

    /**
     * Polygons get the color at alpha 100 of 255 with a 2 px outline. For example, COLOR_WORKFLOW
     * gives fill argb(100, 155, 89, 182). Lines are 3 px wide; anything else is a 10 px circle.
     */
    private static Symbol symbolFor(Geometry geometry, int color) {
        if (geometry instanceof Polygon) {
            SimpleFillSymbol fill = new SimpleFillSymbol(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
            fill.setOutline(new SimpleLineSymbol(color, 2));
            return fill;
        }
        return geometry instanceof Polyline ? new SimpleLineSymbol(color, 3)
                : new SimpleMarkerSymbol(color, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
    }

    /** As edicoes de workflow do usuario por processo; confirmar redesenha as marcadas. */
    private void showWorkflowFilter() {
        List<String> headers = new ArrayList<>();
        HashMap<String, List<WorkflowEdicao>> children = new HashMap<>();
        for (WorkflowEdicao edicao : Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdUsuario(
                GISagriApplication.getLoggedUser().getCdUsuario())) {
            WorkflowProcessDefinition definition = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(edicao.getProcessId());
            // Without a definition, the process id becomes the header; headers keep the order in
            // which they are first seen.
            String header = definition == null ? edicao.getProcessId() : definition.getName();
            if (!children.containsKey(header)) {
                headers.add(header);
                children.put(header, new ArrayList<WorkflowEdicao>());
            }
            children.get(header).add(edicao);
            // New edits start unchecked, and choices already in the map survive between openings
            // of the filter.
            if (!workflowCheckList.containsKey(edicao.getCdWorkflowEdicao())) {
                workflowCheckList.put(edicao.getCdWorkflowEdicao(), false);
            }
        }
        WorkflowFilterDialogFragment dialog = new WorkflowFilterDialogFragment();
        dialog.setListAdapter(new WorkflowExpandableListAdapter(headers, children, workflowCheckList));
        dialog.setOnLeaveListener(new WorkflowFilterDialogFragment.OnLeaveListener() {
            @Override
            public void onLeave(HashMap<Long, Boolean> checkList) {
                // The field is final and shared with the adapter, so a different map from the
                // dialog is copied into it rather than assigned.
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

    //region Membros usados pelas ferramentas

    public MapView getCurrentMapView() {
        return mapView;
    }

    public GISagriMap getCurrentMap() {
        return currentMap;
    }

    public LocationDisplayManager getCurrentLocationDisplayManager() {
        // It comes from the GPS widget; onDestroy stops this same manager.
        return gpsWidget.getCurrentLocationDisplayManager();
    }

    /** Camada do ponto de trabalho e do resultado da pesquisa de locais. */
    public GraphicsLayer getPointGraphicsLayer() {
        return pointGraphicsLayer;
    }

    public Point getWorkPoint() {
        return workPoint;
    }

    /** Marca o ponto de trabalho no mapa (null o apaga). */
    public void setWorkPoint(Point point) {
        workPoint = point;
        // Clearing this layer also removes any search-result graphics that share it.
        pointGraphicsLayer.removeAll();
        if (point != null) {
            pointGraphicsLayer.addGraphic(new Graphic(point,
                    new PictureMarkerSymbol(ResourcesUtil.getDrawableFromResources(this, R.mipmap.map_pin))));
        }
    }

    public String getTextWorkPoint() {
        return textWorkPoint;
    }

    public void setTextWorkPoint(String textWorkPoint) {
        this.textWorkPoint = textWorkPoint;
    }

    /**
     * null until the IdentifyTool stores a layer; callers must handle null.
     */
    public Integer getIdentifyPosLayer() {
        return identifyPosLayer;
    }

    public void setIdentifyPosLayer(Integer identifyPosLayer) {
        this.identifyPosLayer = identifyPosLayer;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getLayersToIdentifyIgnore() {
        return layersToIdentifyIgnore;
    }

    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // MapView is paused and unpaused in step with the activity lifecycle.
        mapView.unpause();
    }

    @Override
    protected void onPause() {
        mapView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Location updates stop first; the geodatabase opened in loadMapLayers is disposed only if
        // it was opened.
        gpsWidget.getCurrentLocationDisplayManager().stop();
        if (geodatabase != null) {
            geodatabase.dispose();
        }
        super.onDestroy();
    }
}
