/*
 * Robolectric tests of the map screen that sign in against a local `StandInServer`, write a
 * downloaded map onto the device, open it from the hub's map list and then drive its tools. The
 * downloaded map is a geodatabase with three layers, a tile package and database rows; the tools
 * are driven through the navigation menu, taps at Web Mercator points and simulated GPS fixes.
 * `setUp` clears the static DAO connections and the share parameter so nothing from the previous
 * test carries over, and `tearDown` stops the server. Most tests go through `openMap`, which runs
 * `signIn`, then `writeDownloadedMap`, then any extra `Data` writers, and only then opens My maps.
 * After each UI step `AppDriver.next` runs the pending work and returns the next started intent,
 * which several tests open with `AppDriver.open`.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.Projeto;
import com.telrenor.gisagri.models.Regiao;
import com.telrenor.gisagri.models.TipoEvento;
import com.telrenor.gisagri.models.UnidadeMedida;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/** The map screen and its tools, each reached from My maps after signing in. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    /** Lower-left corner (Web Mercator) of the field "Talhao 1", a 1000 m square near the inspection points. */
    private static final double X0 = -5352000, Y0 = -2420000;

    /**
     * Created fresh in `setUp` and stopped in `tearDown`, so each test gets its own server.
     */
    private StandInServer server;
    /**
     * Counts simulated GPS fixes; it is static, so the elapsed-realtime stamps set in `location`
     * keep rising by 5 s per fix across every test in the run.
     */
    private static long fixes;

    @Before
    public void setUp() throws Exception {
        // Must come before anything touches the database: each test gets a new app folder, so the
        // DAOs have to open their helper again instead of reusing the previous test's file.
        forgetDatabaseHelpers();
        // A share parameter left by an earlier test would reach My maps in this one;
        // `aShareLinkOpensTheDownloadedMapCentredOnItsPoint` expects it to be consumed and null.
        GISagriApplication.GISagriShareParameter = null;
        // Starts a server that knows the account `signIn` uses.
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        // Stops the server; `setUp` starts a new one for the next test.
        server.stop();
    }

    // ------------------------------------------------------------------------------ the jobs

    @Test
    public void identifyListsTheTappedFieldOrSaysThereIsNothing() throws Exception {
        // Opens map 101 with Talhoes, Estradas and Limites written by `writeDownloadedMap`.
        MapActivity map = openMap();
        menu(map, R.id.nav_identify);
        // Taps the middle of Talhao 1, 500 m into its 1000 m square.
        tap(map, X0 + 500, Y0 + 500);
        String screen = AppDriver.screen(map);
        // The panel prints the tapped point in WGS84 with eight decimals, so the expected text
        // comes from projecting the same point from 3857 to 4326.
        Point wgs84 = (Point) GeometryEngine.project(new Point(X0 + 500, Y0 + 500),
                SpatialReference.create(3857), SpatialReference.create(4326));
        assertTrue(screen, screen.contains(String.format("X: %.8f Y: %.8f", wgs84.getX(), wgs84.getY())));
        // Each attribute shows its alias from `GDB_Fields` (Nome, Área (ha)) above the value
        // written for the row.
        assertTrue(screen, screen.contains("Nome\n  Talhao 1\n  Área (ha)\n  100.0"));
        // Only Talhoes is offered: Estradas says @identify=false and Limites never reached the map.
        assertEquals(1, ((android.widget.Spinner) map.findViewById(R.id.identify_spinner_layers)).getAdapter().getCount());
        // Limites is absent because its layer description carries `@mapviewer.load=false`.
        assertFalse(Arrays.toString(map.getCurrentMapView().getLayers()).contains("Limites"));

        // 2000 m below and left of the field's corner no identifiable feature lies under the tap,
        // so the empty message is shown in place of Talhao 1.
        tap(map, X0 - 2000, Y0 - 2000);
        screen = AppDriver.screen(map);
        assertTrue(screen, screen.contains(map.getString(R.string.layout2_identify_empty)) && !screen.contains("Talhao 1"));
    }

    @Test
    public void drawAndMeasureShowsAreaAndLengthInTheChosenUnits() throws Exception {
        // Checks the measured area and length against the ground size of the 1000 m Web Mercator
        // square.
        MapActivity map = openMap();
        menu(map, R.id.nav_measure);
        chooseGeometry(map, R.string.evt_lbl_area);
        // Four vertices at the corners of Talhao 1, in the order `tapSquare` gives them.
        tapSquare(map);
        TextView value = map.findViewById(R.id.draw_measure_value);
        // Clicking the value opens the unit list that `choose` then picks from.
        value.performClick();
        choose("Hectare");
        // 1000 m of Web Mercator at latitude 21.23 S are 1000 * cos(lat) m on the ground.
        double side = 1000 * Math.cos(Math.toRadians(21.23));
        // Worked number: cos(21.23°) ≈ 0.9321, so the side is ≈ 932.1 m and the area ≈ 868 900 m²,
        // about 86.9 ha; `assertMeasure` allows 1%.
        assertMeasure(value, side * side / 10000, "ha");

        // Switching to distance keeps the same four vertices as an open line, so three sides are
        // measured: 3 × 0.9321 ≈ 2.796 km.
        chooseGeometry(map, R.string.evt_lbl_dist);
        value.performClick();
        choose("Quil");
        assertMeasure(value, 3 * side / 1000, "km");

        // A GPS vertex at the first corner closes the line.
        location(X0, Y0);
        // Adds the GPS fix as a fifth vertex back at the first corner, giving four sides: ≈ 3.729
        // km.
        map.findViewById(R.id.map_draw_current_gps).performClick();
        assertMeasure(value, 4 * side / 1000, "km");
    }

    @Test
    public void newEventIsSavedWithItsGeometryAndPhotos() throws Exception {
        // Follows a drawing from the map through the new-event form into the event and attachment
        // tables, then back to the map.
        MapActivity map = openMap();
        // An event type with geometry "POL" must exist before an area drawing can become an event;
        // without it the map refuses, as `aDrawingIsSavedOnlyWithItsEventTypeAndEnoughVertices`
        // shows.
        assertTrue(Database.TABLE_CFG_TIPO_EVENTO.insertUpdateTipoEvento(new TipoEvento(3, "Praga", "POL")));
        // Region, projects and unit fill the form's lists; both projects belong to region 1 so the
        // form can pick either.
        assertTrue(Database.TABLE_CFG_REGIAO.insertUpdateRegiao(new Regiao(1, "R1", "Regiao Sul")));
        assertTrue(Database.TABLE_CFG_PROJETO.insertUpdateProjeto(new Projeto(9, 1, "Projeto Milho", "P9")));
        assertTrue(Database.TABLE_CFG_PROJETO.insertUpdateProjeto(new Projeto(10, 1, "Projeto Soja", "P10")));
        assertTrue(Database.TABLE_CFG_UNIDADE_MEDIDA.insertUpdateUnidadeMedida(new UnidadeMedida(1, "Hectares")));
        menu(map, R.id.nav_measure);
        chooseGeometry(map, R.string.evt_lbl_area);
        // Three vertices inside Talhao 1; with only two the map refuses the polygon.
        tap(map, X0 + 100, Y0 + 100);
        tap(map, X0 + 100, Y0 + 900);
        tap(map, X0 + 900, Y0 + 900);
        // Starts the form; `AppDriver.next` returns the intent it started.
        map.findViewById(R.id.map_draw_new_event).performClick();
        Intent started = AppDriver.next();
        // The form opens from the intent the map started, which `returnResult` later needs.
        NewEventActivity form = AppDriver.open(started);
        // The field drawn over holds project 10 (its CD_PROJETO).
        assertTrue(AppDriver.screen(form), AppDriver.screen(form).contains("Projeto Soja"));

        ((EditText) form.findViewById(R.id.evt_edt_dsc)).setText("Lagarta no talhão");
        form.findViewById(R.id.new_event_save).performClick();
        // Saving with an empty name puts the required-field error on the name field and keeps the
        // form open.
        assertEquals(form.getString(R.string.evt_nevt_txt_req_field), ((EditText) form.findViewById(R.id.evt_edt_nm)).getError());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.evt_edt_nm)).setText("Foco de lagarta");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lagarta.jpg");
        // Five bytes beginning with the JPEG start marker; the length 5 is checked on the stored
        // copy below.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The gallery answers with the file's URI as data.
        attach(form, R.id.attach_gallery_select, new Intent().setData(Uri.fromFile(photo)));
        // The camera answers with an empty intent; `attach` has already written its photo to the
        // `EXTRA_OUTPUT` URI.
        Intent camera = attach(form, R.id.attach_camera_select, new Intent());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's own provider authority, package name plus
        // ".provider".
        assertEquals(form.getPackageName() + ".provider", output.getAuthority());

        form.findViewById(R.id.new_event_save).performClick();
        assertTrue(form.isFinishing());
        // Hands the form's result back to the map that started it; the following `next` runs the
        // map's handling of it.
        AppDriver.returnResult(map, started, form);
        AppDriver.next();

        // Events are read by the map's id, "101", which `writeDownloadedMap` registered.
        List<Evento> eventos = Database.TABLE_CFG_EVENTO.getAllEventoByMap("101");
        assertEquals(1, eventos.size());
        Evento evento = eventos.get(0);
        assertEquals("Foco de lagarta", evento.getNomeDesenho());
        assertEquals("Lagarta no talhão", evento.getDcrEvento());
        // Project 10 is the `CD_PROJETO` of Talhao 1, under which the triangle lies.
        assertEquals(10, evento.getCdProjeto());
        assertEquals(3, evento.getCdTipoEvento());
        // The triangle's three vertices are stored without repeating the first one to close it.
        assertEquals(3, evento.getGeometria().size());
        Point first = (Point) GeometryEngine.project(new Point(X0 + 100, Y0 + 100),
                SpatialReference.create(3857), SpatialReference.create(4326));
        // Vertices are stored in WGS84, so the first one equals the tapped corner projected from
        // 3857.
        assertEquals(first.getX(), evento.getGeometria().get(0).getVlrX(), 1e-6);
        // Attachments come back in the order they were added: gallery, then camera.
        List<String> photos = Database.TABLE_ANEXO_EVENTO.getImageByEvento(evento.getCdEvento());
        assertEquals(2, photos.size());
        // The gallery photo is copied among the attachments; the camera's is kept at its device path.
        assertTrue(photos.get(0).contains("/Anexos/"));
        assertEquals(5, new File(photos.get(0)).length());
        // The content path's "/external_files" prefix is replaced by the device's external storage
        // root, so "/external_files/x.jpg" is stored as "/storage/emulated/0/x.jpg".
        assertEquals("/storage/emulated/0" + output.getPath().substring("/external_files".length()), photos.get(1));
        // Back on the map the drawing is cleared and the saved event is drawn.
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains(map.getString(R.string.evt_nevt_dlg_msg_success)));
        // After saving, the menu shows the events item as selected.
        assertTrue(map.navigationView.getMenu().findItem(R.id.nav_events).isChecked());
        // Some graphics layer holds exactly one graphic, and that graphic is the saved polygon.
        assertTrue(Arrays.stream(map.getCurrentMapView().getLayers()).anyMatch(l -> l instanceof GraphicsLayer
                && ((GraphicsLayer) l).getNumberOfGraphics() == 1
                && ((GraphicsLayer) l).getGraphic(((GraphicsLayer) l).getGraphicIDs()[0]).getGeometry() instanceof Polygon));
    }

    @Test
    public void searchSuggestsPlacesInsideTheMapAndPinsTheChosenOne() throws Exception {
        // `writeGeocoding` runs after the map is written and before it is opened.
        MapActivity map = openMap(MapToolsTest::writeGeocoding);
        AutoCompleteTextView search = map.findViewById(R.id.map_search_text);
        // Only the place whose centroid lies in the map's extent is suggested; the second place,
        // near (-40, -10), is far outside.
        List<String> suggestions = items(search);
        assertEquals(Arrays.asList("Sede Boa Vista"), suggestions);
        search.setText("Sede");
        // Enter picks the matching place.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The expected work point is the place's WGS84 centroid projected to 3857.
        Point expected = GeometryEngine.project(-48.07, -21.23, SpatialReference.create(3857));
        assertEquals(expected.getX(), map.getWorkPoint().getX(), 0.01);
        assertEquals(expected.getY(), map.getWorkPoint().getY(), 0.01);
        // Only the centre's Y is checked, within 1 m.
        assertEquals(expected.getY(), map.getCurrentMapView().getCenter().getY(), 1);
        assertEquals("Sede Boa Vista", map.getTextWorkPoint());
        // A single pin marks the chosen place.
        assertEquals(1, map.getPointGraphicsLayer().getNumberOfGraphics());

        // The search tool of the menu finds it too and tells what it found.
        menu(map, R.id.nav_search);
        // The menu's search tool has its own field.
        AutoCompleteTextView toolSearch = map.findViewById(R.id.fragment_search_tool_actv_search);
        // Polls until the tool's field becomes enabled; typing earlier would not be taken.
        AppDriver.waitFor(toolSearch::isEnabled);
        toolSearch.setText("Sede");
        toolSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Gives the tool 500 ms to finish its lookup.
        AppDriver.next(500);
        assertEquals("Sede Boa Vista", ((TextView) map.findViewById(R.id.fragment_search_tool_tv_location_name)).getText().toString());
        // Back closes the tool and brings back the top bar.
        map.onBackPressed();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_top_bar).getVisibility());
    }

    @Test
    public void layersDialogTogglesALayerAndShowsItsLegend() throws Exception {
        // Covers the layer list dialog opened from the legend panel.
        MapActivity map = openMap();
        menu(map, R.id.nav_legend);
        map.findViewById(R.id.legend_all_layers_txt).performClick();
        // Lets the dialog fragment be shown and attached under the tag "LayersFragment".
        AppDriver.next();
        DialogFragment dialog = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("LayersFragment");
        View dialogView = dialog.getView();
        // Lays out the dialog at 1080 × 1920 so that its list creates rows for `find` to reach.
        layout(dialogView);
        Layer talhoes = layer(map, "Talhoes");
        // The row holding the Talhoes name, which carries that layer's switch.
        View row = row(find(dialogView, "Talhoes"));
        CompoundButton visible = row.findViewById(R.id.layer_sw_visible);
        // The switch hides the layer, and a second click shows it again.
        visible.performClick();
        assertFalse(talhoes.isVisible());
        visible.performClick();
        assertTrue(talhoes.isVisible());

        // Tapping the row expands the layer's legend; its entries come from the Soja and Milho
        // templates of Talhoes and appear after another layout.
        row.performClick();
        AppDriver.waitFor(() -> {
            layout(dialogView);
            return find(dialogView, "Milho") != null;
        });
        assertNotNull(find(dialogView, "Soja"));
    }

    @Test
    public void basemapGalleryChangesTheOfflineBasemapAndAsksThePortalForOnlineOnes() throws Exception {
        // Covers both tabs of the basemap gallery: the offline list and the online one.
        MapActivity map = openMap();
        MapView mapView = map.getCurrentMapView();
        // Layer 0 is the offline basemap linked to map 101 through
        // `TABLE_GIS_REL_RUNTIME_BASEMAP`.
        assertTrue(((ArcGISLocalTiledLayer) mapView.getLayer(0)).getPath().endsWith("imagem.tpk"));
        menu(map, R.id.nav_basemaps);
        View gallery = map.findViewById(R.id.map_basemaps_panel);
        layout(gallery);
        // The offline list shows basemap 55 by its name.
        assertNotNull(find(gallery, "Imagem 2020"));
        // Picking the default basemap closes the gallery and replaces layer 0.
        row(find(gallery, map.getString(R.string.default_basemap))).performClick();
        assertEquals(View.GONE, gallery.getVisibility());
        assertFalse(((ArcGISLocalTiledLayer) mapView.getLayer(0)).getPath().endsWith("imagem.tpk"));
        // Exactly one local tiled layer remains, so the old basemap is replaced and not kept
        // beside the new one.
        assertEquals(1, Arrays.stream(mapView.getLayers()).filter(l -> l instanceof ArcGISLocalTiledLayer).count());

        menu(map, R.id.nav_basemaps);
        android.support.design.widget.TabLayout tabs = map.findViewById(R.id.map_basemaps_tabs);
        // Tab 1 holds the online basemaps, which are loaded into `utilsAppObjects` under
        // "online_basemaps".
        tabs.getTabAt(1).select();
        // Polls until the list is stored, whether or not it is empty.
        AppDriver.waitFor(() -> GISagriApplication.utilsAppObjects.get("online_basemaps") != null);
        // The portal stand-in reaches no Esri portal, so the online gallery stays empty.
        assertEquals(0, ((List<?>) GISagriApplication.utilsAppObjects.get("online_basemaps")).size());
    }

    @Test
    public void gpsCompassAndScaleFollowTheMap() throws Exception {
        // Covers the scale text, the GPS button and the compass.
        MapActivity map = openMap();
        MapView mapView = map.getCurrentMapView();
        TextView scale = map.findViewById(R.id.map_scale_text);
        String before = scale.getText().toString();
        // The scale text ends in " m" or " km" depending on the current scale.
        assertTrue(before, before.endsWith(" m") || before.endsWith(" km"));
        // Zooms out 20 times and posts the zoom action by hand so that the listener updates the
        // scale text.
        mapView.setScale(mapView.getScale() * 20);
        mapView.getOnZoomListener().postAction(0, 0, 1 / 20.0);
        assertTrue(scale.getText().toString(), scale.getText().toString().endsWith(" km"));

        View gps = map.findViewById(R.id.map_gps);
        // The first click starts the location display.
        gps.performClick();
        assertTrue(map.getCurrentLocationDisplayManager().isStarted());
        // A fix at the field's centre moves the map's centre there, within 1 m.
        location(X0 + 500, Y0 + 500);
        assertEquals(X0 + 500, mapView.getCenter().getX(), 1);
        // A second click stops it.
        gps.performClick();
        assertFalse(map.getCurrentLocationDisplayManager().isStarted());
        // A long click switches walk mode on and announces it in a toast.
        gps.performLongClick();
        assertEquals(map.getString(R.string.walk_on), ShadowToast.getTextOfLatestToast());

        // The map is rotated 30°; clicking the compass's first child turns it back to north.
        mapView.setRotationAngle(30);
        ((ViewGroup) map.findViewById(R.id.compass)).getChildAt(0).performClick();
        assertEquals(0, mapView.getRotationAngle(), 0);
    }

    @Test
    public void shareToolSharesTheTappedPointAsALinkThatOpensThere() throws Exception {
        // Covers the share panel without a work point, with one, and the link it produces opened
        // again by the app.
        MapActivity map = openMap();
        // With no work point the panel only shows the hint.
        menu(map, R.id.nav_share);
        // With no work point the options panel opens, the top bar hides, and the share button
        // stays hidden.
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_share_options).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.map_top_bar).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.map_share_point).getVisibility());
        // Navigating up removes the panel from the layout (`findViewById` gives null) and brings
        // back the top bar.
        map.onSupportNavigateUp();
        AppDriver.next();
        assertNull(map.findViewById(R.id.map_share_options));
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_top_bar).getVisibility());

        // A tap sets the work point that the panel then shares.
        tap(map, X0 + 500, Y0 + 500);
        menu(map, R.id.nav_share);
        // With a work point set, the hint is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.map_share_hint).getVisibility());
        map.findViewById(R.id.map_share_point).performClick();
        // Sharing starts a chooser that wraps a plain-text SEND intent.
        Intent chooser = AppDriver.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        // Whoever receives it opens the link: the host hands it to the app's screen whose filter takes it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)));
        // The package manager picks the activity by the intent filters the app declares.
        android.content.pm.ActivityInfo opener = map.getPackageManager().resolveActivity(link, 0).activityInfo;
        // That activity in turn starts a `MapActivity`, which is polled for and opened next.
        AppDriver.open(link.setClassName(opener.packageName, opener.name));
        Intent[] opened = new Intent[1];
        AppDriver.waitFor(() -> (opened[0] = AppDriver.next()) != null);
        MapActivity shared = AppDriver.open(opened[0]);
        // The new map's work point is the tapped point, within 1 m on each axis.
        assertEquals(X0 + 500, shared.getWorkPoint().getX(), 1);
        assertEquals(Y0 + 500, shared.getWorkPoint().getY(), 1);
    }

    @Test
    public void inspectionOpensTheFormOnlyNearAnInspectionPoint() throws Exception {
        // Covers the inspection button, which is shown only while the GPS fix is close enough.
        MapActivity map = openMap();
        menu(map, R.id.nav_inspect);
        // Picks the entry starting with "PR001" from the dialog the inspect item opens.
        choose("PR001");
        View form = map.findViewById(R.id.fab_inspecionar);
        // A fix about 1 km east of the field's corner leaves the button hidden.
        location(-5351000, -2419500);
        assertFalse(form.isShown());
        // A fix 3 m east of this coordinate shows the button once the 500 ms wait has run.
        location(-5351492.46966 + 3, -2418785.30192);
        AppDriver.next(500);
        assertTrue(form.isShown());
        form.performClick();
        Intent inspection = AppDriver.next();
        assertEquals(InspecaoActivity.class.getName(), inspection.getComponent().getClassName());
        // The intent carries `PARAM_PTO` 0; -1 is only the default read when the extra is absent.
        assertEquals(0, inspection.getIntExtra("PARAM_PTO", -1));
        InspecaoActivity inspectionForm = AppDriver.open(inspection);
        assertEquals("Formulário de inspeção", inspectionForm.getSupportActionBar().getTitle());
        // Clicking `inspect_right_img` changes the text of the form shown.
        inspectionForm.findViewById(R.id.inspect_right_img).performClick();
        assertEquals("População de cigarrinhas", ((TextView) inspectionForm.findViewById(R.id.inspect_form_txt)).getText().toString());
    }

    @Test
    public void geofencesAreDrawnToggledAndTellWhatWasTapped() throws Exception {
        // `writeGeofences` leaves geofences.json and the geofence geodatabase before the map
        // opens.
        MapActivity map = openMap(MapToolsTest::writeGeofences);
        MenuItem item = map.navigationView.getMenu().findItem(R.id.nav_geofences);
        // The geofences item is visible once those files exist.
        assertTrue(item.isVisible());
        // Turning geofences on adds the GEOFENCES layer and shows the filter item.
        menu(map, R.id.nav_geofences);
        assertNotNull(layer(map, "GEOFENCES"));
        assertTrue(map.navigationView.getMenu().findItem(R.id.nav_geofences_filter).isVisible());
        // The tap falls in geofence 1's square (X0+2000 to X0+3000). The screen names the geofence
        // from the JSON entry whose ID matches the feature's `GEOFENCE_ID`, together with the
        // feature's DESCRIPTION.
        tap(map, X0 + 2500, Y0 + 2500);
        String screen = AppDriver.screen(map);
        assertTrue(screen, screen.contains("Reserva legal") && screen.contains("Area de preservacao"));

        menu(map, R.id.nav_geofences_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) filter.findViewById(R.id.geofences_sw_show_buffers)).setChecked(true);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.next();
        assertNotNull(layer(map, "GEOFENCES_BUFFERS"));

        // Turning geofences off again removes both layers.
        menu(map, R.id.nav_geofences);
        assertNull(layer(map, "GEOFENCES"));
        assertNull(layer(map, "GEOFENCES_BUFFERS"));
    }

    @Test
    public void aShareLinkOpensTheDownloadedMapCentredOnItsPoint() throws Exception {
        // Only signs in; the map list is never opened, so the share link is what opens the map.
        signIn();
        writeDownloadedMap();
        Point shared = GeometryEngine.project(-48.05, -21.24, SpatialReference.create(3857));
        // The shared point and zoom travel as JSON, Base64 encoded without line breaks and URL
        // encoded into the `q` parameter.
        String json = "{\"x\":" + shared.getX() + ",\"y\":" + shared.getY() + ",\"zoom\":15}";
        String q = URLEncoder.encode(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "UTF-8");
        // The share activity is started directly with a VIEW intent carrying that link.
        Robolectric.buildActivity(GISagriShareActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.product.example/?q=" + q))).setup();
        Intent[] opened = new Intent[1];
        AppDriver.waitFor(() -> (opened[0] = AppDriver.next()) != null);
        // The share activity opens the map with this map mode.
        assertEquals("MAP_MODE_GOOGLE_MAPS", opened[0].getStringExtra(MapActivity.PARAM_MAP_MODE));
        MapActivity map = AppDriver.open(opened[0]);
        // Lets the map finish centring on the shared point.
        AppDriver.next();

        // The map opened is the downloaded map 101, by its title.
        assertEquals("Fazenda Boa Vista", map.getTitle());
        assertEquals(shared.getX(), map.getCurrentMapView().getCenter().getX(), 1);
        assertEquals(shared.getY(), map.getCurrentMapView().getCenter().getY(), 1);
        assertEquals(shared.getX(), map.getWorkPoint().getX(), 1);
        // Zoom level 15 of the web maps is 1:18056.
        assertEquals(18056, map.getCurrentMapView().getScale(), 1);
        // Used once: My maps does not ask again for a map to show it.
        assertNull(GISagriApplication.GISagriShareParameter);
    }

    // ------------------------------------------------------------------------------ the rules they rest on

    @Test
    public void aDrawingIsSavedOnlyWithItsEventTypeAndEnoughVertices() throws Exception {
        // Covers the two refusals that keep a drawing from becoming an event.
        MapActivity map = openMap();
        menu(map, R.id.nav_measure);
        chooseGeometry(map, R.string.evt_lbl_area);
        // Only two vertices are drawn, too few for a polygon.
        tap(map, X0 + 100, Y0 + 100);
        tap(map, X0 + 100, Y0 + 900);
        // No event type with "POL" exists yet, so the map shows `al_poligono` and starts nothing.
        map.findViewById(R.id.map_draw_new_event).performClick();
        AppDriver.next();
        assertTrue(AppDriver.screen(map).contains(map.getString(R.string.evt_nevt_dlg_msg_al_poligono)));

        // With the type present, the two-vertex drawing is refused as an invalid polygon instead.
        assertTrue(Database.TABLE_CFG_TIPO_EVENTO.insertUpdateTipoEvento(new TipoEvento(3, "Praga", "POL")));
        map.findViewById(R.id.map_draw_new_event).performClick();
        AppDriver.next();
        assertTrue(AppDriver.screen(map).contains(map.getString(R.string.evt_nevt_dlg_msg_al_pol_inv)));
        // Neither refusal started an activity.
        assertNull(AppDriver.next());
    }

    @Test
    public void aMapWhoseBasemapFileIsMissingOpensOnTheDefaultBasemap() throws Exception {
        // The tile package is deleted after `writeDownloadedMap` writes it and before the map
        // opens, so its database rows point at a missing file.
        MapActivity map = openMap(() -> assertTrue(new File(FileManager.getBasemapsFolderOnlyToRead(), "imagem.tpk").delete()));
        ArcGISLocalTiledLayer basemap = (ArcGISLocalTiledLayer) map.getCurrentMapView().getLayer(0);
        // The map falls back to the default basemap path kept in the preferences.
        assertEquals(com.telrenor.gisagri.utils.PreferenceManager.getInstance().getDefaultBasemapPath(), basemap.getPath());
        // The default basemap gives the map its spatial reference, and the map opens on its own extent.
        assertEquals(X0 + 500, map.getCurrentMapView().getCenter().getX(), 1);
    }

    // ------------------------------------------------------------------------------ helpers

    /**
     * Each test has a new app folder, but the DAOs that dao.Database keeps in static fields would
     * still hold the database helper (and file) of the test before.
     */
    private static void forgetDatabaseHelpers() throws Exception {
        // `dbHelper` and `database` are declared on the `DAO` class itself, so these two fields
        // reach them in every DAO subclass.
        java.lang.reflect.Field helper = com.telrenor.gisagri.dao.DAO.class.getDeclaredField("dbHelper");
        java.lang.reflect.Field connection = com.telrenor.gisagri.dao.DAO.class.getDeclaredField("database");
        helper.setAccessible(true);
        connection.setAccessible(true);
        // Only public fields are visited; those that are static and hold a DAO get both fields set
        // to null.
        for (java.lang.reflect.Field table : Database.class.getFields()) {
            if (java.lang.reflect.Modifier.isStatic(table.getModifiers()) && table.get(null) instanceof com.telrenor.gisagri.dao.DAO) {
                helper.set(table.get(null), null);
                connection.set(table.get(null), null);
            }
        }
    }

    /** Signs in and waits for My maps, the first screen of the hub, to be listed. */
    private Activity signIn() {
        // Installs with a license from the server, then signs in with that server's account.
        AppDriver.licensedInstall(server, false);
        Activity hub = AppDriver.signIn("joao", "segredo");
        android.support.v7.widget.RecyclerView maps = hub.findViewById(R.id.recycler_view);
        // The hub's list has its adapter only once My maps has loaded.
        AppDriver.waitFor(() -> maps.getAdapter() != null);
        return hub;
    }

    /** What a download or sync left on the device besides the map. */
    interface Data {
        /**
         * Runs after the map is written and before it is opened, so it can add to or remove what
         * `writeDownloadedMap` left.
         */
        void write() throws Exception;
    }

    /** Signs in, leaves a map (and the given data) as the older download does and opens it from My maps. */
    private MapActivity openMap(Data... data) throws Exception {
        // The hub must be signed in before the map and its database rows are written, since the
        // DAO writes go to the new app folder.
        Activity hub = signIn();
        writeDownloadedMap();
        for (Data item : data) {
            item.write();
        }
        ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        AppDriver.next();
        View list = hub.findViewById(R.id.recycler_view);
        // Lays out the list again on each poll until the map's row appears.
        AppDriver.waitFor(() -> {
            layout(list);
            return find(list, "Fazenda Boa Vista") != null;
        });
        row(find(list, "Fazenda Boa Vista")).performClick();
        // Clicking the row starts `MapActivity`; the next `next` lets it finish loading.
        MapActivity map = AppDriver.open(AppDriver.next());
        AppDriver.next();
        return map;
    }

    private void writeDownloadedMap() throws Exception {
        // Map 101's folder under the work folder; the same id is used for the registration and the
        // basemap link below.
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "Mapas/101");
        folder.mkdirs();
        SQLiteDatabase gdb = geodatabase(new File(folder, "fazenda.geodatabase"));
        // Talhoes is a 1000 m square with project 10 and two templates, Soja and Milho, which the
        // legend lists.
        layer(gdb, 0, "Talhoes", "", "esriGeometryPolygon",
                "[{\"name\":\"Soja\",\"prototype\":{\"attributes\":{\"NOME\":\"Soja\"}},\"drawingTool\":\"esriFeatureEditToolPolygon\"},"
                        + "{\"name\":\"Milho\",\"prototype\":{\"attributes\":{\"NOME\":\"Milho\"}},\"drawingTool\":\"esriFeatureEditToolPolygon\"}]",
                "NOME TEXT:Nome:esriFieldTypeString, AREA_HA REAL:Área (ha):esriFieldTypeDouble, CD_PROJETO INTEGER:Projeto:esriFieldTypeInteger",
                new Object[]{"Talhao 1", 100.0, 10, square(X0, Y0, 1000)});
        layer(gdb, 1, "Estradas", "@identify=false", "esriGeometryPolyline", null, "NOME TEXT:Nome:esriFieldTypeString",
                new Object[]{"Estrada 1", "{\"paths\":[[[" + X0 + "," + (Y0 - 500) + "],[" + (X0 + 3000) + "," + (Y0 - 500) + "]]]}"});
        // Limites is an 8000 m square covering the field, with loading on the map turned off.
        layer(gdb, 2, "Limites", "@mapviewer.load=false", "esriGeometryPolygon", null, "NOME TEXT:Nome:esriFieldTypeString",
                new Object[]{"Fazenda", square(X0 - 3000, Y0 - 3000, 8000)});
        gdb.close();

        // Registers map 101 with a 9000 m extent from X0-4000 to X0+5000, inside which geocoding
        // suggestions and the field fall.
        AppDriver.downloadedMap("101", folder, X0 - 4000, Y0 - 4000, X0 + 5000, Y0 + 5000);

        File tpk = new File(FileManager.getBasemapsFolderOnlyToRead(), "imagem.tpk");
        // The tile package is a zip holding only a `conf.cdi` envelope of ±10 000 m around the
        // corner, in 102100/3857.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tpk))) {
            zip.putNextEntry(new ZipEntry("v101/Layers/conf.cdi"));
            zip.write(("<EnvelopeN><XMin>" + (X0 - 10000) + "</XMin><YMin>" + (Y0 - 10000) + "</YMin><XMax>" + (X0 + 10000)
                    + "</XMax><YMax>" + (Y0 + 10000) + "</YMax><SpatialReference><WKID>102100</WKID>"
                    + "<LatestWKID>3857</LatestWKID></SpatialReference></EnvelopeN>").getBytes(StandardCharsets.UTF_8));
        }
        // Offline basemap 55 points at the tile package through its unzipped path.
        assertTrue(Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(new Basemap(55, "Imagem 2020", "imagem.zip",
                new Date(), 0, 0, 0, 0).setPathUnZip(tpk.getAbsolutePath())));
        // Links basemap 55 to map 101, which makes it the map's basemap when opened.
        assertTrue(Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel("101", 55));
    }

    /** The place names of the base register, as its download leaves them (WGS84 envelopes and centroids). */
    private static void writeGeocoding() {
        // Drops and recreates the view table so each call starts with just these two rows.
        SQLiteDatabase db = new Database().getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS VW_GIS_GEOCODE");
        db.execSQL("CREATE TABLE VW_GIS_GEOCODE (cd_geocode INTEGER, DCR_GEOCODE TEXT, ENV_XMIN REAL, ENV_XMAX REAL,"
                + " ENV_YMIN REAL, ENV_YMAX REAL, CEN_X REAL, CEN_Y REAL, CD_UNIDADE_GESTAO INTEGER)");
        // The first place's envelope surrounds the field's area; the second lies far outside map
        // 101's extent.
        db.execSQL("INSERT INTO VW_GIS_GEOCODE VALUES (1, 'Sede Boa Vista', -48.075, -48.065, -21.235, -21.225, -48.07, -21.23, NULL),"
                + " (2, 'Sede Longe', -40.01, -40.0, -10.01, -10.0, -40.005, -10.005, NULL)");
        db.close();
    }

    /** geofences.json (one geofence without buffers) and the geofence geodatabase, as the geofence download leaves them. */
    private static void writeGeofences() throws Exception {
        // The folder comes from the geofence DAO, so the files land where the app reads them.
        File folder = new File(Database.TABLE_GEOFENCE.getPath());
        folder.mkdirs();
        // Two geofences: ID 2 has no feature in the geodatabase, and ID 1 has a 100 m buffer and
        // matches the features below.
        Files.write(new File(folder, "geofences.json").toPath(), ("{\"geofences\":[{\"ID\":\"2\",\"name\":\"Nascente\",\"icon\":\"water\",\"layer\":\"APP\","
                + "\"layer_description_field\":\"DESCRIPTION\"},{\"ID\":\"1\",\"name\":\"Reserva legal\","
                + "\"icon\":\"tree\",\"layer\":\"RESERVA\",\"layer_description_field\":\"DESCRIPTION\",\"buffers\":[100]}]}")
                .getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase gdb = geodatabase(new File(folder, "geofences.geodatabase"));
        // Geofence 1's polygon is a 1000 m square 2000 m up and right of the field's corner.
        layer(gdb, 0, "GEOFENCES", "", "esriGeometryPolygon", null,
                "GEOFENCE_ID TEXT:GEOFENCE_ID:esriFieldTypeString, DESCRIPTION TEXT:DESCRIPTION:esriFieldTypeString",
                new Object[]{"1", "Area de preservacao", square(X0 + 2000, Y0 + 2000, 1000)});
        // Its buffer square reaches 100 m beyond it on every side: 1200 m from X0+1900.
        layer(gdb, 1, "GEOFENCES_BUFFERS", "", "esriGeometryPolygon", null, "GEOFENCE_ID TEXT:GEOFENCE_ID:esriFieldTypeString",
                new Object[]{"1", square(X0 + 1900, Y0 + 1900, 1200)});
        gdb.close();
    }

    /** A .geodatabase in the stand-in's SQLite layout (see Geodatabase.java), still without layers. */
    private static SQLiteDatabase geodatabase(File file) {
        // Creates the two metadata tables that describe layers and their fields; each layer's own
        // table is added by `layer`.
        SQLiteDatabase gdb = SQLiteDatabase.openOrCreateDatabase(file, null);
        gdb.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        gdb.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL,"
                + " alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1,"
                + " nullable INTEGER DEFAULT 1, domain TEXT)");
        return gdb;
    }

    /** A layer in Web Mercator; fields as "NAME SQLTYPE:alias:esriType, ..."; each row its values then SHAPE. */
    private static void layer(SQLiteDatabase gdb, int id, String name, String description, String geometryType,
                              String templates, String fields, Object[]... rows) {
        // Every layer is recorded with wkid 3857.
        gdb.execSQL("INSERT INTO GDB_Layers (id, name, description, geometry_type, wkid, templates) VALUES (?, ?, ?, ?, 3857, ?)",
                new Object[]{id, name, description, geometryType, templates});
        // OBJECTID always takes position 0, so the given fields start at position 1.
        gdb.execSQL("INSERT INTO GDB_Fields (layer_id, position, name, type) VALUES (?, 0, 'OBJECTID', 'esriFieldTypeOID')",
                new Object[]{id});
        StringBuilder columns = new StringBuilder();
        // Aliases must not contain ", ", since that separates the specs.
        String[] specs = fields.split(", ");
        for (int i = 0; i < specs.length; i++) {
            // For example "AREA_HA REAL:Área (ha):esriFieldTypeDouble" gives column name AREA_HA,
            // alias "Área (ha)", type esriFieldTypeDouble, and column definition "AREA_HA REAL".
            String[] spec = specs[i].split(":");
            gdb.execSQL("INSERT INTO GDB_Fields (layer_id, position, name, alias, type) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{id, i + 1, spec[0].split(" ")[0], spec[1], spec[2]});
            columns.append(spec[0]).append(", ");
        }
        // Builds the table as OBJECTID, then the given columns, then SHAPE as Esri JSON text.
        gdb.execSQL("CREATE TABLE " + name + " (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + "SHAPE TEXT)");
        for (Object[] row : rows) {
            // NULL lets OBJECTID autoincrement; one placeholder follows for each value, so a row
            // with three values becomes "VALUES (NULL, ?, ?, ?)". Each row must hold exactly one
            // value per field plus the shape.
            gdb.execSQL("INSERT INTO " + name + " VALUES (NULL" + ", ?".repeat(row.length) + ")", row);
        }
    }

    private static String square(double x, double y, double size) {
        // Esri JSON ring that runs up, right, down and back to its start, closing on its first
        // point with five points in all.
        return "{\"rings\":[[[" + x + "," + y + "],[" + x + "," + (y + size) + "],[" + (x + size) + "," + (y + size)
                + "],[" + (x + size) + "," + y + "],[" + x + "," + y + "]]]}";
    }

    /** Taps the map where that Web Mercator point is shown. */
    private static void tap(MapActivity map, double x, double y) {
        // Converts the map point to screen pixels with the map view and calls the single-tap
        // listener directly, as a tap there would.
        Point screen = map.getCurrentMapView().toScreenPoint(new Point(x, y));
        map.getCurrentMapView().getOnSingleTapListener().onSingleTap((float) screen.getX(), (float) screen.getY());
        AppDriver.next();
    }

    private static void tapSquare(MapActivity map) {
        // Corners in order around the square, without repeating the first.
        tap(map, X0, Y0);
        tap(map, X0, Y0 + 1000);
        tap(map, X0 + 1000, Y0 + 1000);
        tap(map, X0 + 1000, Y0);
    }

    /** Picks an item of the map's navigation menu. */
    private static void menu(MapActivity map, int item) {
        // Runs the item's action directly and then lets its work finish.
        map.navigationView.getMenu().performIdentifierAction(item, 0);
        AppDriver.next();
    }

    /** The device reports that Web Mercator point as its position. */
    private static void location(double x, double y) {
        // Fixes are reported in WGS84, so the Web Mercator point is projected first.
        Point wgs84 = (Point) GeometryEngine.project(new Point(x, y), SpatialReference.create(3857), SpatialReference.create(4326));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(wgs84.getX());
        location.setLatitude(wgs84.getY());
        location.setTime(System.currentTimeMillis());
        // Each fix is stamped 5 s after the one before, so fixes never run backwards in time.
        location.setElapsedRealtimeNanos(++fixes * 5_000_000_000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location manager's shadow delivers the fix to its listeners.
        shadowOf(manager).simulateLocation(location);
        AppDriver.next();
    }

    private static void chooseGeometry(MapActivity map, int type) {
        // The fifth action (index 4) of the draw and measure toolbar opens the geometry type list;
        // the type's label is then picked from it.
        MenuItem item = ((Toolbar) map.findViewById(R.id.draw_measure_toolbar_actions)).getMenu().getItem(4);
        ((Toolbar) map.findViewById(R.id.draw_measure_toolbar_actions)).getMenu().performIdentifierAction(item.getItemId(), 0);
        choose(map.getString(type));
    }

    /** Picks the item that starts with that text in the list dialog on top. */
    private static void choose(String text) {
        // Reads the list of the most recently shown dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first item whose text starts with the given text is clicked; if none matches,
            // the test fails with that text.
            if (list.getAdapter().getItem(i).toString().startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppDriver.next();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static void assertMeasure(TextView value, double expected, String unit) throws Exception {
        // The text is the value and the unit separated by two spaces, such as "86,9  ha".
        String[] shown = value.getText().toString().split("  ");
        assertEquals(value.getText().toString(), unit, shown[1]);
        // Parses the value with the default locale's number format and allows a 1% error.
        assertEquals(expected, NumberFormat.getNumberInstance().parse(shown[0]).doubleValue(), expected * 0.01);
    }

    /** Attaches a photo through the attachment dialog: the gallery answers with data, the camera writes its output. */
    private static Intent attach(NewEventActivity form, int source, Intent data) throws Exception {
        // Opens the attachment dialog; the source view then starts an activity for a result.
        form.findViewById(R.id.new_event_anexo).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the camera's intent has an output URI, and the photo bytes are written there before
        // the result comes back.
        if (output != null) {
            try (java.io.OutputStream photo = form.getContentResolver().openOutputStream(output)) {
                photo.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 4, 5, 6});
            }
        }
        // Answers OK with the given data; the gallery's data carries its file URI.
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }

    private static List<String> items(AutoCompleteTextView view) {
        List<String> items = new java.util.ArrayList<>();
        // Suggestion items in adapter order.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            items.add(view.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static Layer layer(MapActivity map, String name) {
        // Returns the first layer with that name, or null when the map has none.
        for (Layer layer : map.getCurrentMapView().getLayers()) {
            if (name.equals(layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    private static void layout(View view) {
        // Measures exactly 1080 × 1920 and lays out at that size, so lists create their rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The view showing that text, or null. */
    private static View find(View view, String text) {
        // Matches the whole text exactly; a view that only contains the text does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Searches depth first, in child order, and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    private static View row(View view) {
        // Climbs parents until the parent is a RecyclerView, so the view returned is the row
        // itself.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
