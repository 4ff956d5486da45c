package com.telrenor.gisagri.DTO;

import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.List;

/**
 * Detalhes de um mapa para download (resposta de DownloadMapInfo, lida pelo Gson): o arquivo do
 * mapa e as suas dependências, além do que a lista já traz. Os nomes dos campos são os nomes do JSON.
 */
public class MapDownloadInfoDTO extends MapDownloadDTO {
    private String hash;
    private String url;
    private String metadata;
    private int mapSize;
    private double totalSize;
    private boolean downloadedAndUpdated;
    private List<MapDependencyDTO> dependencies;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Como em File.getUrl: uma url relativa recebe o prefixo DownloadFile da central de
     * sincronização; uma url que já o contém volta como está. null continua null.
     */
    public String getUrl() {
        if (url == null || url.contains(PreferenceManager.URLs.DownloadFile.toString())) {
            return url;
        }
        return PreferenceManager.URLs.DownloadFile + url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * Tamanho do arquivo do mapa em bytes, sem as dependências.
     */
    public int getMapSize() {
        return mapSize;
    }

    public void setMapSize(int mapSize) {
        this.mapSize = mapSize;
    }

    /**
     * Tamanho total informado pelo servidor. Quando ele não vem (0 ou negativo), vale o tamanho do
     * mapa, para que a conta de progresso nunca divida por zero.
     */
    public double getTotalSize() {
        return totalSize > 0 ? totalSize : mapSize;
    }

    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isDownloadedAndUpdated() {
        return downloadedAndUpdated;
    }

    public void setDownloadedAndUpdated(boolean downloadedAndUpdated) {
        this.downloadedAndUpdated = downloadedAndUpdated;
    }

    /**
     * A própria lista, não uma cópia: o download remove dela cada dependência já baixada. Pode ser
     * null quando o servidor não envia dependências.
     */
    public List<MapDependencyDTO> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<MapDependencyDTO> dependencies) {
        this.dependencies = dependencies;
    }
}
