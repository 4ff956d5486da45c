/*
 * Records the outcome of one event inside a sync run: cdSync ties it to the run, cdEvento to the
 * local event, and the nullable cdEventoSync, sucesso and errorMessage carry the result fields.
 */
package com.telrenor.gisagri.models;

import android.support.annotation.Nullable;

public class EventoItemSync implements IDatabaseEntity{


    private long cdItemSync;
    private long cdSync;
    private long cdEvento;
    private Long cdEventoSync;
    private Boolean sucesso;
    private String errorMessage;

    /**
     * The last three arguments may be null, so callers must check them before unboxing or
     * displaying.
     */
    public EventoItemSync(long cdItemSync, long cdSync, long cdEvento, @Nullable Long cdEventoSync, @Nullable Boolean sucesso, @Nullable String errorMessage) {
        this.cdItemSync = cdItemSync;
        this.cdSync = cdSync;
        this.cdEvento = cdEvento;
        this.cdEventoSync = cdEventoSync;
        this.sucesso = sucesso;
        this.errorMessage = errorMessage;
    }

    public long getCdItemSync() {
        return cdItemSync;
    }

    /**
     * Takes a boxed Long but stores a primitive, so passing null throws NullPointerException on
     * unboxing; setCdSync behaves the same.
     */
    public void setCdItemSync(Long cdItemSync) {
        this.cdItemSync = cdItemSync;
    }

    public long getCdSync() {
        return cdSync;
    }

    public void setCdSync(Long cdSync) {
        this.cdSync = cdSync;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public Long getCdEventoSync() {
        return cdEventoSync;
    }

    public void setCdEventoSync(Long cdEventoSync) {
        this.cdEventoSync = cdEventoSync;
    }

    /**
     * Returns the boxed flag, which may be null; testing it directly in a condition unboxes it and
     * throws on null.
     */
    public Boolean isSucesso() {
        return sucesso;
    }

    public void setSucesso(Boolean sucesso) {
        this.sucesso = sucesso;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
