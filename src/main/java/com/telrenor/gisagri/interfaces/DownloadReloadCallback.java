package com.telrenor.gisagri.interfaces;

/**
 * Interface as callback to reload the data to downloads
 *
 */

public interface DownloadReloadCallback {
	/**
	 * Called when the download button is clicked, so the implementer can reload the data it shows.
	 */
	void onButtonDownloadClicked();
}
