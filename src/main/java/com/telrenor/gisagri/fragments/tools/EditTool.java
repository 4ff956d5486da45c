/*
 * Runs an interactive map tool that creates, reshapes, deletes and attributes features stored in
 * an offline geodatabase for the selected edit group. When the view is built, the fragment loads
 * the user's downloaded edit groups, opens the group's geodatabase and adds one feature layer for
 * each table that matches a configured feature class. A custom touch listener then turns taps,
 * manual GPS fixes or timed GPS fixes into vertices in the shared `points` list, and each change
 * is recorded in `editingstates` for undo. The vertices are redrawn on graphics layers, can be
 * checked for validity, extent and overlap, and are written back through the feature table in
 * `save`, with any attachments. Callers must pick a layer from the dialog or tap an existing
 * feature before any editing, and must call `finishEditTool` to close the tool so its layers are
 * removed and the geodatabase is disposed.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeature;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.EditAttachAdapter;
import com.telrenor.gisagri.adapters.listview.EditAttributeAdapter;
import com.telrenor.gisagri.adapters.listview.LegendAdapter;
import com.telrenor.gisagri.components.CustomNumberPicker;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.utils.EditFeaturesDialogFragment;
import com.telrenor.gisagri.models.FeatureEdicao;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.AttributeItem;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FeatureLayerUtils;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * use the {@link EditTool#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditTool extends FragmentTool {

    /**
     * Bundle key for the serialized map passed in through `newInstance` and read back in
     * `onCreate`.
     */
    private static final String PARAM_MAP = "PARAM_MAP";

    // Log tag for showing operation information
    protected static final String TAG = "OfflineEditorActivity";

    /**
     * Values stored in `editingmode`. Because an int field starts at 0, the tool is in POINT mode
     * until `setEditingMode` runs. `refresh` and `save` test for 0 directly to mean point editing.
     */
    private static final int POINT = 0;
    private static final int POLYLINE = 1;
    private static final int POLYGON = 2;
    
    /**
     * Toolbar actions. Each menu item is added with its constant's ordinal as the item id, and
     * `getAction` maps that id back to the constant.
     */
    public enum EditActions {
        MENU_CHECK, MENU_ATTR, MENU_UNDO, MENU_GPS, MENU_CLEAR, MENU_DELETE, MENU_GPS_AUTO, MENU_ATTACH;

        /**
         * Maps an int to the constant at that position in declaration order, so
         * `getAction(x.ordinal())` returns `x`. Any value outside 0 to 7 gives null.
         */
        public static EditActions getAction(int i) {
            EditActions action = null;
            switch (i) {
                case 0:
                    action = EditActions.MENU_CHECK;
                    break;
                case 1:
                    action = EditActions.MENU_ATTR;
                    break;
                case 2:
                    action = EditActions.MENU_UNDO;
                    break;
                case 3:
                    action = EditActions.MENU_GPS;
                    break;
                case 4:
                    action = EditActions.MENU_CLEAR;
                    break;
                case 5:
                    action = EditActions.MENU_DELETE;
                    break;
                case 6:
                    action = EditActions.MENU_GPS_AUTO;
                    break;
                case 7:
                    action = EditActions.MENU_ATTACH;
                    break;
            }
            return action;

        }
    }

    /**
     * INSERT means a tap adds a new geometry. EDIT means the next tap on an existing feature loads
     * it for update, and it is set by `searchForFeatureToEdit`.
     */
    private enum OP_MODE {INSERT, EDIT}
    ;

    private static int LINE_COLOR = Color.rgb(44, 62, 80);
    private static int FILL_COLOR = Color.argb(50, 52, 73, 94);
    private static int VERTICE_COLOR = Color.rgb(192, 57, 43);
    private static int MIDDLE_VERTICE_COLOR = Color.rgb(127, 140, 141);

    /**
     * Request codes for `startActivityForResult`. `onActivityResult` compares against them to tell
     * a camera capture from a gallery pick.
     */
    private final int CAMERA = 0;
    private final int FROM_FOLDER = 1;

    private GISagriMap map;
    public GISagriMap getMap() {
        return map;
    }

    /**
     * Per-edit selection state. `currentFeature` is the layer being edited and stays null while no
     * layer is chosen. `currentFeatureTemplate` is null when an existing feature is edited instead
     * of a new one created.
     */
    private MapView currentMapView;
    private FeatureLayer currentFeature;
    private FeatureTemplate currentFeatureTemplate;
    private GeodatabaseFeatureTable currentGDBFeatureTable;
    /**
     * Becomes true once an existing feature has been loaded into the editor. It switches `save`
     * from add to update and makes `delete` remove the stored feature. `clear` resets it.
     */
    boolean featureUpdate = false;

    boolean mDatabaseInitialized = false;

    /**
     * Vertices of the geometry being drawn, in map coordinates. Every tap, GPS fix, move, undo and
     * clear changes this one list, and the drawing and save code read it directly.
     */
    ArrayList<Point> points = new ArrayList<Point>();
    /**
     * Midpoints between consecutive vertices, rebuilt by `drawMidPoints` on every refresh.
     * `pointsFunctions` hit-tests against it to find the segment where a vertex will be inserted.
     */
    ArrayList<Point> mpoints = new ArrayList<Point>();
    /**
     * At most one of these flags is true after any of the methods below. Together with
     * `insertingindex` they describe the pending selection that the next tap will move or insert
     * at.
     */
    boolean midpointselected = false;
    boolean vertexselected = false;

    /**
     * Index into `mpoints` when a midpoint is selected, or into `points` when a vertex is
     * selected. It is reset to 0 by `clear`.
     */
    int insertingindex;
    int editingmode;

    //for Polygons and polylines.
    GraphicsLayer graphicsLayerEditing;

    //for Points
    GraphicsLayer graphicsLayer;
    GraphicsLayer extraGraphicsLayer;
    GraphicsLayer highlightGraphics;
    EditCustomMapTouchListener touchListener;
    /**
     * Id of the point graphic shown in `graphicsLayer` while a point is edited. 0 is treated as
     * none by `checkCountVertices` and by the adapter creation in `addPoint`, and `clear` sets it
     * back to 0.
     */
    int addedGraphicId;
    /**
     * Object id of the feature loaded for update. It stays 0 for a new feature, and
     * `checkIntersects` uses it to exclude the feature from its own overlap query.
     */
    long featureUpdateId;

    FeatureTemplate template;

    /**
     * Starts as INSERT. `showFeaturesToEdit` and `finishEdition` set it back to INSERT, and
     * `searchForFeatureToEdit` switches it to EDIT.
     */
    OP_MODE opMode = OP_MODE.INSERT;
    private Toolbar mainToolbar;
    private Toolbar editToolbar;
    EditAttributeAdapter listAdapter;
    private EditAttachAdapter editAttachAdapter;

    private Uri fotoUri;
    private FloatingActionButton fabNewFeature;
    private FloatingActionButton fabCloseFeature;
    private FloatingActionButton fabSaveFeature;

    /**
     * Undo stack of snapshots. A new snapshot is pushed after each vertex change, and `undo` pops
     * the top one and restores the one beneath it.
     */
    ArrayList<EditingStates> editingstates = new ArrayList<EditingStates>();
    private Point currentPoint;

    /**
     * Background thread of the timed GPS collector. It is interrupted by `finishGPSAutoControlls`.
     */
    private Thread actionGPSAutoCollector;
    /**
     * Seconds between automatic GPS vertices. It is null while timed collection is off, and the
     * collector thread stops adding points once it turns null.
     */
    private Integer intervalo;
    private boolean isGPSAutoCollectorMode = false;
    private RelativeLayout toolbarGPSAutoMode;
    private LocationDisplayManager ldm;
    /**
     * Edit group id from the arguments. It is 0 when none was given, because `Bundle.getLong`
     * returns 0 for a missing key.
     */
    private Long cdGrupoParam;
    /**
     * Auto-pan mode in effect before timed collection switched to COMPASS. It is restored when
     * collection ends.
     */
    private LocationDisplayManager.AutoPanMode prevAutoPanMode;
    private OnFragmentInteractionListener mListener;

    /**
     * The group id is stored only when it is non-null. A missing value later reads as 0, and
     * `loadingEditFeatures` then falls back to the first downloaded group.
     */
    public static EditTool newInstance(GISagriMap map, Long grupoEditSelected) {
        EditTool fragment = new EditTool();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MAP, map);
        if (grupoEditSelected != null)
            args.putLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE, grupoEditSelected);
        fragment.setArguments(args);
        return fragment;
    }

    public EditTool() {
    }

    GrupoEdicao grupoEdicao;
    List<GrupoEdicao> grupos;

    /**
     * One entry per geodatabase table matched to a feature class of the current group. It is
     * filled by `addFeatureLayersToEdit` and used both to offer layers for new features and to
     * hit-test taps on existing ones.
     */
    List<EditFeature> featuresToEdit;
    /**
     * Geodatabase opened for the current group. It is disposed and set to null by
     * `disposeEditGeodatabase` when the group changes or the tool closes.
     */
    Geodatabase editGeodatabase;
    /**
     * Existing feature picked by tapping. When it is set, `save` reuses it instead of creating a
     * feature from a template, and attachments go straight to its table rows.
     */
    GeodatabaseFeature gdbFeatureSelectedEdit;

    /**
     * Links a configured feature class to the map layer and geodatabase table that were opened for
     * it. Lookups compare the layer id to find the matching table.
     */
    public class EditFeature {

        private FeatureEdicao edicao;
        private FeatureLayer featureLayer;
        private GeodatabaseFeatureTable gdbFeatureTable;

        public EditFeature(FeatureEdicao edicao, FeatureLayer featureLayer, GeodatabaseFeatureTable gdbFeatureTable) {
            this.edicao = edicao;
            this.featureLayer = featureLayer;
            this.gdbFeatureTable = gdbFeatureTable;
        }

        public FeatureEdicao getEdicao() {
            return edicao;
        }

        public void setEdicao(FeatureEdicao edicao) {
            this.edicao = edicao;
        }

        public FeatureLayer getFeatureLayer() {
            return featureLayer;
        }

        public void setFeatureLayer(FeatureLayer featureLayer) {
            this.featureLayer = featureLayer;
        }

        public GeodatabaseFeatureTable getGdbFeatureTable() {
            return gdbFeatureTable;
        }

        public void setGdbFeatureTable(GeodatabaseFeatureTable gdbFeatureTable) {
            this.gdbFeatureTable = gdbFeatureTable;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument map is used later by `showExtentToEdit`. The group id arrives here as 0
        // when `newInstance` received null.
        if (getArguments() != null) {
            map = (GISagriMap) getArguments().getSerializable(PARAM_MAP);
            cdGrupoParam = getArguments().getLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view must be fetched before `startEditTool` and `initLayers`, since both attach
        // layers and listeners to it.
        currentMapView = ((MapActivity) getActivity()).getCurrentMapView();
        View view = inflater.inflate(R.layout.fragment_edit_tool, container, false);

        mainToolbar = (Toolbar) view.findViewById(R.id.edit_toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(mainToolbar);
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.tool_edit_title));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        editToolbar = (Toolbar) view.findViewById(R.id.edit_actions);
        if (editToolbar != null) {
            createMenuOptions(editToolbar);
            editToolbar.setVisibility(View.GONE);
        }

        toolbarGPSAutoMode = (RelativeLayout)view.findViewById(R.id.edit_toolbar_gps_auto);
        createGPSAutoMenuOptions();

        initFloatingActionButton(view);

        // The order matters here. The toolbar and buttons must exist before `loadingEditFeatures`
        // sets the title and shows the new-feature button. `initLayers` must run before
        // `showExtentToEdit`, which draws on `extraGraphicsLayer`. The graphics layers are added
        // after the feature layers, so they sit above them in the map's layer list.
        startEditTool();
        initLayers();
        showExtentToEdit();

        return view;
    }

    private void initFloatingActionButton(View view) {
        fabNewFeature = (FloatingActionButton)view.findViewById(R.id.map_edit_new_feature);
        fabCloseFeature = (FloatingActionButton)view.findViewById(R.id.map_edit_cancel_edit);
        fabSaveFeature = (FloatingActionButton)view.findViewById(R.id.map_edit_save_edit);

        fabNewFeature.setVisibility(View.GONE);
        fabCloseFeature.setVisibility(View.GONE);
        fabSaveFeature.setVisibility(View.GONE);

        // Every button starts hidden. `loadingEditFeatures` shows the new-feature button once a
        // group is loaded, and `startEdition` swaps it for the save and cancel buttons.
        fabNewFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void
            onClick(View v) {
                showFeaturesToEdit();
            }
        });
        fabCloseFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void
                    onClick(View v) {
                finishEditionWithConfirmation(false);
            }
        });
        fabSaveFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void
                    onClick(View v) {
                // `save` may end the edit through `finishEdition`, so the menu is refreshed
                // afterwards to match the resulting vertex count.
                save();
                refreshMenuEditonTools();
            }
        });
    }

    /**
     * Creates the four graphics layers. `intersectionsLayer` holds overlap highlights from
     * `checkIntersects` and `extraGraphicsLayer` holds the editable-extent border.
     * `graphicsLayerEditing` is not created here; the draw methods create it on first use.
     */
    private void initLayers() {
        if (currentMapView != null) {
            graphicsLayer = new GraphicsLayer();
            highlightGraphics = new GraphicsLayer();
            intersectionsLayer = new GraphicsLayer();
            //Add graphicsLayer to MapView
            extraGraphicsLayer = new GraphicsLayer();
            currentMapView.addLayer(graphicsLayer);
            currentMapView.addLayer(highlightGraphics);
            currentMapView.addLayer(intersectionsLayer);
            currentMapView.addLayer(extraGraphicsLayer);
        }
    }

    /**
     * Each layer is null-checked because `initLayers` skips creation when no map view was
     * available.
     */
    private void removeLayers() {
        if (currentMapView != null) {
            if (graphicsLayer != null) currentMapView.removeLayer(graphicsLayer);
            if (highlightGraphics != null) currentMapView.removeLayer(highlightGraphics);
            if (intersectionsLayer != null) currentMapView.removeLayer(intersectionsLayer);
            if (extraGraphicsLayer != null) currentMapView.removeLayer(extraGraphicsLayer);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_tool, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The layer-group chooser only makes sense when the user has more than one downloaded
        // group, so with zero or one group it is hidden.
        if (grupos != null && grupos.size() > 1) {
            menu.findItem(R.id.action_choice_layer).setVisible(true);
        } else {
            menu.findItem(R.id.action_choice_layer).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Closes the whole tool and unchecks the edit entry in the activity's navigation
            // drawer.
            case android.R.id.home:
                finishEditTool();
                ((MapActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_edit).setChecked(false);

                break;
            case R.id.action_choice_layer:
                getEditFeatures();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Grabs the activity's work point and registers this fragment as the active tool. Both are
        // skipped when the host is not a `MapActivity`.
        if (context instanceof MapActivity) {
            currentPoint = ((MapActivity)context).getWorkPoint();
            ((MapActivity)context).initTool(this);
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
     * The location manager is kept for GPS vertices and auto-pan. The feature layers are loaded
     * before the touch listener is set, so the first tap can already hit-test them.
     */
    private void startEditTool() {
        ldm = currentMapView.getLocationDisplayManager();
        loadingEditFeatures();
        initTouchListener();
    }

    private void initTouchListener() {
        // Installs the editing listener only once. `restaureMapClick` nulls the field, so the next
        // edition installs a fresh one.
        if (touchListener == null) {
            touchListener = new EditCustomMapTouchListener(getContext(), currentMapView);
            currentMapView.setOnTouchListener(touchListener);
        }
    }

    /**
     * Passing true to `finishEdition` also restores the default touch listener, removes the
     * feature layers and disposes the geodatabase. After that the fragment removes itself and
     * tells the activity the tool is finished.
     */
    public void finishEditTool() {
        removeLayers();
        finishEdition(true);
        finishCurrentFragment();
    }

    /**
     * Uses a plain `commit`, so the removal runs asynchronously on the main thread after this
     * method returns.
     */
    private void finishCurrentFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();
        ((MapActivity)getActivity()).finishTool();
    }

    private void createGPSAutoMenuOptions() {
        if (toolbarGPSAutoMode != null) {
            ImageView imgFinishGPSAutoMode = (ImageView)toolbarGPSAutoMode.findViewById(R.id.btn_gps_action_mode_finish);
            imgFinishGPSAutoMode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishGPSAutoCollectorMode();
                }
            });
        }
    }

    /**
     * This method creates a Dialog to set the vertex separation interval
     * for auto mode of GPS measuring.
     */
    private void showDialogGPSAuto() {
        // Unparsable picker text counts as 0. The left icon decrements but never below 0, and the
        // right icon increments without a limit.
        View vw = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);
        final CustomNumberPicker npIntervalo = (CustomNumberPicker)vw.findViewById(R.id.dlg_gps_auto_time_value);
        npIntervalo.setDrawableClickListener(new CustomNumberPicker.DrawableClickListener() {

            @Override
            public void onClick(DrawablePosition target) {
                int qtd = 0;
                try {
                    qtd = Integer.parseInt(npIntervalo.getText().toString());
                } catch (Exception e) { }

                switch (target) {
                    case LEFT:
                        int newValue = qtd - 1;
                        if (newValue >= 0) {
                            qtd = newValue;
                            npIntervalo.setText(""+qtd);
                        }
                        break;

                    case RIGHT:
                        qtd++;
                        npIntervalo.setText(""+qtd);
                        break;

                    default:
                        break;
                }
            }

        });

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getContext());

        // Only a value above zero starts timed collection. Any other value leaves `intervalo` null
        // and nothing starts. For example, entering 5 starts a vertex every 5000 ms.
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

        android.app.AlertDialog dialog = alertDialog.create();
        dialog.setView(vw);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Timed mode hides the edit toolbar and the save and cancel buttons, so that only the stop
     * control stays reachable while points arrive automatically.
     */
    private void startGPSAutoCollectorMode() {
        if (intervalo != null) {
            isGPSAutoCollectorMode = true;

            toolbarGPSAutoMode.setVisibility(View.VISIBLE);
            editToolbar.setVisibility(View.GONE);
            fabCloseFeature.setVisibility(View.GONE);
            fabSaveFeature.setVisibility(View.GONE);

            startGPSAutoControlls();
        }
    }

    private void startGPSAutoControlls() {
        try {
            // The current pan mode is saved so `finishGPSAutoControlls` can restore it. COMPASS
            // keeps the map following the device while collecting.
            prevAutoPanMode = ldm.getAutoPanMode();
            ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);

            int intervalMillis = intervalo * 1000;

            // Collects a GPS vertex every interval until the thread is interrupted.
            actionGPSAutoCollector = new Thread(new Runnable() {
                @Override
                public void run() {
                    // `Thread.interrupted()` clears the interrupt flag when it reads it. That is
                    // why the catch below re-interrupts: the next loop check must still see the
                    // flag and end the loop.
                    while (!Thread.interrupted()) {
                        try {
                            if (intervalo != null) {
                                int milliseconds = intervalo * 1000;
                                Thread.sleep(milliseconds);
                                // Map and graphics changes must run on the UI thread. The map is
                                // re-centred on the newest vertex so the user can follow the
                                // collected line.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (touchListener != null) touchListener.addGPSPoint();
                                        if (!points.isEmpty())
                                            currentMapView.setExtent(points.get(points.size() - 1));
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            // An interrupt during `sleep` clears the flag. Re-setting it lets the
                            // `while` condition end the loop.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            ExceptionManager.manageException("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
                        }
                    }
                }
            });
            actionGPSAutoCollector.start();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.manageException("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
        }
    }

    /**
     * Stops the thread, clears the interval and restores the normal edit controls that
     * `startGPSAutoCollectorMode` hid.
     */
    private void finishGPSAutoCollectorMode() {
        finishGPSAutoControlls();
        intervalo = null;
        isGPSAutoCollectorMode = false;

        toolbarGPSAutoMode.setVisibility(View.GONE);
        editToolbar.setVisibility(View.VISIBLE);
        fabCloseFeature.setVisibility(View.VISIBLE);
        fabSaveFeature.setVisibility(View.VISIBLE);
    }

    private void finishGPSAutoControlls() {
        // Does nothing unless timed mode is active, so the saved pan mode is only restored when it
        // was actually replaced.
        if (isGPSAutoCollectorMode) {
            if (actionGPSAutoCollector != null) {
                actionGPSAutoCollector.interrupt();
                ldm.setAutoPanMode(prevAutoPanMode);
            }
        }
    }

    private void loadingEditFeatures() {
        // With a group id from the arguments, the matching downloaded group is used. With no id,
        // the id is 0 and the first group is used. With no downloaded groups, nothing is loaded
        // and the new-feature button stays hidden.
        grupos = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
        if (grupos != null && grupos.size() > 0) {
            if (cdGrupoParam != null && cdGrupoParam > 0) {
                for (GrupoEdicao grp : grupos) {
                    if (grp.getCdGrpEdit() == cdGrupoParam.longValue()) {
                        grupoEdicao = grp;
                        break;
                    }
                }
            } else {
                grupoEdicao = grupos.get(0);
            }
            mainToolbar.setTitle(grupoEdicao.getNmGrpEdit());
            fabNewFeature.setVisibility(View.VISIBLE);
            addFeatureLayersToEdit(grupoEdicao);
        }
    }

    /**
     * Builds a single-choice list of group names with the current group pre-checked. Picking one
     * switches the whole tool to that group.
     */
    private void getEditFeatures() {
        if (grupos != null && grupos.size() > 0) {
            String serviceOptions[] = new String[grupos.size()];
            int pos = 0;
            int currentPos = 0;
            for (GrupoEdicao grupo : grupos) {
                serviceOptions[pos] = grupo.getNmGrpEdit();
                // Compares by reference, which works because `grupoEdicao` is always one of the
                // objects in `grupos`.
                if (grupoEdicao == grupo)
                    currentPos = pos;
                pos++;
            }

            AlertDialog dialogChoice = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.txt_sel_edit_feature))
                    .setSingleChoiceItems(serviceOptions, currentPos, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            grupoEdicao = grupos.get(whichButton);
                            changeServiceToEdit();
                            dialog.dismiss();
                        }
                    }).setCancelable(true)
                        .create();

            dialogChoice.show();
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.tool_edit_title), getString(R.string.tool_edit_no_services));
        }
    }

    private void changeServiceToEdit() {
        // `clear(true)` removes the old group's feature layers and disposes its geodatabase before
        // the new group's layers are added. `finishEdition(false)` resets the buttons but keeps
        // the editing touch listener.
        clear(true);
        finishEdition(false);
        if (grupoEdicao != null) {
            mainToolbar.setTitle(grupoEdicao.getNmGrpEdit());
            fabNewFeature.setVisibility(View.VISIBLE);
            addFeatureLayersToEdit(grupoEdicao);
        }
    }

    private void addFeatureLayersToEdit(GrupoEdicao grpEdit) {
        // The geodatabase path is looked up by group name, while the feature classes are read for
        // the group held in the `grupoEdicao` field. Open failures only show a toast and leave
        // `featuresToEdit` as it was.
        String pathGeodatabase = PreferenceManager.getInstance().getEditableGeodatabasePath(grpEdit.getNmGrpEdit());
        List<FeatureEdicao> features = Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeatureByGrupo(grupoEdicao.getCdGrpEdit());

        if (pathGeodatabase != null && !pathGeodatabase.equals("")) {
            Geodatabase editGdb = null;
            try {
                editGdb = new Geodatabase(pathGeodatabase);
                editGeodatabase = editGdb;
            } catch (FileNotFoundException e) {
                Toast.makeText(currentMapView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (RuntimeException e) {
                Toast.makeText(currentMapView.getContext(), currentMapView.getContext().getString(R.string.map_error_open_geodatabase) + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(currentMapView.getContext(), currentMapView.getContext().getString(R.string.map_error_open_geodatabase) + e.getMessage(), Toast.LENGTH_LONG).show();
                ExceptionManager.manageException(this.getClass().getName(), "addFeatureLayersToEdit", e);
            }

            if (editGdb != null && features != null) {
                featuresToEdit = new LinkedList<>();
                nextTable:
                for (int i = editGdb.getGeodatabaseTables().size(); i > 0; i--) {
                    GeodatabaseFeatureTable gdbFeatureTable = editGdb.getGeodatabaseFeatureTableByLayerId(i - 1);
                    if (gdbFeatureTable.hasGeometry()) {
                        FeatureLayer fl = new FeatureLayer(gdbFeatureTable);
                        String featureName = fl.getName();
                        for (FeatureEdicao ftEdit : features) {
                            if (featureName.toUpperCase().endsWith(ftEdit.getNmFClass().toUpperCase())) {
                                currentMapView.addLayer(fl);
                                featuresToEdit.add(new EditFeature(ftEdit, fl, gdbFeatureTable));
                                continue nextTable;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showExtentToEdit() {
        if (extraGraphicsLayer != null && grupoEdicao != null) {
            // Draws the map's extent as a closed rectangle outline. The path starts and ends at
            // the top-right corner, so the border is drawn all the way round.
            Envelope envelope = map.getExtent().getEnvelope();
            Polyline extentBorder = new Polyline();
            extentBorder.startPath(envelope.getXMax(), envelope.getYMax());
            extentBorder.lineTo(envelope.getXMax(), envelope.getYMin());
            extentBorder.lineTo(envelope.getXMin(), envelope.getYMin());
            extentBorder.lineTo(envelope.getXMin(), envelope.getYMax());
            extentBorder.lineTo(envelope.getXMax(), envelope.getYMax());

            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), 3f);
            extraGraphicsLayer.addGraphic(new Graphic(extentBorder, lineSymbol));
        }
    }

    private void showFeaturesToEdit() {
        // Picking a template in the dialog sets the layer, template and matching table for a new
        // feature. The adapter is dropped so that `addPoint` builds one for this table.
        final EditFeaturesDialogFragment edtDlgFragment = EditFeaturesDialogFragment.newInstance(getString(R.string.tool_edit_features));
        LegendAdapter.OnLegendItemClickListener onLegendClick = new LegendAdapter.OnLegendItemClickListener() {
            @Override
            public void onItemClick(Layer layer, FeatureTemplate item) {
                edtDlgFragment.dismiss();

                currentFeatureTemplate = item;
                currentFeature = (FeatureLayer) layer;
                for (EditFeature editFeature : featuresToEdit) {
                    if (currentFeature.getID() == editFeature.getFeatureLayer().getID()) {
                        currentGDBFeatureTable = editFeature.getGdbFeatureTable();
                        listAdapter = null;
                        break;
                    }
                }
                // `startEdition` calls `clear`, so the mode is set to INSERT after it.
                startEdition();
                opMode = OP_MODE.INSERT;
            }
        };

        if (featuresToEdit != null && featuresToEdit.size() != 0) {
            edtDlgFragment.setInitialDialogFragmentParameters(featuresToEdit, onLegendClick);
            edtDlgFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.editaveis_alerta), getString(R.string.editaveis_nenhuma_feature));
        }
    }

    private void startEdition() {
        // Wipes any leftover vertices first. Without a chosen layer only that clear happens, and
        // the buttons and toolbar stay as they were.
        clear();
        if (currentFeature != null) {
            initTouchListener();

            fabNewFeature.setVisibility(View.GONE);
            fabSaveFeature.setVisibility(View.VISIBLE);
            fabCloseFeature.setVisibility(View.VISIBLE);
            refreshMenuEditonTools();
            editToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void finishEditionWithConfirmation(final boolean close) {
        // With `close` true a confirmed cancel closes the whole tool. Otherwise it only ends the
        // current edit and keeps the tool open. Declining does nothing.
        DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (close) {
                    finishEditTool();
                } else {
                    finishEdition(close);
                }
            }
        };
        DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogUtils.showConfirmDialog(getContext(), getString(R.string.edit_msg_confirm_tit_cancel), getString(R.string.edit_msg_confirm_cancel),
                getString(R.string.edit_msg_confirm_cancel_yes), yesClick, getString(R.string.edit_msg_confirm_cancel_no), noClick);

    }

    private void finishEdition(final boolean close) {
        // Timed GPS collection is stopped first, so its thread cannot add vertices after the
        // reset. With `close` false the tool returns to waiting for a template pick or a tap on an
        // existing feature.
        if (isGPSAutoCollectorMode) finishGPSAutoCollectorMode();
        clear();
        fabNewFeature.setVisibility(View.VISIBLE);
        fabSaveFeature.setVisibility(View.GONE);
        fabCloseFeature.setVisibility(View.GONE);
        refreshMenuEditonTools();
        editToolbar.setVisibility(View.GONE);
        currentFeature = null;
        currentFeatureTemplate = null;
        gdbFeatureSelectedEdit = null;
        opMode = OP_MODE.INSERT;
        editAttachAdapter = null;

        if (close) {
            restaureMapClick();
            removeEditLayers();
        }
    }

    private void restaureMapClick() {
        // Replaces the editing listener with the library's plain map listener, so taps no longer
        // add vertices. Clearing `touchListener` lets `initTouchListener` install a new one later.
        touchListener = null;
        MapOnTouchListener mapOnTouchListener =  new MapOnTouchListener(getContext(), currentMapView);
        currentMapView.setOnTouchListener(mapOnTouchListener);
    }

    private void removeEditLayers() {
        // Only layers still present in the map are removed, so calling this after `clear(true)`
        // has already removed them is harmless. The geodatabase is then disposed.
        if (featuresToEdit != null) {
            for (EditFeature featureToEdit : featuresToEdit) {
                if (featureToEdit.getFeatureLayer() != null && currentMapView.getLayerByID(featureToEdit.getFeatureLayer().getID()) != null) {
                    currentMapView.removeLayer(featureToEdit.getFeatureLayer());
                }
            }
        }
        disposeEditGeodatabase();
    }

    private void disposeEditGeodatabase() {
        if (editGeodatabase != null) {
            editGeodatabase.dispose();
            editGeodatabase = null;
        }
    }

    private void createMenuOptions(Toolbar actionToolbar) {

        if (actionToolbar != null && actionToolbar.getMenu() != null) {
            Menu menu = actionToolbar.getMenu();

            // The last argument of `menu.add` sets the display order. Only the two GPS actions
            // start visible; `refreshMenuEditonTools` shows the others as vertices are added.
            MenuItem item = menu.add(Menu.NONE, EditActions.MENU_GPS_AUTO.ordinal(), 0, R.string.evt_ttip_btn_gps_auto);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_time, R.color.white));
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(Menu.NONE, EditActions.MENU_CHECK.ordinal(), 1, R.string.edit_btn_txt_attr);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_ATTR.ordinal(), 2, R.string.edit_btn_txt_attr);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_edit_attributes, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_GPS.ordinal(), 3, R.string.edit_btn_txt_gps);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_actual_gps, R.color.white));
            item.setVisible(true);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_UNDO.ordinal(), 4, R.string.edit_btn_txt_undo);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_undo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_CLEAR.ordinal(), 5, R.string.edit_btn_txt_clear);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_broom, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_DELETE.ordinal(), 6, R.string.edit_btn_txt_remove);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_delete, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, EditActions.MENU_ATTACH.ordinal(), 7, R.string.anexar);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_anexo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            actionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The item id is the enum ordinal set above, so it maps straight back to the
                    // action.
                    EditActions action = EditActions.getAction(menuItem.getItemId());
                    switch (action) {
                        case MENU_CHECK:
                            checkGeometry();
                            break;
                        case MENU_ATTR:
                            editAttributes();
                            break;
                        case MENU_GPS:
                            if (touchListener != null)
                                touchListener.addGPSPoint();
                            break;
                        case MENU_UNDO:
                            undo();
                            refreshMenuEditonTools();
                            break;
                        case MENU_CLEAR:
                            clear();
                            refreshMenuEditonTools();
                            break;
                        case MENU_DELETE:
                            delete();
                            refreshMenuEditonTools();
                            break;
                        case MENU_GPS_AUTO:
                            showDialogGPSAuto();
                            break;
                        case MENU_ATTACH:
                            chooseAttach();
                            break;
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
    }

    public void refreshMenuEditonTools() {
        if (editToolbar != null) {
            // Attribute, check and attach actions need a complete geometry: one point, two line
            // vertices or three polygon vertices. Undo, delete and clear need at least one vertex.
            editToolbar.getMenu().findItem(EditActions.MENU_ATTR.ordinal()).setVisible(checkCountVertices());
            editToolbar.getMenu().findItem(EditActions.MENU_DELETE.ordinal()).setVisible(checkShowEdits());
            editToolbar.getMenu().findItem(EditActions.MENU_UNDO.ordinal()).setVisible(checkShowEdits());
            editToolbar.getMenu().findItem(EditActions.MENU_CLEAR.ordinal()).setVisible(checkShowEdits());
            editToolbar.getMenu().findItem(EditActions.MENU_CHECK.ordinal()).setVisible(checkCountVertices());
            // The attach action also requires the current table to support attachments.
            editToolbar.getMenu().findItem(EditActions.MENU_ATTACH.ordinal()).setVisible(checkCountVertices() && currentGDBFeatureTable.hasAttachments());
        }
    }

    public boolean checkCountVertices() {
        // Returns true only when the current geometry can be saved. POINT mode needs a placed
        // point graphic (id not 0), POLYLINE needs at least 2 vertices and POLYGON at least 3. Any
        // other mode value gives false.
        boolean result = true;
        if (points == null) {
            result = false;
        } else if (this.editingmode == POINT) {
            if (addedGraphicId == 0)
                result = false;
        } else if (this.editingmode == POLYLINE) {
            if (points.size() < 2)
                result = false;
        } else if (this.editingmode == POLYGON) {
            if (points.size() < 3)
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    public boolean checkShowEdits() {
        // True when at least one vertex exists. In point mode this depends on `points`, not on the
        // point graphic.
        return (points != null && points.size() > 0)? true: false;
    }

    @Override
    public void onBackPressed() {
        // With no template and no tapped feature there is no unsaved work, so back closes the tool
        // at once. Otherwise it asks for confirmation first.
        if (currentFeatureTemplate == null && gdbFeatureSelectedEdit == null) {
            finishEditTool();
        } else {
            finishEditionWithConfirmation(true);
        }
    }

    public void remove() {
        // Without a selected vertex the last vertex is dropped; with one, the selected vertex is
        // dropped. The selection is cleared and a snapshot is pushed, so `undo` can bring the
        // vertex back.
        if (!vertexselected) {
            points.remove(points.size() - 1);
        } else {
            points.remove(insertingindex);
        }
        midpointselected = false;
        vertexselected = false;
        editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
        refresh();
    }

    public void cancel() {
        midpointselected = false;
        vertexselected = false;
        refresh();
    }

    public void undo() {
        // The bottom snapshot is never popped, so with one state or none this does nothing. For
        // example, with states [A], [A,B], [A,B,C], one undo restores [A,B] along with that
        // state's selection flags and index.
        if (editingstates.size() > 1) {
            editingstates.remove(editingstates.size() - 1);
            EditingStates state = editingstates.get(editingstates.size() - 1);
            points.clear();
            points.addAll(state.points1);
            Log.d(TAG, "# of points = " + points.size());
            midpointselected = state.midpointselected1;
            vertexselected = state.vertexselected1;
            insertingindex = state.insertingindex1;

            refresh();
        }
    }

    public void delete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, and only the positive one acts. A stored
                // feature is deleted only when one was loaded for update; a new, unsaved geometry
                // is simply discarded.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if (featureUpdate) {
                            try {
                                ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable()
                                        .deleteFeature(featureUpdateId);
                            }catch(Exception ex){
                                DialogUtils.showErrorDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                                        String.format(GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_error), ex.getMessage()));
                            }
                        }
                        clear();
                        finishEdition(false);
                        refreshMenuEditonTools();
                        break;
                }
            }
        };

        // Text is read from the application context rather than the fragment, so the strings
        // resolve even if the fragment is detached.
        DialogUtils.showConfirmDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_tit_conf_del),
                GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_msg_conf_del), GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_btn_yes_conf_del),
                dialogClickListener, GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_btn_no_conf_del), dialogClickListener);

    }

    public void checkGeometry() {
        MultiPath multipath = null;

        Boolean checkGeometry = false;
        Boolean checkExtent = null;
        Boolean checkIntersect= null;

        // Polygons need 3 vertices and lines need 2. In point mode no geometry is built, so the
        // overlap and extent results stay null and the dialog shows them as undefined.
        if (this.editingmode == POLYGON) {
            checkGeometry = (points == null || points.size() < 3)? false: true;
            multipath = new Polygon();
        } else if (this.editingmode == POLYLINE) {
            checkGeometry = (points == null || points.size() < 2)? false: true;
            multipath = new Polyline();
        }  else {
            checkGeometry = (points != null);
        }

        if (multipath != null) {
            // Reached only for lines and polygons. The path repeats the vertex order and is
            // simplified before testing, just as `save` builds its geometry.
            multipath.startPath(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                multipath.lineTo(points.get(i));
            }
            Geometry geometry = GeometryEngine.simplify(multipath, currentMapView.getSpatialReference());
            checkIntersect = checkIntersects(geometry);
            checkExtent = checkReplicaExtent(geometry);
        }

        showCheckDialog(checkGeometry, checkExtent, checkIntersect);
    }

    private void showCheckDialog(Boolean geometry, Boolean extent, Boolean intersect) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialog_edit_check, null);
        alertDialog.setView(vw);

        // The overall result starts from the geometry check. Each later check that is not null is
        // ANDed in, and a null check leaves the result unchanged. If the geometry check itself is
        // null, the result stays null.
        Boolean success = null;
        String textInfo = null;

        ImageView geoUndf = (ImageView)vw.findViewById(R.id.edit_geometry_check_img_undefined);
        ImageView geoError = (ImageView)vw.findViewById(R.id.edit_geometry_check_img_error);
        ImageView geoOk = (ImageView)vw.findViewById(R.id.edit_geometry_check_img_success);
        TextView geoText = (TextView)vw.findViewById(R.id.edit_geometry_check_text);
        if (geometry == null) {
            geoUndf.setVisibility(View.VISIBLE);
            geoError.setVisibility(View.GONE);
            geoOk.setVisibility(View.GONE);

            geoText.setText(getString(R.string.tool_edit_geometry_item_undf));
        } else if (geometry == true) {
            geoUndf.setVisibility(View.GONE);
            geoError.setVisibility(View.GONE);
            geoOk.setVisibility(View.VISIBLE);

            geoText.setText(getString(R.string.tool_edit_geometry_item_ok));
            success = geometry;
        } else {
            geoUndf.setVisibility(View.GONE);
            geoError.setVisibility(View.VISIBLE);
            geoOk.setVisibility(View.GONE);

            geoText.setText(getString(R.string.tool_edit_geometry_item_error));
            success = geometry;
        }

        ImageView extUndf = (ImageView)vw.findViewById(R.id.edit_extent_check_img_undefined);
        ImageView extError = (ImageView)vw.findViewById(R.id.edit_extent_check_img_error);
        ImageView extOk = (ImageView)vw.findViewById(R.id.edit_extent_check_img_success);
        TextView extText = (TextView)vw.findViewById(R.id.edit_extent_check_text);
        if (extent == null) {
            extUndf.setVisibility(View.VISIBLE);
            extError.setVisibility(View.GONE);
            extOk.setVisibility(View.GONE);

            extText.setText(getString(R.string.tool_edit_extent_item_undf));
        } else if (extent == true) {
            extUndf.setVisibility(View.GONE);
            extError.setVisibility(View.GONE);
            extOk.setVisibility(View.VISIBLE);

            extText.setText(getString(R.string.tool_edit_extent_item_ok));
            // For example, geometry true, extent false and overlap null gives false. Geometry
            // true, extent true and overlap true gives true.
            success = (success != null)? success&&extent:null;
        } else {
            extUndf.setVisibility(View.GONE);
            extError.setVisibility(View.VISIBLE);
            extOk.setVisibility(View.GONE);

            extText.setText(getString(R.string.tool_edit_extent_item_error));
            success = (success != null)? success&&extent:null;
        }

        ImageView intUndf = (ImageView)vw.findViewById(R.id.edit_intersect_check_img_undefined);
        ImageView intError = (ImageView)vw.findViewById(R.id.edit_intersect_check_img_error);
        ImageView intOk = (ImageView)vw.findViewById(R.id.edit_intersect_check_img_success);
        TextView intText = (TextView)vw.findViewById(R.id.edit_intersect_check_text);
        if (intersect == null) {
            intUndf.setVisibility(View.VISIBLE);
            intError.setVisibility(View.GONE);
            intOk.setVisibility(View.GONE);

            intText.setText(getString(R.string.tool_edit_intersect_item_undf));
        } else if (intersect == true) {
            intUndf.setVisibility(View.GONE);
            intError.setVisibility(View.GONE);
            intOk.setVisibility(View.VISIBLE);

            intText.setText(getString(R.string.tool_edit_intersect_item_ok));
            success = (success != null)? success&&intersect:null;
        } else {
            intUndf.setVisibility(View.GONE);
            intError.setVisibility(View.VISIBLE);
            intOk.setVisibility(View.GONE);

            intText.setText(getString(R.string.tool_edit_intersect_item_error));
            success = (success != null)? success&&intersect:null;
        }

        TextView infoMsg = (TextView)vw.findViewById(R.id.edit_check_text);
        // A null result shows the undefined message, true shows the success text and false the
        // error text.
        if (success == null) {
            textInfo = getString(R.string.tool_edit_check_msg_und);
        } else if (success == true) {
            textInfo = getString(R.string.tool_edit_check_msg_ok);
        } else {
            textInfo = getString(R.string.tool_edit_check_msg_error);
        }
        infoMsg.setText(textInfo);

        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    GraphicsLayer intersectionsLayer;

    /**
     * Returns true when no other feature in the current layer meets the geometry, and false when
     * one does or when the query fails. The overlapping parts are drawn in red on
     * `intersectionsLayer`, so a false result can be seen on the map.
     */
    private boolean checkIntersects(final Geometry geometry) {
        boolean intersects = false;
        try {
            // Query the current layer for other features intersecting the geometry
            final FeatureLayer fLayer = (FeatureLayer) currentMapView.getLayerByID(currentFeature.getID());

            QueryParameters queryParameters = new QueryParameters();
            queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
            queryParameters.setGeometry(geometry);
            queryParameters.setReturnGeometry(true);

            // Leaves the feature being updated out of its own overlap test. For a new feature the
            // id is 0.
            queryParameters.setWhere("OBJECTID != " + featureUpdateId);

            Future<FeatureResult> queryResult = fLayer.getFeatureTable().queryFeatures(queryParameters, null);
            Iterator<Object> iterator;
            intersectionsLayer.removeAll();
            intersectionsLayer.setSelectionColor(Color.RED);
            // Blocks on the query future. Each hit's overlap with the drawn geometry is added and
            // all highlights are re-selected, so they show in the red selection colour.
            for (iterator = queryResult.get().iterator(); iterator.hasNext(); ) {
                Object element = iterator.next();
                Feature feature = null;
                if (element instanceof Feature) {
                    feature = (Feature) element;
                    Geometry geoResult = GeometryEngine.intersect(geometry, feature.getGeometry(), currentMapView.getSpatialReference());
                    Graphic graphic = new Graphic(geoResult, new SimpleFillSymbol(Color.RED, SimpleFillSymbol.STYLE.CROSS).setOutline(new SimpleLineSymbol(Color.RED, 2)));
                    intersectionsLayer.addGraphic(graphic);
                    intersectionsLayer.setSelectedGraphics(intersectionsLayer.getGraphicIDs(), true);
                }
            }
            // The result is decided by whether any highlight was drawn, not by the raw query
            // count.
            if (intersectionsLayer.getGraphicIDs() != null && intersectionsLayer.getGraphicIDs().length > 0) {
                intersects = false;
            } else {
                intersects = true;
            }
        } catch (Exception e) {
            ExceptionManager.manageException("EditAction", "TemplatePicker", e);
        }
        return intersects;
    }

    private boolean checkReplicaExtent(Geometry geometry) {
        boolean contains = false;

        // True only when the geometry lies wholly inside the layer's full extent in the map's
        // spatial reference.
        Envelope currentExtent = currentFeature.getFullExtent();
        contains = GeometryEngine.contains(currentExtent, geometry, currentMapView.getSpatialReference());

        return contains;
    }

    private void chooseAttach() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = ((Activity) getContext()).getLayoutInflater();
        View vw = layoutInflater.inflate(R.layout.dialog_choose_attach, null);

        alertDialog.setPositiveButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_yes),
                new DialogInterface.OnClickListener() {
                    public void
                    onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        alertDialog.setView(vw);

        try {
            // For a tapped feature the adapter is rebuilt from the attachments already stored in
            // the table. For a new feature any pending adapter is kept, so files picked earlier
            // still wait for `save`.
            if (gdbFeatureSelectedEdit != null) {
                @SuppressWarnings("unchecked")
                ArrayList<AttachmentInfo> attachmentInfos = (ArrayList<AttachmentInfo>) currentGDBFeatureTable.queryAttachmentInfos(gdbFeatureSelectedEdit.getId(), null).get();
                if (attachmentInfos != null) {
                    editAttachAdapter = new EditAttachAdapter(getContext(), attachmentInfos, currentGDBFeatureTable, gdbFeatureSelectedEdit);
                } else {
                    editAttachAdapter = new EditAttachAdapter(getContext(), new ArrayList<AttachmentInfo>(), currentGDBFeatureTable, gdbFeatureSelectedEdit);
                }
            } else {
                if (editAttachAdapter == null) {
                    editAttachAdapter = new EditAttachAdapter(getContext(), new ArrayList<AttachmentInfo>(), currentGDBFeatureTable, null);
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException("chooseAttach", "gdbFeatureSelectedEdit", e);
        }

        RecyclerView rcvwAttach = (RecyclerView) vw.findViewById(R.id.rcvwContainer);
        rcvwAttach.setAdapter(editAttachAdapter);
        rcvwAttach.setItemAnimator(new DefaultItemAnimator());
        rcvwAttach.setLayoutManager(new LinearLayoutManager(getContext()));


        Button attachment_dialog_camera_button = (Button) vw.findViewById(R.id.attachment_dialog_camera_button);
        Button attachment_dialog_gallery_button = (Button) vw.findViewById(R.id.attachment_dialog_gallery_button);

        attachment_dialog_camera_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                fotoUri = FileManager.Camera.getOutputMediaFileUri();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
                } else {
                    File file = new File(fotoUri.getPath());
                    Uri photoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, CAMERA);
            }
        });

        attachment_dialog_gallery_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent action is replaced by `ACTION_GET_CONTENT` with an image type, so a
                // picker for any image source is opened.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, FROM_FOLDER);
            }
        });

        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                if(requestCode == CAMERA || requestCode == FROM_FOLDER) {

                    // A camera result usually carries no data, so the URI saved before launching
                    // is used. A gallery result supplies its own URI.
                    if(requestCode == FROM_FOLDER && data != null) {
                        fotoUri = data.getData();
                    }

                    if (fotoUri != null) {
                        File file = new File(FileManager.getPath(getContext(), fotoUri));

                        FileNameMap fileNameMap = URLConnection.getFileNameMap();
                        // The MIME type is guessed from the file name. It may be null for an
                        // unknown extension.
                        String type = fileNameMap.getContentTypeFor(file.getAbsolutePath());

                        // A feature that already exists gets the attachment written at once, and
                        // the newest info (the last one returned) is shown. A new feature has no
                        // id yet, so the file is held in the adapter until `save` supplies one.
                        if (gdbFeatureSelectedEdit != null) {
                            @SuppressWarnings("unchecked")
                            long attachId = currentGDBFeatureTable.addAttachment(gdbFeatureSelectedEdit.getId(), file.getAbsoluteFile(), type, null, null).get();
                            @SuppressWarnings("unchecked")
                            ArrayList<AttachmentInfo> attachmentInfos = (ArrayList<AttachmentInfo>) currentGDBFeatureTable.queryAttachmentInfos(gdbFeatureSelectedEdit.getId(), null).get();
                            editAttachAdapter.addAttachment(attachmentInfos.get(attachmentInfos.size() - 1));
                        } else {
                            editAttachAdapter.addAttachment(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException("QuestionBuilderAdapter", "onActivityResult", e);
        }
    }

    public void save() {
        // Without an attribute adapter, nothing is saved and only a hint about the missing
        // geometry is shown. The adapter exists only once `addPoint` has seen a complete geometry.
        // Every failure inside the try ends in one error dialog.
        boolean requiredFields = true;

        try {
            boolean checkIntersects = true;
            long featureId = -1;

            if (listAdapter != null) {
                for (int j = 0; j < listAdapter.getItemCount(); j++) {
                    AttributeItem item = (AttributeItem) listAdapter.getItem(j);
                    // A non-nullable field counts as missing when a text value is null, empty or a
                    // single space, or a number or decimal value is null or empty. The first
                    // missing field stops both the check and the save.
                    if (item.getField().isNullable() == false &&
                            ((FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.STRING && (item.getValue() == null || item.getValue().toString().equals(" ") || item.getValue().toString().equals(""))) ||
                            (FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.NUMBER && (item.getValue() == null || item.getValue().toString().isEmpty())) ||
                                    (FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.DECIMAL && (item.getValue() == null || item.getValue().toString().isEmpty())))) {
                        requiredFields = false;
                        break;
                    }
                }

                if (requiredFields) {
                    // Point mode. The symbol and geometry come from the point graphic on the map,
                    // and the attributes come from the adapter's edited graphic.
                    if (editingmode == 0) {
                        try {
                            Graphic newGraphic = graphicsLayer.getGraphic(addedGraphicId);
                            Map<String, Object> attrs = listAdapter.graphic.getAttributes();

                            Graphic addedGraphic = new Graphic(newGraphic.getGeometry(), newGraphic.getSymbol(), attrs);
                            // An update ends the edit here. An insert records the new id so
                            // pending attachments can be saved against it.
                            if (featureUpdate) {
                                ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable().updateFeature(
                                        featureUpdateId, addedGraphic);
                                finishEdition(false);
                            } else {
                                featureId = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable().addFeature(addedGraphic);
                            }
                            graphicsLayer.removeAll();
                        } catch (Exception ex) {
                            throw new Exception("Pto: " + ex.getMessage());
                        }
                    } else {
                        MultiPath multipath = null;
                        if (editingmode == POLYLINE) {
                            if (points.size() < 2) {
                                DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_lin_min));
                                return;
                            }
                            multipath = new Polyline();

                        }else if (editingmode == POLYGON) {
                            if (points.size() < 3) {
                                DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_pol_min));
                                return;
                            }
                            multipath = new Polygon();
                        } else {
                            return;
                        }

                        multipath.startPath(points.get(0));
                        for (int i = 1; i < points.size(); i++) {
                            multipath.lineTo(points.get(i));
                        }

                        // Simplifying, for example, removes repeated vertices and fixes ring order
                        // before the geometry is stored.
                        Geometry geom = GeometryEngine.simplify(multipath, currentMapView.getSpatialReference());
                        // A tapped existing feature is reused; otherwise a new feature is created
                        // from the template. The field is cleared right away so the next edit does
                        // not reuse it.
                        GeodatabaseFeature g = gdbFeatureSelectedEdit == null ?
                                (((GeodatabaseFeatureTable) (((FeatureLayer) currentMapView.getLayerByID(
                                        currentFeature.getID())).getFeatureTable())).createFeatureWithTemplate(
                                                currentFeatureTemplate, geom)): gdbFeatureSelectedEdit;
                        if (gdbFeatureSelectedEdit != null)
                            gdbFeatureSelectedEdit = null;

                        // The renderer's symbol for the feature is given to the stored graphic.
                        // When the adapter has no attributes, the feature's own or template
                        // defaults are used.
                        Symbol symbol = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getRenderer().getSymbol(g);
                        if (checkIntersects) {
                            if (featureUpdate) {
                                try {
                                    Map<String, Object> attrs = listAdapter.graphic.getAttributes();
                                    Graphic addedGraphic = new Graphic(geom, symbol, attrs != null ? attrs : g.getAttributes());
                                    ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable().updateFeature(
                                            featureUpdateId, addedGraphic);
                                    finishEdition(false);
                                } catch (TableException e) {
                                    throw new Exception("Update: " + e.getMessage());
                                }
                            } else {
                                try {
                                    Map<String, Object> attrs = listAdapter.graphic.getAttributes();
                                    Graphic addedGraphic = new Graphic(geom, symbol, attrs != null ? attrs : g.getAttributes());
                                    featureId = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable().addFeature(addedGraphic);
                                } catch (TableException e) {
                                    throw new Exception("Create: " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Attachments are saved only after an add, because `featureId` stays -1 on
                    // update and in point update.
                    if (currentGDBFeatureTable.hasAttachments() && editAttachAdapter != null && featureId > -1)
                        editAttachAdapter.saveAttachment(featureId);
                    if (checkIntersects) {
                        DialogUtils.showSuccessDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_success),
                                GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_success));
                        finishEdition(false);
                    }

                } else {
                    Toast.makeText(getContext(), "Campos obrigatorios na tabela de atributos nao preenchidos", Toast.LENGTH_LONG).show();
                }
            } else {
                // Explains why saving is not possible yet, based on the layer's geometry type. A
                // point layer always gets the point hint here.
                if (currentFeature.getGeometryType().equals(Geometry.Type.POINT)) {
                    DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_point_min));
                } else if (currentFeature.getGeometryType().equals(Geometry.Type.POLYLINE)) {
                    if (points.size() < 2) {
                        DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_lin_min));
                    }
                } else if (currentFeature.getGeometryType().equals(Geometry.Type.POLYGON)) {
                    if (points.size() < 3) {
                        DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_pol_min));
                    }
                }
            }

        } catch (Exception ex) {
            DialogUtils.showErrorDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                    String.format(GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_error), ex.getMessage()));
        }
    }

    /**
     * A selected midpoint inserts a new vertex after the segment start. For example, midpoint 0
     * lies between vertices 0 and 1, so the point goes to index 1. For a polygon with n vertices,
     * the closing midpoint has index n-1 and its point lands at index n, which is after the last
     * vertex and so still on the closing edge. A selected vertex is replaced in place. Both cases
     * clear the selection afterwards, and the undo state they record has no selection.
     */
    void movePoint(Point point) {
        if (midpointselected) {
            points.add(insertingindex + 1, point);
            editingstates.add(new EditingStates(points, false, false, insertingindex));
        } else if (vertexselected) {
            // Rebuilds the list with the selected index replaced by the new point. The result is
            // the same as setting that element in place.
            ArrayList<Point> temp = new ArrayList<Point>();
            for (int i = 0; i < points.size(); i++) {
                if (i == insertingindex) {
                    temp.add(point);
                } else {
                    temp.add(points.get(i));
                }
            }
            points.clear();
            points.addAll(temp);
            editingstates.add(new EditingStates(points, false, false, insertingindex));
        }
        midpointselected = false;
        vertexselected = false;
    }

    void refresh() {
        // Point mode is skipped; its single graphic is handled by `addPoint`. For lines and
        // polygons both layers are wiped and redrawn, with the shape first, then the midpoints,
        // then the vertices, so the markers sit on top of the line.
        if (editingmode != 0) {
            if (graphicsLayerEditing != null && graphicsLayer != null) {
                graphicsLayerEditing.removeAll();
                graphicsLayer.removeAll();
            }
            drawPolyline();
            drawMidPoints();
            drawVertices();
        }
    }

    private void drawMidPoints() {
        if (graphicsLayerEditing == null) {
            graphicsLayerEditing = new GraphicsLayer();
            currentMapView.addLayer(graphicsLayerEditing);
        }
        Graphic graphic;
        // n vertices give n-1 segment midpoints, and a polygon adds one for the closing edge. For
        // example, (0,0), (4,0), (4,2) give midpoints (2,0) and (4,1), plus (2,1) for a polygon.
        if (points.size() > 1) {
            mpoints.clear();
            Point p1;
            Point p2;
            for (int i = 1; i < points.size(); i++) {
                p1 = points.get(i - 1);
                p2 = points.get(i);
                //create a point that is in between the two vertices.
                mpoints.add(new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));
            }
            if (editingmode == POLYGON) {
                p1 = points.get(0);
                p2 = points.get(points.size() - 1);
                //create a point that is in between the two vertices.
                mpoints.add(new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));
            }
            int i = 0;
            for (Point pt : mpoints) {
                // The selected midpoint is drawn larger in the vertex colour, so the user can see
                // where the next tap will insert.
                if (midpointselected && (insertingindex == i)) {
                    graphic = new Graphic(pt, new SimpleMarkerSymbol(VERTICE_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                } else {
                    graphic = new Graphic(pt, new SimpleMarkerSymbol(MIDDLE_VERTICE_COLOR, 15, SimpleMarkerSymbol.STYLE.CIRCLE));
                }
                graphicsLayerEditing.addGraphic(graphic);
                i++;
            }
        }
    }

    private void drawVertices() {
        Graphic graphic;
        int i = 0;
        if (graphicsLayerEditing == null) {
            graphicsLayerEditing = new GraphicsLayer();
            currentMapView.addLayer(graphicsLayerEditing);
        }
        // The selected vertex is drawn highlighted. With no selection, the last vertex is
        // highlighted and placed on `graphicsLayer` to mark where the next vertex will attach. All
        // other vertices use the line colour.
        for (Point pt : points) {
            if (vertexselected && i == insertingindex) {
                graphic = new Graphic(pt, new SimpleMarkerSymbol(VERTICE_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                Log.d(TAG, "Add Graphic vertex");
                graphicsLayerEditing.addGraphic(graphic);
            } else if (i == points.size() - 1 && !midpointselected && !vertexselected) {
                graphic = new Graphic(pt, new SimpleMarkerSymbol(VERTICE_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                int id = graphicsLayer.addGraphic(graphic);
                Log.d(TAG, "Add Graphic mid point" + pt.getX() + " " + pt.getY() + " id = " + id);
            } else {
                graphic = new Graphic(pt, new SimpleMarkerSymbol(LINE_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                Log.d(TAG, "Add Graphic point");
                graphicsLayerEditing.addGraphic(graphic);
            }
            i++;
        }
    }

    private void drawPolyline() {
        Graphic graphic;
        MultiPath multipath;
        if (graphicsLayerEditing == null) {
            graphicsLayerEditing = new GraphicsLayer();
            currentMapView.addLayer(graphicsLayerEditing);
        }
        // A shape needs at least two vertices. Any mode other than POLYLINE is drawn as a filled
        // polygon, which closes automatically back to the first vertex.
        if (points.size() > 1) {
            if (editingmode == POLYLINE) {
                multipath = new Polyline();
            } else {
                multipath = new Polygon();
            }
            multipath.startPath(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                multipath.lineTo(points.get(i));
            }
            Log.d(TAG, "DrawPolyline: Array coutn = " + points.size());

            if (editingmode == POLYLINE) {
                graphic = new Graphic(multipath, new SimpleLineSymbol(LINE_COLOR, 4));
            } else {
                SimpleFillSymbol s = new SimpleFillSymbol(FILL_COLOR);
                s.setAlpha(100);
                s.setOutline(new SimpleLineSymbol(LINE_COLOR, 4));
                graphic = new Graphic(multipath, s);
            }
            Log.d(TAG, "Add Graphic Line in DrawPolyline");
            graphicsLayerEditing.addGraphic(graphic);
        }
    }

    public void clear() {
        clear(false);
    }

    /**
     * Resets every drawing, selection, snapshot and update field. Only with `removeEditFL` true
     * are the group's feature layers removed and the geodatabase disposed, which is what switching
     * groups needs.
     */
    public void clear(boolean removeEditFL) {
        if (graphicsLayer != null) graphicsLayer.removeAll();
        if (graphicsLayerEditing != null) graphicsLayerEditing.removeAll();
        if (highlightGraphics != null) {
            highlightGraphics.removeAll();
            currentMapView.getCallout().hide();
        }
        if (intersectionsLayer != null) intersectionsLayer.removeAll();

        if (removeEditFL && featuresToEdit != null) {
            // Limpa todas as feature layers de edicao
            for (EditFeature editFt : featuresToEdit) {
                currentMapView.removeLayer(editFt.getFeatureLayer());
            }
            featuresToEdit.clear();
        }
        if (removeEditFL) disposeEditGeodatabase();
        // The edit target is not reset here, so `currentFeature`, the template and the adapter
        // survive. `finishEdition` clears those separately.
        featureUpdate = false;

        points.clear();
        mpoints.clear();
        midpointselected = false;
        vertexselected = false;
        insertingindex = 0;
        addedGraphicId = 0;
        featureUpdateId = 0;
        editingstates.clear();
    }

    private void editAttributes() {
        try {
            // Blocks the attribute dialog until the geometry is complete. Point mode has no count
            // check here.
            if (editingmode == POLYGON) {
                if (points.size() < 3) {
                    DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_geo_attr_min));
                    return;
                }
            } else if (editingmode == POLYLINE) {
                if (points.size() < 2) {
                    DialogUtils.showAlertDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert), GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_geo_attr_min));
                    return;
                }
            }

            AlertDialog.Builder dlgEditAttr = createAttributeDialog();
            AlertDialog ad = dlgEditAttr.show();
            // An alert dialog window blocks the soft keyboard by default. Clearing these flags
            // lets the keyboard open for the text fields in the attribute list.
            ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            Button buttonDone = ad.getButton(DialogInterface.BUTTON_POSITIVE);
            // The positive button's click listener is replaced after `show`, so the dialog closes
            // only when `CustomListener` allows it rather than on every press.
            buttonDone.setOnClickListener(new CustomListener(ad));

        } catch (Exception ex) {
            DialogUtils.showErrorDialog(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error), ex.getMessage());
        }
    }

    /**
     * Checks the required fields and merges the typed values into the adapter's graphic. The
     * dialog stays open and names the first empty required field when the check fails.
     */
    class CustomListener implements View.OnClickListener {

        private final Dialog dialog;

        public CustomListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {

            boolean requiredFields = true;
            String nameRequiredFeild = "";
            // A decimal field still being typed in gets its range check when it loses focus.
            if (dialog.getCurrentFocus() != null) {
                dialog.getCurrentFocus().clearFocus();
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View vw = inflater.inflate(R.layout.dialog_edit_attr_feature, null);
            TextView txtFeature = (TextView) vw.findViewById(R.id.dlg_txt_edt_attr_nm_feature);

            txtFeature.setText(currentFeature.getName());

            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String mString = (String) msg.obj;
                    Toast.makeText(getContext(), mString, Toast.LENGTH_LONG).show();
                }
            };
            try {
                Map<String, Object> attrs = new HashMap<String, Object>();
                boolean hasEdits = false;
                boolean isTypeField = false;

                // Values are applied in list order. The first empty required field discards all
                // edits, since nothing is merged once `hasEdits` is false.
                for (int j = 0; j < listAdapter.getItemCount(); j++) {
                    AttributeItem item = (AttributeItem) listAdapter.getItem(j);
                    if (item.getField().isNullable() == false &&
                            ((FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.STRING && (item.getValue() == null || item.getValue().toString().equals(" ") || item.getValue().toString().equals(""))) ||
                                    (FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.NUMBER && (item.getValue() == null || item.getValue().toString().isEmpty())) ||
                                    (FeatureLayerUtils.FieldType.determineFieldType(item.getField())== FeatureLayerUtils.FieldType.DECIMAL && (item.getValue() == null || item.getValue().toString().isEmpty())))) {
                        requiredFields = false;
                        hasEdits = false;
                        nameRequiredFeild = item.getField().getAlias();
                        break;
                    }
                    if (item.getValue() != null) {

                        // Each value is turned into a string, and `setAttribute` converts it and
                        // puts it into `attrs`. It returns whether the value differs from the
                        // graphic's current one.
                        boolean hasChanged = FeatureLayerUtils.setAttribute(attrs, listAdapter.graphic, item.getField(), item.getValue() + "", listAdapter.formatter);
                        if (hasChanged) {
                            hasEdits = true;
                        }
                        if (isTypeField) {
                            isTypeField = false;
                        }

                    }
                }

                // The object id is copied so the merged attributes still identify the row. The
                // changed values then overwrite the graphic's attributes, and a geometry-less
                // graphic replaces the old one in the adapter.
                if (hasEdits) {

                    attrs.put(currentGDBFeatureTable.getObjectIdField(),
                            listAdapter.graphic.getAttributeValue(currentGDBFeatureTable.getObjectIdField()));

                    Map<String, Object> attributes = listAdapter.graphic.getAttributes();
                    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                        attributes.put(entry.getKey(), entry.getValue());
                    }
                    Graphic newGraphic = new Graphic(null, null, attributes);
                    listAdapter.setGraphic(newGraphic);
                    listAdapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {
                Message msg = new Message();
                msg.obj = ex.getMessage();
                mHandler.sendMessage(msg);

                ExceptionManager.manageException("EditAction", "createDialog", ex);

            } finally {
                //Dismiss once everything is OK.
                if (requiredFields) {
                    // Runs even when an exception was reported above, so the dialog still closes
                    // as long as no required field was empty.
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "O Campo '" + nameRequiredFeild + "' deve ser preenchido", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The dialog shows the shared `listAdapter`, so edits typed into it stay in memory even when
     * the dialog is dismissed.
     */
    protected AlertDialog.Builder createAttributeDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialog_edit_attr_feature, null);
        dialog.setView(vw);

        final RecyclerView listAttr = (RecyclerView) vw.findViewById(R.id.dlg_list_edt_attrs);
        TextView txtFeature = (TextView) vw.findViewById(R.id.dlg_txt_edt_attr_nm_feature);

        txtFeature.setText(currentFeature.getName());

        listAttr.setLayoutManager(new LinearLayoutManager(getActivity()));
        listAttr.setAdapter(listAdapter);
        listAttr.setHasFixedSize(true);

        //store current scroll position
        final Parcelable recyclerViewOld = listAttr.getLayoutManager().onSaveInstanceState();

        // Restores the scroll position saved when the dialog opened and redraws the list.
        DialogInterface.OnClickListener dialogNoClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //restore scroll position of recycle view
                        listAttr.getLayoutManager().onRestoreInstanceState(recyclerViewOld);
                        listAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                        dialog.dismiss();
                    }
                };

        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mString = (String) msg.obj;
                Toast.makeText(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_attr_edit_error_msg), Toast.LENGTH_LONG).show();
            }
        };



        // Left empty on purpose: `editAttributes` replaces this button's listener with
        // `CustomListener` after the dialog is shown.
        DialogInterface.OnClickListener dialogYesClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

        dialog.setNegativeButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_no), dialogNoClickListener);
        dialog.setPositiveButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_yes), dialogYesClickListener);

        return dialog;
    }


    // Snapshot of the editing state, used for undo.
    public class EditingStates {
        ArrayList<Point> points1 = new ArrayList<Point>();
        boolean midpointselected1 = false;
        boolean vertexselected1 = false;
        int insertingindex1;

        public EditingStates(ArrayList<Point> points, boolean midpointselected, boolean vertexselected, int insertingindex) {
            // Copies the vertex list, so later changes to `points` do not change this snapshot.
            // The `Point` objects themselves are shared with the live list.
            this.points1.addAll(points);
            this.midpointselected1 = midpointselected;
            this.vertexselected1 = vertexselected;
            this.insertingindex1 = insertingindex;
        }
    }

    /**
     * Map touch handler used while the tool is active. A tap either adds or edits a vertex of the
     * current layer, or, when no layer is chosen, looks for an existing feature to edit. Drags
     * keep the default pan behaviour.
     */
    public class EditCustomMapTouchListener extends MapOnTouchListener {

        boolean redrawCache = true;
        Context context;
        MapView map;

        /**
         * When a template is active the editing mode is refreshed, and the drag is still passed on
         * so the map pans.
         */
        @Override
        public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
            if (currentFeatureTemplate != null && currentFeatureTemplate != null) {
                setEditingMode();
            }
            return super.onDragPointerMove(from, to);
        }

        @Override
        public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
            if (currentFeatureTemplate != null && currentFeatureTemplate != null) {
                setEditingMode();
            }
            return super.onDragPointerUp(from, to);
        }

        public EditCustomMapTouchListener(Context context, MapView view) {
            super(context, view);
            this.context = context;
            map = view;
        }

        @Override
        public boolean onSingleTap(MotionEvent e) {
            // A chosen layer means every tap edits its geometry. Without one, the tap selects a
            // feature to edit.
            if (currentFeature != null) {
                addPoint(e.getX(), e.getY());
            } else {
                searchForFeatureToEdit(e.getX(), e.getY());
            }
            return true;
        }

        public void addPoint(float x, float y) {
            addPoint(x, y, false);
        }

        public void addPoint(float x, float y, boolean fromGPS) {
            try {
                if (currentFeature != null) {
                    // Converts the tap from screen pixels to map coordinates. Hit-testing and
                    // selection still use the screen `x`, `y`.
                    Point point = map.toMapPoint(new Point(x, y));
                    if (currentFeature != null) {
                        setEditingMode();
                    }

                    if (currentFeature != null) {
                        // Finds features of the current layer within 25 screen pixels of the tap.
                        long[] featureIds = ((FeatureLayer) currentMapView.getLayerByID(
                                currentFeature.getID())).getFeatureIDs(x, y, 25);

                        Map<String, Object> attributes = null;
                        // In EDIT mode, the first tap on an existing feature loads it. Its
                        // vertices fill `points`, or for a point layer its graphic is shown, and
                        // `featureUpdate` then stops later taps from reloading.
                        if (opMode == OP_MODE.EDIT && featureIds.length > 0 && !featureUpdate) {
                            featureUpdateId = featureIds[0];
                            GeodatabaseFeature gdbFeatureSelected = (GeodatabaseFeature) ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeature(featureIds[0]);
                            attributes = gdbFeatureSelected.getAttributes();

                            featureUpdate = true;
                            if (editingmode == POLYLINE || editingmode == POLYGON) {
                                if (gdbFeatureSelected.getGeometry().getType().equals(Geometry.Type.POLYLINE)) {
                                    Polyline polyline = (Polyline) gdbFeatureSelected.getGeometry();
                                    // Every vertex of the stored line is copied into the editor. A
                                    // snapshot is pushed so that `undo` stops at the loaded shape.
                                    for (int i = 0; i < polyline.getPointCount(); i++) {
                                        points.add(polyline.getPoint(i));
                                    }
                                    refresh();
                                    editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
                                } else if (gdbFeatureSelected.getGeometry().getType().equals(Geometry.Type.POLYGON)) {
                                    Polygon polygon = (Polygon) gdbFeatureSelected.getGeometry();
                                    for (int i = 0; i < polygon.getPointCount(); i++) {
                                        points.add(polygon.getPoint(i));
                                    }
                                    refresh();
                                    editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
                                }
                            } else if (editingmode == POINT) {
                                attributes = gdbFeatureSelected.getAttributes();
                                Symbol symbol = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getRenderer().getSymbol(gdbFeatureSelected);
                                Graphic gr = new Graphic(gdbFeatureSelected.getGeometry(), symbol, gdbFeatureSelected.getAttributes());
                                // The loaded point gets a graphic id, so `checkCountVertices` sees
                                // a point to save or attribute.
                                addedGraphicId = graphicsLayer.addGraphic(gr);

                                pointsFunctions(point.getX(), point.getY(), point, fromGPS);
                                refresh();
                            }
                        } else {
                            // In point insert mode each tap replaces the single graphic with a new
                            // template feature at the tap. In point update mode the existing
                            // feature's graphic is moved to the tap, keeping its attributes.
                            if (editingmode == POINT) {
                                if (currentFeatureTemplate != null) {
                                    try {
                                        graphicsLayer.removeAll();
                                        GeodatabaseFeature g = null;
                                        g = ((GeodatabaseFeatureTable) (((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getFeatureTable())).createFeatureWithTemplate(currentFeatureTemplate, point);

                                        attributes = g.getAttributes();
                                        Symbol symbol = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getRenderer().getSymbol(g);
                                        Graphic gr = new Graphic(g.getGeometry(), symbol, g.getAttributes());
                                        addedGraphicId = graphicsLayer.addGraphic(gr);
                                    } catch (Exception ex) {
                                        throw new Exception("Pto: " + ex.getMessage());
                                    }
                                } else {
                                    Feature f = currentFeature.getFeature(featureUpdateId);
                                    try {
                                        graphicsLayer.removeAll();
                                        attributes = f.getAttributes();
                                        Symbol symbol = ((FeatureLayer) currentMapView.getLayerByID(currentFeature.getID())).getRenderer().getSymbol(f);
                                        Graphic gr = new Graphic(point, symbol, f.getAttributes());
                                        addedGraphicId = graphicsLayer.addGraphic(gr);
                                    } catch (Exception e) {
                                        throw new Exception("Pto: " + e.getMessage());
                                    }
                                    points.clear();
                                }
                            }

                            pointsFunctions(x, y, point, fromGPS);
                            refresh();
                            redrawCache = true;
                        }

                        refreshMenuEditonTools();

                        // The attribute adapter is built only once per edit. That happens when a
                        // new line reaches 2 vertices, a new polygon reaches 3, an existing
                        // feature is loaded, or a point is placed. A new shape's defaults come
                        // from a template feature with the current geometry.
                        if (listAdapter == null) {
                            boolean updateAdapter = false;
                            if (!featureUpdate &&
                                    ((editingmode == POLYLINE &&
                                    points.size() >= 2) ||
                                    (editingmode == POLYGON &&
                                    points.size() >= 3))) {
                                GeodatabaseFeature g = null;
                                g = ((GeodatabaseFeatureTable) (((FeatureLayer) currentMapView.getLayerByID(
                                        currentFeature.getID())).getFeatureTable())).createFeatureWithTemplate(
                                            currentFeatureTemplate, getAtualGeometry());
                                attributes = g.getAttributes();
                                updateAdapter = true;
                            } else if (featureUpdate) {
                                updateAdapter = true;
                            } else if (editingmode == POINT && addedGraphicId != 0){
                                updateAdapter = true;
                            }
                            if (updateAdapter) {
                                listAdapter = new EditAttributeAdapter(EditTool.this.getContext(),
                                        currentGDBFeatureTable.getFields() != null ? currentGDBFeatureTable.getFields().toArray(new Field[0]): null,
                                        currentGDBFeatureTable.getFeatureTypes() != null? currentGDBFeatureTable.getFeatureTypes().toArray(new FeatureType[0]): null,
                                        currentGDBFeatureTable.getTypeIdField());

                                listAdapter.setGraphic(new Graphic(null, null, attributes));
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // A GPS vertex outside the visible area widens the extent to include it, with
                    // 100 pixels of padding and animation.
                    if (fromGPS)  {
                        Envelope currentExtent = new Envelope();
                        currentMapView.getExtent().queryEnvelope(currentExtent);
                        if (!currentExtent.contains(point)) {
                            currentExtent.merge(point);
                            currentMapView.setExtent(currentExtent, 100, true);
                        }
                    }
                }
            } catch (Exception ex) {
                DialogUtils.showErrorDialog(EditTool.this.getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                        String.format(GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_any_error),
                                ex.getMessage()));
            }
        }

        /**
         * Builds a line or polygon from `points` in order and simplifies it, so the template
         * feature and the saved feature use the same shape. Point mode returns null.
         */
        public Geometry getAtualGeometry() {
            MultiPath multipath = null;

            if (editingmode == POLYLINE) {
                multipath = new Polyline();
            } else if (editingmode == POLYGON) {
                multipath = new Polygon();
            } else {
                return null;
            }
            multipath.startPath(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                multipath.lineTo(points.get(i));
            }

            Geometry geometry = GeometryEngine.simplify(multipath, currentMapView.getSpatialReference());

            return geometry;
        }

        private void pointsFunctions(double x, double y, Point point, boolean fromGPS) {
            // A manual GPS fix with no pending selection is appended directly. Timed GPS fixes
            // fall into the next branch, where `getSelectedIndex` returns -1 in timed mode, so
            // they are appended too.
            if (fromGPS && !isGPSAutoCollectorMode && !midpointselected && !vertexselected) {
                points.add(point);//add the point to the points arraylist
                editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
            } else if (!midpointselected && !vertexselected) {
                int idx1 = getSelectedIndex(x, y, mpoints, currentMapView);
                if (idx1 != -1) {
                    midpointselected = true;
                    insertingindex = idx1;
                }
                if (!midpointselected) {
                    int idx2 = getSelectedIndex(x, y, points, currentMapView);
                    if (idx2 != -1) {
                        vertexselected = true;
                        insertingindex = idx2;
                    }
                }
                if (!midpointselected && !vertexselected) {
                    points.add(point);//add the point to the points arraylist
                    editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
                }
            } else if (!midpointselected && !vertexselected) {
                movePoint(point);
            } else {
                // A selection is pending. Tapping near another midpoint or vertex moves the
                // selection there; tapping elsewhere moves or inserts the point. When both are
                // near, the vertex wins because it is applied last, and two snapshots are pushed.
                int idx1 = getSelectedIndex(x, y, mpoints, currentMapView);// find the selected mid point
                int idx2 = getSelectedIndex(x, y, points, currentMapView);// find the selected vertex
                if (idx1 != -1 || idx2 != -1) {
                    if(idx1 != -1){
                        midpointselected = true;
                        vertexselected = false;
                        insertingindex =idx1;
                        editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
                    }
                    if(idx2 != -1){
                        midpointselected = false;
                        vertexselected = true;
                        insertingindex=idx2;
                        editingstates.add(new EditingStates(points, midpointselected, vertexselected, insertingindex));
                    }

                } else {
                    movePoint(point);
                }
            }
        }

        public void addGPSPoint() {
            // Starts the location display if needed. The fix is turned into screen coordinates and
            // fed through `addPoint`, so a GPS vertex follows the same path as a tap.
            if (!ldm.isStarted()) {
                ldm.start();
            }
            GPSUtils gpsUtils = new GPSUtils(EditTool.this.getContext());
            //check if GPS enabled
            if (gpsUtils.canGetLocation()) {
                Point p = ldm.getPoint();
                if (p == null) {
                    Toast.makeText(EditTool.this.getContext(), GISagriApplication.getAppContext().getString(R.string.edit_msg_txt_gps), Toast.LENGTH_LONG).show();
                } else {
                    // Going through screen coordinates lets the 25-pixel hit test and the
                    // selection logic treat the fix like a tap.
                    Point pt = currentMapView.toScreenPoint(p);
                    addPoint((float) pt.getX(), (float) pt.getY(), true);
                }
            } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                gpsUtils.showSettingsAlert();
            }
        }

        /**
         * Layers are tried in `featuresToEdit` order, and the first one with a feature within 25
         * pixels wins. That feature becomes the edit target, with no template, so `save` updates
         * it rather than creating one.
         */
        private void searchForFeatureToEdit(float x, float y) {
            if (featuresToEdit == null) {
                return;
            }
            for (EditFeature edtFeature : featuresToEdit) {
                long[] featureIds = ((FeatureLayer) currentMapView.getLayerByID(
                        edtFeature.getFeatureLayer().getID())).getFeatureIDs(x, y, 25);
                if (featureIds != null && featureIds.length > 0) {
                    gdbFeatureSelectedEdit = (GeodatabaseFeature) ((FeatureLayer) currentMapView.getLayerByID(
                            edtFeature.getFeatureLayer().getID())).getFeature(featureIds[0]);

                    currentFeature = edtFeature.getFeatureLayer();
                    currentFeatureTemplate = null;
                    currentGDBFeatureTable = edtFeature.getGdbFeatureTable();
                    listAdapter = null;
                    startEdition();
                    // EDIT must be set after `startEdition` clears the state and before
                    // `addPoint`, which loads the tapped feature's geometry only in EDIT mode.
                    opMode = OP_MODE.EDIT;
                    addPoint(x, y);
                    break;
                }
            }
        }

    }

    /**
     * Returns the index of the point nearest the tap on screen, provided it is within 40 pixels.
     * For example, a vertex at (100,100) and a tap at (120,130) give 20²+30² = 1300 < 1600, so it
     * is selected; a tap at (130,130) gives 1800, so -1 is returned. Timed GPS mode always returns
     * -1.
     */
    int getSelectedIndex(double x, double y, ArrayList<Point> points, MapView map) {
        double diffx;
        double diffy;
        double distSQ_Small = Double.MAX_VALUE;
        Point p;

        int index = -1;
        if (points == null || points.size() == 0 || isGPSAutoCollectorMode) {
            return index;
        }
        for (int i = 0; i < points.size(); i++) {
            //Large_Number is just a large value so that the first time
            //distance calculated is shorter than this number
            p = map.toScreenPoint(points.get(i));
            diffx = p.getX() - x;
            diffy = p.getY() - y;
            double distSQ = diffx * diffx + diffy * diffy;
            if (distSQ < distSQ_Small) {
                distSQ_Small = distSQ;
                index = i;// get the index of the selected vertex.
            }

        }
        // Compares squared distances, which avoids a square root. 40 * 40 means a 40-pixel radius.
        if (distSQ_Small < 40 * 40) {
            return index;
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Derives `editingmode` from the layer's geometry type, with multipoint layers edited as
     * POINT. Other geometry types leave the previous mode in place.
     */
    private void setEditingMode() {
        if (currentFeature != null) {
            if (currentFeature.getGeometryType().equals(Geometry.Type.POINT) ||
                    currentFeature.getGeometryType().equals(Geometry.Type.MULTIPOINT)) {
                editingmode = POINT;
                template = currentFeatureTemplate;
            } else if (currentFeature.getGeometryType().equals(Geometry.Type.POLYLINE)) {
                editingmode = POLYLINE;
                template = currentFeatureTemplate;
            } else if (currentFeature.getGeometryType().equals(Geometry.Type.POLYGON)) {
                editingmode = POLYGON;
                template = currentFeatureTemplate;
            }
        }
    }

}
