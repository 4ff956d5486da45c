package com.telrenor.gisagri.models;

/**
 * Classe que representa um anexo a um evento.
 */
public class Anexo {

    /**
     * Identificador do anexo.
     */
    public long cdAnexoEvento;

    /**
     * Identificador do evento.
     */
    public long cdEvento;

    /**
     * Caminho do arquivo no dispositivo.
     */
    public String caminhoArquivo;

    public long getCdAnexoEvento() {
        return cdAnexoEvento;
    }

    public void setCdAnexoEvento(long cdAnexoEvento) {
        this.cdAnexoEvento = cdAnexoEvento;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public String getCaminhoArquivo() {
        return caminhoArquivo;
    }

    public void setCaminhoArquivo(String caminhoArquivo) {
        this.caminhoArquivo = caminhoArquivo;
    }
}
