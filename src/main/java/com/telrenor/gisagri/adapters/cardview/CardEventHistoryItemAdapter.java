/*
 * Supplies the rows of the nested list inside a sync event card, inflating one row from the item
 * layout for each EventoItemSync in the list it is given.
 */
package com.telrenor.gisagri.adapters.cardview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.EventoItemSync;

import java.util.List;

public class CardEventHistoryItemAdapter extends RecyclerView.Adapter<CardEventHistoryItemAdapter.EventHistoryItemViewHolder> {
    private List<EventoItemSync> eventoItemSyncList;

    /**
     * Holds the event's item list by reference, as passed in by CardEventHistoryAdapter.
     */
    public CardEventHistoryItemAdapter(List<EventoItemSync> eventoItemSyncList) {
        this.eventoItemSyncList = eventoItemSyncList;
    }

    @Override
    public EventHistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View childView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_item_event_hist, parent, false);
        return new CardEventHistoryItemAdapter.EventHistoryItemViewHolder(childView);
    }

    @Override
    public void onBindViewHolder(EventHistoryItemViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The row count equals the size of that event's item list.
        return eventoItemSyncList.size();
    }

    public class EventHistoryItemViewHolder extends RecyclerView.ViewHolder {
        public EventHistoryItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
