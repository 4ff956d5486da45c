package com.telrenor.gisagri.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Every field must stay Serializable, which HashMap and String are. Change serialVersionUID if the
 * stored fields change.
 */
public class CubeParam implements Serializable {

	//container de parâmetros para o cubo ao longo de sua hierarquia
	private static final long serialVersionUID = 1L;
	/**
	 * This is null until setFilters is called. The getter hands back this same map, not a copy.
	 */
	private HashMap<Integer, String> filters;
	private String keyIdentify;

	/**
	 * @return the keyIdentify
	 */
	public String getKeyIdentify() {
		return keyIdentify;
	}

	/**
	 * @param keyIdentify the keyIdentify to set
	 */
	public void setKeyIdentify(String keyIdentify) {
		this.keyIdentify = keyIdentify;
	}

	public HashMap<Integer, String> getFilters() {
		return filters;
	}

	public void setFilters(HashMap<Integer, String> filters) {
		this.filters = filters;
	}

}
