package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import standin.StandInServer;

/** Job 2: a client key or the trial reaches the licensing stand-in, whose refusal is shown. */
@RunWith(RobolectricTestRunner.class)
public class ClientLicenceTest {

    private StandInServer server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(Files.createTempDirectory("standin").toFile()).start();
        AppDriver.grantPermissions();
        PreferenceManager.getInstance().registerAppFirstAccess();
        PreferenceManager.getInstance().setGeneralPreferences("licensingHost", server.getUrl());
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Idles the main looper for 500 ms so the splash's delayed start fires; the assertion
        // stops the test if any other screen came first.
        Intent next = AppDriver.next(500);
        assertEquals(ClientAuthenticationActivity.class.getName(), next.getComponent().getClassName());
        screen = AppDriver.open(next);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitForRefusal() {
        AppDriver.waitFor(() -> AppDriver.screen(screen).contains("Licenca nao autorizada"));
        // A refusal must leave the stored licence empty and keep the screen open for another try.
        assertEquals("", PreferenceManager.getInstance().getGeneralPreferences("license"));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void typedKeyIsRefusedByTheLicensingServer() {
        ((EditText) screen.findViewById(R.id.client_auth_edt_chave)).setText("CLIENTE-123");
        screen.findViewById(R.id.client_auth_btn_entrar).performClick();
        waitForRefusal();
        // Exactly one request: the authorize call, carrying the typed key in its JSON body.
        assertEquals(1, server.received.size());
        assertTrue(server.received.get(0).startsWith("POST /gisrest/api/Licensing/AuthorizeApplication"));
        assertTrue(server.received.get(0).contains("\"key\":\"CLIENTE-123\""));
    }

    @Test
    public void trialIsRefusedByTheLicensingServer() {
        screen.findViewById(R.id.client_auth_btn_trial).performClick();
        waitForRefusal();
        assertTrue(server.received.get(0).contains("\"key\":\"TRIAL\""));
    }

    @Test
    public void emptyKeyAsksForAKeyWithoutCallingTheServer() {
        screen.findViewById(R.id.client_auth_btn_entrar).performClick();
        AppDriver.waitFor(() -> AppDriver.screen(screen).contains(screen.getString(R.string.msg_error_licensing)));
        assertTrue(server.received.isEmpty());
    }
}
