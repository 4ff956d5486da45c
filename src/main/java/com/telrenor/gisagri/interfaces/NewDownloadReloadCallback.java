package com.telrenor.gisagri.interfaces;

/**
 * Interface as callback to reload the data to downloads
 *
 */

public interface NewDownloadReloadCallback {
    /**
     * Called when the new download button is clicked, so the implementer can reload the data it
     * shows.
     */
    void onButtonNewDownloadClicked();
}
