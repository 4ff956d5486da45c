package com.telrenor.gisagri.fragments.main.menus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.WorkflowDetailsActivity;
import com.telrenor.gisagri.adapters.listview.WorkflowEdicaoAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.utils.GISagriApplication;

/**
 * Lista as edicoes de workflow do usuario logado (GIS_WORKFLOW_EDICAO com os itens ativos de
 * GIS_WORKFLOW_ITEM_EDICAO e o nome da definicao de processo) com o seu status; a caixa de cada
 * edicao aberta/fechada troca o status. O FAB da GISagriMobileActivity envia as fechadas ou
 * atualiza as pendentes e depois chama refresh. Tocar em uma edicao abre o seu detalhe.
 */
public class MenuWorkflowEdicao extends Fragment {

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // O adapter nao trata o toque na linha; cada cartao de edicao recebe o clique ao entrar
        // na lista.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (mRecyclerView.getChildViewHolder(view) instanceof WorkflowEdicaoAdapter.WorkflowEdicaoViewHolder) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = mRecyclerView.getChildAdapterPosition(v);
                            if (position != RecyclerView.NO_POSITION) {
                                openDetails(((WorkflowEdicaoAdapter) mRecyclerView.getAdapter()).getItemByPosition(position).getCodigo());
                            }
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        refresh();
    }

    /**
     * Recarrega as edicoes e os seus status (chamado tambem ao fim do envio ou da atualizacao).
     */
    public void refresh() {
        if (mRecyclerView == null) {
            return;
        }
        mRecyclerView.setAdapter(new WorkflowEdicaoAdapter(getActivity(),
                Database.TABLE_WORKFLOW_EDICAO.getWorkflowViewObjectList(GISagriApplication.getLoggedUser().getCdUsuario())));
    }

    private void openDetails(long cdWorkflowEdicao) {
        Intent intent = new Intent(getActivity(), WorkflowDetailsActivity.class);
        intent.putExtra("CD_WORKFLOW_EDICAO", cdWorkflowEdicao);
        startActivity(intent);
    }
}
