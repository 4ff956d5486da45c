/*
 * Runs an interactive draw-and-measure tool over the map. Points come from map taps or the device
 * location and are kept in an ordered list alongside a redo stack. Every change redraws the
 * graphics layer and recomputes the geodesic length or area for the chosen geometry type. The
 * action toolbar drives undo, redo, clear, geometry choice and a timed GPS collector thread that
 * posts points back to the UI thread. Saving first queries a feature layer that has a project
 * field, using the drawn shape, to pick a project, then opens the new-event screen with the
 * points, measurement, unit and spatial reference. Closing restores the map's previous tap
 * listener and location state.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Unit;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.NewEventActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CustomNumberPicker;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that owns all measurement state. onCreateView must run before any tap or toolbar
 * action: createMenuOptions calls init to create the point lists and capture the location manager,
 * and initDrawAndMeasure builds the symbols and unit lists that draw and changeUnit read.
 */
public class DrawAndMeasureTool extends FragmentTool implements OnSingleTapListener {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which newInstance stores the map model in the arguments bundle and onCreate reads
     * it back.
     */
    private static final String MAP_PARAM = "map";

    /**
     * These ids serve as the switch keys in the toolbar click listener and as the findItem keys in
     * updateMenu and changeGeometryType, so each must stay distinct.
     */
    private final static int MENU_DELETE = 0;
    private final static int MENU_PREF = 1;
    private final static int MENU_UNDO = 2;
    private final static int MENU_REDO = 3;
    private final static int MENU_GPS_AUTO = 4;
    /**
     * Request code that onActivityResult matches to recognise the return from the new-event
     * screen.
     */
    static final int REQUEST_SAVE_EVENT = 1;

    /**
     * Line colour. The marker colour below is a darker shade, and the fill uses the line colour
     * with alpha 100 of 255, so the map stays visible under a polygon.
     */
    private final int COLOR_MARKER = Color.rgb(52, 152, 219);
    private final int COLOR_MARKER_PTO = Color.rgb(41, 128, 185);
    private final int COLOR_MARKER_STRANS = Color.argb(100, 52, 152,
            219);

    /**
     * Vertices in drawing order. draw rebuilds every graphic from this list, so it is the only
     * source of what the layer shows. finishDrawAndMeasure sets it to null.
     */
    private ArrayList<Point> mPoints;
    private Polyline mLine;
    private Polygon mPolygon;
    /**
     * Redo stack: undo pushes the last vertex here, redo pops from its end, and adding any new
     * point clears it.
     */
    private ArrayList<Point> rPoints;
    /**
     * Tap listener the map had before this tool took over; finishDrawAndMeasure puts it back.
     */
    private OnSingleTapListener mOldOnSingleTapListener;
    /**
     * Last measurement, expressed in the current linear or area unit. draw and deleteAll reset it
     * to 0, and in point mode it stays 0.
     */
    private double mResult;
    private MarkerSymbol mMarkerSymbol;
    private LineSymbol mLineSymbol;
    private FillSymbol mFillSymbol;
    private MapView mapView;
    private List<UnidadeMedidaUtils.UnidadeMedida> mDefaultAreaUnits;
    private List<UnidadeMedidaUtils.UnidadeMedida> mDefaultLinearUnits;
    private UnidadeMedidaUtils.UnidadeMedida mCurrentAreaUnit;
    private UnidadeMedidaUtils.UnidadeMedida mCurrentLinearUnit;
    /**
     * Work point taken from MapActivity in onAttach. When it is not null, onCreateView seeds the
     * drawing with it as the first vertex.
     */
    private Point currentPoint;
    /**
     * Field name of the project attribute. doIntersectRegiaoProjetoToSave matches it against field
     * names ignoring case, but reads the attribute map with this exact spelling.
     */
    private final String PROJETO = "CD_PROJETO";
    private GraphicsLayer drawAndMeasureLayer;

    private OnFragmentInteractionListener mListener;

    FloatingActionButton addGPSPointButton;

    FloatingActionButton saveEventoButton;

    Toolbar toolbarActions;

    private Context mContext;

    private RelativeLayout toolbarGPSAutoMode;

    /**
     * Location manager of the map view. prevAutoPanMode keeps its pan mode while auto collection
     * forces compass mode, so finishGPSAutoControlls can restore it.
     */
    private LocationDisplayManager ldm;
    private LocationDisplayManager.AutoPanMode prevAutoPanMode;

    /**
     * Seconds between automatic GPS points. It is null whenever auto collection is off.
     */
    private Integer intervalo;

    private Thread actionGPSAutoCollector;
    private GISagriMap map;
    private GeometryType currentGeometryType = GeometryType.POINT;

    TextView measureValue;

    /**
     * True only when addGPSPoint started the location manager itself, so finishDrawAndMeasure
     * stops it only in that case and leaves one started elsewhere running.
     */
    private boolean ldmStartIn = false;
    /**
     * Project id chosen by the intersect query callback and read by criarEvento. It is reset to
     * null at the start of each save.
     */
    private Integer projetoIntersect = null;

    /**
     * While true, map taps are ignored and updateMenu keeps the save button hidden.
     */
    private boolean isGPSAutoCollectorMode = false;

    public DrawAndMeasureTool() {
        // Required empty public constructor
    }

    /**
     * Puts the map model in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back.
     */
    public static DrawAndMeasureTool newInstance(GISagriMap map) {

        DrawAndMeasureTool fragment = new DrawAndMeasureTool();
        Bundle args = new Bundle();
        args.putSerializable(MAP_PARAM, map);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            map = (GISagriMap) getArguments().getSerializable(MAP_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The map view is fetched first because the layer, symbols, tap listener and location
        // manager set up below all come from it.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        View currentView = inflater.inflate(R.layout.fragment_draw_and_measure_tool, container, false);

        Toolbar toolbar = (Toolbar) currentView.findViewById(R.id.draw_measure_toolbar);

        // Needed so onOptionsItemSelected receives the home/up click that closes the tool.
        setHasOptionsMenu(true);

        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        // obter o objeto toolbar das acoes
        toolbarActions = (Toolbar) currentView.findViewById(R.id.draw_measure_toolbar_actions);

        // Besides building the menu, this calls init, which creates mPoints and rPoints. It must
        // run before addPoint further down.
        createMenuOptions(toolbarActions);

        // obter objeto gps auto collect
        toolbarGPSAutoMode = (RelativeLayout) currentView.findViewById(R.id.draw_measure_toolbar_gps_auto);

        createGPSAutoMenuOptions();

        measureValue = (TextView) currentView.findViewById(R.id.draw_measure_value);
        // Tapping the measurement text opens the unit chooser, which converts the shown value.
        measureValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUnit();
            }
        });

        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.btn_mn_measure));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        addGPSPointButton = (FloatingActionButton) currentView.findViewById(R.id.map_draw_current_gps);
        addGPSPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPoint();
            }
        });

        saveEventoButton = (FloatingActionButton) currentView.findViewById(R.id.map_draw_new_event);
        saveEventoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs here so invalid drawings never trigger the project query.
                // criarEvento checks again once the asynchronous query returns.
                if (eventoIsValid(currentGeometryType, mPoints, mContext)) {
                    doIntersectRegiaoProjetoToSave();
                }
            }
        });

        NestedScrollView resultMeasureView = (NestedScrollView) currentView.findViewById(R.id.map_draw_meausure_result);
        resultMeasureView.setVisibility(View.VISIBLE);

        // The layer must exist before addPoint, because clearAndDraw reads its graphic ids.
        addGraphicLayerMeasure();

        // Sets mContext, which the Toast calls below use, and the symbols that draw needs.
        initDrawAndMeasure();

        //se tiver apontado pondo na tela, recuperar
        if (currentPoint != null) {

            addPoint(currentPoint);

            if (CheckTools.hasWorkflowTool()) {
                saveEventoButton.setVisibility(View.GONE);
            } else {
                saveEventoButton.setVisibility(View.VISIBLE);
            }

            Toast.makeText(mContext, R.string.msg_draw_and_measure_continue, Toast.LENGTH_SHORT).show();
        } else {

            saveEventoButton.setVisibility(View.GONE);

            Toast.makeText(mContext,
                    getString(R.string.msg_draw_and_measure_init),
                    Toast.LENGTH_SHORT).show();
        }

        // When a workflow tool is active, the save button stays hidden whichever branch ran above.
        if (CheckTools.hasWorkflowTool()) {
            saveEventoButton.setVisibility(View.GONE);
        }
        return currentView;
    }

    /**
     * Wires the finish icon of the auto-collect bar. The bar comes from the layout and is only
     * shown by startGPSAutoCollectorMode.
     */
    private void createGPSAutoMenuOptions() {

        if (toolbarGPSAutoMode != null) {

            ImageView imgFinishGPSAutoMode = (ImageView) toolbarGPSAutoMode.findViewById(R.id.btn_gps_action_mode_finish);
            imgFinishGPSAutoMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishGPSAutoCollectorMode();
                }
            });

        }


    }

    /**
     * Reuses the layer if this instance already has one, removing its graphics. Otherwise it
     * creates a layer named from an app preference and adds it to the map. Either way the layer
     * ends visible.
     */
    private void addGraphicLayerMeasure() {

        if (drawAndMeasureLayer != null) {

            int[] oldGraphics = drawAndMeasureLayer.getGraphicIDs();
            drawAndMeasureLayer.removeGraphics(oldGraphics);

        } else {

            drawAndMeasureLayer = new GraphicsLayer();
            drawAndMeasureLayer.setName(PreferenceManager.getInstance().getAppPreferences("AppLayerMensurar"));
            mapView.addLayer(drawAndMeasureLayer);
        }

        drawAndMeasureLayer.setVisible(true);
    }

    /**
     * Builds the marker, line and fill symbols and loads both unit lists. Only the area list is
     * sorted, so changeUnit lists linear units in the order the utility returns them.
     */
    private void initDrawAndMeasure() {

        mContext = mapView.getContext();
        mMarkerSymbol = new SimpleMarkerSymbol(COLOR_MARKER_PTO, 10,
                SimpleMarkerSymbol.STYLE.CIRCLE);
        mLineSymbol = new SimpleLineSymbol(COLOR_MARKER, 3);

        mDefaultAreaUnits = UnidadeMedidaUtils.getAllUnidadesArea();
        mDefaultLinearUnits = UnidadeMedidaUtils.getAllUnidadesDistancia();

        Collections.sort(mDefaultAreaUnits, UnidadeMedidaUtils.getComparator());

        mFillSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS);

        // A transparent, zero-width outline leaves only the fill visible; draw adds the closed
        // polyline separately as the polygon's edge.
        SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(Color.TRANSPARENT, 0);
        mFillSymbol.setOutline(outlineSymbol);

    }


    /**
     * Takes over single taps, saving the old listener first, and starts with empty point and redo
     * lists and the default linear and area units.
     */
    private void init() {

        mOldOnSingleTapListener = mapView.getOnSingleTapListener();
        mapView.setOnSingleTapListener(this);

        mPoints = new ArrayList<>();
        rPoints = new ArrayList<>();
        ldm = mapView.getLocationDisplayManager();

        mCurrentLinearUnit = UnidadeMedidaUtils.getUnidadeDistanciaPadrao();
        mCurrentAreaUnit = UnidadeMedidaUtils.getUnidadeAreaPadrao();

    }

    /**
     * Adds the five actions, with the order argument 1 to 5 fixing their toolbar order. Undo, redo
     * and delete start hidden and are shown later by updateMenu. Nothing happens if the toolbar or
     * its menu is null, and in that case init is skipped too.
     */
    private void createMenuOptions(Toolbar actionToolbar) {

        if (actionToolbar != null && actionToolbar.getMenu() != null) {

            init();

            Menu menu = actionToolbar.getMenu();
            MenuItem item;

            item = menu.add(0, MENU_GPS_AUTO, 1, R.string.evt_ttip_btn_gps_auto);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_time, R.color.white));
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, MENU_UNDO, 2, R.string.evt_ttip_btn_undo);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_undo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, MENU_REDO, 3, R.string.evt_ttip_btn_redo);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_redo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, MENU_DELETE, 4, R.string.evt_ttip_btn_del);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_delete, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, MENU_PREF, 5, R.string.evt_lbl_pto);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points, R.color.white));
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            actionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case MENU_UNDO:
                            undo();
                            break;
                        case MENU_REDO:
                            redo();
                            break;
                        case MENU_DELETE:
                            deleteAll();
                            break;
                        case MENU_PREF:
                            showGeometryOptions();
                            break;
                        case MENU_GPS_AUTO:
                            showDialogGPSAuto();
                            break;
                        default:
                            break;
                    }

                    // The click is reported as not consumed.
                    return false;
                }
            });

            // Tints the toolbar's icons white to match the white drawables added above.
            ColorUtils.colorizeToolbar(actionToolbar, ResourcesUtil.getColorFromResources(getActivity(), R.color.white));

        }

    }

    /**
     * Asks for the auto-collect interval in seconds. The picker's arrows step the number by one,
     * and unparsable text counts as 0. For example, "3" with the left arrow gives "2", "0" with
     * the left arrow stays "0", and "abc" with the right arrow gives "1".
     */
    private void showDialogGPSAuto() {

        View vw = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);
        final CustomNumberPicker npIntervalo = (CustomNumberPicker) vw.findViewById(R.id.dlg_gps_auto_time_value);
        npIntervalo.setDrawableClickListener(new CustomNumberPicker.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                int qtd = 0;
                try {
                    qtd = Integer.parseInt(npIntervalo.getText().toString());
                } catch (Exception e) {
                }
                switch (target) {
                    case LEFT:
                        int newValue = qtd - 1;
                        if (newValue >= 0) {
                            qtd = newValue;
                            npIntervalo.setText(qtd + "");
                        }
                        break;
                    case RIGHT:
                        npIntervalo.setText((qtd + 1) + "");
                        break;
                }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        // Only a positive whole number starts auto collection. Zero or unparsable text sets
        // intervalo to null, so startGPSAutoCollectorMode is not reached.
        alertDialog.setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int valor = 0;
                try {
                    valor = Integer.parseInt(npIntervalo.getText().toString());
                } catch (NumberFormatException e) { }
                if (valor > 0) {
                    intervalo = valor;
                    startGPSAutoCollectorMode();
                    dialog.dismiss();
                } else {
                    intervalo = null;
                }
            }
        });

        alertDialog.setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        // The picker view is attached to the created dialog, not to the builder.
        dialog.setView(vw);
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Switches the UI to auto mode by showing the auto bar and hiding the action toolbar and both
     * floating buttons. It then starts the collector. Nothing happens if intervalo is null.
     */
    private void startGPSAutoCollectorMode() {
        if (intervalo != null) {
            isGPSAutoCollectorMode = true;
            toolbarGPSAutoMode.setVisibility(View.VISIBLE);
            toolbarActions.setVisibility(View.GONE);
            saveEventoButton.setVisibility(View.GONE);
            addGPSPointButton.setVisibility(View.GONE);
            startGPSAutoControlls();
        }
    }

    /**
     * Forces compass auto-pan and starts a background thread. Each cycle sleeps intervalo seconds,
     * then adds a GPS point on the UI thread; for example, intervalo 5 gives a 5000 ms sleep. It
     * loops until the thread is interrupted.
     */
    private void startGPSAutoControlls() {
        prevAutoPanMode = ldm.getAutoPanMode();
        ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);

        actionGPSAutoCollector = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted())
                    try {
                        if (intervalo != null) {
                            int milliseconds = intervalo * 1000;
                            Thread.sleep(milliseconds);
                            // addGPSPoint touches views, dialogs and the graphics layer, so it is
                            // posted to the UI thread. getActivity must still be attached when the
                            // sleep ends.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addGPSPoint();
                                    if (!mPoints.isEmpty()) {
                                        // Moves the map to the newest vertex so the user follows
                                        // the collected track.
                                        mapView.setExtent(mPoints.get(mPoints.size() - 1));
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // Catching the interrupt clears the flag, so setting it again is what
                        // makes the while test end the loop.
                        ExceptionManager.manageException("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
                        // restaura a interrupção para encerrar o laço
                        Thread.currentThread().interrupt();
                    }
            }
        });
        actionGPSAutoCollector.start();
    }


    /**
     * Reverses startGPSAutoCollectorMode. It stops the thread and restores pan mode, clears the
     * interval, and brings back the action toolbar and GPS button. It shows the save button only
     * when no workflow tool is active.
     */
    private void finishGPSAutoCollectorMode() {
        finishGPSAutoControlls();
        intervalo = null;
        isGPSAutoCollectorMode = false;
        toolbarGPSAutoMode.setVisibility(View.GONE);
        toolbarActions.setVisibility(View.VISIBLE);
        if (CheckTools.hasWorkflowTool()) {
            saveEventoButton.setVisibility(View.GONE);
        } else {
            saveEventoButton.setVisibility(View.VISIBLE);
        }
        addGPSPointButton.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the mode flag is set. The interrupt wakes the thread from its sleep, and the
     * catch block then ends its loop.
     */
    private void finishGPSAutoControlls() {
        if (isGPSAutoCollectorMode && actionGPSAutoCollector != null) {
            actionGPSAutoCollector.interrupt();
            ldm.setAutoPanMode(prevAutoPanMode);
        }
    }

    /**
     * The list order point, distance, area matches GeometryType positions 0, 1 and 2, so
     * getPosition preselects the current type and getType maps the tapped row back.
     */
    private void showGeometryOptions() {
        String[] stringArray = {getString(R.string.evt_lbl_pto), getString(R.string.evt_lbl_dist), getString(R.string.evt_lbl_area)};

        AlertDialog dialogChoice = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.evt_lbl_geometria))
                .setSingleChoiceItems(stringArray, GeometryType.getPosition(currentGeometryType),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                currentGeometryType = GeometryType.getType(whichButton);
                                changeGeometryType();
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true).create();

        dialogChoice.show();

    }

    /**
     * Updates the toolbar icon and title for the new type and redraws. The same vertices are kept,
     * so switching from line to polygon instantly shows an area for them.
     */
    private void changeGeometryType() {

        String currentTypeText;
        Drawable drw;
        if (GeometryType.POINT == currentGeometryType) {
            currentTypeText = GISagriApplication.getAppContext().getString(R.string.evt_lbl_pto);
            drw = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points);
        } else if (GeometryType.LINE == currentGeometryType) {
            currentTypeText = GISagriApplication.getAppContext().getString(R.string.evt_lbl_dist);
            drw = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_polyline);
        } else {
            currentTypeText = GISagriApplication.getAppContext().getString(R.string.evt_lbl_area);
            drw = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_polygon);
        }

        // setTint exists only from Lollipop on. mutate keeps the tint from spreading to other
        // users of the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drw.mutate().setTint(ResourcesUtil.getColorFromResources(getActivity(), R.color.white));
        }

        Toast.makeText(mContext, currentTypeText, Toast.LENGTH_SHORT).show();

        toolbarActions.getMenu().findItem(MENU_PREF).setIcon(drw);
        toolbarActions.getMenu().findItem(MENU_PREF).setTitle(currentTypeText);

        clearAndDraw();
    }

    /**
     * Tears the tool down. It clears and drops the layer reference, stops the collector thread,
     * restores the previous tap listener, and drops the points. It stops the location manager only
     * if addGPSPoint started it.
     */
    public void finishDrawAndMeasure() {

        int[] oldGraphics = drawAndMeasureLayer.getGraphicIDs();
        if (oldGraphics != null) {
            drawAndMeasureLayer.removeGraphics(oldGraphics);
        }
        drawAndMeasureLayer = null;

        finishGPSAutoControlls();

        mapView.setOnSingleTapListener(mOldOnSingleTapListener);
        mPoints = null;
        if (ldmStartIn) {
            ldmStartIn = false;
            ldm.stop();
        }
    }

    /**
     * Taps are ignored during auto collection, so only timed GPS points are added.
     */
    @Override
    public void onSingleTap(float x, float y) {
        if (!isGPSAutoCollectorMode) {
            addPoint(x, y);
        }
    }

    /**
     * Clears the layer, the result, both point lists, the shown value and the menu state, leaving
     * an empty drawing in the same geometry type.
     */
    private void deleteAll() {
        drawAndMeasureLayer.removeAll();
        mResult = 0;
        mPoints.clear();
        rPoints.clear();
        showResult();
        updateMenu();
    }

    /**
     * Converts screen pixels to a map point in the map's spatial reference.
     */
    private void addPoint(float x, float y) {
        Point point = mapView.toMapPoint(x, y);
        addPoint(point);
    }

    /**
     * Any new vertex invalidates the redo history before the redraw.
     */
    private void addPoint(Point point) {

        mPoints.add(point);

        rPoints.clear();
        clearAndDraw();
    }

    /**
     * Starts the location manager on first use and records that this tool started it. If GPSUtils
     * reports location is unavailable, a settings prompt appears instead. A null fix shows a
     * message and adds nothing.
     */
    private void addGPSPoint() {

        if (!ldm.isStarted()) {
            ldm.start();
            ldmStartIn = true;
        }

        GPSUtils gpsUtils = new GPSUtils(mContext);

        if (gpsUtils.canGetLocation()) {

            Point p = ldm.getPoint();

            if (p == null) {
                Toast.makeText(mContext, GISagriApplication.getAppContext().getString(R.string.evt_msg_gps_ndis), Toast.LENGTH_LONG).show();
            } else {
                mPoints.add(p);
                rPoints.clear();
                clearAndDraw();

                // Amplia a extensão do mapa para incluir o ponto quando ele estiver fora da área atual.
                Envelope currentExtent = new Envelope();
                mapView.getExtent().queryEnvelope(currentExtent);
                if (!currentExtent.contains(p)) {
                    currentExtent.merge(p);
                    mapView.setExtent(currentExtent, 400, true);
                }
            }

        } else {
            gpsUtils.showSettingsAlert();
        }
    }

    /**
     * Moves the last vertex onto the redo stack. The undo action is visible only while mPoints has
     * at least one element, which is what this relies on.
     */
    private void undo() {
        final int pos = mPoints.size() - 1;
        rPoints.add(mPoints.get(pos));
        mPoints.remove(pos);
        clearAndDraw();
    }

    /**
     * Pops the most recent undone vertex back onto the end of the drawing. An empty redo stack
     * does nothing.
     */
    private void redo() {
        if (rPoints.size() > 0) {
            final int pos = rPoints.size() - 1;
            Point p = rPoints.get(pos);
            rPoints.remove(pos);
            mPoints.add(p);
            clearAndDraw();
        }
    }

    /**
     * The ids are captured before draw and removed afterwards, so only the previous graphics go
     * and the new ones stay. The old shapes stay on screen until the new ones exist.
     */
    private void clearAndDraw() {

        final int[] oldGraphics = drawAndMeasureLayer.getGraphicIDs();
        draw();
        drawAndMeasureLayer.removeGraphics(oldGraphics);
        updateMenu();
    }

    /**
     * Rebuilds markers, path and measurement from mPoints. With no points it returns early,
     * leaving mResult and the shown text untouched.
     */
    private void draw() {
        if (mPoints.size() == 0)
            return;
        mResult = 0;

        // For n vertices in line or polygon mode, the loop adds n markers and n line graphics, one
        // after each vertex is appended. Polygon mode then adds one closing line and one fill. For
        // example, 3 vertices give 3 markers, 4 line graphics and 1 fill.
        int index = 0;
        mLine = new Polyline();
        mPolygon = new Polygon();
        for (Point point : mPoints) {
            drawAndMeasureLayer.addGraphic(new Graphic(point, mMarkerSymbol, 100));

            if (currentGeometryType != GeometryType.POINT) {
                if (index == 0) {
                    mLine.startPath(point);
                    if (currentGeometryType == GeometryType.POLYGON) {
                        mPolygon.startPath(point);
                    }
                } else {
                    mLine.lineTo(point);
                    if (currentGeometryType == GeometryType.POLYGON) {
                        mPolygon.lineTo(point);
                    }
                }

                drawAndMeasureLayer.addGraphic(new Graphic(mLine, mLineSymbol));
            }
            index++;
        }

        if (currentGeometryType == GeometryType.LINE) {
            // Geodesic length over the vertices in drawing order, expressed in the chosen linear
            // unit.
            mResult += GeometryEngine.geodesicLength(mLine, mapView.getSpatialReference(), (LinearUnit) mCurrentLinearUnit.getUnit());
            showResult();
        } else if (currentGeometryType == GeometryType.POLYGON) {

            // Polilinha fechada
            mLine.lineTo(mPoints.get(0));
            drawAndMeasureLayer.addGraphic(new Graphic(mLine, mLineSymbol));

            // Poligono
            mPolygon.lineTo(mPoints.get(0));
            drawAndMeasureLayer.addGraphic(new Graphic(mPolygon, mFillSymbol));

            // Cálculo da Área
            mResult = GeometryEngine.geodesicArea(mPolygon, mapView.getSpatialReference(), (AreaUnit) mCurrentAreaUnit.getUnit());
            showResult();
        } else {
            showResult();
        }
    }

    /**
     * Delete and undo show only when there are vertices, and redo only when the redo stack is not
     * empty. The save button needs vertices, no auto mode and no workflow tool.
     */
    private void updateMenu() {

        toolbarActions.getMenu().findItem(MENU_DELETE).setVisible(mPoints.size() > 0);
        toolbarActions.getMenu().findItem(MENU_UNDO).setVisible(mPoints.size() > 0);
        toolbarActions.getMenu().findItem(MENU_REDO).setVisible(rPoints.size() > 0);

        if (saveEventoButton != null) {
            saveEventoButton.setVisibility( (mPoints.size() > 0 && !isGPSAutoCollectorMode && !CheckTools.hasWorkflowTool()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * measureValue is only set in onCreateView, hence the null check.
     */
    private void showResult() {
        if (measureValue != null)
            measureValue.setText(getResultString());
    }

    /**
     * Offers the unit list for the current type, preselecting the current unit by name. Point mode
     * has no unit, so nothing opens.
     */
    private void changeUnit() {
        if (currentGeometryType != GeometryType.POINT) {
            String[] stringArray = new String[getUnitSize()];
            int selected = -1;
            for (int i = 0; i < getUnitSize(); i++) {
                stringArray[i] = getUnit(i).getName();

                if (getUnit(i).getName() == (currentGeometryType == GeometryType.LINE ? mCurrentLinearUnit.getName() : mCurrentAreaUnit.getName())) {
                    selected = i;
                }
            }

            AlertDialog dialogChoice = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.evt_lbl_unmed))
                    .setSingleChoiceItems(stringArray, selected,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        if (currentGeometryType == GeometryType.LINE) {
                                            // Example: a result of 1500 converted to a unit 1000
                                            // times larger becomes 1.5 and is shown at once. With
                                            // a result of 0, only the unit is stored, and the next
                                            // draw measures in it.
                                            if (mResult > 0) {
                                                mResult = Unit.convertUnits(mResult, mCurrentLinearUnit.getUnit(), getLinearUnit(whichButton).getUnit());
                                                mCurrentLinearUnit = getUnit(whichButton);
                                                showResult();
                                            } else {
                                                mCurrentLinearUnit = getUnit(whichButton);
                                            }
                                        } else {
                                            if (mResult > 0) {
                                                mResult = Unit.convertUnits(mResult, mCurrentAreaUnit.getUnit(), getAreaUnit(whichButton).getUnit());
                                                mCurrentAreaUnit = getUnit(whichButton);
                                                showResult();
                                            } else {
                                                mCurrentAreaUnit = getUnit(whichButton);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ExceptionManager.manageException("DrawAndMeasureTool", "changeUnit", e);
                                    } finally {
                                        dialog.dismiss();
                                    }
                                }
                            }).setCancelable(true).create();

            dialogChoice.show();
        }
    }

    /**
     * Two checks per type. First, an event type must exist in the database for that geometry code.
     * Second, there must be enough vertices: at least 1 for a point, 2 for a line and 3 for a
     * polygon. The first failing check picks the message shown in an alert, and the result is
     * false.
     */
    private boolean eventoIsValid(GeometryType geometryType, ArrayList<Point> points, Context context) {
        boolean isValid = true;
        String msg = "";

        switch (geometryType) {
            case POINT:
                if (!Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("PTO")) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_ponto);
                    isValid = false;
                } else if (points == null || points.size() == 0) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_pto_inv);
                    isValid = false;
                }
                break;
            case LINE:
                if (!Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("LIN")) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_linha);
                    isValid = false;
                } else if (points == null || points.size() < 2) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_lin_inv);
                    isValid = false;
                }
                break;
            case POLYGON:
                if (!Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("POL")) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_poligono);
                    isValid = false;
                } else if (points == null || points.size() < 3) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_pol_inv);
                    isValid = false;
                }
                break;
        }


        if (!isValid) {
            DialogUtils.showAlertDialog(context.getString(R.string.evt_nevt_dlg_tit_alerta),
                    msg, getActivity().getFragmentManager());
        }

        return isValid;
    }

    /**
     * Checks again, then sends points, map model, geometry code, measurement, spatial reference
     * id, unit code and the optional project id to the new-event screen, waiting for its result.
     * Exceptions are logged, not thrown.
     */
    private void criarEvento() {
        try {

            if (eventoIsValid(currentGeometryType, mPoints, mContext)) {

                Intent intent = new Intent(getActivity(), NewEventActivity.class);

                intent.putExtra(NewEventActivity.PARAM_EVENTO_PTOS, mPoints);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_MAP, map);

                // Geometry code sent with the event, the same codes eventoIsValid checks in the
                // database.
                String s = currentGeometryType == GeometryType.POINT ? "PTO" : currentGeometryType == GeometryType.LINE ? "LIN" : "POL";

                intent.putExtra(NewEventActivity.PARAM_EVENTO_TP_GEOMETRIA, s);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_VLR_MENSURADO, mResult);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_SR, mapView.getSpatialReference().getID());
                // In point mode getCurrentUnit returns the area unit, so its code is what gets
                // sent.
                intent.putExtra(NewEventActivity.PARAM_EVENTO_UND, getCurrentUnit().getEstiUnitCode());

                if (projetoIntersect != null) {
                    intent.putExtra(NewEventActivity.PARAM_EVENTO_PRJ, projetoIntersect);
                }

                startActivityForResult(intent, REQUEST_SAVE_EVENT);
            }
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "criarEvento", ex);
        }

    }

    /**
     * Only a successful save clears the drawing; cancelling keeps the vertices for another
     * attempt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SAVE_EVENT && resultCode == NewEventActivity.RESULT_OK) {
            finishSaveEvento();
        }
    }

    /**
     * Confirms the save, clears the drawing for the next event, and asks MapActivity to show
     * offline events.
     */
    public void finishSaveEvento() {
        String sucTil = getString(R.string.evt_nevt_dlg_tit_success);
        String sucMsg = getString(R.string.evt_nevt_dlg_msg_success);
        DialogUtils.showSuccessDialog(getActivity(), sucTil, sucMsg);
        deleteAll();

        if (getActivity() instanceof MapActivity) {
            ((MapActivity) getActivity()).showHideOfflineEventos(true);
        }
    }

    /**
     * Picks the first feature layer whose table has the project field, compared ignoring case. It
     * queries that layer with the drawn shape, then opens the event screen through criarEvento.
     * Without such a layer, criarEvento runs at once with no project.
     */
    public void doIntersectRegiaoProjetoToSave() {

        boolean skipProject = false;

        Layer flIdentifyProj = null;
        projetoIntersect = null;

        // Identificar feature layer com feature table a ser utilizado
        for (Layer l : mapView.getLayers()) {
            if (l instanceof FeatureLayer) {
                FeatureLayer fl = (FeatureLayer) l;
                FeatureTable ft = fl.getFeatureTable();
                if (ft != null) {

                    for (Field f : ft.getFields()) {
                        if (f.getName().toLowerCase().equals(PROJETO.toLowerCase()) && !skipProject) {
                            flIdentifyProj = l;
                            break;
                        }
                    }

                    if (flIdentifyProj != null) {
                        break;
                    }
                }
            }
        }
        // verifica se tem a camada para realizar a intersect
        if (flIdentifyProj != null) {

            Geometry geo = null;
            // A single vertex is queried as a point whatever the type. Otherwise the vertices are
            // rebuilt as a line, or as a ring closed back to its first vertex.
            if (mPoints != null && mPoints.size() == 1) {
                geo = mPoints.get(0);
            } else if (currentGeometryType == GeometryType.LINE) {
                Polyline line = new Polyline();
                int idx = 0;

                for (Point p : mPoints) {
                    if (idx == 0) {
                        line.startPath(p);
                    } else {
                        line.lineTo(p);
                    }
                    idx++;
                }

                geo = line;
            } else if (currentGeometryType == GeometryType.POLYGON) {
                Polygon polygon = new Polygon();
                int idx = 0;

                for (Point p : mPoints) {
                    if (idx == 0) {
                        polygon.startPath(p);
                    } else {
                        polygon.lineTo(p);
                    }
                    idx++;
                }

                if (idx > 0) {
                    polygon.lineTo(mPoints.get(0));
                }

                geo = polygon;
            }

            // Selects features intersecting the drawn shape, with the shape read in the map's
            // spatial reference and geometries returned for the area comparison below.
            QueryParameters qf = new QueryParameters();

            qf.setGeometry(geo);
            qf.setReturnGeometry(true);
            qf.setInSpatialReference(mapView.getSpatialReference());
            qf.setSpatialRelationship(SpatialRelationship.INTERSECTS);

            final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getContext(), getString(R.string.save_event_proj_afetados), null, true);

            ((FeatureLayer) flIdentifyProj).clearSelection();
            ((FeatureLayer) flIdentifyProj).selectFeatures(qf, FeatureLayer.SelectionMode.NEW, new CallbackListener<FeatureResult>() {

                // On error the progress dialog closes and the failure is logged. criarEvento is
                // not called, so no event screen opens.
                @Override
                public void onError(Throwable e) {
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    ExceptionManager.manageException("MeasureTools", "doIntersectRegiaoProjeto", new Exception(e.getMessage()));
                }

                @Override
                public void onCallback(FeatureResult result) {

                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }

                    // Keeps the project of the feature with the largest planar area. For example,
                    // areas 10 and 25 pick the one of 25. Since the test is strictly greater, the
                    // first of equal areas wins, and a feature of area 0 never beats the starting
                    // 0.
                    projetoIntersect = null;
                    if (result != null && result.featureCount() != 0) {

                        Feature feature;
                        double maxArea = 0;

                        for (Object element : result) {

                            if (element instanceof Feature) {

                                feature = (Feature) element;
                                double atualArea = feature.getGeometry().calculateArea2D();

                                if (atualArea > maxArea) {
                                    maxArea = atualArea;
                                    final Object projeto = feature.getAttributes().get(PROJETO);
                                    try {
                                        if (projeto == null) {
                                            projetoIntersect = null;
                                        } else {
                                            // A Double id is truncated, so 12.7 becomes 12. Any
                                            // other non-null type is cast to Integer, and a failed
                                            // cast is logged and leaves null.
                                            if (projeto instanceof Double) {
                                                double dbl = (Double) projeto;
                                                projetoIntersect = ((Double) dbl).intValue();
                                            } else {
                                                projetoIntersect = (Integer) projeto;
                                            }
                                        }
                                    } catch (Exception e) {
                                        ExceptionManager.manageException(getClass().getName(), "doIntersectRegiaoProjetoToSave", e);
                                        projetoIntersect = null;
                                    }
                                }
                            }
                        }
                        // continua fluxo caso tenha sido encontrado
                        criarEvento();
                    } else {
                        projetoIntersect = null;
                        // continua fluxo caso não tenha sido encontrado
                        criarEvento();
                    }
                }
            });
        } else {
            criarEvento();
        }
    }

    /**
     * Shows "-" in point mode, "0" when the result is not positive, and otherwise the number in
     * the default locale plus two spaces and the unit abbreviation, such as "1,234.5  " followed
     * by the abbreviation.
     */
    private String getResultString() {
        NumberFormat f = NumberFormat.getNumberInstance();
        return currentGeometryType == GeometryType.POINT ? "-"
                : mResult > 0 ? f.format(mResult) + "  "
                + getCurrentUnit().getAbrev() : "0";
    }

    /**
     * Only LINE selects the linear unit; both POINT and POLYGON return the area unit.
     */
    UnidadeMedidaUtils.UnidadeMedida getCurrentUnit() {
        return currentGeometryType == GeometryType.LINE ? mCurrentLinearUnit : mCurrentAreaUnit;

    }

    /**
     * Index into the list changeUnit shows: the linear list for LINE, otherwise the area list.
     */
    UnidadeMedidaUtils.UnidadeMedida getUnit(int position) {
        return currentGeometryType == GeometryType.LINE ? getLinearUnit(position) : getAreaUnit(position);
    }

    UnidadeMedidaUtils.UnidadeMedida getLinearUnit(int position) {
        return mDefaultLinearUnits.get(position);
    }

    UnidadeMedidaUtils.UnidadeMedida getAreaUnit(int position) {
        return mDefaultAreaUnits.get(position);
    }

    int getUnitSize() {
        return currentGeometryType == GeometryType.LINE ? mDefaultLinearUnits.size() : mDefaultAreaUnits.size();
    }

    /**
     * Returns the last path built by draw: the line for LINE, otherwise the polygon.
     */
    MultiPath getGeometry() {
        return currentGeometryType == GeometryType.LINE ? mLine : mPolygon;
    }

    /**
     * Maps one of five unit ids to an abbreviation string resource. Any other id gives "?".
     */
    public static String getAbr(int unitId) {
        String unitText = "?";

        switch (unitId) {
            case 9001:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_m);
                break;
            case 9036:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_km);
                break;
            case 109401:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_ha);
                break;
            case 109404:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_mq);
                break;
            case 109414:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_kq);
                break;
            default:
                break;
        }
        return unitText;
    }

    /**
     * Same five ids as getAbr, mapped to the evt_txt_um_* resources, with "?" for any other id.
     */
    public static String getUnPtBr(int unitId) {
        String unitText = "?";

        switch (unitId) {
            case 9001:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_m);
                break;
            case 9036:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_km);
                break;
            case 109401:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_ha);
                break;
            case 109404:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_mq);
                break;
            case 109414:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_um_kq);
                break;
            default:
                break;
        }
        return unitText;
    }


    /**
     * Same five ids, mapped to the evt_txt_ums_* resources, with "?" for any other id.
     */
    public static String getUnSingPtBr(int unitId) {
        String unitText = "?";

        switch (unitId) {
            case 9001:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_m);
                break;
            case 9036:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_km);
                break;
            case 109401:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_ha);
                break;
            case 109404:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_mq);
                break;
            case 109414:
                unitText = GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_kq);
                break;
            default:
                break;
        }
        return unitText;
    }

    /**
     * Declaration order matches the rows of the geometry choice dialog.
     */
    public enum GeometryType {
        POINT,
        LINE,
        POLYGON;

        /**
         * Any value other than 0 or 1, such as -1 or 7, maps to POLYGON.
         */
        public static GeometryType getType(int value) {
            GeometryType type;
            switch (value) {
                case 0:
                    type = GeometryType.POINT;
                    break;
                case 1:
                    type = GeometryType.LINE;
                    break;
                case 2:
                    type = GeometryType.POLYGON;
                    break;
                default:
                    type = GeometryType.POLYGON;
            }
            return type;
        }

        /**
         * Inverse of getType for the three constants.
         */
        public static int getPosition(GeometryType type) {
            return type == GeometryType.POINT ? 0 : type == GeometryType.LINE ? 1 : 2;
        }
    }

    /**
     * Left empty, so the action bar gets no inflated items; the tool's actions live in the
     * separate toolbar built by createMenuOptions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Home/up closes the tool; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finishCurrentFragment();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Forwards the uri only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reads the work point before onCreateView uses it to seed the drawing, and registers this
     * tool with MapActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            currentPoint = ((MapActivity) context).getWorkPoint();
            ((MapActivity) context).initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Hides the layer before finishDrawAndMeasure drops the reference to it, removes this
     * fragment, and tells MapActivity the tool has finished.
     */
    private void finishCurrentFragment() {

        if (drawAndMeasureLayer != null) {
            drawAndMeasureLayer.setVisible(false);
        }

        finishDrawAndMeasure();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);

        ft.commit();

        ((MapActivity) getActivity()).finishTool();
    }

    /**
     * Back closes the tool the same way as home/up.
     */
    @Override
    public void onBackPressed() {
        finishCurrentFragment();
    }

}
