/*
 * Queries the system LocationManager for a position from the GPS, passive and network providers
 * and forwards provider callbacks to an optional ILocationChanged listener. getAnyLocation checks
 * which providers are enabled, then walks them in the order GPS, passive, network, registering
 * this object for periodic updates on each one it tries and stopping at the first that returns a
 * last known fix; that fix is kept in a field and returned on later calls. stopUsingGPS removes
 * those registrations. The class also checks and requests location permissions for an Activity and
 * can prompt the user to open the location settings.
 */
package com.telrenor.gisagri.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.telrenor.gisagri.R;

public class GPSUtils extends Service implements LocationListener {

    // Interface para comunicar com os callbacks das
    // mudanças na posição
    public interface ILocationChanged{
        /**
         * Receives each fix forwarded from the provider callbacks below.
         */
        public void onLocationChanged(Location location);
    }

    /**
     * Optional; while null, location callbacks are dropped.
     */
    private ILocationChanged onLocationChangedListener;

    public ILocationChanged getOnLocationChangedListener() {
        return onLocationChangedListener;
    }

    public void setOnLocationChangedListener(ILocationChanged onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
    }

    private final Context mContext;
    /**
     * Cached fix; once getAnyLocation sets it, that method never replaces it, and
     * onLocationChanged does not update it.
     */
    Location location;
    /**
     * Reassigned by every canGet* call and by getAnyLocation; stopUsingGPS unregisters through
     * whatever instance is stored here.
     */
    protected LocationManager locationManager;

    /**
     * Passed to requestLocationUpdates as the minimum distance in meters between updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 metros
    /**
     * 1000 * 60 * 1 = 60000 ms, the minimum interval between updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minutos

    public GPSUtils(Context context){
        this.mContext = context;
    }

    public boolean canGetLocation(){
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        // True only when a LocationManager exists and the GPS provider is enabled in system
        // settings; permissions are not checked here.
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public boolean canGetPassiveLocation(){
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));
    }

    public boolean canGetNetworkLocation(){
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

    }

    public boolean canGetAnyLocation(){
        // Short-circuits, so the passive and network checks run only while the earlier ones are
        // false.
        return canGetLocation() || canGetPassiveLocation() || canGetNetworkLocation();
    }

    /**
     * OBTEM A LOCALIZACAO PELOS PROVIDERS GPS, PASSIVO E NETWORK, NESSA ORDEM
     *
     * @return LOCALIZACAO ATUAL OU NULL DEVIDO AO PROVIDEDER NAO ESTAR HABILITADO
     */
    public Location getAnyLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            if (locationManager == null) {
                return null;
            }

            // GETTING GPS STATUS
            boolean isGPSEnabled = canGetLocation();

            // GETTING PASSIVE PROVIDER
            boolean isPassiveEnabled = canGetPassiveLocation();

            // GETTING NETWORK STATUS
            boolean isNetworkEnabled = canGetNetworkLocation();

            if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) { // NO PROVIDER ENABLED
                return null;
            } else {
                if (isGPSEnabled) {
                    // Each provider is tried only while no fix is held, so a fix from an earlier
                    // call makes all three lookups skip.
                    if (location == null) {
                        location  = getLocationFromProvider(locationManager,LocationManager.GPS_PROVIDER);
                    }
                }

                 if (isPassiveEnabled) {
                     if (location == null) {
                         location  = getLocationFromProvider(locationManager,LocationManager.PASSIVE_PROVIDER);
                     }
                }

                if (isNetworkEnabled) {
                    if (location == null) {
                        location  = getLocationFromProvider(locationManager,LocationManager.NETWORK_PROVIDER);
                    }
                }

            }

            return location;
        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // printed and turned into null.
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private Location getLocationFromProvider(LocationManager locationManager, String provider) {

        // VERIFICA SE O LOCATIONMANAGER É VALIDO
        if (locationManager == null) {
            return null;
        }

        // REQUISIÇẦO DE NOVA ATUALIZAÇÃO DE POSIÇÃO
        locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        // Registers this listener for ongoing updates before reading the provider's cached last
        // fix, which is null when the provider has none yet; the registration stays active until
        // stopUsingGPS.
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * PARA A UTILIZACAO DO GPS
    */
    public void stopUsingGPS() {
        if (locationManager != null) {
            // Removes every update registration made with this listener, across all providers.
            locationManager.removeUpdates(GPSUtils.this);
        }
    }

    /**
     * FUNCAO PARA MOSTRAR ALERTA DE MENSAGEM PARA HABILITAR GPS
     * */
    public void showSettingsAlert() {
        // mContext must be able to host a dialog, since the builder shows it directly.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS");
        alertDialog.setMessage(mContext.getString(R.string.msg_gps_disable));

        // BOTAO ENTAO
        alertDialog.setPositiveButton(mContext.getString(R.string.label_sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The positive button opens the system location settings screen; availability has
                // to be checked again after the user returns.
                mContext.startActivity(intent);
            }
        });

        // BOTAO CANCELAR
        alertDialog.setNegativeButton(mContext.getString(R.string.label_nao), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // MOSTRAR ALERTA
        alertDialog.show();
    }

    // FUNÇÕES PARA DETECTAR MUDANÇAS NA LOCALIZAÇÃO
    @Override
    public void onLocationChanged(Location location) {
        // Forwards the new fix as delivered; the cached location field is left unchanged.
        if(onLocationChangedListener != null)
            onLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
        // When a provider is re-enabled the listener receives the cached field, which may be null,
        // not a fresh fix.
        if(onLocationChangedListener != null)
            onLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; no binder is returned.
        return null;
    }

    public void downloadAgpsData(){
        LocationManager mLocationManager = (LocationManager)mContext.getSystemService(LOCATION_SERVICE);
        // Hands the system LocationManager to a new AgpsExtraManager through execute.
        new AgpsExtraManager().execute(mLocationManager);
    }

    public boolean isActive(Activity activity, int requestCode) {
        // Permission is checked first; when it is missing, a request is launched and the GPS check
        // is skipped.
        return checkRequestPermission(activity, requestCode) && canGetLocation();
    }

    public boolean checkRequestPermission(Activity activity, int requestCode){
        // Asks for both permissions only when neither fine nor coarse is granted; holding either
        // one counts as permitted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            // False means a request dialog was started; the answer arrives later in the Activity's
            // onRequestPermissionsResult under requestCode.
            return false;
        }

        return true;
    }
}
