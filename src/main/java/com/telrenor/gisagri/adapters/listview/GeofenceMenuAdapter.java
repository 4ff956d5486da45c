/*
 * Shows geofences as a checkbox list headed by a synthetic "all" entry whose code is -1, and
 * writes each checkbox change straight into the matching Geofence's visibility. The constructor
 * builds the row list. onBindViewHolder records each bound holder so that toggling the "all" row
 * can push its state to the other checkboxes, while toggling any other row calls checkAllChecked
 * to re-derive the header. The changeChilds flag, shared by the listeners and checkAllChecked,
 * stops the header's programmatic update from cascading back to the children.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Geofence;

import java.util.ArrayList;
import java.util.List;

public class GeofenceMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder bound to the -1 row; checkAllChecked dereferences it, so the header must have been
     * bound before any child listener runs.
     */
    private GeofenceMenuViewHolder allFencesHolder;
    /**
     * Holders of the non-header rows, appended on every bind; the header's listener walks them to
     * copy its state onto each child checkbox.
     */
    private List<GeofenceMenuViewHolder> itensHolder;
    private List<Geofence> geofences;
    /**
     * False only while checkAllChecked sets the header checkbox, so that change is not fanned out
     * to every geofence.
     */
    private boolean changeChilds = true;

    public GeofenceMenuAdapter(Context context, List<Geofence> geofences) {

        Geofence all = new Geofence();
        all.setCdGeofence(-1);
        all.setName(context.getResources().getString(R.string.geofence_all));
        // The header starts checked only if every geofence is visible; e.g. A visible and B hidden
        // gives an unchecked header, and an empty input gives a checked one.
        boolean allChecked = true;
        for (Geofence g : geofences) {
            if (!g.isVisible()) {
                allChecked = false;
                break;
            }
        }
        all.setVisible(allChecked);

        // A new list lets the header sit at position 0 without changing the caller's list, so
        // getItemCount is the input size plus one.
        this.geofences = new ArrayList<>();
        this.geofences.add(all);
        this.geofences.addAll(geofences);

        itensHolder = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_geofence_menu, parent, false);
        GeofenceMenuViewHolder header = new GeofenceMenuViewHolder(view);
        return header;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Geofence geofence = geofences.get(position);

        final GeofenceMenuViewHolder itemController = (GeofenceMenuViewHolder) holder;

        itemController.checkGeofence.setText(geofence.getName());
        itemController.checkGeofence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (changeChilds) {
                    geofence.setVisible(isChecked);

                    // Header row: the loop also sets the header's own entry, and each child's
                    // setChecked fires that child's listener, which then calls checkAllChecked.
                    if (geofence.getCdGeofence() == -1) {
                        for (Geofence g : geofences) {
                            g.setVisible(isChecked);
                        }
                        for (GeofenceMenuViewHolder v : itensHolder) {
                            v.checkGeofence.setChecked(isChecked);
                        }
                    } else {
                        checkAllChecked();
                    }
                }
            }
        });

        // The listener is already attached, so if a recycled checkbox held a different state this
        // call fires it, writing the same visibility back; for the header it also re-applies that
        // state to every geofence.
        itemController.checkGeofence.setChecked(geofence.isVisible());

        if (geofence.getCdGeofence() == -1) {
            allFencesHolder = itemController;
        } else {
            itensHolder.add(itemController);
        }
    }

    private void checkAllChecked() {
        boolean allChecked = true;
        for (Geofence g : geofences) {
            // The header (code -1) is skipped so its own state does not feed into the result.
            if (!g.isVisible() && g.getCdGeofence() > -1) {
                allChecked = false;
                break;
            }
        }

        changeChilds = false;
        allFencesHolder.checkGeofence.setChecked(allChecked);
        changeChilds = true;
    }

    @Override
    public int getItemCount() {
        return geofences != null ? geofences.size() : 0;
    }

    public List<Geofence> getItems() {
        return geofences;
    }

    private static class GeofenceMenuViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkGeofence;

        public GeofenceMenuViewHolder(View itemView) {
            super(itemView);
            checkGeofence = itemView.findViewById(R.id.geofence_menu_check);
        }
    }
}
