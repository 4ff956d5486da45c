/*
 * Shows Evento objects as cards, each with the drawing name, the description and, when attachments
 * exist, the first attachment's image as its icon. A null or empty list is shown as one
 * placeholder row, chosen through getItemCount and getItemViewType. remove keeps RecyclerView's
 * row count in step when the last event goes and the placeholder takes its place. The click
 * listener is optional.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ImageUtils;

import java.util.List;

public class EventoAdapter extends RecyclerView.Adapter {
    private static final int EMPTY_VIEW = 10;

    private final Context context;
    private final List<Evento> eventos;
    private final OnItemClickListener listener;

    public EventoAdapter(Context context, OnItemClickListener listener, List<Evento> eventos) {
        this.context = context;
        this.listener = listener;
        this.eventos = eventos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType decides between the placeholder and a card holder.
        return viewType == EMPTY_VIEW ? new EventoEmptyViewHolder(parent) : new EventoViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EventoViewHolder) {
            EventoViewHolder viewHolder = (EventoViewHolder) holder;

            final Evento item = this.eventos.get(position);

            viewHolder.eventoName.setText(item.getNomeDesenho());
            viewHolder.eventoDescription.setText(item.getDcrEvento());

            // A failure to load the image is passed to ExceptionManager. It does not stop the
            // bind, so the text and the click handler are still set.
            try {
                if (this.eventos.get(position).getAnexo() != null && this.eventos.get(position).getAnexo().size() > 0) {
                    // Only the first attachment's file path is used, loaded into the icon at 200
                    // by 200.
                    ImageUtils.setImageViewFromPath(viewHolder.eventoIcon, this.eventos.get(position).getAnexo().get(0).getCaminhoArquivo(), 200, 200);
                }
            } catch (Exception ex) {
                ExceptionManager.manageException(getClass().getName(), "onBindViewHolder", ex);
            }

            // With a null listener, cards get no click handler.
            if (listener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 4 events give 4 rows and an empty list gives 1 placeholder row.
        return (this.eventos != null && this.eventos.size() > 0) ? this.eventos.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (this.eventos == null || this.eventos.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
    }

    /**
     * The position must be a valid index into the list. That row's removal is notified, and the
     * placeholder's insertion when the list is left empty.
     */
    public void remove(int position) {
        Evento item = this.eventos.get(position);
        if (this.eventos.contains(item)) {
            this.eventos.remove(position);
            notifyItemRemoved(position);
            // After the last removal, getItemCount goes from 0 real rows back to 1 placeholder.
            // This insert notice matches what RecyclerView expects to the new count.
            if (this.eventos.isEmpty()) notifyItemInserted(0);
        }
    }
    /**
     * Returns null only for a null list. For an empty list, get throws, so position must be valid.
     */
    public Evento getItemByPosition(int position){
        return  this.eventos == null ? null : this.eventos.get(position);
    }

    public class EventoEmptyViewHolder extends RecyclerView.ViewHolder {

        public EventoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    /**
     * Inflates the card layout itself from the parent and caches its three views.
     */
    static class EventoViewHolder extends RecyclerView.ViewHolder {

        TextView eventoName;
        TextView eventoDescription;
        ImageView eventoIcon;

        public EventoViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_eventos, parent, false));
            eventoName = itemView.findViewById(R.id.evento_title);
            eventoDescription = itemView.findViewById(R.id.evento_description);
            eventoIcon = itemView.findViewById(R.id.evento_icon);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Evento item);
    }
}
