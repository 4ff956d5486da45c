/*
 * Holds a long cdTipoEvento and the dcrTipoEvento and dcrTipoGeometria strings. The empty
 * constructor leaves them at 0 and null, and the full one sets all three.
 */
package com.telrenor.gisagri.models;

/**
 * Tipo de evento
 */
public class TipoEvento {

	private long cdTipoEvento;
	private String dcrTipoEvento;
	private String dcrTipoGeometria;

	public TipoEvento() {
	}

	public TipoEvento(final long cdTipoEvento, final String dcrTipoEvento, final String dcrTipoGeometria) {
		this.cdTipoEvento = cdTipoEvento;
		this.dcrTipoEvento = dcrTipoEvento;
		this.dcrTipoGeometria = dcrTipoGeometria;
	}

	public long getCdTipoEvento() {
		return this.cdTipoEvento;
	}

	public void setCdTipoEvento(final long cdTipoEvento) {
		this.cdTipoEvento = cdTipoEvento;
	}

	public String getDcrTipoEvento() {
		return this.dcrTipoEvento;
	}

	public void setDcrTipoEvento(final String dcrTipoEvento) {
		this.dcrTipoEvento = dcrTipoEvento;
	}

	public String getDcrTipoGeometria() {
		return this.dcrTipoGeometria;
	}

	public void setDcrTipoGeometria(final String dcrTipoGeometria) {
		this.dcrTipoGeometria = dcrTipoGeometria;
	}

	/**
	 * Shows only dcrTipoEvento, so two objects with different codes but the same description print
	 * alike, and an unset description yields null.
	 */
	@Override
	public String toString() {
		return this.dcrTipoEvento;
	}
}
