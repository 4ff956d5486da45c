/*
 * Shows the legend for the layer chosen in the parent LayerDialogFragment. onActivityCreated reads
 * that layer, shows its name, wires the back arrow to return the parent's pager to the first page,
 * and prepares the list. getLegendAdapter then builds the LegendAdapter in a background AsyncTask
 * while a loading panel is shown, and attaches it when the task finishes.
 */
package com.telrenor.gisagri.fragments.tools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.LegendAdapter;

public class LegendFragment extends Fragment {
    RecyclerView recyclerView;
    LegendAdapter legendAdapter;
    Layer selectedLayer;
    AsyncTask loadingTask;
    LinearLayout loading;
    TextView loadingMsg;
    Button okButton;
    Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_legend, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView layerName = (TextView) getView().findViewById(R.id.legend_layer_name);
        ImageView backButton = (ImageView) getView().findViewById(R.id.legend_action_back);

        loading = (LinearLayout) getView().findViewById(R.id.basemap_gallery_loading);
        loadingMsg = (TextView) getView().findViewById(R.id.txt_loading_msg);
        // The loading panel reuses the basemap gallery view ids; its cancel button is hidden here.
        loadingMsg.setText(getString(R.string.gisagri_share_loading));

        cancelButton = (Button) getView().findViewById(R.id.basemap_gallery_cancel);
        cancelButton.setVisibility(View.GONE);

        // getActualLayer gives back the layer that LayersFragment's row click passes to
        // setActualLayer. When it is null, the name, the back arrow and the list are all left
        // unset.
        selectedLayer = ((LayerDialogFragment) getParentFragment()).getActualLayer();

        if (selectedLayer != null) {
            layerName.setText(selectedLayer.getName());

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPager viewPager = (ViewPager) getParentFragment().getView().findViewById(R.id.layers_pages);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });

            // recyclerView must be assigned before getLegendAdapter starts the task, because
            // onPostExecute attaches the adapter to it.
            recyclerView = (RecyclerView) getView().findViewById(R.id.legend_list);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);

            getLegendAdapter();

            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Starts the task only while legendAdapter is null. onPreExecute and onPostExecute run on the
     * UI thread and show or hide the loading panel; doInBackground builds the adapter off the UI
     * thread.
     */
    private void getLegendAdapter() {
        if (legendAdapter == null) {
            loadingTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    LegendFragment.this.loading.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    legendAdapter = new LegendAdapter(selectedLayer);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    LegendFragment.this.loading.setVisibility(View.GONE);
                    LegendFragment.this.recyclerView.setAdapter(legendAdapter);
                }
            }.execute();
        }
    }
}
