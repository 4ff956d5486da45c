/*
 * Lists the attribute/value pairs of an identify result, or a single placeholder row when the
 * result is null or empty. getItemCount and getItemViewType apply the same emptiness test, so in
 * the empty case the one row reported has the EMPTY_VIEW type and onCreateViewHolder builds the
 * placeholder. onBindViewHolder fills only real result rows.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.IdentifyAttributeValue;

import java.util.List;

public class IdentifyToolResultAdapter extends RecyclerView.Adapter {
    /**
     * Only needs to differ from 0, the type the base getItemViewType returns for ordinary rows.
     */
    private static final int EMPTY_VIEW = 10;

    private List<IdentifyAttributeValue> identifyResult;

    public IdentifyToolResultAdapter(List<IdentifyAttributeValue> identifyResult) {
        this.identifyResult = identifyResult;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            return new IdentifyToolEmptyResultViewHolder(parent);
        }
        return new IdentifyToolResultHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder has no fields, and the list is null or empty whenever it is
        // shown, so indexing must be skipped.
        if (holder instanceof IdentifyToolResultHolder) {
            IdentifyAttributeValue identify = this.identifyResult.get(position);

            IdentifyToolResultHolder viewHolder = (IdentifyToolResultHolder) holder;
            viewHolder.fieldName.setText(identify.getAttribute());
            viewHolder.valueField.setText(identify.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // E.g. three pairs give 3, while null or zero pairs give 1 for the placeholder row.
        return identifyResult != null && identifyResult.size() > 0 ? identifyResult.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return identifyResult == null || identifyResult.size() == 0
                ? EMPTY_VIEW : super.getItemViewType(position);
    }

    /**
     * Inflates its own row layout from the parent, so onCreateViewHolder only passes the parent
     * through.
     */
    public static class IdentifyToolResultHolder extends RecyclerView.ViewHolder {
        protected TextView fieldName;
        protected TextView valueField;

        public IdentifyToolResultHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ly_row_list_identify, parent, false));

            fieldName = itemView.findViewById(R.id.identify_row_field);
            valueField = itemView.findViewById(R.id.identify_row_value);
        }
    }

    class IdentifyToolEmptyResultViewHolder extends RecyclerView.ViewHolder {
        public IdentifyToolEmptyResultViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_identify_empty, parent, false));
        }
    }
}
