/*
 * Runs the sync jobs end to end under Robolectric against a local HTTP server whose files/ folder
 * and JSON answers each test writes first. The app queues its downloads with DownloadManager, and
 * Robolectric's DownloadManager only records requests. hostDownloads therefore plays the device's
 * part: it fetches each new request from the server, marks it done and broadcasts
 * DOWNLOAD_COMPLETE, then waits for the app's receiver threads to finish. Tests seed preferences
 * and tables through returningUser, downloadedMap and workflowTool, drive the screens through
 * AppDriver, and finally check the server's request log, the database, the preferences and the
 * files in the work folder.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * Jobs 11 to 14: the sync center (with its mandatory first sync), the refresh of downloaded maps
 * on the older path, the automatic update on push and the base-data sync on reconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncCenterRefreshPushAndBaseSyncTest.DeviceDownloadRequest.class)
public class SyncCenterRefreshPushAndBaseSyncTest {

    /**
     * A download request as the host's DownloadManager on a device keeps it: the total size is -1
     * until the host knows it, and an app targeting SDK 28 may download into any folder of the
     * external storage (Robolectric applies the SDK-29 rule by the runtime's SDK).
     */
    @Implements(DownloadManager.Request.class)
    public static class DeviceDownloadRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The request this shadow belongs to. It is returned from
         * setDestinationInExternalPublicDir so calls can chain as on the real class.
         */
        @RealObject
        private DownloadManager.Request request;
        /**
         * Starts at -1, so the app reads the size as unknown until hostDownloads stores the
         * downloaded file's length.
         */
        private long totalSize = -1;

        @Override
        public long getTotalSize() {
            return totalSize;
        }

        @Override
        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
            // Targets of Q or later keep the shadow's own rule; only older targets take the path
            // below.
            if (app().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.Q) {
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            }
            // Resolves the public folder for the type and creates it if needed. The destination
            // then becomes subPath inside it, as on a device.
            File folder = android.os.Environment.getExternalStoragePublicDirectory(dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    /**
     * Started afresh in each setUp and stopped in tearDown, so no files or JSON carry over between
     * tests.
     */
    private StandInServer server;
    /**
     * Download ids that hostDownloads has already served. Because add returns false for a repeat,
     * each id is fetched and broadcast at most once per test, however often hostDownloads is
     * polled.
     */
    private final Set<Long> hostDone = new HashSet<>();
    /** The file whose completion broadcast the host sends late, after the app already sees it done. */
    private String lateBroadcast;

    @Before
    public void setUp() throws Exception {
        // Must run before anything opens the database, so the static DAOs pick up this test's
        // database instead of the previous one.
        freshProcess();
        server = AppDriver.serverWithJoao();
        // A connected Wi-Fi network becomes the active one, so the app's connectivity checks see
        // the device online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Robolectric.buildContentProvider(HostDownloads.class).create("downloads");
        // Android's download ids are row ids, from 1; Robolectric's start at 0, which the app reads as "none".
        downloads().remove(downloads().enqueue(new DownloadManager.Request(Uri.parse(server.getUrl()))));
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so a server never outlives its test.
        server.stop();
    }

    // ---------------------------------------------------------------------------------------------
    // Job 11: the sync center

    @Test
    public void firstAccessSyncLoadsTheBaseAndTheWorkflowThenOpensTheMaps() throws Exception {
        AppDriver.licensedInstall(server, true);
        // Turns the workflow tool on for company 5 and writes that company's workflow database, so
        // the first sync also loads the process definition checked below.
        workflowTool(5);
        baseRegister();
        zip("wfmapa.zip", sqlite("wfmapa.geodatabase"));
        // The list the server returns for sync: the base register as METADADO_DB and the workflow
        // map w1, whose metadata names its layer and main field.
        server.writeJson("syncfiles.json", Arrays.asList(
                file("1", "METADADO_DB", "basecadastro.zip", null),
                file("w1", "WORKFLOW", "wfmapa.zip", "{\"id\":\"w1\",\"name\":\"Vistorias\",\"dcrLayer\":\"Talhao\",\"dcrField\":\"CD\"}")));

        Activity hub = AppDriver.signIn("joao", "segredo");
        // Each poll first serves the queued downloads, so the condition holds only once every
        // download is done and the user's first access is recorded as over.
        AppDriver.waitFor(() -> hostDownloads() && !PreferenceManager.getInstance().isUserFirstAccess());
        AppDriver.next(100);

        // The action type exists only in basecadastro.db, so finding it proves the base was
        // downloaded and loaded.
        assertNotNull(Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME"));
        assertEquals("Vistoria de talhão", Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList().get(0).getName());
        assertNotNull(Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa("w1"));
        assertTrue(Database.TABLE_FILE_LOG.isFirstAccessSyncDoneSuccessful());
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("GET /api/SyncCenter/SyncMetadata ")));
        // After the first sync the hub's content area must hold the maps menu.
        assertEquals(com.telrenor.gisagri.fragments.main.MenuMyMaps.class,
                ((GISagriMobileActivity) hub).getSupportFragmentManager().findFragmentById(R.id.flContent).getClass());
    }

    @Test
    public void syncCenterListsPendingAndUpdatedFilesCancelsAndUpdatesAll() throws Exception {
        AppDriver.licensedInstall(server, true);
        baseRegister();
        File route = zip("rota.zip", sqlite("rede.geodatabase"));
        server.writeJson("syncfiles.json", Arrays.asList(file("1", "METADADO_DB", "basecadastro.zip", null),
                file("r1", "ROTA", "rota.zip", null)));
        // The base's stored hash differs from the served file, while the route's stored hash is
        // the MD5 of the served zip. The test therefore expects exactly one pending update, the
        // base, with the route listed as updated.
        returningUser(new Object[]{"1", "METADADO_DB", "hash-da-base-anterior"}, new Object[]{"r1", "ROTA", md5(route)});

        GISagriMobileActivity hub = (GISagriMobileActivity) AppDriver.signIn("joao", "segredo");
        drawer(hub, R.id.nav_sync);
        waitForText(hub, "Atualizações pendentes (1)");
        String list = AppDriver.screen(hub);
        // Checks the on-screen order: the pending metadata row, then the Atualizados heading, then
        // the routes under it. The list is included in the failure message.
        assertTrue(list, list.indexOf("Metadados") < list.indexOf("Atualizados") && list.indexOf("Atualizados") < list.indexOf("Rotas"));

        // The request count before the update, so the test can see the fab queue downloads and
        // cancel-all remove them again.
        int before = shadowOf(downloads()).getRequestCount();
        hub.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> shadowOf(downloads()).getRequestCount() > before);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) hub.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_cancel_all).isVisible());
        // Cancel-all has to remove every request it queued, bringing the count back to before and
        // showing the fab again.
        menu.performIdentifierAction(R.id.action_cancel_all, 0);
        assertEquals(before, shadowOf(downloads()).getRequestCount());
        assertEquals(android.view.View.VISIBLE, hub.findViewById(R.id.fab).getVisibility());

        hub.findViewById(R.id.fab).performClick();
        // The second run goes to the end, and the pending heading disappears once the base is
        // loaded.
        AppDriver.waitFor(() -> hostDownloads() && !AppDriver.screen(hub).contains("Atualizações pendentes"));
        assertNotNull(Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME"));
        assertEquals(FileLog.LogStatus.UPDATED, Database.TABLE_FILE_LOG.getFileLog("1", null, "METADADO_DB").getStatus());
        // With nothing left pending, the fab hides.
        assertEquals(android.view.View.GONE, hub.findViewById(R.id.fab).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 12: automatic update on push

    @Test
    public void pushDownloadsTheChangedFilesWithAProgressNotificationThatOpensTheSyncCenter() throws Exception {
        AppDriver.licensedInstall(server, true);
        // The app's topic in PRD. The pushes below come from /topics/gisagri-prd to match it.
        PreferenceManager.getInstance().setEnvironmentPreference("PRD", "FIREBASE_TOPIC", "gisagri-prd");
        // Automatic update on; the next test shows that with it off a push downloads nothing.
        PreferenceManager.getInstance().setAutoUpdateOption(true);
        baseRegister();
        server.writeJson("syncfiles.json", Arrays.asList(file("1", "METADADO_DB", "basecadastro.zip", null)));
        returningUser(new Object[]{"1", "METADADO_DB", "hash-da-base-anterior"});
        AppDriver.signIn("joao", "segredo");

        push("/topics/gisagri-prd", "auto_sync");
        // The first notification posted is the progress one, and its content intent is kept for
        // opening the sync center later.
        android.app.Notification progress = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Atualização automática em andamento", shadowOf(progress).getContentTitle());
        // afterASecond advances the main clock, so the app's one-second polls run. The wait ends
        // once the downloads are served and no notification remains.
        AppDriver.waitFor(() -> hostDownloads() && afterASecond() && notifications().getActiveNotifications().length == 0);

        assertNotNull(Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME"));
        // Two logins are expected: the sign-in and one more made during the automatic update.
        assertEquals(2, server.received.stream().filter(r -> r.startsWith("POST /api/Auth/Login")).count());
        assertEquals("SUCCESS", PreferenceManager.getInstance().checkLogAutoUpdate().getStatus().name());
        assertEquals("OK", PreferenceManager.getInstance().checkLogAutoUpdate().getStatusServer().name());
        // Opening the saved content intent of the progress notification has to land on the sync
        // center.
        GISagriMobileActivity opened = AppDriver.open(shadowOf(progress.contentIntent).getSavedIntent());
        assertEquals(com.telrenor.gisagri.fragments.main.menus.SyncCenterFragment.class,
                opened.getSupportFragmentManager().findFragmentById(R.id.flContent).getClass());
        // It lists the base as updated once it has checked the server.
        waitForText(opened, "Atualizados");
    }

    @Test
    public void pushFromAnotherTopicOrWithAutoUpdateOffDownloadsNothingAndAFailedDownloadIsRetried() throws Exception {
        AppDriver.licensedInstall(server, true);
        PreferenceManager.getInstance().setEnvironmentPreference("PRD", "FIREBASE_TOPIC", "gisagri-prd");
        File base = baseRegister();
        byte[] content = Files.readAllBytes(base.toPath());
        server.writeJson("syncfiles.json", Arrays.asList(file("1", "METADADO_DB", "basecadastro.zip", null)));
        returningUser(new Object[]{"1", "METADADO_DB", "hash-da-base-anterior"});
        AppDriver.signIn("joao", "segredo");
        int requests = shadowOf(downloads()).getRequestCount();

        // A topic the app did not pick. A push from it must start no update check, and the test
        // expects the app to drop that subscription while keeping its own.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("outro");
        push("/topics/outro", "auto_sync");
        assertFalse(com.google.firebase.messaging.FirebaseMessaging.getInstance().getSubscribedTopics().contains("outro"));
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().getSubscribedTopics().contains("gisagri-prd"));
        assertFalse(server.received.stream().anyMatch(r -> r.startsWith("GET /api/SyncCenter/CheckForUpdates")));

        // Own topic but automatic update off: the base is only marked OUTDATED, no download is
        // queued and no notification is posted.
        push("/topics/gisagri-prd", "auto_sync");
        assertEquals(FileLog.LogStatus.OUTDATED, Database.TABLE_FILE_LOG.getFileLog("1", null, "METADADO_DB").getStatus());
        assertEquals(requests, shadowOf(downloads()).getRequestCount());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        PreferenceManager.getInstance().setAutoUpdateOption(true);
        push("/topics/gisagri-prd", "auto_sync");
        // The push has already queued the download. Deleting the served file before hostDownloads
        // fetches it makes the fetch fail, so the request ends as STATUS_FAILED.
        assertTrue(base.delete());
        AppDriver.waitFor(() -> hostDownloads() && afterASecond() && PreferenceManager.getInstance().checkLogAutoUpdate() != null);
        // A failed download leaves ERROR both on the file's log and on the automatic-update log.
        assertEquals(FileLog.LogStatus.ERROR, Database.TABLE_FILE_LOG.getFileLog("1", null, "METADADO_DB").getStatus());
        assertEquals("ERROR", PreferenceManager.getInstance().checkLogAutoUpdate().getStatus().name());

        Files.write(base.toPath(), content);
        push("/topics/gisagri-prd", "auto_sync");
        // Two requests over the starting count: the failed attempt and this retry. The test
        // therefore also requires that a failure is retried on the next push.
        assertEquals(requests + 2, shadowOf(downloads()).getRequestCount());
        AppDriver.waitFor(() -> hostDownloads() && afterASecond() && "SUCCESS".equals(PreferenceManager.getInstance().checkLogAutoUpdate().getStatus().name()));
        assertEquals(FileLog.LogStatus.UPDATED, Database.TABLE_FILE_LOG.getFileLog("1", null, "METADADO_DB").getStatus());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 13: base-data sync on reconnect (no sync center)

    @Test
    public void reconnectingAsksToSyncThenFetchesTheBaseDataAndPostsThePendingActions() throws Exception {
        AppDriver.licensedInstall(server, false);
        workflowTool(5);
        baseRegister();
        // zipIn places the geodatabase under data/ inside the archive, unlike zip, which writes
        // entries at the root.
        zipIn("mapaapoio.zip", "data/", sqlite("apoio.geodatabase"));
        zip("network.zip", sqlite("rede.geodatabase"));
        // The localidade database is created with the same table TABLE_GIS_REL_LOCALIDADE_USO_SOLO
        // uses, so the app can read it.
        zip("localidade.zip", sqlite("localidade.db", Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCreateTable()));
        zip("insights.zip", sqlite("insights.db"));
        zip("wfmapa1.zip", sqlite("talhoes.geodatabase"));
        zip("wfmapa2.zip", sqlite("fazendas.geodatabase"));
        // hostDownloads holds back wfmapa2.zip's completion broadcast for up to 1.5 s while the
        // main thread keeps running.
        lateBroadcast = "wfmapa2.zip";
        server.writeJson("workflowmaps.json", StandInServer.GSON.fromJson("[{\"ID_WORKFLOW_MAPA\":\"w1\",\"file\":\"wfmapa1.zip\","
                + "\"DCR_LAYER\":\"Talhao\",\"DCR_CAMPO_PRINCIPAL\":\"CD\",\"PROCESSES\":[\"vistoria\"]},{\"ID_WORKFLOW_MAPA\":\"w2\","
                + "\"file\":\"wfmapa2.zip\",\"DCR_LAYER\":\"Fazenda\",\"DCR_CAMPO_PRINCIPAL\":\"CD\",\"PROCESSES\":[\"vistoria\"]}]", Object.class));
        // Map 12 active, map 13 inactive; the inactive one must be removed from the device by the
        // sync.
        server.writeJson("maps.json", Arrays.asList(map("12", true), map("13", false)));
        server.writeJson("cubes.json", Arrays.asList(StandInServer.GSON.fromJson("{\"CD_RELATORIO\":5,\"CD_VISAO\":50,"
                + "\"DCR_RELATORIO\":\"Produtividade\",\"DCR_NOME_FISICO\":\"CUBO_PROD\",\"columns\":[{\"COL_PK\":1,\"NM_COL\":\"AREA\","
                + "\"DESC_COL\":\"Área\",\"DATA_TYPE\":\"NUMBER\",\"TIP_AREA_VISUALIZACAO\":\"T\"}]}", Object.class)));
        // User preferences keyed by user 7, the user the maps and the first-access flag belong to.
        server.writeJson("userpreferences.json", StandInServer.GSON.fromJson("{\"7\":[{\"PreferenceKey\":\"LINEAR_UNIT\",\"PreferenceValue\":[\"m\"]}]}", Object.class));
        Activity hub = AppDriver.signIn("joao", "segredo");
        // A real folder for the inactive map, so its deletion can be checked after the sync.
        File inactive = new File(com.telrenor.gisagri.utils.FileManager.getCurrentWorkFolderOnlyToRead(), "mapa13");
        assertTrue(inactive.mkdirs());
        downloadedMap("13", inactive.getPath(), new java.util.Date());
        // A pending action keyed 12. The sync must post it, and it must then leave the list of
        // actions still to send.
        Database.TABLE_GIS_ACAO.insertAcao(new com.telrenor.gisagri.models.Acao(3, 7, "12", new java.util.Date()));

        // Hands a CONNECTIVITY_ACTION to the hub's receiver, which has to ask whether to sync now.
        connectivityChanged(hub);
        assertTrue(AppDriver.screen(hub).contains("Deseja sincronizar agora?"));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> hostDownloads() && dialogShows("Sincronização concluída com sucesso."));

        // The posted request has to carry the pending action, and the server has to have stored
        // exactly one action.
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("POST /api/SyncAcao ") && r.contains("\"cdChaveTabela\":\"12\"")));
        assertEquals(1, server.readJson("acoes.json").getAsJsonArray().size());
        // Left to send: the two workflow maps' downloads, logged after the actions were posted.
        String pending = Database.TABLE_GIS_ACAO.getAllAcoesToSync().toString();
        assertTrue(pending, pending.contains("\"cdChaveTabela\":\"w1\"") && pending.contains("\"cdChaveTabela\":\"w2\"")
                && !pending.contains("\"cdChaveTabela\":\"12\""));
        assertNotNull(Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME"));
        assertEquals("LINEAR_UNIT", Database.TABLE_USER_PREFERENCE.getLoggedUserPreference().get(0).getPreferenceKey());
        assertEquals(Arrays.asList("AREA"), Database.TABLE_COLUNA_CUBO.getColumns2SelectCubos(5));
        // The inactive map's folder and its row are both gone after the sync.
        assertFalse(inactive.exists());
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().isEmpty());
        PreferenceManager preferences = PreferenceManager.getInstance();
        // The support map's geodatabase name, the network folder and the insights path all come
        // from preferences the sync writes.
        assertEquals("apoio.geodatabase", preferences.getEnvironmentPreference("GDBMapaApoio"));
        assertTrue(new File(preferences.getEnvironmentPreference("PathNetwork"), "rede.geodatabase").exists());
        assertTrue(new File(preferences.getEnvironmentPreference("PathInsights")).exists());
        assertEquals("Vistoria de talhão", Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList().get(0).getName());
        // Each workflow map has to be tied to process vistoria, with its geodatabase unzipped into
        // the folder recorded for that map.
        for (String[] workflowMap : new String[][]{{"w1", "talhoes.geodatabase"}, {"w2", "fazendas.geodatabase"}}) {
            assertTrue(Database.TABLE_WORKFLOW_PROC_MAPA.checkProcessoMapaAssociation("vistoria", workflowMap[0]));
            String folder = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa(workflowMap[0]).getDcrPathMapa();
            assertTrue(new File(folder, workflowMap[1]).exists());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Job 14: refresh of downloaded maps on the older path

    @Test
    public void syncButtonOfTheMapsFetchesTheOutdatedMapAndItsCubesAgain() throws Exception {
        AppDriver.licensedInstall(server, false);
        File mapZip = zipIn("mapa12.zip", "data/", sqlite("mapa12.geodatabase"));
        zipIn("mapaapoio.zip", "data/", supportMap());
        zip("network.zip", sqlite("rede.geodatabase"));
        zip("Cubos/CUBO_PROD_T1.zip", sqlite("CUBO_PROD_T1.db"));
        zip("Cubos/CUBO_PROD_T9.zip", sqlite("CUBO_PROD_T9.db"));
        server.writeJson("maps.json", Arrays.asList(map("12", true)));
        server.writeJson("cubes.json", Arrays.asList(StandInServer.GSON.fromJson("{\"CD_RELATORIO\":5,\"CD_VISAO\":50,"
                + "\"DCR_RELATORIO\":\"Produtividade\",\"DCR_NOME_FISICO\":\"CUBO_PROD\",\"DCR_CAMPO_CUBO\":\"COD_TALHAO\","
                + "\"DCR_LYR_NOME\":\"Talhao\",\"DCR_LYR_CAMPO_REL\":\"CD_TALHAO\",\"DCR_TBR_NOME\":\"TALHAO\","
                + "\"DCR_TBR_CAMPO_REL\":\"CD_TALHAO\",\"DCR_CAMPO\":\"CD_TALHAO\",\"NUM_PRIORIDADE\":1}", Object.class)));
        Activity hub = AppDriver.signIn("joao", "segredo");
        File work = new File(com.telrenor.gisagri.utils.FileManager.getCurrentWorkFolderOnlyToRead());
        // Recorded as downloaded 86400000 ms, one day, before the served zip was written, so the
        // map counts as out of date.
        downloadedMap("12", new File(work, "mapa12").getPath() + "/", new java.util.Date(mapZip.lastModified() - 86400000L));

        syncFromTheHub(hub, 0, 2);
        // Cube folders appear only after their downloads, so the test waits for T1's.
        AppDriver.waitFor(() -> new File(work, "CUBO_PROD_T1").isDirectory());

        com.telrenor.gisagri.models.Map refreshed = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().get(0);
        assertEquals("mapa12.geodatabase", refreshed.getGeoDatabaseName());
        // The refreshed map takes the zip's modification time as its download date; the check
        // compares whole seconds.
        assertEquals(mapZip.lastModified() / 1000, refreshed.getDataDownload().getTime() / 1000);
        assertTrue(new File(work, "mapa12/data/mapa12.geodatabase").exists());
        assertEquals("apoio.geodatabase", PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio"));
        assertTrue(new File(work, "network/rede.geodatabase").exists());
        // Only T1 is asked for. In supportMap, field T1 lies inside map 12's extent and T9 far
        // outside it, so T9's cube is never fetched or unzipped.
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("POST /api/ListDownCubos ") && r.contains("\"field_value\":\"T1\"")));
        assertFalse(new File(work, "CUBO_PROD_T9").exists());
        // The cube's download is recorded as fresh when checked against a time one minute ago.
        assertFalse(Database.TABLE_GIS_CUBO.checkCuboIsOutOfDate(refreshed, new java.util.Date(System.currentTimeMillis() - 60000)));
    }

    @Test
    public void aMapArchiveWithoutItsDataFolderShowsTheDownloadErrorAndKeepsTheStoredMap() throws Exception {
        AppDriver.licensedInstall(server, false);
        // Unlike the other map archives, this one has no data/ folder, which the app treats as a
        // failed download.
        File mapZip = zip("mapa12.zip", sqlite("mapa12.geodatabase"));
        server.writeJson("maps.json", Arrays.asList(map("12", true)));
        Activity hub = AppDriver.signIn("joao", "segredo");
        File work = new File(com.telrenor.gisagri.utils.FileManager.getCurrentWorkFolderOnlyToRead());
        String stored = new File(work, "mapa12").getPath() + "/";
        downloadedMap("12", stored, new java.util.Date(mapZip.lastModified() - 86400000L));

        syncFromTheHub(hub, 0);
        // The failure surfaces as a toast, so the wait ends when that toast has been shown.
        AppDriver.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("Falha ao baixar o mapa."));

        com.telrenor.gisagri.models.Map kept = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().get(0);
        // The stored row keeps its old unzip path and its download date of a day before the zip.
        assertEquals(stored, kept.getUnZipPath());
        assertEquals((mapZip.lastModified() - 86400000L) / 1000, kept.getDataDownload().getTime() / 1000);
    }

    @Test
    public void mapAndCubesAsNewAsTheServersStayWhileANewBasemapOverTheMapIsFetched() throws Exception {
        AppDriver.licensedInstall(server, false);
        File mapZip = zipIn("mapa12.zip", "data/", sqlite("mapa12.geodatabase"));
        zipIn("mapaapoio.zip", "data/", supportMap());
        File cube = zip("Cubos/CUBO_PROD_T1.zip", sqlite("CUBO_PROD_T1.db"));
        // The cube zip is dated a day back, older than the cube's recorded download time set
        // below, so the cube counts as current.
        assertTrue(cube.setLastModified(System.currentTimeMillis() - 86400000L));
        zip("basemap3.zip", sqlite("imagem3.tpk"));
        zip("basemap4.zip", sqlite("imagem4.tpk"));
        server.writeJson("maps.json", Arrays.asList(map("12", true)));
        server.writeJson("cubes.json", Arrays.asList(StandInServer.GSON.fromJson("{\"CD_RELATORIO\":5,\"CD_VISAO\":50,"
                + "\"DCR_RELATORIO\":\"Produtividade\",\"DCR_NOME_FISICO\":\"CUBO_PROD\"}", Object.class)));
        // Basemap 4 spans (0,0) to (10000,10000), away from map 12. Basemap 3 spans
        // (-5300000,-2600000) to (-5290000,-2590000), the same extent downloadedMap gives map 12,
        // so only basemap 3 is fetched.
        server.writeJson("basemaps.json", Arrays.asList(basemap(4, 0, 0), basemap(3, -5300000, -2600000)));
        Activity hub = AppDriver.signIn("joao", "segredo");
        // The download date equals the zip's time, so the map is current and must not be fetched
        // again.
        downloadedMap("12", null, new java.util.Date(mapZip.lastModified()));
        Database.TABLE_GIS_CUBO.insertGisCubo(new com.telrenor.gisagri.models.Cubo(5, 50, "Produtividade", "CUBO_PROD"));
        // Marks the cube's download as now, later than the served cube zip's date.
        Database.TABLE_GIS_CUBO.updateDataDownload2Now(50);
        Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa("12", 5);

        syncFromTheHub(hub, 0, 1, 2);
        // The map and basemap relation is written after the basemap is in place, so it marks the
        // end of the run.
        AppDriver.waitFor(() -> Database.TABLE_GIS_REL_RUNTIME_BASEMAP.checkRelExists("12", 3));

        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("GET /files/basemap3.zip")));
        // Nothing else is fetched: not basemap 4, not the current map, and not the current cube.
        assertFalse(server.received.stream().anyMatch(r -> r.startsWith("GET /files/basemap4.zip") || r.startsWith("GET /files/mapa12.zip")
                || r.startsWith("GET /api/SyncListaCubos") || r.startsWith("POST /api/ListDownCubos")));
        assertTrue(new File(com.telrenor.gisagri.utils.FileManager.getCurrentWorkFolderOnlyToRead(), "basemap3/imagem3.tpk").exists());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /**
     * Robolectric keeps the app's static state from one test to the next, where a device starts a
     * new process: the shared DAOs of Database reopen this test's database, and no hub error of an
     * earlier first sync remains.
     */
    /** Opens the hub's sync options, ticks the given rows and confirms. */
    private static void syncFromTheHub(Activity hub, int... rows) {
        // The fab is only tapped once it is visible.
        AppDriver.waitFor(() -> hub.findViewById(R.id.fab).getVisibility() == android.view.View.VISIBLE);
        hub.findViewById(R.id.fab).performClick();
        AppDriver.next();
        android.app.AlertDialog options = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = options.findViewById(R.id.sync_options);
        for (int i : rows) {
            // getChildAt counts only rows laid out on screen, so each index has to be a visible
            // row. The position and id passed are both the index.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        options.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Walks Database's public fields by reflection. Only static fields that hold a DAO are
     * disconnected, so each DAO reopens on its next use.
     */
    private static void freshProcess() throws IllegalAccessException {
        for (java.lang.reflect.Field field : Database.class.getFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof com.telrenor.gisagri.dao.DAO) {
                ((com.telrenor.gisagri.dao.DAO) field.get(null)).disconnectDatabase();
            }
        }
        // Static too, so an error stored by an earlier test's first sync would otherwise still
        // show here.
        com.telrenor.gisagri.fragments.main.menus.SyncCenterFragment.hubException = null;
    }

    /** A basemap of the server's basemaps.json, a 10 km square from (llX, llY); its zip is basemap<id>.zip. */
    private static Map<String, Object> basemap(int id, double llX, double llY) {
        Map<String, Object> basemap = new HashMap<>();
        basemap.put("CD_BASEMAP_OFFLINE", id);
        basemap.put("DCR_NOME", "Imagem " + id);
        basemap.put("file", "basemap" + id + ".zip");
        basemap.put("LL_X", llX);
        basemap.put("LL_Y", llY);
        // The upper-right corner lies 10000 past the lower-left on both axes. For example,
        // basemap(3, -5300000, -2600000) ends at (-5290000, -2590000).
        basemap.put("UR_X", llX + 10000);
        basemap.put("UR_Y", llY + 10000);
        return basemap;
    }

    /**
     * The support map: a geodatabase (in the ArcGIS stand-in's layout) with a layer of fields
     * (Talhao, field CD_TALHAO): T1 inside map 12's extent, T9 far away.
     */
    private File supportMap() throws Exception {
        File file = sqlite("apoio.geodatabase");
        // Opening the new file as a Geodatabase comes before the statements below, which insert
        // into GDB_Layers and GDB_Fields without creating them.
        new com.esri.core.geodatabase.Geodatabase(file.getPath());
        // Reopens the same file, since openOrCreateDatabase opens an existing one. T1's ring runs
        // from -5299000 to -5295000 and from -2599000 to -2595000, inside map 12's extent; T9 sits
        // at the origin.
        return sqlite("apoio.geodatabase",
                "insert into GDB_Layers (id, name, geometry_type, wkid) values (0, 'Talhao', 'esriGeometryPolygon', 3857)",
                "insert into GDB_Fields (layer_id, position, name, alias, type) values (0, 0, 'CD_TALHAO', 'Talhão', 'esriFieldTypeString')",
                "create table Talhao (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, CD_TALHAO TEXT, SHAPE TEXT)",
                "insert into Talhao (CD_TALHAO, SHAPE) values ('T1', '{\"rings\":[[[-5299000,-2599000],[-5299000,-2595000],"
                        + "[-5295000,-2595000],[-5295000,-2599000],[-5299000,-2599000]]]}')",
                "insert into Talhao (CD_TALHAO, SHAPE) values ('T9', '{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}')");
    }

    /** Whether a dialog on screen (not only the latest one) shows the text. */
    private static boolean dialogShows(String text) {
        // Covers every dialog shown so far, skipping closed ones, because a later dialog may cover
        // the one holding the text.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(android.view.View view, String text) {
        // contentEquals compares characters, so styled text also matches a plain String.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        // Searches child views depth first, stopping at the first match.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Android delivers CONNECTIVITY_ACTION to the receivers the activity registered, with the
     * activity as their context (Robolectric would hand them the activity's base context). The
     * activity registers one, however often it has resumed.
     */
    private static void connectivityChanged(Activity activity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        int delivered = 0;
        // Only receivers registered with the activity's base context and filtering on
        // CONNECTIVITY_ACTION are called, and each receives the activity itself as its context.
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(intent.getAction())
                    && registered.getContext() == activity.getBaseContext()) {
                registered.getBroadcastReceiver().onReceive(activity, intent);
                delivered++;
            }
        }
        // Exactly one delivery: none means the activity never registered, and two means it
        // registered more than once.
        assertEquals(1, delivered);
        AppDriver.next();
    }

    /** A runtime map of the server's maps.json, of user 7, with cube 5; its zip is mapa<id>.zip. */
    private static Map<String, Object> map(String id, boolean active) {
        Map<String, Object> map = new HashMap<>();
        map.put("CD_MAPA_RUNTIME", id);
        map.put("file", "mapa" + id + ".zip");
        map.put("usuarios", Arrays.asList(7));
        // Each map belongs to user 7 and links to cube 5, matching the cubes.json entries the
        // tests write.
        map.put("cubos", Arrays.asList(5));
        map.put("ativo", active);
        return map;
    }

    /** A runtime map the signed-in user downloaded earlier from mapa<id>.zip (as MapSync records it). */
    private com.telrenor.gisagri.models.Map downloadedMap(String id, String unzipPath, java.util.Date downloaded) {
        com.telrenor.gisagri.models.Map map = new com.telrenor.gisagri.models.Map();
        map.setCdMapaRuntime(id);
        map.setName("Fazenda " + id);
        map.setDataCriacaoArquivo(downloaded);
        map.setDataDownload(downloaded);
        map.setUnZipPath(unzipPath);
        // The download path points at the served mapa<id>.zip, which the refresh fetches again
        // when the map is out of date.
        map.setDownloadPath(server.getUrl() + "/files/mapa" + id + ".zip");
        // Extent from (-5300000,-2600000) to (-5290000,-2590000), which holds support-map field T1
        // and basemap 3's square.
        map.setLlX(-5300000);
        map.setLlY(-2600000);
        map.setUrX(-5290000);
        map.setUrY(-2590000);
        // The user relation is written first, then the map row.
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(id);
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
        return map;
    }

    /** FCM delivers a message of the sender to MessagingService; the service it starts handles it. */
    private static void push(String from, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("status", "ok");
        // A fresh MessagingService receives the message from the given sender with type and status
        // ok.
        Robolectric.buildService(com.telrenor.gisagri.firebase.MessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(from, data));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // If the service started nothing, as for a topic it ignores, the push ends here. Otherwise
        // the started intent is handled at once on this thread by UpdateCheckService.
        if (started != null) {
            Robolectric.buildIntentService(com.telrenor.gisagri.services.UpdateCheckService.class, started).create().handleIntent();
        }
    }

    private static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Lets a second of the main thread's clock pass (its polls run every second). */
    private static boolean afterASecond() {
        // Runs every main-looper task due within the next second. It always returns true, so it
        // can sit inside an && chain.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return true;
    }

    /** Waits until the screen shows the text; on a time-out the failure shows the screen. */
    private static void waitForText(Activity activity, String text) {
        try {
            AppDriver.waitFor(() -> AppDriver.screen(activity).contains(text));
        } catch (AssertionError e) {
            // Rethrows with the whole screen text in the message, keeping the original failure as
            // the cause.
            throw new AssertionError("no \"" + text + "\" on " + AppDriver.screen(activity), e);
        }
    }

    /** A user who has done the first sync, with files downloaded then: {id, type, hash} each. */
    private static void returningUser(Object[]... files) {
        // Marks user 7's first sync as done, so the hub skips the mandatory first sync.
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        for (Object[] file : files) {
            // Each file gets URL <id>.zip and the given hash dated now, plus a log entry UPDATED.
            // A hash that differs from the served file makes it pending.
            Database.TABLE_FILE.insertOrUpdate(new com.telrenor.gisagri.models.File().setId((String) file[0])
                    .setType(com.telrenor.gisagri.models.File.Type.valueOf((String) file[1])).setUrl(file[0] + ".zip")
                    .setInfo(new com.telrenor.gisagri.models.FileInfo().setHash((String) file[2]).setDate(new java.util.Date())));
            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(new FileLog().setIdArquivo((String) file[0])
                    .setTipoArquivo(com.telrenor.gisagri.models.File.Type.valueOf((String) file[1]))
                    .setStatus(FileLog.LogStatus.UPDATED).setUpdateDate(new java.util.Date()));
        }
    }

    /** Taps a drawer item of the hub. */
    private static void drawer(GISagriMobileActivity hub, int item) {
        hub.getNavigationView().getMenu().performIdentifierAction(item, 0);
        // Lets the drawer's action run before the caller inspects the screen.
        AppDriver.next();
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            // Two lower-case hex digits per byte, giving the 32 characters that returningUser
            // compares as the hash.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The licence's InflorHub settings with the workflow tool on, and the company's workflow
     * database on InflorHub (one process definition).
     */
    private void workflowTool(int company) {
        // The "../" puts the workflow database in the server's data folder, one level above
        // files/.
        sqlite("../workflow_" + company + ".db", "create table processDefinition (id text, key text, description text, name text, version integer)",
                "insert into processDefinition values ('p1', 'vistoria', 'Vistoria', 'Vistoria de talhão', 1)");
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.setEnvironmentPreference("PRD", "GISAGRI_WORKFLOW_TOOL", "S");
        // The workflow URL points at this test's server under StandInServer.INFLOR_HUB_PATH.
        preferences.setEnvironmentPreference("PRD", "URL_INFLOR_HUB", server.getUrl() + StandInServer.INFLOR_HUB_PATH);
        preferences.setEnvironmentPreference("PRD", "INFLOR_HUB_CD_EMPRESA", String.valueOf(company));
    }

    /** The base register on the server, basecadastro.zip: a DB with the action type DOWNLOAD_MAPA_RUNTIME. */
    private File baseRegister() throws IOException {
        // The base register holds action types 3 DOWNLOAD_MAPA_RUNTIME and 4
        // DOWNLOAD_MAPA_WORKFLOW, in a table created with the app's own schema.
        return zip("basecadastro.zip", sqlite("basecadastro.db", Database.TABLE_GIS_TIPO_ACAO.getCreateTable(),
                "insert into GIS_TIPO_ACAO (cd_tipo_acao, abrev_tipo_acao, data_reg) values (3, 'DOWNLOAD_MAPA_RUNTIME', '2024-01-01 00:00:00')",
                "insert into GIS_TIPO_ACAO (cd_tipo_acao, abrev_tipo_acao, data_reg) values (4, 'DOWNLOAD_MAPA_WORKFLOW', '2024-01-01 00:00:00')"));
    }

    private static Map<String, Object> file(String id, String type, String name, String metadata) {
        Map<String, Object> file = new HashMap<>();
        file.put("id", id);
        file.put("type", type);
        file.put("file", name);
        // Metadata is parsed from JSON into objects, so the server writes it as a nested object
        // rather than a string. A null metadata leaves the key out.
        if (metadata != null) {
            file.put("metadata", StandInServer.GSON.fromJson(metadata, Object.class));
        }
        return file;
    }

    /** An SQLite file of the server's files/ folder, made with the given statements. */
    private File sqlite(String name, String... statements) {
        // Each call opens or creates the file under the server's files/ folder, runs the
        // statements in order and closes it before returning.
        File file = new File(new File(server.getDataDir(), "files"), name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
        return file;
    }

    /** A zip of the server's files/ folder holding the given files. */
    private File zip(String name, File... entries) throws IOException {
        return zipIn(name, "", entries);
    }

    /** A zip of the server's files/ folder holding the given files in the given folder ("data/"). */
    private File zipIn(String name, String folder, File... entries) throws IOException {
        File zip = new File(new File(server.getDataDir(), "files"), name);
        zip.getParentFile().mkdirs();
        // Each entry is named folder plus the file's name, so nested source paths are flattened.
        // The stream closes before the file is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File entry : entries) {
                out.putNextEntry(new ZipEntry(folder + entry.getName()));
                out.write(Files.readAllBytes(entry.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * The host's part of Android's DownloadManager: fetches each new request from its URL with its
     * headers into its destination, marks it done and broadcasts DOWNLOAD_COMPLETE. Returns true so
     * it can lead a waitFor condition.
     */
    private boolean hostDownloads() {
        // Waits first, so no receiver thread is still using the DAOs when the main looper runs
        // below.
        awaitDownloadReceivers();
        ShadowDownloadManager shadow = shadowOf(downloads());
        // Ids are scanned from 1, and last moves to each id found, so the scan runs 8 ids past the
        // latest request and skips gaps left by removed ones. For example, with requests 1, 2 and
        // 5, last becomes 5 and ids up to 13 are checked.
        for (long id = 1, last = 1; id <= last + 8; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            last = id;
            // An id already served is skipped, but it still moves last forward.
            if (!hostDone.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest host = shadowOf(request);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(host.getUri().toString()).openConnection();
                // Sends the request's headers, such as any authorisation the app set, with the
                // fetch.
                for (Pair<String, String> header : host.getRequestHeaders()) {
                    connection.setRequestProperty(header.first, header.second);
                }
                File destination = new File(host.getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // Size and progress both become the file's length, as on a finished download.
                host.setTotalSize(destination.length());
                host.setBytesSoFar(destination.length());
                host.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                // The late file's broadcast waits 1.5 s, while the main thread runs its other tasks.
                for (long end = System.nanoTime() + 1_500_000_000L; host.getUri().toString().endsWith("/" + lateBroadcast)
                        && System.nanoTime() < end; ) {
                    shadowOf(android.os.Looper.getMainLooper()).runOneTask();
                }
            } catch (IOException e) {
                // A failed fetch, such as a file removed from the server, marks the request
                // failed. The broadcast below still goes out, so the app sees the failure.
                host.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The broadcast names the download id. The main looper then runs the app's receiver
            // before the next id is served.
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            awaitDownloadReceivers();
        }
        return true;
    }

    /**
     * Waits while the app's DownloadManagerReceiver still handles a finished download on its own
     * thread: the app's DAOs share one connection each, so the main thread must not use them then.
     */
    private static void awaitDownloadReceivers() {
        // Classes nested in DownloadManagerReceiver have names starting with its name plus "$";
        // any thread with such a frame in its stack counts as busy.
        String receiver = com.telrenor.gisagri.services.DownloadManagerReceiver.class.getName() + "$";
        // The do-while sleeps at least 50 ms before the first check, giving a just-started
        // receiver thread time to appear.
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption ends the wait with an unchecked error instead of continuing with
                // a busy connection.
                throw new IllegalStateException(e);
            }
        } while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(receiver))));
    }

}
