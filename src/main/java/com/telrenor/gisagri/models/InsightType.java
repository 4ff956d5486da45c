/*
 * Plain holder for cdTipoInsight, dcrTipoInsight and abrevTipoInsight. There is no constructor, so
 * the code starts at 0 and both strings start null until their setters run.
 */
package com.telrenor.gisagri.models;

/**
 * Tipo de {@link Insight}
 */
public class InsightType {
	private int cdTipoInsight;
	private String dcrTipoInsight;
	private String abrevTipoInsight;

	public int getCdTipoInsight() {
		return this.cdTipoInsight;
	}

	public void setCdTipoInsight(final int cdTipoInsight) {
		this.cdTipoInsight = cdTipoInsight;
	}

	public String getDcrTipoInsight() {
		return this.dcrTipoInsight;
	}

	public void setDcrTipoInsight(final String dcrTipoInsight) {
		this.dcrTipoInsight = dcrTipoInsight;
	}

	public String getAbrevTipoInsight() {
		return this.abrevTipoInsight;
	}

	public void setAbrevTipoInsight(final String abrevTipoInsight) {
		this.abrevTipoInsight = abrevTipoInsight;
	}
}
