/*
 * Carries a flag; ProgressHandler shows the dialog only when it is true.
 */
package com.telrenor.gisagri.utils.HandlerMessages;

public class ShowMessage {

    public Boolean showProgress = false;

    public ShowMessage(Boolean showProgress) {
        this.showProgress = showProgress;
    }
}
