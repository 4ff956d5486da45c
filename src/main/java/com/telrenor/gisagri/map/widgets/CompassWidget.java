/*
 * Puts a Compass view into the activity's compass container, where a tap resets its rotation, and
 * moves that container down from the top of the screen by one of three fixed amounts. create must
 * run before the compass exists, and it replaces the container given to the constructor with the
 * one found by its id.
 */
package com.telrenor.gisagri.map.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.Compass;

/**
 * Class that shows the compass on the map and resets its rotation on click
 *
 */
public class CompassWidget {

    private Activity activity;
    private Compass compass = null;
    private MapView mapView;
    private ViewGroup compassAndroidView;

    public CompassWidget(Activity activity, MapView mapView, ViewGroup compassAndroidView) {
        this.mapView = mapView;
        this.activity = activity;
        this.compassAndroidView = compassAndroidView;
    }

    public CompassWidget create() {
        compass = new Compass(activity, null, mapView);

        // The view looked up here replaces the one passed to the constructor, so
        // changeCompassPosition afterwards works on this one.
        compassAndroidView = (ViewGroup) activity.findViewById(R.id.compass);
        compassAndroidView.addView(compass);

        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compass.initRotation();
            }
        });

        return this;
    }

    public void changeCompassPosition(CompassPosition position) {
        if (compassAndroidView != null) {
            if (compassAndroidView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                float density = activity.getResources().getDisplayMetrics().density;

                // Picks the top margin in dp: TOP_BOTTOM gives 120, TOP_MEDIUM 60 and TOP 16, so
                // with a density of 2.0 TOP_MEDIUM becomes a 120-pixel margin. Only the top margin
                // is scaled by density; left, right and bottom stay at 16 raw pixels.
                int movement = position == CompassPosition.TOP_BOTTOM ? 120 : CompassPosition.TOP_MEDIUM == position ? 60 : 16;

                ViewGroup.MarginLayoutParams newParams = (ViewGroup.MarginLayoutParams) compassAndroidView.getLayoutParams();
                newParams.setMargins(16, (int) (movement * density), 16, 16);
                compassAndroidView.requestLayout();
            }
        }

    }

    public enum CompassPosition {
        TOP,
        TOP_MEDIUM,
        TOP_BOTTOM
    }
}
