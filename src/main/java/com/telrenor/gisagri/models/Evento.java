/*
 * Holds one recorded event. Scalar codes for type, unit, user, region and project sit beside the
 * related objects, and nothing keeps a code and its object in step because each has its own
 * setter. The display text for the measurement date is built lazily by getDateString and cached in
 * dateString. toString reports the attachment list only by its size.
 */
package com.telrenor.gisagri.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Evento {

    private long cdEvento;
    private long cdTipoEvento;
    private String dcrEvento;
    private Date dataMedicao;
    private double quantidade;
    private long cdUnidadeMedida;
    private String cdMapa;
    private String nomeDesenho;
    private long cdUsuario;
    private long cdRegiao;
    private long cdProjeto;
    private String guid;
    private String tipoGeometria;
    /**
     * Cache for the formatted measurement date, filled on the first getDateString call once
     * dataMedicao is set; setDataMedicao does not clear it, so a later date change keeps the old
     * text until setDateString(null) is called.
     */
    private String dateString;
    private String dcrUsuario;

    /**
     * Neither constructor sets these related objects, so they stay null until their setters run.
     */
    private Projeto projeto;
    private Regiao regiao;
    private UnidadeMedida unidadeMedida;
    private TipoEvento tipoEvento;

    /**
     * Both lists start null; no constructor creates them, so callers must null-check or set them
     * before iterating.
     */
    private List<Geometria> geometria;
    private List<Anexo> anexo;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Leaves numeric codes at 0, quantidade at 0.0 and every reference field null.
     */
    public Evento () {
    }

    /**
     * Fills the thirteen stored values but not dcrUsuario, dateString, the related objects or the
     * lists.
     */
    public Evento(long cdEvento, long cdTipoEvento, String dcrEvento, Date dataMedicao, double quantidade, long cdUnidadeMedida, String cdMapa, String nomeDesenho, long cdUsuario, long cdRegiao, long cdProjeto, String guid, String tipoGeometria) {
        this.cdEvento = cdEvento;
        this.cdTipoEvento = cdTipoEvento;
        this.dcrEvento = dcrEvento;
        this.dataMedicao = dataMedicao;
        this.quantidade = quantidade;
        this.cdUnidadeMedida = cdUnidadeMedida;
        this.cdMapa = cdMapa;
        this.nomeDesenho = nomeDesenho;
        this.cdUsuario = cdUsuario;
        this.cdRegiao = cdRegiao;
        this.cdProjeto = cdProjeto;
        this.guid = guid;
        this.tipoGeometria = tipoGeometria;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public long getCdTipoEvento() {
        return cdTipoEvento;
    }

    public void setCdTipoEvento(long cdTipoEvento) {
        this.cdTipoEvento = cdTipoEvento;
    }

    public String getDcrEvento() {
        return dcrEvento;
    }

    public void setDcrEvento(String dcrEvento) {
        this.dcrEvento = dcrEvento;
    }

    public Date getDataMedicao() {
        return dataMedicao;
    }

    /**
     * Replacing the date leaves any cached dateString in place.
     */
    public void setDataMedicao(Date dataMedicao) {
        this.dataMedicao = dataMedicao;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public long getCdUnidadeMedida() {
        return cdUnidadeMedida;
    }

    public void setCdUnidadeMedida(long cdUnidadeMedida) {
        this.cdUnidadeMedida = cdUnidadeMedida;
    }

    public String getCdMapa() {
        return cdMapa;
    }

    public void setCdMapa(String cdMapa) {
        this.cdMapa = cdMapa;
    }

    public String getNomeDesenho() {
        return nomeDesenho;
    }

    public void setNomeDesenho(String nomeDesenho) {
        this.nomeDesenho = nomeDesenho;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public long getCdRegiao() {
        return cdRegiao;
    }

    public void setCdRegiao(long cdRegiao) {
        this.cdRegiao = cdRegiao;
    }

    public long getCdProjeto() {
        return cdProjeto;
    }

    public void setCdProjeto(long cdProjeto) {
        this.cdProjeto = cdProjeto;
    }

    public Projeto getProjeto() {
        return projeto;
    }

    public void setProjeto(Projeto projeto) {
        this.projeto = projeto;
    }

    public Regiao getRegiao() {
        return regiao;
    }

    public void setRegiao(Regiao regiao) {
        this.regiao = regiao;
    }

    public UnidadeMedida getUnidadeMedida() {
        return unidadeMedida;
    }

    public void setUnidadeMedida(UnidadeMedida unidadeMedida) {
        this.unidadeMedida = unidadeMedida;
    }

    public TipoEvento getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(TipoEvento tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public List<Geometria> getGeometria() {
        return geometria;
    }

    public void setGeometria(List<Geometria> geometria) {
        this.geometria = geometria;
    }

    public List<Anexo> getAnexo() {
        return anexo;
    }

    public void setAnexo(List<Anexo> anexo) {
        this.anexo = anexo;
    }

    public String getTipoGeometria() {
        return tipoGeometria;
    }

    public void setTipoGeometria(String tipoGeometria) {
        this.tipoGeometria = tipoGeometria;
    }

    /**
     * Formats only when no text is cached and a date exists, using the pattern two-digit day and
     * month, four-digit year, a spaced hyphen, then 24-hour hour and minute, in the pt-BR locale;
     * a new formatter is built on each such call, so no formatter state is shared between calls.
     */
    public String getDateString() {
        if (dateString == null && dataMedicao != null) {
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm", new Locale("pt", "BR"));
            dateString = formatter.format(dataMedicao);
        }

        // With no cached text and no date the result is an empty string, never null.
        return dateString == null ? "" : dateString;
    }

    /**
     * Overrides the derived text; passing null lets the next getDateString call rebuild it from
     * dataMedicao.
     */
    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getDcrUsuario() {
        return dcrUsuario;
    }

    public void setDcrUsuario(String dcrUsuario) {
        this.dcrUsuario = dcrUsuario;
    }

    /**
     * The full geometria list is printed, but anexo only as its size, or blank when null;
     * dateString and dcrUsuario are left out.
     */
    @Override
    public String toString() {
        return "Evento{" +
                "cdEvento=" + cdEvento +
                ", cdTipoEvento=" + cdTipoEvento +
                ", dcrEvento='" + dcrEvento + '\'' +
                ", dataMedicao=" + dataMedicao +
                ", quantidade=" + quantidade +
                ", cdUnidadeMedida=" + cdUnidadeMedida +
                ", cdMapa='" + cdMapa + '\'' +
                ", nomeDesenho='" + nomeDesenho + '\'' +
                ", cdUsuario=" + cdUsuario +
                ", cdRegiao=" + cdRegiao +
                ", cdProjeto=" + cdProjeto +
                ", guid='" + guid + '\'' +
                ", tipoGeometria='" + tipoGeometria + '\'' +
                ", projeto=" + projeto +
                ", regiao=" + regiao +
                ", unidadeMedida=" + unidadeMedida +
                ", tipoEvento=" + tipoEvento +
                ", geometria=" + geometria +
                ", anexo=" + (anexo == null ? "" : anexo.size()) +
                '}';
    }
}
