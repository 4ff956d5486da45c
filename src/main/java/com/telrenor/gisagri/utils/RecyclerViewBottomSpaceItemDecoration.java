package com.telrenor.gisagri.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Espaço extra abaixo do último item da lista, para que o último item possa rolar acima de um
 * botão flutuante (ex.: R.dimen.recycler_view_bottom_space).
 */
public class RecyclerViewBottomSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int bottomSpace;

    /**
     * @param bottomSpace espaço em pixels
     */
    public RecyclerViewBottomSpaceItemDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // state.getItemCount() considera os itens durante animações de inserção/remoção.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = bottomSpace;
        }
    }
}
