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
import com.telrenor.gisagri.adapters.listview.CuboFilterValuesAdapter;
import com.telrenor.gisagri.models.CuboFilter;
import com.telrenor.gisagri.models.CuboFilterValue;

/**
 * Uma página do CuboFilterActivity: mostra os valores do filtro de uma coluna do cubo como chips.
 * Tocar num chip liga ou desliga o valor. Os valores são os próprios objetos do filtro recebido,
 * então a edição é feita no lugar e getCurrentFiltro devolve esse mesmo filtro.
 */
public class CuboPagerFilterFragment extends Fragment {

    /**
     * Guardado também nos argumentos, para a página recriada (rotação) voltar com o filtro
     * editado; chame setFilter antes de a view ser criada.
     */
    private CuboFilter filtro;

    public CuboPagerFilterFragment() {}

    public static CuboPagerFilterFragment newInstance() {
        CuboPagerFilterFragment fragment = new CuboPagerFilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setFilter(CuboFilter filtro) {
        this.filtro = filtro;
        getArguments().putSerializable("FILTRO", filtro);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filtro = (CuboFilter) getArguments().getSerializable("FILTRO");
    }

    /**
     * O filtro com o estado enable de cada valor como o usuário deixou. Se a página nunca foi
     * mostrada, é o filtro como foi recebido.
     */
    public CuboFilter getCurrentFiltro() {
        return filtro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cubo_pager_filter, container, false);

        CuboFilterValue[] values = filtro != null ? filtro.getValues() : null;

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.cubo_pager_filter_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Sem listener o adapter inverte o enable do valor tocado e redesenha os chips.
        recyclerView.setAdapter(new CuboFilterValuesAdapter(values, null));

        TextView txtEmpty = (TextView) view.findViewById(R.id.cubo_pager_filter_empty);
        txtEmpty.setVisibility(values == null || values.length == 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
