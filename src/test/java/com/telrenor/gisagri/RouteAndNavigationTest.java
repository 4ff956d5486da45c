/*
 * Robolectric tests that drive the app from sign-in through My maps into the route tool of one
 * map, then check route lengths, stop and barrier handling, spoken navigation and the case with no
 * routing network on disk. openRouteTool runs the shared path: it optionally fakes a GPS fix,
 * signs in, writes the map geodatabase, the place-name register and the routing network, opens the
 * map and picks Rotas. The tests then feed taps, GPS fixes and dialog answers through helpers that
 * each idle the main looper afterwards, so every assertion sees the settled UI. Each test gets a
 * new server and starts with Database's static DAOs disconnected.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.tools.NavigationTool;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

/**
 * Job 25: on a downloaded map, RouteTool puts stops (GPS, search, tap) and barriers, solves the
 * route on the routing network that the download left in <work>/network, and NavigationTool
 * guides along it.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAndNavigationTest {

    // A block of four streets: Avenida Central runs straight from the headquarters (west) to the
    // warehouse (east); the detour goes up Rua Oeste, along Estrada do Norte and down Rua Leste.
    private static final double WEST = -47.897, MIDDLE = -47.8955, EAST = -47.894;
    /**
     * The block is 0.003° of longitude by 0.002° of latitude. At 15.8° S that is about 0.003 ×
     * 111320 × cos 15.8° ≈ 321 m along Avenida Central and 0.002 × 111320 ≈ 223 m up each side
     * street. That gives 321 m straight and about 767 m around, the 320 and 760 metros asserted
     * below.
     */
    private static final double SOUTH = -15.80, NORTH = -15.798;
    /**
     * Web Mercator (wkid 102100). Every geometry written here is projected into it, and the layer
     * rows declare the same wkid.
     */
    private static final SpatialReference MERCATOR = SpatialReference.create(102100);

    /**
     * Started in setUp and stopped in tearDown, so no test sees requests recorded by another.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The DAOs in Database's static fields still hold the database of the test before.
        Database.disconnectDataBase();
        // A new server after the DAOs are released, so the app's requests during this test go to
        // this instance.
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void routeFromGpsToASearchedPlaceAroundABarrierIsNavigatedWithSpokenGuidance() throws Exception {
        // With a GPS fix in place, the tool fills the origin with the device's current location.
        MapActivity map = openRouteTool(true, true);
        assertEquals("Localização atual", text(map, R.id.route_txt_origem));
        // "Arm" is the start of "Armazém Leste", the only register entry that matches, at the east
        // end of the avenue.
        choose(map.findViewById(R.id.route_txt_destino), "Arm");
        assertEquals("320 metros", text(map, R.id.route_distance));

        map.findViewById(R.id.map_route_barrier_point).performClick();
        // A point barrier at the avenue's midpoint, which is also the node joining its two network
        // edges. This forces the detour through the north streets.
        tapMap(map, MIDDLE, SOUTH);
        assertEquals("760 metros", text(map, R.id.route_distance));

        // The device: its ringer volume up and a player for any sound.
        ((AudioManager) map.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every data source reports a 1000 ms sound with no preparation delay, so any player the
        // app creates can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Players are collected in creation order, so index 0 is the first sound played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        map.findViewById(R.id.route_start_navigation).performClick();
        // Accepts the dialog shown on starting navigation; only after this is the wake lock taken.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        gpsAt(WEST, SOUTH, 25);
        // This fix is 0.0005° (about 56 m) up Rua Oeste. 767 − 56 ≈ 711 m remain, shown as 700
        // metros. At 25 m/s the speed is 25 × 3.6 = 90 km/h, above Rua Oeste's limit of 30.
        gpsAt(WEST, SOUTH + 0.0005, 25);
        // The route tool's panel also has an R.id.route_distance, so the navigation's own view is
        // searched inside its fragment.
        assertEquals("700 metros", ((TextView) navigationView(map).findViewById(R.id.route_distance)).getText().toString());
        assertEquals("90km/h", text(map, R.id.txvwCurrentSpeed));
        assertEquals(View.VISIBLE, map.findViewById(R.id.lnltPanelSpeedLimitText).getVisibility());
        // The first sound is the speed-limit alert, taken from the app's raw resources.
        assertEquals(DataSource.toDataSource(map, Uri.parse("android.resource://com.telrenor.gisagri/" + R.raw.speed_limit_alert)),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // 60 is the limit of Estrada do Norte, the next segment after Rua Oeste.
        assertEquals("60", drawnText(map.findViewById(R.id.imvwSpeedLimitNextSegment)));

        // Three fixes take the device round the detour's corners. The last one lands on the
        // destination at the east end of the avenue.
        gpsAt(WEST, NORTH, 25);
        gpsAt(EAST, NORTH, 25);
        gpsAt(EAST, SOUTH, 25);
        assertTrue(AppDriver.screen(map).contains("Destino alcançado"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().containsAll(Arrays.asList(
                "siga até o início da rota", "follow rua oeste em 220 metros", "em 200 metros, follow estrada do norte",
                "em 200 metros, follow rua leste to stop 2", "você chegou ao seu destino.")));

        // Dismisses the arrival dialog. Closing navigation must then release the wake lock taken
        // at the start.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        map.findViewById(R.id.navigation_close).performClick();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void tappedStopsTakeThePlaceNamesAndARouteNeedsBothButNoMore() throws Exception {
        // Without a GPS fix the origin stays empty until a stop is tapped.
        MapActivity map = openRouteTool(false, true);
        tapMap(map, WEST, SOUTH);
        // The tapped point is the centre of the register entry "Sede da Fazenda", and the stop
        // takes that name.
        assertEquals("Sede da Fazenda", text(map, R.id.route_txt_origem));
        // A single stop gives no route, so the result panel stays hidden.
        assertEquals(View.GONE, map.findViewById(R.id.route_bottom_result).getVisibility());

        tapMap(map, EAST, SOUTH);
        assertEquals("Armazém Leste", text(map, R.id.route_txt_destino));
        assertEquals("320 metros", text(map, R.id.route_distance));

        // A third stop goes over the two-stop limit. The route is kept, and a dialog reports the
        // limit.
        tapMap(map, MIDDLE, NORTH);
        assertTrue(AppDriver.screen(map).contains("Limite de paradas atingido."));
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        map.findViewById(R.id.route_clear_destino).performClick();
        // Idled separately because the click posts its work instead of running it at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, map.findViewById(R.id.route_bottom_result).getVisibility());
    }

    @Test
    public void aLineBarrierAcrossEveryStreetLeavesNoRouteUntilTheBarriersAreDeleted() throws Exception {
        MapActivity map = openRouteTool(true, true);
        choose(map.findViewById(R.id.route_txt_destino), "Arm");
        map.findViewById(R.id.map_route_barrier_line).performClick();
        // This line runs north–south at the middle longitude, from beyond Estrada do Norte to
        // beyond Avenida Central. Every path from west to east crosses it, so no route remains.
        tapMap(map, MIDDLE, NORTH + 0.0005);
        tapMap(map, MIDDLE, SOUTH - 0.0005);
        assertEquals(View.VISIBLE, map.findViewById(R.id.route_no_route).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.route_start_navigation).getVisibility());

        // The barrier toolbar's menu items have ids 0 and 1, as the inline notes name them.
        Toolbar barrierBar = map.findViewById(R.id.route_toolbar_edition);
        barrierBar.getMenu().performIdentifierAction(0, 0); // Concluir
        barrierBar.getMenu().performIdentifierAction(1, 0); // Excluir barreiras
        assertTrue(AppDriver.screen(map).contains("Deseja excluir todas as barreiras?"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // With the barriers deleted, the straight 320 m route comes back and navigation can start
        // again.
        assertEquals(View.VISIBLE, map.findViewById(R.id.route_start_navigation).getVisibility());
        assertEquals("320 metros", text(map, R.id.route_distance));
    }

    @Test
    public void leavingTheRouteOffersANewRouteFromWhereTheDeviceIs() throws Exception {
        MapActivity map = openRouteTool(true, true);
        choose(map.findViewById(R.id.route_txt_destino), "Arm");
        map.findViewById(R.id.route_start_navigation).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        gpsAt(WEST, SOUTH, 5);
        // 0.0007° north is about 78 m off Avenida Central, which the route follows. This triggers
        // the off-route question.
        gpsAt(WEST, SOUTH + 0.0007, 5);
        assertTrue(AppDriver.screen(map).contains("Você saiu da rota. Deseja calcular uma nova rota?"));

        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After accepting, the next fix gives a new route from there. The device has about 78 m
        // back down Rua Oeste plus 321 m along the avenue, roughly 399 m, spoken as 390 metros.
        gpsAt(WEST, SOUTH + 0.0007, 5);
        assertEquals("follow avenida central to stop 2 em 390 metros", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void withoutTheDownloadedNetworkTheToolSaysSoAndCloses() throws Exception {
        // Everything is written except the network folder and the PathNetwork preference.
        MapActivity map = openRouteTool(true, false);
        assertTrue(AppDriver.screen(map).contains("Arquivo de Rotas não encontrado."));
        // The tool closes itself, so no fragment remains under the tool tag.
        assertNull(map.getSupportFragmentManager().findFragmentByTag("MAP_TOOL"));
    }

    // ------------------------------------------------------------------ the device and the person

    /**
     * From the app's start to the route tool: a licensed install signs in, finds the map that was
     * downloaded (and the network, if asked) in My maps, opens it and picks Rotas in its menu.
     */
    private MapActivity openRouteTool(boolean gpsFix, boolean network) throws Exception {
        // Uses the same licensed-install path, with false, as SignInTest's older-path sign-in.
        AppDriver.licensedInstall(server, false);
        if (gpsFix) {
            // Speed 0. The fix is set before sign-in, so a last known location already exists when
            // the tool opens.
            gpsAt(WEST, SOUTH, 0);
        }
        Activity hub = AppDriver.signIn("joao", "segredo");
        // The map, its user row, the register and the network are all in place before My maps is
        // opened, so the list shows the map.
        writeDownloadedMap();
        writeBaseRegister();
        if (network) {
            writeNetwork();
        }
        ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        // Waits until the list shows the map's name before searching its rows.
        AppDriver.waitFor(() -> AppDriver.screen(hub).contains("Fazenda Modelo"));
        RecyclerView list = hub.findViewById(R.id.recycler_view);
        // Clicks every visible row whose title matches. Rows without a title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.title_text_view);
            if (name != null && name.getText().toString().equals("Fazenda Modelo")) {
                list.getChildAt(i).performClick();
            }
        }
        // The map activity is whatever the click started; it is opened here by hand.
        MapActivity map = AppDriver.open(AppDriver.next());
        ((NavigationView) map.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_route, 0);
        // Lets the route tool fragment attach and lay out before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** A fix of the GPS two seconds after the last one, at that speed (m/s). */
    private static void gpsAt(double lon, double lat, float speed) {
        // Moving the looper clock forward 2 s first means the fix's time and elapsed-realtime
        // stamps are 2 s after the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Set as the last known location as well, for code that reads it instead of listening.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Delivers the fix to the registered listeners. The idle that follows runs what they post.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the start of a place name and picks the first suggestion of the drop-down. */
    private static void choose(AutoCompleteTextView field, String typed) {
        field.requestFocus();
        // Setting the text starts the adapter's filtering. The idle lets its results post.
        field.setText(typed);
        shadowOf(Looper.getMainLooper()).idle();
        // The drop-down is opened here because the host window never has focus.
        field.showDropDown(); // the host window never has focus, so the drop-down is opened here
        ListView[] list = new ListView[1];
        // The popup's list view only exists once the drop-down is shown. The wait ends when it has
        // at least one row.
        AppDriver.waitFor(() -> (list[0] = ReflectionHelpers.<ListPopupWindow>getField(field, "mPopup").getListView()) != null
                && list[0].getChildCount() > 0);
        // Clicks row 0 at position 0, which is the first suggestion.
        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapMap(MapActivity map, double lon, double lat) {
        MapView mapView = map.getCurrentMapView();
        // The screen point comes from the map view's current extent, so the map must already be
        // laid out.
        Point screen = mapView.toScreenPoint(mercator(lon, lat));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart make one tap, not a drag or a long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) screen.getX(), (float) screen.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) screen.getX(), (float) screen.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View navigationView(MapActivity map) {
        // Returns the root view of the first NavigationTool fragment found, or null if navigation
        // is not open.
        for (Fragment fragment : map.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NavigationTool) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text that the image's drawable draws. */
    private static String drawnText(ImageView image) {
        String[] drawn = new String[1];
        // A Canvas with no bitmap that records the string of each drawText(String, float, float,
        // Paint) call. It returns the last one, or null if none is made.
        image.getDrawable().draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        });
        return drawn[0];
    }

    // ------------------------------------------------------------------ what the downloads left

    private static Point mercator(double lon, double lat) {
        // Takes longitude and latitude in degrees and returns the point in Web Mercator metres.
        return GeometryEngine.project(lon, lat, MERCATOR);
    }

    /** The map's folder with its .geodatabase (one layer of fields), its rows for the user. */
    private static void writeDownloadedMap() throws Exception {
        // The map's folder, under the work folder that the app reads maps from.
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "fazenda");
        folder.mkdirs();
        File gdb = new File(folder, "fazenda.geodatabase");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(gdb, null);
        // Only the layer table, with the one layer described.
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        db.execSQL("INSERT INTO GDB_Layers (id, name, geometry_type, wkid) VALUES (0, 'Talhoes', 'esriGeometryPolygon', 102100)");
        db.close();
        new Geodatabase(gdb.getPath());
        // The map extent is padded 0.005° beyond the block on every side, so all streets and taps
        // fall inside it.
        Point sw = mercator(WEST - 0.005, SOUTH - 0.005);
        Point ne = mercator(EAST + 0.005, NORTH + 0.005);
        insertFeature(gdb, "Talhoes", new ContentValues(), "{\"rings\":[[[" + sw.getX() + "," + sw.getY() + "],["
                + sw.getX() + "," + ne.getY() + "],[" + ne.getX() + "," + ne.getY() + "],[" + sw.getX() + "," + sw.getY() + "]]]}");

        Map map = new Map();
        // Code 31 is the key used again below for the user's row linking them to this map.
        map.setCdMapaRuntime("31");
        map.setName("Fazenda Modelo");
        map.setDescription("Talhões da fazenda");
        map.setDataCriacaoArquivo(new Date());
        map.setUnZipPath(folder.getPath());
        map.setGeoDatabaseName(gdb.getName());
        map.setLlX(sw.getX());
        map.setLlY(sw.getY());
        map.setUrX(ne.getX());
        map.setUrY(ne.getY());
        // Asserted so that a failed insert stops the test here, not later in the My maps list.
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map));
        assertTrue(Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario("31"));
    }

    private static void insertFeature(File gdb, String table, ContentValues values, String shapeJson) {
        // Each insert opens and closes its own read-write connection. The table must already have
        // a SHAPE column for the JSON geometry.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        values.put("SHAPE", shapeJson);
        // insertOrThrow throws on failure, so a bad row fails the test at once.
        db.insertOrThrow(table, null, values);
        db.close();
    }

    /**
     * Takes alternating longitude and latitude values. For example, line(WEST, SOUTH, EAST, SOUTH)
     * gives {"paths":[[[x1,y1],[x2,y2]]]} in Mercator metres.
     */
    private static String line(double... lonLat) {
        StringBuilder json = new StringBuilder("{\"paths\":[[");
        for (int i = 0; i < lonLat.length; i += 2) {
            Point p = mercator(lonLat[i], lonLat[i + 1]);
            // A comma goes only before the second and later points.
            json.append(i == 0 ? "" : ",").append('[').append(p.getX()).append(',').append(p.getY()).append(']');
        }
        return json.append("]]}").toString();
    }

    /**
     * The routing network as UrlDownNetwork leaves it unzipped in <work>/network (the geodatabase
     * with the streets layer and the network edges, the network folder with its schema file), and
     * PathNetwork pointing there.
     */
    private static void writeNetwork() throws Exception {
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "network");
        // Creates the network folder, which holds the schema file naming the network.
        new File(folder, "rede.tn").mkdirs();
        // The schema file's only content is the network name, which is also used in GDB_Networks
        // and in each edge row.
        Files.write(new File(folder, "rede.tn/Ruas_ND_schema").toPath(), "Ruas_ND".getBytes());
        File gdb = new File(folder, "rede.geodatabase");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(gdb, null);
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        db.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL,"
                + " alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1,"
                + " nullable INTEGER DEFAULT 1, domain TEXT)");
        // The streets layer with its name and speed-limit fields, read back when streets and
        // limits are shown.
        db.execSQL("INSERT INTO GDB_Layers (id, name, geometry_type, wkid) VALUES (0, 'Ruas', 'esriGeometryPolyline', 102100)");
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 1, 'NOME', 'Nome', 'esriFieldTypeString', 60, 1, 1, NULL)");
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 2, 'MAX_SPEED', 'Velocidade', 'esriFieldTypeSmallInteger', 0, 1, 1, NULL)");
        // A network table and an edge table, both in the same spatial reference as the streets.
        db.execSQL("CREATE TABLE GDB_Networks (name TEXT PRIMARY KEY, wkid INTEGER)");
        db.execSQL("CREATE TABLE GDB_NetworkEdges (network TEXT NOT NULL, from_x REAL, from_y REAL, to_x REAL,"
                + " to_y REAL, length REAL, name TEXT)");
        db.execSQL("INSERT INTO GDB_Networks VALUES ('Ruas_ND', 102100)");
        db.close();
        new Geodatabase(gdb.getPath());
        // Four streets make five edges. Avenida Central is split at MIDDLE, which lets the point
        // barrier sit on a node.
        street(gdb, "Estrada do Norte", 60, WEST, NORTH, EAST, NORTH);
        street(gdb, "Rua Oeste", 30, WEST, SOUTH, WEST, NORTH);
        street(gdb, "Rua Leste", 30, EAST, NORTH, EAST, SOUTH);
        street(gdb, "Avenida Central", 40, WEST, SOUTH, MIDDLE, SOUTH, EAST, SOUTH);
        // The path ends with a separator, as file names are appended to it.
        PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", folder.getPath() + "/");
    }

    /** A street: its feature with the speed limit, and its network edges between the points. */
    private static void street(File gdb, String name, int maxSpeed, double... lonLat) {
        ContentValues values = new ContentValues();
        values.put("NOME", name);
        values.put("MAX_SPEED", maxSpeed);
        insertFeature(gdb, "Ruas", values, line(lonLat));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // For n points, 2n values, this makes n − 1 edges in the order the points are listed. Six
        // values give edges 0→1 and 1→2.
        for (int i = 0; i + 3 < lonLat.length; i += 2) {
            Point from = mercator(lonLat[i], lonLat[i + 1]);
            Point to = mercator(lonLat[i + 2], lonLat[i + 3]);
            ContentValues edge = new ContentValues();
            edge.put("network", "Ruas_ND");
            edge.put("from_x", from.getX());
            edge.put("from_y", from.getY());
            edge.put("to_x", to.getX());
            edge.put("to_y", to.getY());
            // Each edge carries the street name used in the spoken instructions.
            edge.put("name", name);
            db.insertOrThrow("GDB_NetworkEdges", null, edge);
        }
        db.close();
    }

    /** The base register (UrlDownDbBase) with its place names, saved by the app's own DAO. */
    private static void writeBaseRegister() throws Exception {
        // The register is built in a temporary folder, then handed to the app's DAO, which saves
        // it itself.
        File base = new File(Files.createTempDirectory("base").toFile(), "basecadastro.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(base, null);
        db.execSQL("CREATE TABLE VW_GIS_GEOCODE (DCR_GEOCODE TEXT, ENV_XMIN REAL, ENV_XMAX REAL, ENV_YMIN REAL,"
                + " ENV_YMAX REAL, CEN_X REAL, CEN_Y REAL, CD_UNIDADE_GESTAO INTEGER)");
        place(db, "Sede da Fazenda", WEST, SOUTH);
        place(db, "Armazém Leste", EAST, SOUTH);
        db.close();
        // Asserted so that a failed save stops the test before the place names are needed.
        assertTrue(Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(base.getPath()));
    }

    private static void place(SQLiteDatabase db, String name, double lon, double lat) {
        // The envelope spans ±0.0005° around the centre. The management-unit column stays NULL.
        db.execSQL("INSERT INTO VW_GIS_GEOCODE VALUES (?, ?, ?, ?, ?, ?, ?, NULL)", new Object[]{name,
                lon - 0.0005, lon + 0.0005, lat - 0.0005, lat + 0.0005, lon, lat});
    }
}
