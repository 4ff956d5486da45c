/*
 * Drives the launch screen under Robolectric and checks where it sends the user next: the
 * permissions screen, the privacy policy, the no-storage screen or the Esri login. It also checks
 * how a link in the launching intent becomes the shared point held in
 * GISagriApplication.GISagriShareParameter. Each test builds SplashScreenActivity from a VIEW
 * intent and reads the next started activity through AppDriver, and the preferences set beforehand
 * pick the branch that runs.
 */
package com.telrenor.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** Job 1: the launcher's gate (permissions, privacy policy, storage) and the links it reads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // The shared point is static and outlives a test. Without this reset, a point parsed in
        // one test would remain in the next, and the final null check of the link test would
        // depend on test order.
        GISagriApplication.GISagriShareParameter = null;
    }

    /**
     * Builds and fully sets up the launch activity. A null data leaves the intent without a URI,
     * as in a plain launch.
     */
    private static SplashScreenActivity splash(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    @Test
    public void missingPermissionsOpenThePermissionsScreen() {
        splash(null);
        Intent next = AppDriver.next(500);
        assertEquals(PermissionsRequiredActivity.class.getName(), next.getComponent().getClassName());

        // Denied with do-not-ask-again, the dialog is refused at once: the app's settings open,
        // and the screen closes once they grant every permission.
        PermissionsRequiredActivity screen = AppDriver.open(next);
        screen.findViewById(R.id.permissions_button).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.next().getAction());
        // Reads the permissions the screen actually asked for, so the denied result passed back
        // names the same ones.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppDriver.next().getAction());
        AppDriver.grantPermissions();
        // The screen closes itself only after all permissions are granted outside it, so the test
        // waits rather than asserting at once.
        AppDriver.waitFor(screen::isFinishing);
    }

    @Test
    public void privacyPolicyMustBeAcceptedBeforeClientAuthentication() {
        AppDriver.grantPermissions();
        SplashScreenActivity splash = splash(null);
        Intent policy = AppDriver.next(500);
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // On first access the policy is opened with needAcceptance set, not as a read-only page.
        assertTrue(policy.getBooleanExtra("needAcceptance", false));

        Activity declined = AppDriver.open(policy);
        declined.findViewById(R.id.activity_privacy_policy_decline).performClick();
        assertTrue(declined.isFinishing());
        // Feeds the declined screen's result back to the splash, which must keep the first-access
        // flag and open the policy again.
        AppDriver.returnResult(splash, policy, declined);
        assertTrue(PreferenceManager.getInstance().isAppFirstAccess());
        Intent again = AppDriver.next();
        assertEquals(PrivacyPolicyActivity.class.getName(), again.getComponent().getClassName());

        Activity accepted = AppDriver.open(again);
        accepted.findViewById(R.id.activity_privacy_policy_accept).performClick();
        // Only acceptance clears the first-access flag, after which the launcher opens client
        // authentication and finishes itself.
        AppDriver.returnResult(splash, again, accepted);
        assertFalse(PreferenceManager.getInstance().isAppFirstAccess());
        assertEquals(ClientAuthenticationActivity.class.getName(), AppDriver.next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unusableStorageOpensNoSdCardScreen() {
        AppDriver.grantPermissions();
        // Marking first access as done skips the policy step, so the storage setting is what
        // decides the next screen.
        PreferenceManager.getInstance().registerAppFirstAccess();
        PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", "EXTERNAL");
        splash(null);
        assertEquals(NoSDCardActivity.class.getName(), AppDriver.next(500).getComponent().getClassName());
    }

    @Test
    public void savedLicenceGoesToEsriLogin() {
        AppDriver.grantPermissions();
        PreferenceManager.getInstance().registerAppFirstAccess();
        // A stored licence sends the launcher straight to the login instead of client
        // authentication.
        PreferenceManager.getInstance().setLicense("OK");
        splash(null);
        assertEquals(EsriLoginActivity.class.getName(), AppDriver.next(500).getComponent().getClassName());
    }

    @Test
    public void linksBecomeTheSharedPoint() throws Exception {
        AppDriver.grantPermissions();
        String json = "{\"x\":-5191161.8,\"y\":-2698668.7,\"zoom\":15}";
        // The q value is the JSON point, Base64-encoded without line breaks and then URL-encoded,
        // so the launcher has to undo both layers.
        String q = URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        splash("http://share.mapapp.example/?q=" + q);
        assertEquals(-5191161.8, GISagriApplication.GISagriShareParameter.getX(), 0.01);
        assertEquals(15, GISagriApplication.GISagriShareParameter.getZoom());

        // A geo URI carries latitude,longitude and z as zoom; the test expects it turned into the
        // same x and y as the JSON point, within 1 unit, and zoom 12.
        splash("geo:-23.55,-46.633?z=12");
        assertEquals(-5191161.8, GISagriApplication.GISagriShareParameter.getX(), 1);
        assertEquals(-2698668.7, GISagriApplication.GISagriShareParameter.getY(), 1);
        assertEquals(12, GISagriApplication.GISagriShareParameter.getZoom());

        // A maps.google.com link of the form q=loc:lat,lon also yields the point.
        splash("https://maps.google.com/maps?q=loc:-23.55,-46.633");
        assertNotNull(GISagriApplication.GISagriShareParameter);
        assertEquals(-2698668.7, GISagriApplication.GISagriShareParameter.getY(), 1);

        // A place name without coordinates yields no point and replaces the earlier one with null.
        splash("https://maps.google.com/maps?q=Campinas");
        assertNull(GISagriApplication.GISagriShareParameter);
    }
}
