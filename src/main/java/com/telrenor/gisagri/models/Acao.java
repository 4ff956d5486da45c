/*
 * Holds one logged action record: who acted, the action type, the affected entity's key as text,
 * and when it happened, exposed through plain getters and setters with no validation.
 */
package com.telrenor.gisagri.models;

import java.util.Date;

/**
 * "Log" do sistema/permissao
 */
public class Acao {

    /**
     * Identificador da entidade.
     */
    public long cdAcao;

    /**
     * Identificador do tipo de ação.
     */
    public long cdTipoAcao;

    /**
     * Identificador do usuário que efetuou a ação.
     */
    public long cdUsuario;

    /**
     * Identificador da entidade afetada.
     */
    public String cdChaveTabela;

    /**
     * Data em que a ação ocorreu.
     */
    public Date dataRegistro;

    /**
     * Creates an empty record; numeric codes start at 0 and the key and date start at null.
     */
    public Acao() {
    }

    /**
     * Leaves cdAcao at its default 0, so a record built here has no own identifier until setCdAcao
     * assigns one.
     */
    public Acao(long cdTipoAcao, long cdUsuario, String cdChaveTabela, Date dataRegistro) {
        this.cdTipoAcao = cdTipoAcao;
        this.cdUsuario = cdUsuario;
        this.cdChaveTabela = cdChaveTabela;
        this.dataRegistro = dataRegistro;
    }

    public long getCdAcao() {
        return cdAcao;
    }

    public void setCdAcao(long cdAcao) {
        this.cdAcao = cdAcao;
    }

    public long getCdTipoAcao() {
        return cdTipoAcao;
    }

    public void setCdTipoAcao(long cdTipoAcao) {
        this.cdTipoAcao = cdTipoAcao;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getCdChaveTabela() {
        return cdChaveTabela;
    }

    public void setCdChaveTabela(String cdChaveTabela) {
        this.cdChaveTabela = cdChaveTabela;
    }

    public Date getDataRegistro() {
        return dataRegistro;
    }

    public void setDataRegistro(Date dataRegistro) {
        this.dataRegistro = dataRegistro;
    }
}
