package com.telrenor.gisagri.fragments.tools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.telrenor.gisagri.R;

/**
 * Dialogo de camadas e legenda: a pagina 0 lista as camadas do mapa (LayersFragment) e a pagina 1
 * mostra a legenda da camada escolhida nela (LegendFragment), ou um aviso enquanto nenhuma foi
 * escolhida. As duas paginas ficam no pager layers_pages e leem a camada escolhida por
 * getActualLayer.
 */
public class LayerDialogFragment extends AppCompatDialogFragment {

    private static final String PARAM_TITLE = "PARAM_TITLE";
    private static final String PARAM_REMOVE_OUT_SCALE = "PARAM_REMOVE_OUT_SCALE";

    private Layer actualLayer;

    /**
     * @param title          titulo do dialogo
     * @param removeOutScale true deixa fora da lista as camadas que nao aparecem na escala atual
     */
    public static LayerDialogFragment newInstance(String title, boolean removeOutScale) {
        LayerDialogFragment fragment = new LayerDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putBoolean(PARAM_REMOVE_OUT_SCALE, removeOutScale);
        fragment.setArguments(args);
        return fragment;
    }

    public Layer getActualLayer() {
        return actualLayer;
    }

    public void setActualLayer(Layer actualLayer) {
        this.actualLayer = actualLayer;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // O titulo fica no proprio layout, acima das abas.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layer, container, false);

        TextView title = (TextView) view.findViewById(R.id.layer_dialog_title);
        String titleText = getArguments() != null ? getArguments().getString(PARAM_TITLE) : null;
        if (titleText != null) {
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.layers_pages);
        viewPager.setAdapter(new LayerPagerAdapter(getChildFragmentManager()));

        TabLayout tabs = (TabLayout) view.findViewById(R.id.layer_dialog_tabs);
        tabs.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * A pagina da legenda e criada de novo a cada notifyDataSetChanged (LayersFragment o chama ao
     * escolher uma camada), para mostrar a camada escolhida; a lista de camadas fica como esta.
     */
    private class LayerPagerAdapter extends FragmentStatePagerAdapter {

        LayerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                LayersFragment layersFragment = new LayersFragment();
                Bundle args = new Bundle();
                args.putBoolean(LayersFragment.REMOVE_OUT_SCALE,
                        getArguments() != null && getArguments().getBoolean(PARAM_REMOVE_OUT_SCALE, false));
                layersFragment.setArguments(args);
                return layersFragment;
            }
            if (actualLayer == null) {
                return new LayersFragment.LayersEmptyFragment();
            }
            return new LegendFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            return object instanceof LayersFragment ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.layers_title : R.string.legenda_tool);
        }
    }
}
