/*
 * Binds map layers to rows showing a name and a visibility switch. Toggling the switch sets the
 * layer's visibility directly, and tapping the row hands the Layer to an optional listener. The
 * layers and layersProperties lists are read at the same position, so they must stay parallel and
 * at least as long as each other. Each property map supplies whether the switch is enabled.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.telrenor.gisagri.R;

import java.util.HashMap;
import java.util.List;

public class LayersAdapter extends RecyclerView.Adapter<LayersAdapter.LayerHolder> {

    /**
     * Key into each layer's property map; its value must be a Boolean, because onBindViewHolder
     * unboxes it and a missing entry throws NullPointerException.
     */
    public final static String VISIBLE_AT_ACTUAL_SCALE = "VISIBLE_AT_ACTUAL_SCALE";

    private final LayersAdapter.OnItemClickListener listener;

    private List<Layer> layers;
    private List<HashMap<String, Object>> layersProperties;
    private MapView mapView;

    public LayersAdapter(List<Layer> layers, List<HashMap<String, Object>> layersProperties, OnItemClickListener listener, MapView mapView) {
        this.layers = layers;
        this.listener = listener;
        this.mapView = mapView;
        this.layersProperties = layersProperties;
    }

    @Override
    public LayersAdapter.LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ly_row_list_layers, parent, false);

        return new LayersAdapter.LayerHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LayersAdapter.LayerHolder holder, int position) {
        final Layer actualLayer = layers.get(position);

        holder.layerName.setText(actualLayer.getName());

        // Clearing the listener first keeps setChecked from firing a recycled row's old listener,
        // which would change the visibility of the layer that row showed before.
        holder.layerVisibility.setOnCheckedChangeListener(null);
        // An uninitialized layer shows as off even if its visible flag is set.
        holder.layerVisibility.setChecked(actualLayer.isInitialized() && actualLayer.isVisible());
        holder.layerVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               actualLayer.setVisible(isChecked);
            }
        });

        HashMap<String, Object> propActualLayer =  layersProperties.get(position);
        // A disabled switch still shows the layer's state but cannot be toggled by the user.
        holder.layerVisibility.setEnabled((boolean) propActualLayer.get(VISIBLE_AT_ACTUAL_SCALE));

        // Because listener is final it is either null for every bind or for none, so each bind
        // either replaces the row's click handler or the row never gets one.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(actualLayer);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return layers != null ? layers.size() : 0;
    }

    public static class LayerHolder extends RecyclerView.ViewHolder {
        protected TextView layerName;
        protected Switch layerVisibility;
        protected ImageView showDetails;

        public LayerHolder(View v) {
            super(v);
            layerName = (TextView) v.findViewById(R.id.layer_txt_name);
            layerVisibility = (Switch) v.findViewById(R.id.layer_sw_visible);
            showDetails = (ImageView) v.findViewById(R.id.layer_img_detail);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Layer item);
    }
}
