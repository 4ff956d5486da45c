package com.telrenor.gisagri.models;

import com.telrenor.gisagri.utils.PreferenceManager;

/**
 * Item da lista de busca de clientes (grupos de unidade de gestão). offlineAvailable é lido das
 * empresas off-line do usuário logado na criação do item.
 */
public class GrupoUnidadeGestaoSearchableItem {
    private int id;
    private String description;
    private boolean selected;
    private boolean offlineAvailable;

    public GrupoUnidadeGestaoSearchableItem(int id, String description, boolean selected) {
        this.id = id;
        this.description = description;
        this.selected = selected;
        this.offlineAvailable = PreferenceManager.getInstance().getOfflineCompanies().contains(id);
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Texto mostrado na lista: o nome do cliente.
     */
    public String getText() {
        return description;
    }

    /**
     * true para o cliente em uso.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * true quando os dados do cliente estão guardados para uso off-line.
     */
    public boolean isOfflineAvailable() {
        return offlineAvailable;
    }

    /**
     * O filtro da busca compara com este texto.
     */
    @Override
    public String toString() {
        return description == null ? "" : description;
    }
}
