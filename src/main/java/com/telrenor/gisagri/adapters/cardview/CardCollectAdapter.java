/*
 * Adapts a list of collect menu options to a RecyclerView, one card per option, showing the
 * workflow definition's name and an optional thumbnail. onCreateViewHolder inflates each card, the
 * holder looks up its views once, and onBindViewHolder fills them from the option at that
 * position. Tapping a card passes that option's workflow definition to the listener given at
 * construction.
 */
package com.telrenor.gisagri.adapters.cardview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.List;

public class CardCollectAdapter extends RecyclerView.Adapter<CardCollectAdapter.CollectViewHolder> {

    private List<CollectMenuOption> optionsList;
    private CardCollectOnItemClickListener onClick;

    public CardCollectAdapter(List<CollectMenuOption> optionList,
                              CardCollectOnItemClickListener onClick) {
        this.optionsList = optionList;
        this.onClick = onClick;
    }

    public class CollectViewHolder extends RecyclerView.ViewHolder {

        public TextView option;
        public ImageView thumbnail;

        public CollectViewHolder(View itemView) {
            super(itemView);
            option = itemView.findViewById(R.id.text_card_view_collect_option);
            thumbnail = itemView.findViewById(R.id.thumbnail_card_view_collect);
        }
    }

    @Override
    public CollectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_collect, parent, false);
        return new CollectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CollectViewHolder holder, int position) {
        // Final so the click handler below can capture this row's option.
        final CollectMenuOption option = optionsList.get(position);
        holder.option.setText(option.getWorkflowProcessDefinition().getName());

        // Visibility is set in both branches because holders are recycled. A card that showed a
        // thumbnail before must hide it when its new option has none.
        if (option.getThumbnail() == null) {
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setImageBitmap(option.getThumbnail());
            holder.thumbnail.setVisibility(View.VISIBLE);
        }

        // With a null listener no card gets a handler. Otherwise each bind replaces the handler,
        // so a recycled card reports the option it now shows.
        if (onClick != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClick.onItemClick(option.getWorkflowProcessDefinition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the count follows changes to it. The view refreshes
        // only after the adapter is notified.
        return optionsList.size();
    }

    public interface CardCollectOnItemClickListener {
        void onItemClick(WorkflowProcessDefinition workflowProcessDefinition);
    }
}
