/*
 * Lists attribute/value pairs, one row per IdentifyAttributeValue with the attribute name and its
 * value. When the list is null or empty, getItemCount reports one row and getItemViewType marks it
 * EMPTY_VIEW, so a single placeholder row is shown instead of nothing. onBindViewHolder only fills
 * real rows, so the placeholder never reads from the list.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.IdentifyAttributeValue;

import java.util.List;

public class CuboItemDetailAdapter extends RecyclerView.Adapter {

    /**
     * A view-type key that differs from the default type 0 returned by super.getItemViewType, so
     * placeholder and data rows get separate holders.
     */
    private static final int EMPTY_VIEW = 10;

    private List<IdentifyAttributeValue> attributes;

    public CuboItemDetailAdapter(List<IdentifyAttributeValue> attributes) {
        this.attributes = attributes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == EMPTY_VIEW) {
            holder = new CuboItemDetailEmptyResultViewHolder(parent);
        } else {
            holder = new CuboItemDetailResultHolder(parent);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder is skipped here, which keeps attributes.get from running on an
        // empty or null list.
        if (holder instanceof CuboItemDetailResultHolder) {
            IdentifyAttributeValue identify = attributes.get(position);
            CuboItemDetailResultHolder viewHolder = (CuboItemDetailResultHolder) holder;
            viewHolder.fieldName.setText(identify.getAttribute());
            viewHolder.valueField.setText(identify.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // Never zero: for an empty or null list the count is 1, which is the placeholder row.
        return attributes != null && attributes.size() > 0 ? attributes.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, either all placeholder or all data, depending only on
        // whether the list has entries.
        return attributes == null || attributes.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }


    public static class CuboItemDetailResultHolder extends RecyclerView.ViewHolder {

        public CuboItemDetailResultHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ly_row_list_cubo_detail, parent, false));

        }

        protected TextView fieldName;
        protected TextView valueField;

        {
            fieldName = (TextView) itemView.findViewById(R.id.cubo_row_field);
            valueField = (TextView) itemView.findViewById(R.id.cubo_row_value);
        }
    }

    class CuboItemDetailEmptyResultViewHolder extends RecyclerView.ViewHolder {
        public CuboItemDetailEmptyResultViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_cubo_empty, parent, false));
        }
    }

}
