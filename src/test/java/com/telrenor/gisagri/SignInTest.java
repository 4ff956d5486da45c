/*
 * Robolectric tests of signing in: online on both server paths, offline with the saved password
 * until the online sign-in expires, against the user kept on the device when there is no network,
 * and the refusals of empty fields and wrong passwords. Before each test newProcess resets the
 * static state that a real new process would lose, and a new server records every request in the
 * order received. The request counts show whether an attempt reached the server at all. relaunch
 * builds on newProcess to reopen the app from the splash screen, keeping preferences and database
 * files.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.runtime.LicenseLevel;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telrenor.gisagri.dao.DAO;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

/**
 * Job 4: signing in, online on both server paths and offline, with the saved credentials and the
 * refusals (the token renewal is in AccountJobsTest, on the offline companies' size request).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * server.received holds the request lines in arrival order.
     */
    private StandInServer server;
    /**
     * The app's singleton, read and written both by the tests and by the app.
     */
    private final PreferenceManager preferences = PreferenceManager.getInstance();

    /**
     * What a new process starts with, where a test would otherwise inherit the statics of the
     * tests before it: no signed-in user, the DAOs' database helpers not yet opened (each opens
     * the database of the current application and environment), the ArcGIS runtime at its
     * starting level with no client id, no Firebase topic.
     */
    static void newProcess() throws Exception {
        GISagriApplication.setLoggedUser(null);
        // getFields lists only public fields. Each static DAO among them is disconnected, so it
        // opens its database again on next use.
        for (Field field : Database.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof DAO) {
                ((DAO) field.get(null)).disconnectDatabase();
            }
        }
        // The license level and client id are private statics, so they are reset through
        // reflection.
        Field level = ArcGISRuntime.class.getDeclaredField("licenseLevel");
        level.setAccessible(true);
        level.set(null, LicenseLevel.DEVELOPER);
        Field clientId = ArcGISRuntime.class.getDeclaredField("clientId");
        clientId.setAccessible(true);
        clientId.set(null, null);
        // Unsubscribes from each topic the device still holds, so a test does not start with the
        // last test's subscriptions.
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        server = AppDriver.serverWithJoao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void onlineSignInOnTheOlderPathOpensTheHub() {
        AppDriver.licensedInstall(server, false);
        Activity hub = AppDriver.signIn("joao", "segredo");
        assertEquals(GISagriMobileActivity.class, hub.getClass());
        assertEquals("João Campos", Database.TABLE_SEG_USUARIO.getUsuario("joao").getNome());
        assertEquals("joao", PreferenceManager.getInstance().getGeneralPreferences("lastUser"));
    }

    @Test
    public void onlineSignInOnTheSyncCenterPathKeepsTheTokens() {
        // true selects the sync-center path, whose first request is the login POST checked below.
        AppDriver.licensedInstall(server, true);
        Activity next = AppDriver.signIn("joao", "segredo");
        assertEquals(GISagriMobileActivity.class, next.getClass());
        assertEquals("João Campos", Database.TABLE_SEG_USUARIO.getUsuario("joao").getNome());
        assertTrue(PreferenceManager.getInstance().getUserPreferences("Token").contains("."));
        // The login POST is the first request of this sign-in.
        assertTrue(server.received.get(0).startsWith("POST /api/Auth/Login"));
    }

    private String text(int id) {
        // Looks up the app's own string resources, so the assertions follow their current wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The app opened again later, as a new process: from the launcher through EsriLoginActivity;
     * returns what that starts.
     */
    static Intent relaunch() throws Exception {
        // Statics are reset, but preferences and database files stay, as for a real reopened app.
        newProcess();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Opens the activity the splash screen starts. The intent that one starts is returned
        // unopened.
        AppDriver.open(AppDriver.next(500));
        return AppDriver.next();
    }

    @Test
    public void savedCredentialsSignInOfflineUntilTheOnlineSignInExpires() throws Exception {
        AppDriver.licensedInstall(server, false);
        // Offline sign-in with saved credentials is allowed for 30 days after the last online one.
        preferences.setGeneralPreferences("DaysOnlineLoginToExpire", "30");
        AppDriver.signIn("joao", "segredo");
        // The request count before the relaunch. It must not change, which proves the relaunch
        // signed in without the server.
        int requests = server.received.size();
        assertEquals(GISagriMobileActivity.class.getName(), relaunch().getComponent().getClassName());
        assertEquals(requests, server.received.size());

        // Forty days ago, beyond the 30-day limit, in the same dd/MM/yyyy format. The relaunch
        // then lands on the login screen and the saved password is cleared.
        preferences.setGeneralPreferences("LastOnlineLogin", new SimpleDateFormat("dd/MM/yyyy")
                .format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000)));
        assertEquals(AppLoginActivity.class.getName(), relaunch().getComponent().getClassName());
        assertEquals("", preferences.getGeneralPreferences("lastPass"));
    }

    @Test
    public void savedCredentialsSignInOnlineWhenTheDeviceDoesNotKnowTheUser() {
        AppDriver.licensedInstall(server, true);
        preferences.setGeneralPreferences("DaysOnlineLoginToExpire", "30");
        // The online sign-in is still fresh, but the user is not in the device database, so the
        // saved credentials go to the server.
        preferences.setGeneralPreferences("LastOnlineLogin", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        preferences.setLastUser("joao", "segredo");
        AppDriver.toSignIn();
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        assertEquals(GISagriMobileActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(server.received.get(0).startsWith("POST /api/Auth/Login"));
        assertEquals("João Campos", Database.TABLE_SEG_USUARIO.getUsuario("joao").getNome());
    }

    @Test
    public void withoutNetworkTheSignInChecksTheUserKeptOnTheDevice() {
        AppDriver.licensedInstall(server, false);
        Usuario known = new Usuario();
        known.setLogin("joao");
        known.setSenha("segredo");
        known.setNome("João Campos");
        known.setCdUsuario(7);
        // Stores the user locally so that sign-in can work with no network.
        Database.TABLE_SEG_USUARIO.insertUpdateUsuario(known);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the app checks the local user instead of the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity appLogin = AppDriver.toSignIn();

        // A wrong password for a known user gives one message. An unknown login gives another.
        AppDriver.typeSignIn(appLogin, "joao", "errada");
        AppDriver.waitFor(() -> AppDriver.screen(appLogin).contains(text(R.string.lgn_msg_lgn_inv)));
        AppDriver.typeSignIn(appLogin, "maria", "segredo");
        AppDriver.waitFor(() -> AppDriver.screen(appLogin).contains(text(R.string.lgn_msg_usu_ncad)));
        assertNull(AppDriver.next());

        AppDriver.typeSignIn(appLogin, "joao", "segredo");
        Intent[] started = new Intent[1];
        AppDriver.waitFor(() -> (started[0] = AppDriver.next()) != null);
        assertEquals(GISagriMobileActivity.class.getName(), started[0].getComponent().getClassName());
        // Offline mode is on, and no request was sent.
        assertTrue(PreferenceManager.isOfflineMode());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefusedWithTheCodesMessage() {
        AppDriver.licensedInstall(server, false);
        Activity appLogin = AppDriver.toSignIn();
        AppDriver.typeSignIn(appLogin, "joao", "");
        // An empty password sets an error on the field and sends nothing.
        assertEquals(text(R.string.evt_nevt_txt_req_field), ((EditText) appLogin.findViewById(R.id.lgn_edt_pass)).getError());
        AppDriver.typeSignIn(appLogin, "joao", "errada");
        AppDriver.waitFor(() -> AppDriver.screen(appLogin).contains("Usuário ou senha inválidos."));
        // One request in total: only the wrong-password attempt reached the server.
        assertEquals(1, server.received.size());
        assertNull(AppDriver.next());
        // A refused sign-in does not save the last user.
        assertEquals("", preferences.getGeneralPreferences("lastUser"));
    }

    @Test
    public void aWrongPasswordOnTheSyncCenterShowsItsMessageAndDropsTheCredentials() {
        AppDriver.licensedInstall(server, true);
        Activity appLogin = AppDriver.toSignIn();
        AppDriver.typeSignIn(appLogin, "joao", "errada");
        AppDriver.waitFor(() -> AppDriver.screen(appLogin).contains("Usuário ou senha inválidos."));
        assertTrue(AppDriver.screen(appLogin).contains(text(R.string.lgn_msg_tit_lgn_inv)));
        // On the sync center, a refusal also empties the saved password and token.
        assertEquals("", preferences.getUserPreferences("password"));
        assertEquals("", preferences.getUserPreferences("Token"));
        assertNull(AppDriver.next());
    }
}
