/*
 * Shows a selectable list of basemaps, either fetched online or read from the local database,
 * depending on the "type" argument. onActivityCreated reads the map, the current basemap and the
 * mode from the arguments and wires the refresh and cancel buttons. It then takes one of two
 * paths: searchOnlineBasemapsThumbnails runs a background task that queries the portal or reuses
 * an application-wide cached list, while the offline path merges the map's basemaps with the local
 * ones. Both paths end in popBasemapsGallery, which rebuilds the adapter and swaps the loading
 * panels for the list. The entry matching the current basemap, or the TOPO entry when none is
 * given, is flagged as selected.
 */
package com.telrenor.gisagri.fragments.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.esri.android.map.MapOptions;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.OfflineBasemapAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.util.LinkedList;
import java.util.List;

public class BasemapsGalleryFragment extends Fragment {
    /**
     * The online search task, kept so the cancel button can stop it; it stays null until the first
     * online search starts.
     */
    AsyncTask basemapTask;
    Button refreshOnlineGallery, cancelLoadingGallery;
    RecyclerView basemapsGallery;
    GISagriMap currentMap;
    LinearLayout layoutSyncOnlineGallery, layoutSyncLoading, layoutSyncLoadingLocal;
    /**
     * Basemap currently in use, or null when the arguments carry none; the gallery entries that
     * match it get flagged as selected.
     */
    Basemap selectedBasemap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basemaps_gallery, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry "map"; "basemap" and "type" may be absent. Any type other than
        // "ONLINE", including a missing one, takes the offline path below.
        currentMap = (GISagriMap) getArguments().getSerializable("map");
        selectedBasemap = getArguments().getSerializable("basemap") == null ? null : (Basemap) getArguments().getSerializable("basemap");

        String basemapMode = getArguments().getString("type");

        basemapsGallery = (RecyclerView) getView().findViewById((R.id.basemaps_list));

        layoutSyncOnlineGallery = (LinearLayout) getView().findViewById(R.id.gallery_refresh_content);
        // The refresh panel starts hidden and reappears only when the user cancels an online load,
        // which gives them a way to retry.
        layoutSyncOnlineGallery.setVisibility(View.GONE);
        refreshOnlineGallery = (Button) getView().findViewById(R.id.btn_refresh_gallery);
        refreshOnlineGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOnlineBasemapsThumbnails();
            }
        });

        layoutSyncLoading = (LinearLayout) getView().findViewById(R.id.basemap_gallery_loading);
        layoutSyncLoadingLocal = (LinearLayout) getView().findViewById((R.id.basemap_local_loading));
        cancelLoadingGallery = (Button) getView().findViewById(R.id.basemap_gallery_cancel);
        cancelLoadingGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to cancel before an online search has started. A cancelled task
                // skips onPostExecute, so the list stays hidden and the refresh panel is shown
                // instead.
                if (basemapTask != null) {
                    basemapTask.cancel(true);
                    layoutSyncOnlineGallery.setVisibility(View.VISIBLE);
                    basemapsGallery.setVisibility(View.GONE);
                    layoutSyncLoading.setVisibility(View.GONE);
                }
            }
        });

        if (basemapMode != null && basemapMode.equals("ONLINE")) {
            searchOnlineBasemapsThumbnails();
        } else {
            layoutSyncLoading.setVisibility(View.GONE);
            List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(currentMap);
            boolean isSelectedALocalBasemap = false;
            // An offline selected basemap is looked up with Basemap.equals. If it is among this
            // map's basemaps it is flagged here; otherwise the boolean passes the lookup on to the
            // local basemaps appended next.
            if (selectedBasemap != null && !selectedBasemap.isOnline()) {
                int pos = basemaps.indexOf(selectedBasemap);
                if (pos >= 0) {
                    Basemap actualBasemap = basemaps.get(pos);
                    actualBasemap.setGallerySelected(true);
                    basemaps.set(pos, actualBasemap);
                } else
                    isSelectedALocalBasemap = true;

            }
            loadLocalBasemaps(basemaps, isSelectedALocalBasemap);
            popBasemapsGallery(basemaps);
        }
    }

    /**
     * Appends the locally stored basemaps after the map's own, so the map's entries come first.
     * When the selected basemap was not among the map's entries, it then retries the selection
     * lookup across the whole list. The local loading panel is visible only for the duration of
     * this synchronous call.
     */
    private void loadLocalBasemaps(List<Basemap> basemaps, boolean isSelectedALocalBasemap) {
        layoutSyncLoadingLocal.setVisibility(View.VISIBLE);
        basemaps.addAll(Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalsBasemaps());
        if (isSelectedALocalBasemap) {
            int pos = basemaps.indexOf(selectedBasemap);
            if (pos >= 0) {
                Basemap actualBasemap = basemaps.get(pos);
                actualBasemap.setGallerySelected(true);
                basemaps.set(pos, actualBasemap);
            }
        }
        popBasemapsGallery(basemaps);
        layoutSyncLoadingLocal.setVisibility(View.GONE);
    }

    /**
     * Hides the list and the refresh panel, shows the loading panel, and then fills the gallery
     * from a background task. Exceptions thrown while starting the task are reported through
     * ExceptionManager.
     */
    private void searchOnlineBasemapsThumbnails() {
        try {
            layoutSyncOnlineGallery.setVisibility(View.GONE);
            basemapsGallery.setVisibility(View.GONE);
            layoutSyncLoading.setVisibility(View.VISIBLE);
            layoutSyncLoadingLocal.setVisibility(View.GONE);

            basemapTask = new AsyncTask<Void, Integer, Void>() {
                // Filled on the background thread and handed to popBasemapsGallery from
                // onPostExecute on the UI thread.
                List<Basemap> basemaps = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    basemaps = new LinkedList<Basemap>();
                    try {

                        // The online list is cached in GISagriApplication.utilsAppObjects under
                        // "online_basemaps". The portal is queried and thumbnails are downloaded
                        // only until one fetch completes; later searches reuse the same Basemap
                        // objects.
                        Object onlineBasemaps = GISagriApplication.utilsAppObjects.get("online_basemaps");
                        if (onlineBasemaps == null) {
                            // Anonymous portal access with null credentials, results sorted by
                            // name and restricted to the item ids built by
                            // createDefaultQueryString.
                            Portal portal = new Portal("http://www.arcgis.com", null);
                            PortalQueryParams queryParams = new PortalQueryParams();

                            queryParams.setSortField("name").setSortOrder(PortalQueryParams.PortalQuerySortOrder.ASCENDING);
                            queryParams.setQuery(createDefaultQueryString());

                            PortalQueryResultSet<PortalItem> basemapResult = portal.findItems(queryParams);

                            for (PortalItem item : basemapResult.getResults()) {
                                byte[] data = item.fetchThumbnail();
                                // Items without a thumbnail are left out of the gallery entirely.
                                if (data != null) {
                                    String ID = item.getItemId();
                                    String name = item.getTitle();
                                    String provider = item.getOwner();

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Basemap basemap = new Basemap(ID, name, provider, bitmap, getMapTypeByID(ID));
                                    // With no current basemap, the TOPO entry is selected by
                                    // default; otherwise only the online entry whose id equals the
                                    // current basemap's online id is selected.
                                    if (selectedBasemap == null && getMapTypeByID(ID) == MapOptions.MapType.TOPO)
                                        basemap.setGallerySelected(true);
                                    else if (selectedBasemap != null && selectedBasemap.isOnline() && selectedBasemap.getOnlineId().equals(ID))
                                        basemap.setGallerySelected(true);
                                    basemaps.add(basemap);

                                }
                            }
                            // Reached only when the whole loop succeeds. An exception skips this
                            // cache write, so the next search queries the portal again, while the
                            // entries collected so far are still shown.
                            GISagriApplication.utilsAppObjects.put("online_basemaps", basemaps);
                        } else {
                            basemaps = (List<Basemap>) onlineBasemaps;
                            // Cached entries keep the flags from the previous search, so each one
                            // is reset explicitly to match the current selection.
                            for (Basemap basemap : basemaps) {
                                if (selectedBasemap == null && getMapTypeByID(basemap.getOnlineId()) == MapOptions.MapType.TOPO)
                                    basemap.setGallerySelected(true);
                                else if (selectedBasemap != null && selectedBasemap.isOnline() && selectedBasemap.getOnlineId().equals(basemap.getOnlineId()))
                                    basemap.setGallerySelected(true);
                                else
                                    basemap.setGallerySelected(false);
                            }
                        }
                    } catch (Exception ex) {
                        // Catching the error here lets onPostExecute still run with whatever list
                        // was built, which may be empty.
                        ExceptionManager.manageException(this.getClass().getName(), "searchOnlineBasemapsThumbnails", ex);
                    }
                    return null;

                }


                @Override
                protected void onPostExecute(Void result) {
                    popBasemapsGallery(basemaps);
                }

            }.execute();
        } catch (
                Exception ex
                )

        {
            ExceptionManager.manageException(this.getClass().getName(), "searchOnlineBasemapsThumbnails", ex);
        }

    }

    /**
     * Builds a fresh layout manager and adapter on every call, replacing any previous content,
     * then shows the list and hides the refresh and online loading panels. Does nothing when the
     * list view has not been bound.
     */
    private void popBasemapsGallery(List<Basemap> basemaps) {
        if (basemapsGallery != null) {
            basemapsGallery.setLayoutManager(new LinearLayoutManager(getActivity()));
            basemapsGallery.setAdapter(new OfflineBasemapAdapter(basemaps, null, getActivity()));
            layoutSyncOnlineGallery.setVisibility(View.GONE);
            basemapsGallery.setVisibility(View.VISIBLE);
            layoutSyncLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the six item ids into a query of the form "id:X OR id:Y ...", with " OR " between
     * entries but not after the last. These are the same ids that getMapTypeByID recognises.
     */
    private String createDefaultQueryString() {
        String[] mBasemapIds = new String[]{
                "d5e02a0c1f2b4ec399823fdd3c2fdebd",
                "716b600dbbac433faa4bec9220c76b3a",
                "b834a68d7a484c5fb473d4ba90d35e71",
                "8bf7167d20924cbf8e25e7b11c7c502c",
                "2adf08a4a1a84834a773805a6e86f69e",
                "149a9bb14d604bd18f4597b21c19fac7"

        };

        StringBuilder str = new StringBuilder();
        for (int i = 0; i < mBasemapIds.length; i++) {
            str.append("id:").append(mBasemapIds[i]);
            if (i < mBasemapIds.length - 1) {
                str.append(" OR ");
            }
        }
        String query = str.toString();
        return query;
    }

    /**
     * Maps a portal item id to its MapOptions map type. An id not listed returns null, so it is
     * never treated as the default TOPO entry.
     */
    private MapOptions.MapType getMapTypeByID(String ID) {
        MapOptions.MapType type = null;
        switch (ID) {
            case "d5e02a0c1f2b4ec399823fdd3c2fdebd":
                type = MapOptions.MapType.TOPO;
                break;
            case "716b600dbbac433faa4bec9220c76b3a":
                type = MapOptions.MapType.HYBRID;
                break;
            case "b834a68d7a484c5fb473d4ba90d35e71":
                type = MapOptions.MapType.OSM;
                break;
            case "8bf7167d20924cbf8e25e7b11c7c502c":
                type = MapOptions.MapType.STREETS;
                break;
            case "2adf08a4a1a84834a773805a6e86f69e":
                type = MapOptions.MapType.OCEANS;
                break;
            case "149a9bb14d604bd18f4597b21c19fac7":
                type = MapOptions.MapType.GRAY;
                break;
        }
        return type;
    }

    /**
     * A separate fragment that only inflates the offline-mode gallery layout; it reads no
     * arguments and binds no views.
     */
    public static class BasemapsGalleryOfflineMode extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_basemaps_gallery_offline_mode, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
