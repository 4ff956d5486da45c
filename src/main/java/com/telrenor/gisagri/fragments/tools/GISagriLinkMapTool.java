/*
 * Runs a map screen for an external caller: it reads the request from
 * GISagriApplication.GISagriLinkParameter and an app config from the database, finds two named
 * feature layers, filters and symbolizes them, and either just shows the map or lets the user pick
 * a feature and return one of its attribute values. Control runs from onCreateView through a
 * posted prepareViews into select or view setup, then into loadingLayersSettings. That task finds
 * the layers in the background and, back on the UI thread, filters the additional layer before the
 * primary one, because the primary filter reads the geometry the additional filter may build. In
 * select mode a map tap fills preSelectedItem, and the identify, go-to and minimize tabs act on
 * it. Confirming packs the chosen value into a JSON result Intent, and an optional GPS buffer
 * listener shows the confirm button only while the selected feature touches the user's buffered
 * position.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteResult;
import com.esri.core.tasks.query.QueryParameters;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.EsriLoginActivity;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.IdentifyToolResultAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GISagriLink.ConfigExtraLayer;
import com.telrenor.gisagri.models.GISagriLink.ConfigLayer;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkReturn;
import com.telrenor.gisagri.models.GISagriLink.Symbology;
import com.telrenor.gisagri.models.IdentifyAttributeValue;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.Constants;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields here are shared by view listeners, AsyncTask callbacks and the location listener. Apart
 * from the layer lookup in doInBackground, they are written on the UI thread.
 */
public class GISagriLinkMapTool extends FragmentTool {

    /*Classe com a logica do External Map (GIS do Agricultor Link) */
    private OnFragmentInteractionListener mListener;
    /**
     * Loaded in onCreateView from the application id and key in the link parameters. It supplies
     * the layer names used to find primaryLayer and additionalLayer, and a null result stops the
     * screen with an error reply.
     */
    private GISagriLinkAppConfig applicationConfig;
    /**
     * Layer the user selects from and that gets symbology and filters. It stays null until the
     * layer-loading task finds it by name, and the tap, identify, minimize and spatial-validation
     * code all dereference it.
     */
    private FeatureLayer primaryLayer;
    /**
     * Context layer. Its where clause can produce spatialGeometryFilter, which then limits which
     * primary features are shown.
     */
    private FeatureLayer additionalLayer;

    private MapView mapView;
    private MapActivity mapActivity;
    /**
     * Set as the activity result by finishTool. It is built only by finishExternalCall, so closing
     * through the menu or back button before that returns RESULT_OK with a null Intent.
     */
    private Intent dataToReturn;

    private View space;
    private Toolbar toolbar;
    private Toolbar selectionToolbar;
    private FloatingActionButton gpsButton;
    private NestedScrollView selectResult;
    private FloatingActionButton appActionButtonSelectResult;
    private TabLayout tools;
    private AutoCompleteTextView searchBox;
    private NestedScrollView genericInfo;
    private Toolbar toolbarInsideTool;

    /* locação */
    private MapActivity.GPSMode gpsMode = MapActivity.GPSMode.INATIVO;
    /**
     * Taken from the activity's offline location manager when there is one, otherwise from the map
     * view. forceGPS and toggleGPS do nothing while it is null.
     */
    private LocationDisplayManager ldm;
    private boolean gpsOn = true;

    //Controles de gestão de interação com usuário
    private OnSingleTapListener mOldOnSingleTapListener; //Eventos para o click no mapa
    /**
     * Becomes SELECT only in prepareSelectMode. isSelectWithSpatialValidation checks it, so in
     * VIEW mode the GPS button can always be toggled.
     */
    private ActionMode currentActionMode = ActionMode.VIEW; //Modo de visualização atual
    //Controle da filtragem espacial
    private Geometry spatialGeometryFilter;

    /**
     * Confirmed selections. checkSelection returns the result as soon as the list size equals its
     * fixed maximum of 1.
     */
    private List<SelectedItem> selectedItems = new LinkedList<SelectedItem>();

    /**
     * Feature and return value from the latest successful tap, kept until a later tap replaces it.
     * Only the tap handler's exception path clears it, so minimizing the panel still leaves it
     * available to identify and route.
     */
    private SelectedItem preSelectedItem;

    /**
     * Return-field values of primary features that intersect the GPS buffer, recomputed on each
     * location fix. It is null when the layer is missing or the query fails.
     */
    private List<Object> intersectedItem = new LinkedList<Object>();

    private GraphicsLayer extraGraphicLayerBelowPrimary; //Conterá rotas e indicações abaixo da da camada principal - mostra a rota e navegação

    private GraphicsLayer extraGraphicLayerAbovePrimary;//Conterá indicações acima da camada principal

    RouteTool insideRouteTool; //Ferramenta de rotas
    private FloatingActionButton fabNavigation;

    /**
     * Graphic id of the drawn route in the lower graphics layer. Zero means nothing has been drawn
     * yet, so showRouteResult removes the old route only when the id is positive.
     */
    int routeGraphicId; //Guarda o ID da rota - desenhada abaixo da camada principal

    /**
     * Id of the GPS buffer polygon drawn by SelectLocationListener. It is replaced on every fix,
     * and zero is treated as no graphic.
     */
    int spatialValidateSelectGraphicId; //Validação espacial na seleção

    public GISagriLinkMapTool() {

    }

    /**
     * VIEW only displays the filtered map. SELECT installs the tap-to-select listener and the
     * result panel.
     */
    enum ActionMode {
        VIEW,
        SELECT
    }

    enum InTools {
        GO_TO;

        /**
         * Maps id 0 to GO_TO. Any other id gives null.
         */
        public static InTools getAction(int id) {
            InTools action = null;
            switch (id) {
                case 0:
                    action = GO_TO;
                    break;
            }
            return action;
        }
    }

    /**
     * The argument bundle stays empty. All request data comes from the static
     * GISagriApplication.GISagriLinkParameter.
     */
    public static GISagriLinkMapTool newInstance() {
        GISagriLinkMapTool fragment = new GISagriLinkMapTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View currentView = inflater.inflate(R.layout.fragment_external_map_tool, container, false);
        // Any failure here, such as missing link parameters or missing app config, ends the
        // activity with a failure reply through finishExternalCall. The inflated view is still
        // returned.
        try {
            mapActivity = (MapActivity) getActivity();
            mapView = mapActivity.getCurrentMapView();

            // The parameters are checked before any view is bound, because every later step reads
            // them.
            if (GISagriApplication.GISagriLinkParameter == null) {
                throw new Exception(getString(R.string.msg_error_gisagri_link_params));
            }
            space = currentView.findViewById(R.id.external_map_dummy);
            toolbar = (Toolbar) currentView.findViewById(R.id.external_map_toolbar);
            selectionToolbar = (Toolbar) currentView.findViewById(R.id.external_map_selection_toolbar);
            gpsButton = (FloatingActionButton) currentView.findViewById(R.id.external_map_gps);
            selectResult = (NestedScrollView) currentView.findViewById(R.id.gisagri_link_select_result);
            appActionButtonSelectResult = (FloatingActionButton) currentView.findViewById(R.id.bs_gisagri_link_action);
            searchBox = (AutoCompleteTextView) currentView.findViewById(R.id.external_map_search_box_text);
            genericInfo = (NestedScrollView) currentView.findViewById(R.id.external_map_generic_text);
            fabNavigation = (FloatingActionButton) currentView.findViewById(R.id.external_map_navigation_tool);
            tools = (TabLayout) currentView.findViewById(R.id.bs_gisagri_link_tab);
            toolbarInsideTool = (Toolbar) currentView.findViewById(R.id.external_map_toolbar_inside_tool);
            applicationConfig = Database.TABLE_GISAGRI_LINK_APP.getAppConfig(
                    GISagriApplication.GISagriLinkParameter.getApplication_id(),
                    GISagriApplication.GISagriLinkParameter.getApplication_key());
            if (applicationConfig == null) {
                throw new Exception("Erro ao carregar informa\ufffd\ufffdes da aplica\ufffd\ufffdo");
            }
            // prepareViews is posted to the view's queue because it calls getView() through
            // forceSearchBoxVisibility and changeSelectText, and getView() returns null until
            // onCreateView has returned.
            currentView.post(new Runnable() {
                @Override
                public void run() {
                    prepareViews();
                }
            });
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "onCreateView", e);
            finishExternalCall(false, "ERROR", e.getMessage()); //Refazer enviando a mensagem
        }
        return currentView;
    }



    private void prepareViews() {
        // Only the exact, case-sensitive action "SELECT" turns on selection. Any other value,
        // including null, gives view mode.
        if ("SELECT".equals(GISagriApplication.GISagriLinkParameter.getAction())) {
            prepareSelectMode();
        } else {
            prepareViewMode();
        }
        mapActivity.setSupportActionBar(toolbar);
        showTitleInformation(toolbar, GISagriApplication.GISagriLinkParameter.getDisplay().getTitle());
        // The toolbar is tinted white again after a 200 ms delay on the UI thread.
        // loadingLayersSettings tints it once more when the layers have loaded.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                colorizeToolbar(toolbar);
            }
        }, 200);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGPS();
            }
        });
        ldm = mapActivity.getCurrentLocationDisplayManager(); //seta ldm do offline
        if (ldm == null) {
            ldm = mapView.getLocationDisplayManager();
        }
        // This must run after ldm is set, because the task's onPostExecute calls forceGPS(true),
        // which does nothing while ldm is null.
        loadingLayersSettings();
        // Tints the search box's compound icons white, the same colour used for the toolbar.
        Drawable[] drawables = searchBox.getCompoundDrawables();
        int color = ResourcesUtil.getColorFromResources(getActivity(), R.color.white);
        ColorUtils.colorizeDrawables(drawables, color);
    }

    /**
     * Applies the white resource colour to the toolbar through ColorUtils. It is called more than
     * once so that items added later also get tinted.
     */
    private void colorizeToolbar(Toolbar toolbarView) {
        int color = ResourcesUtil.getColorFromResources(getActivity(), R.color.white);
        ColorUtils.colorizeToolbar(toolbarView, color);
    }

    /**
     * Mostra o titulo da ferramenta
     *
     * @param toolbar
     * @param title
     */
    private void showTitleInformation(Toolbar toolbar, String title) {
        // Does nothing when the toolbar is null. The up arrow, menu icon and title are set only
        // when the activity actually has a support action bar after the toolbar is installed.
        if (toolbar != null) {
            mapActivity.setSupportActionBar(toolbar);
            if (mapActivity.getSupportActionBar() != null) {
                mapActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                mapActivity.getSupportActionBar().setTitle(title);
            }
        }
    }

    /**
     * Mostra a mensagem de ajuda da aplicacao
     */
    private void showApplicationHelp() {
        // The dialog body comes from the link parameters' display info. The OK button only closes
        // the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        View vw = mapActivity.getLayoutInflater().inflate(R.layout.dialog_external_map_help, null);
        alertDialog.setView(vw);
        TextView txtTlt = (TextView) vw.findViewById(R.id.dlg_txt_help_title);
        txtTlt.setText(getString(R.string.help));
        TextView txt = (TextView) vw.findViewById(R.id.dlg_txt_help_content);
        txt.setText(GISagriApplication.GISagriLinkParameter.getDisplay().getInfo());
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Toggles the whole search container. showHideSearchBox hides only the text field, so the two
     * can leave the box in different combined states.
     */
    private void toggleSearchBox() {
        View view = getView();
        if (view != null) {
            LinearLayout lytSearchBox = (LinearLayout) view.findViewById(R.id.external_map_search_box);
            if (lytSearchBox.getVisibility() == View.VISIBLE) {
                lytSearchBox.setVisibility(View.GONE);
            } else {
                lytSearchBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the search container's visibility directly. It does nothing while the fragment has no
     * view, which is why prepareViews runs only after the post.
     */
    private void forceSearchBoxVisibility(boolean visible) {
        View view = getView();
        if (view != null) {
            LinearLayout lytSearchBox = (LinearLayout) view.findViewById(R.id.external_map_search_box);
            lytSearchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showHideSearchBox(boolean show) {
        if (searchBox != null) {
            searchBox.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The result code is always RESULT_OK, also on error paths. Success or failure travels only
     * inside the JSON in dataToReturn.
     */
    private void finishTool() {
        if (mapActivity != null) {
            mapActivity.setResult(Activity.RESULT_OK, dataToReturn);
            mapActivity.finish();
        }
    }

    /**
     * Wraps the flag, reason and payload in a GISagriLinkReturn, serializes it with Gson into
     * Intent.EXTRA_TEXT and finishes. For example, confirming a feature whose return value is 42
     * sends success true, reason "OK" and the message list [42].
     */
    private void finishExternalCall(boolean success, String reason, Object message) {
        dataToReturn = new Intent();
        GISagriLinkReturn returnObj = new GISagriLinkReturn(success, reason, message);

        Type token = new TypeToken<GISagriLinkReturn>() {
        }.getType();
        Gson gson = new Gson();
        String json = gson.toJson(returnObj, token);

        dataToReturn.putExtra(Intent.EXTRA_TEXT, json);
        finishTool();
    }

    /**
     * Enabling turns on the accuracy circle, pans the map to the position, starts location updates
     * and sets the "on" icon. Disabling stops updates and restores the plain icon. gpsMode records
     * the state for toggleGPS.
     */
    private void forceGPS(boolean enable) {
        if (ldm != null) {
            if (enable) {
                ldm.setAccuracyCircleOn(true);
                ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                ldm.start();
                gpsButton.setImageResource(R.drawable.ic_action_gps_on);
                gpsMode = MapActivity.GPSMode.GPS;
                gpsOn = true;
            } else {
                gpsMode = MapActivity.GPSMode.INATIVO;
                ldm.stop();
                gpsButton.setImageResource(R.drawable.ic_action_gps);
                gpsOn = false;
            }
        }
    }

    /**
     * While select mode has spatial validation, GPS cannot be switched off, because the location
     * listener's fixes are what allow the confirm button to appear.
     */
    private void toggleGPS() {
        if (isSelectWithSpatialValidation()) { //Bloquear o desligar o GPS dentro do modo select
            Toast.makeText(getActivity(), getString(R.string.msg_error_block_disable_gps), Toast.LENGTH_LONG).show();
        } else {
            if (ldm != null) { //Se o ldm do offline foi carregado
                if (gpsMode == MapActivity.GPSMode.INATIVO) {
                    forceGPS(true);
                } else {
                    forceGPS(false);
                }
            }
        }
    }

    /**
     * Order matters here: the tap listener and result tabs are set up before the location
     * listener. The layers and the lower graphics layer that listener draws on are created later,
     * by loadingLayersSettings.
     */
    private void prepareSelectMode() {
        currentActionMode = ActionMode.SELECT;
        space.setVisibility(View.VISIBLE);
        prepareActionButtonToSelect();
        defineOnMapClick();
        prepareSelectResultTools();
        forceSearchBoxVisibility(false);
        prepareSpatialValidateToSelect();
    }

    private void prepareActionButtonToSelect() {
        // mutate() gives this drawable its own state, so the white colour filter does not tint
        // other users of the same icon resource.
        Drawable actionCheckIcon = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_check).mutate();
        int color = ResourcesUtil.getColorFromResources(getActivity(), R.color.white);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);
        actionCheckIcon.setColorFilter(colorFilter);
        appActionButtonSelectResult.setImageDrawable(actionCheckIcon);
        appActionButtonSelectResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSelection();
            }
        });
    }

    /**
     * Adds tabs tagged IDENTIFY, optionally GOTO, and MINIMIZE. These tag strings must match the
     * cases in selectTabTool, which the listener calls with the tab's tag.
     */
    private void prepareSelectResultTools() {
        if (selectResult != null) {
            TabLayout.Tab identifyTab = tools.newTab();
            identifyTab.setTag("IDENTIFY");
            View viewIdentify = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_identify, null);
            identifyTab.setCustomView(viewIdentify);
            tools.addTab(identifyTab);
            // GOTO is offered only when the request's tools list contains it. If the selection
            // toolbar already has a menu item with id 0, the method returns here, so neither the
            // go-to tab, the minimize tab nor the tab listener is added.
            if (GISagriApplication.GISagriLinkParameter.getTools().contains("GOTO")) {
                if (selectionToolbar.getMenu().findItem(InTools.GO_TO.ordinal()) != null)
                    return;
                TabLayout.Tab goToTab = tools.newTab();
                goToTab.setTag("GOTO");
                View viewGoTo = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_goto, null);
                goToTab.setCustomView(viewGoTo);
                tools.addTab(goToTab);
            }
            TabLayout.Tab minTab = tools.newTab();
            minTab.setTag("MINIMIZE");
            View viewMinimize = getActivity().getLayoutInflater().inflate(R.layout.custom_tab_minimize, null);
            minTab.setCustomView(viewMinimize);
            tools.addTab(minTab);

            // Reselecting a tab runs its action again, so tapping IDENTIFY twice opens the
            // attribute list twice.
            tools.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectTabTool((String) tab.getTag());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    selectTabTool((String) tab.getTag());
                }
            });
        }
    }

    /**
     * MINIMIZE clears the map highlight and hides the panel, but preSelectedItem is kept. Tags not
     * listed here are ignored.
     */
    private void selectTabTool(String tag) {
        switch (tag) {
            case "IDENTIFY":
                identifyAction();
                break;
            case "GOTO":
                routeAction();
                break;
            case "MINIMIZE":
                primaryLayer.clearSelection();
                showHideSelectResult(false);
                break;
        }
    }

    /**
     * Picks the first feature within 25 pixels of the tap and reads the configured return field.
     * The panel title is that value, or the label template with each {field} replaced by the
     * feature's attribute. For example, "Lote {ID} ({NOME})" with ID 7 and NOME A gives "Lote 7
     * (A)". A null attribute throws here, and the tap listener then clears preSelectedItem and
     * hides the panel.
     */
    private void selectInFeatureLayer(float x, float y) {
        primaryLayer.clearSelection();
        long[] ids = primaryLayer.getFeatureIDs(x, y, 25);
        // When nothing is hit, or the request has no select option, the panel is hidden but the
        // previous preSelectedItem stays in place.
        if (ids.length > 0 && GISagriApplication.GISagriLinkParameter.getSelect_option() != null) {
            final long id = ids[0];
            Feature feature = primaryLayer.getFeature(id);
            String field = GISagriApplication.GISagriLinkParameter.getSelect_option().getReturn_field();
            Object selectedValue = feature.getAttributes().get(field);
            String label = GISagriApplication.GISagriLinkParameter.getSelect_option().getLabel();
            String title;
            if (TextUtils.isEmpty(label)) {
                title = selectedValue.toString();
            } else {
                Pattern p = Pattern.compile("(\\{(\\w+)\\})+");
                Matcher m = p.matcher(label);
                while (m.find()) {
                    String inField = m.group(2);
                    Object inSelectedValue = feature.getAttributes().get(inField);
                    label = label.replace("{" + inField + "}", inSelectedValue.toString());
                }
                title = label;
            }
            primaryLayer.selectFeature(id);
            changeSelectText(title, "");
            preSelectedItem = new SelectedItem(feature, selectedValue);
            showHideSelectResult(true);
        } else {
            showHideSelectResult(false);
        }
    }

    /**
     * Fills the two text views of the result panel. The only caller in this class passes an empty
     * description.
     */
    private void changeSelectText(String title, String description) {
        TextView titleTxt = (TextView) getView().findViewById(R.id.bs_gisagri_link_tit);
        TextView descriptionTxt = (TextView) getView().findViewById(R.id.bs_gisagri_link_dsc);
        titleTxt.setText(title);
        descriptionTxt.setText(description);
    }

    /**
     * The GPS button and the result panel are shown in turns. Showing the panel hides the generic
     * info sheet and re-checks spatial validation, which decides whether the confirm button is
     * visible.
     */
    private void showHideSelectResult(boolean show) {
        showHideGPSButton(!show);
        selectResult.setVisibility(!show ? View.GONE : View.VISIBLE);
        if (show) {
            if (genericInfo != null)
                genericInfo.setVisibility(View.GONE);
            checkIntersectSelectionSpatialValidation();
        }
    }

    private void showHideGPSButton(boolean show) {
        if (gpsButton != null) {
            gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the buffer from the SelectLocationListener attached to ldm. With no fix yet, or with
     * another listener attached, the location is null and the confirm button is hidden.
     */
    private void checkIntersectSelectionSpatialValidation() {
        if (isSelectWithSpatialValidation()) {
            LocationListener listener = ldm.getLocationListener();
            Polygon location = listener instanceof SelectLocationListener ? ((SelectLocationListener) listener).getLocationWithBuffer() : null;
            boolean intersects = location != null && GeometryEngine.intersects(location, preSelectedItem.getFeature().getGeometry(), mapView.getSpatialReference());
            if (intersects) {
                appActionButtonSelectResult.setVisibility(View.VISIBLE);
            } else {
                appActionButtonSelectResult.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With spatial validation on, a listener is attached that buffers each fix by the configured
     * tolerance and tests the return field of features. Without it, the confirm button is simply
     * shown.
     */
    private void prepareSpatialValidateToSelect() {
        if (isSelectWithSpatialValidation()) {
            int buffer = GISagriApplication.GISagriLinkParameter.getSelect_option().getSpatial_validation_tolerance();
            String fieldToSelect = GISagriApplication.GISagriLinkParameter.getSelect_option().getReturn_field();
            mapView.getLocationDisplayManager().setLocationListener(new SelectLocationListener(buffer, fieldToSelect));
        } else {
            appActionButtonSelectResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only in SELECT mode with a spatial_validation of "S". Any exception, such as a missing
     * select option, yields false.
     */
    private boolean isSelectWithSpatialValidation() {
        boolean result = false;
        try {
            if (currentActionMode == ActionMode.SELECT) {
                result = "S".equals(GISagriApplication.GISagriLinkParameter.getSelect_option().getSpatial_validation());
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Adds the pending item, then replies once the list size reaches the fixed maximum of 1. With
     * that maximum, the first confirmation sends the list of values and closes the screen.
     */
    private void checkSelection() {
        selectedItems.add(preSelectedItem);
        Integer maxRecords = 1;
        if (maxRecords.intValue() == selectedItems.size()) {
            List<Object> returnObject = new LinkedList<Object>();
            for (SelectedItem item : selectedItems) {
                returnObject.add(item.getValue());
            }
            finishExternalCall(true, "OK", returnObject);
        }
    }

    /**
     * Validates in order that an item is selected, route files exist, the stored ESRI license is
     * the standard one and a current GPS position exists. Each failure shows an alert. The finally
     * block always closes the progress dialog and hides the result panel, also on the early return
     * when nothing is selected.
     */
    private void routeAction() {
        ProgressDialog progressDialog = ProgressDialog.show(getContext(),
                getString(R.string.title_gisagri_link_dlg_route),
                getString(R.string.msg_gisagri_link_dlg_route_solve), false);
        try {
            progressDialog.show();
            if (preSelectedItem == null)
                return;
            if (!RouteTool.existsRouteFiles()) {
                throw new Exception(getString(R.string.routes_tools_indps));
            }
            if (!(EsriLoginActivity.STANDARD_LICENSE.equals(PreferenceManager.getInstance().getGeneralPreferences("ESRILicense")))) {
                throw new Exception(getString(R.string.routes_tools_license_not_found));
            }
            if (insideRouteTool == null) {
                insideRouteTool = RouteTool.insideRouteTool(mapView);
            }
            insideRouteTool.setExternalRoute(externalRouteEvent());
            Point currentPosition = insideRouteTool.getCurrentLocation(getContext());
            if (currentPosition == null) {
                throw new Exception(getString(R.string.tool_go_to_msg_gps_title_not_found));
            }

            Point finishPoint = null;

            // The destination is the point itself, the centre of a line's envelope, or the
            // polygon's label point. Any other geometry type leaves it null, and an error is
            // raised.
            switch (preSelectedItem.getFeature().getGeometry().getType()) {
                case POINT:
                    finishPoint = (Point) preSelectedItem.getFeature().getGeometry();
                    break;
                case LINE:
                case POLYLINE:
                    // For example, a line from (0,0) to (10,4) has an envelope whose centre is
                    // (5,2).
                    Envelope envelope = new Envelope();
                    preSelectedItem.getFeature().getGeometry().queryEnvelope(envelope);
                    finishPoint = envelope.getCenter();
                    break;
                case POLYGON:
                    finishPoint = GeometryEngine.getLabelPointForPolygon((Polygon) preSelectedItem.getFeature().getGeometry(), mapView.getSpatialReference());
                    break;
            }
            if (finishPoint == null)
                throw new Exception(getString(R.string.tool_go_to_msg_destination_not_found));
            calculateRoute(currentPosition, finishPoint);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "routeAction", e);
            DialogUtils.showAlertDialog(getContext(), getString(R.string.tool_go_to), e.getMessage());
        } finally {
            progressDialog.dismiss();
            showHideSelectResult(false);
        }
    }

    /**
     * Errors thrown by doRoute are logged and handled the same as getting no route: the info sheet
     * is hidden and a snackbar is shown. A route switches auto-pan to compass mode before it is
     * drawn.
     */
    private void calculateRoute(Point currentPosition, Point finishPoint) {
        //Calcular rota
        RouteResult route = null;
        try {
            route = insideRouteTool.doRoute(currentPosition, finishPoint);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "routeAction / doRoute", e);
        }

        if (route == null) {
            if (genericInfo != null)
                genericInfo.setVisibility(View.GONE);
            Snackbar.make(mapView, getString(R.string.tool_go_to_msg_route_not_found), Snackbar.LENGTH_LONG).show();
        } else {
            ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);
            showRouteResult(route);
        }
    }

    /**
     * Callbacks from RouteTool. Closing a route brings back the GPS and navigation buttons, and a
     * recalculation request reuses calculateRoute with the new end points.
     */
    private RouteTool.IExternalRoute externalRouteEvent() {
        return new RouteTool.IExternalRoute() {
            /* Evento ao fechar a rota */
            @Override
            public void onCloseRoute() {
                showHideGPSButton(true);
                fabNavigation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRecalculateRoute(Point from, Point to) {
                calculateRoute(from, to);
            }
        };
    }

    /**
     * Mostra o resultado da rota
     *
     * @param routeResult
     */
    private void showRouteResult(final RouteResult routeResult) {
        // Replaces any earlier route graphic and draws only the first route. The map then zooms to
        // its envelope, enlarged by inflate(3, 6), and the info sheet shows the formatted total
        // kilometres while the inner toolbar replaces the main one.
        if (routeResult != null) {
            if (routeGraphicId > 0 && extraGraphicLayerBelowPrimary != null)
                extraGraphicLayerBelowPrimary.removeGraphic(routeGraphicId);
            Route route = routeResult.getRoutes().get(0);
            Graphic routeGraphic = new Graphic(route.getRouteGraphic().getGeometry(), insideRouteTool.getDefaultRouteSymbol());
            routeGraphicId = extraGraphicLayerBelowPrimary.addGraphic(routeGraphic);
            Envelope extent = new Envelope();
            route.getRouteGraphic().getGeometry().queryEnvelope(extent);
            extent.inflate(3, 6);
            mapView.setExtent(extent);

            if (genericInfo != null) {
                TextView infoText = (TextView) genericInfo.findViewById(R.id.generic_info_bottom_sheet_text);
                infoText.setText(RouteTool.formatDistance(route.getTotalKilometers()));
                genericInfo.setVisibility(View.VISIBLE);
                toolbarInsideTool.setTitle("Ir para");
                toolbarInsideTool.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                showHideSearchBox(false);
                fabNavigation.setVisibility(View.VISIBLE);
                fabNavigation.setOnClickListener(fabNavigationOnClick(route));
            }
        }
    }

    /**
     * The listener captures the route it was built with. Each new route result installs a fresh
     * listener, so navigation always uses the latest route.
     */
    private View.OnClickListener fabNavigationOnClick(final Route route) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (insideRouteTool != null) {
                    insideRouteTool.confirmNavigationMode(getActivity(), route);
                    showHideGPSButton(false);
                    fabNavigation.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * The selected feature's attribute map is converted into display rows in the background using
     * the primary table's field definitions, and the list dialog opens on the UI thread. The cast
     * assumes the attribute map is a HashMap.
     */
    private void identifyAction() {
        if (preSelectedItem == null) {
            Toast.makeText(getContext(), getString(R.string.msg_error_gisagri_map_identify), Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Integer, Void>() {
                private ProgressDialog progressDialog;
                private List<IdentifyAttributeValue> identifyValues;

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.title_gisagri_link_identify),
                            getString(R.string.msg_gisagri_link_identify_loading), false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    identifyValues = IdentifyTool.convertHashMap2IdentifyArray((HashMap<String, Object>) preSelectedItem.getFeature().getAttributes(),
                            primaryLayer.getFeatureTable());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    progressDialog.dismiss();
                    DialogUtils.showDialogGenericList(getActivity(), getString(R.string.title_gisagri_link_identify),
                            new IdentifyToolResultAdapter(identifyValues));
                }
            }.execute();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }


    private void search() {

    }

    /**
     * Prepara o mapa para o modo de visualização (desativa modo de seleção)
     */
    private void prepareViewMode() {
        currentActionMode = ActionMode.VIEW;
        space.setVisibility(View.GONE);
    }

    /**
     * Keeps the map's previous tap listener in mOldOnSingleTapListener before replacing it. Any
     * exception during selection is printed and resets the pending selection and the panel.
     */
    private void defineOnMapClick() {
        mOldOnSingleTapListener = mapView.getOnSingleTapListener();
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(float x, float y) {
                try {
                    selectInFeatureLayer(x, y);
                } catch (Exception e) {
                    e.printStackTrace();
                    preSelectedItem = null;
                    showHideSelectResult(false);
                }
            }
        });
    }

    /**
     * Elabora a filtragem das camadas
     */
    private void loadingLayersSettings() {
        // The dialog's message is first the loading text, then the filter text sent through
        // mHandler once both layers are found.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.title_gisagri_link_dlg_back_confirm)
                , getString(R.string.msg_gisagri_link_loading_map), false);
        final Layer[] layers = mapView.getLayers();

        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mString = (String) msg.obj;
                progressDialog.setMessage(mString);
            }
        };

        // Layer lookup runs off the UI thread; both filters are applied on the UI thread in
        // onPostExecute. Progress text goes through
        // mHandler, which was created on the UI thread because this method is reached from the
        // view's post().
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // Stops scanning once both layers are set. The main-layer name is checked
                    // first, and layers that are not FeatureLayer are skipped.
                    for (Layer layer : layers) {
                        if (primaryLayer != null && additionalLayer != null)
                            break;

                        if (layer instanceof FeatureLayer) {
                            if (layer.getName().equals(applicationConfig.getNmMainLayer())) {
                                primaryLayer = (FeatureLayer) layer;
                            } else if (layer.getName().equals(applicationConfig.getNmExtraLayer())) {
                                additionalLayer = (FeatureLayer) layer;
                            }
                        }
                    }
                    // Se as duas camadas não foram localizadas
                    if (primaryLayer == null || additionalLayer == null) {
                        throw new Exception("");
                    }
                    Message msg = new Message();
                    msg.obj = getString(R.string.msg_gisagri_link_loading_map_filter);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "loadingLayersSettings > doInBackground", e);
                    finishExternalCall(false, "ERROR", e.getMessage()); //Refazer enviando a mensagem
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (primaryLayer != null && additionalLayer != null) {
                    try {
                        // The additional filter must run first: it may build
                        // spatialGeometryFilter, which applyPrimaryLayerFilter reads to choose
                        // between spatial and plain filtering.
                        applyAdditionalLayerFilter();
                        applyPrimaryLayerFilter();
                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getName(), "loadingLayersSettings > onPostExecute", e);
                        finishExternalCall(false, "ERROR", e.getMessage()); //Refazer enviando a mensagem
                    }
                }
                // Runs whether or not the layers loaded: the dialog closes, the toolbar is tinted
                // again and GPS is forced on.
                progressDialog.dismiss();
                colorizeToolbar(toolbar);
                forceGPS(true);
            }
        }.execute();
    }

    /**
     * Se existir camada adicional - ela será aplicada
     *
     * @throws Exception
     */
    private void applyAdditionalLayerFilter() throws Exception {
        // The layer is visible only when the visible flag is "S". A where clause becomes its
        // definition expression and, with spatial_filter "S", also the source of the spatial
        // filter geometry. The map then zooms to the layer's extent whether or not a clause
        // exists.
        try {
            if (additionalLayer != null) {
                ConfigExtraLayer extraLayer = GISagriApplication.GISagriLinkParameter.getAdditional_layer();
                additionalLayer.setVisible("S".equals(extraLayer.getVisible()));
                if (extraLayer.getWhere_clause() != null) {
                    additionalLayer.setDefinitionExpression(extraLayer.getWhere_clause());
                    if ("S".equals(extraLayer.getSpatial_filter())) {
                        prepareSpatialFilter(extraLayer.getWhere_clause());
                    }
                }
                mapView.setExtent(additionalLayer.getExtent());
            }
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "applyAdditionalLayerFilter", e);
            throw e;
        }
    }

    /*Cria uma geometria de filtragem espacial*/
    private void prepareSpatialFilter(String whereClause) throws Exception {
        try {
            QueryParameters queryParameters = new QueryParameters();
            queryParameters.setOutSpatialReference(mapView.getSpatialReference());
            queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
            queryParameters.setReturnGeometry(true);
            queryParameters.setWhere(whereClause);
            Future<FeatureResult> result = additionalLayer.getFeatureTable().queryFeatures(queryParameters, null);

            if ((int) result.get().featureCount() > 100) { //Se a qtd de pontos for maior que 100
                spatialGeometryFilter = additionalLayer.getExtent();
            } else {
                List<Geometry> geometries = new LinkedList<Geometry>();
                for (Object element : result.get()) {
                    if (element instanceof Feature) {
                        Feature feature = (Feature) element;
                        geometries.add(feature.getGeometry());
                    }
                }
                spatialGeometryFilter = GeometryEngine.union(geometries.toArray(new Geometry[geometries.size()]), mapView.getSpatialReference());//Geometria do filtro
            }
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "prepareSpatialFilter", e);
            throw e;
        }
    }


    /**
     * Aplica os filtros para a camada principal
     *
     * @throws Exception
     */
    private void applyPrimaryLayerFilter() throws Exception {
        // Nothing is changed unless the primary layer's visible flag is "S". In that case the
        // symbology and the two auxiliary graphics layers are applied first. With a spatial
        // filter, the map zooms to that geometry, replacing the extent set by the additional
        // filter, and features are filtered by geometry and clause; otherwise only the clause is
        // applied.
        try {
            if (primaryLayer != null) {
                ConfigLayer layer = GISagriApplication.GISagriLinkParameter.getPrimary_layer();
                boolean visible = "S".equals(layer.getVisible());
                if (visible) {
                    applySymbology(primaryLayer, GISagriApplication.GISagriLinkParameter.getPrimary_layer().getSymbology());
                    addBaseAuxGraphicLayer();
                    if (spatialGeometryFilter != null) {
                        mapView.setExtent(spatialGeometryFilter);
                        applyPrimaryLayerSpatialFilter(layer.getWhere_clause());
                    } else {
                        if (layer.getWhere_clause() != null) {
                            primaryLayer.setDefinitionExpression(layer.getWhere_clause());
                            //Foi zoomado na camada adcioanal
                        }
                        primaryLayer.setVisible(true); //sempre fica visivel
                    }
                }
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "applyPrimaryLayerFilter", e);
            throw e;
        }
    }

    /**
     * The map's layer array is captured before inserting, so layers.length is the original count.
     * For example, with [base, primary, other] and index 1, the lower layer goes to 1, giving
     * [base, below, primary, other], and the upper layer goes to 3, giving [base, below, primary,
     * above, other]. If the primary layer was last, newIndex equals length + 1 and the upper layer
     * is appended instead.
     */
    private void addBaseAuxGraphicLayer() {
        extraGraphicLayerBelowPrimary = new GraphicsLayer();
        extraGraphicLayerAbovePrimary = new GraphicsLayer();

        Layer[] layers = mapView.getLayers();
        int index = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == primaryLayer) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            mapView.addLayer(extraGraphicLayerBelowPrimary);
            mapView.addLayer(extraGraphicLayerAbovePrimary);
        } else {
            mapView.addLayer(extraGraphicLayerBelowPrimary, index);
            int newIndex = index + 2;
            if (newIndex == layers.length + 1) {
                mapView.addLayer(extraGraphicLayerAbovePrimary);
            } else {
                mapView.addLayer(extraGraphicLayerAbovePrimary, newIndex);
            }
        }
    }

    /**
     * Filtra a camada geográfica por uma geometria espacial e por uma clausula where
     *
     * @param whereClause
     */
    private void applyPrimaryLayerSpatialFilter(String whereClause) throws Exception {
        // Runs a blocking query for features that intersect spatialGeometryFilter and match the
        // clause. The clause is only sent with the query, while the definition expression is
        // rebuilt from the object ids returned.
        if (spatialGeometryFilter != null) {
            try {
                QueryParameters queryParameters = new QueryParameters();
                queryParameters.setOutSpatialReference(mapView.getSpatialReference());
                queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                queryParameters.setReturnGeometry(true);
                queryParameters.setGeometry(spatialGeometryFilter);
                if (whereClause != null) {
                    queryParameters.setWhere(whereClause);
                }
                Future<FeatureResult> result = primaryLayer.getFeatureTable().queryFeatures(queryParameters, null);
                // With zero hits, the definition expression "1=2" matches no feature, so nothing
                // is drawn while the layer itself remains visible.
                if (result.get().featureCount() == 0) {
                    //Mais importante que esse ponto esteja com a visibilidade como ativo e não desativo
                    primaryLayer.setDefinitionExpression("1=2");
                } else {
                    Field oIDField = getOIDFiledFromFeatureLayer(primaryLayer);
                    int count = 0;
                    String spatialFilterWhereClause;
                    // The id lists are appended to the layer's current definition expression, or
                    // to "1=1" when it has none.
                    if (primaryLayer.getDefinitionExpression() != null && !primaryLayer.getDefinitionExpression().equals("")) {
                        spatialFilterWhereClause = primaryLayer.getDefinitionExpression();
                    } else {
                        spatialFilterWhereClause = "1=1";
                    }
                    spatialFilterWhereClause = spatialFilterWhereClause + " and (";
                    String filter = "";
                    for (Object element : result.get()) {
                        if (element instanceof Feature) {
                            Feature feature = (Feature) element;
                            // Ids are written in blocks of at most 999. The first block follows "
                            // and (" directly, and later blocks start with " or ". For example,
                            // 2000 hits give blocks of 999, 999 and 2: "1=1 and (OID in (...) or
                            // OID in (...) or OID in (x,y))".
                            if (count == 0) {
                                // Blocos de até 999 IDs são unidos com "or"
                                filter = (spatialFilterWhereClause.endsWith(" and (") ? "" : " or ")
                                        + oIDField.getName() + " in (" + feature.getAttributes().get(oIDField.getName());
                                count++;
                                continue;
                            } else {
                                filter = filter + "," + feature.getAttributes().get(oIDField.getName());
                                count++;
                            }
                            if (count == 999) {
                                filter = filter + ")";
                                spatialFilterWhereClause = spatialFilterWhereClause + filter;
                                filter = "";
                                count = 0;
                            }
                        }
                    }
                    // Closes a final partial block. The parenthesis after it closes the group
                    // opened by " and (".
                    if (count > 0) {
                        filter = filter + ")";
                        spatialFilterWhereClause = spatialFilterWhereClause + filter;
                    }
                    spatialFilterWhereClause = spatialFilterWhereClause + ")";
                    primaryLayer.setDefinitionExpression(spatialFilterWhereClause);
                }

                primaryLayer.setVisible(true); //sempre fica visivel
            } catch (Exception e) {
                ExceptionManager.manageException(this.getClass().getName(), "applyPrimaryLayerSpatialFilter", e);
                throw e;
            }
        }
    }

    /**
     * Recupera o campo código de um lyaer
     */
    private Field getOIDFiledFromFeatureLayer(FeatureLayer layer) {
        // Returns the first field whose type code matches. It returns null when the layer is null
        // or no field matches, in which case the caller's getName() throws and its handler reports
        // the error.
        if (layer != null) {
            for (Field field : layer.getFeatureTable().getFields()) {
                if (field.getFieldType() == 80) { // tipo de campo OID
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Parses colours with Color.parseColor, which throws on strings it cannot read. SIMPLE draws
     * every feature as a size 10 circle in the renderer colour. UNIQUE_VALUE adds one circle
     * symbol per colour group and maps each listed integer to it, and unmatched values fall back
     * to the default colour. For example, {color "#FF0000", values [1,2]} draws values 1 and 2 in
     * red. Any other option leaves the current renderer unchanged.
     */
    public void applySymbology(Layer layer, Symbology symbology) {
        if (layer != null && (layer instanceof FeatureLayer || layer instanceof GraphicsLayer)) {
            if (symbology != null) {
                com.esri.core.renderer.BaseRenderer renderer = null;
                SimpleMarkerSymbol defaultSymbol = new SimpleMarkerSymbol(Color.parseColor(symbology.getRenderer().getColor()), 10, SimpleMarkerSymbol.STYLE.CIRCLE);
                if ("SIMPLE".equals(symbology.getSymbology_option())) {
                    renderer = new SimpleRenderer(defaultSymbol);
                } else if ("UNIQUE_VALUE".equals(symbology.getSymbology_option())) {
                    renderer = new UniqueValueRenderer();
                    ((UniqueValueRenderer) renderer).setField1(symbology.getRenderer().getField());
                    ((UniqueValueRenderer) renderer).setDefaultSymbol(defaultSymbol);
                    for (com.telrenor.gisagri.models.GISagriLink.UniqueValue values : symbology.getRenderer().getRender_values()) {
                        int color = Color.parseColor(values.getColor());
                        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(color, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
                        for (int value : values.getValues()) {
                            com.esri.core.renderer.UniqueValue uniqueValue = new com.esri.core.renderer.UniqueValue();
                            uniqueValue.setDescription("");
                            Integer[] val = new Integer[]{value};
                            uniqueValue.setValue(val);
                            uniqueValue.setSymbol(symbol);
                            ((UniqueValueRenderer) renderer).addUniqueValue(uniqueValue);
                        }
                    }
                }
                if (renderer != null) {
                    if (layer instanceof GraphicsLayer) {
                        ((GraphicsLayer) layer).setRenderer(renderer);
                    } else {
                        ((FeatureLayer) layer).setRenderer(renderer);
                    }
                }
            }
        }
    }

    /**
     * Registers the fragment with MapActivity as the current tool. The listener is kept only when
     * the host implements the interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            ((MapActivity) context).initTool(this);
        }

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Hides the help item when the display title is null, although the dialog itself shows the
     * info text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.external_map, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem helpAction = menu.findItem(R.id.action_external_map_help);
        if (helpAction != null) {
            if (GISagriApplication.GISagriLinkParameter.getDisplay().getTitle() == null)
                helpAction.setVisible(false);
        }
    }

    /**
     * Home toggles the activity's side menu. Close finishes with whatever dataToReturn currently
     * holds, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mapActivity.menuToogle();
                break;

            case R.id.action_external_map_close:
                finishTool();
                break;

            case R.id.action_external_map_help:
                showApplicationHelp();
                break;

            case R.id.action_external_map_search:
                toggleSearchBox();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Back behaves like the close item and finishes with the current dataToReturn.
     */
    @Override
    public void onBackPressed() {
        finishTool();
    }

    /**
     * Pairs a feature with the value of its configured return field. Only that value goes into the
     * reply; the feature serves routing, identify and spatial checks.
     */
    class SelectedItem {
        private Feature feature;
        private Object value;

        SelectedItem(Feature feature, Object value) {
            this.feature = feature;
            this.value = value;
        }

        public Feature getFeature() {
            return feature;
        }

        public void setFeature(Feature feature) {
            this.feature = feature;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Validação espacial na seleção
     */
    private class SelectLocationListener implements LocationListener {
        /**
         * Per-fix state. currentLocation and geometryWithBuffer are replaced on every location
         * update, and initialZoom ensures the map zooms to the user only on the first fix.
         */
        private Point currentLocation;
        private Polygon geometryWithBuffer;
        private boolean initialZoom = false;
        /**
         * Device fixes arrive as longitude and latitude. They are projected from the second
         * reference into the first before buffering in the map's reference.
         */
        final SpatialReference SR_WEB_MERCARTOR = SpatialReference.create(102100);
        final SpatialReference SR_EPSG = SpatialReference.create(4326);
        /**
         * Buffer radius in metres, taken from the request's spatial validation tolerance.
         */
        private int bufferValidation;
        private String fieldToSelect;
        public SelectLocationListener(int bufferValidation, String fieldToSelect) {
            this.bufferValidation = bufferValidation;
            this.fieldToSelect = fieldToSelect;
        }

        /**
         * Each fix is projected and buffered, the map zooms once to a buffer of twice the radius,
         * and the buffer is redrawn with the "in" symbol when any primary feature intersects it,
         * otherwise with the "out" symbol. For example, a 50 m tolerance draws a 50 m buffer and
         * first zooms to a 100 m one. A null location is ignored.
         */
        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                // The Point constructor takes x then y, so longitude comes first.
                Point p = new Point(loc.getLongitude(), loc.getLatitude());
                currentLocation = (Point) GeometryEngine.project(p, SR_EPSG, SR_WEB_MERCARTOR);
                // 9001: metro
                geometryWithBuffer = GeometryEngine.buffer(currentLocation, mapView.getSpatialReference(), bufferValidation, Unit.create(9001));
                SimpleFillSymbol inSymbol = new SimpleFillSymbol(Constants.COLOR_SPATIAL_BUFFER_VALIDATE_IN_TRANSP, SimpleFillSymbol.STYLE.SOLID);
                inSymbol.setOutline(new SimpleLineSymbol(Constants.COLOR_SPATIAL_BUFFER_VALIDATE_IN, 2));
                SimpleFillSymbol outSymbol = new SimpleFillSymbol(Constants.COLOR_SPATIAL_BUFFER_VALIDATE_OUT_TRANSP, SimpleFillSymbol.STYLE.SOLID);
                outSymbol.setOutline(new SimpleLineSymbol(Constants.COLOR_SPATIAL_BUFFER_VALIDATE_OUT, 2));
                if (!initialZoom) {
                    Polygon zoomBuffer = GeometryEngine.buffer(currentLocation, mapView.getSpatialReference(), bufferValidation * 2, Unit.create(9001));
                    mapView.setExtent(zoomBuffer);
                    initialZoom = true;
                }
                // This colours the buffer by whether any primary feature intersects it. Whether
                // the selected feature itself intersects is checked separately by
                // checkIntersectSelectionSpatialValidation.
                intersectedItem = checkIntersectToSelect(geometryWithBuffer);
                // Removes the previous buffer graphic first, so only one buffer is drawn at a
                // time.
                clearGraphics();
                if (intersectedItem != null && intersectedItem.size() > 0) {
                    spatialValidateSelectGraphicId = extraGraphicLayerBelowPrimary.addGraphic(new Graphic(geometryWithBuffer, inSymbol));
                } else {
                    spatialValidateSelectGraphicId = extraGraphicLayerBelowPrimary.addGraphic(new Graphic(geometryWithBuffer, outSymbol));
                }
                // While the result panel is hidden, the confirm button is hidden too. When the
                // panel is open, the selected feature is tested against the new buffer.
                if (selectResult.getVisibility() == View.VISIBLE) {
                    checkIntersectSelectionSpatialValidation();
                } else {
                    appActionButtonSelectResult.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public Point getCurrentLocation() {
            return currentLocation;
        }

        public Polygon getLocationWithBuffer() {
            return geometryWithBuffer;
        }

        /**
         * Runs a blocking query for primary features that intersect the buffer and collects their
         * return-field values. It returns null when the primary layer is not loaded yet or the
         * query throws, which draws the buffer with the "out" symbol.
         */
        private List<Object> checkIntersectToSelect(Polygon bufferPoint) {
            List<Object> list;
            try {
                //Se a camada não estiver ativa não executa
                if (primaryLayer == null) {
                    list = null;
                } else {
                    list = new LinkedList<Object>();
                    QueryParameters queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(bufferPoint);
                    queryParameters.setReturnGeometry(true);
                    Future<FeatureResult> intersectResult = primaryLayer.getFeatureTable().queryFeatures(queryParameters, null);
                    for (Object element : intersectResult.get()) {
                        if (element instanceof Feature) {
                            Feature feature = (Feature) element;
                            Object selectValue = feature.getAttributes().get(fieldToSelect);
                            list.add(selectValue);
                        }
                    }
                }
            } catch (Exception e) {
                list = null;
            }
            return list;
        }

        /**
         * Skips removal while no buffer graphic has been added, since the id is still 0.
         */
        public void clearGraphics() {
            if (extraGraphicLayerBelowPrimary != null && spatialValidateSelectGraphicId > 0)
                extraGraphicLayerBelowPrimary.removeGraphic(spatialValidateSelectGraphicId);
        }
    }

    /**
     * A host activity that implements this interface is stored in mListener by onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
