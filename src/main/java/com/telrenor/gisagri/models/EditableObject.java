/*
 * Wraps a geometry being edited together with an optional identifier, a project identifier, a
 * land-use code and a region code. Callers read and replace these through getters and setters, and
 * call destroy to drop the identifier and the geometry.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Geometry;

/**
 * FEATURE / SHAPE para edição de propriedades e geometrias
 */
public class EditableObject {

    /**
     * Boxed so it can be null: the geometry-only constructor and destroy both leave it null.
     */
    private Long ID;

    // Geometria do objeto editavel
    private Geometry geometry;

    private String idProjeto;

    private long cdUsoSolo;

    private long cdRegiao;

    public EditableObject(Geometry geometry) {
        this.geometry = geometry;
    }

    public EditableObject(Long ID, Geometry geometry) {
        this.ID = ID;
        this.geometry = geometry;
    }

    public long getCdUsoSolo() {
        return cdUsoSolo;
    }

    public void setCdUsoSolo(long cdUsoSolo) {
        this.cdUsoSolo = cdUsoSolo;
    }

    public String getIdProjeto() {
        return idProjeto;
    }

    public void setIdProjeto(String idProjeto) {
        this.idProjeto = idProjeto;
    }

    public long getCdRegiao() {
        return cdRegiao;
    }

    public void setCdRegiao(long cdRegiao) {
        this.cdRegiao = cdRegiao;
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Clears only ID and geometry; idProjeto, cdUsoSolo and cdRegiao keep their values.
     */
    public void destroy() {
        this.ID = null;
        this.geometry = null;
    }
}
