/*
 * Applies progress-dialog updates that arrive as Message objects, choosing the action by the
 * runtime type of msg.obj: show, hide, change the text or set progress. Any other obj is ignored.
 * Handling runs on the thread of the handler's Looper, so background work can drive the dialog by
 * sending these messages.
 */
package com.telrenor.gisagri.utils.HandlerMessages;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler {

    private ProgressDialog downloadProgress;

    public ProgressHandler(ProgressDialog progressDialog) {
        this.downloadProgress = progressDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof ShowMessage) {
            if (((ShowMessage) msg.obj).showProgress)
                downloadProgress.show();
        } else if (msg.obj instanceof HideMessage) {
            if (((HideMessage) msg.obj).hideProgress)
                downloadProgress.hide();
        } else if (msg.obj instanceof ChangeMessage) {
            String myMsg = ((ChangeMessage) msg.obj).message;
            downloadProgress.setMessage(myMsg);
        } else if (msg.obj instanceof ChangeProgressMessage) {
            int v = ((ChangeProgressMessage) msg.obj).progressValue;
            downloadProgress.setProgress(v);
        }
    }
}
