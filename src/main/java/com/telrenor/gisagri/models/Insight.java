/*
 * Plain holder for an insight's settings, read and written only through getters and setters. With
 * no constructor, the int codes start at 0, visible starts false, and insightName, insightType and
 * dcrIcone start null until set.
 */
package com.telrenor.gisagri.models;

/**
 * Insight
 */
public class Insight {

	private String insightName;
	private int cdInsight;
	/**
	 * Kept by reference, so changes made to this object through getInsightType show in every
	 * Insight that shares it.
	 */
	private InsightType insightType;
	private String dcrIcone;
	private int cdOrigem;
	private boolean visible;

	public String getInsightName() {
		return this.insightName;
	}

	public void setInsightName(final String insightName) {
		this.insightName = insightName;
	}

	public int getCdInsight() {
		return this.cdInsight;
	}

	public void setCdInsight(final int cdInsight) {
		this.cdInsight = cdInsight;
	}

	public InsightType getInsightType() {
		return this.insightType;
	}

	public void setInsightType(final InsightType insightType) {
		this.insightType = insightType;
	}

	public String getDcrIcone() {
		return this.dcrIcone;
	}

	public void setDcrIcone(final String dcrIcone) {
		this.dcrIcone = dcrIcone;
	}

	public int getCdOrigem() {
		return this.cdOrigem;
	}

	public void setCdOrigem(final int cdOrigem) {
		this.cdOrigem = cdOrigem;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
}
