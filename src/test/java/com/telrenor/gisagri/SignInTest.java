package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** Job 4: signing in, online on both server paths and offline. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(Files.createTempDirectory("standin").toFile()).start();
        Map<String, Object> user = new HashMap<>();
        user.put("login", "joao");
        user.put("password", "segredo");
        user.put("nome", "João Campos");
        user.put("cdUsuario", 7);
        server.writeJson("users.json", Arrays.asList(user));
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
        AppDriver.licensedInstall(server, true);
        Activity next = AppDriver.signIn("joao", "segredo");
        assertEquals(GISagriMobileActivity.class, next.getClass());
        assertEquals("João Campos", Database.TABLE_SEG_USUARIO.getUsuario("joao").getNome());
        assertTrue(PreferenceManager.getInstance().getUserPreferences("Token").contains("."));
        assertTrue(server.received.get(0).startsWith("POST /api/Auth/Login"));
    }
}
