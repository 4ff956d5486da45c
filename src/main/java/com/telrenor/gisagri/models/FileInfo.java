package com.telrenor.gisagri.models;

import java.util.Date;

/**
 * Informações de um arquivo da central de sincronização ("info" no JSON de File): hash, tamanho em
 * bytes e data. Os setters devolvem this para encadear.
 */
public class FileInfo {
    private String hash;
    private long size;
    private Date date;

    public String getHash() {
        return hash;
    }

    public FileInfo setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public long getSize() {
        return size;
    }

    public FileInfo setSize(long size) {
        this.size = size;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public FileInfo setDate(Date date) {
        this.date = date;
        return this;
    }
}
