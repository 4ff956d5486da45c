/*
 * Adapter that reports zero items, so a RecyclerView using it shows no rows and never calls its
 * create or bind methods; it reuses LayersAdapter.LayerHolder as its holder type.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class InspecaoAdapter extends RecyclerView.Adapter<LayersAdapter.LayerHolder> {



    @Override
    public LayersAdapter.LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(LayersAdapter.LayerHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public class InspecaoItem {
        private String nome;
        private String descricao;

        public InspecaoItem(){

        }
    }

}
