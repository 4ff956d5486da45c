/*
 * Drives a floating button that moves the map's location display between three modes: off,
 * following the location, and walk mode with the map panned by compass heading. The mode field and
 * the gpsOn and isWalkLost flags are shared by the tap and long-press handlers, and the button
 * icon is changed along with each mode change. create must be called first, since it fetches the
 * location display manager and installs both handlers. lostWalkMode lets other code mark walk mode
 * as lost so that the next tap restores compass panning.
 */
package com.telrenor.gisagri.map.widgets;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Toast;

import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.telrenor.gisagri.R;

/**
 * Class that has the mode GPS and the acton that is called by the button GPS
 *
 */
public class GPSWidget {

    private Activity activity;
    private MapView mapView;
    private FloatingActionButton gpsButton;
    private LocationDisplayManager locationDisplayManager;
    /**
     * Starts as INATIVO; together with gpsOn it decides which mode leaving walk mode returns to.
     */
    private GPSMode currentGPSMode = GPSMode.INATIVO;
    /**
     * Set only when a tap starts plain location mode. A long press from INATIVO enters walk mode
     * without setting it, so leaving walk mode then stops the display instead of returning to GPS.
     */
    private boolean gpsOn;
    /**
     * Set by lostWalkMode and cleared by the next tap or long press that handles it.
     */
    private boolean isWalkLost;

    public GPSWidget(Activity activity, MapView mapView, FloatingActionButton gpsButton) {
        this.activity = activity;
        this.mapView = mapView;
        this.gpsButton = gpsButton;
    }

    public GPSWidget create() {
        locationDisplayManager = mapView.getLocationDisplayManager();

        // Action of button gps
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationDisplayManager != null) {
                    // From INATIVO a tap starts the display with location panning. From WALK with
                    // gpsOn it drops back to GPS. From WALK without gpsOn, or from GPS, it stops
                    // the display, clears the location listener and returns to INATIVO.
                    if (currentGPSMode == GPSMode.INATIVO) {
                        locationDisplayManager.setAccuracyCircleOn(true);
                        locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                        locationDisplayManager.start();
                        gpsButton.setImageResource(R.drawable.ic_action_gps_on);
                        currentGPSMode = GPSMode.GPS;
                        gpsOn = true;
                    } else if (!isWalkLost) {
                        if (currentGPSMode == GPSMode.WALK) {
                            if (gpsOn) {
                                locationDisplayManager.setAccuracyCircleOn(true);
                                locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                                currentGPSMode = GPSMode.GPS;
                                gpsButton.setImageResource(R.drawable.ic_action_gps_on);
                            } else {
                                currentGPSMode = GPSMode.INATIVO;
                                locationDisplayManager.stop();
                                gpsButton.setImageResource(R.drawable.ic_action_gps);
                                gpsOn = false;
                                locationDisplayManager.setLocationListener(null);
                            }
                        } else {
                            currentGPSMode = GPSMode.INATIVO;
                            locationDisplayManager.stop();
                            gpsButton.setImageResource(R.drawable.ic_action_gps);
                            gpsOn = false;
                            locationDisplayManager.setLocationListener(null);
                        }
                    } else { // walk lost
                        locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);
                        gpsButton.setImageResource(R.drawable.ic_action_walk_on);
                        currentGPSMode = GPSMode.WALK;
                        Toast.makeText(activity, activity.getString(R.string.walk_on), Toast.LENGTH_LONG).show();
                        isWalkLost = false;
                    }
                }
            }
        });

        gpsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press toggles walk mode. From INATIVO or GPS it enters walk mode. From
                // WALK it clears the lost flag and leaves to GPS if gpsOn is set, otherwise it
                // stops the display and returns to INATIVO.
                if (currentGPSMode == GPSMode.INATIVO || currentGPSMode == GPSMode.GPS) {
                    enableWalkMode();
                } else {
                    isWalkLost = false;
                    if (gpsOn) {
                        locationDisplayManager.setAccuracyCircleOn(true);
                        locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                        currentGPSMode = GPSMode.GPS;
                        gpsButton.setImageResource(R.drawable.ic_action_gps_on);
                    } else {
                        currentGPSMode = GPSMode.INATIVO;
                        locationDisplayManager.stop();
                        gpsButton.setImageResource(R.drawable.ic_action_gps);
                        gpsOn = false;
                    }
                }
                // Returning true consumes the long press, so the tap handler does not also run for
                // it.
                return true;
            }
        });

        return this;
    }

    /**
     * Starts the display itself, so it works from INATIVO as well as from GPS. It leaves gpsOn as
     * it was.
     */
    private void enableWalkMode() {
        locationDisplayManager.setAccuracyCircleOn(true);
        locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);
        locationDisplayManager.start();
        gpsButton.setImageResource(R.drawable.ic_action_walk_on);
        currentGPSMode = GPSMode.WALK;
        Toast.makeText(activity, activity.getString(R.string.walk_on), Toast.LENGTH_LONG).show();
    }

    public void changeGPSButtonVisibility(boolean isVisible) {
        if (gpsButton != null) {
            gpsButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public LocationDisplayManager getCurrentLocationDisplayManager() {
        return locationDisplayManager;
    }

    public GPSMode getCurrentGPSMode() {
        return currentGPSMode;
    }

    /**
     * Only sets the flag and shows the walk icon; the pan mode and currentGPSMode stay unchanged
     * until the next tap.
     */
    public void lostWalkMode() {
        isWalkLost = true;
        gpsButton.setImageResource(R.drawable.ic_action_walk);
    }

    public enum GPSMode {
        INATIVO,
        GPS,
        WALK;

        /**
         * Maps 0 to INATIVO, 1 to GPS and any other value, negatives included, to WALK; this
         * matches the declaration order for 0 to 2.
         */
        public static GPSMode getType(int value) {
            switch (value) {
                case 0:
                    return INATIVO;
                case 1:
                    return GPS;
                default:
                    return WALK;
            }
        }
    }

}
