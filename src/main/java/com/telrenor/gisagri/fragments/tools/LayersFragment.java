/*
 * Lists the map layers of the host activity's current map view in a RecyclerView so the user can
 * pick one for the legend page. onActivityCreated reads the REMOVE_OUT_SCALE argument and passes
 * it to getLayersAdapter. That method builds the adapter once, skipping application layers and
 * graphics layers, and tags each remaining layer with whether the current map scale falls in its
 * range. Clicking a row stores the layer in the parent LayerDialogFragment and moves the parent's
 * pager to its second page, where LegendFragment reads that layer.
 */
package com.telrenor.gisagri.fragments.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.LayersAdapter;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LayersFragment extends Fragment {
    /**
     * Argument key; when true, layers not drawn at the current map scale are left out of the list.
     * A missing key reads as false, so every eligible layer is listed.
     */
    static final String REMOVE_OUT_SCALE = "REMOVE_OUT_SCALE";
    RecyclerView recyclerView;
    LayersAdapter layersAdapter;
    MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_layers, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must return a Bundle here, so the fragment needs arguments set before it
        // is shown.
        boolean removeOutScale = getArguments().getBoolean(REMOVE_OUT_SCALE, false);

        recyclerView = (RecyclerView) getView().findViewById(R.id.layers_list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // getLayersAdapter returns null when there is no map view or no layer array, which leaves
        // the list empty.
        recyclerView.setAdapter(getLayersAdapter(removeOutScale));

        recyclerView.setHasFixedSize(true);
    }

    /**
     * Builds the adapter on the first call and caches it in layersAdapter, so later calls return
     * the same instance whatever flag is passed. The host activity must be a MapActivity for the
     * cast to succeed.
     */
    private LayersAdapter getLayersAdapter(boolean removeOutScale) {
        if (layersAdapter == null) {
            mapView = ((MapActivity) getActivity()).getCurrentMapView();
            if (mapView != null) {
                List<HashMap<String, Object>> properties = new LinkedList<>();
                Layer[] layers = mapView.getLayers();
                List<Layer> lyrs = new LinkedList<>();

                List<String> allApplicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();

                if (layers != null) {
                    // Layers whose names appear in the application layer list, and every
                    // GraphicsLayer, never reach the adapter.
                    for (Layer l : layers) {
                        if (allApplicationLayers.contains(l.getName())) {
                            continue;
                        }
                        if (l instanceof GraphicsLayer) {
                            continue;
                        }
                        // A layer is visible when the map scale lies within its scale range
                        boolean z;
                        // A zero min or max scale means no limit on that side. Example: minScale
                        // 50000, maxScale 1000 and map scale 20000 give true; a map scale of 80000
                        // exceeds minScale and gives false.
                        if (((l.getMinScale() != 0) && !(mapView.getScale() <= l.getMinScale()))
                                ||
                            ((l.getMaxScale() !=0) && !(mapView.getScale() >= l.getMaxScale()))) {
                            z = false;
                        } else {
                            z = true;
                        }
                        HashMap<String, Object> prop = new HashMap<>();
                        prop.put("VISIBLE_AT_ACTUAL_SCALE", z);

                        // Each kept layer and its property map are inserted at index 0 together,
                        // so both lists stay aligned and end up in the reverse of getLayers()
                        // order.
                        if (!removeOutScale || z) {
                            lyrs.add(0, l);
                            properties.add(0, prop);
                        }
                    }

                    LayersAdapter.OnItemClickListener onClickAction = new LayersAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Layer item) {
                            // The parent fragment must be a LayerDialogFragment whose view holds
                            // the layers_pages pager. The layer is stored before the page switch
                            // so the legend page can read it.
                            ViewPager viewPager = (ViewPager) getParentFragment().getView().findViewById(R.id.layers_pages);
                            if (viewPager != null) {
                                ((LayerDialogFragment) getParentFragment()).setActualLayer(item);
                                viewPager.setCurrentItem(1);
                                viewPager.getAdapter().notifyDataSetChanged();
                            }
                        }
                    };

                    layersAdapter = new LayersAdapter(lyrs, properties, onClickAction, mapView);
                }
            }
        }
        return layersAdapter;
    }

    public static class LayersEmptyFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_layers_empty, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
