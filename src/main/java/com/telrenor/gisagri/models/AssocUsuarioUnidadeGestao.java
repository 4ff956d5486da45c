/*
 * Links one user to one management unit as a record implementing IDatabaseEntity, holding its own
 * int identifier, the user's long code and the unit's int code behind getters and setters.
 */
package com.telrenor.gisagri.models;

/**
 * Entidade - Associacao do usuario para unidade de gestao.
 */
public class AssocUsuarioUnidadeGestao implements IDatabaseEntity {

    /**
     * Identificação da entidade.
     */
    private int cdUsuarioUnidadeGestao;

    /**
     * Identificação do usuario.
     */
    private long cdUsuario;

    /**
     * Identificação da unidade de gestão.
     */
    private int cdUnidadeGestao;

    /**
     * Construtor padrão.
     */
    public AssocUsuarioUnidadeGestao() {
    }

    /**
     * Leaves cdUsuarioUnidadeGestao at 0, for a link whose identifier has not been assigned yet.
     */
    public AssocUsuarioUnidadeGestao(long cdUsuario, int cdUnidadeGestao) {
        this.cdUsuario = cdUsuario;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    /**
     * Sets all three codes, for a link that already carries its identifier; the user code is a
     * long while the other two are int.
     */
    public AssocUsuarioUnidadeGestao(int cdUsuarioUnidadeGestao, long cdUsuario, int cdUnidadeGestao) {
        this.cdUsuarioUnidadeGestao = cdUsuarioUnidadeGestao;
        this.cdUsuario = cdUsuario;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public int getCdUsuarioUnidadeGestao() {
        return cdUsuarioUnidadeGestao;
    }

    public void setCdUsuarioUnidadeGestao(int cdUsuarioUnidadeGestao) {
        this.cdUsuarioUnidadeGestao = cdUsuarioUnidadeGestao;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public int getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(int cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }
}
