package com.telrenor.gisagri.components;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView que mostra uma view de lista vazia (setEmptyView) quando o adapter não tem itens
 * de conteúdo. setEmptyCount diz quantos itens fixos (ex.: as pastas raiz do gerenciador de
 * arquivos) não contam como conteúdo: com até essa quantidade a lista é tratada como vazia.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private int emptyCount = 0;

    // Reavalia a view vazia a cada mudança nos dados do adapter.
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    /**
     * Quantidade de itens que ainda conta como lista vazia (0 = só a lista sem nenhum item).
     */
    public void setEmptyCount(int emptyCount) {
        this.emptyCount = emptyCount;
        checkIfEmpty();
    }

    /**
     * A view vazia aparece quando o adapter tem no máximo emptyCount itens. A própria lista só é
     * escondida quando não há item nenhum, para que os itens fixos continuem visíveis.
     */
    private void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();

        emptyView.setVisibility(count <= emptyCount ? VISIBLE : GONE);
        setVisibility(count == 0 ? GONE : VISIBLE);
    }
}
