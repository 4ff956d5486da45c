/*
 * A checked InflorHubException subtype for connection failures that carries only a message.
 */
package com.telrenor.gisagri.Exceptions;

public class InflorHubConnectionException extends InflorHubException {
    public InflorHubConnectionException(String msg) {
        super(msg);
    }
}
