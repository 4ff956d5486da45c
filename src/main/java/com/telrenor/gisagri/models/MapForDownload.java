package com.telrenor.gisagri.models;

/**
 * Classe que é utilizada para preparar o download de um mapa ou basemap
 */
public class MapForDownload {

	public String url;
	public String pk;
	/**
	 * tipoMapa says which of the two kinds this download is. The public fields have no defaults
	 * and start null.
	 */
	public tipo tipoMapa;

	public static enum tipo{ runtime, basemap }
}
