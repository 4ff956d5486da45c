/*
 * Robolectric tests that seed field events through the app's DAOs, open the events list from the
 * hub's drawer, press send and then compare what the test server stored with what the app kept.
 * Each test starts with signIn, whose flag picks either the older send path or the sync-center
 * path. recordEvent writes an event row, its geometry points and an optional JPEG attachment, and
 * returns the GUID that later links the local event to the server's copy. openEvents and send
 * drive the screens in that order. storedEvent and assertPhoto then read the server's
 * eventos.json.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.menus.MenuEventos;
import com.telrenor.gisagri.models.Anexo;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.EventoSync;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** Job 16: the field events recorded on the map, listed, sent on both server paths, their send history and detail. */
@RunWith(RobolectricTestRunner.class)
public class FieldEventsListAndSendTest {

    /**
     * Built fresh for each test; received collects the request lines it got, and its JSON files
     * hold what it stored.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A server that already knows the test user, whose user code is 7.
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        // Every test builds its own server in setUp, so stopping it here keeps one test's requests
        // and stored files out of the next.
        server.stop();
    }

    @Test
    public void olderPathListsTheEventsAndSendsThemWithTheirPhotos() throws Exception {
        GISagriMobileActivity hub = signIn(false);
        String guid = recordEvent("Foco de formiga", 2, true);
        openEvents(hub);
        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Foco de formiga"));

        send(hub);
        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Sucesso: 1"));
        // The lookup is by GUID because the local row id and the server id differ; the GUID is the
        // only key both sides share.
        JsonObject sent = storedEvent(guid);
        // "7" is the signed-in user's code, which recordEvent copied from the logged user.
        assertEquals("7", sent.get("cdUsuario").getAsString());
        assertEquals(2, sent.getAsJsonArray("geometria").size());
        assertPhoto(sent.getAsJsonArray("anexos"));
        // A zero count shows the event was removed locally after the server accepted it, not just
        // hidden from the list.
        assertEquals(0, Database.TABLE_CFG_EVENTO.qtdEvento());
        assertFalse(AppDriver.screen(hub).contains("Foco de formiga"));
    }

    @Test
    public void syncCenterPathSendsTheEventsAndKeepsTheHistory() throws Exception {
        GISagriMobileActivity hub = signIn(true);
        // One point gives a POINT event with a photo; the next event has no points and no photo,
        // which the server refuses.
        String guid = recordEvent("Árvore caída", 1, true);
        recordEvent("Sem desenho", 0, false);
        openEvents(hub);
        send(hub);

        // The server refuses the event with no geometry: the summary is partial, only it stays listed.
        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Sucesso: 1"));
        // This shows the send went through the sync-center endpoint and not through the older one.
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("POST /api/SyncCenter/SyncUpEvento")));
        assertPhoto(storedEvent(guid).getAsJsonArray("anexos"));
        List<EventoSync> history = Database.TABLE_GIS_EVENTO_SYNC.getEventoSyncList();
        assertEquals(1, history.size());
        // The history counts both attempted events, 2, against the 1 that succeeded.
        assertEquals(2, history.get(0).getTotalItens());
        assertEquals(1, history.get(0).getItensSucesso());
        // The accepted item's sync code is the id the server gave that event, which ties the
        // history to the stored row.
        assertEquals(Long.valueOf(storedEvent(guid).get("id").getAsLong()),
                history.get(0).getEventoItemSyncList().get(0).getCdEventoSync());
        assertEquals("Ocorrência sem geometria.", history.get(0).getEventoItemSyncList().get(1).getErrorMessage());
        // The refused event is still queued to sync, so the next send will try it again.
        assertEquals(1, Database.TABLE_CFG_EVENTO.getAllCdEventoToSync().size());
        assertFalse(AppDriver.screen(hub).contains("Árvore caída"));
        assertTrue(AppDriver.screen(hub).contains("Sem desenho"));
        ShadowDialog.getLatestDialog().dismiss();

        // On this path the first options-menu item is the one that opens the send history.
        shadowOf(hub).clickMenuItem(android.view.Menu.FIRST);
        EventHistoryActivity historyScreen = AppDriver.open(AppDriver.next());
        // The progress bar goes away only once the history has loaded; reading the screen before
        // then would find no rows.
        AppDriver.waitFor(() -> historyScreen.findViewById(R.id.pb_event_history).getVisibility() == View.GONE);
        AppDriver.next();
        // The row shows the sync date as Date.toString renders it, so the expected text comes from
        // the stored entry itself.
        assertTrue(AppDriver.screen(historyScreen), AppDriver.screen(historyScreen).contains(history.get(0).getDataSync().toString()));
    }

    @Test
    public void anEventOfTheListOpensItsDetail() throws Exception {
        // Three points give a POLYLINE event; only the first list row is needed to reach the
        // detail screen.
        GISagriMobileActivity hub = signIn(false);
        recordEvent("Erosão", 3, true);
        openEvents(hub);
        ((RecyclerView) hub.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        Activity detail = AppDriver.open(AppDriver.next());
        String screen = AppDriver.screen(detail);
        assertEquals(OfflineEventoActivity.class, detail.getClass());
        // The description and the 2.5 quantity are the values recordEvent set, so they can only
        // have come from the stored row.
        assertTrue(screen, screen.contains("Erosão") && screen.contains("Descrição de Erosão") && screen.contains("2.5"));
    }

    @Test
    public void offlineTheSendSaysThereIsNoConnection() throws Exception {
        GISagriMobileActivity hub = signIn(false);
        recordEvent("Foco de formiga", 2, true);
        openEvents(hub);
        ConnectivityManager connectivity = (ConnectivityManager) hub.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app's connectivity check reports offline before it builds any
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        hub.findViewById(R.id.fab).performClick();
        // The screen text includes a dialog marker once a dialog is showing; the wait is on that
        // marker.
        AppDriver.waitFor(() -> AppDriver.screen(hub).contains("-- dialog"));

        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Sem conexão com a internet"));
        // No event request went out, and the event is still stored, a count of 1.
        assertFalse(server.received.stream().anyMatch(r -> r.contains("SyncUpEvento")));
        assertEquals(1, Database.TABLE_CFG_EVENTO.qtdEvento());
    }

    @Test
    public void olderPathDropsWhatTheServerHoldsAndKeepsWhatItRefuses() throws Exception {
        GISagriMobileActivity hub = signIn(false);
        // Sent before, but its answer was lost: the server holds it, the app still lists it.
        String held = recordEvent("Resposta perdida", 1, false);
        JsonObject onServer = new JsonObject();
        onServer.addProperty("guid", held);
        onServer.addProperty("id", 1);
        JsonArray stored = new JsonArray();
        stored.add(onServer);
        // The server now holds an entry with the first event's GUID and id 1, as if an earlier
        // send had succeeded.
        server.writeJson("eventos.json", stored);
        recordEvent("Sem desenho", 0, false);
        openEvents(hub);

        // The second options-menu item asks the server which listed GUIDs it already holds; the
        // app then removes those events locally.
        shadowOf(hub).clickMenuItem(android.view.Menu.FIRST + 1);
        AppDriver.waitFor(() -> !AppDriver.screen(hub).contains("Resposta perdida"));
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("POST /api/CheckEventoSyncronized") && r.contains(held)));
        // The held event is gone from the local table, looked up by GUID, not just from the list.
        assertNull(Database.TABLE_CFG_EVENTO.getEventoByGUID(held));

        send(hub);
        // The server refuses the event with no geometry: it stays.
        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Sucesso: 0"));
        assertEquals(1, Database.TABLE_CFG_EVENTO.qtdEvento());
        assertTrue(AppDriver.screen(hub).contains("Sem desenho"));
    }

    /**
     * The flag picks which server path the licensed install uses; the cast expects sign-in to end
     * on the hub.
     */
    private GISagriMobileActivity signIn(boolean syncCenter) {
        // As the licence server's acceptance does, so that the DAOs open this install's database.
        Database.disconnectDataBase();
        AppDriver.licensedInstall(server, syncCenter);
        // What an install holds once the user's first sync is done.
        PreferenceManager.getInstance().setUserPreferences("UserFirstAccessDone_7", "true");
        return (GISagriMobileActivity) AppDriver.signIn("joao", "segredo");
    }

    /** An event as NewEventActivity leaves it: the row, its points (WGS84) and a photo file. */
    private String recordEvent(String name, int points, boolean photo) throws Exception {
        Evento evento = new Evento();
        evento.setCdMapa("1");
        // The event belongs to whoever is signed in, so the server's cdUsuario matches that user's
        // code.
        evento.setCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
        // More than one point makes a POLYLINE, otherwise a POINT; with 0 points the event is a
        // POINT with no geometry at all.
        evento.setTipoGeometria(points > 1 ? "POLYLINE" : "POINT");
        evento.setNomeDesenho(name);
        evento.setDcrEvento("Descrição de " + name);
        evento.setCdUnidadeMedida(1);
        evento.setCdProjeto(10);
        evento.setCdRegiao(20);
        evento.setCdTipoEvento(30);
        evento.setQuantidade(2.5);
        evento.setDataMedicao(new Date());
        // A random GUID keeps events apart across tests and is the key storedEvent and the
        // server's GUID check use.
        evento.setGuid(UUID.randomUUID().toString());
        // The returned local id links each geometry row and the attachment to the event, and also
        // names the photo file.
        long cdEvento = Database.TABLE_CFG_EVENTO.insertEvento(evento);
        // Points run east 0.001 degrees apart at a fixed latitude; for 2 points x is -47.9 and
        // -47.899, both at -15.8.
        for (int i = 0; i < points; i++) {
            Geometria geo = new Geometria();
            geo.setCdEvento(cdEvento);
            geo.setNumCoordenada(i);
            geo.setVlrX(-47.9 + i * 0.001);
            geo.setVlrY(-15.8);
            geo.setWkid(4326);
            Database.TABLE_GIS_GEOMETRIA.insertGeometria(geo);
        }
        if (photo) {
            // The photo goes in an Anexos folder under the current work folder, which mkdirs
            // creates if it is missing.
            File folder = new File(new File(FileManager.getCurrentWorkFolder().getUri().getPath()), "Anexos");
            folder.mkdirs();
            File file = new File(folder, cdEvento + ".jpg");
            // A 40 by 30 picture; assertPhoto checks exactly these sizes after the server round
            // trip.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The try block closes the stream before the attachment row records the file path,
                // so the file is complete when the app reads it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Anexo anexo = new Anexo();
            anexo.setCdEvento(cdEvento);
            anexo.setCaminhoArquivo(file.getAbsolutePath());
            Database.TABLE_ANEXO_EVENTO.insertAnexo(anexo);
        }
        // The GUID, not the local id, is returned because the server's copy can only be found by
        // it.
        return evento.getGuid();
    }

    /** Drawer: the events item (workflow tool off). */
    private void openEvents(GISagriMobileActivity hub) {
        NavigationView drawer = hub.findViewById(R.id.nav_view);
        // The drawer item is triggered through the menu, without opening the drawer, as a tap on
        // it would do.
        drawer.getMenu().performIdentifierAction(R.id.nav_event, 0);
        // The wait also covers the FAB, since send clicks it and it may not be visible yet.
        AppDriver.waitFor(() -> hub.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MenuEventos
                && hub.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }

    /** The FAB, then "Sim" on the confirmation, then waits for the summary. */
    private void send(GISagriMobileActivity hub) {
        hub.findViewById(R.id.fab).performClick();
        // The confirmation must be a showing AlertDialog before its positive button can be
        // pressed.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Sucesso:" appears whatever the count, so the wait ends on full, partial or zero success
        // alike.
        AppDriver.waitFor(() -> AppDriver.screen(hub).contains("Sucesso:"));
    }

    private JsonObject storedEvent(String guid) throws Exception {
        // A linear scan over the server's stored events; each entry is expected to carry a guid
        // string.
        for (com.google.gson.JsonElement e : (JsonArray) server.readJson("eventos.json")) {
            if (e.getAsJsonObject().get("guid").getAsString().equals(guid)) {
                return e.getAsJsonObject();
            }
        }
        // Throwing instead of returning null turns a missing event into a failed test with the
        // GUID named.
        throw new AssertionError("not stored: " + guid);
    }

    /** One photo, in Base64, that decodes to the picture taken. */
    private static void assertPhoto(JsonArray anexos) {
        // Exactly one attachment, sent as a Base64 string.
        assertEquals(1, anexos.size());
        byte[] jpeg = Base64.decode(anexos.get(0).getAsString(), Base64.DEFAULT);
        // If the bytes are not an image this returns null, and the size checks then fail the test.
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The sizes match the picture recordEvent wrote, so the attachment holds that file's
        // contents.
        assertEquals(40, photo.getWidth());
        assertEquals(30, photo.getHeight());
    }
}
