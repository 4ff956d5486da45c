/*
 * One item of an Insight: a code, a field value and a geometry Point, tied back to its parent
 * Insight. The only constructor takes all four values, and setters can replace each one later.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Point;

import java.io.Serializable;

/**
 * Item do {@link Insight}.
 */
public class InsightItem implements Serializable {

	private int cdInsightItem;
	private String fieldValue;
	private Point point;
	/**
	 * Parent stored as passed, so several items can share one Insight object and see its changes.
	 */
	private Insight insight;

	public InsightItem(final int cdInsightItem, final String fieldValue, final Point point,
					   final Insight insight) {
		this.cdInsightItem = cdInsightItem;
		this.fieldValue = fieldValue;
		this.point = point;
		this.insight = insight;
	}

	public String getFieldValue() {
		return this.fieldValue;
	}

	public void setFieldValue(final String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Point getPoint() {
		return this.point;
	}

	public void setPoint(final Point point) {
		this.point = point;
	}

	public Insight getInsight() {
		return this.insight;
	}

	public void setInsight(final Insight insight) {
		this.insight = insight;
	}

	public int getCdInsightItem() {
		return this.cdInsightItem;
	}

	public void setCdInsightItem(final int cdInsightItem) {
		this.cdInsightItem = cdInsightItem;
	}
}
