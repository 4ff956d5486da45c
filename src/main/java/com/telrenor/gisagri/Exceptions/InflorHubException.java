/*
 * The base checked exception of this family, built with or without a message.
 */
package com.telrenor.gisagri.Exceptions;

public class InflorHubException extends Exception {
    public InflorHubException() {
    }

    public InflorHubException(String msg) {
        super(msg);
    }

}
