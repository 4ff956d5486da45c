/*
 * Lists maps by name, one row per GISagriMap. When a listener is given, tapping a row passes that
 * map to it; without one, rows only display names. The list is used by reference, so changes made
 * by the caller show on the next bind.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Maps.GISagriMap;

import java.util.List;

public class DialogListMapAdapter extends RecyclerView.Adapter {

    /**
     * The field is final but the list is not copied, so its contents can still change from
     * outside.
     */
    private final List<GISagriMap> maps;
    private final OnItemListMapClickListener listener;

    public DialogListMapAdapter(List<GISagriMap> items, OnItemListMapClickListener listener) {
        maps = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogListMapViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DialogListMapViewHolder viewHolder = (DialogListMapViewHolder) holder;
        final GISagriMap item = maps.get(position);
        viewHolder.mapName.setText(item.getName());

        // A new listener is set on each bind, so a recycled row always reports the map it now
        // shows.
        if (listener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return maps != null ? maps.size() : 0;
    }

    public interface OnItemListMapClickListener {
        public void onItemClick(GISagriMap map);
    }

    static class DialogListMapViewHolder extends RecyclerView.ViewHolder {
        TextView mapName;

        public DialogListMapViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dialog_list_maps, parent, false));
            mapName = (TextView) itemView.findViewById(R.id.dialog_list_map_name);
        }
    }

}
