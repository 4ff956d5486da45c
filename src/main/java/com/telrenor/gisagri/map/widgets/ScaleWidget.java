/*
 * Sizes a scale bar and its label from the map's current scale. refreshScaleBarSize converts the
 * scale into a distance and rounds it down to a round number. It then shrinks the bar's width in
 * proportion, so the bar matches the rounded distance shown in the label.
 */
package com.telrenor.gisagri.map.widgets;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Unit;

/**
 * Class that updates the scale bar and its text from the map scale
 *
 */
public class ScaleWidget {
    private final double DEFAULT_WIDTH = 150.2347304987996;

    private Activity activity;
    private MapView mapView;
    private TextView scaleText;
    private View scaleBar;

    public ScaleWidget(Activity activity, MapView mapView, TextView scaleText, View scaleBar) {
        this.mapView = mapView;
        this.activity = activity;
        this.scaleText = scaleText;
        this.scaleBar = scaleBar;
    }

    /**
     * Rounds down to the leading digit at its power of ten: 2345 gives 2000, 345 gives 300, 45
     * gives 40 and 4.7 gives 4. NaN gives 0, and values below 1 come back unchanged.
     */
    private double getRoundValue(double originalValue) {
        double computedValue = originalValue;
        if (Double.isNaN(originalValue)) {
            computedValue = 0;
        } else if (originalValue >= 1000) {
            computedValue = originalValue - originalValue % 1000;
        } else if (originalValue >= 100) {
            computedValue = originalValue - originalValue % 100;
        } else if (originalValue >= 10) {
            computedValue = originalValue - originalValue % 10;
        } else if (originalValue >= 1) {
            computedValue = (int) originalValue;
        }

        return computedValue;
    }

    public void refreshScaleBarSize() {
        if (mapView != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            double TargetWidth = DEFAULT_WIDTH * dm.density; // get the desired size in pixels.

            double scale = mapView.getScale();
            // The result of the first conversion is labelled km; if it is below 1, the scale is
            // converted again with the other target unit and labelled m.
            double distance = Unit.convertUnits(scale, Unit.create(109008), Unit.create(9036));
            String unit = "km";
            if (distance < 1) {
                distance = Unit.convertUnits(scale, Unit.create(109008), Unit.create(9001));
                unit = "m";
            }
            double roundedValue = getRoundValue(distance);
            ViewGroup.LayoutParams newParams = scaleBar.getLayoutParams();
            // The width is the full target width times the rounded distance over the actual
            // distance. For example, 2.5 km rounds to 2, so the bar gets 0.8 of the target width.
            newParams.width = (int) (TargetWidth * roundedValue / distance);
            // The label shows the rounded value as a whole number followed by its unit.
            scaleText.setText(String.format("%s %s", (int) roundedValue, unit));
        }
    }
}
