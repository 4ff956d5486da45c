package com.telrenor.gisagri.fragments.main.menus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.EditaveisAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.DialogUtils;

import java.util.List;

/**
 * Lista os grupos editaveis (GIS_GRP_EDIT_RUNTIME) cujo .geodatabase ja foi baixado, com as
 * camadas de cada um (GIS_FTR_EDIT_RUNTIME). O FAB da GISagriMobileActivity baixa e sincroniza os
 * geodatabases e depois chama refreshListView. Tocar em um grupo abre um mapa baixado no modo de
 * edicao desse grupo.
 */
public class MenuEditaveis extends Fragment {

    private EditaveisAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new EditaveisAdapter(getActivity(), null, new EditaveisAdapter.OnEditaviesItemClickListener() {
            @Override
            public void onItemClick(GrupoEdicao item) {
                openInEditMode(item);
            }
        });
        adapter.refreshList();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Recarrega os grupos do usuario logado (chamado ao fim da sincronizacao dos editaveis).
     */
    public void refreshListView() {
        if (adapter != null) {
            adapter.refreshList();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * O geodatabase editavel cobre a extensao dos mapas baixados, entao o grupo abre sobre um
     * deles: direto quando ha um so, ou o escolhido na lista.
     */
    private void openInEditMode(final GrupoEdicao grupo) {
        final List<GISagriMap> maps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);
        if (maps.isEmpty()) {
            DialogUtils.showAlertDialog(getContext(), grupo.getNmGrpEdit(), getString(R.string.menus_editaveis_sem_mapa));
        } else if (maps.size() == 1) {
            openMap(maps.get(0), grupo);
        } else {
            String[] names = new String[maps.size()];
            for (int i = 0; i < maps.size(); i++) {
                names[i] = maps.get(i).getName();
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.menus_editaveis_escolher_mapa))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMap(maps.get(which), grupo);
                        }
                    })
                    .setNegativeButton(getString(R.string.label_cancel), null)
                    .show();
        }
    }

    private void openMap(GISagriMap map, GrupoEdicao grupo) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        Bundle b = new Bundle();
        b.putSerializable(MapActivity.PARAM_MAP, map);
        b.putLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE, grupo.getCdGrpEdit());
        intent.putExtras(b);
        startActivity(intent);
    }
}
