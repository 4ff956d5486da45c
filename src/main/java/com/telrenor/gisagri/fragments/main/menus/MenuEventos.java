package com.telrenor.gisagri.fragments.main.menus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.EventHistoryActivity;
import com.telrenor.gisagri.OfflineEventoActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.EventoAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.sync.EventoSync;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;

/**
 * Lista as ocorrencias registradas no mapa pelo usuario logado (CFG_EVENTO com GIS_GEOMETRIA e
 * ANEXO_EVENTO; com central de sincronizacao, so as ainda nao enviadas). O envio e o FAB da
 * GISagriMobileActivity, que ao terminar chama refreshEventosPosSync. Uma ocorrencia abre o seu
 * detalhe, o menu "Historico" abre o historico de envios e o menu "Atualizar" (sem central) confere
 * no servidor as ja recebidas.
 */
public class MenuEventos extends Fragment {

    private static final int MENU_HISTORICO = Menu.FIRST;
    private static final int MENU_ATUALIZAR = Menu.FIRST + 1;

    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshEventosPosSync();
    }

    /**
     * Recarrega as ocorrencias (chamado tambem ao fim do envio).
     */
    public void refreshEventosPosSync() {
        if (mRecyclerView == null) {
            return;
        }
        mRecyclerView.setAdapter(new EventoAdapter(getActivity(), new EventoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Evento item) {
                Intent intent = new Intent(getActivity(), OfflineEventoActivity.class);
                intent.putExtra(OfflineEventoActivity.PARAM_EVENTO, item.getGuid());
                startActivity(intent);
            }
        }, Database.TABLE_CFG_EVENTO.getAllEvento()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Como em FileExplore, o menu da tela passa a ter so o item deste fragment.
        menu.clear();
        menu.add(Menu.NONE, MENU_HISTORICO, Menu.NONE, R.string.menu_event_history)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Sem central de sincronizacao, "Atualizar" tira da lista as ocorrencias que o servidor ja tem.
        if (!PreferenceManager.hasSyncCenter()) {
            menu.add(Menu.NONE, MENU_ATUALIZAR, Menu.NONE, R.string.atualizar);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HISTORICO) {
            startActivity(new Intent(getActivity(), EventHistoryActivity.class));
            return true;
        }
        if (item.getItemId() == MENU_ATUALIZAR) {
            EventoSync.checkEventosSyncronized(getActivity(), Database.TABLE_CFG_EVENTO.getAllEvento(), new ParameterRunnable() {
                @Override
                public void run() {
                    refreshEventosPosSync();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
