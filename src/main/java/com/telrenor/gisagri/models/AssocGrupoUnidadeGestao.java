/*
 * Links one group to one management unit as a record implementing IDatabaseEntity, with its own
 * identifier plus the two linked identifiers; the group code is a long while both other codes are
 * int.
 */
package com.telrenor.gisagri.models;

/**
 * Associacao de unidade de gestao do grupo.
 */
public class AssocGrupoUnidadeGestao implements IDatabaseEntity {

    /**
     * Identificador da entidade.
     */
    private int cdGrupoUnidadeGestao;

    /**
     * Identificador do grupo.
     */
    private long cdGrupo;

    /**
     * Identificador da unidade de gestão.
     */
    private int cdUnidadeGestao;

    /**
     * Construtor padrão.
     */
    public AssocGrupoUnidadeGestao() {
    }

    /**
     * Leaves cdGrupoUnidadeGestao at 0, for a link whose identifier is not yet assigned.
     */
    public AssocGrupoUnidadeGestao(long cdGrupo, int cdUnidadeGestao) {
        this.cdGrupo = cdGrupo;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    /**
     * Sets all three codes, for a link that already has its identifier.
     */
    public AssocGrupoUnidadeGestao(int cdGrupoUnidadeGestao, long cdGrupo, int cdUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
        this.cdGrupo = cdGrupo;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public int getCdGrupoUnidadeGestao() {
        return cdGrupoUnidadeGestao;
    }

    /**
     * The parameter name differs from the field, but it writes cdGrupoUnidadeGestao.
     */
    public void setCdGrupoUnidadeGestao(int cdAssocGrupoUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdAssocGrupoUnidadeGestao;
    }

    public long getCdGrupo() {
        return cdGrupo;
    }

    public void setCdGrupo(long cdGrupo) {
        this.cdGrupo = cdGrupo;
    }

    public int getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(int cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }
}
