package com.telrenor.gisagri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

/**
 * Starts the app as a person would on a new install: the launcher SplashScreenActivity under
 * Robolectric, with the stand-in server from stubs/ running, printing each screen it reaches.
 * Run with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * (surefire's default includes don't match this class, so the test command doesn't run it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static Activity show(Intent intent) {
        Activity activity = AppDriver.open(intent);
        System.out.println(AppDriver.screen(activity));
        return activity;
    }

    @Test
    public void launch() throws Exception {
        StandInServer server = new StandInServer(new File("target/standin-data")).start();
        try {
            com.telrenor.gisagri.utils.PreferenceManager.getInstance()
                    .setGeneralPreferences("licensingHost", server.getUrl());
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            System.out.println(AppDriver.screen(splash));

            // The permissions screen: the user taps the button and grants everything.
            Intent started = AppDriver.next(500);
            Activity permissions = show(started);
            permissions.findViewById(R.id.permissions_button).performClick();
            // The host's permission request, which it answers here and which opens none of the app's screens.
            AppDriver.next();
            AppDriver.grantPermissions();
            String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            permissions.onRequestPermissionsResult(
                    shadowOf(permissions).getLastRequestedPermission().requestCode, asked, granted);
            AppDriver.returnResult(splash, started, permissions);

            // The privacy policy: the user accepts it.
            started = AppDriver.next(500);
            Activity policy = show(started);
            policy.findViewById(R.id.activity_privacy_policy_accept).performClick();
            AppDriver.returnResult(splash, started, policy);

            // Client authentication: the user types a client key, which the licensing server refuses.
            Activity clientAuth = show(AppDriver.next());
            ((EditText) clientAuth.findViewById(R.id.client_auth_edt_chave)).setText("CLIENTE-DEMO");
            clientAuth.findViewById(R.id.client_auth_btn_entrar).performClick();
            AppDriver.waitFor(() -> !server.received.isEmpty());
            AppDriver.waitFor(() -> AppDriver.screen(clientAuth).contains(clientAuth.getString(R.string.msg_error)));
            System.out.println(AppDriver.screen(clientAuth));
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

            // Behind the licence check: the preferences a licensed install holds, a user of the
            // server's data folder, and the start again from the launcher to the hub.
            System.out.println("== (a licensed install, signing in as joao)");
            server.writeJson("users.json", java.util.Arrays.asList(AppDriver.joao()));
            AppDriver.licensedInstall(server, false);
            Activity appLogin = AppDriver.toSignIn();
            System.out.println(AppDriver.screen(appLogin));
            AppDriver.typeSignIn(appLogin, "joao", "segredo");
            Intent[] hub = new Intent[1];
            AppDriver.waitFor(() -> (hub[0] = AppDriver.next()) != null);
            show(hub[0]);
        } finally {
            server.stop();
        }
    }
}
