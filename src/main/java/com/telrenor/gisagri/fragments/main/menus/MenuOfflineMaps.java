/*
 * Shows the runtime maps downloaded for the user in a swipeable list, and opens the chosen one in
 * MapActivity. Loading runs on an AsyncTask behind a spinner. When location is available, each map
 * is flagged as near or not by projecting the device position to Web Mercator and testing it
 * against the map extent. Swiping left asks to delete the map and swiping right opens the sync
 * dialog. A pending share parameter in GISagriApplication makes the fragment open a map directly,
 * or offer a chooser, and clears the parameter. Local "updateSync" broadcasts trigger a reload,
 * and the static sync-options dialog lets other screens start a bulk sync by category.
 */
package com.telrenor.gisagri.fragments.main.menus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.DialogListMapAdapter;
import com.telrenor.gisagri.adapters.listview.OfflineMapAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.tabs.IReloadableFragment;
import com.telrenor.gisagri.fragments.tools.SyncMapDialogFragment;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.sync.MapSync;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.SyncOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * List fragment that the tab host can refresh through reloadFragment; most of its state is the
 * offlineMaps list shared by the load task, the GPS callbacks, the swipe handlers and the
 * broadcast receiver.
 */
public class MenuOfflineMaps extends Fragment implements IReloadableFragment {


    /**
     * Bound in onActivityCreated and null before then, which is why the receiver checks it before
     * touching the adapter.
     */
    RecyclerView mRecyclerView;
    /**
     * Replaced wholesale by loadMaps in openInSelectMode and in the background load, mutated in
     * place by defineNearMaps (near flags) and removeMap, and searched by findMapByID.
     */
    List<Map> offlineMaps;
    /**
     * Passed to gpsUtils.isActive and matched again in onRequestPermissionsResult, so the two must
     * stay equal.
     */
    private static int REQUEST_ACCESS_LOCATION_PERMISSION = 100;
    /**
     * Request code for the system location settings screen; onActivityResult uses it to rerun the
     * list setup when the user comes back.
     */
    private static int REQUEST_ENABLE_GPS = 101;
    /**
     * Recreated on every setUpOfflineMapList call and stopped in onDestroy; the location listeners
     * registered in onPostExecute and onRequestPermissionsResult hang off whichever instance is
     * current.
     */
    private GPSUtils gpsUtils;

    /**
     * Registered for the "updateSync" action in onCreate and unregistered in onDestroy, so it can
     * fire while the fragment has no view.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinds the current rows at once, before the asynchronous reload below replaces the
            // adapter.
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
            // setUpRecyclerView builds its progress dialog from getView(), so the reload is
            // skipped while the fragment has no view.
            if (getView() != null) {
                setUpOfflineMapList();
            }

            // An "ID" extra asks for the sync dialog of one map. The lookup runs against
            // offlineMaps as it stands now, because the reload started above finishes later on the
            // background task. findMapByID yields null when no map carries that runtime code.
            if (intent.getStringExtra("ID") != null) {
                SyncMapDialogFragment syncMapDialogFragment;
                syncMapDialogFragment = SyncMapDialogFragment.newInstance("Sync", findMapByID(intent.getStringExtra("ID")));
                syncMapDialogFragment.show(getActivity().getSupportFragmentManager(), "SyncFragment");
            }
        }

        ;
    };

    /**
     * Used only to turn the share parameter into JSON for MapActivity.
     */
    private Gson gson = new Gson();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The receiver is registered here rather than with the view, so it covers the fragment's
        // whole life up to onDestroy.
        super.onCreate(savedInstanceState);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver((messageReceiver), new IntentFilter("updateSync"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates; the list is wired in onActivityCreated, once getView() is available.
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list must exist before setUpOfflineMapList, whose load task sets its adapter.
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        registerForContextMenu(mRecyclerView);
        setUpOfflineMapList();

        // A non-null share parameter means the app was opened to show a shared point, so a map is
        // opened straight away instead of waiting for a tap.
        if (GISagriApplication.GISagriShareParameter != null) {
            openInSelectMode();
        }
    }

    @Override
    public void reloadFragment() {
        // Reruns the full setup, including the GPS check and its dialog, not just a data refresh.
        setUpOfflineMapList();
    }

    /** The maps listed: the runtime maps related to the logged user. */
    protected List<Map> loadMaps() {
        // Protected, so a subclass can change which maps are listed; every load path in this class
        // goes through it.
        return Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
    }

    /**
     * Picks the map for a share by count. With no maps it warns and drops the parameter, with
     * exactly one it opens that map, and with two or more it shows a chooser. The load runs on the
     * UI thread here, unlike setUpRecyclerView.
     */
    private void openInSelectMode() {
        this.offlineMaps = loadMaps();
        if (this.offlineMaps == null || this.offlineMaps.isEmpty()) {
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.gisagri_share_select_map_error_map_not_found_title),
                    getString(R.string.gisagri_share_select_map_error_map_not_found_message));
            // Clearing the parameter stops the next onActivityCreated from entering select mode
            // again for the same share.
            GISagriApplication.GISagriShareParameter = null;
        }
        else if (this.offlineMaps.size() == 1) {
            Map map = this.offlineMaps.get(0);
            // The list holds plain Map rows, so the single map is re-read as a GISagriMap by its
            // runtime code before it is handed to MapActivity.
            GISagriMap gisAgriMap = Database.TABLE_GIS_MAPA_RUNTIME.getGISagriRuntimeMap(map.getCdMapaRuntime());
            openMapForGISagriShare(gisAgriMap);
        }
        else
            showMapsToOpen();
    }

    /**
     * Builds the chooser dialog for a share. Picking a row opens that map, which also clears the
     * parameter. The only button just clears the parameter and closes the dialog.
     */
    private void showMapsToOpen() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setPositiveButton(getString(R.string.gisagri_share_select_map_open_with_cancel_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                GISagriApplication.GISagriShareParameter = null;
            }
        });

        // The dialog is created before its view is attached so the row listener below can capture
        // it and dismiss it after a pick.
        final AlertDialog dialog = alertDialog.create();
        // Casts the context to Activity for its inflater, so the fragment must be hosted by an
        // Activity.
        View vw = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_open_in_map, null);
        dialog.setView(vw);

        RecyclerView listMaps = (RecyclerView) vw.findViewById(R.id.dlg_open_with_map_list);

        TextView txtTitle = (TextView) vw.findViewById(R.id.dlg_open_with_title);
        txtTitle.setText(getString(R.string.gisagri_share_select_map_open_with_title));

        TextView txtDsc = (TextView) vw.findViewById(R.id.dlg_open_with_description);
        txtDsc.setText(getString(R.string.gisagri_share_select_map_open_with_message));

        DialogListMapAdapter.OnItemListMapClickListener onItemListMapClickListener = new DialogListMapAdapter.OnItemListMapClickListener() {
            @Override
            public void onItemClick(GISagriMap item) {
                // Opening first means the share parameter is serialized and cleared before the
                // dialog goes away.
                openMapForGISagriShare(item);
                dialog.dismiss();
            }
        };

        // The rows come from getDownloadedMaps(MAPA), not from loadMaps, so the chooser can hold a
        // different set from the list counted in openInSelectMode.
        List<GISagriMap> maps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);

        listMaps.setAdapter(new DialogListMapAdapter(maps, onItemListMapClickListener));
        listMaps.setLayoutManager(new LinearLayoutManager(getActivity()));
        listMaps.setHasFixedSize(true);

        dialog.show();
    }

    /**
     * Launches MapActivity in Google Maps point mode for the given map, passing the share
     * parameter as JSON.
     */
    private void openMapForGISagriShare(final GISagriMap map) {
        Intent newIntent = new Intent(getActivity(), MapActivity.class);
        Bundle b = new Bundle();

        // Must run before the parameter is cleared on the next line. In the other order Gson would
        // serialize null and the extra would hold the text "null".
        String pointParamString = this.gson.toJson(GISagriApplication.GISagriShareParameter);

        GISagriApplication.GISagriShareParameter = null;


        // The map goes in as a Serializable extra under MapActivity's own key, next to the JSON
        // point and the mode flag.
        b.putSerializable(MapActivity.PARAM_MAP, map);
        b.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, pointParamString);
        b.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");
        newIntent.putExtras(b);
        startActivity(newIntent);
    }

    /**
     * Entry point for (re)building the list. If location is active, maps are loaded with near-map
     * marking. Otherwise the user is asked to enable GPS. OK opens system settings, and the result
     * comes back to onActivityResult. Cancel loads the list without location.
     */
    public void setUpOfflineMapList() {
        gpsUtils = new GPSUtils(getContext());
        // The same request code is checked in onRequestPermissionsResult, which redoes the near
        // marking once permission is granted.
        if (gpsUtils.isActive(getActivity(), REQUEST_ACCESS_LOCATION_PERMISSION)) {
            setUpRecyclerView(true);
        } else {
            final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(i, REQUEST_ENABLE_GPS);
                }
            };

            DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining still shows the maps, only without the near flags.
                    setUpRecyclerView(false);
                }
            };

            DialogUtils.showConfirmDialog(getContext(), getString(R.string.enable_gps_title), getString(R.string.enable_gps_message)
                    , getString(R.string.label_ok), positiveButton, getString(R.string.label_cancel), negativeButton);

        }


    }

    /**
     * Only the request code is checked, since the settings screen returns no useful result; coming
     * back reruns the check, and the prompt appears again if location is still off.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_GPS) {
            setUpOfflineMapList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the maps off the UI thread behind a non-cancelable spinner, then, on the UI thread,
     * installs the adapter, the optional location tracking, and the swipe and animation helpers.
     */
    private void setUpRecyclerView(boolean gotLocation) {
        final boolean hasLocation = gotLocation;
        // getView() must be non-null here, which is why the broadcast receiver checks it before
        // calling setUpOfflineMapList.
        ProgressDialog progressDialog = new ProgressDialog(getView().getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.gisagri_share_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AsyncTask<ProgressDialog, Void, ProgressDialog> asyncTask = new AsyncTask<ProgressDialog, Void, ProgressDialog>() {
            @Override
            protected ProgressDialog doInBackground(ProgressDialog... dialog) {
                // Runs on the worker thread; onPostExecute reads offlineMaps only after this
                // returns.
                offlineMaps = loadMaps();
                // The dialog is handed back so onPostExecute can dismiss the same instance that
                // was shown.
                return dialog[0];
            }

            @Override
            protected void onPostExecute(ProgressDialog dialog) {
                // Flags maps with the last known location at once, then re-flags them on every
                // fix. Each fix installs a fresh adapter so the near state is redrawn.
                if (hasLocation) {
                    defineNearMaps(gpsUtils.getAnyLocation());
                    gpsUtils.setOnLocationChangedListener(new GPSUtils.ILocationChanged() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Location callbacks can arrive after the fragment is detached; with
                            // no activity the update is dropped.
                            if (getActivity() != null) {
                                defineNearMaps(location);
                                mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));
                            }
                        }
                    });
                }

                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // The adapter is installed in both cases; hasLocation tells it whether near flags
                // are meaningful.
                mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, hasLocation, onOfflineMapClick(), getActivity()));
                mRecyclerView.setHasFixedSize(true);
                // The swipe handling and the gap-filling decoration are only attached when there
                // is at least one map.
                if (offlineMaps != null && offlineMaps.size() > 0) {
                    setUpItemTouchHelper();
                    setUpAnimationDecoratorHelper();
                }
                // Dismissed last, so the spinner stays up until the list is fully wired.
                dialog.dismiss();
            }
        };

        asyncTask.execute(progressDialog);
    }

    /**
     * A tap opens the tapped map in MapActivity, wrapped as a GISagriMap of type MAPA; unlike the
     * share path, no mode or point extras are set.
     */
    private OfflineMapAdapter.OnItemClickListener onOfflineMapClick() {
        return new OfflineMapAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Map item) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                Bundle b = new Bundle();
                b.putSerializable(MapActivity.PARAM_MAP, new GISagriMap(item, GISagriMap.MapType.MAPA));
                intent.putExtras(b);
                startActivity(intent);
            }
        };
    }

    /**
     * Sets every map's near flag, false for all when the location is null or projection fails.
     * Otherwise each flag is true only when the projected point intersects that map's extent.
     */
    private void defineNearMaps(Location location) {
        //Marks the maps whose extent contains the given location
        Point projectedPoint = null;
        boolean gotPoint;
        if (location == null) {
            gotPoint = false;
        } else {
            try {
                // The point takes x as longitude and y as latitude, then is reprojected from WGS84
                // degrees into Web Mercator so it shares the coordinate space the extents are
                // tested in below.
                projectedPoint = (Point) GeometryEngine.project(new Point(location.getLongitude(), location.getLatitude()),
                        SpatialReference.create(SpatialReference.WKID_WGS84),
                        SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                gotPoint = (projectedPoint != null);
            } catch (Exception ex) {
                // A failed projection is logged and treated as no location, so every map ends up
                // not near rather than the load failing.
                gotPoint = false;
                ExceptionManager.manageException("MenuOfflineMaps", "defineNearMaps", ex);
            }
        }
        // Requires offlineMaps to be loaded; the loop covers every map, so flags from an earlier
        // location are always overwritten.
        for (Map map : offlineMaps) {
            // The gotPoint test short-circuits, so intersects is never called with a null point.
            map.setNear((gotPoint == true) &&
                    (GeometryEngine.intersects(projectedPoint, map.getExtent(),
                            SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE))));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores other request codes, an empty result array, a denial, or a missing GPS helper;
        // only a granted location permission continues.
        if (gpsUtils == null || requestCode != REQUEST_ACCESS_LOCATION_PERMISSION || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;
        // Mirrors the location branch of onPostExecute: flag maps now, show them with near flags,
        // then keep re-flagging on each fix.
        defineNearMaps(gpsUtils.getAnyLocation());
        mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));

        gpsUtils.setOnLocationChangedListener(new GPSUtils.ILocationChanged() {
            @Override
            public void onLocationChanged(Location location) {
                if (getActivity() != null) {
                    defineNearMaps(location);
                    mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));
                }
            }
        });

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setUpItemTouchHelper() {
        // Drag directions are 0 and swipe directions are left and right, so rows can only be
        // swiped, never reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

                    // we want to cache these and not allocate anything repeatedly in the onChildDraw method
                    Drawable xMark, yMark;
                    // Gap in pixels between the row edge and the drawn icon.
                    int markMargin;
                    Drawable xBackground;
                    Drawable yBackground;
                    // Lazy-init flag. The drawables need the activity and resources, so they are
                    // built on the first draw, not when the callback is constructed.
                    boolean initiated;

                    // Left swipes get a grapefruit background with a white delete icon, and right
                    // swipes a blue one with a white sync icon. mutate() gives each icon its own
                    // state so the white tint doesn't leak to other users of the same drawable.
                    private void init() {
                        xBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.grapefruit_medium));
                        yBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.blue_jeans_medium));
                        xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_delete).mutate();
                        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        yMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_sync).mutate();
                        yMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        // The dimension resource is truncated to whole pixels.
                        markMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                        initiated = true;
                    }

                    // items cannot be moved, only swiped
                    @Override
                    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                        return false;
                    }


                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                        // Header and empty-state rows return 0 so they cannot be swiped; every
                        // other row keeps the left and right directions given to the constructor.
                        if (viewHolder instanceof OfflineMapAdapter.OfflineMapEmptyViewHolder || viewHolder instanceof OfflineMapAdapter.OfflineMapHeaderViewHolder) {
                            return 0;
                        } else {
                            return super.getSwipeDirs(recyclerView, viewHolder);
                        }
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        // get the viewHolder index, and get the corresponding item from the adapter
                        int swipedPosition = viewHolder.getAdapterPosition();
                        // The adapter is cast to OfflineMapAdapter, so any adapter set on this
                        // list must be that type.
                        final OfflineMapAdapter adapter = (OfflineMapAdapter) mRecyclerView.getAdapter();
                        // The map is looked up before the dialog opens, so the confirm handler
                        // works on this object even if positions change meanwhile.
                        final Map m = adapter.getItemByPosition(swipedPosition);
                        // Left means delete after confirmation, and any other direction (here only
                        // right) means sync.
                        if (swipeDir == ItemTouchHelper.LEFT) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Storage and database removal run first, and the row
                                            // is taken out of the adapter only afterwards.
                                            removeMap(m);
                                            adapter.remove(swipedPosition);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // restore the swiped item
                                            adapter.notifyDataSetChanged();
                                            break;
                                    }
                                }
                            };
                            // Both buttons share one listener, which tells them apart by the which
                            // argument.
                            DialogUtils.showConfirmDialog(getActivity(),
                                    GISagriApplication.getAppContext().getResources().getString(R.string.label_title_deletar_mapa),
                                    GISagriApplication.getAppContext().getResources().getString(R.string.label_deseja_realmente_deletar),
                                    GISagriApplication.getAppContext().getResources().getString(R.string.label_sim), dialogClickListener,
                                    GISagriApplication.getAppContext().getResources().getString(R.string.label_nao), dialogClickListener
                            );
                        } else {
                            //synchronize map
                            adapter.notifyDataSetChanged();
                            // The right swipe removes nothing, so the row was rebound above to
                            // slide back before the sync dialog opens for this map.
                            SyncMapDialogFragment syncMapDialogFragment;
                            syncMapDialogFragment = SyncMapDialogFragment.newInstance("Sync", m);
                            syncMapDialogFragment.show(getActivity().getSupportFragmentManager(), "SyncFragment");

                        }
                    }


                    // Paints the colored strip and icon behind a row being swiped, then lets the
                    // superclass draw the translated row on top. dX at or below 0 means left or
                    // idle, so the delete strip runs from right + dX to the right edge. For right
                    // 1080 and dX -300 it spans 780 to 1080.
                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        // nothing to draw for views no longer bound to the adapter
                        View itemView = viewHolder.itemView;
                        // -1 is RecyclerView.NO_POSITION: the holder is no longer bound, so
                        // nothing is drawn for it.
                        if (viewHolder.getAdapterPosition() == -1) {
                            return;
                        }

                        if (!initiated) {
                            init();
                        }

                        // draw the x mark
                        if (dX <= 0) {
                            // The strip grows as the row slides left and uncovers it.
                            xBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                            xBackground.draw(c);

                            int itemHeight = itemView.getBottom() - itemView.getTop();
                            int intrinsicWidth = xMark.getIntrinsicWidth();
                            int intrinsicHeight = xMark.getIntrinsicWidth();

                            // Icon pinned to the right edge. With right 1080, margin 16 and an
                            // icon 48 wide, it spans 1016 to 1064. The top is centered, so a row
                            // 120 high gives an offset of (120-48)/2 = 36.
                            int xMarkLeft = itemView.getRight() - markMargin - intrinsicWidth;
                            int xMarkRight = itemView.getRight() - markMargin;
                            int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                            int xMarkBottom = xMarkTop + intrinsicHeight;
                            xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                            xMark.draw(c);

                        } else {
                            // draw the y mark
                            yBackground.setBounds(itemView.getLeft() + (int) dY, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                            yBackground.draw(c);
                            int itemHeight = itemView.getBottom() - itemView.getTop();
                            int intrinsicWidth = yMark.getIntrinsicWidth();
                            int intrinsicHeight = yMark.getIntrinsicWidth();

                            // Sync icon pinned to the left edge. With left 0, margin 16 and width
                            // 48, it spans 16 to 64, centered vertically the same way as the
                            // delete icon.
                            int xMarkRight = itemView.getLeft() + markMargin + intrinsicWidth;
                            int xMarkLeft = itemView.getLeft() + markMargin;
                            int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                            int xMarkBottom = xMarkTop + intrinsicHeight;
                            yMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                            yMark.draw(c);

                        }
                        // Called last, so the row itself is drawn over the background and icon
                        // rather than under them.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        // Attaching a helper is what enables swiping; it reports swipes through the callback
        // above.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * While the item animator runs, paints the strip that opens between rows sliding to close the
     * gap of a removed item, so the gap shows a solid color instead of the list background.
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            // Lazy-init flag so the color drawable is built once, on the first onDraw.
            boolean initiated;

            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.flatAlizarin));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    // The strip always spans the full width; only its top and bottom are worked
                    // out below.
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    // Stays 0 with top if no view is translating, which gives an empty rectangle
                    // so nothing shows.
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    // Keeps the last child with negative translation (drawn higher than its slot,
                    // moving down) and the first with positive translation (moving up); the gap
                    // lies between them.
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // Both directions: the gap runs from the visual bottom of the down-mover to
                    // the visual top of the up-mover. Bottom 400 with translation -100 and top 400
                    // with translation 100 give a strip from 300 to 500.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Deletes a map for the logged user. The in-memory list drops it before any branch runs.
     * Either only the user's download link is removed, or the unzipped files and then the database
     * rows. A failure shows a toast.
     */
    private void removeMap(Map m) {
        boolean result;

        offlineMaps.remove(m);

        //If other users still have this map downloaded, only remove the logged user's download
        if (Database.TABLE_GIS_MAPA_RUNTIME.hasMoreUserDownload(m.getCdMapaRuntime())) {
            Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.removeDownRuntimeUsuarioByLoggedUserForMap(m.getCdMapaRuntime());
        } else if (FileManager.removeFile(m.getUnZipPath())) {
            Database.TABLE_FILE.delete(m);
            result = Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(m);
            // The file record is deleted even when the runtime map row removal reports false; only
            // that later step's failure is reported.
            if (!result) {
                Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so any activity can show it. Each of the three options carries a code ("mapa",
     * "basemap", "cubo"). On yes, the codes of the checked options are collected in list order,
     * and if any are checked, MapSync runs over all downloaded runtime maps with that selection
     * and the given callback. With basemap and cubo checked, the selection is ["basemap", "cubo"].
     */
    public static void showSyncOptions(final Activity activity, final ParameterRunnable actionToExecute) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View vw = activity.getLayoutInflater().inflate(R.layout.dialog_sync_all, null);
        alertDialog.setView(vw);

        ListView listOptions = (ListView) vw.findViewById(R.id.sync_options);
        SyncOption[] options = new SyncOption[]{new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_mapas), "mapa"),
                new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_basemaps), "basemap"),
                new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_cubos), "cubo")};
        ArrayList<SyncOption> optionsList = new ArrayList<SyncOption>();
        optionsList.addAll(Arrays.asList(options));

        // The adapter keeps the SyncOption objects, and their checked state is read back when the
        // dialog is confirmed.
        final OptionsSyncArrayAdapter listOptionAdapter = new OptionsSyncArrayAdapter(vw.getContext(), optionsList);
        listOptions.setAdapter(listOptionAdapter);

        // Tapping a row toggles the model and then mirrors it on the row's checkbox through the
        // holder in the row tag; tapping the checkbox itself is handled in the adapter.
        listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View item, int position, long id) {
                SyncOption option = listOptionAdapter.getItem(position);
                option.toggleChecked();
                SyncOptionsViewHolder viewHolder = (SyncOptionsViewHolder) item.getTag();
                viewHolder.getCheckBox().setChecked(option.isChecked());
            }
        });

        listOptions.setDivider(null);
        listOptions.setDividerHeight(0);

        TextView txtTlt = (TextView) vw.findViewById(R.id.dlg_txt_tit_sync);
        txtTlt.setText(activity.getApplicationContext().getString(R.string.sync_all_btn_sync));

        TextView txt = (TextView) vw.findViewById(R.id.dlg_txt_sync);
        txt.setText(activity.getApplicationContext().getString(R.string.custom_sync_msg_sync));

        // Not cancelable, so the dialog closes only through its two buttons.
        alertDialog.setCancelable(false);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        List<String> execute = new LinkedList<String>();
                        // Walks the options in adapter order (mapa, basemap, cubo), so the
                        // selection keeps that order whatever the tap order was.
                        for (int i = 0; i < listOptionAdapter.getCount(); i++) {
                            SyncOption option = listOptionAdapter.getItem(i);
                            if (option.getAbrev().equals("mapa")) {
                                if (option.isChecked()) {
                                    execute.add("mapa");
                                }
                            }
                            if (option.getAbrev().equals("cubo")) {
                                if (option.isChecked()) {
                                    execute.add("cubo");
                                }
                            }

                            if (option.getAbrev().equals("basemap")) {
                                if (option.isChecked()) {
                                    execute.add("basemap");
                                }
                            }
                        }

                        // With nothing checked, yes just closes the dialog without syncing.
                        if (execute.size() > 0) {
                            // MapSync receives one empty list per category, keyed by the same
                            // codes as the selection.
                            HashMap<String, List<Map>> mapsSync = new HashMap<>();
                            List<Map> lMapsSync = new LinkedList<>();
                            List<Map> lCubosSync = new LinkedList<>();
                            List<Map> lBaseMapsSync = new LinkedList<>();
                            mapsSync.put("mapa", lMapsSync);
                            mapsSync.put("basemap", lBaseMapsSync);
                            mapsSync.put("cubo", lCubosSync);

                            MapSync mapSync = new MapSync(activity, mapsSync);
                            mapSync.doSync(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps(), execute, actionToExecute);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;

                }
            }
        };

        alertDialog.setPositiveButton(activity.getApplicationContext().getString(R.string.custom_sync_btn_yes), dialogClickListener);
        alertDialog.setNegativeButton(activity.getApplicationContext().getString(R.string.custom_sync_btn_no), dialogClickListener);
        alertDialog.show();
    }

    /**
     * Caches a sync-option row's views in the row tag so recycled rows skip findViewById.
     */
    private static class SyncOptionsViewHolder {
        private CheckBox checkBox;
        private TextView textView;

        public SyncOptionsViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return this.checkBox;
        }

        public TextView getTextView() {
            return this.textView;
        }
    }

    /**
     * Binds SyncOption items to checkbox rows, keeping each checkbox and its option in step.
     */
    private static class OptionsSyncArrayAdapter extends ArrayAdapter<SyncOption> {
        private LayoutInflater inflater;

        public OptionsSyncArrayAdapter(Context context, List<SyncOption> optionsSync) {
            // The text view id is passed on to ArrayAdapter, but getView below is overridden and
            // does all the binding itself.
            super(context, R.layout.listview_row_sync_options, R.id.sync_options_text, optionsSync);
            inflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SyncOption option = getItem(position);

            CheckBox checkBox;
            TextView textView;

            // A new row is inflated and tagged with its holder. Its checkbox listener is attached
            // once; it reads the option from the checkbox tag, so a recycled row updates whichever
            // option it currently shows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_row_sync_options, null);
                textView = (TextView) convertView.findViewById(R.id.sync_options_text);
                checkBox = (CheckBox) convertView.findViewById(R.id.sync_options_check);
                convertView.setTag(new SyncOptionsViewHolder(textView, checkBox));

                checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        SyncOption option = (SyncOption) cb.getTag();
                        option.setChecked(cb.isChecked());
                    }
                });
            } else {
                SyncOptionsViewHolder viewHolder = (SyncOptionsViewHolder) convertView.getTag();
                checkBox = viewHolder.getCheckBox();
                textView = viewHolder.getTextView();
            }

            // The tag is reset on every bind, which keeps the click listener above pointed at this
            // position's option.
            checkBox.setTag(option);
            // Applied after the tag, from the model, so a recycled row doesn't keep the previous
            // option's check mark.
            checkBox.setChecked(option.isChecked());
            textView.setText(option.getName());

            return convertView;
        }
    }

    /**
     * Undoes onCreate's registration and stops location updates; after this, the listeners in this
     * fragment receive no more fixes.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.unregisterReceiver(messageReceiver);

        if (gpsUtils != null) {
            gpsUtils.stopUsingGPS();
        }

        super.onDestroy();
    }

    /**
     * Linear search of offlineMaps for the map whose runtime code equals ID, returning the first
     * match or null when none matches.
     */
    private Map findMapByID(String ID) {
        for (Map map : offlineMaps) {
            if (map.getCdMapaRuntime().equals(ID)) {
                return map;
            }
        }
        return null;
    }
}
