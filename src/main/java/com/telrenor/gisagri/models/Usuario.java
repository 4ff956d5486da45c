/*
 * Mutable user record holding a login, the numeric code cdUsuario, a name, a password and the
 * second code cdUnidadeGestao. It can be built empty, with the first four values, or with all
 * five.
 */
package com.telrenor.gisagri.models;

/**
 * Classe de usuário
 */
public class Usuario {
    private String login;
    private long cdUsuario;
    private String nome;
    private String senha;
    /**
     * Left at 0 by the no-argument and four-argument constructors, so 0 can mean the code was
     * never set.
     */
    private long cdUnidadeGestao;

    public Usuario() {
    }

    /**
     * The password argument is stored in the field senha and is read back by getSenha.
     */
    public Usuario(String login, long cdUsuario, String nome, String password) {
        this.login = login;
        this.cdUsuario = cdUsuario;
        this.nome = nome;
        this.senha = password;
    }

    public Usuario(String login, long cdUsuario, String nome, String password, long cdUnidadeGestao) {
        this.login = login;
        this.cdUsuario = cdUsuario;
        this.nome = nome;
        this.senha = password;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public long getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(long cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }
}
