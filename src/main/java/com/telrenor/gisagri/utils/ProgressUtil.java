/*
 * Builds ProgressDialog instances preconfigured for downloading, unzipping, syncing and login.
 * Each factory only configures a dialog; the caller must show it, update it and dismiss it. Every
 * dialog uses the download icon and is not cancelable, so the back button cannot close it and the
 * task that opened it must dismiss it when done.
 */
package com.telrenor.gisagri.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.telrenor.gisagri.R;

public class ProgressUtil {

    /**
     * Determinate horizontal bar with a max of 100, so callers pass progress as a percentage; for
     * example, 40 of 80 MB done becomes setProgress(50).
     */
    public static ProgressDialog downloadProgressDialog(Context context, String msg, String title) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate must be false so the bar shows the value set with setProgress rather than
        // an endless animation.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);



        return progressDialog;
    }

    /**
     * Title and message come from the application's string resources, while the passed context
     * only hosts the dialog.
     */
    public static ProgressDialog downloadProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.label_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);



        return progressDialog;
    }

    /**
     * Spinner with indeterminate progress and no max, for work of unknown length such as
     * extracting an archive.
     */
    public static ProgressDialog indeterminateUnzipProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.descompactando_arquivos));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Same configuration as the single-argument version, but with a title and message supplied by
     * the caller.
     */
    public static ProgressDialog indeterminateUnzipProgressDialog(Context context, String title,
                                                                  String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Spinner variant whose message comes from the sync string resource.
     */
    public static ProgressDialog indeterminateSyncProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.label_sincronizando));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    public static ProgressDialog indeterminateLoginDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Title and message are literals rather than string resources, so they do not follow the
        // device locale like the other dialogs.
        progressDialog.setTitle("Login!");
        progressDialog.setMessage("Realizando login!!!");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);

        return progressDialog;

    }
}
