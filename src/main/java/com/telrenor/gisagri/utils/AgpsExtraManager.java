/*
 * Sends three GPS-provider extra commands off the main thread via AsyncTask, returning true only
 * when every command reports success.
 */
package com.telrenor.gisagri.utils;

import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

public class AgpsExtraManager extends AsyncTask<LocationManager, Void, Boolean> {
    @Override
    protected Boolean doInBackground(LocationManager... locationManagers) {
        try {
            // && short-circuits, so a false stops the later commands; only the first
            // LocationManager argument is used.
            return locationManagers[0].sendExtraCommand("gps", "delete_aiding_data", null)
                    && locationManagers[0].sendExtraCommand("gps", "force_xtra_injection", null)
                    && locationManagers[0].sendExtraCommand("gps", "force_time_injection", null);
        } catch (Exception e) {
            Log.e(AgpsExtraManager.class.getSimpleName(), e.getMessage());
            return false;
        }
    }
}
