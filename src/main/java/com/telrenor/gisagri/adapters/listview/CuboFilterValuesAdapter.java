/*
 * Shows each CuboFilterValue as a chip whose text is the value and whose selected state mirrors
 * isEnable(). With no listener, tapping a chip flips that value's enable flag in place and rebinds
 * every row, so the array the caller passed in carries the new state. With a listener, the tap is
 * only passed on and the flag is left for the listener to change.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.CuboFilterValue;

public class CuboFilterValuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CuboFilterValue[] filterValues;
    /**
     * May be null; that choice switches chips between toggling themselves and delegating the tap.
     */
    private final CuboFilterValuesOnItemClickListener mOnClickListener;


    public CuboFilterValuesAdapter(CuboFilterValue[] filterValues, CuboFilterValuesOnItemClickListener mOnClickListener) {
        this.filterValues = filterValues;
        this.mOnClickListener = mOnClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_chip_filter, parent, false);
        CuboFilterValuesViewHolder header = new CuboFilterValuesViewHolder(view);
        return header;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Values are read from the array by reference, so a flag changed elsewhere shows on the
        // next bind.
        final CuboFilterValue cuboFilterValue = filterValues[position];
        CuboFilterValuesViewHolder itemController = (CuboFilterValuesViewHolder) holder;
        itemController.cuboFilterItem.setText(cuboFilterValue.getValue());
        // Rebinding sets the selected state each time, which keeps recycled chips from showing
        // another value's selection.
        itemController.cuboFilterItem.setSelected(cuboFilterValue.isEnable());

        // A new click listener is set on every bind, so a recycled chip always acts on the value
        // it now shows.
        if (mOnClickListener == null) {
            itemController.cuboFilterItem.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View v) {
                    // The flag changes on the shared model object itself, not on a copy.
                    cuboFilterValue.setEnable(!cuboFilterValue.isEnable());
                    // Rebinding the whole list redraws the chip with its new selected state.
                    notifyDataSetChanged();
                }
            });
        } else {
            itemController.cuboFilterItem.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onItemClick(cuboFilterValue);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null array shows no chips.
        return this.filterValues != null ? this.filterValues.length : 0;
    }

    public interface CuboFilterValuesOnItemClickListener {
        public void onItemClick(CuboFilterValue item);
    }


    private static class CuboFilterValuesViewHolder extends RecyclerView.ViewHolder {
        public TextView cuboFilterItem;

        public CuboFilterValuesViewHolder(View itemView) {
            super(itemView);
            cuboFilterItem = (TextView) itemView.findViewById(R.id.txt_filter);
        }
    }


}
