/*
 * Search panel over the map. It loads place-name suggestions for the current map's extent in the
 * background into an autocomplete field, and picking a suggestion or pressing Enter runs a geocode
 * lookup. A hit zooms the map view to the first result's extent, replaces any earlier pin in the
 * point graphics layer with one at its centroid, and slides up a panel naming the place. Create it
 * with newInstance, since the map, the map view and the graphics layer are passed in through
 * fields.
 */
package com.telrenor.gisagri.fragments.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeocodeDAO;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.List;

public class SearchTool extends Fragment{

    private ImageButton btnBack;
    private ImageButton btnClear;
    private AutoCompleteTextView actvSearchView;
    /**
     * Receives only the search pin: drawRuntimeCurrentMapPoint clears the layer before each add,
     * so after a search it holds that single graphic.
     */
    private GraphicsLayer pointGraphicsLayer;
    private MapView mapView;
    private GISagriMap currentMap;
    private LinearLayout geocodeDescription;
    /**
     * Optional callback that the back button runs after hiding the keyboard; when it is null, back
     * only hides the keyboard.
     */
    View.OnClickListener backOnClick;

    /**
     * The Bundle set here is empty and the three references live only in fields. currentMap must
     * be non-null because initGeocode reads its extent.
     */
    public static SearchTool newInstance(final GISagriMap currentMap, final MapView mapView,final GraphicsLayer pointGraphicsLayer) {
        SearchTool searchTool = new SearchTool();
        Bundle args = new Bundle();
        searchTool.setArguments(args);
        searchTool.mapView = mapView;
        searchTool.currentMap = currentMap;
        searchTool.pointGraphicsLayer = pointGraphicsLayer;
        return searchTool;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_tool, container, false);
        btnBack = (ImageButton) v.findViewById(R.id.fragment_search_tool_btn_back);
        btnBack.setOnClickListener(btnBackonClick());
        btnClear = (ImageButton) v.findViewById(R.id.fragment_search_tool_btn_clear);
        btnClear.setOnClickListener(btnClear_onClick());
        actvSearchView = (AutoCompleteTextView) v.findViewById(R.id.fragment_search_tool_actv_search);
        geocodeDescription = (LinearLayout) v.findViewById(R.id.fragment_search_tool_ll_location);
        // Focus goes to the search field and the keyboard is forced open so typing can start at
        // once. The result panel stays hidden until a search finds a point.
        actvSearchView.requestFocus();
        geocodeDescription.setVisibility(View.GONE);
        initGeocode();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        return v;
    }

    /**
     * Clears only the typed text; the pin and the result panel stay as they are.
     */
    private View.OnClickListener btnClear_onClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actvSearchView.setText("");
            }
        };
    }

    private View.OnClickListener btnBackonClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (backOnClick != null) backOnClick.onClick(v);
            }
        };
    }

    /**
     * The field is disabled and shows a loading hint while the background query runs. It then gets
     * its suggestion adapter and listeners and is enabled again in onPostExecute, which AsyncTask
     * runs on the UI thread after doInBackground returns, so geocodeOptionsList is set by then.
     */
    private void initGeocode() {

        if (actvSearchView != null){
            new AsyncTask<Void,Void,Void>(){
                List<String> geocodeOptionsList;
                @Override
                protected void onPreExecute() {
                    actvSearchView.setEnabled(false);
                    actvSearchView.setHint(R.string.loading_geocode_suggestions);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The suggestion query is limited to the envelope of the current map's extent.
                    geocodeOptionsList = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(currentMap.getExtent().getEnvelope());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(actvSearchView.getContext(), android.R.layout.simple_dropdown_item_1line, geocodeOptionsList);
                    actvSearchView.setAdapter(adapter);
                    actvSearchView.setAdapter(adapter);
                    actvSearchView.setImeOptions(3);
                    // Suggestions appear once two characters are typed, for example after "Sa" but
                    // not after "S".
                    actvSearchView.setThreshold(2);
                    actvSearchView.setSingleLine(true);
                    actvSearchView.setEms(15);

                    actvSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            InputMethodManager in = (InputMethodManager)actvSearchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                            // A picked suggestion is searched with exactly set to true, so the
                            // result panel reports an exact location.
                            searchByTextGeocode(adapter.getItem(position).toString(), true);

                        }
                    });
                    actvSearchView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only ACTION_DOWN is acted on, so one Enter press runs a single
                            // search rather than one for the down event and one for the up event.
                            if (event.getAction() == KeyEvent.ACTION_DOWN){
                                if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode ==66){
                                    InputMethodManager in = (InputMethodManager)actvSearchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                    // Typed text is searched with exactly set to false, so the
                                    // panel reports an approximate location. A null text becomes
                                    // an empty string, which searchByTextGeocode ignores.
                                    searchByTextGeocode(actvSearchView.getText() == null ? "" : actvSearchView.getText().toString(), false);
                                }
                            }
                            // Returning false leaves the key event to the field's default
                            // handling.
                            return false;
                        }
                    });
                    actvSearchView.setEnabled(true);
                    actvSearchView.setHint(R.string.search);
                }
            }.execute();
        }
    }

    /**
     * Null or empty text does nothing. Only the first geocode returned is used, and the map's
     * spatial reference is set on it before its extent and centroid are read. Any exception goes
     * to ExceptionManager, and the method returns true in every case, so the result does not tell
     * a hit from a miss.
     */
    public boolean searchByTextGeocode(String geocodeText, boolean exactly){
        try {
            if (geocodeText != null && !geocodeText.isEmpty()) {
                GeocodeDAO geocodeDAO = new GeocodeDAO();
                List<Geocode> geocodeList = geocodeDAO.getWhereGeocoding(geocodeText, exactly);
                        if (geocodeList != null && geocodeList.size() > 0) {
                            Geocode geocode = geocodeList.get(0);
                            geocode.setSpatialReference(mapView.getSpatialReference());
                            mapView.setExtent(geocode.getExtent());
                            com.esri.core.geometry.Point centroid = geocode.getCentroid();
                            showGeocodeResult(centroid, geocode.getDescricao(), exactly);
                        }
            }
        } catch (Exception exception) {
            ExceptionManager.manageException("SearchTool","searchByTextGeocode",exception);
        }
        return true;
    }

    /**
     * Nothing is shown unless both the point and the graphics layer exist. With a description, the
     * detail line says exact or approximate according to the flag. Without one, the name becomes
     * the undefined-place label and the detail line shows coordinates to five decimals: for
     * example, x -8.6291 becomes "-8.62910". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private void showGeocodeResult(com.esri.core.geometry.Point point, String description, boolean exactly){
        if (point != null && pointGraphicsLayer != null) {
            drawRuntimeCurrentMapPoint(point);
            if (geocodeDescription!= null){
                TextView txtLocationName = (TextView) geocodeDescription.findViewById(R.id.fragment_search_tool_tv_location_name);
                txtLocationName.setText(description == null ? getString(R.string.geocode_result_local_indefinido) : description);
                TextView txtLocationDetail = (TextView) geocodeDescription.findViewById(R.id.fragment_search_tool_tv_location_info);
                String textLocationDetail = exactly ? getString(R.string.geocode_result_local_exato) : getString(R.string.geocode_result_local_aproximado);
                if (description == null){
                    String px = String.format("%.5f",point.getX());
                    String py = String.format("%.5f",point.getY());
                    textLocationDetail = String.format(getString(R.string.geocode_result_coordenadas),px,py);
                }
                txtLocationDetail.setText(textLocationDetail);
                Animation bottomUp = AnimationUtils.loadAnimation(geocodeDescription.getContext(),R.anim.bottom_up);
                bottomUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel is made VISIBLE before the slide-up animation starts and stays so.
                        geocodeDescription.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // The 400 ms set here replaces any duration defined in the animation resource.
                bottomUp.setDuration(400);
                geocodeDescription.setVisibility(View.VISIBLE);
                geocodeDescription.startAnimation(bottomUp);
            }
        }
    }

    /**
     * Clears the layer before adding, so only the latest result's pin remains. From Lollipop on,
     * the pin comes from the mipmap resource; below that, from the drawable resource.
     */
    private void drawRuntimeCurrentMapPoint(Point p ){
        pointGraphicsLayer.removeAll();
        Drawable d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // minimo tem 21 - vetor
            d = ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);
        } else {
            // bitmap
            d = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.map_pin);
        }
        PictureMarkerSymbol pms = new PictureMarkerSymbol(d);
        Graphic g = new Graphic(p, pms);
        pointGraphicsLayer.addGraphic(g);
    }
}
