/*
 * Robolectric tests that drive the app end to end against a local server. Each test signs in and
 * writes the map's geodatabase, the cube metadata rows and the cube's SQLite rows into the work
 * folder, and, when downloaded is true, an insights database. It then reopens the maps list and
 * opens the map screen. Taps are placed at map points converted to screen coordinates, and the
 * screens they start are read through AppDriver. openMap must run first, because its MapView does
 * the point conversion. cubeOf, tap, click and selectTab each idle the main looper, so
 * AppDriver.next can see an activity they started. Both plots are 1000 m squares side by side, and
 * the cube rows and insight marks are tied to them through plotPoint.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Cubo;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import standin.StandInServer;

/**
 * Job 29: the cube tool, the panorama widget and the cube and insight drill-down screens, on a map
 * whose cubes and insights are on the device as a download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class CubesAndInsightsTest {

    /**
     * Map code, used both as the map folder name and as the map side of the GIS_REL_CUBO_MAPA
     * link.
     */
    private static final String MAPA = "101";
    /**
     * Cube code shared by the GIS_CUBO row, its info and columns, the map relation and the
     * CD_ORIGEM of the Produção insight, which is how that insight opens this cube.
     */
    private static final int CUBO = 5;
    /** Two plots side by side, in Web Mercator: 101 on the left, 102 on the right. */
    private static final double X0 = -5000000, Y0 = -2600000, SIDE = 1000;

    /**
     * Started afresh in setUp and stopped in tearDown, so no test sees another's server state.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cubeToolShowsTheCubeRowsOfThePickedPlot() throws Exception {
        // Plots visible, and the cube file plus insights written.
        MapActivity map = openMap(true, true);
        // Plot 102 has a single cube row (2024, Soja, 60.0), hence the singular count.
        String screen = AppDriver.screen(cubeOf(map, 102));
        assertTrue(screen, screen.contains("Produção por talhão"));
        assertTrue(screen, screen.contains("COD_TALHAO 102"));
        assertTrue(screen, screen.contains("1 registro"));

        // The cube tool stays active on the map, so tapping plot 101 starts a second cube screen;
        // 101 has three rows.
        tap(map, plotPoint(101));
        screen = AppDriver.screen(AppDriver.open(AppDriver.next()));
        assertTrue(screen, screen.contains("COD_TALHAO 101"));
        assertTrue(screen, screen.contains("3 registros"));
    }

    @Test
    public void panoramaShowsTheEventSheetAndOpensTheCubeOfItsMarks() throws Exception {
        MapActivity map = openMap(true, true);
        // Antigo has EST_REG 'I', and its absence shows that inactive insights get no tab.
        assertFalse(AppDriver.screen(map).contains("Antigo"));
        selectTab(map, "Pragas");
        // Pragas is an EVENTO insight whose mark lies on plot 101, so the tap fills a sheet on the
        // map instead of starting an activity.
        tap(map, plotPoint(101));
        assertNull(AppDriver.next());
        String sheet = AppDriver.screen(map);
        assertTrue(sheet, sheet.contains("Ferrugem na bordadura"));
        assertTrue(sheet, sheet.contains("PRG-900"));

        // Produção is a CUBO insight with CD_ORIGEM 5 and a mark on plot 102, so tapping it opens
        // the cube screen filtered to that plot.
        selectTab(map, "Produção");
        tap(map, plotPoint(102));
        Activity cubo = AppDriver.open(AppDriver.next());
        String screen = AppDriver.screen(cubo);
        assertTrue(screen, screen.contains("Produção por talhão"));
        assertTrue(screen, screen.contains("COD_TALHAO 102"));
        assertTrue(screen, screen.contains("1 registro"));
    }

    @Test
    public void filterKeepsTheRowsOfTheChosenValues() throws Exception {
        Activity cubo = cubeOf(openMap(true, true), 101);
        cubo.findViewById(R.id.insight_cubo_filter).performClick();
        Intent started = AppDriver.next();
        Activity filter = AppDriver.open(started);
        // Choosing 2024 keeps plot 101's rows (2024, Soja, 80.0) and (2024, Milho, 99.5), two of
        // its three.
        click(filter, "2024");
        filter.findViewById(R.id.cubo_filter_apply).performClick();
        // Hands the filter screen's result back to the cube screen, as finishing it would, before
        // the count is read.
        AppDriver.returnResult(cubo, started, filter);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.screen(cubo).contains("2 registros"));

        // Taps the first visible view reading 2024; the count returning to 3 shows that this
        // removes the filter.
        click(cubo, "2024");
        assertTrue(AppDriver.screen(cubo).contains("3 registros"));
    }

    @Test
    public void filterMatchingNoRowShowsTheEmptyResult() throws Exception {
        Activity cubo = cubeOf(openMap(true, true), 101);
        cubo.findViewById(R.id.insight_cubo_filter).performClick();
        Intent started = AppDriver.next();
        Activity filter = AppDriver.open(started);
        // 2023 is picked on the first tab, then Soja on the second; plot 101's only 2023 row is
        // Milho, so the combined filter matches nothing.
        click(filter, "2023");
        ((TabLayout) filter.findViewById(R.id.filter_tab)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        click(filter, "Soja");
        filter.findViewById(R.id.cubo_filter_apply).performClick();
        AppDriver.returnResult(cubo, started, filter);
        shadowOf(Looper.getMainLooper()).idle();
        String screen = AppDriver.screen(cubo);
        assertTrue(screen, screen.contains("Nenhum resultado encontrado."));
        // Checks that no count line of any form remains when the result is empty.
        assertFalse(screen, screen.contains("registro"));
    }

    @Test
    public void statisticsGiveMinMaxSumAndAverageOfTheVolume() throws Exception {
        Activity cubo = cubeOf(openMap(true, true), 101);
        cubo.findViewById(R.id.insight_cubo_statistics).performClick();
        Activity statistics = AppDriver.open(AppDriver.next());
        Spinner columns = statistics.findViewById(R.id.statistics_spinner_fields);
        // Only the NUMBER columns are offered; Safra and Produto, typed VARCHAR2, are left out.
        assertEquals("[Talhão, Volume (t)]", Arrays.toString(new Object[]{columns.getItemAtPosition(0), columns.getItemAtPosition(1)}));
        columns.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView value = statistics.findViewById(R.id.statistics_text_value);
        // Plot 101's volumes are 120.5, 80.0 and 99.5, and the minimum, 80.0, is shown first. The
        // max is 120.5, the sum 300.0 and the average 300.0 / 3 = 100.0.
        assertEquals("80.0", value.getText().toString());
        click(statistics, "Máximo");
        assertEquals("120.5", value.getText().toString());
        click(statistics, "Soma");
        assertEquals("300.0", value.getText().toString());
        click(statistics, "Média");
        assertEquals("100.0", value.getText().toString());
    }

    @Test
    public void itemDetailListsEachColumnOfTheTappedRow() throws Exception {
        Activity cubo = cubeOf(openMap(true, true), 101);
        // Taps the first visible view reading 101, which leads to the detail screen of the first
        // row.
        click(cubo, "101");
        Activity item = AppDriver.open(AppDriver.next());
        String screen = AppDriver.screen(item);
        assertTrue(screen, screen.contains("COD_TALHAO 101"));
        // The labels are the aliases written to GIS_COLUNAS_CUBO, and the values come from row
        // (101, 2023, Milho, 120.5).
        assertTrue(screen, screen.contains("Safra\n  2023\n  Produto\n  Milho\n  Volume (t)\n  120.5"));
    }

    @Test
    public void insightEventScreenShowsTheEventOfTheItem() throws Exception {
        MapActivity map = openMap(true, true);
        // Opens the event screen directly with item 100 and insight 10, both written by
        // writeInsights, in Web Mercator.
        Intent intent = new Intent(map, InsightEventoDetailActivity.class);
        intent.putExtra("cdInsightItem", "100");
        intent.putExtra("cdInsight", "10");
        intent.putExtra("sr", SpatialReference.create(3857));
        Activity evento = AppDriver.open(intent);
        String screen = AppDriver.screen(evento);
        // The toolbar title is the insight's DCR_INSIGHT.
        assertEquals("Pragas", ((CollapsingToolbarLayout) evento.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertTrue(screen, screen.contains("Ferrugem na bordadura"));
        // 900 is the CD_EVENTO that item 100 carries in CD_ITEM.
        assertTrue(screen, screen.contains("900"));
    }

    @Test
    public void cubeToolTellsWhenThePlotsLayerIsHidden() throws Exception {
        // The TALHAO layer is written with default_visibility 0.
        MapActivity map = openMap(false, true);
        map.navigationView.getMenu().performIdentifierAction(R.id.nav_cubo, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(map, plotPoint(101));
        // No cube screen starts; the map shows a message instead.
        assertNull(AppDriver.next());
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains("A camada com o campo COD_TALHAO não está visível."));
    }

    @Test
    public void withoutTheCubeFileAndInsightsThereIsNothingToShow() throws Exception {
        // Neither the cube SQLite file nor insights.db is written, though the cube metadata rows
        // still are.
        MapActivity map = openMap(true, false);
        // Without insights.db the insights item is disabled and the insight tab container is
        // hidden.
        assertFalse(map.navigationView.getMenu().findItem(R.id.nav_insights).isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.tab_cardbox_map_search).getVisibility());

        // The cube screen still opens from its metadata rows, but has no data rows to list.
        Activity cubo = cubeOf(map, 101);
        String screen = AppDriver.screen(cubo);
        assertTrue(screen, screen.contains("Nenhum resultado encontrado."));
        assertFalse(screen, screen.contains("registro"));
        cubo.findViewById(R.id.insight_cubo_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The filter action shows a message in place of starting the filter screen.
        assertTrue(AppDriver.screen(cubo).contains("Não há filtros disponíveis."));
    }

    // ------------------------------------------------------------------------------- fixtures

    /** Signs in, writes the map with its cube (and insights), opens My maps and taps the map. */
    private MapActivity openMap(boolean plotsVisible, boolean downloaded) throws Exception {
        // Prepares a licensed install that talks to this test's server.
        AppDriver.licensedInstall(server, false);
        Activity hub = AppDriver.signIn("joao", "segredo");
        // The map and cube data are written only after sign-in.
        writeMapWithCube(plotsVisible, downloaded);
        if (downloaded) {
            writeInsights();
        }
        // My maps again, so that the list is read after the download
        FragmentManager fragments = ((AppCompatActivity) hub).getSupportFragmentManager();
        // The current fragment is kept so the wait below can tell that a new My maps fragment has
        // replaced it, not just the old list still showing.
        Fragment before = fragments.findFragmentById(R.id.flContent);
        ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        AppDriver.waitFor(() -> fragments.findFragmentById(R.id.flContent) != before
                && AppDriver.screen(hub).contains("Fazenda Boa Vista"));
        click(hub, "Fazenda Boa Vista");
        // The intent started by tapping the map in the list, opened as the map screen.
        Intent started = AppDriver.next();
        return AppDriver.open(started);
    }

    /** Taps the shown text (the nearest view around it that takes taps). */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the matched text to the nearest ancestor that has a click listener, such as
        // a list row wrapping a label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs work posted by the click, so a started activity is ready for AppDriver.next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so hidden text never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly, not as a substring. The search is depth first in child
        // order, and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Marks the plot as the work point (a long press), then opens the cube tool from the map's
     * menu: the tool queries the work point with the cube it picks; returns the cube screen.
     */
    private Activity cubeOf(MapActivity map, int plot) {
        // The tap marks the plot before the tool starts, and the tool then queries the cube at
        // that spot.
        tap(map, plotPoint(plot));
        map.navigationView.getMenu().performIdentifierAction(R.id.nav_cubo, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = AppDriver.next();
        // Fails with the plot number when the tool starts no screen.
        assertNotNull("no cube screen for " + plot, started);
        return AppDriver.open(started);
    }

    private static void selectTab(MapActivity map, String name) {
        TabLayout tabs = map.findViewById(R.id.tab_insights);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab whose text matches is selected; when none matches, nothing happens and
            // nothing fails.
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point of the plot near their shared side (the middle of the map, which the screen shows). */
    private static Point plotPoint(int plot) {
        // Both points sit 150 m either side of the shared edge x = -4999000, at mid height. Plot
        // 101 gives (-4999150, -2599500) and plot 102 gives (-4998850, -2599500).
        return new Point(X0 + SIDE + (plot == 101 ? -150 : 150), Y0 + SIDE / 2);
    }

    private static void tap(MapActivity map, Point point) {
        press(map, point, 50);
    }

    private static void press(MapActivity map, Point point, long millis) {
        MapView mapView = map.findViewById(R.id.map_view);
        // The screen position depends on the map's current extent, so it is computed at each
        // press.
        Point s = mapView.toScreenPoint(point);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same screen spot, the up millis later; tap uses 50 ms.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The map as the older download path leaves it (GIS_MAPA_RUNTIME row of the user, its unzipped
     * folder with the .geodatabase) and its cube: GIS_CUBO, GIS_CUBO_INFO, GIS_COLUNAS_CUBO,
     * GIS_REL_CUBO_MAPA and the cube's own SQLite file unzipped in the work folder.
     */
    private void writeMapWithCube(boolean plotsVisible, boolean cubeFile) throws Exception {
        // The work folder path as FileManager reports it. The map folder is named by MAPA.
        File work = new File(FileManager.getCurrentWorkFolderOnlyToRead());
        File mapFolder = new File(work, MAPA + "/");
        mapFolder.mkdirs();
        writeGeodatabase(new File(mapFolder, "fazenda.geodatabase"), plotsVisible);

        // Registers the downloaded map with an extent from (X0, Y0) to (X0 + 2000, Y0 + 1000),
        // which covers both plots.
        AppDriver.downloadedMap(MAPA, mapFolder, X0, Y0, X0 + 2 * SIDE, Y0 + SIDE);

        // Cube 5 reads the view VW_PRODUCAO. Its key field COD_TALHAO is set in the info row
        // below.
        assertTrue(Database.TABLE_GIS_CUBO.insertGisCubo(new Cubo(CUBO, 50, "Produção por talhão", "VW_PRODUCAO")));
        assertTrue(Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(CUBO, "", "COD_TALHAO", 1));
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(CUBO, 1, "COD_TALHAO", "Talhão", "NUMBER", "D");
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(CUBO, 2, "SAFRA", "Safra", "VARCHAR2", "F");
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(CUBO, 3, "PRODUTO", "Produto", "VARCHAR2", "F");
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(CUBO, 4, "VOLUME", "Volume (t)", "NUMBER(10,2)", "V");
        // Links the cube to map 101, so the cube tool offers it on this map.
        assertTrue(Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(MAPA, CUBO));

        if (cubeFile) {
            // UrlDownCubos/<CUBO>.zip unzipped in the work folder: 0_VW_PRODUCAO/0_VW_PRODUCAO.db
            File folder = new File(work, "0_VW_PRODUCAO");
            folder.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "0_VW_PRODUCAO.db"), null);
            db.execSQL("create table VW_PRODUCAO (COD_TALHAO integer, SAFRA text, PRODUTO text, VOLUME real)");
            // Plot 101 has three rows, with volumes summing to 300.0; plot 102 has one row.
            Object[][] rows = {
                    {101, "2023", "Milho", 120.5}, {101, "2024", "Soja", 80.0}, {101, "2024", "Milho", 99.5},
                    {102, "2024", "Soja", 60.0}};
            for (Object[] row : rows) {
                // Each row is bound as parameters, keeping the integer, text and real column
                // types.
                db.execSQL("insert into VW_PRODUCAO values (?, ?, ?, ?)", row);
            }
            db.close();
        }
    }

    /**
     * insights.db as BaseSync leaves it (unzipped in the work folder, its path in the environment
     * preference PathInsights): an EVENTO insight with a mark on plot 101 for event 900, and a
     * CUBO insight of cube 5 with a mark on plot 102.
     */
    private static void writeInsights() {
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "insights");
        folder.mkdirs();
        File file = new File(folder, "insights.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table GIS_TIPO_INSIGHT (CD_TIPO_INSIGHT integer, DCR_TIPO_INSIGHT text, ABREV_TIPO_INSIGHT text)");
        db.execSQL("insert into GIS_TIPO_INSIGHT values (1, 'Ocorrências', 'EVENTO'), (2, 'Cubos', 'CUBO')");
        db.execSQL("create table GIS_INSIGHT (CD_INSIGHT integer, DCR_INSIGHT text, CD_TIPO_INSIGHT integer,"
                + " CD_ORIGEM integer, DCR_ICONE text, EST_REG text)");
        // Produção gets CD_ORIGEM 5 through the bound parameter. Antigo is written with EST_REG
        // 'I'.
        db.execSQL("insert into GIS_INSIGHT values (10, 'Pragas', 1, 0, null, 'A'), (20, 'Produção', 2, ?, null, 'A'),"
                + " (30, 'Antigo', 1, 0, null, 'I')", new Object[]{CUBO});
        db.execSQL("create table GIS_INSIGHT_ITEM (CD_INSIGHT_ITEM integer, CEN_X real, CEN_Y real, CD_ITEM integer)");
        // Marks are stored in longitude and latitude (WKID 4326), projected from the Web Mercator
        // plot points.
        Point p101 = lonLat(plotPoint(101));
        Point p102 = lonLat(plotPoint(102));
        // Item 100 carries event 900 for the EVENTO insight, and item 200 carries plot 102 for the
        // CUBO insight.
        db.execSQL("insert into GIS_INSIGHT_ITEM values (100, ?, ?, 900), (200, ?, ?, 102)",
                new Object[]{p101.getX(), p101.getY(), p102.getX(), p102.getY()});
        // GIS_INSIGHT_OCORRENCIA ties item 100 to insight 10. The CUBO insight's items sit in a
        // table suffixed with its code, 20.
        db.execSQL("create table GIS_INSIGHT_OCORRENCIA (CD_INSIGHT_ITEM integer, CD_INSIGHT integer)");
        db.execSQL("insert into GIS_INSIGHT_OCORRENCIA values (100, 10)");
        db.execSQL("create table GIS_INSIGHT_OCORRENCIA_20 (CD_INSIGHT_ITEM integer)");
        db.execSQL("insert into GIS_INSIGHT_OCORRENCIA_20 values (200)");
        db.execSQL("create table CFG_EVENTO (CD_EVENTO integer, CD_DESENHO integer, DCR_EVENTO text, CD_REGIAO integer,"
                + " CD_PROJETO integer, CD_TIPO_EVENTO integer, CD_USUARIO integer, DCR_USUARIO text, DATA_INI_EVENTO text,"
                + " VLR_AREA_ESTIMADA real)");
        db.execSQL("insert into CFG_EVENTO values (900, 1, 'Ferrugem na bordadura', 0, 0, 0, 7, 'João Campos', '2024-03-01', 2.5)");
        db.execSQL("create table GIS_DESENHO (CD_DESENHO integer, ABREV_DESENHO text, TIP_GEOMETRIA text, DCR_PROJECAO integer)");
        // Drawing 1 is a single point in WKID 4326. Its one coordinate below is the plot 101 mark.
        db.execSQL("insert into GIS_DESENHO values (1, 'PRG-900', 'PTO', 4326)");
        db.execSQL("create table GIS_COORDENADAS (CD_DESENHO integer, VLR_X real, VLR_Y real, NUM_COORDENADA integer)");
        db.execSQL("insert into GIS_COORDENADAS values (1, ?, ?, 1)", new Object[]{p101.getX(), p101.getY()});
        db.close();
        // The app finds insights.db through this environment preference.
        PreferenceManager.getInstance().setEnvironmentPreference("PathInsights", file.getAbsolutePath());
    }

    private static Point lonLat(Point webMercator) {
        // Projects from Web Mercator (3857) to WGS84 longitude and latitude (4326).
        return (Point) GeometryEngine.project(webMercator, SpatialReference.create(3857), SpatialReference.create(4326));
    }

    /** A .geodatabase in the stand-in's layout with the polygon layer TALHAO (COD_TALHAO, a double). */
    private static void writeGeodatabase(File file, boolean visible) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT,"
                + " geometry_type TEXT, wkid INTEGER, display_field TEXT, type_id_field TEXT,"
                + " has_attachments INTEGER DEFAULT 0, default_visibility INTEGER DEFAULT 1, types TEXT,"
                + " templates TEXT, drawing_info TEXT)");
        db.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL,"
                + " alias TEXT, type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1,"
                + " nullable INTEGER DEFAULT 1, domain TEXT)");
        ContentValues layer = new ContentValues();
        layer.put("id", 0);
        layer.put("name", "TALHAO");
        layer.put("description", "");
        layer.put("geometry_type", "esriGeometryPolygon");
        layer.put("wkid", 3857);
        layer.put("display_field", "COD_TALHAO");
        // The only switch between visible and hidden plots in these tests.
        layer.put("default_visibility", visible ? 1 : 0);
        db.insert("GDB_Layers", null, layer);
        // COD_TALHAO is typed double, so the plot codes are stored as 101.0 and 102.0.
        String[][] fields = {{"OBJECTID", "esriFieldTypeOID"}, {"COD_TALHAO", "esriFieldTypeDouble"}};
        for (int i = 0; i < fields.length; i++) {
            ContentValues field = new ContentValues();
            field.put("layer_id", 0);
            field.put("position", i);
            field.put("name", fields[i][0]);
            field.put("alias", fields[i][0]);
            field.put("type", fields[i][1]);
            db.insert("GDB_Fields", null, field);
        }
        db.execSQL("CREATE TABLE TALHAO (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, COD_TALHAO REAL, SHAPE TEXT)");
        for (int plot = 101; plot <= 102; plot++) {
            // Plot 101 spans x from X0 to X0 + 1000 and plot 102 from X0 + 1000 to X0 + 2000; both
            // run from Y0 to Y0 + 1000.
            double x = X0 + (plot - 101) * SIDE;
            String rings = "{\"rings\":[[[" + x + "," + Y0 + "],[" + x + "," + (Y0 + SIDE) + "],[" + (x + SIDE) + ","
                    + (Y0 + SIDE) + "],[" + (x + SIDE) + "," + Y0 + "],[" + x + "," + Y0 + "]]]}";
            // Each ring is closed, repeating its first corner as the last.
            db.execSQL("INSERT INTO TALHAO (COD_TALHAO, SHAPE) VALUES (?, ?)", new Object[]{(double) plot, rings});
        }
        db.close();
    }
}



