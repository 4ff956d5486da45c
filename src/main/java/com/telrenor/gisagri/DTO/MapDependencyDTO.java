package com.telrenor.gisagri.DTO;

import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.Serializable;

/**
 * Arquivo de que um mapa depende (basemap, cubo, ...), vindo em DownloadMapInfo e lido pelo Gson.
 * type é o nome de uma constante de File.Type. Os nomes dos campos são os nomes do JSON.
 */
public class MapDependencyDTO implements Serializable {
    private String id;
    private String name;
    private String type;
    private String hash;
    private int size;
    private String url;
    private String metadata;
    private boolean downloadedAndUpdated;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Tamanho do arquivo em bytes.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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

    /**
     * JSON em texto; para CUBO traz info.cdRelatorio, cdVisao, dcrRelatorio e dcrNomeFisico.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * true quando o servidor indica que a versão atual já foi baixada, e o arquivo não precisa
     * ser baixado de novo.
     */
    public boolean isDownloadedAndUpdated() {
        return downloadedAndUpdated;
    }

    public void setDownloadedAndUpdated(boolean downloadedAndUpdated) {
        this.downloadedAndUpdated = downloadedAndUpdated;
    }
}
