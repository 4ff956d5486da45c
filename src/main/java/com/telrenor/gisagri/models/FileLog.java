/*
 * Holds one log record of a file: its file id, filter, idDownloadManager, status, update time,
 * path, type and message. Identity rests on cdLog alone. equals matches any FileLog with the same
 * cdLog, and hashCode hashes only cdLog, so the two agree when records are kept in sets or maps.
 */
package com.telrenor.gisagri.models;

import java.util.Date;

public class FileLog {

    private long cdLog;
    private String idArquivo;
    private Integer filtro;
    private long idDownloadManager;
    private Date updateDate;
    private LogStatus status;
    private String filePath;
    private File.Type tipoArquivo;
    private String message;

    public long getCdLog() {
        return cdLog;
    }

    public FileLog setCdLog(long cdLog) {
        this.cdLog = cdLog;
        return this;
    }

    public String getIdArquivo() {
        return idArquivo;
    }

    public FileLog setIdArquivo(String idArquivo) {
        this.idArquivo = idArquivo;
        return this;
    }

    public Integer getFiltro() {
        return filtro;
    }

    public FileLog setFiltro(Integer filtro) {
        this.filtro = filtro;
        return this;
    }

    public long getIdDownloadManager() {
        return idDownloadManager;
    }

    public FileLog setIdDownloadManager(long idDownloadManager) {
        this.idDownloadManager = idDownloadManager;
        return this;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public FileLog setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
        return this;
    }

    public LogStatus getStatus() {
        return status;
    }

    public FileLog setStatus(LogStatus status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public FileLog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public File.Type getTipoArquivo() {
        return tipoArquivo;
    }

    public FileLog setTipoArquivo(File.Type tipoArquivo) {
        this.tipoArquivo = tipoArquivo;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) || (o instanceof FileLog && getCdLog() == ((FileLog)o).getCdLog());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit cdLog into an int by xoring its high and low halves, the same result as
        // Long.hashCode; for cdLog 5 it returns 5.
        return (int) (cdLog ^ (cdLog >>> 32));
    }

    @Override
    public String toString() {
        // filePath and tipoArquivo are not included in this text.
        return "cdLog: " + cdLog +
                " | idArquivo: " + idArquivo +
                " | filtro: " + filtro +
                " | idDownloadManager: " + idDownloadManager +
                " | updateDate: " + updateDate +
                " | status: " + status +
                " | message: " + message;
    }

    /**
     * Each constant's string value equals its name, so toString and name() give the same text;
     * ERROR prints ERROR.
     */
    public enum LogStatus
    {
        ENQUEUED("ENQUEUED"),       // Queued
        DOWNLOADING("DOWNLOADING"), // Downloading
        UPDATED("UPDATED"),         // Atualizado
        OUTDATED("OUTDATED"),         // Desatualizado
        ERROR("ERROR");             // Erro

        String value;

        LogStatus(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    };
}
