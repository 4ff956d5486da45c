/*
 * Describes a report cube by report code, view code, description and physical name, and exposes it
 * to the sync code as a SynchronizableItem whose name is the report description.
 */
package com.telrenor.gisagri.models;

import com.telrenor.gisagri.models.SyncCenter.SynchronizableItem;

import org.json.JSONObject;

public class Cubo implements SynchronizableItem {
    private long cdRelatorio;
    private long cdVisao;
    private String dcrRelatorio;
    private String dcrNomeFisico;


    /**
     * The int arguments widen into the long fields.
     */
    public Cubo(int cdRelatorio, int cdVisao, String dcrRelatorio, String dcrNomeFisico) {
        this.cdRelatorio = cdRelatorio;
        this.cdVisao = cdVisao;
        this.dcrRelatorio = dcrRelatorio;
        this.dcrNomeFisico = dcrNomeFisico;
    }

    public long getCdRelatorio() {
        return cdRelatorio;
    }

    public void setCdRelatorio(long cdRelatorio) {
        this.cdRelatorio = cdRelatorio;
    }

    public long getCdVisao() {
        return cdVisao;
    }

    public void setCdVisao(long cdVisao) {
        this.cdVisao = cdVisao;
    }

    public String getDcrRelatorio() {
        return dcrRelatorio;
    }

    public void setDcrRelatorio(String dcrRelatorio) {
        this.dcrRelatorio = dcrRelatorio;
    }

    public String getDcrNomeFisico() {
        return dcrNomeFisico;
    }

    public void setDcrNomeFisico(String dcrNomeFisico) {
        this.dcrNomeFisico = dcrNomeFisico;
    }

    @Override
    public String getName() {
        return dcrRelatorio;
    }

    /**
     * Returns null, so sync code that calls getType or getPath on a cube receives null for both.
     */
    @Override
    public Type getType() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    /**
     * The JSON passed in is ignored; a cube's fields change only through its constructor and
     * setters.
     */
    @Override
    public void update(JSONObject jsonObject) {

    }
}
