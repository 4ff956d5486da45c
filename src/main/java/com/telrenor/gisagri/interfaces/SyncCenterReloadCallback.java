package com.telrenor.gisagri.interfaces;

/**
 * Interface as callback to reload the sync center
 *
 */

public interface SyncCenterReloadCallback {
	/**
	 * Called when the sync center button is clicked, so the implementer can reload the sync
	 * center.
	 */
	void onButtonSyncCenterClicked();
}
