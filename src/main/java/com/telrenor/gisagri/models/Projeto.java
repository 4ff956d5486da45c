/*
 * Holds the cdProjeto and cdRegiao codes plus the nomProjeto and idProjeto strings. The
 * no-argument constructor leaves the codes at 0 and the strings null, while the other constructor
 * sets all four at once.
 */
package com.telrenor.gisagri.models;

/**
 * Projeto
 */
public class Projeto {

	private long cdProjeto;
	private long cdRegiao;
	private String nomProjeto;
	private String idProjeto;

	public Projeto() {
	}

	public Projeto(final long cdProjeto, final long cdRegiao, final String nomProjeto, final String idProjeto) {
		this.cdProjeto = cdProjeto;
		this.cdRegiao = cdRegiao;
		this.nomProjeto = nomProjeto;
		this.idProjeto = idProjeto;
	}

	public long getCdProjeto() {
		return this.cdProjeto;
	}

	public void setCdProjeto(final long cdProjeto) {
		this.cdProjeto = cdProjeto;
	}

	public long getCdRegiao() {
		return this.cdRegiao;
	}

	public void setCdRegiao(final long cdRegiao) {
		this.cdRegiao = cdRegiao;
	}

	public String getNomProjeto() {
		return this.nomProjeto;
	}

	public void setNomProjeto(final String nomProjeto) {
		this.nomProjeto = nomProjeto;
	}

	public String getIdProjeto() {
		return this.idProjeto;
	}

	public void setIdProjeto(final String idProjeto) {
		this.idProjeto = idProjeto;
	}

	/**
	 * Shows the id before the name, so "P01" and "Soja" give "P01 - Soja".
	 */
	@Override
	public String toString() {
		return this.idProjeto + " - " + this.nomProjeto;
	}
}
