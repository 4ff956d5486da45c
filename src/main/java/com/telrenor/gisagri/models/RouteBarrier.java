package com.telrenor.gisagri.models;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.LinkedList;
import java.util.List;

/**
 * Barreira de rota (ponto, linha ou polígono) desenhada pelo usuário: os vértices em points e o
 * gráfico enviado ao cálculo da rota.
 */
public class RouteBarrier {

	private String description;
	private Point point;
	/** BARRIER_POINT, BARRIER_LINE ou BARRIER_POLYGON; pode ficar null. */
	private String type;
	private List<Point> points;
	private Graphic graphic;

	/**
	 * points começa com o ponto dado, se ele não for null.
	 */
	public RouteBarrier(final String description, final Point point, final Graphic graphic) {
		this.description = description;
		this.point = point;
		this.graphic = graphic;
		this.points = new LinkedList<Point>();
		if (point != null) {
			this.points.add(point);
		}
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

	public String getType() {
		return this.type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * A própria lista: remover dela apaga o vértice da barreira.
	 */
	public List<Point> getPoints() {
		return this.points;
	}

	public void setPoints(final List<Point> points) {
		this.points = points;
	}

	/**
	 * Acrescenta um vértice no fim; com a lista null, uma nova é criada.
	 */
	public void addPoint(final Point point) {
		if (this.points == null) {
			this.points = new LinkedList<Point>();
		}
		this.points.add(point);
	}

	public Graphic getGraphic() {
		return this.graphic;
	}

	public void setGraphic(final Graphic graphic) {
		this.graphic = graphic;
	}
}
