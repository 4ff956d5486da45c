/*
 * Drives the app's workflow screens end to end under Robolectric. Editions are written straight
 * into the app's database, sent from the workflow list to a local server object that holds
 * InflorHub's JSON files and records requests, and drawn and filled in on the map with the
 * workflow tool. The screen tests first call signIn, which writes workflow.db (process definitions
 * and forms) and the preferences the tool and the sync read; the map tests then call recordMaps
 * before openMap, because the map list and the workflow map come from the rows and geodatabase
 * files it writes. Helpers find views by their text, climb to a clickable ancestor, turn map
 * coordinates into touch events and press dialog buttons. Assertions then read the stored editions
 * back through Database and the server's files.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Polygon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.menus.MenuWorkflowEdicao;
import com.telrenor.gisagri.fragments.tools.WorkflowTool;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowProcesso;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessoMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Jobs 17 and 30: the workflow editions listed, sent through InflorHub and tracked; a workflow
 * edited on the map with its tools and its dynamic form.
 */
@RunWith(RobolectricTestRunner.class)
// A phone's screen: the workflow tool pads its zooms by 230 pixels.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkflowsSendAndMapEditingTest {

    /**
     * Process definition ids, used both as rows of workflow.db and as ids in the server's process
     * list. COLHEITA is only in workflow.db, since setUp lists just PLANTIO and VISTORIA.
     */
    private static final String PLANTIO = "plantio:1:11";
    private static final String VISTORIA = "vistoria:2:22";
    private static final String COLHEITA = "colheita:3:33";

    /**
     * A new one per test: obtained in setUp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.serverWithJoao();
        // PLANTIO is active with two tasks, so once the first is done the second ("Aprovação") is
        // the one shown. VISTORIA is suspended with one task. A test may overwrite this file
        // before it signs in.
        server.writeJson("workflow-processes.json", Arrays.asList(
                process(PLANTIO, false, "Análise técnica", "Aprovação"),
                process(VISTORIA, true, "Vistoria")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void closedEditionsAreSentThroughInflorHubAndTheirTasksTracked() throws Exception {
        GISagriMobileActivity hub = signIn();
        // Opened, so not yet an edition to send. Its crop answer SOJA is what the sent scope must
        // carry.
        long cd = recordEdition("Talhão 12", PLANTIO, WorkflowEdicao.WORKFLOW_STATUS_OPENED, "SOJA");
        openWorkflows(hub);
        String list = AppDriver.screen(hub);
        // "1 item" because recordEdition stores exactly one item per edition.
        assertTrue(list, list.contains("Talhão 12") && list.contains("Plantio") && list.contains("Aberto") && list.contains("1 item"));
        // Its box closes the edition, which makes it one to send.
        rows(hub).getChildAt(0).findViewById(R.id.workflow_edicao_switch).performClick();
        assertTrue(AppDriver.screen(hub).contains("Fechado"));

        send(hub);
        AppDriver.waitFor(() -> AppDriver.screen(hub).contains("Sincronizado"));
        // The server keeps each process instance it creates in workflow-instances.json. The first
        // one here is this edition's.
        JsonObject instance = instances().get(0).getAsJsonObject();
        assertEquals(PLANTIO, instance.get("processDefinitionId").getAsString());
        // userCode is the edition's user 7 set by recordEdition. companyCode is the
        // INFLOR_HUB_CD_EMPRESA preference "3" set in signIn.
        assertEquals("7", instance.get("userCode").getAsString());
        assertEquals("3", instance.get("companyCode").getAsString());
        assertTrue(instance.toString(), instance.get("escope").toString().contains("\"value\":\"SOJA\""));
        // The recorded ring has four points (three corners plus the closing point), and it reaches
        // the server with all four.
        assertEquals(4, instance.getAsJsonArray("geometries").get(0).getAsJsonObject().getAsJsonArray("rings").get(0).getAsJsonArray().size());
        String items = expandItems(hub);
        assertTrue(items, items.contains("plantio/1") && items.contains("Análise técnica"));
        // The instance id the server assigned is written back onto the stored item.
        assertEquals("PI-1", item(cd).getWorkflowId());

        // The back office does the first task; the FAB, with nothing closed, refreshes the tasks.
        instance.getAsJsonArray("tasks").get(0).getAsJsonObject().addProperty("done", true);
        // Rewriting the file with the changed instance is what lets the refresh below see the
        // first task as done.
        JsonArray stored = new JsonArray();
        stored.add(instance);
        server.writeJson("workflow-instances.json", stored);
        // Help, opened from the drawer and left, keeps the list the FAB refreshes.
        ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gisagri_help, 0);
        // The next started activity must be Help. The test then goes on with the hub, whose list
        // fragment is still in place.
        assertEquals(HelpActivity.class.getName(), AppDriver.next().getComponent().getClassName());
        refresh(hub);
        // The request body the server recorded shows that the refresh asked for the instance by
        // its stored id.
        assertTrue(server.received.stream().anyMatch(r -> r.contains("<IdsProcessInstance>PI-1</IdsProcessInstance>")));
        items = expandItems(hub);
        assertTrue(items, items.contains("Aprovação"));
        // Sending and refreshing rewrote the item twice; its geometry keeps its one origin.
        assertEquals(1, item(cd).getGeometriaJsonList().get(0).getWorkflowGeometriaOrigemList().size());
    }

    @Test
    public void anEditionOpensItsFormsWithTheirAnswers() throws Exception {
        GISagriMobileActivity hub = signIn();
        long cd = recordEdition("Talhão 7", PLANTIO, WorkflowEdicao.WORKFLOW_STATUS_OPENED, "SOJA");
        openWorkflows(hub);
        rows(hub).getChildAt(0).performClick();

        Intent started = AppDriver.next();
        // The extra carries the cd that insertWorkflowEdicao returned. -1 would mean the extra is
        // missing.
        assertEquals(cd, started.getLongExtra("CD_WORKFLOW_EDICAO", -1));
        WorkflowDetailsActivity detail = AppDriver.open(started);
        AppDriver.next(100);
        String screen = AppDriver.screen(detail);
        // "1 de 1" is the item counter for the single item. Maria and Soja are the stored answers,
        // with Soja being the data-source description for the stored id SOJA.
        assertTrue(screen, screen.contains("1 de 1") && screen.contains("Maria") && screen.contains("Soja"));
        // The farm's question is read-only: shown with its answer, which cannot be changed.
        assertTrue(screen, screen.contains("Boa Vista"));
        // The spacing question is shown only for corn: its Rhino script reads the crop's answer.
        assertEquals(View.GONE, detail.getWindow().getDecorView().findViewWithTag("group_question_3").getVisibility());
    }

    @Test
    public void aRefusedItemKeepsItsEditionClosedAndASuspendedProcessDropsItsItem() throws Exception {
        // InflorHub no longer has the planting process; the inspection one is suspended.
        server.writeJson("workflow-processes.json", Arrays.asList(process(VISTORIA, true, "Vistoria")));
        GISagriMobileActivity hub = signIn();
        // Both editions are stored closed, so one send tries both.
        long refused = recordEdition("Talhão 12", PLANTIO, WorkflowEdicao.WORKFLOW_STATUS_CLOSED, "SOJA");
        long suspended = recordEdition("Vistoria 3", VISTORIA, WorkflowEdicao.WORKFLOW_STATUS_CLOSED, "SOJA");
        openWorkflows(hub);
        send(hub);
        // Waiting ends when the suspended edition has left the list after being synchronized.
        AppDriver.waitFor(() -> !AppDriver.screen(hub).contains("Vistoria 3"));

        assertTrue(AppDriver.screen(hub), AppDriver.screen(hub).contains("Não foi possível alterar o status do item."));
        assertTrue(AppDriver.screen(hub).contains("Talhão 12") && AppDriver.screen(hub).contains("Fechado"));
        // Only the Vistoria edition produced an instance; the refused one created none.
        assertEquals(1, instances().size());
        assertEquals(VISTORIA, instances().get(0).getAsJsonObject().get("processDefinitionId").getAsString());
        // String.valueOf turns a null id into "null", which replace then removes, so both a null
        // and an empty workflow id pass.
        assertEquals("", String.valueOf(item(refused).getWorkflowId()).replace("null", ""));
        assertEquals(WorkflowEdicao.WORKFLOW_STATUS_CLOSED, Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(refused).getStatus());
        assertEquals(WorkflowEdicao.WORKFLOW_STATUS_SYNCRONIZED, Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(suspended).getStatus());
        // Once synchronized, the suspended edition keeps no items: the query with true returns an
        // empty list.
        assertTrue(Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(suspended, true).isEmpty());
    }

    @Test
    public void aUnitsWorkflowMapsAreThoseWhoseIdStartsWithItsCode() {
        WorkflowProcesso plantio = new WorkflowProcesso();
        plantio.setProcessKey("plantio");
        // "12_TALHOES" also begins with the character "1", so a single result for unit 1 shows the
        // match needs more than a bare character prefix.
        for (String id : new String[]{"1_TALHOES", "12_TALHOES"}) {
            WorkflowMapa mapa = new WorkflowMapa(id, "", "TALHOES", "TALHAO");
            mapa.setDataDownload(new Date());
            Database.TABLE_WORKFLOW_MAPA.insertWorkflowMapa(mapa);
            // Ties each map to the planting process, so both are candidates for the key "plantio".
            Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa(id, Arrays.asList(plantio));
        }
        List<WorkflowProcessoMapa> unit1 = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey("plantio", 1);
        assertEquals(1, unit1.size());
        assertEquals("1_TALHOES", unit1.get(0).getIdWorkflowMapa());
    }

    @Test
    public void aNewEditionIsDrawnOnTheWorkflowMapFilledInAndSaved() throws Exception {
        GISagriMobileActivity hub = signIn();
        // Written after sign-in and before the map list is opened, which reads these rows.
        recordMaps();
        MapActivity map = openMap(hub);
        // No open edition: the collect picker lists the processes.
        startWorkflow(map, "Plantio");
        // Three vertices inside the stand of the workflow map, then confirm.
        tap(map, -5330800, -1779800);
        tap(map, -5330800, -1779200);
        tap(map, -5330200, -1779200);
        map.findViewById(R.id.fragment_workflow_tool_ib_confirm).performClick();
        AppDriver.next(100);
        // The polygon lies in stand T-12: its attributes are copied.
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains("1 geometrias encontradas"));
        // The positive button copies the found stand's attributes into the item.
        answer(DialogInterface.BUTTON_POSITIVE);
        useTool(map, "Editar atributos");
        View form = map.findViewById(R.id.ly_dynamic_form_header).getRootView();

        // Saved with the required question empty: the code's message, and the question to fill.
        map.findViewById(R.id.dynamic_form_save).performClick();
        AppDriver.next(100);
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains("Há campos com erros. Deseja continuar mesmo assim?"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Form tags follow the formData ids: field_1 is responsavel, the only question whose
        // required property is true.
        EditText responsavel = form.findViewWithTag("field_1");
        assertEquals("Campo obrigatório", String.valueOf(responsavel.getError()));

        responsavel.setText("Maria");
        ((Spinner) form.findViewWithTag("field_2")).setSelection(2);
        AppDriver.next(100);
        // Corn shows the spacing question (its Rhino script).
        assertEquals(View.VISIBLE, form.findViewWithTag("group_question_3").getVisibility());
        ((EditText) form.findViewWithTag("field_3")).setText("0.5");
        // A time question with no limit: the time picked is written.
        form.findViewWithTag("field_7").performClick();
        // The time picker is the dialog the field's click has just opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:05", ((EditText) form.findViewWithTag("field_7")).getText().toString());
        map.findViewById(R.id.dynamic_form_save).performClick();
        AppDriver.next(100);
        // The form's title disappearing means the save closed it once no field was in error.
        assertFalse(AppDriver.screen(map).contains("Formulário - Plantio"));

        finish(map, "Talhão 12 - plantio");
        // Finishing removes the workflow tool from the MAP_TOOL slot.
        assertFalse(map.getSupportFragmentManager().findFragmentByTag("MAP_TOOL") instanceof WorkflowTool);

        // User 7 is the signed-in user under which the tool stored the edition. This new edition
        // is the only one left open.
        WorkflowEdicao edicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(7, WorkflowEdicao.WORKFLOW_STATUS_OPENED, false).get(0);
        assertEquals("Talhão 12 - plantio", edicao.getDcrWorkflowEdicao());
        assertEquals(PLANTIO, edicao.getProcessId());
        WorkflowItemEdicao item = item(edicao.getCdWorkflowEdicao());
        Polygon drawn = (Polygon) item.getGeometriaJsonList().get(0).getGeometries(WorkflowGeometryType.POLYGON).get(0);
        // The three vertices tapped (the ring is stored closed).
        assertEquals(180000, drawn.calculateArea2D(), 15000);
        Map<String, String> answers = answers(item);
        assertEquals("Maria", answers.get("responsavel"));
        assertEquals("MILHO", answers.get("cultura"));
        assertEquals("0.5", answers.get("espacamento"));
        assertEquals("09:05", answers.get("hora"));
        // T-12 comes from the stand's attributes copied at confirmation, through question 4
        // (use_geometry_value).
        assertEquals("T-12", answers.get("TALHAO"));
    }

    @Test
    public void anOpenEditionIsDrawnByTheFilterAndContinuedWithANewItem() throws Exception {
        GISagriMobileActivity hub = signIn();
        recordMaps();
        long cd = recordEdition("Talhão 12", PLANTIO, WorkflowEdicao.WORKFLOW_STATUS_OPENED, "SOJA");
        MapActivity map = openMap(hub);

        // The workflow filter: the edition checked under its process is drawn on the map.
        map.navigationView.getMenu().performIdentifierAction(R.id.nav_events, 0);
        AppDriver.next(100);
        View filter = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((ExpandableListView) filter.findViewById(R.id.expandable_list_workflow)).expandGroup(0);
        AppDriver.next(100);
        // The checkbox is looked up from the root of the view that shows the edition's name.
        withText(filter, "Talhão 12").getRootView().findViewById(R.id.checkbox_workflow_item).performClick();
        filter.findViewById(R.id.button_workflow_filter_confirmar).performClick();
        AppDriver.next(100);
        // The count is of graphics tagged with this edition's cd; there is one for its one
        // recorded polygon.
        assertEquals(1, graphicsOf(map, cd));

        // The recent picker continues it; a new item is drawn outside the stand and saved with it.
        startWorkflow(map, "Talhão 12");
        useTool(map, "Novo item");
        // Worked example: x runs from -5329900 to -5329600, east of the stand's edge at -5330000,
        // so no stand is found. The legs are 300 and 300, so the area is 300 * 300 / 2 = 45000.
        tap(map, -5329900, -1779800);
        tap(map, -5329900, -1779500);
        tap(map, -5329600, -1779500);
        map.findViewById(R.id.fragment_workflow_tool_ib_confirm).performClick();
        AppDriver.next(100);
        // "2 de 2" means the new item is the second of the edition's two.
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).contains("2 de 2"));
        useTool(map, "Editar atributos");
        ((EditText) map.findViewById(R.id.ly_dynamic_form_header).getRootView().findViewWithTag("field_1")).setText("José");
        map.findViewById(R.id.dynamic_form_save).performClick();
        AppDriver.next(100);
        useTool(map, "Salvar");
        AppDriver.waitFor(() -> AppDriver.screen(map).contains("Workflow salvo com sucesso."));
        answer(DialogInterface.BUTTON_POSITIVE);

        // The assertions below rely on the recorded item coming first and the new item second.
        List<WorkflowItemEdicao> items = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cd, false);
        assertEquals(2, items.size());
        assertEquals("Maria", answers(items.get(0)).get("responsavel"));
        // The first item keeps the answers recordEdition stored.
        assertEquals("SOJA", answers(items.get(0)).get("cultura"));
        assertEquals("José", answers(items.get(1)).get("responsavel"));
        Polygon drawn = (Polygon) items.get(1).getGeometriaJsonList().get(0).getGeometries(WorkflowGeometryType.POLYGON).get(0);
        assertEquals(45000, drawn.calculateArea2D(), 5000);
    }

    @Test
    public void anUpdateProcessSplitsTheStandTappedOnTheWorkflowMap() throws Exception {
        GISagriMobileActivity hub = signIn();
        recordMaps();
        MapActivity map = openMap(hub);
        // COLHEITA's geometry_operation is update, so the tool starts by picking an existing stand
        // instead of drawing a new one.
        startWorkflow(map, "Colheita");
        // The stand T-12 is picked on the map, then split by a line across it.
        tap(map, -5330500, -1779500);
        useTool(map, "Dividir");
        // Worked example: the vertical line at x = -5330500 runs from y -1780200 to -1778800, past
        // both of the stand's edges at -1780000 and -1779000. It cuts the 1000 by 1000 square
        // (area 1000000) into two 500 by 1000 halves of 500000 each.
        tap(map, -5330500, -1780200);
        tap(map, -5330500, -1778800);
        map.findViewById(R.id.fragment_workflow_tool_ib_confirm).performClick();
        // Waits until the split prompt is gone, that is, until the split has been applied.
        AppDriver.waitFor(() -> !AppDriver.screen(map).contains("Desenhe a linha de divisão."));
        finish(map, "Colheita T-12");

        WorkflowEdicao edicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(7, WorkflowEdicao.WORKFLOW_STATUS_OPENED, false).get(0);
        WorkflowGeometria geometria = item(edicao.getCdWorkflowEdicao()).getGeometriaJsonList().get(0);
        List<com.esri.core.geometry.Geometry> parts = geometria.getGeometries(WorkflowGeometryType.POLYGON);
        assertEquals(2, parts.size());
        assertEquals(500000, parts.get(0).calculateArea2D(), 1000);
        assertEquals(500000, parts.get(1).calculateArea2D(), 1000);
        // The split parts keep the picked stand as their origin.
        assertEquals("T-12", geometria.getWorkflowGeometriaOrigemList().get(0).getChaveGeometria());
    }

    /**
     * One entry of workflow-processes.json: its id, whether it is suspended, and its task names in
     * order.
     */
    private static Map<String, Object> process(String id, boolean suspended, String... tasks) {
        Map<String, Object> process = new HashMap<>();
        process.put("id", id);
        process.put("suspended", suspended);
        process.put("tasks", Arrays.asList(tasks));
        return process;
    }

    /** Behind the licence, with the workflow tool, InflorHub's settings and the workflow database the sync brings. */
    private GISagriMobileActivity signIn() {
        // Disconnected first, so the install and sign-in below open the database again instead of
        // using a connection left over from an earlier test.
        Database.disconnectDataBase();
        AppDriver.licensedInstall(server, false);
        PreferenceManager preferences = PreferenceManager.getInstance();
        // Turns on the workflow tool in the PRD environment. With it on, the drawer's event item
        // reads "Workflow", as openWorkflows checks.
        preferences.setEnvironmentPreference("PRD", "GISAGRI_WORKFLOW_TOOL", "S");
        // Points InflorHub's URL at the local server's path, so sending and refreshing reach it.
        preferences.setEnvironmentPreference("PRD", "URL_INFLOR_HUB", server.getUrl() + StandInServer.INFLOR_HUB_PATH);
        preferences.setEnvironmentPreference("PRD", "INFLOR_HUB_CD_EMPRESA", "3");
        // Written before sign-in, so the path stored by setWorkflowDbPath is already in place when
        // the app starts.
        writeWorkflowDatabase();
        return (GISagriMobileActivity) AppDriver.signIn("joao", "segredo");
    }

    /**
     * workflow.db as InflorHub's gerarBancoWorkflow generates it and WorkflowSync saves it: the
     * process definitions, their details (operation, geometry type) and their forms, each question
     * with its property: a required text, a select on a data source, a number shown by a Rhino
     * script, the stand copied from the workflow map, a read-only farm.
     */
    private static void writeWorkflowDatabase() {
        File file = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "workflow.db");
        // Deleted first because the CREATE TABLE statements below have no IF NOT EXISTS and would
        // fail on a file left by an earlier test.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE processDefinition (id TEXT, key TEXT, description TEXT, name TEXT, version INTEGER)");
        db.execSQL("CREATE TABLE processDefinitionDetail (id INTEGER, idProcessDefinition TEXT, propertyName TEXT, propertyValue TEXT)");
        db.execSQL("CREATE TABLE formData (id INTEGER, processDefinitionKey TEXT, field TEXT, type TEXT, label TEXT, propertyCount INTEGER)");
        db.execSQL("CREATE TABLE formDataDetail (id INTEGER, idFormData INTEGER, propertyName TEXT, propertyValue TEXT)");
        db.execSQL("CREATE TABLE formDataSource (idFormDataSelect TEXT, idFormData INTEGER, url TEXT)");
        db.execSQL("CREATE TABLE selCultura (id TEXT, description TEXT, parentId TEXT)");
        String[][] processes = {{PLANTIO, "plantio", "Plantio", "insert"}, {VISTORIA, "vistoria", "Vistoria", "insert"},
                {COLHEITA, "colheita", "Colheita", "update"}};
        for (int i = 0; i < processes.length; i++) {
            // Versions come out as 1, 2 and 3; both name and description take the process label.
            db.execSQL("INSERT INTO processDefinition VALUES (?, ?, ?, ?, ?)", new Object[]{processes[i][0], processes[i][1], processes[i][2], processes[i][2], i + 1});
            // Detail ids also run 1, 2, 3. Only COLHEITA's operation is update; the other two are
            // insert.
            db.execSQL("INSERT INTO processDefinitionDetail VALUES (?, ?, 'geometry_operation', ?)", new Object[]{i + 1, processes[i][0], processes[i][3]});
        }
        question(db, 1, PLANTIO, "responsavel", "string", "Responsável", "required", "true");
        question(db, 2, PLANTIO, "cultura", "enum", "Cultura", "required", "false");
        // Links the select source selCultura to formData 2, the cultura question.
        db.execSQL("INSERT INTO formDataSource VALUES ('selCultura', 2, '')");
        // Each option stores its id (the answer kept) and its description (the label shown).
        db.execSQL("INSERT INTO selCultura VALUES ('SOJA', 'Soja', NULL), ('MILHO', 'Milho', NULL)");
        // The visible property holds a Rhino script that reads the cultura answer and is true only
        // for MILHO.
        question(db, 3, PLANTIO, "espacamento", "number", "Espaçamento", "visible", "${ return execution.getVariable(\"cultura\") == \"MILHO\"; }");
        question(db, 4, PLANTIO, "TALHAO", "string", "Talhão", "use_geometry_value", "true");
        question(db, 5, VISTORIA, "observacao", "string", "Observação", "required", "false");
        question(db, 6, COLHEITA, "safra", "string", "Safra", "required", "false");
        // A date question whose display property is time, which makes field_7 open a time picker.
        question(db, 7, PLANTIO, "hora", "date", "Hora", "display", "time");
        question(db, 8, PLANTIO, "FAZENDA", "string", "Fazenda", "readonly", "true");
        db.close();
        PreferenceManager.setWorkflowDbPath(file.getPath());
    }

    private static void question(SQLiteDatabase db, int id, String process, String field, String type, String label, String property, String value) {
        // Every question gets exactly one property, so propertyCount is 1 and the formData row and
        // its detail share one id, which the field_N tags in the tests follow.
        db.execSQL("INSERT INTO formData VALUES (?, ?, ?, ?, ?, 1)", new Object[]{id, process, field, type, label});
        db.execSQL("INSERT INTO formDataDetail VALUES (?, ?, ?, ?)", new Object[]{id, id, property, value});
    }

    /**
     * A closed ring around a 1000 by 1000 square, area 1000000, which matches the origin value
     * recordEdition stores for T-12.
     */
    private static final String STAND = "{\"rings\":[[[-5331000,-1780000],[-5331000,-1779000],[-5330000,-1779000],"
            + "[-5330000,-1780000],[-5331000,-1780000]]]}";

    /**
     * A map as MenuDownloadMaps leaves it (GIS_MAPA_RUNTIME of the user, its unzipped
     * .geodatabase) and the stands' workflow map of the planting process as WorkflowSync leaves it
     * (GIS_WORKFLOW_MAPA, GIS_WORKFLOW_PROCESSO_MAPA, its unzipped .geodatabase).
     */
    private static void recordMaps() {
        File work = new File(FileManager.getCurrentWorkFolderOnlyToRead());
        File mapFolder = new File(work, "boa_vista");
        // The base map's layer LIMITE, with an empty description, unlike the workflow map's layer.
        geodatabase(new File(mapFolder, "boa_vista.geodatabase"), "LIMITE", "");
        com.telrenor.gisagri.models.Map map = new com.telrenor.gisagri.models.Map("11", "Fazenda Boa Vista", "Limites da fazenda",
                null, new Date(), -5329000, -1778000, -5332000, -1781000);
        map.setUnZipPath(mapFolder.getPath());
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
        // Ties map "11" to the user, so it is listed under My maps.
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario("11");
        File workflowFolder = new File(work, "talhoes_wkf");
        // The workflow map's layer is described with @workflow.load=true.
        geodatabase(new File(workflowFolder, "talhoes.geodatabase"), "TALHOES", "@workflow.load=true");
        // TALHAO is the key field whose value becomes a geometry origin, such as T-12.
        WorkflowMapa mapa = new WorkflowMapa("MAPA_TALHOES", workflowFolder.getPath(), "TALHOES", "TALHAO");
        mapa.setDataDownload(new Date());
        Database.TABLE_WORKFLOW_MAPA.insertWorkflowMapa(mapa);
        List<WorkflowProcesso> processos = new ArrayList<>();
        for (String key : new String[]{"plantio", "colheita"}) {
            WorkflowProcesso processo = new WorkflowProcesso();
            processo.setProcessKey(key);
            processos.add(processo);
        }
        // Plantio and colheita are tied to this map, vistoria is not.
        Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa("MAPA_TALHOES", processos);
    }

    /** A .geodatabase in the stand-in's layout: one polygon layer (Web Mercator) with the stand T-12. */
    private static void geodatabase(File file, String layer, String description) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE GDB_Layers (id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT, geometry_type TEXT,"
                + " wkid INTEGER, display_field TEXT, type_id_field TEXT, has_attachments INTEGER DEFAULT 0,"
                + " default_visibility INTEGER DEFAULT 1, types TEXT, templates TEXT, drawing_info TEXT)");
        db.execSQL("CREATE TABLE GDB_Fields (layer_id INTEGER NOT NULL, position INTEGER, name TEXT NOT NULL, alias TEXT,"
                + " type TEXT NOT NULL, length INTEGER DEFAULT 0, editable INTEGER DEFAULT 1, nullable INTEGER DEFAULT 1, domain TEXT)");
        // A single polygon layer with id 0, in wkid 3857 (Web Mercator), with TALHAO as its
        // display field.
        db.execSQL("INSERT INTO GDB_Layers (id, name, description, geometry_type, wkid, display_field) VALUES (0, ?, ?, 'esriGeometryPolygon', 3857, 'TALHAO')",
                new Object[]{layer, description});
        db.execSQL("INSERT INTO GDB_Fields VALUES (0, 0, 'OBJECTID', 'OBJECTID', 'esriFieldTypeOID', 0, 0, 0, NULL),"
                + " (0, 1, 'FAZENDA', 'Fazenda', 'esriFieldTypeString', 50, 1, 1, NULL), (0, 2, 'TALHAO', 'Talhão', 'esriFieldTypeString', 10, 1, 1, NULL)");
        // The feature table takes the layer's name, so LIMITE and TALHOES each get their own table
        // holding the same stand.
        db.execSQL("CREATE TABLE " + layer + " (OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, FAZENDA TEXT, TALHAO TEXT, SHAPE TEXT)");
        db.execSQL("INSERT INTO " + layer + " (FAZENDA, TALHAO, SHAPE) VALUES ('Boa Vista', 'T-12', ?)", new Object[]{STAND});
        db.close();
    }

    /** Drawer: My maps, then the map. */
    private static MapActivity openMap(GISagriMobileActivity hub) {
        NavigationView drawer = hub.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_map, 0);
        // Waits until the list has rows and shows the map's name.
        AppDriver.waitFor(() -> rows(hub) != null && rows(hub).getChildCount() > 0 && AppDriver.screen(hub).contains("Fazenda Boa Vista"));
        // The text view itself may have no listener, so clickable climbs up to the view that takes
        // the click.
        clickable(withText(rows(hub), "Fazenda Boa Vista")).performClick();
        MapActivity map = AppDriver.open(AppDriver.next());
        AppDriver.next(100);
        return map;
    }

    /** The map's workflow item, then the card picked in the picker (an open edition, or a process). */
    private static void startWorkflow(MapActivity map, String card) {
        map.navigationView.getMenu().performIdentifierAction(R.id.nav_workflow, 0);
        AppDriver.next(100);
        // The card is found by its exact text in the picker dialog just shown.
        clickable(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card)).performClick();
        AppDriver.next(100);
        // Picking a card must put the workflow tool in the MAP_TOOL slot.
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("MAP_TOOL") instanceof WorkflowTool);
    }

    /** The first shown TextView under root with exactly this text, or null. */
    private static TextView withText(View root, String text) {
        // Returns null for any view that is not visible, so text inside a hidden subtree never
        // matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches exact text only, searching depth-first in child order and returning the first
        // hit.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or its nearest ancestor that takes clicks. */
    private static View clickable(View view) {
        // Stops at the first view with a click listener or at the top of the tree. If no view has
        // a listener, the topmost View is returned.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The graphics of the edition drawn on the map's workflow layer. */
    private static int graphicsOf(MapActivity map, long cdWorkflowEdicao) {
        int count = 0;
        for (com.esri.android.map.Layer layer : ((MapView) map.findViewById(R.id.map_view)).getLayers()) {
            // Layers whose graphic id list is null are skipped.
            if (layer instanceof GraphicsLayer && ((GraphicsLayer) layer).getGraphicIDs() != null) {
                for (int id : ((GraphicsLayer) layer).getGraphicIDs()) {
                    Object cd = ((GraphicsLayer) layer).getGraphic(id).getAttributeValue("cdWorkflowEdicao");
                    // Long.valueOf(...).equals matches only a Long attribute of the same value; a
                    // missing attribute (null) adds 0.
                    count += Long.valueOf(cdWorkflowEdicao).equals(cd) ? 1 : 0;
                }
            }
        }
        return count;
    }

    /** The tool's Finish: the edition's name, save, and OK on the success message. */
    private static void finish(MapActivity map, String name) {
        useTool(map, "Finalizar");
        // After Finalizar, the naming dialog is the latest one shown.
        android.app.Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.dlg_save_workflow_input_name)).setText(name);
        naming.findViewById(R.id.dlg_save_workflow_btn_save).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(map).contains("Workflow salvo com sucesso."));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** A button of the alert dialog on top. */
    private static void answer(int button) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        AppDriver.next(100);
    }

    /** The workflow tool's tools button, then a tool of its panel. */
    private static void useTool(MapActivity map, String name) {
        map.findViewById(R.id.workflow_tool_tools).performClick();
        AppDriver.next(100);
        RecyclerView groups = map.findViewById(R.id.workflow_tools_list);
        // Scrolls the panel down to the tool's group.
        for (int i = 0; withText(groups, name) == null && i < groups.getAdapter().getItemCount(); i++) {
            groups.scrollToPosition(i);
            AppDriver.next(50);
        }
        clickable(withText(groups, name)).performClick();
        AppDriver.next(100);
    }

    /** A finger's tap on the map at the given map point (Web Mercator). */
    private static void tap(MapActivity map, double x, double y) {
        MapView mapView = map.findViewById(R.id.map_view);
        // Converts the map point to screen pixels using the current extent, so the same
        // coordinates tap different pixels at another zoom.
        com.esri.core.geometry.Point screen = mapView.toScreenPoint(new com.esri.core.geometry.Point(x, y));
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) screen.getX(), (float) screen.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) screen.getX(), (float) screen.getY(), 0));
        AppDriver.next(50);
    }

    /** An edition with one item as the workflow tool saves it: its polygon (Web Mercator) and its answers. */
    private static long recordEdition(String name, String processId, String status, String cultura) {
        // A triangle ring closed with four points, in wkid 102100 (Web Mercator), with one origin:
        // stand T-12 with value 1000000.
        WorkflowGeometria geometria = new WorkflowGeometria(0, 0,
                "{\"rings\":[[[-5331000,-1780000],[-5331000,-1779000],[-5330000,-1779000],[-5331000,-1780000]]],"
                        + "\"spatialReference\":{\"wkid\":102100}}", new ArrayList<>(Arrays.asList(new WorkflowGeometriaOrigem(0, 0, "T-12", 1000000))));
        // Answers for every question key of plantio and vistoria. The crop comes from the caller;
        // espacamento and hora are left empty.
        List<WorkflowResposta> respostas = Arrays.asList(new WorkflowResposta(0, 0, "responsavel", "Maria"),
                new WorkflowResposta(0, 0, "cultura", cultura), new WorkflowResposta(0, 0, "espacamento", ""),
                new WorkflowResposta(0, 0, "TALHAO", "T-12"), new WorkflowResposta(0, 0, "hora", ""),
                new WorkflowResposta(0, 0, "observacao", "Sem pragas"), new WorkflowResposta(0, 0, "FAZENDA", "Boa Vista"));
        WorkflowItemEdicao item = new WorkflowItemEdicao(0, 0, "", "", "", "", new Date(), "A", "S",
                new ArrayList<>(Arrays.asList(geometria)), respostas);
        // Stored under user 7, with the status given by the caller, holding the single item.
        WorkflowEdicao edicao = new WorkflowEdicao(0, processId, 7, name, status, new Date(), "A",
                new ArrayList<>(Arrays.asList(item)));
        // Returns the new edition's cd, which the tests use to look the edition up again.
        return Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(edicao, null, true);
    }

    private static WorkflowItemEdicao item(long cdWorkflowEdicao) {
        // Returns the edition's first item, called here when the edition has one item.
        return Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false).get(0);
    }

    private static RecyclerView rows(GISagriMobileActivity hub) {
        // The list inside the fragment placed in flContent, whichever screen that fragment is.
        return hub.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.recycler_view);
    }

    /** Expands the item list of the first (synchronized) edition; returns the screen. */
    private static String expandItems(GISagriMobileActivity hub) {
        // Expands the first row, which the callers expect to be the synchronized edition.
        rows(hub).getChildAt(0).findViewById(R.id.item_workflow_expand).performClick();
        AppDriver.next(100);
        return AppDriver.screen(hub);
    }

    private static Map<String, String> answers(WorkflowItemEdicao item) {
        Map<String, String> answers = new HashMap<>();
        for (WorkflowResposta resposta : item.getWorkflowFormRespostasList()) {
            // Keyed by question id; a repeated id keeps its last answer.
            answers.put(resposta.getIdQuestao(), resposta.getResposta());
        }
        return answers;
    }

    private JsonArray instances() throws Exception {
        // The process instances the server has stored so far.
        return server.readJson("workflow-instances.json").getAsJsonArray();
    }

    /** Drawer: the workflow item (the events item with the workflow tool on). */
    private static void openWorkflows(GISagriMobileActivity hub) {
        NavigationView drawer = hub.findViewById(R.id.nav_view);
        // With the workflow tool on, the nav_event item is titled Workflow.
        assertEquals("Workflow", drawer.getMenu().findItem(R.id.nav_event).getTitle().toString());
        drawer.getMenu().performIdentifierAction(R.id.nav_event, 0);
        // Ready once the edition list fragment is shown and its FAB is visible.
        AppDriver.waitFor(() -> hub.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MenuWorkflowEdicao
                && hub.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }

    /** The FAB with no closed edition: the task status of the sent items is refreshed. */
    private static void refresh(GISagriMobileActivity hub) {
        hub.findViewById(R.id.fab).performClick();
        // Waits until the dialog shown last, the one for the refresh, has been dismissed.
        AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The FAB, then "Sim" on the confirmation. */
    private static void send(GISagriMobileActivity hub) {
        hub.findViewById(R.id.fab).performClick();
        // Waits for the framework AlertDialog confirmation to show, then presses its positive
        // button.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
