/*
 * Shows sync events as expandable cards. Each card gives the event's date and nests a second
 * RecyclerView that lists the event's items through CardEventHistoryItemAdapter. Every bind
 * collapses the nested list again, and the card's button switches it between hidden and shown with
 * an animated transition.
 */
package com.telrenor.gisagri.adapters.cardview;

import android.support.transition.TransitionManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.EventoSync;

import java.util.List;

public class CardEventHistoryAdapter extends RecyclerView.Adapter<CardEventHistoryAdapter.EventHistoryViewHolder> {
    private List<EventoSync> eventoSyncList;

    public CardEventHistoryAdapter(List<EventoSync> eventoSyncList) {
        this.eventoSyncList = eventoSyncList;
    }

    @Override
    public CardEventHistoryAdapter.EventHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parentView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_event_hist, parent, false);
        return new EventHistoryViewHolder(parentView);
    }

    @Override
    public void onBindViewHolder(final CardEventHistoryAdapter.EventHistoryViewHolder holder, int position) {
        EventoSync eventoSync = eventoSyncList.get(position);

        // Options list
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        // A new inner adapter is built on every bind, so a recycled holder never lists the items
        // of the event it showed before.
        holder.recyclerView.setAdapter(new CardEventHistoryItemAdapter(eventoSync.getEventoItemSyncList()));
        // Collapsing on each bind clears any expanded state a recycled holder carries over from
        // another row.
        holder.recyclerView.setVisibility(View.GONE);
        // The date text is the sync date's own toString output, with no locale formatting applied.
        holder.textView.setText(eventoSync.getDataSync().toString());

        // button expand
        holder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a delayed transition on the card before the visibility change lets the
                // framework animate the card's resize.
                TransitionManager.beginDelayedTransition(holder.cardView);
                // The toggle reads the current visibility, so repeated taps alternate between
                // shown and hidden.
                if (holder.recyclerView.getVisibility() == View.GONE) {
                    holder.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    holder.recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventoSyncList.size();
    }

    public class EventHistoryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textView;
        ImageButton imageButton;
        RecyclerView recyclerView;

        public EventHistoryViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.cv_event_hist);
            this.textView = (TextView) itemView.findViewById(R.id.tv_event_hist_date);
            this.imageButton = (ImageButton) itemView.findViewById(R.id.ib_event_hist_selector);
            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_evento_sync_hist);
        }
    }
}
