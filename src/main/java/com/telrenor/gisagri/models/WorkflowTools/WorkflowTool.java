/*
 * One tool of the workflow panel as plain data: id, label, icon, enabled flag and click action,
 * all held by reference and replaceable through setters.
 */
package com.telrenor.gisagri.models.WorkflowTools;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Uma ferramenta do painel de workflow: id (SEARCH, EDIT_VTX, ...), nome, ícone e a ação do clique.
 * Começa habilitada; uma ferramenta desabilitada é mostrada sem clique.
 */
public class WorkflowTool {
    private String id;
    private String name;
    private Drawable icon;
    private boolean enable = true;
    /**
     * Null until setOnClickListener is called; the constructor leaves it unset, so a new tool has
     * no click action.
     */
    private View.OnClickListener onClickListener;

    public WorkflowTool(String id, String name, Drawable icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Only flips the flag; the listener stays set, so enabling the tool again brings back the same
     * click action.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
