/*
 * Summarizes one sync run: when it happened, how many items succeeded out of the total, and the
 * per-item records. The two counters are stored values set by callers, not counted from the item
 * list.
 */
package com.telrenor.gisagri.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventoSync implements IDatabaseEntity {

    private long cdEventoSync;
    private Date dataSync;
    /**
     * itensSucesso and totalItens are never derived from eventoItemSyncList, so callers must keep
     * them consistent with its contents.
     */
    private int itensSucesso;
    private int totalItens;
    private List<EventoItemSync> eventoItemSyncList;

    /**
     * Unlike the full constructor, this one leaves eventoItemSyncList null, so it must be set
     * before items are added.
     */
    public EventoSync() {
    }

    public EventoSync(long cdEventoSync, Date dataSync, int itensSucesso, int totalItens) {
        this.cdEventoSync = cdEventoSync;
        this.dataSync = dataSync;
        this.itensSucesso = itensSucesso;
        this.totalItens = totalItens;
        this.eventoItemSyncList = new ArrayList<>();
    }

    public long getCdEventoSync() {
        return cdEventoSync;
    }

    public void setCdEventoSync(long cdEventoSync) {
        this.cdEventoSync = cdEventoSync;
    }

    public Date getDataSync() {
        return dataSync;
    }

    public void setDataSync(Date dataSync) {
        this.dataSync = dataSync;
    }

    public int getItensSucesso() {
        return itensSucesso;
    }

    public void setItensSucesso(int itensSucesso) {
        this.itensSucesso = itensSucesso;
    }

    public int getTotalItens() {
        return totalItens;
    }

    public void setTotalItens(int totalItens) {
        this.totalItens = totalItens;
    }

    /**
     * Returns the field itself, so adding to the returned list changes this object's items.
     */
    public List<EventoItemSync> getEventoItemSyncList() {
        return eventoItemSyncList;
    }

    public void setEventoItemSyncList(List<EventoItemSync> eventoItemSyncList) {
        this.eventoItemSyncList = eventoItemSyncList;
    }

}
