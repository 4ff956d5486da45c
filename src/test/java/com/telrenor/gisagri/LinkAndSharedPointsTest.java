/*
 * Robolectric tests act as another app: they start ExternalCallActivity with a JSON Parameter
 * (SYNC, VIEW, SELECT) or a map link. They open each screen it starts through AppDriver, hand
 * results back up the chain, and read the JSON answer from the finishing activity's result extras.
 * A StandInServer made per test serves the app definition and the zipped map, basemap and network
 * files, and records the requests it gets in server.received for the assertions. completeDownloads
 * plays the host's DownloadManager through Robolectric's shadow: it fetches each enqueued request
 * from the server, sets its status and broadcasts completion, then waits for the app to log it
 * before the next. Fixtures build small geodatabases as plain SQLite files, with plots and farms
 * laid out as SIDE-wide squares in Web Mercator, so taps, filters and distances can be worked out
 * from X0, Y0 and SIDE.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.query.QueryParameters;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * Jobs 35 and 36: another app calls GISagri Link (SYNC, VIEW, SELECT) through ExternalCallActivity
 * with the JSON Parameter in EXTRA_TEXT, and shared points open a downloaded map.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkAndSharedPointsTest {

    /**
     * These must match the app in the server JSON from writeServerApp and the rows writeLinkMap
     * inserts, because every database lookup in these tests is by this pair.
     */
    private static final String APP_ID = "app-talhoes";
    private static final String APP_KEY = "chave-talhoes";
    /** Plots and farms side by side in Web Mercator, SIDE metres wide each. */
    private static final double X0 = -5000000, Y0 = -2600000, SIDE = 1000;

    /**
     * Made in setUp and stopped in tearDown; its received list holds the requests the app sent,
     * which the tests search as text.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.serverWithJoao();
        // Registers HostDownloads under the authority downloads, so content URIs with that
        // authority resolve to it during the test.
        Robolectric.setupContentProvider(HostDownloads.class, "downloads");
    }

    @After
    public void tearDown() {
        // Runs after each test, pass or fail, so the next setUp starts a new server.
        server.stop();
    }

    // ---------------------------------------------------------------------------------- job 35

    @Test
    public void syncStoresTheAppWithItsMapBasemapAndNetworkAndAnswersMapOk() throws Exception {
        // The three downloads completed in syncAsTheApp match the three zips that writeServerApp
        // puts under files/.
        writeServerApp();
        ExternalCallActivity call = syncAsTheApp();

        // The answer is compared as a string, so field order and spacing must match exactly; a
        // SYNC answer arrives in EXTRA_TEXT once the sync screen's result has reached the call.
        assertEquals("{\"success\":true,\"code\":\"MAP_OK\",\"message\":\"\"}", result(call, Intent.EXTRA_TEXT));
        // The logged line is method, path and body; the body carries the Parameter's user_id,
        // application_id and application_key under the names user_id, app_id and app_key.
        assertTrue(server.received.toString(), server.received.contains("POST /api/GISagriLinkAppData "
                + "{\"user_id\":7,\"app_id\":\"app-talhoes\",\"app_key\":\"chave-talhoes\"}"));
        // Checks the stored app against writeServerApp: name, map 31, basemap 41, main layer
        // TALHAO and extra layer FAZENDA, joined with | so one assertion shows any mismatch.
        GISagriLinkAppConfig app = Database.TABLE_GISAGRI_LINK_APP.getAppConfig(APP_ID, APP_KEY);
        assertEquals("Talhões|31|41|TALHAO|FAZENDA", app.getDcrNome() + "|" + app.getCdLinkMap() + "|"
                + app.getCdLinkBasemap() + "|" + app.getNmMainLayer() + "|" + app.getNmExtraLayer());
        String mapPath = Database.TABLE_GISAGRI_LINK_MAP.get(APP_ID, APP_KEY).getPath();
        // The map zip must have been unpacked into the folder that the map row records.
        assertTrue(mapPath, new File(mapPath, "talhoes.geodatabase").isFile());
        Basemap basemap = new Basemap();
        basemap.setCdBasemap(41);
        assertTrue(Database.TABLE_GISAGRI_LINK_BASEMAP.checkBasemapExists(basemap));
        // The network's place is kept as an environment preference, not in a table, and its zip
        // must be unpacked there with its rede folder.
        String network = PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork");
        assertTrue(network, new File(network, "rede/rede_schema.xml").isFile());
        List<String> logs = new ArrayList<>();
        for (FileLog log : Database.TABLE_FILE_LOG.getAll()) {
            logs.add(log.getTipoArquivo() + " " + log.getStatus());
        }
        // Sorted so the check does not depend on row order; each of the three sync types must end
        // UPDATED.
        Collections.sort(logs);
        assertEquals("[GISAGRILINK_BASEMAP_SYNC UPDATED, GISAGRILINK_MAP_SYNC UPDATED, GISAGRILINK_NETWORK_SYNC UPDATED]",
                logs.toString());
    }

    @Test
    public void syncWhoseMapDownloadFailsAnswersMapNotFoundAndStoresNoMap() throws Exception {
        writeServerApp();
        // With the map zip gone the server has no file to give, and completeDownloads marks any
        // non-200 answer as STATUS_FAILED.
        new File(server.getDataDir(), "files/talhoes.zip").delete();
        ExternalCallActivity call = syncAsTheApp();

        assertEquals("{\"success\":false,\"code\":\"MAP_NOT_FOUND\",\"message\":\"\"}", result(call, Intent.EXTRA_TEXT));
        // A failed map download leaves no map row for the pair.
        assertNull(Database.TABLE_GISAGRI_LINK_MAP.get(APP_ID, APP_KEY));
    }

    /** joao signs in, and the app asks for a SYNC; the call once the sync has answered it. */
    private ExternalCallActivity syncAsTheApp() throws Exception {
        // The order matters: licence and sign-in come first, then the call starts the sync screen,
        // whose downloads must be completed before it can finish, and only then is its result
        // handed back to the call.
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        ExternalCallActivity call = call(parameter("SYNC"));
        Intent started = AppDriver.next();
        Activity sync = AppDriver.open(started);
        completeDownloads(3);
        AppDriver.waitFor(sync::isFinishing);
        // Hands the sync screen's result to the call for the intent that started it; result() then
        // expects the call to be finishing.
        AppDriver.returnResult(call, started, sync);
        return call;
    }

    @Test
    public void syncCenterWithANetworkOnTheDeviceFetchesMapAndBasemapThenAsksTheStandardLicence() throws Exception {
        writeServerApp();
        AppDriver.licensedInstall(server, true);
        AppDriver.signIn("joao", "segredo");
        // The standard licence is stored beforehand, yet the sync still opens the ArcGIS sign-in
        // with origin ESRI_AUTH.
        PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", EsriLoginActivity.STANDARD_LICENSE);
        // A network folder already set on the device keeps the sync from fetching the network, so
        // only two downloads follow and no request names network.
        File network = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "network");
        network.mkdirs();
        PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", network.getPath());
        // Drops the requests from install and sign-in, so the checks below see only those of this
        // call.
        server.received.clear();

        ExternalCallActivity call = call(parameter("SYNC"));
        Intent startedSync = AppDriver.next();
        Activity sync = AppDriver.open(startedSync);
        // Map and basemap only.
        completeDownloads(2);
        Intent startedLogin = AppDriver.next();
        assertEquals(EsriLoginActivity.class.getName(), startedLogin.getComponent().getClassName());
        assertEquals("ESRI_AUTH", startedLogin.getStringExtra(EsriLoginActivity.PARAM_REQUEST_ORIGIN));
        // No ArcGIS account at hand: the person leaves the ArcGIS sign-in with Back
        Activity login = AppDriver.open(startedLogin);
        login.onBackPressed();
        // Results go back innermost first: the sign-in's to the sync screen, then the sync
        // screen's to the call, whose answer carries back_pressed from the sign-in.
        AppDriver.returnResult(sync, startedLogin, login);
        AppDriver.returnResult(call, startedSync, sync);

        // Success with a basic-licence code; the map is still stored, as checked below.
        assertEquals("{\"success\":true,\"code\":\"MAP_OK_LICENSE_BASIC\",\"message\":\"back_pressed\"}",
                result(call, Intent.EXTRA_TEXT));
        String requests = server.received.toString();
        // This path asks GISagriLink/ApplicationData rather than GISagriLinkAppData, and downloads
        // through SyncCenter.
        assertTrue(requests, requests.contains("POST /api/GISagriLink/ApplicationData {\"user_id\":7,"));
        assertTrue(requests, requests.contains("GET /api/SyncCenter/DownloadFile/talhoes.zip"));
        assertTrue(requests, requests.contains("GET /api/SyncCenter/DownloadFile/imagem.zip"));
        assertTrue(requests, !requests.contains("network"));
        assertNotNull(Database.TABLE_GISAGRI_LINK_MAP.get(APP_ID, APP_KEY));
    }

    @Test
    public void syncRefusedByTheLicensingOrTheServerComesBackAsAnError() throws Exception {
        writeServerApp();
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");

        // A client key other than the install's is registered first, and the licensing refuses it
        JsonObject otherClient = parameter("SYNC");
        // The client_key differs from CLIENTE-1 in parameter(); the licensing's refusal message is
        // passed through, and the app data is never requested.
        otherClient.addProperty("client_key", "OUTRO-CLIENTE");
        assertEquals("{\"success\":false,\"code\":\"ERROR\",\"message\":\"Cliente inválido.\"}", sync(otherClient));
        assertTrue(server.received.toString(), server.received.toString().contains("POST /gisrest/api/Licensing/AuthorizeApplication"));
        assertTrue(server.received.toString(), !server.received.toString().contains("GISagriLinkAppData"));

        // The server gives the app only to its users
        JsonObject otherUser = parameter("SYNC");
        // User 8 is not in the app's users list [7], so the server refuses, and its message comes
        // back after the Request app error prefix.
        otherUser.addProperty("user_id", 8);
        assertEquals("{\"success\":false,\"code\":\"ERROR\",\"message\":\"Request app error: Aplicação não encontrada para o usuário.\"}",
                sync(otherUser));
        // Neither refusal stores the app.
        assertNull(Database.TABLE_GISAGRI_LINK_APP.getAppConfig(APP_ID, APP_KEY));
    }

    @Test
    public void viewOpensTheAppsMapFilteredAndColouredAsAsked() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        // Puts the app and its map on the device directly, so VIEW needs no sync.
        writeLinkMap();
        JsonObject view = parameter("VIEW");
        view.add("display", json("{'title':'Talhões da fazenda 1','info':'Talhões em verde: milho.'}"));
        view.add("tools", json("[]"));
        // Unique-value renderer on CULTURA: value 1 gets #00A000, anything else the default
        // #808080.
        view.add("primary_layer", json("{'visible':'S','symbology':{'symbology_option':'UNIQUE_VALUE','renderer':"
                + "{'default_color':'#808080','field':'CULTURA','render_values':[{'color':'#00A000','values':[1]}]}}}"));
        // Farm 1 spans units 0 to 2 along X; with spatial_filter S the plots shown should be those
        // inside it, plots 11 and 12, not plot 21 at units 3 to 4.
        view.add("additional_layer", json("{'visible':'S','where_clause':'COD_FAZENDA = 1','spatial_filter':'S'}"));

        ExternalCallActivity call = call(view);
        Intent started = AppDriver.next();
        assertEquals("MAP_MODE_EXTERNAL", started.getStringExtra(MapActivity.PARAM_MAP_MODE));
        MapActivity map = openCalledMap(started);

        assertEquals("Talhões da fazenda 1", map.getSupportActionBar().getTitle());
        // The where_clause becomes the farm layer's definition expression as given.
        assertEquals("COD_FAZENDA = 1", layer(map, "FAZENDA").getDefinitionExpression());
        FeatureLayer plots = layer(map, "TALHAO");
        // shown() queries with the plot layer's own definition expression, so it finds exactly two
        // plots only if the app narrowed that layer too.
        List<Feature> shown = shown(plots);
        assertEquals(2, shown.size());
        assertEquals("[11, 12]", Arrays.asList(shown.get(0).getAttributeValue("COD_TALHAO"),
                shown.get(1).getAttributeValue("COD_TALHAO")).toString());
        // Plot 11 has CULTURA 1 and takes the listed colour; plot 12 has CULTURA 2, which is not
        // listed, so it falls to the default.
        assertEquals(Color.parseColor("#00A000"), colour(plots.getRenderer(), shown.get(0)));
        assertEquals(Color.parseColor("#808080"), colour(plots.getRenderer(), shown.get(1)));
    }

    @Test
    public void selectReturnsTheReturnFieldOfTheTappedPlotOfTheFilter() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        writeLinkMap();
        JsonObject select = parameter("SELECT");
        select.add("display", json("{'title':'Escolha o talhão'}"));
        select.add("tools", json("[]"));
        // Only CULTURA = 2, that is plot 12, can be picked; the farm layer is hidden.
        select.add("primary_layer", json("{'visible':'S','where_clause':'CULTURA = 2'}"));
        select.add("additional_layer", json("{'visible':'N'}"));
        // The label's {COD_TALHAO} is filled from the tapped feature, and return_field sets which
        // value the answer lists.
        select.add("select_option", json("{'label':'Talhão {COD_TALHAO}','return_field':'COD_TALHAO','spatial_validation':'N'}"));

        ExternalCallActivity call = call(select);
        Intent started = AppDriver.next();
        MapActivity map = openCalledMap(started);

        // Plot 11 (centre X0 + 500) has CULTURA 1 and is outside the filter, so the result sheet
        // stays hidden.
        tap(map, plotCentre(0));
        assertEquals(View.GONE, map.findViewById(R.id.gisagri_link_select_result).getVisibility());
        // Plot 12 (centre X0 + 1500) passes the filter, and the sheet title fills the label to
        // Talhão 12.
        tap(map, plotCentre(1));
        assertEquals("Talhão 12", ((TextView) map.findViewById(R.id.bs_gisagri_link_tit)).getText().toString());
        // Presses the sheet's action; the map's result is then handed to the call.
        map.findViewById(R.id.bs_gisagri_link_action).performClick();
        AppDriver.returnResult(call, started, map);

        // The message is a JSON array of the return field's values, here the one plot picked.
        assertEquals("{\"success\":true,\"code\":\"OK\",\"message\":[12]}", result(call, Intent.EXTRA_TEXT));
    }

    @Test
    public void goToRoutesFromTheDeviceToTheTappedPlotOnlyWithTheStandardLicence() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        writeLinkMap();
        // The network as a download leaves it: its geodatabase and, in a folder, its schema
        File network = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "network");
        new File(network, "rede").mkdirs();
        // An empty SQLite file is enough for the network geodatabase here; only the presence of
        // the files is set up.
        SQLiteDatabase.openOrCreateDatabase(new File(network, "rede.geodatabase"), null).close();
        Files.write(new File(network, "rede/rede_schema.xml").toPath(), "<schema/>".getBytes("UTF-8"));
        // The device stands in plot 11
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Location takes longitude and latitude, so the centre of plot 11 is first projected from
        // Web Mercator.
        here.setLongitude(lonLat(plotCentre(0)).getX());
        here.setLatitude(lonLat(plotCentre(0)).getY());
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated, so the app sees the provider as
        // on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        JsonObject select = parameter("SELECT");
        select.add("display", json("{'title':'Escolha o talhão'}"));
        // GOTO adds the go-to tab to the selection sheet.
        select.add("tools", json("['GOTO']"));
        select.add("primary_layer", json("{'visible':'S'}"));
        select.add("additional_layer", json("{'visible':'N'}"));
        select.add("select_option", json("{'return_field':'COD_TALHAO','spatial_validation':'N'}"));

        // Going from plot 11 to plot 12 without the standard licence makes the tool show the
        // routing-licence message.
        MapActivity map = goTo(select, plotCentre(1));
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains("Licença da ferramenta de rotas não encontrada."));

        // With the standard licence stored, a new call with the same parameter reaches the route.
        PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", EsriLoginActivity.STANDARD_LICENSE);
        // From the centre of plot 11 to that of plot 12 is SIDE, 1000 Web Mercator units east at
        // the same Y.
        map = goTo(select, plotCentre(1));
        // 1 km of Web Mercator at 22.7 degrees south: 922 m on the ground
        assertEquals("920 metros", ((TextView) map.findViewById(R.id.generic_info_bottom_sheet_text)).getText().toString());
    }

    /** Opens the called map, taps the plot and picks "go to" on its sheet. */
    private static MapActivity goTo(JsonObject parameter, Point plot) {
        // The call activity is not kept; only the map it starts is needed.
        call(parameter);
        MapActivity map = openCalledMap(AppDriver.next());
        tap(map, plot);
        // Tabs are found by tag, not position, so the order of tools on the sheet does not matter.
        TabLayout tabs = map.findViewById(R.id.bs_gisagri_link_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("GOTO".equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        // Runs the work that the tab selection posted to the main thread before the caller reads
        // the sheet.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void aParameterWithAMissingKeyOrAnUnknownActionOrNoMapComesBackAsTheErrorReturn() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");

        JsonObject noClient = parameter("VIEW");
        // Without client_key the call answers at once in its RETURN extra, naming the missing key
        // as the message.
        noClient.remove("client_key");
        assertEquals("{\"success\":false,\"code\":\"ERROR\",\"message\":\"client_key\"}", result(call(noClient), "RETURN"));

        // An action the code does not know starts nothing: the person closes the waiting screen
        ExternalCallActivity unknown = call(parameter("EDIT"));
        // EDIT starts no screen, so AppDriver.next() has nothing.
        assertNull(AppDriver.next());
        // Closing the waiting screen makes the call finish, with USER_CANCEL_ERROR.
        unknown.findViewById(R.id.gisagri_link_close_error_local).performClick();
        assertEquals("{\"success\":false,\"code\":\"USER_CANCEL_ERROR\",\"message\":\"\"}", result(unknown, "RETURN"));

        // VIEW of an app not synchronised on this device
        assertEquals("{\"success\":false,\"code\":\"ERROR\",\"message\":\"MAP_NOT_FOUND\"}", result(call(parameter("VIEW")), "RETURN"));
        // With no link map on the device, the VIEW fails before any map screen starts.
        assertNull(AppDriver.next());
    }

    // ---------------------------------------------------------------------------------- job 36

    @Test
    public void sharedPointLinkOpensTheFirstDownloadedMapAtThePoint() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        // The link names no map, so it opens this map from the older download path.
        writeDownloadedMap();
        Point point = plotCentre(1);
        // A point in Web Mercator units with a zoom level, the payload the share link carries.
        String json = "{\"x\":" + point.getX() + ",\"y\":" + point.getY() + ",\"zoom\":15}";
        // Base64 without line breaks, then URL-encoded, because Base64's +, / and = would
        // otherwise be read as query syntax.
        String q = URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.product.example/?q=" + q))
                .setClassName(RuntimeEnvironment.getApplication(), GISagriShareActivity.class.getName());
        Activity share = Robolectric.buildActivity(GISagriShareActivity.class, link).setup().get();
        // A one-element array lets the lambda store the started intent while the local variable
        // stays effectively final.
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        // The share screen closes once it has handed off the map intent.
        assertTrue(share.isFinishing());
        assertEquals("MAP_MODE_GOOGLE_MAPS", started[0].getStringExtra(MapActivity.PARAM_MAP_MODE));

        MapActivity map = AppDriver.open(started[0]);
        assertEquals("Fazenda Boa Vista", map.getCurrentMap().getName());
        // The work point must land within 0.01 units of the shared x and y.
        assertEquals(point.getX(), map.getWorkPoint().getX(), 0.01);
        assertEquals(point.getY(), map.getWorkPoint().getY(), 0.01);
        // The expected scale halves for each zoom level from the constant: at zoom 15 it is that
        // constant divided by 32768, within 1.
        assertEquals(591657527.591555 / Math.pow(2, 15), ((MapView) map.findViewById(R.id.map_view)).getScale(), 1);
    }

    @Test
    public void sharedPointLinkWithNoDownloadedMapJustCloses() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        String json = "{\"x\":" + plotCentre(1).getX() + ",\"y\":" + plotCentre(1).getY() + ",\"zoom\":15}";
        String q = URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.product.example/?q=" + q))
                .setClassName(RuntimeEnvironment.getApplication(), GISagriShareActivity.class.getName());
        Activity share = Robolectric.buildActivity(GISagriShareActivity.class, link).setup().get();
        // With no downloaded map, the share screen finishes without starting anything.
        AppDriver.waitFor(share::isFinishing);
        assertNull(AppDriver.next());
    }

    @Test
    public void geoAndGoogleMapsLinksOpenTheFirstDownloadedMapAtTheirPoint() throws Exception {
        AppDriver.licensedInstall(server, false);
        AppDriver.signIn("joao", "segredo");
        Point point = plotCentre(0);
        // geo and Google Maps links put latitude first, so the projected Y comes before X.
        String latLng = lonLat(point).getY() + "," + lonLat(point).getX();

        // No map downloaded yet
        ExternalCallActivity none = link("geo:" + latLng + "?z=14");
        // With no map the call answers in RETURN; only the code is checked.
        assertEquals("ERROR", new Gson().fromJson(result(none, "RETURN"), JsonObject.class).get("code").getAsString());

        writeDownloadedMap();
        // Both forms carry the same point and zoom 14; data is the assertion message, so a failure
        // names the form.
        for (String data : new String[]{"geo:" + latLng + "?z=14", "https://maps.google.com/maps?q=loc:" + latLng + "&z=14"}) {
            link(data);
            // link() returns after setup, and the map intent it started is read straight away.
            MapActivity map = AppDriver.open(AppDriver.next());
            assertEquals(data, point.getX(), map.getWorkPoint().getX(), 0.01);
            assertEquals(data, point.getY(), map.getWorkPoint().getY(), 0.01);
        }
    }

    // ---------------------------------------------------------------------------------- fixtures

    /** The Parameter JSON of the calling app for the action. */
    private static JsonObject parameter(String action) {
        // Defaults for every call: the app pair, client CLIENTE-1, user 7 and environment PRD;
        // tests then change one field by adding or removing a property.
        JsonObject p = new JsonObject();
        p.addProperty("application_id", APP_ID);
        p.addProperty("application_key", APP_KEY);
        p.addProperty("client_key", "CLIENTE-1");
        p.addProperty("user_id", 7);
        p.addProperty("environment", "PRD");
        p.addProperty("action", action);
        return p;
    }

    /** Another app's startActivityForResult of ExternalCallActivity with the Parameter in EXTRA_TEXT. */
    private static ExternalCallActivity call(JsonObject parameter) {
        // ACTION_SEND of text/plain with the Parameter as EXTRA_TEXT; setup() takes the activity
        // through create, start and resume before returning.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), ExternalCallActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, parameter.toString());
        return Robolectric.buildActivity(ExternalCallActivity.class, intent).setup().get();
    }

    /** JSON written with single quotes. */
    private static JsonElement json(String text) {
        // Every single quote becomes a double quote, so the text cannot hold an apostrophe inside
        // a value.
        return new Gson().fromJson(text.replace('\'', '"'), JsonElement.class);
    }

    /** Opens the map that the call started, once the tool has set its layers (it then turns the GPS on). */
    private static MapActivity openCalledMap(Intent started) {
        MapActivity map = AppDriver.open(started);
        AppDriver.waitFor(() -> map.getCurrentMapView().getLocationDisplayManager().isStarted());
        return map;
    }

    private static Point lonLat(Point webMercator) {
        // From 3857 to 4326: the result's X is longitude and its Y latitude, in degrees.
        return (Point) GeometryEngine.project(webMercator, SpatialReference.create(3857), SpatialReference.create(4326));
    }

    /** Another app's VIEW of a map link, given to ExternalCallActivity. */
    private static ExternalCallActivity link(String data) {
        // ACTION_VIEW with the link as data, used for the geo: and maps.google.com forms.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data))
                .setClassName(RuntimeEnvironment.getApplication(), ExternalCallActivity.class.getName());
        return Robolectric.buildActivity(ExternalCallActivity.class, intent).setup().get();
    }

    /** A SYNC call whose sync screen ends on its own; its result as the calling app gets it. */
    private static String sync(JsonObject parameter) {
        // Nothing here completes downloads, so the sync screen must finish on its own.
        ExternalCallActivity call = call(parameter);
        Intent started = AppDriver.next();
        Activity sync = AppDriver.open(started);
        AppDriver.waitFor(sync::isFinishing);
        AppDriver.returnResult(call, started, sync);
        return result(call, Intent.EXTRA_TEXT);
    }

    private static FeatureLayer layer(MapActivity map, String name) {
        // Searches the current map view's layers by name; only feature layers count.
        for (Layer layer : map.getCurrentMapView().getLayers()) {
            if (layer instanceof FeatureLayer && name.equals(layer.getName())) {
                return (FeatureLayer) layer;
            }
        }
        // Failing with the layer's name makes a missing layer clear in the test report.
        throw new AssertionError("no layer " + name);
    }

    /** The features the layer shows (its definition expression), by COD_TALHAO. */
    private static List<Feature> shown(FeatureLayer layer) throws Exception {
        QueryParameters query = new QueryParameters();
        query.setWhere(layer.getDefinitionExpression());
        query.setOutFields(new String[]{"*"});
        List<Feature> features = new ArrayList<>();
        for (Object feature : layer.getFeatureTable().queryFeatures(query, null).get()) {
            features.add((Feature) feature);
        }
        // Sorted by COD_TALHAO so tests can index the list without relying on the order the query
        // returns.
        features.sort((a, b) -> Integer.compare(((Number) a.getAttributeValue("COD_TALHAO")).intValue(),
                ((Number) b.getAttributeValue("COD_TALHAO")).intValue()));
        return features;
    }

    private static int colour(Renderer renderer, Feature feature) {
        // Expects the renderer to give a SimpleMarkerSymbol; its colour is an ARGB int comparable
        // with Color.parseColor.
        return ((SimpleMarkerSymbol) renderer.getSymbol(feature)).getColor();
    }

    /** The centre of the plot from X0 + i * SIDE. */
    private static Point plotCentre(int i) {
        // Plots are SIDE wide along X in one row: i = 0 gives (X0 + 500, Y0 + 500), i = 1 gives
        // (X0 + 1500, Y0 + 500).
        return new Point(X0 + (i + 0.5) * SIDE, Y0 + SIDE / 2);
    }

    private static void tap(MapActivity map, Point point) {
        MapView mapView = map.getCurrentMapView();
        // Map point to screen pixels, so the tap lands where the view currently draws that point.
        Point s = mapView.toScreenPoint(point);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart, with no move between, make a tap rather
        // than a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 0));
        // Lets the tap's handlers run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's map as a SYNC leaves it: GISAGRI_LINK_APP and GISAGRI_LINK_MAP with its folder. */
    private static void writeLinkMap() {
        // The folder is named after the app; the map row stores its path with a trailing slash.
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "Talhões");
        folder.mkdirs();
        writeGeodatabase(new File(folder, "talhoes.geodatabase"));
        // Map 31 and basemap 41 match writeServerApp, and each insert must report success, so a
        // broken setup fails here.
        assertTrue(Database.TABLE_GISAGRI_LINK_APP.insertApp(new GISagriLinkAppConfig(APP_ID, APP_KEY, "Talhões", 31, 41,
                "TALHAO", "Talhões", "FAZENDA", "Fazendas")));
        assertTrue(Database.TABLE_GISAGRI_LINK_MAP.insertMap(31, "Talhões", folder.getPath() + "/", APP_ID, APP_KEY, new Date()));
    }

    /** A map of the older download path on the device (GIS_MAPA_RUNTIME of the user, its folder). */
    private static void writeDownloadedMap() {
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "101/");
        folder.mkdirs();
        writeGeodatabase(new File(folder, "fazenda.geodatabase"));
        // The extent, X0 to X0 + 4000 by Y0 to Y0 + 1000, covers all plots and farms.
        AppDriver.downloadedMap("101", folder, X0, Y0, X0 + 4 * SIDE, Y0 + SIDE);
    }

    /** The extra of the result the activity gave back (always RESULT_OK). */
    private static String result(Activity activity, String extra) {
        // Error answers also come with RESULT_OK; the outcome is only in the extra's JSON.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(extra);
    }

    /**
     * The host's DownloadManager: waits for the app to enqueue the downloads, then fetches each
     * from the server to its destination and reports it complete to the app, one after another.
     */
    private void completeDownloads(int count) throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // All requests must be enqueued before the cursor is read, or some would be missed.
        AppDriver.waitFor(() -> shadowOf(manager).getRequestCount() == count);
        List<ShadowDownloadManager.ShadowRequest> requests = new ArrayList<>();
        Cursor pending = manager.query(new DownloadManager.Query());
        while (pending.moveToNext()) {
            // Looks up each shadow request by the id the cursor gives.
            requests.add(Shadow.extract(shadowOf(manager).getRequest(pending.getLong(pending.getColumnIndex(DownloadManager.COLUMN_ID)))));
        }
        for (ShadowDownloadManager.ShadowRequest request : requests) {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // Copies the request's headers, so the server gets the same request the app made.
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            // The file is written exactly where the app asked for it.
            File destination = new File(request.getDestination().getPath());
            // Only 200 counts as success; any other status marks the download failed, which is how
            // a missing zip reaches the app.
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Both sizes are set to the file's length, so the download reads as complete.
                request.setTotalSize(destination.length());
                request.setBytesSoFar(destination.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // Sent only to the app's package, with the id the request was enqueued under.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
            // The next download is served only after this one is logged, so the app's receiver
            // handles one completion at a time.
            AppDriver.waitFor(() -> logged(request.getId()));
        }
    }

    /**
     * Whether the app's receiver has logged the download as done (the last thing it does), read on
     * a connection of its own so as not to share the app's from another thread.
     */
    private static boolean logged(long id) {
        // The same database file the app writes its download log to.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("ISGPortalDB_PRD.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor log = db.rawQuery("select 1 from DOWNLOAD_FILE_LOG where ID_DM = ? and STATUS in ('UPDATED', 'ERROR')",
                     new String[]{String.valueOf(id)})) {
            // Any row means the receiver has finished with this download, whether it was stored or
            // failed.
            return log.getCount() > 0;
        } catch (SQLiteException busy) {
            // A read that fails, such as on a lock the app holds, counts as not logged yet.
            return false;
        }
    }

    /**
     * The app of the server (link/apps.json) given to user 7, with its map (talhoes.geodatabase),
     * basemap (a tile cache) and the network, zipped under files/.
     */
    private void writeServerApp() throws Exception {
        // users [7] gives the app only to user 7; map 31 and basemap 41 point at zips under
        // files/.
        server.writeJson("link/apps.json", json("[{'id':'" + APP_ID + "','key':'" + APP_KEY + "','name':'Talhões','users':[7],"
                + "'mapa':{'cd_gisagri_link_mapa':31,'cd_gisagri_link_mapa_gerado':310,'creation_time':'2024-05-01T10:00:00',"
                + "'file':'talhoes.zip'},'basemap':{'cd_basemap':41,'name':'Imagem','file':'imagem.zip'},"
                + "'layer':{'name':'TALHAO','alias':'Talhões'},'layer_extra':{'name':'FAZENDA','alias':'Fazendas'}}]"));

        File files = new File(server.getDataDir(), "files");
        files.mkdirs();
        File gdb = new File(Files.createTempDirectory("gdb").toFile(), "talhoes.geodatabase");
        writeGeodatabase(gdb);
        // The geodatabase is built in a temp folder and zipped under its own name at the top of
        // the zip.
        zip(new File(files, "talhoes.zip"), Map.of("talhoes.geodatabase", Files.readAllBytes(gdb.toPath())));
        // Basemap as a tile-cache config whose envelope runs one SIDE beyond the plots on each
        // side: X from X0 - 1000 to X0 + 5000, Y from Y0 - 1000 to Y0 + 2000.
        zip(new File(files, "imagem.zip"), Map.of("Imagem/conf.cdi", ("<EnvelopeN><XMin>" + (X0 - SIDE) + "</XMin><YMin>"
                + (Y0 - SIDE) + "</YMin><XMax>" + (X0 + 5 * SIDE) + "</XMax><YMax>" + (Y0 + 2 * SIDE)
                + "</YMax><SpatialReference><WKID>102100</WKID><LatestWKID>3857</LatestWKID></SpatialReference></EnvelopeN>").getBytes("UTF-8")));
        // The network zip holds only the schema, under rede/.
        zip(new File(files, "network.zip"), Map.of("rede/rede_schema.xml", "<schema/>".getBytes("UTF-8")));
    }

    private static void zip(File file, Map<String, byte[]> entries) throws Exception {
        // Closing the stream at the end of the block finishes the zip file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    /**
     * A .geodatabase in the stand-in's layout: TALHAO (plots 11 and 12 in farm 1, plot 21 in farm
     * 2; COD_TALHAO and CULTURA integers) and FAZENDA (farms 1 and 2).
     */
    private static void writeGeodatabase(File file) {
        // Called on a fresh path each time, since CREATE TABLE would fail on tables that already
        // exist.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        db.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL,"
                + " alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1,"
                + " nullable INTEGER DEFAULT 1, domain TEXT)");
        // Each row holds a layer name and then its integer fields; the array index becomes the
        // layer id, 0 for TALHAO and 1 for FAZENDA.
        String[][] layers = {{"TALHAO", "COD_TALHAO", "CULTURA"}, {"FAZENDA", "COD_FAZENDA"}};
        for (int id = 0; id < layers.length; id++) {
            db.execSQL("INSERT INTO GDB_Layers (id, name, description, geometry_type, wkid) VALUES (?, ?, '', 'esriGeometryPolygon', 3857)",
                    new Object[]{id, layers[id][0]});
            // OBJECTID at position 0 is each layer's id field; the integer fields follow at
            // positions 1 and up.
            db.execSQL("INSERT INTO GDB_Fields (layer_id, position, name, alias, type) VALUES (?, 0, 'OBJECTID', 'OBJECTID', 'esriFieldTypeOID')",
                    new Object[]{id});
            for (int f = 1; f < layers[id].length; f++) {
                db.execSQL("INSERT INTO GDB_Fields (layer_id, position, name, alias, type) VALUES (?, ?, ?, ?, 'esriFieldTypeInteger')",
                        new Object[]{id, f, layers[id][f], layers[id][f]});
            }
        }
        db.execSQL("CREATE TABLE TALHAO (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, COD_TALHAO INTEGER, CULTURA INTEGER, SHAPE TEXT)");
        // Plot 11 covers units 0-1, plot 12 units 1-2 and plot 21 units 3-4, with CULTURA 1, 2 and
        // 1.
        db.execSQL("INSERT INTO TALHAO (COD_TALHAO, CULTURA, SHAPE) VALUES (11, 1, ?), (12, 2, ?), (21, 1, ?)",
                new Object[]{rings(0, 1), rings(1, 2), rings(3, 4)});
        db.execSQL("CREATE TABLE FAZENDA (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, COD_FAZENDA INTEGER, SHAPE TEXT)");
        // Farm 1 spans units 0-2, holding plots 11 and 12, and farm 2 spans units 3-4, holding
        // plot 21.
        db.execSQL("INSERT INTO FAZENDA (COD_FAZENDA, SHAPE) VALUES (1, ?), (2, ?)",
                new Object[]{rings(0, 2), rings(3, 4)});
        db.close();
    }

    /** A rectangle from X0 + from * SIDE to X0 + to * SIDE, SIDE high, as Esri JSON rings. */
    private static String rings(int from, int to) {
        // rings(1, 2) gives x from X0 + 1000 to X0 + 2000; the ring closes by repeating its first
        // corner.
        double x1 = X0 + from * SIDE, x2 = X0 + to * SIDE;
        return "{\"rings\":[[[" + x1 + "," + Y0 + "],[" + x1 + "," + (Y0 + SIDE) + "],[" + x2 + "," + (Y0 + SIDE)
                + "],[" + x2 + "," + Y0 + "],[" + x1 + "," + Y0 + "]]]}";
    }
}
