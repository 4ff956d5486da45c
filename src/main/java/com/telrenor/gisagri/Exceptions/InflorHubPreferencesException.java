/*
 * An InflorHubException subtype whose constructor always supplies the same fixed message.
 */
package com.telrenor.gisagri.Exceptions;

public class InflorHubPreferencesException extends InflorHubException {
    public InflorHubPreferencesException() {
        super("URL n\ufffdo encontrada");
    }
}
