/*
 * Holds a long cdUnidadeMedida and a dcrUnidadeMedida string, set together by the full constructor
 * or one at a time by the setters.
 */
package com.telrenor.gisagri.models;

/**
* Unidade de medida
*/
public class UnidadeMedida {

	private long cdUnidadeMedida;
	private String dcrUnidadeMedida;

	public UnidadeMedida() {
	}

	public UnidadeMedida(final long cdUnidadeMedida, final String dcrUnidadeMedida) {
		this.cdUnidadeMedida = cdUnidadeMedida;
		this.dcrUnidadeMedida = dcrUnidadeMedida;
	}

	public long getCdUnidadeMedida() {
		return this.cdUnidadeMedida;
	}

	public void setCdUnidadeMedida(final long cdUnidadeMedida) {
		this.cdUnidadeMedida = cdUnidadeMedida;
	}

	public String getDcrUnidadeMedida() {
		return this.dcrUnidadeMedida;
	}

	public void setDcrUnidadeMedida(final String dcrUnidadeMedida) {
		this.dcrUnidadeMedida = dcrUnidadeMedida;
	}

	/**
	 * Shows only the description, so an object built with the empty constructor returns null here.
	 */
	@Override
	public String toString() {
		return this.dcrUnidadeMedida;
	}
}
