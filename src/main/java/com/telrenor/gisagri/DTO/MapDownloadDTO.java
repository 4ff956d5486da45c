package com.telrenor.gisagri.DTO;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;

/**
 * Mapa oferecido para download pela central de sincronização (lista de ListMapsToDownload, lida
 * pelo Gson). Os nomes dos campos são os nomes do JSON. Serializable, pois é passado no Bundle do
 * card de download.
 */
public class MapDownloadDTO implements Serializable {
    private String id;
    private String name;
    private String description;
    private ExtentDTO extent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExtentDTO getExtent() {
        return extent;
    }

    public void setExtent(ExtentDTO extent) {
        this.extent = extent;
    }

    /**
     * Extent do mapa como Envelope, ou null quando o servidor não enviou extent. Cada chamada
     * devolve um Envelope novo, então alterar o retorno não muda este mapa.
     */
    public Envelope getEsriExtent() {
        if (extent == null) {
            return null;
        }
        return new Envelope(extent.xMin, extent.yMin, extent.xMax, extent.yMax);
    }
}
