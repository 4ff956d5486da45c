/*
 * Carries a progress value that ProgressHandler passes to setProgress.
 */
package com.telrenor.gisagri.utils.HandlerMessages;

public class ChangeProgressMessage {

    public int progressValue = 0;

    public ChangeProgressMessage(int v) {
        this.progressValue = v;
    }


}
