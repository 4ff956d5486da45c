package com.telrenor.gisagri.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tingimento de ícones e de toolbars com uma cor (ex.: ícones brancos sobre a toolbar colorida).
 */
public class ColorUtils {

    /**
     * Pinta o drawable com a cor, mantendo a transparência (o formato do ícone). O drawable é
     * mutado antes, então outros usos do mesmo recurso não mudam de cor. null é ignorado.
     */
    public static void colorizeDrawable(Drawable drawable, int color) {
        if (drawable == null) return;
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * colorizeDrawable de cada item; posições null (ex.: lados sem compound drawable) são
     * ignoradas.
     */
    public static void colorizeDrawables(Drawable[] drawables, int color) {
        if (drawables == null) return;
        for (Drawable drawable : drawables) {
            colorizeDrawable(drawable, color);
        }
    }

    /**
     * Pinta título, subtítulo, ícone de navegação, ícone de overflow, ícones dos itens de menu e
     * as views filhas da toolbar (textos, imagens e botões de ação).
     */
    public static void colorizeToolbar(Toolbar toolbar, int color) {
        if (toolbar == null) return;

        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        colorizeDrawable(toolbar.getNavigationIcon(), color);
        colorizeDrawable(toolbar.getOverflowIcon(), color);

        Menu menu = toolbar.getMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                colorizeDrawable(item.getIcon(), color);
            }
        }

        colorizeChildren(toolbar, color);
    }

    private static void colorizeChildren(ViewGroup parent, int color) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                colorizeDrawable(((ImageView) child).getDrawable(), color);
            } else if (child instanceof TextView) {
                // inclui os itens de menu mostrados como ação (ActionMenuItemView)
                ((TextView) child).setTextColor(color);
                colorizeDrawables(((TextView) child).getCompoundDrawables(), color);
            } else if (child instanceof ActionMenuView) {
                colorizeDrawable(((ActionMenuView) child).getOverflowIcon(), color);
                colorizeChildren((ViewGroup) child, color);
            } else if (child instanceof ViewGroup) {
                colorizeChildren((ViewGroup) child, color);
            }
        }
    }
}
