/*
 * Holds a long code and a description for a Localidade, which toString shows together.
 */
package com.telrenor.gisagri.models;

/**
 * Localidade
 */
public class Localidade {

	private long cdLocalidade;
	private String dcrLocalidade;

	public long getCdLocalidade() {
		return this.cdLocalidade;
	}

	public void setCdLocalidade(final long cdLocalidade) {
		this.cdLocalidade = cdLocalidade;
	}

	public String getDcrLocalidade() {
		return this.dcrLocalidade;
	}

	public void setDcrLocalidade(final String dcrLocalidade) {
		this.dcrLocalidade = dcrLocalidade;
	}

	/**
	 * Joins code and description, so 12 and "Centro" give "12 - Centro"; an unset description
	 * prints as null.
	 */
	@Override
	public String toString() {
		return this.cdLocalidade + " - " + this.dcrLocalidade;
	}
}
