/*
 * Robolectric tests for the hub and the screens it opens: drawer contents on each server path, the
 * offline maps list, geo links, map search and download on both paths, the offline panels, the
 * file explorer, help and preferences. setUp reconnects every static DAO and clears the shared
 * link parameter so each test starts like a new launch, and hub then licenses the install and
 * signs in. Helpers seed state in two places: through the app's DAOs (downloadedMap, loadPlaces)
 * or as files and JSON the test server returns (serveMaps, multiClientUser). hostDownloads does
 * the platform's part of a DownloadManager download, which the sync-center download test needs.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.esri.core.geodatabase.Geodatabase;
import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.FileLogDAO;
import com.telrenor.gisagri.fragments.main.MenuDownloadMaps;
import com.telrenor.gisagri.fragments.main.MenuMyMaps;
import com.telrenor.gisagri.fragments.main.menus.MenuEventos;
import com.telrenor.gisagri.fragments.main.menus.MenuOfflineMaps;
import com.telrenor.gisagri.fragments.main.menus.MenuWorkflowEdicao;
import com.telrenor.gisagri.fragments.tools.FileExplore;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/** Jobs 9, 10, 18, 19 and 20: the hub's drawer, my maps, find and download maps, files, help, preferences. */
@RunWith(RobolectricTestRunner.class)
public class HubMapsFilesHelpPreferencesTest {

    /**
     * Fresh for each test; received holds the request lines in order, which some tests match
     * against a pattern.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new start of the app: Database's static DAOs, kept by Robolectric from the test before,
        // open this test's database (Database.disconnectDataBase leaves some of them out).
        for (Field table : Database.class.getFields()) {
            // The static check comes first because Field.get(null) on an instance field throws
            // NullPointerException.
            if (Modifier.isStatic(table.getModifiers()) && table.get(null) instanceof DAO) {
                ((DAO) table.get(null)).disconnectDatabase();
            }
        }
        // This static holds a pending shared point, such as the geo link of
        // aSharedPointPicksTheMapToOpen, and would otherwise carry into the next test.
        GISagriApplication.GISagriShareParameter = null;
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawerItemsOpenTheirScreensOnTheOlderPath() {
        GISagriMobileActivity hub = hub(false);
        Menu menu = hub.getNavigationView().getMenu();
        // On the older path the edit and sync items are hidden and the events item carries the
        // event-list title.
        assertFalse(menu.findItem(R.id.nav_edit).isVisible());
        assertFalse(menu.findItem(R.id.nav_sync).isVisible());
        assertEquals(hub.getString(R.string.listevents), menu.findItem(R.id.nav_event).getTitle());
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MenuOfflineMaps);

        // Two MenuDownloadMaps classes exist: the one under fragments.main.menus serves the older
        // path, and the imported one serves the sync center.
        assertTrue(tap(hub, R.id.nav_download) instanceof com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps);
        // The server has no maps here, so the screen ends on the empty-list message.
        AppDriver.waitFor(() -> AppDriver.screen(hub).contains(hub.getString(R.string.download_no_maps_message)));
        assertTrue(tap(hub, R.id.nav_event) instanceof MenuEventos);
        assertTrue(tap(hub, R.id.nav_fileExplorer) instanceof FileExplore);
        assertTrue(tap(hub, R.id.nav_map) instanceof MenuOfflineMaps);
        // Help and settings start activities instead of swapping the content fragment, so the
        // check is on the next started intent's component.
        hub.getNavigationView().getMenu().performIdentifierAction(R.id.nav_gisagri_help, 0);
        assertEquals(HelpActivity.class.getName(), AppDriver.next().getComponent().getClassName());
        hub.getNavigationView().getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(PreferencesActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    @Test
    public void syncCenterWorkflowAndMultiClientChangeTheDrawer() throws Exception {
        multiClientUser();
        // The workflow tool flag is set for the PRD environment before sign-in, because the drawer
        // reads it when the hub is built.
        PreferenceManager.getInstance().setEnvironmentPreference("PRD", "GISAGRI_WORKFLOW_TOOL", "S");
        GISagriMobileActivity hub = hub(true);
        Menu menu = hub.getNavigationView().getMenu();
        assertTrue(menu.findItem(R.id.nav_sync).isVisible());
        // With the workflow tool on, the events item is retitled and opens the workflow screen
        // instead of the events list.
        assertEquals(hub.getString(R.string.workflow), menu.findItem(R.id.nav_event).getTitle());
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MenuMyMaps);
        assertTrue(tap(hub, R.id.nav_event) instanceof MenuWorkflowEdicao);

        // The drawer header's selected-client view opens a dialog that lists each client from
        // users.json.
        hub.getNavigationView().getHeaderView(0).findViewById(R.id.multiclient_selected_client).performClick();
        AppDriver.next();
        String dialog = AppDriver.screen(hub);
        assertTrue(dialog, dialog.contains("Fazenda Norte") && dialog.contains("Fazenda Sul"));
    }

    @Test
    public void myMapsOnTheOlderPathMarkTheGpsFixAndDeleteBySwipe() throws Exception {
        GISagriMobileActivity hub = hub(false);
        // The first map's envelope, 0.2 degrees around its centre, contains the GPS fix set below;
        // the second map's does not.
        downloadedMap("12", "Fazenda Boa Vista", -47.06, -22.90);
        Map far = downloadedMap("13", "Fazenda Serra", -49.27, -25.43);
        gpsAt(-47.05, -22.91);

        MenuOfflineMaps myMaps = (MenuOfflineMaps) tap(hub, R.id.nav_map);
        RecyclerView list = myMaps.getView().findViewById(R.id.recycler_view);
        // Four rows: a nearby header, the nearby map, an other-maps header and the far map, so the
        // far map sits at position 3.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        String screen = AppDriver.screen(hub);
        // The pattern checks order as well as presence: the near map under its header, then the
        // far map under the other.
        assertTrue(screen, screen.matches("(?s).*Mapas próximos.*Fazenda Boa Vista.*Outros mapas.*Fazenda Serra.*"));

        swipeLeft(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.next();
        assertNull(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("13"));
        // Deleting removes the map's unzipped folder as well as its row, leaving only the other
        // map.
        assertFalse(new File(far.getUnZipPath()).exists());
        assertEquals(1, Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().size());
        assertFalse(AppDriver.screen(hub).contains("Fazenda Serra"));
    }

    @Test
    public void aSharedPointPicksTheMapToOpen() throws Exception {
        hub(false);
        downloadedMap("12", "Fazenda Boa Vista", -47.06, -22.90);
        downloadedMap("13", "Fazenda Serra", -49.27, -25.43);

        // A geo link arrives: the app starts again from the launcher and, signed in, asks which map to open it in.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-25.43,-49.27?z=14"))).setup();
        AppDriver.open(AppDriver.next(500));
        Activity appLogin = AppDriver.open(AppDriver.next());
        AppDriver.typeSignIn(appLogin, "joao", "segredo");
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        GISagriMobileActivity hub = AppDriver.open(started[0]);
        View[] serra = new View[1];
        // The picker's rows may not be in place yet, so pickerRow is polled until the row shows
        // up.
        AppDriver.waitFor(() -> (serra[0] = pickerRow("Fazenda Serra")) != null);
        serra[0].performClick();

        Intent open = AppDriver.next();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13", ((GISagriMap) open.getSerializableExtra(MapActivity.PARAM_MAP)).getId());
        assertEquals("MAP_MODE_GOOGLE_MAPS", open.getStringExtra(MapActivity.PARAM_MAP_MODE));
        // The z=14 of the link reaches the map screen as the zoom in the point's JSON.
        assertTrue(open.getStringExtra(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT).contains("\"zoom\":14"));
        // Once used, the shared point is cleared so a later launch does not open it again.
        assertNull(GISagriApplication.GISagriShareParameter);
    }

    @Test
    public void myMapsOnTheSyncCenterPathAreTheMapsTheUserDownloaded() throws Exception {
        // Setting the first-access flag before sign-in keeps the sync-center path from starting
        // the user's first sync.
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        GISagriMobileActivity hub = hub(true);
        downloadedMap("12", "Fazenda Boa Vista", -47.06, -22.90);
        downloadedMap("13", "Fazenda Serra", -49.27, -25.43);
        // Map 13 is only related to the user (by the sync metadata), not downloaded by the user.
        Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.removeDownRuntimeUsuarioByLoggedUserForMap("13");

        Fragment myMaps = tap(hub, R.id.nav_map);
        assertTrue(myMaps instanceof MenuMyMaps);
        RecyclerView list = myMaps.getView().findViewById(R.id.recycler_view);
        AppDriver.waitFor(() -> list.getAdapter() != null && AppDriver.screen(hub).contains("Fazenda Boa Vista"));
        assertFalse(AppDriver.screen(hub).contains("Fazenda Serra"));

        // The tap is at adapter position 1, and the started intent must carry map 12.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = AppDriver.next();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", ((GISagriMap) open.getSerializableExtra(MapActivity.PARAM_MAP)).getId());
    }

    @Test
    public void findAndDownloadAMapOnTheOlderPath() throws Exception {
        serveMaps();
        GISagriMobileActivity hub = hub(false);
        // The places are loaded before the failing loads below, which must leave them in place.
        loadPlaces();
        // A base register that fails to load leaves the places of the last one.
        File mismatched = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "mismatched.db");
        // A database whose table lacks the columns the base register needs, so saving it has to
        // fail.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mismatched, null);
        db.execSQL("CREATE TABLE GIS_TIPO_ACAO (cd_tipo_acao INTEGER)");
        db.execSQL("INSERT INTO GIS_TIPO_ACAO VALUES (3)");
        db.close();
        assertFalse(Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(mismatched.getPath()));
        File corrupt = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "corrupt.db");
        // 4 KB of zero bytes is not a readable SQLite file, so this load fails as well.
        Files.write(corrupt.toPath(), new byte[4096]);
        assertFalse(Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(corrupt.getPath()));

        com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps download =
                (com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps) tap(hub, R.id.nav_download);
        // The adapter is set only after the map list arrives; the server has two maps.
        AppDriver.waitFor(() -> download.adapter != null);
        assertEquals(2, download.adapter.getCount());
        // "Curi" matches the place Curitiba, whose envelope overlaps only map 13 of the two, so
        // one card stays.
        search(download.geocode, "Curi");
        assertEquals(1, download.adapter.getCount());
        assertEquals("13", download.adapter.getMapValueAtPosition(0).getCdMapaRuntime());

        // Tapping the card starts the download; the wait ends once the map counts as downloaded.
        download.adapter.getRootView(0).performClick();
        AppDriver.waitFor(() -> Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded("13"));
        Map map = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("13");
        assertEquals("mapa13.geodatabase", map.getGeoDatabaseName());
        // The unzipped geodatabase has the one TALHOES layer that serveMaps built.
        assertEquals(1, new Geodatabase(map.getUnZipPath() + "/data/mapa13.geodatabase").getGeodatabaseTables().size());
        Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap("13").get(1);
        assertEquals(3, basemap.getCdBasemap());
        // The basemap was unpacked from its zip into a base3 folder, and the tpk is a real file
        // there.
        assertTrue(basemap.getPathUnZip(), basemap.getPathUnZip().endsWith("base3/base3.tpk") && new File(basemap.getPathUnZip()).isFile());
        String requests = server.received.toString();
        // The pattern checks the order: list the maps, check the map's basemap group, then
        // download the map's zip.
        assertTrue(requests, requests.matches("(?s).*POST /api/ListDownCubos.*GET /api/CheckBasemapsGroup/13.*GET /api/Download/mapa13.zip.*"));
    }

    @Test
    public void findAndDownloadAMapThroughTheSyncCenter() throws Exception {
        serveMaps();
        // Registers HostDownloads so the app can open the files that the downloads write.
        Robolectric.setupContentProvider(HostDownloads.class, "downloads");
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        GISagriMobileActivity hub = hub(true);
        loadPlaces();
        // The principal folder reports free space, so the size check before downloading lets the
        // map through.
        ShadowStatFs.registerStats(FileManager.getPrincipalSystemFolderOnlyToRead(), 100000, 50000, 50000);

        MenuDownloadMaps download = (MenuDownloadMaps) tap(hub, R.id.nav_download);
        AppDriver.waitFor(() -> download.cardAdapter != null);
        assertEquals(2, download.cardAdapter.getCount());
        search(download.geocode, "Curi");
        assertEquals(1, download.cardAdapter.getCount());
        download.cardAdapter.getRootView(0).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button becomes usable only once the map's details have loaded from the
        // server.
        AppDriver.waitFor(() -> details.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(AppDriver.screen(hub).contains("Fazenda Serra"));
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The downloads get ids 0, 1, ... in the order they are enqueued: the map, then its basemap.
        DownloadManager.Request map = hostDownloads(0);
        // The map download carries the stored refresh token in its Token header.
        assertTrue(shadowOf(map).getRequestHeaders().contains(new Pair<>("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"))));
        // The basemap's download is finished as well; otherwise the map would not be complete.
        hostDownloads(1);
        AppDriver.next();
        assertFalse(details.isShowing());
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded("13"));
        // Download id 0 is the map, and its log entry, once UPDATED, points to the local folder
        // where the map was stored.
        FileLog mapLog = new FileLogDAO().getFileLogById(0);
        assertEquals(FileLog.LogStatus.UPDATED, mapLog.getStatus());
        String mapFolder = Database.TABLE_FILE.getFile(mapLog).getLocalPath();
        assertEquals(mapFolder, Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("13").getUnZipPath());
        assertEquals(1, new Geodatabase(mapFolder + "/data/mapa13.geodatabase").getGeodatabaseTables().size());
        // The basemap's stored path ends in base3.tpk, the file inside its zip.
        assertTrue(new File(Database.TABLE_GIS_BASEMAP_OFFLINE.getUnzipPath(3)).getName().equals("base3.tpk"));
        assertTrue(server.received.toString().contains("GET /api/SyncCenter/DownloadMapInfo/13"));
    }

    @Test
    public void offlineTheOlderDownloadScreenShowsItsPanelAndReloadsOnceOnline() throws Exception {
        serveMaps();
        GISagriMobileActivity hub = hub(false);
        ConnectivityManager connectivity = (ConnectivityManager) hub.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the reload.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Fragment offline = tap(hub, R.id.nav_download);
        View panel = offline.getView().findViewById(R.id.ly_download_map_offline);
        AppDriver.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // Offline, the screen shows its panel without asking the server for maps.
        assertFalse(server.received.toString().contains("SyncDownMapa"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        panel.findViewById(R.id.bt_reload_fragment).performClick();
        AppDriver.next();
        com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps reloaded = (com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps)
                hub.getSupportFragmentManager().findFragmentById(R.id.flContent);
        AppDriver.waitFor(() -> reloaded.adapter != null);
        assertEquals(2, reloaded.adapter.getCount());
    }

    @Test
    public void unreachableSyncCenterDownloadScreenShowsItsPanelAndReloads() throws Exception {
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        GISagriMobileActivity hub = hub(true);
        // Stopping the server after sign-in leaves the device online but the server unreachable.
        server.stop();

        Fragment offline = tap(hub, R.id.nav_download);
        View panel = offline.getView().findViewById(R.id.ly_download_map_offline);
        AppDriver.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.bt_reload_fragment).performClick();
        AppDriver.next();
        Fragment reloaded = hub.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // Reload replaces the fragment with a new instance, which finds the server still down and
        // shows the panel again.
        assertTrue(reloaded instanceof MenuDownloadMaps && reloaded != offline);
        AppDriver.waitFor(() -> reloaded.getView().findViewById(R.id.ly_download_map_offline).getVisibility() == View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void fileExplorerListsTheDownloadedDataWithSizesAndDeletesTheChosen() throws Exception {
        GISagriMobileActivity hub = hub(false);
        Map map = downloadedMap("12", "Fazenda Boa Vista", -47.06, -22.90);
        // The geodatabase is rewritten to 3 KB so the listed size is known; the other files are 5,
        // 7 and 2 KB.
        Files.write(new File(map.getUnZipPath(), "data/mapa12.geodatabase").toPath(), new byte[3 * 1024]);
        File tpk = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "base3/base3.tpk");
        tpk.getParentFile().mkdirs();
        Files.write(tpk.toPath(), new byte[5 * 1024]);
        Basemap basemap = new Basemap(3, "Imagem Sul", "", new Date(), 0, 0, 0, 0);
        basemap.setPathUnZip(tpk.getPath());
        assertTrue(Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap));
        File editable = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "plantio.geodatabase");
        Files.write(editable.toPath(), new byte[2 * 1024]);
        // An edit group named Plantio, whose geodatabase path the preferences map to the 2 KB
        // file.
        assertTrue(Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(new GrupoEdicao(5, 7, "Plantio", "http://ags.example/FeatureServer")));
        PreferenceManager.getInstance().saveEditableGeodatabasePath("Plantio", editable.getPath());
        File local = new File(FileManager.getBasemapsFolderOnlyToRead(), "Drone Sede.tpk");
        Files.write(local.toPath(), new byte[7 * 1024]);

        FileExplore explorer = (FileExplore) tap(hub, R.id.nav_fileExplorer);
        String screen = AppDriver.screen(hub);
        // Rows appear in this order, each name followed by its size in whole kilobytes.
        assertTrue(screen, screen.matches("(?s).*Fazenda Boa Vista\\s+3Kb.*Imagem Sul\\s+5Kb.*Drone Sede\\s+7Kb.*Plantio\\s+2Kb.*"));

        RecyclerView list = explorer.getView().findViewById(R.id.rcvwContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.group_item);
            // Long clicks select the downloaded map and the local basemap file, the two items to
            // delete.
            if (((TextView) row.findViewById(R.id.title_text_view)).getText().toString().matches("Fazenda Boa Vista|Drone Sede")) {
                row.performLongClick();
            }
        }
        shadowOf(hub).clickMenuItem(R.id.file_explore_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.next();
        assertNull(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("12"));
        assertFalse(new File(map.getUnZipPath()).exists());
        assertFalse(local.exists());
        // The basemap and the editable geodatabase were not selected, so they stay.
        assertTrue(tpk.exists() && editable.exists());
        screen = AppDriver.screen(hub);
        assertFalse(screen, screen.contains("Fazenda Boa Vista") || screen.contains("Drone Sede"));
    }

    @Test
    public void helpOpensTheWikiAndSiteAndMailsTheFirstLog() throws Exception {
        GISagriMobileActivity hub = hub(false);
        File logs = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "logs");
        logs.mkdirs();
        // A log with one line of text, placed in the logs folder that the help screen sends from.
        Files.write(new File(logs, "log_2024-03-01.txt").toPath(), "NullPointerException em MapActivity".getBytes("UTF-8"));
        hub.getNavigationView().getMenu().performIdentifierAction(R.id.nav_gisagri_help, 0);
        HelpActivity help = AppDriver.open(AppDriver.next());

        help.findViewById(R.id.help_wiki).performClick();
        Intent wiki = AppDriver.next();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        assertEquals("http://wiki.helpcenter.example/", wiki.getDataString());
        help.findViewById(R.id.help_site).performClick();
        assertEquals("http://www.product-site.example", AppDriver.next().getDataString());

        // The error report is a chooser that wraps an ACTION_SEND with the log attached as a
        // stream.
        help.findViewById(R.id.help_rel_erros).performClick();
        Intent chooser = AppDriver.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The folder also holds the day's own log; its listing order depends on the file system.
        assertEquals(logs.listFiles()[0].getName(), log.getLastPathSegment());
        // The report goes to a fixed support address as its first recipient.
        assertEquals("bugreports@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void preferencesStoreEachChoiceWhereTheAppReadsIt() throws Exception {
        multiClientUser();
        GISagriMobileActivity hub = hub(true);
        hub.getNavigationView().getMenu().performIdentifierAction(R.id.nav_settings, 0);
        PreferencesActivity preferences = AppDriver.open(AppDriver.next());

        RecyclerView units = preferences.findViewById(R.id.lst_pref_secao_medidas);
        // Row 0 sets the area unit and row 1 the distance unit; the defaults are then read back
        // from UnidadeMedidaUtils.
        chooseUnit(units, 0, preferences.getString(R.string.txt_unidade_medida_hectare));
        chooseUnit(units, 1, preferences.getString(R.string.txt_unidade_medida_km));
        assertEquals(preferences.getString(R.string.txt_unidade_medida_hectare), UnidadeMedidaUtils.getUnidadeAreaPadrao().getName());
        assertEquals(preferences.getString(R.string.txt_unidade_medida_km), UnidadeMedidaUtils.getUnidadeDistanciaPadrao().getName());

        ((Switch) preferences.findViewById(R.id.basemap_offline)).performClick();
        ((Switch) preferences.findViewById(R.id.atualizacoes_automaticas)).performClick();
        ((Switch) preferences.findViewById(R.id.modo_offline)).performClick();
        // Each of the three switches changes the preference the app reads later.
        assertTrue(PreferenceManager.getInstance().isBasemapOffline());
        assertTrue(PreferenceManager.getInstance().isAutoUpdate());
        assertTrue(PreferenceManager.isOfflineMode());
        // Offline mode makes the app's connectivity check report offline and posts one
        // notification.
        assertFalse(ConnectivityChangeReceiver.isOnline());
        assertEquals(1, shadowOf((NotificationManager) preferences.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        preferences.findViewById(R.id.ll_buffer_gps).performClick();
        AlertDialog buffer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) buffer.findViewById(R.id.dlg_gps_buffer_value)).setText("25");
        buffer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.next();
        assertEquals("25", PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER"));
        // The value is stored as the string "25" and shown with the metre suffix.
        assertEquals("25 m", ((TextView) preferences.findViewById(R.id.tv_gps_buffer)).getText().toString());

        preferences.findViewById(R.id.txt_selecionar_clientes_offline).performClick();
        Intent reselect = AppDriver.next();
        assertEquals(MultiCompanyOfflineSelection.class.getName(), reselect.getComponent().getClassName());
        // The -1 default makes the check fail if the reselect option is missing from the intent.
        assertEquals(MultiCompanyOfflineSelection.OPTIONS_RESELECT, reselect.getIntExtra(MultiCompanyOfflineSelection.OPTIONS, -1));
    }

    private GISagriMobileActivity hub(boolean syncCenter) {
        // No disconnect is needed here because setUp has already reconnected every DAO.
        AppDriver.licensedInstall(server, syncCenter);
        return (GISagriMobileActivity) AppDriver.signIn("joao", "segredo");
    }

    /** Taps a drawer item and returns the fragment then shown in the content area. */
    private static Fragment tap(GISagriMobileActivity hub, int item) {
        hub.getNavigationView().getMenu().performIdentifierAction(item, 0);
        // The AppDriver.next call comes before the lookup, and the tests then read the fragment
        // the item put in place.
        AppDriver.next();
        return hub.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The user in two clients (groups of management units), both chosen for offline use, past the first sync. */
    private void multiClientUser() throws Exception {
        // Both clients are built as maps in the server's JSON field names; south starts as a copy
        // of north with three keys replaced.
        HashMap<String, Object> north = new HashMap<>();
        north.put("cdGrupoUnidadeGestao", 1);
        north.put("nomGrupoUnidadeGestao", "Fazenda Norte");
        north.put("listCdUnidadeGestao", Arrays.asList(10));
        HashMap<String, Object> south = new HashMap<>(north);
        south.put("cdGrupoUnidadeGestao", 2);
        south.put("nomGrupoUnidadeGestao", "Fazenda Sul");
        south.put("listCdUnidadeGestao", Arrays.asList(20));
        java.util.Map<String, Object> user = AppDriver.joao();
        user.put("GrupoUnidadeGestao", Arrays.asList(north, south));
        // Users.json is rewritten so the signed-in user belongs to both clients.
        server.writeJson("users.json", Arrays.asList(user));
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        // Both client codes, 1 and 2, are marked for offline use for user 7.
        PreferenceManager.getInstance().setUserPreferences("OfflineCompanies_7", "1,2");
    }

    /** Web Mercator x of a longitude, y of a latitude. */
    private static double x(double lon) {
        // Degrees times half the Web Mercator world width over 180; longitude -47.06 gives about
        // -5238695.
        return lon * 20037508.34 / 180;
    }

    private static double y(double lat) {
        // Spherical Mercator northing with the WGS84 radius; latitude 0 gives ln(tan(π/4)) = 0.
        return Math.log(Math.tan((90 + lat) * Math.PI / 360)) * 6378137;
    }

    /** A downloaded map around (lon, lat), its folder in the work folder, written through the app's DAOs. */
    private static Map downloadedMap(String cd, String name, double lon, double lat) throws Exception {
        // The folder is named mapa plus the code, with a one-byte geodatabase under data so the
        // folder and file exist.
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "mapa" + cd);
        new File(folder, "data").mkdirs();
        Files.write(new File(folder, "data/mapa" + cd + ".geodatabase").toPath(), new byte[]{1});
        // The envelope is 0.2 degrees on each side of the centre, upper-right corner first, then
        // lower-left, in Web Mercator.
        Map map = new Map(cd, name, "Talhões de " + name, "",
                new Date(), x(lon + 0.2), y(lat + 0.2), x(lon - 0.2), y(lat - 0.2));
        map.setUnZipPath(folder.getAbsolutePath());
        map.setGeoDatabaseName("mapa" + cd + ".geodatabase");
        // The map is linked to the user before the map row is written.
        assertTrue(Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cd));
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map));
        return map;
    }

    private static void gpsAt(double lon, double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        // The fix carries the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Swipes the row at the position to the left, as a finger would. */
    private static void swipeLeft(RecyclerView list, int position) {
        // The touch starts at 90% of the row's width and at half its height, and moves left from
        // there.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each 8% of the width further left; for a 1000-pixel row, x goes
        // 820, 740, ... 100.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
        }
        // The finger lifts at 110 ms, 80% of the width left of where it started.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        AppDriver.next(1000);
    }

    /**
     * Writes a zip with a single entry holding the given bytes.
     */
    private static void zip(File out, String name, byte[] content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
    }

    /** The server's maps 12 (Campinas) and 13 (Curitiba) with basemap 3 over both: rows and files. */
    private void serveMaps() throws Exception {
        // Built in the server's data folder, so the server can serve the zips from files and the
        // rows from its JSON.
        File files = new File(server.getDataDir(), "files");
        files.mkdirs();
        File gdb = new File(server.getDataDir(), "talhoes.geodatabase");
        SQLiteDatabase.openOrCreateDatabase(gdb, null).close();
        // Opening it as a Geodatabase sets up the tables, which the two inserts below need.
        new Geodatabase(gdb.getPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // One polygon layer in Web Mercator with a single text field, which is the one table the
        // download tests count.
        db.execSQL("INSERT INTO GDB_Layers (id, name, geometry_type, wkid) VALUES (0, 'TALHOES', 'esriGeometryPolygon', 3857)");
        db.execSQL("INSERT INTO GDB_Fields (layer_id, position, name, type) VALUES (0, 0, 'NOME', 'esriFieldTypeString')");
        db.close();
        byte[] geodatabase = Files.readAllBytes(gdb.toPath());
        zip(new File(files, "mapa12.zip"), "data/mapa12.geodatabase", geodatabase);
        // Both maps ship the same geodatabase bytes under their own entry names.
        zip(new File(files, "mapa13.zip"), "data/mapa13.geodatabase", geodatabase);
        File tpk = new File(server.getDataDir(), "base3.tpk");
        // The tpk is itself a zip whose conf.cdi holds the basemap's extent in Web Mercator; it is
        // then wrapped again inside base3.zip.
        zip(tpk, "v101/Layers/conf.cdi", "<EnvelopeN><XMin>-5600000</XMin><YMin>-3000000</YMin><XMax>-5200000</XMax><YMax>-2600000</YMax></EnvelopeN>".getBytes("UTF-8"));
        zip(new File(files, "base3.zip"), "base3.tpk", Files.readAllBytes(tpk.toPath()));

        server.writeJson("maps.json", Arrays.asList(mapRow("12", "Fazenda Boa Vista", -47.06, -22.90), mapRow("13", "Fazenda Serra", -49.27, -25.43)));
        HashMap<String, Object> basemap = new HashMap<>();
        basemap.put("CD_BASEMAP_OFFLINE", 3);
        basemap.put("DCR_NOME", "Imagem Sul");
        basemap.put("DATA_CRIACAO_ARQUIVO", "2024-03-01T08:00:00");
        // The basemap's corners, from longitude -50 to -46.5 and latitude -26 to -22.5, cover both
        // map centres.
        basemap.put("LL_X", x(-50.0));
        basemap.put("LL_Y", y(-26.0));
        basemap.put("UR_X", x(-46.5));
        basemap.put("UR_Y", y(-22.5));
        basemap.put("file", "base3.zip");
        server.writeJson("basemaps.json", Arrays.asList(basemap));
    }

    private static HashMap<String, Object> mapRow(String cd, String name, double lon, double lat) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("CD_MAPA_RUNTIME", cd);
        map.put("DCR_NOME", name);
        map.put("DCR_MAPA", "Talhões de " + name);
        map.put("DATA_CRIACAO_ARQUIVO", "2024-03-01T08:00:00");
        // Lower-left is 0.2 degrees below the centre and upper-right 0.2 above, the same box
        // downloadedMap uses.
        map.put("LL_X", x(lon - 0.2));
        map.put("LL_Y", y(lat - 0.2));
        map.put("UR_X", x(lon + 0.2));
        map.put("UR_Y", y(lat + 0.2));
        // The file name matches a zip that serveMaps wrote, and each map lists basemap 3 and user
        // 7.
        map.put("file", "mapa" + cd + ".zip");
        map.put("basemaps", Arrays.asList(3));
        map.put("usuarios", Arrays.asList(7));
        return map;
    }

    /** Places of the base register (VW_GIS_GEOCODE), loaded as a base register download is. */
    private static void loadPlaces() throws Exception {
        File base = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "basecadastro.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(base, null);
        // Envelopes and centres are in degrees and the management unit is NULL, so no client
        // filter applies.
        db.execSQL("CREATE TABLE VW_GIS_GEOCODE (DCR_GEOCODE TEXT, ENV_XMIN REAL, ENV_XMAX REAL, ENV_YMIN REAL, ENV_YMAX REAL, CEN_X REAL, CEN_Y REAL, CD_UNIDADE_GESTAO INTEGER)");
        db.execSQL("INSERT INTO VW_GIS_GEOCODE VALUES ('Curitiba', -49.4, -49.2, -25.6, -25.3, -49.27, -25.43, NULL)");
        db.execSQL("INSERT INTO VW_GIS_GEOCODE VALUES ('Campinas', -47.2, -46.9, -23.0, -22.8, -47.06, -22.90, NULL)");
        db.close();
        // The load has to succeed, because the failing loads in findAndDownloadAMapOnTheOlderPath
        // are checked against these places.
        assertTrue(Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(base.getPath()));
    }

    /** Types a place in the search box, once it is ready, and presses Enter; the cards follow the map after 1.1 s. */
    private static void search(AutoCompleteTextView box, String place) {
        // The box is disabled until the places are ready, and text typed before then would be
        // lost.
        AppDriver.waitFor(box::isEnabled);
        box.setText(place);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // 1200 ms is 100 ms past the delay before the cards update.
        AppDriver.next(1200);
    }

    /** The row of the open-with-map picker showing this map, or null while the picker isn't up. */
    private static View pickerRow(String name) {
        // Null while no AlertDialog is showing, so callers can poll until the picker is up.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        RecyclerView maps = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_open_with_map_list);
        // The list may be missing from some other dialog; only rows already laid out are searched.
        for (int i = 0; maps != null && i < maps.getChildCount(); i++) {
            if (((TextView) maps.getChildAt(i).findViewById(R.id.dialog_list_map_name)).getText().toString().equals(name)) {
                return maps.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The host's part of a download the app enqueued (Robolectric's DownloadManager downloads
     * nothing): fetches it as requested into its destination, marks it successful, sends
     * DOWNLOAD_COMPLETE to the app and waits until the app has stored it. Returns the request.
     */
    private static DownloadManager.Request hostDownloads(long id) throws Exception {
        // Robolectric's DownloadManager records the requests the app enqueues, which is where this
        // method reads them from.
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        FileLogDAO logs = new FileLogDAO();
        // The wait ends once the app has both enqueued this id and logged it as its own download,
        // so the completion broadcast is not missed.
        AppDriver.waitFor(() -> shadowOf(manager).getRequest(id) != null && logs.isFromGISagri(id));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        // The request's own headers, such as Token, go with the fetch, so the server checks them
        // as it would for a real download.
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        File destination = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING overwrites any file already at the destination.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Total and received sizes are equal and the status is successful, so the app finds the
        // download complete when it queries.
        shadowOf(request).setTotalSize(destination.length());
        shadowOf(request).setBytesSoFar(destination.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast is limited to the app's package and carries the download id the app waits
        // for.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The method returns only after the app has stored the file, so the next download starts
        // from a settled state.
        AppDriver.waitFor(() -> logs.getFileLogById(id).getStatus() == FileLog.LogStatus.UPDATED);
        return request;
    }

    /** Taps the unit row and picks the named unit in its list. */
    private static void chooseUnit(RecyclerView units, int row, String unit) {
        // Tapping the row opens a list dialog of units.
        units.findViewHolderForAdapterPosition(row).itemView.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Options are matched by their text, and clickOnItem chooses the one that matches.
            if (unit.equals(options.getAdapter().getItem(i).toString())) {
                shadowOf(choice).clickOnItem(i);
            }
        }
        AppDriver.next();
    }
}
