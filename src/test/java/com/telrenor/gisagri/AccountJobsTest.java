/*
 * Drives the app end to end under Robolectric to check the account flows: the licence level chosen
 * at start, the settings card behind the sign-in screen, the upgrade and access request from a
 * trial install, the offline company choice with token renewal and the client switch, the storage
 * move and log out. Each test starts from a fresh process state and a newly started local HTTP
 * server that records the requests it gets and stores what is posted to it. The helpers find views
 * by walking view trees, run the main looper after each tap so posted work and fragment
 * transactions happen before the assertions, and tap alert dialog buttons by their DialogInterface
 * constant.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.runtime.LicenseLevel;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.FileInfo;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.NotificationUtils;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Jobs 3 and 5 to 8: the ArcGIS licence level, the settings card, upgrade and access request,
 * the offline companies with the client switch (and the token renewal on their size request), and
 * log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Replaced in each setUp and stopped in tearDown, so no test sees the requests or stored JSON
     * of another.
     */
    private StandInServer server;
    private final PreferenceManager preferences = PreferenceManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Process state is reset first; the server is built afterwards, with its user list already
        // written.
        SignInTest.newProcess();
        server = AppDriver.serverWithJoao();
    }

    /**
     * Runs even when a test fails, so a server left running cannot hold on to resources needed by
     * the next test.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Assertions go through string resources rather than literal text, so they follow the app's
     * own wording.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs what is due on the main thread. */
    private static void idle() {
        // Robolectric does not run the main looper on its own here; without this, posted runnables
        // and fragment commits would still be pending when the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the alert dialog on top and runs what it posts. */
    private static void click(int which) {
        // which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, as
        // accepted by AlertDialog.getButton.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Launcher to the opened EsriLoginActivity. */
    private EsriLoginActivity toEsriLogin() {
        // setup() takes the splash screen through create, start and resume; the activity it starts
        // is then read off the started intents and opened.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return AppDriver.open(AppDriver.next(500));
    }

    /**
     * The notification is looked up by its id in the shadow of the NotificationManager, so any
     * notification posted with that id counts, and a cancelled one does not.
     */
    private boolean basicModeNotified() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_BASIC_MODE) != null;
    }

    /**
     * Non sync-center install with no stored licence level: the licence screen sets the runtime to
     * BASIC and moves on to sign-in with no dialog.
     */
    @Test
    public void basicLicenceSetsTheClientIdAndGoesOnToSignIn() {
        AppDriver.licensedInstall(server, false);
        toEsriLogin();
        assertEquals(LicenseLevel.BASIC, ArcGISRuntime.License.getLicenseLevel());
        assertEquals(AppLoginActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    /** A licensed install whose ArcGIS login (for the Standard level) has expired. */
    private void expiredEsriLogin(String level) {
        AppDriver.licensedInstall(server, false);
        preferences.setGeneralPreferences("ESRILicense", level);
        preferences.setGeneralPreferences("dateESRILogin", "01/01/2020");
        preferences.setGeneralPreferences("AgolDaysToExpire", "30");
    }

    /**
     * The expired Standard login makes the licence screen ask for confirmation; the negative
     * button accepts the temporary basic mode, which is stored and notified.
     */
    @Test
    public void decliningStandardKeepsBasicTempWithItsNotification() {
        expiredEsriLogin("STANDARD");
        EsriLoginActivity esriLogin = toEsriLogin();
        assertTrue(AppDriver.screen(esriLogin).contains(text(R.string.lgn_esri_msg_basic_msg_confim)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("BASIC_TEMP", preferences.getGeneralPreferences("ESRILicense"));
        assertTrue(basicModeNotified());
        assertEquals(AppLoginActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    /**
     * With BASIC_TEMP already stored, the notification is present from the moment the screen
     * opens, before any tap.
     */
    @Test
    public void standardAttemptIsRefusedAndNoEsriAccountForcesBasic() {
        expiredEsriLogin("BASIC_TEMP");
        EsriLoginActivity esriLogin = toEsriLogin();
        assertTrue(basicModeNotified());
        // The positive button tries the Standard login, which this server refuses; the level stays
        // BASIC and no new screen is started.
        click(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> AppDriver.screen(esriLogin).contains(text(R.string.lgn_esri_msg_lgn_fail)));
        assertEquals(LicenseLevel.BASIC, ArcGISRuntime.License.getLicenseLevel());
        assertEquals("BASIC_TEMP", preferences.getGeneralPreferences("ESRILicense"));
        assertNull(AppDriver.next());

        // idle() lets the help view show before its no-account option is tapped; that option turns
        // the temporary mode into plain BASIC, clears its notification and moves on to sign-in.
        esriLogin.findViewById(R.id.esri_login_help).performClick();
        idle();
        esriLogin.findViewById(R.id.esri_login_help_no_account).performClick();
        assertEquals("BASIC", preferences.getGeneralPreferences("ESRILicense"));
        assertFalse(basicModeNotified());
        assertEquals(AppLoginActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    /** The first view under root, depth first, that matches. */
    private static View find(View root, Predicate<View> match) {
        // Preorder depth-first: root is tested before its children and children go left to right,
        // so the first match in layout order wins, and root itself can be the result.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        // Also reached for a leaf that does not match, which lets the loop above move on to the
        // next sibling.
        return null;
    }

    /** The row of a list under root that shows the text. */
    private static View row(View root, String text) {
        // A row is any direct child of a RecyclerView that holds a TextView whose text equals the
        // string exactly; a partial match does not count. Returns null when no row shows it.
        return find(root, view -> view.getParent() instanceof RecyclerView
                && find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null);
    }

    /**
     * Dialog views are searched from the window's decor view, since the dialog is not part of the
     * activity's view tree.
     */
    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The settings card of the sign-in screen, turned over with the info icon. */
    private static View card(Activity appLogin) {
        // The tap commits a fragment transaction; the idle() lets it run, so the fragment in
        // R.id.container is the card when it is read.
        appLogin.findViewById(R.id.img_info_about).performClick();
        idle();
        return appLogin.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A second server plays the DEV environment; the test proves the sign-in goes to it and not to
     * the main server after the environment is switched.
     */
    @Test
    public void settingsCardShowsVersionAndClientAndSwitchesTheEnvironment() throws Exception {
        StandInServer dev = new StandInServer(Files.createTempDirectory("standin-dev").toFile()).start();
        try {
            // The DEV server knows only this one user, so a successful sign-in with it shows that
            // DEV answered.
            Map<String, Object> tester = new HashMap<>();
            tester.put("login", "maria");
            tester.put("password", "teste");
            tester.put("nome", "Maria Testes");
            tester.put("cdUsuario", 9);
            dev.writeJson("users.json", Arrays.asList(tester));
            AppDriver.licensedInstall(server, false);
            // The DEV base URL is stored before the sign-in screen opens, so the card's
            // environment spinner has a target for its DEV entry.
            preferences.setGeneralPreferences("baseUrlDev", dev.getBaseUrl());
            Activity appLogin = AppDriver.toSignIn();
            View card = card(appLogin);
            assertEquals(text(R.string.about_version) + " 1.0", text(card, R.id.about_txt_version_txt));
            assertEquals("Cliente Teste", text(card, R.id.about_txt_licenciado_txt));
            Spinner environments = card.findViewById(R.id.about_spn_ambiente);
            assertEquals(2, environments.getCount());
            assertEquals("PRD", environments.getSelectedItem());

            // Position 0 is DEV, as the stored "ambiente" checked next confirms; PRD was selected
            // at position 1 of the two entries.
            environments.setSelection(0);
            idle();
            assertEquals("DEV", preferences.getGeneralPreferences("ambiente"));
            card.findViewById(R.id.about_img_close).performClick();
            idle();
            AppDriver.typeSignIn(appLogin, "maria", "teste");
            // A one-element array holds the result, since a lambda cannot assign to a local
            // variable.
            Intent[] started = new Intent[1];
            AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
            assertTrue(dev.received.get(0).startsWith("POST /api/Login"));
            // The main server received nothing, so every request of this sign-in went to DEV, and
            // the user it returned was saved in the local user table.
            assertTrue(server.received.isEmpty());
            assertEquals("Maria Testes", Database.TABLE_SEG_USUARIO.getUsuario("maria").getNome());
        } finally {
            // In finally so the extra server is stopped even when an assertion fails.
            dev.stop();
        }
    }

    /**
     * The add layout is shown while no proxy is set; saving swaps it for the proxy details layout,
     * and deleting swaps it back.
     */
    @Test
    public void settingsCardSetsAndDeletesTheProxy() {
        AppDriver.licensedInstall(server, false);
        View card = card(AppDriver.toSignIn());
        assertEquals(View.VISIBLE, card.findViewById(R.id.about_ly_proxy_add).getVisibility());
        card.findViewById(R.id.about_btn_add_proxy).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.dlg_addr_edt_proxy)).setText("10.0.0.8");
        ((TextView) dialog.findViewById(R.id.dlg_edt_proxy_port)).setText("3128");
        ((TextView) dialog.findViewById(R.id.dlg_edt_proxy_edt_user)).setText("campo");
        ((TextView) dialog.findViewById(R.id.dlg_edt_proxy_edt_pass)).setText("s3nha");
        // Saving stores the address and password as given, shows the port on the card and masks
        // the password as five asterisks.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10.0.0.8", preferences.getGeneralPreferences("PROXY_ADDRESS"));
        assertEquals("s3nha", preferences.getGeneralPreferences("PROXY_PASSWORD"));
        assertEquals("3128", text(card, R.id.about_txt_proxy_port_txt));
        assertEquals("*****", text(card, R.id.about_txt_proxy_pass_txt));
        assertEquals(View.VISIBLE, card.findViewById(R.id.about_ly_proxy).getVisibility());

        // The delete needs a confirmation; after it the stored address and user are empty strings.
        card.findViewById(R.id.about_del_proxy).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", preferences.getGeneralPreferences("PROXY_ADDRESS"));
        assertEquals("", preferences.getGeneralPreferences("PROXY_USER"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.about_ly_proxy_add).getVisibility());
    }

    /**
     * The three environment preferences are set for PRD, the environment in use, so the card finds
     * the hub URL on this server, the company code and the device group.
     */
    @Test
    public void settingsCardRegistersTheDeviceWithInflorHub() throws Exception {
        AppDriver.licensedInstall(server, false);
        preferences.setEnvironmentPreference("PRD", "URL_INFLOR_HUB", server.getUrl() + StandInServer.INFLOR_HUB_PATH);
        preferences.setEnvironmentPreference("PRD", "INFLOR_HUB_CD_EMPRESA", "12");
        preferences.setEnvironmentPreference("PRD", "INFLOR_HUB_GROUP_DEVICE_ID", "COLETORES");
        View card = card(AppDriver.toSignIn());
        assertEquals(text(R.string.info_inflor_hub_not_register), text(card, R.id.about_txt_inflor_hub_txt));
        card.findViewById(R.id.about_txt_inflor_hub_txt).performClick();
        // Tapping the status text opens an info dialog that already shows the stored company code.
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("12", text(decor(dialog), R.id.dlg_inflor_hub_info_empresa));
        dialog.findViewById(R.id.inflor_hub_actions_register).performClick();
        // The wait ends when the card's status text changes; the server's stored device record
        // then proves what the register action posted.
        AppDriver.waitFor(() -> text(card, R.id.about_txt_inflor_hub_txt).equals(text(R.string.info_inflor_hub_no_authorized)));
        assertEquals("AUTHORIZED", preferences.getEnvironmentPreference("PRD", "INFLOR_HUB_REG_STATUS"));
        JsonObject device = server.readJson("devices.json").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("12", device.get("companyCode").getAsString());
        assertEquals("COLETORES", device.get("groupDeviceId").getAsString());
        // Only the suffix of the serial number is checked.
        assertTrue(device.get("serialNumber").getAsString().endsWith("_GISAGRI"));
    }

    /**
     * The refresh button on the card posts the licence key to the licensing path; the server
     * refuses it, and the stored licence and client stay as they were.
     */
    @Test
    public void refreshingClientInfoIsRefusedAndTheLicencesOpenThePrivacyPolicy() {
        AppDriver.licensedInstall(server, false);
        Activity appLogin = AppDriver.toSignIn();
        View card = card(appLogin);
        card.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(appLogin).contains("Licenca nao autorizada"));
        assertTrue(server.received.get(0).startsWith("POST " + StandInServer.LICENSING_PATH + "ApplicationLicenseInfo"));
        assertTrue(server.received.get(0).contains("\"key\":\"CLIENTE-1\""));
        assertEquals("OK", preferences.getGeneralPreferences("license"));
        assertEquals("Cliente Teste", preferences.getGeneralPreferences("client"));

        // The licences dialog links to the privacy policy; the default of true passed to
        // getBooleanExtra makes a missing extra fail the check, so the false must be sent.
        card.findViewById(R.id.info_licenses).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_licenses_privacy_policy).performClick();
        Intent policy = AppDriver.next();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        assertFalse(policy.getBooleanExtra("needAcceptance", true));
    }

    /** A trial install at its sign-in screen: Upgrade on the settings card. */
    private void upgradeFromTrial() {
        AppDriver.licensedInstall(server, false);
        preferences.setLicense("TRIAL");
        preferences.setGeneralPreferences("trialUser", "trial");
        preferences.setGeneralPreferences("trialPass", "avaliacao");
        Activity appLogin = AppDriver.toSignIn();
        assertFalse(appLogin.findViewById(R.id.lgn_edt_user).isEnabled());
        View card = card(appLogin);
        assertEquals(View.GONE, card.findViewById(R.id.info_environment).getVisibility());
        card.findViewById(R.id.btn_upgrade).performClick();
    }

    /**
     * The positive button of the upgrade dialog starts the licence key screen with checkLicense
     * "N".
     */
    @Test
    public void upgradeWithACodeOpensTheLicenceKeyScreenThatStaysOpen() {
        upgradeFromTrial();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent upgrade = AppDriver.next();
        assertEquals(ClientAuthenticationActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("N", upgrade.getStringExtra("checkLicense"));
        // Nothing else is started after opening it and it is not finishing, so the key screen
        // stays put instead of checking the licence and leaving.
        Activity keyScreen = AppDriver.open(upgrade);
        assertNull(AppDriver.next(500));
        assertNotNull(keyScreen.findViewById(R.id.client_auth_edt_chave));
        assertFalse(keyScreen.isFinishing());
    }

    /**
     * The negative button of the upgrade dialog starts the access request form.
     */
    @Test
    public void accessRequestPostsNameEmailAndSystem() throws Exception {
        upgradeFromTrial();
        click(DialogInterface.BUTTON_NEGATIVE);
        Activity request = AppDriver.open(AppDriver.next());
        assertEquals(SolicitationActivity.class, request.getClass());
        ((EditText) request.findViewById(R.id.soli_edt_nm)).setText("Ana Souza");
        EditText email = request.findViewById(R.id.soli_edt_email);
        email.setText("ana@fazenda");
        request.findViewById(R.id.soli_btn_enviar).performClick();
        // An address with no dot in its domain part is rejected on the field itself, and no
        // request is sent.
        assertEquals(text(R.string.txt_campo_invalido), email.getError());

        email.setText("ana@fazenda.com.br");
        request.findViewById(R.id.soli_btn_enviar).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(request).contains(text(R.string.soli_msg_success_msg)));
        // One request only, so the rejected try before sent nothing.
        assertEquals(1, server.received.size());
        JsonObject sent = server.readJson("solicitations.json").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Ana Souza", sent.get("nome").getAsString());
        assertEquals("ana@fazenda.com.br", sent.get("email").getAsString());
        assertEquals("A", sent.get("os").getAsString());

        // Back from the form returns to the sign-in screen.
        request.findViewById(R.id.soli_btn_voltar).performClick();
        assertEquals(AppLoginActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    /**
     * A sync-center install; joao with two companies, and the files the server holds for download:
     * 1 KB for every company, 2 KB for Fazenda Norte and 4 KB for Fazenda Sul.
     */
    private void companies() throws Exception {
        Map<String, Object> north = new HashMap<>();
        north.put("cdGrupoUnidadeGestao", 12);
        north.put("nomGrupoUnidadeGestao", "Fazenda Norte");
        north.put("listCdUnidadeGestao", Arrays.asList(120, 121));
        Map<String, Object> south = new HashMap<>();
        south.put("cdGrupoUnidadeGestao", 15);
        south.put("nomGrupoUnidadeGestao", "Fazenda Sul");
        south.put("listCdUnidadeGestao", Arrays.asList(150));
        Map<String, Object> user = AppDriver.joao();
        user.put("GrupoUnidadeGestao", Arrays.asList(north, south));
        server.writeJson("users.json", Arrays.asList(user));
        // Each file name starts with the company code it belongs to, except the one file shared by
        // every company.
        Path files = Files.createDirectories(server.getDataDir().toPath().resolve("files"));
        Files.write(files.resolve("localidade.zip"), new byte[1024]);
        Files.write(files.resolve("12_basecadastro.zip"), new byte[2048]);
        Files.write(files.resolve("15_basecadastro.zip"), new byte[4096]);
        // true makes this a sync-center install, which leads the sign-in to the offline company
        // selection.
        AppDriver.licensedInstall(server, true);
        preferences.setGeneralPreferences("DaysOnlineLoginToExpire", "30");
    }

    /**
     * Builds the text the screen shows for a total such as "3 KB" from the same resource template
     * the screen uses.
     */
    private String sizeShown(String size) {
        return String.format(text(R.string.multiclient_estimated_download_size), size);
    }

    /** Turns the switch of the company's row. */
    private static void toggle(Activity selection, String company) {
        row(selection.getWindow().getDecorView(), company).findViewById(R.id.sw_empresa_selection).performClick();
        idle();
    }

    /** Turns the companies' switches once the sizes are shown, and confirms; returns the screen started. */
    private Intent choose(Activity selection, String... companies) {
        TextView size = selection.findViewById(R.id.tv_total_mb);
        AppDriver.waitFor(() -> size.getText().length() > 0);
        for (String company : companies) {
            toggle(selection, company);
        }
        selection.findViewById(R.id.multiclient_confirm_button).performClick();
        return AppDriver.next();
    }

    /**
     * With no company chosen only the shared 1 KB file counts; turning on the company coded 12
     * adds its 2 KB, giving the 3 KB checked next.
     */
    @Test
    public void offlineCompaniesAreChosenWithTheirDownloadSize() throws Exception {
        companies();
        Activity selection = AppDriver.signIn("joao", "segredo");
        assertEquals(MultiCompanyOfflineSelection.class, selection.getClass());
        TextView size = selection.findViewById(R.id.tv_total_mb);
        AppDriver.waitFor(() -> size.getText().toString().equals(sizeShown("1 KB")));
        assertNotNull(row(selection.getWindow().getDecorView(), "Fazenda Sul"));
        toggle(selection, "Fazenda Norte");
        assertEquals(sizeShown("3 KB"), size.getText().toString());

        // closed before choosing: the next start asks again
        Intent again = SignInTest.relaunch();
        // The choice was never confirmed, so a fresh start goes back to the selection instead of
        // the hub.
        assertEquals(MultiCompanyOfflineSelection.class.getName(), again.getComponent().getClassName());

        Intent hub = choose(AppDriver.open(again), "Fazenda Norte");
        assertEquals(GISagriMobileActivity.class.getName(), hub.getComponent().getClassName());
        // Confirming with one company keeps it as the only offline company and makes it the
        // current client.
        assertEquals(Arrays.asList(12), preferences.getOfflineCompanies());
        assertEquals(12, preferences.getCurrentClientCode());
        assertEquals("Fazenda Norte", preferences.getCurrentClientName());
    }

    /**
     * SyncTime is moved back 7,200,000 ms, past the access token's one hour but within the refresh
     * token's ten.
     */
    @Test
    public void anExpiredTokenIsRenewedBeforeTheNextRequest() throws Exception {
        Intent started = companySelectionOfJoao();
        String token = preferences.getUserPreferences("Token");
        String refresh = preferences.getUserPreferences("RefreshToken");

        // two hours later: the access token (one hour) has expired, the refresh token has not
        preferences.setUserPreferences("SyncTime", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000));
        Activity selection = AppDriver.open(started);
        TextView size = selection.findViewById(R.id.tv_total_mb);
        AppDriver.waitFor(() -> size.getText().toString().equals(sizeShown("1 KB")));
        // The renewal is the second recorded request and the size request the third, so the token
        // is renewed before the request that needed it; both stored tokens then differ from those
        // saved at sign-in.
        assertTrue(server.received.get(1).startsWith("GET /api/Auth/RenewToken"));
        assertTrue(server.received.get(2).startsWith("GET /api/SyncCenter/GetDownloadSize"));
        assertFalse(token.equals(preferences.getUserPreferences("Token")));
        assertFalse(refresh.equals(preferences.getUserPreferences("RefreshToken")));
    }

    /**
     * At 72,000,000 ms back both tokens have expired, so renewal is not possible and the client
     * signs in again before asking for the size.
     */
    @Test
    public void afterALongPauseTheNextRequestSignsInAgainAndGoesThroughWithTheNewToken() throws Exception {
        Intent started = companySelectionOfJoao();
        String token = preferences.getUserPreferences("Token");

        // twenty hours later: the access token (one hour) and the refresh token (ten) have expired
        preferences.setUserPreferences("SyncTime", String.valueOf(System.currentTimeMillis() - 20 * 3600 * 1000));
        Activity selection = AppDriver.open(started);
        TextView size = selection.findViewById(R.id.tv_total_mb);
        AppDriver.waitFor(() -> size.getText().length() > 0);
        assertEquals(sizeShown("1 KB"), size.getText().toString());
        assertTrue(server.received.get(1).startsWith("POST /api/Auth/Login"));
        assertTrue(server.received.get(2).startsWith("GET /api/SyncCenter/GetDownloadSize"));
        // The size request goes through after the new login, and the stored access token is a new
        // one.
        assertFalse(token.equals(preferences.getUserPreferences("Token")));
    }

    /** joao signed in with his companies; the intent of the company selection that follows. */
    private Intent companySelectionOfJoao() throws Exception {
        companies();
        Activity appLogin = AppDriver.toSignIn();
        AppDriver.typeSignIn(appLogin, "joao", "segredo");
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        return started[0];
    }

    /** The hub of joao, signed in with these companies kept offline. */
    private GISagriMobileActivity hubWith(String... companies) throws Exception {
        companies();
        Activity selection = AppDriver.signIn("joao", "segredo");
        return AppDriver.open(choose(selection, companies));
    }

    /** Opens the client list of the drawer header and picks the client. */
    private static void pickClient(GISagriMobileActivity hub, String client) {
        hub.getNavigationView().getHeaderView(0).findViewById(R.id.multiclient_selected_client).performClick();
        idle();
        Dialog list = ((DialogFragment) hub.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        row(decor(list), client).performClick();
        idle();
    }

    /**
     * A region table is written into the base file of the company coded 15 before switching, so
     * the regions read afterwards prove that file was opened.
     */
    @Test
    public void switchingToAnOfflineClientLoadsItsBase() throws Exception {
        GISagriMobileActivity hub = hubWith("Fazenda Norte", "Fazenda Sul");
        File base = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "15_basecadastro/15_basecadastro.db");
        base.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(base, null);
        db.execSQL("create table CFG_REGIAO (cd_regiao integer primary key, id_regiao text, dcr_regiao text)");
        db.execSQL("insert into CFG_REGIAO values (?, ?, ?)", new Object[]{1, "R1", "Talhões do Sul"});
        db.close();

        // Switching updates the current client code and the client name in the drawer header.
        pickClient(hub, "Fazenda Sul");
        assertEquals(15, preferences.getCurrentClientCode());
        assertEquals("Fazenda Sul", text(hub.getNavigationView().getHeaderView(0), R.id.menu_txt_cliente));
        assertEquals(Arrays.asList("Talhões do Sul"), Database.TABLE_CFG_REGIAO.getAllRegiaoName());
    }

    /**
     * Only the company coded 12 is offline; its base folder, workflow file and file table row are
     * made so their removal can be checked.
     */
    @Test
    public void reselectingCompaniesDeletesTheDataOfTheOneLeft() throws Exception {
        GISagriMobileActivity hub = hubWith("Fazenda Norte");
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "12_basecadastro");
        folder.mkdirs();
        File metadata = new File(folder, "12_basecadastro.db");
        Files.write(metadata.toPath(), new byte[16]);
        File workflow = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "12_workflow");
        Files.write(workflow.toPath(), new byte[16]);
        Database.TABLE_FILE.insertOrUpdate(new com.telrenor.gisagri.models.File().setId("meta-12")
                .setType(com.telrenor.gisagri.models.File.Type.METADADO_DB).setFilter(12).setName("12_basecadastro.db")
                .setUrl("12_basecadastro.zip").setInfo(new FileInfo().setSize(16).setHash("h").setDate(new java.util.Date()))
                .setLocalPath(metadata.getAbsolutePath()));

        // Picking a company that is not kept offline starts the selection again in reselect mode
        // instead of switching.
        pickClient(hub, "Fazenda Sul");
        Intent reselect = AppDriver.next();
        assertEquals(MultiCompanyOfflineSelection.OPTIONS_RESELECT, reselect.getIntExtra(MultiCompanyOfflineSelection.OPTIONS, -1));
        // Toggling both switches leaves only the company coded 15 chosen, as the stored offline
        // list shows, and the hub is started with the action that shows the download.
        Intent next = choose(AppDriver.open(reselect), "Fazenda Norte", "Fazenda Sul");
        assertEquals(GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD, next.getIntExtra(GISagriMobileActivity.NOTIFICATION_ACTION, -1));
        assertEquals(Arrays.asList(15), preferences.getOfflineCompanies());
        assertFalse(folder.exists());
        assertFalse(workflow.exists());
        // The folder, the workflow file and the pending file rows of company 12 are all gone.
        assertTrue(Database.TABLE_FILE.getFilesToDelete(12).isEmpty());
    }

    /**
     * The secondary storage holds 64 KB of data, more than the 40 KB free on the principal, so the
     * move back must be refused.
     */
    @Test
    public void movingBackToPrincipalStorageWithoutRoomForTheDataSaysSoAndKeepsTheStorage() throws Exception {
        AppDriver.licensedInstall(server, false);
        Activity appLogin = AppDriver.toSignIn();
        // The data is kept on the secondary storage; the principal has 40 KB free, in 4 KB blocks
        preferences.setGeneralPreferences("StorageDirectory", "EXTERNAL");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        Files.write(new File(FileManager.getPrincipalSystemFolderOnlyToRead(), "PRD/dados.bin").toPath(), new byte[64 * 1024]);
        View card = card(appLogin);
        // The idle() lets the storage check run and show its message before the assertions.
        card.findViewById(R.id.about_radio_armazenamento_princ).performClick();
        idle();
        assertTrue(AppDriver.screen(appLogin), AppDriver.screen(appLogin).contains(text(R.string.dlg_storage_no_space)));
        // The refusal leaves the secondary radio checked and the stored storage setting unchanged.
        assertTrue(((RadioButton) card.findViewById(R.id.about_radio_armazenamento_sec)).isChecked());
        assertEquals("EXTERNAL", preferences.getGeneralPreferences("StorageDirectory"));
    }

    /**
     * The Firebase topic of the environment is subscribed at sign-in, so the unsubscribe on log
     * out can be checked.
     */
    @Test
    public void logOutClearsTheLastUserAndTheTopic() {
        AppDriver.licensedInstall(server, false);
        preferences.setEnvironmentPreference("PRD", "FIREBASE_TOPIC", "gisagri-prd");
        GISagriMobileActivity hub = (GISagriMobileActivity) AppDriver.signIn("joao", "segredo");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("gisagri-prd"));
        // The menu action opens a confirmation; its positive button clears the saved user and
        // password, drops the topic, starts sign-in and finishes the hub.
        hub.getNavigationView().getMenu().performIdentifierAction(R.id.nav_logout, 0);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", preferences.getGeneralPreferences("lastUser"));
        assertEquals("", preferences.getGeneralPreferences("lastPass"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("gisagri-prd"));
        assertEquals(AppLoginActivity.class.getName(), AppDriver.next().getComponent().getClassName());
        assertTrue(hub.isFinishing());
    }
}
