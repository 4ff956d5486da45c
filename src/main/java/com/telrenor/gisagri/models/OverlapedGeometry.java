/*
 * Groups a list of geometries with one shared attribute map; both set methods return this so they
 * can be chained.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Geometry;

import java.util.HashMap;
import java.util.List;

/**
 * Objeto para salvar geometrias que se sobrepõe
 */
public class OverlapedGeometry {

	private List<Geometry> geometries;
	/**
	 * Starts as an empty HashMap so addAttribute works before any set call; after
	 * setGeometryAttributes, puts go into the caller's map object itself.
	 */
	private java.util.Map<String, Object> geometryAttributes = new HashMap<>();

	//region Set

	public OverlapedGeometry setGeometries(final List<Geometry> geometries) {
		this.geometries = geometries;
		return this;
	}

	public OverlapedGeometry setGeometryAttributes(final java.util.Map<String, Object> geometryAttributes) {
		this.geometryAttributes = geometryAttributes;
		return this;
	}

	public void addAttribute(final String name, final String value) {
		this.geometryAttributes.put(name, value);
	}

	//endregion

	//region Get

	public List<Geometry> getGeometries() {
		return this.geometries;
	}

	public java.util.Map<String, Object> getGeometryAttributes() {
		return this.geometryAttributes;
	}

	//endregion
}
