/*
 * Callbacks reporting the start, byte progress, unzip start and progress, and final success or
 * failure of a tracked download.
 */
package com.telrenor.gisagri.services;

import com.telrenor.gisagri.models.FileLog;

public interface IDownloadManagerListener {
	void onDownloadStarted(FileLog fileLog);
	void onDownloadProgress(FileLog fileLog, double downloadedPath);
	void onDownloadBeginSave(FileLog fileLog);
	void onDownloadSaveProgress(FileLog fileLog, int SavedPath);
	void onDownloadFinished(FileLog fileLog, boolean success);
}
