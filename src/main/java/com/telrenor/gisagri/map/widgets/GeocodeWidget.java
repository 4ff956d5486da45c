/*
 * Fills an autocomplete field with place names from the local database for a given map extent, and
 * looks a name up when the user picks a suggestion or presses enter. A found place gets the map's
 * spatial reference, its centroid is kept as the current GeocodePoint, and it is handed to the
 * GeocodeAction set through defineGeocodeResultAction. reverseGeocodeSearch works the other way,
 * turning a map point into a name for a ReverseGeocodeAction. If no action is set, searches still
 * update the point but report nothing.
 */
package com.telrenor.gisagri.map.widgets;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeocodeDAO;
import com.telrenor.gisagri.models.Geocode;

import java.util.List;

/**
 * Class that has the script search that is shown when you click on button
 * or when you select one item in the list
 *
 */
public class GeocodeWidget {
    private Context context;
    private AutoCompleteTextView geocodeAutoComplete;
    private MapView mapView;
    private GeocodePoint geocodePoint;
    private GeocodeAction geocodeAction;
    /**
     * Read only once in create to choose which names are offered; later map moves do not change
     * the suggestion list.
     */
    private Envelope mapExtent;

    public GeocodeWidget(Context context, MapView mapView, Envelope mapExtent, AutoCompleteTextView geocodeAutoComplete) {
        this.geocodeAutoComplete = geocodeAutoComplete;
        this.mapView = mapView;
        this.mapExtent = mapExtent;
        this.context = context;
    }

    public GeocodeWidget defineGeocodeResultAction(GeocodeAction geocodeAction) {
        this.geocodeAction = geocodeAction;

        return this;
    }

    public GeocodeWidget create() {
        List<String> geocodeItems = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(mapExtent);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, geocodeItems);
        geocodeAutoComplete.setAdapter(adapter);
        geocodeAutoComplete.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions appear only after two characters are typed.
        geocodeAutoComplete.setThreshold(2);
        geocodeAutoComplete.setSingleLine(true);
        geocodeAutoComplete.setEms(15);
        geocodeAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (in != null) {
                    in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }

                // A picked suggestion searches with onlyWhere set to true; text typed and
                // confirmed with enter searches with false.
                search(adapter.getItem(position), true);
            }
        });
        geocodeAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (in != null) {
                        in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }

                    String search = (geocodeAutoComplete.getText() == null ? "" : geocodeAutoComplete.getText().toString());

                    search(search, false);
                }

                // Returning false leaves the key event to the field's own handling, including the
                // enter key.
                return false;
            }
        });

        return this;
    }

    /**
     * Does nothing for null or empty text, or when the query returns null or no rows, and
     * geocodePoint then keeps its previous value. Otherwise only the first row is used, and the
     * onlyWhere flag is passed on as the action's second argument.
     */
    private void search(String geocode, boolean onlyWhere) {
        if (geocode != null && !geocode.isEmpty()) {
            GeocodeDAO geocodeDAO = new GeocodeDAO();
            List<Geocode> geocodeList = geocodeDAO.getWhereGeocoding(geocode, onlyWhere);

            if (geocodeList != null && geocodeList.size() != 0) {
                Geocode selected = geocodeList.get(0);
                selected.setSpatialReference(mapView.getSpatialReference());
                geocodePoint = new GeocodePoint(selected.getCentroid());
                if (geocodeAction != null) {
                    geocodeAction.geocodeResult(selected, onlyWhere);
                }
            }
        }
    }

    public void reverseGeocodeSearch(Point mapPoint, ReverseGeocodeAction reverseGeocodeAction) {
        GeocodeDAO geocodeDAO = new GeocodeDAO();

        // The map's current extent is copied into a fresh envelope, which bounds the reverse
        // query.
        Envelope currentExtent = new Envelope();
        mapView.getExtent().queryEnvelope(currentExtent);
        List<String> geocodeResult = geocodeDAO.getReverseGeocoding(mapPoint, currentExtent);

        String geocodeText = null;
        boolean isUniqueResult = false;
        // With no rows the text stays null and the flag stays false. Exactly one row sets the flag
        // to true. Two or more rows leave it false, but the first row's text is still reported.
        if (geocodeResult != null && geocodeResult.size() != 0) {
            geocodeText = geocodeResult.get(0);
            isUniqueResult = geocodeResult.size() == 1;
        }

        // The action is called even when nothing was found, in which case it receives null and
        // false.
        if (reverseGeocodeAction != null) {
            reverseGeocodeAction.reverseGeocodeResult(geocodeText, isUniqueResult);
        }
    }

    public GeocodePoint getGeocodePoint() {
        return geocodePoint;
    }

    /**
     * Interface to get the geocode result
     */
    public interface GeocodeAction {
        void geocodeResult(Geocode geocode, boolean isUniqueResult);
    }

    /**
     * Interface to get the reverse geocode result
     */
    public interface ReverseGeocodeAction {
        void reverseGeocodeResult(String geocode, boolean isUniqueResult);
    }

    /**
     * Holds the centroid of the last place found; this class never sets its text.
     */
    public class GeocodePoint {
        private String text;
        private Point point;

        public GeocodePoint(Point point) {
            this.point = point;
        }

        public Point getPoint() {
            return point;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

}
