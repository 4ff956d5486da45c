package com.telrenor.gisagri.fragments.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.LegendAdapter;
import com.telrenor.gisagri.fragments.tools.EditTool;

/**
 * Uma página do EditFeaturesDialogFragment: a legenda (um item por modelo de feição) da camada
 * editável da página. Tocar num item passa a camada e o modelo ao listener do EditTool, que começa
 * a inserção de uma nova feição.
 */
public class FeatureEditPagerFragment extends Fragment {

    /**
     * Guardados só nos campos, como no EditFeaturesDialogFragment: chame
     * setInitialFeatureEditPager antes de a view ser criada.
     */
    private EditTool.EditFeature editFeature;
    private LegendAdapter.OnLegendItemClickListener legendItemClick;

    public FeatureEditPagerFragment() {}

    public void setInitialFeatureEditPager(EditTool.EditFeature editFeature, LegendAdapter.OnLegendItemClickListener legendItemClick) {
        this.editFeature = editFeature;
        this.legendItemClick = legendItemClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature_edit_pager, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.feature_edit_pager_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        int itemCount = 0;
        if (editFeature != null && editFeature.getFeatureLayer() != null) {
            // Os modelos vêm da tabela do geodatabase da camada (ver LegendAdapter).
            LegendAdapter legendAdapter = new LegendAdapter(editFeature.getFeatureLayer(), legendItemClick);
            recyclerView.setAdapter(legendAdapter);
            itemCount = legendAdapter.getItemCount();
        }

        TextView txtEmpty = (TextView) view.findViewById(R.id.feature_edit_pager_empty);
        txtEmpty.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
