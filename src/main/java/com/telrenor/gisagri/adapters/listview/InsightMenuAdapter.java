/*
 * Shows insights as checkboxes and writes each checkbox change straight into the Insight's visible
 * flag. As a result, the list returned by getItems reflects the user's choices without a separate
 * save step. Rows map one-to-one to the list passed in, which the adapter keeps by reference.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Insight;

import java.util.List;

public class InsightMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Insight> insights;

    public InsightMenuAdapter(List<Insight> insights) {
        this.insights = insights;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_insight_menu, parent, false);
        InsightMenuViewHolder header = new InsightMenuViewHolder(view);
        return header;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Insight insight = insights.get(position);

        final InsightMenuViewHolder itemController = (InsightMenuViewHolder) holder;

        itemController.checkInsight.setText(insight.getInsightName());
        // Replacing the listener before setChecked means a recycled checkbox stops updating the
        // insight it showed before; the new listener may fire on the next line, but only writes
        // back the value just read.
        itemController.checkInsight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                insight.setVisible(isChecked);
            }
        });

        itemController.checkInsight.setChecked(insight.isVisible());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return insights != null ? insights.size() : 0;
    }

    /**
     * Same list instance the constructor received, carrying the visibility flags the checkboxes
     * changed.
     */
    public List<Insight> getItems() {
        return insights;
    }

    private static class InsightMenuViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkInsight;

        public InsightMenuViewHolder(View itemView) {
            super(itemView);
            checkInsight = itemView.findViewById(R.id.insight_menu_check);
        }
    }

    /**
     * Click callback that passes no item or position to the receiver.
     */
    public interface InsightMenuAdapterOnItemClickListener {
        public void onItemClick();
    }
}
