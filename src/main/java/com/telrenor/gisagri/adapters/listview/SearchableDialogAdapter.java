/*
 * Shows a filterable list of items, each with a title, a line of text and an icon tint telling
 * whether the item is already available offline. The list given to the constructor stays as the
 * full source, while filteredResult holds the rows shown, starting as a copy of every item. Each
 * filter run rebuilds the matching items from a snapshot of that source and copies them into
 * filteredResult before notifying the adapter. Tapping a row passes its item to the caller's
 * callback.
 */
package com.telrenor.gisagri.adapters.listview;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.GrupoUnidadeGestaoSearchableItem;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchableDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full source list, copied by each new filter at creation.
     */
    private List<GrupoUnidadeGestaoSearchableItem> items;
    /**
     * Rows currently shown; final so the filter clears and refills this same list instead of
     * replacing it.
     */
    private final List<GrupoUnidadeGestaoSearchableItem> filteredResult;

    private SearchableItemOnClick onClick;

    public SearchableDialogAdapter(List<GrupoUnidadeGestaoSearchableItem> items, SearchableItemOnClick onClick) {
        this.items = items;
        this.onClick = onClick;
        this.filteredResult = new LinkedList<>();
        filteredResult.addAll(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new SearchableDialogViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SearchableDialogViewHolder viewHolder = (SearchableDialogViewHolder) holder;

        final GrupoUnidadeGestaoSearchableItem item = filteredResult.get(position);

        viewHolder.text.setText(item.getText());

        // Both branches set the typeface because rows are reused: creating NORMAL from the current
        // typeface clears bold left by a selected item shown earlier.
        if (item.isSelected()) {
            viewHolder.text.setTypeface(viewHolder.text.getTypeface(), Typeface.BOLD);
        } else {
            viewHolder.text.setTypeface(Typeface.create(viewHolder.text.getTypeface(), Typeface.NORMAL));
        }

        // Offline-available items get the "available" text and the accent tint; the others get the
        // "download required" text and the clouds tint.
        if (item.isOfflineAvailable()) {
            viewHolder.description.setText(GISagriApplication.getAppContext().getString(R.string.gisagri_client_offline_available));
            ColorUtils.colorizeDrawable(viewHolder.downloadedIcon.getDrawable(), ResourcesUtil.getColorFromResources(R.color.colorAccent));
        }  else {
            viewHolder.description.setText(GISagriApplication.getAppContext().getString(R.string.gisagri_client_download_required));
            ColorUtils.colorizeDrawable(viewHolder.downloadedIcon.getDrawable(), ResourcesUtil.getColorFromResources(R.color.clouds));
        }

        // No listener is set when the adapter was built with a null callback; otherwise the
        // callback receives the item at this filtered position.
        if (onClick != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClick.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return filteredResult == null ? 0 : filteredResult.size();
    }

    private static class SearchableDialogViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        ImageView downloadedIcon;
        TextView text;
        TextView description;

        SearchableDialogViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_searchable_list_dialog, parent, false));
            downloadedIcon = itemView.findViewById(R.id.ap_item_icon_downloaded);
            text = itemView.findViewById(R.id.ap_item_text_title);
            description = itemView.findViewById(R.id.ap_item_text_description);
        }
    }

    /**
     * Each call builds a new filter from a copy of items taken at that moment, so later changes to
     * that list are not seen by that filter.
     */
    @Override
    public Filter getFilter() {
        return new TextSearchFilter(this, items);
    }

    class TextSearchFilter extends Filter {
        private final SearchableDialogAdapter adapter;

        private final List<GrupoUnidadeGestaoSearchableItem> originalList;
        private final List<GrupoUnidadeGestaoSearchableItem> filteredList;

        private TextSearchFilter(SearchableDialogAdapter adapter, List<GrupoUnidadeGestaoSearchableItem> originalList) {
            this.adapter = adapter;
            this.originalList = new LinkedList<>(originalList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Clears the filter's own result list first, since the same list is reused on every
            // run.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // Matching is case-insensitive substring search on each item's toString; e.g. "
                // Norte " becomes "norte" and matches an item whose text is "Grupo Norte". A null
                // or empty query returns every item.
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final GrupoUnidadeGestaoSearchableItem item : originalList) {
                    if (item.toString().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Copies the results into the adapter's shown list and then notifies so every row
            // rebinds against the new contents.
            adapter.filteredResult.clear();
            adapter.filteredResult.addAll((ArrayList) results.values);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the item of the tapped row.
     */
    public interface SearchableItemOnClick {
        public void onItemClick(GrupoUnidadeGestaoSearchableItem item);
    }
}
