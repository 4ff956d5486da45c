/*
 * Runs a geocoding find against an online ArcGIS locator on a background thread. onPostExecute
 * then reports the outcome on the UI thread through either the failure or the success callback.
 */
package com.telrenor.gisagri.utils;

import android.os.AsyncTask;

import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.List;

public class LocatorOnlineManager extends AsyncTask<LocatorFindParameters, Void, List<LocatorGeocodeResult>> {
    Locator locator;
    ParameterRunnable sucessCallback;
    ParameterRunnable failCallback;
    Exception error;

    /**
     * The locator is created here, before the task runs.
     */
    public LocatorOnlineManager(ParameterRunnable sucessCallback, ParameterRunnable failCallback) {
        this.createOnlineLocator();
        this.sucessCallback = sucessCallback;
        this.failCallback = failCallback;
    }

    private void createOnlineLocator(){
        String url = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
        this.locator = Locator.createOnlineLocator(url);
    }

    @Override
    protected List<LocatorGeocodeResult> doInBackground(LocatorFindParameters... params) {
        List<LocatorGeocodeResult> results = null;
        try {
            results = this.locator.find(params[0]);
        } catch (Exception e) {
            ExceptionManager.manageException("LocatorOnlineManager", "doInBackground", e);
            this.error = e;
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<LocatorGeocodeResult> result) {
        try {
            if (this.error != null) {
                ArrayList<Object> valores = new ArrayList<Object>();
                valores.add(this.error);
                this.failCallback.setValores(valores);
                this.failCallback.run();
                return;
            }
            ArrayList<Object> params = new ArrayList<Object>();
            params.add(result);
            this.sucessCallback.setValores(params);
            this.sucessCallback.run();
        } catch (Exception e) {
            ExceptionManager.manageException("LocatorOnlineManager", "onPostExecute", e);
        }
    }
}
