/*
 * Lists a map's dependencies in a RecyclerView and shows one placeholder row when the list is null
 * or empty. getItemCount and getItemViewType test the same condition, so that single row gets the
 * EMPTY_VIEW type and onCreateViewHolder inflates the empty layout for it. Other rows get a
 * card-layout holder. Both holders are inner classes because they use the adapter's context to
 * inflate.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telrenor.gisagri.DTO.MapDependencyDTO;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.downloadmap.DownloadMapListAdapter;

import java.util.List;

public class DownloadMapDependenceAdapter extends RecyclerView.Adapter {

    /**
     * View type for the placeholder row; it only has to differ from the default 0 that
     * super.getItemViewType returns for real rows.
     */
    private static final int EMPTY_VIEW = 10;

    private final List<MapDependencyDTO> dependencies;

    private final Context context;


    public DownloadMapDependenceAdapter(Context context,
                                        List<MapDependencyDTO> dependencies) {
        this.context = context;
        this.dependencies = dependencies;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == EMPTY_VIEW) {
            return new DownloadMapDependenceEmptyViewHolder(parent);
        } else {
            return new DownloadMapDependenceViewHolder(parent);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DownloadMapListAdapter.DownloadMapListViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        // Reports one row, not zero, for null or empty data so the placeholder appears: three
        // dependencies give 3, an empty list gives 1.
        return dependencies != null && dependencies.size() > 0 ? dependencies.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount, so the one row reported for empty data is the one that
        // gets EMPTY_VIEW.
        return dependencies != null && dependencies.size() != 0 ? super.getItemViewType(position) : EMPTY_VIEW;
    }

    public class DownloadMapDependenceViewHolder extends RecyclerView.ViewHolder {

        public DownloadMapDependenceViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.card_view_workflow_edicao,
                    parent, false)
            );
        }

    }

    public class DownloadMapDependenceEmptyViewHolder extends RecyclerView.ViewHolder {

        public DownloadMapDependenceEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_eventos_empty,
                    parent, false)
            );

        }
    }
}
