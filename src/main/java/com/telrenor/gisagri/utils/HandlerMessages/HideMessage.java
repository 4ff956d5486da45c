/*
 * Carries a flag; ProgressHandler hides the dialog only when it is true.
 */
package com.telrenor.gisagri.utils.HandlerMessages;

public class HideMessage {

    public Boolean hideProgress = false;

    public HideMessage(Boolean hideProgress) {
        this.hideProgress = hideProgress;
    }
}
