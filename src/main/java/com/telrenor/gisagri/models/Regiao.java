/*
 * Holds a long cdRegiao plus the idRegiao and dcrRegiao strings. The empty constructor leaves them
 * at 0 and null, and the full one sets all three.
 */
package com.telrenor.gisagri.models;

/**
 * Regiao
 */
public class Regiao {

	private long cdRegiao;
	private String idRegiao;
	private String dcrRegiao;

	public Regiao() {
	}

	public Regiao(final long cdRegiao, final String idRegiao, final String dcrRegiao) {
		this.cdRegiao = cdRegiao;
		this.idRegiao = idRegiao;
		this.dcrRegiao = dcrRegiao;
	}

	public long getCdRegiao() {
		return this.cdRegiao;
	}

	public void setCdRegiao(final long cdRegiao) {
		this.cdRegiao = cdRegiao;
	}

	public String getIdRegiao() {
		return this.idRegiao;
	}

	public void setIdRegiao(final String idRegiao) {
		this.idRegiao = idRegiao;
	}

	public String getDcrRegiao() {
		return this.dcrRegiao;
	}

	public void setDcrRegiao(final String dcrRegiao) {
		this.dcrRegiao = dcrRegiao;
	}

	/**
	 * Joins id and description, so "R1" and "Norte" give "R1 - Norte".
	 */
	@Override
	public String toString() {
		return this.idRegiao + " - " + this.dcrRegiao;
	}
}
