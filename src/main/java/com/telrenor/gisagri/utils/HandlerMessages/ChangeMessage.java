/*
 * Carries new dialog text that ProgressHandler passes to setMessage.
 */
package com.telrenor.gisagri.utils.HandlerMessages;

public class ChangeMessage {

    public String message = "";

    public ChangeMessage(String message) {
        this.message = message;
    }
}
