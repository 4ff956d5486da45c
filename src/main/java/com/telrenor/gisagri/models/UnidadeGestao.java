/*
 * Holds an int code and a description as an IDatabaseEntity. Unlike GrupoUnidadeGestao, it
 * overrides neither equals nor hashCode, so two objects with the same code are still unequal
 * unless they are the same instance.
 */
package com.telrenor.gisagri.models;

/**
 * Unidade de Gestão
 */
public class UnidadeGestao implements IDatabaseEntity {

	private int cdUnidadeGestao;
	private String dcrUnidadeGestao;

	public UnidadeGestao() {
	}

	public UnidadeGestao(final int cdUnidadeGestao, final String dcrUnidadeGestao) {
		this.cdUnidadeGestao = cdUnidadeGestao;
		this.dcrUnidadeGestao = dcrUnidadeGestao;
	}

	public int getCdUnidadeGestao() {
		return this.cdUnidadeGestao;
	}

	public void setCdUnidadeGestao(final int cdUnidadeGestao) {
		this.cdUnidadeGestao = cdUnidadeGestao;
	}

	public String getDcrUnidadeGestao() {
		return this.dcrUnidadeGestao;
	}

	public void setDcrUnidadeGestao(final String dcrUnidadeGestao) {
		this.dcrUnidadeGestao = dcrUnidadeGestao;
	}
}
