package com.telrenor.gisagri.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Uma ação do diálogo de dica: nome, ícone e o que fazer no clique. O listener pode ser trocado
 * depois (o diálogo o embrulha para se fechar após a ação).
 */
public class TipButtonAction {

    private String name;
    private Drawable icon;
    private View.OnClickListener onClickListener;

    public TipButtonAction(String name, Drawable icon, View.OnClickListener onClickListener) {
        this.name = name;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
