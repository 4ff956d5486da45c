package com.telrenor.gisagri;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Drives the app as a person and the Android host would: grants permissions, runs what is due on
 * the main thread, opens the activity that the app started and hands results back.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The stand-in server's user joao (password segredo, user code 7), as its users.json holds it. */
    public static java.util.Map<String, Object> joao() {
        java.util.Map<String, Object> user = new java.util.HashMap<>();
        user.put("login", "joao");
        user.put("password", "segredo");
        user.put("nome", "João Campos");
        user.put("cdUsuario", 7);
        return user;
    }

    /** Starts the stand-in server on a new data folder whose user is joao. */
    public static StandInServer serverWithJoao() throws java.io.IOException {
        StandInServer server = new StandInServer(java.nio.file.Files.createTempDirectory("standin").toFile()).start();
        server.writeJson("users.json", java.util.Collections.singletonList(joao()));
        return server;
    }

    /**
     * A map that the signed-in user has downloaded: "Fazenda Boa Vista", with the geodatabase
     * fazenda.geodatabase of the folder, over the given Web Mercator extent.
     */
    public static void downloadedMap(String id, java.io.File folder, double llX, double llY, double urX, double urY) {
        com.telrenor.gisagri.models.Map map = new com.telrenor.gisagri.models.Map();
        map.setCdMapaRuntime(id);
        map.setName("Fazenda Boa Vista");
        map.setDescription("Talhões");
        map.setDataCriacaoArquivo(new java.util.Date());
        map.setUnZipPath(folder.getAbsolutePath() + "/");
        map.setGeoDatabaseName("fazenda.geodatabase");
        map.setLlX(llX);
        map.setLlY(llY);
        map.setUrX(urX);
        map.setUrY(urY);
        org.junit.Assert.assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map));
        org.junit.Assert.assertTrue(Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(id));
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Writes what a licensed install holds once the licence server has accepted its key (Basic
     * ArcGIS level, production environment), with the base URL pointing at the stand-in server.
     */
    public static void licensedInstall(StandInServer server, boolean syncCenter) {
        grantPermissions();
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.registerAppFirstAccess();
        preferences.setGeneralPreferences("licensingHost", server.getUrl());
        preferences.setLicense("OK");
        preferences.setGeneralPreferences("ESRILicense", "BASIC");
        preferences.setGeneralPreferences("clientID", "gisagri-client-id");
        preferences.setGeneralPreferences("clientKey", "CLIENTE-1");
        preferences.setGeneralPreferences("client", "Cliente Teste");
        preferences.setGeneralPreferences("ambiente", "PRD");
        preferences.setGeneralPreferences("baseUrlPrd", server.getBaseUrl());
        if (syncCenter) {
            preferences.setEnvironmentPreference("PRD", "GISAGRI_SYNC_CENTER", "S");
        }
        FileManager.createApplicationDirectories(true);
        // As the licence acceptance does: the next access opens this install's database.
        Database.disconnectDataBase();
        // A new process: FileProvider keeps the storage roots that the first test's process read.
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher to the sign-in screen of a licensed install; returns AppLoginActivity. */
    public static Activity toSignIn() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity esriLogin = open(next(500));
        return open(next());
    }

    /** Types the user and password on the sign-in screen and taps the button. */
    public static void typeSignIn(Activity appLogin, String login, String password) {
        ((TextView) appLogin.findViewById(R.id.lgn_edt_user)).setText(login);
        ((TextView) appLogin.findViewById(R.id.lgn_edt_pass)).setText(password);
        appLogin.findViewById(R.id.lgn_btn_login).performClick();
    }

    /** Signs in from the launcher as a user of the stand-in server and opens the screen that follows. */
    public static Activity signIn(String login, String password) {
        Activity appLogin = toSignIn();
        typeSignIn(appLogin, login, password);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next()) != null);
        return open(started[0]);
    }

    /** Runs the main looper for the given time, then returns the next activity the app started, or null. */
    public static Intent next(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Intent next() {
        return next(0);
    }

    /** Runs the main looper while background work (AsyncTasks, the server) goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished child's result back to the caller that started it for a result. */
    public static void returnResult(Activity caller, Intent started, Activity child) {
        shadowOf(caller).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The title and the shown texts of the activity and of the dialog on top of it. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                .append(": ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            text.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
