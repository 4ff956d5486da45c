/*
 * Feeds a RecyclerView with the list of maps to download, and shows a single placeholder row when
 * that list is null or empty. getItemCount and getItemViewType agree on that case: the count
 * becomes 1 and the type becomes EMPTY_VIEW. onCreateViewHolder then inflates the empty-layout
 * holder instead of the card holder. Both holders are inner classes that inflate their layouts
 * through the adapter's context.
 */
package com.telrenor.gisagri.adapters.listview.downloadmap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.DTO.MapDownloadDTO;

import java.util.List;

/**
 * Adapter para listar os mapas a baixar.
 */
public class DownloadMapListAdapter extends RecyclerView.Adapter {

    // region Atributos
    private static final int EMPTY_VIEW = 10;
    /**
     * Kept by reference and may be null; getItemCount and getItemViewType treat null the same as
     * an empty list.
     */
    private final List<MapDownloadDTO> mapsToDownload;
    private final Context context;
    // endregion


    public DownloadMapListAdapter(Context context, List<MapDownloadDTO> mapsToDownload) {
        this.context = context;
        this.mapsToDownload = mapsToDownload;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than EMPTY_VIEW, including the default 0 returned by super, gets the map
        // card holder.
        return viewType == EMPTY_VIEW ? new DownloadMapListEmptyViewHolder(parent) : new DownloadMapListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder has nothing to bind, so only card holders reach the list lookup.
        // This also keeps get(position) from running against an empty or null list.
        if (holder instanceof DownloadMapListViewHolder) {
            DownloadMapListViewHolder productViewHolder = (DownloadMapListViewHolder) holder;
            MapDownloadDTO map = this.mapsToDownload.get(position);
        }
    }

    @Override
    public int getItemCount() {
        // With two maps this returns 2; with null or zero maps it returns 1, so the placeholder
        // row is shown.
        return mapsToDownload != null && mapsToDownload.size() > 0 ? mapsToDownload.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with getItemCount: when the list is empty, its only position 0 gets
        // EMPTY_VIEW.
        return this.mapsToDownload != null && this.mapsToDownload.size() != 0 ? super.getItemViewType(position) : EMPTY_VIEW;
    }

    // region ViewHolders
    /**
     * ViewHolder para quando não houver mapas.
     */
    public class DownloadMapListEmptyViewHolder extends RecyclerView.ViewHolder {
        public DownloadMapListEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(DownloadMapListAdapter.this.context).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    /**
     * ViewHolder para quando houver mapas.
     */
    public class DownloadMapListViewHolder extends RecyclerView.ViewHolder {
        public DownloadMapListViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(DownloadMapListAdapter.this.context).inflate(R.layout.card_view_workflow_edicao, parent, false));
        }
    }
    // endregion
}
