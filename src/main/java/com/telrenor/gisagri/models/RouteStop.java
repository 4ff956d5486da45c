/*
 * Describes one stop for navigation: a description, a map Point, whether it is the FROM or TO end,
 * and optionally a Graphic and a GPS flag. The three constructors share description, point and
 * type and differ only in the one extra value they set. GPS stays false and graphic stays null
 * unless a constructor or setter sets them.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

/**
 * Ponto(s) para navegação
 */
public class RouteStop {

	/**
	 * Marks the stop as the start (FROM) or the end (TO) of a route.
	 */
	public enum StopType {
		FROM, TO;
	}

	private String description;
	private Point point;
	private StopType type;
	/** Se a localização tiver sido escolhia pelo dispositivo GPS */
	private boolean GPS;
	/**
	 * Null unless passed in or set.
	 */
	private Graphic graphic;

	public RouteStop(final String description, final Point point, final StopType type) {
		this.description = description;
		this.point = point;
		this.type = type;
	}

	public RouteStop(final String description, final Point point, final StopType type, final Graphic graphic) {
		this.description = description;
		this.point = point;
		this.type = type;
		this.graphic = graphic;
	}

	public RouteStop(final String description, final Point point, final StopType type, final boolean GPS) {
		this.description = description;
		this.point = point;
		this.type = type;
		this.GPS = GPS;
	}


	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}


	public Point getPoint() {
		return this.point;
	}

	public void setPoint(final Point point) {
		this.point = point;
	}


	public StopType getType() {
		return this.type;
	}

	public void setType(final StopType type) {
		this.type = type;
	}


	public boolean isGPS() {
		return this.GPS;
	}

	public void setGPS(final boolean GPS) {
		this.GPS = GPS;
	}

	public Graphic getGraphic() {
		return this.graphic;
	}

	public void setGraphic(final Graphic graphic) {
		this.graphic = graphic;
	}
}
