/*
 * Robolectric tests for editable geodatabases and the map's Edit tool. setUp writes a master
 * geodatabase in the server's data folder, which the server serves as the Talhoes feature service;
 * signIn then writes the downloaded map and an edit group pointing at that service. The Editáveis
 * FAB downloads groups that have no local file and syncs the others. The Edit tool tests draw,
 * edit, attach, undo and delete on the map, then save. Results are read straight from the SQLite
 * files through rows and vertices and compared with the master and the server's request log.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.adapters.listview.EditaveisAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.tools.EditTool.EditActions;
import com.telrenor.gisagri.models.FeatureEdicao;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import standin.StandInServer;

/** Jobs 15 and 24: the editable geodatabases (list, download, sync) and the Edit tool on the map. */
@RunWith(RobolectricTestRunner.class)
public class EditableGeodatabasesAndEditToolTest {

    /** A square ring from (xmin, ymin) to (xmax, ymax), Web Mercator. */
    private static final String SQUARE = "{\"rings\":[[[%1$d,%2$d],[%1$d,%4$d],[%3$d,%4$d],[%3$d,%2$d],[%1$d,%2$d]]]}";

    private StandInServer server;
    /**
     * The server-side geodatabase, which downloads copy from and syncs write into.
     */
    private File master;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.serverWithJoao();
        // The token the authentication endpoint returns; the generate request below must carry it.
        server.writeJson("edit/auth.json", Collections.singletonMap("token", "tk-campo"));
        // The feature service Talhoes: one polygon layer with a template, a coded-value and a range domain,
        // and a type field whose types T-01 has none of.
        master = new File(server.getDataDir(), "edit/services/Talhoes.geodatabase");
        master.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(master, null);
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        db.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL,"
                + " alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1,"
                + " nullable INTEGER DEFAULT 1, domain TEXT)");
        // The layer has attachments enabled and type field TIPO. Its one type, Pinus (id 1), has
        // the template Talhão plantado, which sets SITUACAO 1 and TIPO 1.
        db.execSQL("INSERT INTO GDB_Layers (id, name, geometry_type, wkid, display_field, has_attachments, type_id_field, types)"
                + " VALUES (0, 'Talhoes', 'esriGeometryPolygon', 3857, 'NOME', 1, 'TIPO', ?)", new Object[]{"[{\"id\":1,\"name\":\"Pinus\","
                + "\"templates\":[{\"name\":\"Talhão plantado\",\"prototype\":{\"attributes\":{\"SITUACAO\":1,\"TIPO\":1}}}]}]"});
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 1, 'NOME', 'Nome', 'esriFieldTypeString', 40, 1, 0, NULL)");
        // SITUACAO is limited to codes 1 (Plantado) and 2 (Colhido); IDADE below is limited to the
        // range 0 to 30, ROTACAO to 1 to 5.
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 2, 'SITUACAO', 'Situação', 'esriFieldTypeSmallInteger', 0, 1, 1, ?)",
                new Object[]{"{\"type\":\"codedValue\",\"codedValues\":[{\"code\":1,\"name\":\"Plantado\"},{\"code\":2,\"name\":\"Colhido\"}]}"});
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 3, 'IDADE', 'Idade', 'esriFieldTypeDouble', 0, 1, 1, ?)",
                new Object[]{"{\"type\":\"range\",\"range\":[0,30]}"});
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 4, 'TIPO', 'Tipo', 'esriFieldTypeSmallInteger', 0, 1, 1, NULL)");
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 5, 'ROTACAO', 'Rotação', 'esriFieldTypeSmallInteger', 0, 1, 1, ?)",
                new Object[]{"{\"type\":\"range\",\"range\":[1,5]}"});
        db.execSQL("CREATE TABLE Talhoes (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, NOME TEXT, SITUACAO INTEGER,"
                + " IDADE REAL, TIPO INTEGER, ROTACAO INTEGER, SHAPE TEXT)");
        // T-01 spans x -5298000 to -5296000 and y -2598000 to -2596000, inside the map extent. It
        // is written with no TIPO.
        db.execSQL("INSERT INTO Talhoes (NOME, SITUACAO, IDADE, ROTACAO, SHAPE) VALUES ('T-01', 1, 4.5, 2, ?)",
                new Object[]{String.format(SQUARE, -5298000, -2598000, -5296000, -2596000)});
        // Longe lies far outside the map extent, so a download clipped to that extent leaves it
        // out.
        db.execSQL("INSERT INTO Talhoes (NOME, SITUACAO, IDADE, SHAPE) VALUES ('Longe', 2, 9, ?)",
                new Object[]{String.format(SQUARE, -4000000, -2000000, -3990000, -1990000)});
        db.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs in at the ArcGIS level the test gives, then writes what earlier jobs left: a downloaded
     * map and the user's group Talhoes with its layer, as the base sync stores them.
     */
    private GISagriMobileActivity signIn(String esriLicense) throws Exception {
        AppDriver.licensedInstall(server, false);
        Activity appLogin = AppDriver.toSignIn();
        // The level EsriLoginActivity leaves in ESRILicense; Standard comes from a Portal licence,
        // which the runtime stand-in never grants, so it is written once past that screen.
        PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", esriLicense);
        AppDriver.typeSignIn(appLogin, "joao", "segredo");
        // A one-slot array, so the lambda can keep the intent it waits for.
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        GISagriMobileActivity hub = AppDriver.open(started[0]);
        File mapFolder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "fazenda");
        mapFolder.mkdirs();
        Map map = new Map();
        map.setCdMapaRuntime("M1");
        map.setName("Fazenda Boa Vista");
        map.setUnZipPath(mapFolder.getAbsolutePath());
        map.setDataCriacaoArquivo(new Date());
        // The map extent, -5300000 to -5290000 by -2600000 to -2590000, is the geometry sent in
        // the generate request.
        map.setLlX(-5300000);
        map.setLlY(-2600000);
        map.setUrX(-5290000);
        map.setUrY(-2590000);
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario("M1");
        // Group 3 is stored for the service Talhoes on this server.
        addGroup(3, "Talhoes");
        return hub;
    }

    private void addGroup(int code, String name) {
        String url = server.getUrl() + "/arcgis/rest/services/Talhoes/FeatureServer";
        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(new GrupoEdicao(code, 7, name, url));
        // Every group added here uses the feature class Talhoes, so a second group downloads the
        // same layer.
        Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(new FeatureEdicao().setCdGrpEdit(code).setNmFClass("Talhoes"));
    }

    private static void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppDriver.next();
    }

    /** The FAB of the Editáveis screen, confirmed. */
    private static void syncButton(Activity hub) {
        hub.findViewById(R.id.fab).performClick();
        confirm();
    }

    private static void confirm() {
        // Presses the positive button of the latest alert dialog; it fails if no dialog has been
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.next();
    }

    /** Waits until the download has ended and the list shows that many downloaded groups. */
    private static void waitForTheList(Activity hub, int groups) {
        RecyclerView list = hub.findViewById(R.id.recycler_view);
        // Waits for a first item and the expected count together, so a list still filling in does
        // not pass.
        AppDriver.waitFor(() -> ((EditaveisAdapter) list.getAdapter()).getItem(0) != null
                && list.getAdapter().getItemCount() == groups);
        AppDriver.next(100);
    }

    /** Downloads the group from the Editáveis screen and opens it on the map, in the Edit tool. */
    private MapActivity editOnTheMap() throws Exception {
        // STANDARD level, since at BASIC the hub hides the editable item.
        GISagriMobileActivity hub = signIn("STANDARD");
        drawer(hub, R.id.nav_edit);
        syncButton(hub);
        waitForTheList(hub, 1);
        ((RecyclerView) hub.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        MapActivity mapScreen = AppDriver.open(AppDriver.next());
        AppDriver.next(500);
        return mapScreen;
    }

    /** Taps the map view at a map point, as a finger would. */
    private static void tap(MapActivity mapScreen, double x, double y) {
        MapView map = mapScreen.findViewById(R.id.map_view);
        Point p = map.toScreenPoint(new Point(x, y));
        long now = SystemClock.uptimeMillis();
        // Down and up at the same screen spot 50 ms apart, so the map sees a tap rather than a
        // press.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) p.getX(), (float) p.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) p.getX(), (float) p.getY(), 0));
        AppDriver.next();
    }

    private static void action(MapActivity mapScreen, EditActions action) {
        ((Toolbar) mapScreen.findViewById(R.id.edit_actions)).getMenu().performIdentifierAction(action.ordinal(), 0);
        AppDriver.next();
    }

    private static String local(String group) {
        return PreferenceManager.getInstance().getEditableGeodatabasePath(group);
    }

    /** The rows of a query on a geodatabase file, each as its columns' text joined by "|". */
    private static List<String> rows(String path, String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Text of every column joined by "|". A null column is appended as "null", so
                    // an add op reads as "5|add".
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The distinct vertices of an Esri JSON polygon, rounded to the metre, as "x,y". */
    private static TreeSet<String> vertices(String shape) throws Exception {
        TreeSet<String> vertices = new TreeSet<>();
        JSONArray rings = new JSONObject(shape).getJSONArray("rings");
        for (int r = 0; r < rings.length(); r++) {
            for (int i = 0; i < rings.getJSONArray(r).length(); i++) {
                JSONArray p = rings.getJSONArray(r).getJSONArray(i);
                // The set drops the ring's closing vertex and sorts the points, so comparisons
                // ignore order. Rounding means -5298000.4 counts as -5298000.
                vertices.add(Math.round(p.getDouble(0)) + "," + Math.round(p.getDouble(1)));
            }
        }
        return vertices;
    }

    @Test
    public void theFabDownloadsTheGroupsGeodatabaseAndThenSyncsItsEdits() throws Exception {
        GISagriMobileActivity hub = signIn("STANDARD");
        drawer(hub, R.id.nav_edit);
        // Before any download the list shows its empty message.
        assertTrue(AppDriver.screen(hub).contains("Nenhum mapa editável disponível"));

        syncButton(hub);
        waitForTheList(hub, 1);
        assertTrue(AppDriver.screen(hub).contains("Talhoes"));
        // The downloaded file is placed as Geodatabases/<group name>.geodatabase under the work
        // folder.
        assertEquals(new File(FileManager.getCurrentWorkFolderOnlyToRead(), "Geodatabases/Talhoes.geodatabase").getPath(), local("Talhoes"));
        // Only the feature inside the downloaded map, fetched with the token from UrlAGSAuthentication.
        assertEquals(Arrays.asList("T-01"), rows(local("Talhoes"), "SELECT NOME FROM Talhoes"));
        assertTrue(server.received.contains("POST /api/AGSAuthentication "));
        // The map extent is sent as the geometry, with the token from auth.json appended.
        assertTrue(server.received.contains("GET /arcgis/rest/services/Talhoes/FeatureServer/generate?f=json&layers=0"
                + "&geometry=-5300000.0%2C-2600000.0%2C-5290000.0%2C-2590000.0&inSR=3857&outSR=3857&returnAttachments=true&token=tk-campo "));

        // An edit made in the field, and one made on the server meanwhile.
        new Geodatabase(local("Talhoes")).getGeodatabaseTables().get(0)
                .updateFeature(1, new Graphic(null, null, Collections.singletonMap("NOME", "T-01 reformado")));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(master.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // T-02, inside the extent, added on the server side after the download.
        db.execSQL("INSERT INTO Talhoes (NOME, SITUACAO, SHAPE) VALUES ('T-02', 1, ?)",
                new Object[]{String.format(SQUARE, -5295000, -2598000, -5293000, -2596000)});
        db.close();

        syncButton(hub);
        AppDriver.waitFor(() -> rows(local("Talhoes"), "SELECT NOME FROM Talhoes").contains("T-02"));
        // The sync carries both ways: the local edit reaches the master, and T-02 reaches the
        // local file.
        assertEquals(Arrays.asList("T-01 reformado", "T-02"), rows(local("Talhoes"), "SELECT NOME FROM Talhoes ORDER BY NOME"));
        assertEquals(Arrays.asList("Longe", "T-01 reformado", "T-02"), rows(master.getPath(), "SELECT NOME FROM Talhoes ORDER BY NOME"));
        // After a successful sync no pending edits are left.
        assertEquals(Collections.emptyList(), rows(local("Talhoes"), "SELECT * FROM GDB_Edits"));
    }

    @Test
    public void theEditToolAddsAFeatureWithItsAttributesAndPhotoToTheLocalGeodatabase() throws Exception {
        MapActivity mapScreen = editOnTheMap();
        newFeature(mapScreen);

        // Attributes: a text, a coded value (the template's Plantado, changed to Colhido) and a
        // decimal in the range 0..30, where 45 is refused with the range message.
        AlertDialog attributes = attributes(mapScreen);
        RecyclerView fields = attributes.findViewById(R.id.dlg_list_edt_attrs);
        // The template's SITUACAO 1 shows as Plantado; selection 1 below is Colhido, code 2.
        assertEquals("Plantado", ((Spinner) fields.getChildAt(1).findViewById(R.id.field_value_spinner)).getSelectedItem().toString());
        ((EditText) fields.getChildAt(0).findViewById(R.id.field_value_txt)).setText("T-03");
        ((Spinner) fields.getChildAt(1).findViewById(R.id.field_value_spinner)).setSelection(1);
        EditText idade = fields.getChildAt(2).findViewById(R.id.field_value_txt);
        idade.setText("45");
        // 45 is above the range's 30, so a toast shows and the field is cleared.
        assertEquals("O valor deve estar entre 0.0 e 30.0.", ShadowToast.getTextOfLatestToast());
        assertEquals("", idade.getText().toString());
        // A comma decimal is accepted and stored as 2.5.
        idade.setText("2,5");
        attributes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(attributes.isShowing());

        photo(mapScreen);

        mapScreen.findViewById(R.id.map_edit_save_edit).performClick();
        AppDriver.next(500);
        assertTrue(AppDriver.screen(mapScreen).contains("Feição salva com sucesso."));
        List<String> added = rows(local("Talhoes"), "SELECT OBJECTID, NOME, SITUACAO, IDADE, SHAPE FROM Talhoes WHERE NOME = 'T-03'");
        assertEquals(1, added.size());
        String[] row = added.get(0).split("\\|");
        assertEquals(Arrays.asList("T-03", "2", "2.5"), Arrays.asList(row[1], row[2], row[3]));
        // The three tapped points are the new polygon's distinct vertices.
        assertEquals(new TreeSet<>(Arrays.asList("-5292000,-2592000", "-5292000,-2591000", "-5291000,-2591000")), vertices(row[4]));
        // The attachment is tied to the new row and holds the four bytes photo wrote.
        assertEquals(Arrays.asList(row[0] + "|image/jpeg|4"), rows(local("Talhoes"), "SELECT feature_id, content_type, size FROM GDB_Attachments"));
        // The new feature is logged as an add, to be sent at the next sync.
        assertEquals(Arrays.asList(row[0] + "|add"), rows(local("Talhoes"), "SELECT feature_id, op FROM GDB_Edits"));
    }

    @Test
    public void aPhotoGoneBeforeTheSaveIsReportedAsAnError() throws Exception {
        MapActivity mapScreen = editOnTheMap();
        newFeature(mapScreen);
        AlertDialog attributes = attributes(mapScreen);
        RecyclerView fields = attributes.findViewById(R.id.dlg_list_edt_attrs);
        ((EditText) fields.getChildAt(0).findViewById(R.id.field_value_txt)).setText("T-04");
        attributes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The photo file is deleted after it is attached and before the save, so saving the
        // attachment cannot read it.
        assertTrue(photo(mapScreen).delete());

        mapScreen.findViewById(R.id.map_edit_save_edit).performClick();
        AppDriver.next(500);
        String screen = AppDriver.screen(mapScreen);
        assertTrue(screen, screen.contains("Não foi possível salvar a feição") && !screen.contains("Feição salva com sucesso."));
    }

    /** The layer's template, from the dialog's page of the layer, then three taps. */
    private static void newFeature(MapActivity mapScreen) {
        mapScreen.findViewById(R.id.map_edit_new_feature).performClick();
        AppDriver.next(500);
        // The template picker is a dialog fragment found by this tag.
        DialogFragment templates = (DialogFragment) mapScreen.getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
        assertTrue(AppDriver.screen(mapScreen).contains("Talhão plantado"));
        ((RecyclerView) templates.getDialog().findViewById(R.id.feature_edit_pager_list)).getChildAt(0).performClick();
        AppDriver.next(500);
        // Three map taps make the polygon's vertices.
        tap(mapScreen, -5292000, -2592000);
        tap(mapScreen, -5292000, -2591000);
        tap(mapScreen, -5291000, -2591000);
    }

    /** The attributes dialog of the feature being drawn. */
    private static AlertDialog attributes(MapActivity mapScreen) {
        action(mapScreen, EditActions.MENU_ATTR);
        // Taken right after the menu action, so it is the dialog that action opened.
        AlertDialog attributes = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.next(500);
        return attributes;
    }

    /** A photo: the camera writes it where the FileProvider's external_files path points. */
    private static File photo(MapActivity mapScreen) throws Exception {
        action(mapScreen, EditActions.MENU_ATTACH);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachment_dialog_camera_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(mapScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's /external_files/ prefix maps onto external storage, which is where the
        // app will look for the photo.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external_files/", ""));
        // Four bytes, which is the size the attachment row must report.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Returns RESULT_OK as the camera would once the photo is written.
        shadowOf(mapScreen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.next();
        return photo;
    }

    @Test
    public void anExistingFeatureHasItsVerticesMovedUndoneAndTakenFromTheGpsThenIsDeleted() throws Exception {
        MapActivity mapScreen = editOnTheMap();
        LocationManager gps = (LocationManager) mapScreen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-47.58376059981105);
        fix.setLatitude(-22.726692415005477);
        fix.setTime(System.currentTimeMillis());
        // Feeds the fix to the location manager before any tool runs, so MENU_GPS has a position
        // to use.
        shadowOf(gps).simulateLocation(fix);

        tap(mapScreen, -5296000, -2596000);   // on T-01: its vertices are loaded
        // Its attributes show the type row, though T-01 has no type, and its small-integer rotation.
        AlertDialog attributes = attributes(mapScreen);
        RecyclerView fields = attributes.findViewById(R.id.dlg_list_edt_attrs);
        // Scrolling lays out rows 3 and 4 so findViewByPosition can return them.
        fields.scrollToPosition(4);
        AppDriver.next();
        assertEquals("Tipo", ((TextView) fields.getLayoutManager().findViewByPosition(3).findViewById(R.id.field_alias_txt)).getText().toString());
        // ROTACAO, a small integer with a range, is edited with a number picker that starts at
        // T-01's value, 2.
        assertEquals(2, ((NumberPicker) fields.getLayoutManager().findViewByPosition(4).findViewById(R.id.field_value_number)).getValue());
        // Closes the dialog without applying changes.
        attributes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(mapScreen, -5298000, -2598000);   // selects a vertex
        tap(mapScreen, -5299000, -2599000);   // and moves it there
        tap(mapScreen, -5294000, -2594000);   // a new vertex...
        action(mapScreen, EditActions.MENU_UNDO);   // ...undone
        action(mapScreen, EditActions.MENU_GPS);    // a vertex at the GPS fix (-5297000, -2599000)
        mapScreen.findViewById(R.id.map_edit_save_edit).performClick();
        AppDriver.next(500);
        assertTrue(AppDriver.screen(mapScreen).contains("Feição salva com sucesso."));
        // Corner (-5298000, -2598000) has moved to (-5299000, -2599000), the undone vertex is gone
        // and the GPS vertex has been added, giving five distinct points.
        assertEquals(new TreeSet<>(Arrays.asList("-5299000,-2599000", "-5298000,-2596000", "-5296000,-2596000",
                "-5296000,-2598000", "-5297000,-2599000")), vertices(rows(local("Talhoes"), "SELECT SHAPE FROM Talhoes WHERE OBJECTID = 1").get(0)));
        // A single update row for feature 1.
        assertEquals(Arrays.asList("1|update"), rows(local("Talhoes"), "SELECT feature_id, op FROM GDB_Edits"));

        tap(mapScreen, -5296000, -2596000);
        action(mapScreen, EditActions.MENU_DELETE);
        assertTrue(AppDriver.screen(mapScreen).contains("Deseja excluir a feição selecionada?"));
        confirm();
        // After the delete, feature 1's log shows only delete, with no update row left beside it.
        assertEquals(Collections.emptyList(), rows(local("Talhoes"), "SELECT * FROM Talhoes"));
        assertEquals(Arrays.asList("1|delete"), rows(local("Talhoes"), "SELECT feature_id, op FROM GDB_Edits"));
    }

    @Test
    public void theFabGoesOnPastAGroupWhoseServiceFailsAndDownloadsTheNextOne() throws Exception {
        GISagriMobileActivity hub = signIn("STANDARD");
        // Group 3 now points at a service the server does not have; group 4 comes after it.
        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(new GrupoEdicao(3, 7, "Pomares",
                server.getUrl() + "/arcgis/rest/services/Pomares/FeatureServer"));
        addGroup(4, "Talhoes Norte");
        drawer(hub, R.id.nav_edit);
        syncButton(hub);
        // Only the group behind the working service appears in the list.
        waitForTheList(hub, 1);
        assertTrue(AppDriver.screen(hub).contains("Talhoes Norte"));
        assertFalse(AppDriver.screen(hub).contains("Pomares"));
        assertEquals(Arrays.asList("T-01"), rows(local("Talhoes Norte"), "SELECT NOME FROM Talhoes"));
        // No dialog is left showing after the failed group.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oneUndoAfterMovingAVertexPutsItBack() throws Exception {
        MapActivity mapScreen = editOnTheMap();
        tap(mapScreen, -5296000, -2596000);   // on T-01: its vertices are loaded
        tap(mapScreen, -5298000, -2598000);   // selects a vertex
        tap(mapScreen, -5299000, -2599000);   // and moves it there
        action(mapScreen, EditActions.MENU_UNDO);
        mapScreen.findViewById(R.id.map_edit_save_edit).performClick();
        AppDriver.next(500);
        assertTrue(AppDriver.screen(mapScreen).contains("Feição salva com sucesso."));
        // One undo restores T-01's four original corners.
        assertEquals(new TreeSet<>(Arrays.asList("-5298000,-2598000", "-5298000,-2596000", "-5296000,-2596000", "-5296000,-2598000")),
                vertices(rows(local("Talhoes"), "SELECT SHAPE FROM Talhoes WHERE OBJECTID = 1").get(0)));
    }

    @Test
    public void withBasicCredentialsANewGroupIsDownloadedBeforeThePendingEditsAreSynced() throws Exception {
        HashMap<String, String> basic = new HashMap<>();
        basic.put("user", "FAZENDA\\campo");
        basic.put("password", "senha-campo");
        server.writeJson("edit/auth.json", basic);
        GISagriMobileActivity hub = signIn("STANDARD");
        drawer(hub, R.id.nav_edit);
        syncButton(hub);
        waitForTheList(hub, 1);
        // A pending edit in the first group's file, left unsynced for now.
        new Geodatabase(local("Talhoes")).getGeodatabaseTables().get(0)
                .updateFeature(1, new Graphic(null, null, Collections.singletonMap("NOME", "T-01 reformado")));

        // A group that a later base sync stored: while it has no file, the button only downloads.
        addGroup(4, "Talhoes Norte");
        syncButton(hub);
        waitForTheList(hub, 2);
        assertEquals(Arrays.asList("T-01"), rows(local("Talhoes Norte"), "SELECT NOME FROM Talhoes"));
        // The pending edit is still logged after the download-only press.
        assertEquals(Arrays.asList("1|update"), rows(local("Talhoes"), "SELECT feature_id, op FROM GDB_Edits"));
        // No sync request has been made.
        assertFalse(server.received.toString().contains("/sync"));

        syncButton(hub);
        // The second press sends the edit to the master and then syncs it down into the other
        // group, which reads the same layer.
        AppDriver.waitFor(() -> rows(local("Talhoes Norte"), "SELECT NOME FROM Talhoes").contains("T-01 reformado"));
        assertEquals(Arrays.asList("Longe", "T-01 reformado"), rows(master.getPath(), "SELECT NOME FROM Talhoes ORDER BY NOME"));
        assertEquals(Collections.emptyList(), rows(local("Talhoes"), "SELECT * FROM GDB_Edits"));
    }

    @Test
    public void atTheBasicLevelTheHubHasNoEditableItem() throws Exception {
        GISagriMobileActivity hub = signIn("BASIC");
        // At BASIC level the editable item is hidden while My maps stays visible.
        assertFalse(((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_edit).isVisible());
        assertTrue(((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_map).isVisible());
    }
}
