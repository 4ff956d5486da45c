/*
 * Decides where the app goes after the splash screen, and reads any incoming link into a shared
 * map point. onCreate calls startSplashScreen, which sends the user to the permission screen until
 * PermissionsRequiredActivity.checkPermissions passes; when that screen returns, onActivityResult
 * runs the check again. Once permissions are granted, the intent's data string goes to three
 * parsers in turn. Each parser writes GISagriApplication.GISagriShareParameter only when its own
 * pattern matches, so a later match replaces an earlier one. After a short delay, startApplication
 * shows the privacy policy or the no-storage screen, whose results loop back into it; otherwise it
 * opens the login or client authentication screen and finishes.
 */
package com.telrenor.gisagri;

import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Base64;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.net.URLDecoder;

public class SplashScreenActivity  extends AppCompatActivity {

    /**
     * Delay in milliseconds before startApplication runs once permissions are granted.
     */
    private static int SPLASH_TIME_OUT = 500;
    /**
     * Request codes that onActivityResult uses to tell which child screen returned, so each must
     * stay distinct.
     */
    public static final int REQUEST_PERMISSION_ACTIVITY_CODE = 5760;
    public static final int NO_SDCARD_ACTIVITY_CODE = 5761;
    public static final int PRIVACY_POLICY_ACTIVITY_CODE = 5762;
    /**
     * Used by tryGetGISagriShareParams to turn the decoded share payload into a
     * GISagriLinkPointParam.
     */
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.splash_screen);
        startSplashScreen();
    }

    public void startSplashScreen(){

        // Until permissions pass, nothing is parsed or started; the permission screen's result
        // calls back into this method, so this check repeats after each return.
        if (!PermissionsRequiredActivity.checkPermissions()) {
            showRequirePermission();
        } else {
            // The data string is null when the activity was launched without a link; in that case
            // no parser runs and any existing share parameter is left unchanged.
            String params = getIntent().getDataString();
            if(params!=null) {
                tryGetGISagriShareParams(params);
                getParamGeo(params);
                getParamMapsWeb(params);
            }
            // The Handler is created on the main thread, so startApplication runs there after
            // SPLASH_TIME_OUT.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startApplication();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    private void showRequirePermission(){
        // launch the activity that asks the user for the required permissions
        Intent reqPermissionIntent = new Intent(this, PermissionsRequiredActivity.class);
        startActivityForResult(reqPermissionIntent, REQUEST_PERMISSION_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are ignored. Any return from the permission screen re-checks permissions,
        // and any return from the privacy or storage screen re-runs startApplication, which only
        // moves on once both its checks pass.
        if (requestCode == REQUEST_PERMISSION_ACTIVITY_CODE)
            startSplashScreen();

        else if(requestCode == NO_SDCARD_ACTIVITY_CODE || requestCode == PRIVACY_POLICY_ACTIVITY_CODE){
            startApplication();
        }
    }

    protected  void startApplication(){

        // Order matters: privacy acceptance is checked before storage, and the app leaves the
        // splash screen only when both pass.
        if(PreferenceManager.getInstance().isAppFirstAccess()){
            Intent privacyPolicy = new Intent(this, PrivacyPolicyActivity.class);
            privacyPolicy.putExtra("needAcceptance", true);
            startActivityForResult(privacyPolicy, PRIVACY_POLICY_ACTIVITY_CODE);
        }else if( !FileManager.isStorageUsable()){
            // launch the activity shown when the storage is not usable
            Intent reqPermissionIntent = new Intent(this, NoSDCardActivity.class);
            startActivityForResult(reqPermissionIntent, NO_SDCARD_ACTIVITY_CODE);
        } else{
            Intent newIntent;

            // verify if there is a license on preference manager to redirect to login or client authentication
            String license = PreferenceManager.getInstance().getGeneralPreferences("license");
            // A null or empty license sends the user to client authentication instead.
            if(license != null && !license.isEmpty())
                newIntent = new Intent(this, EsriLoginActivity.class);
            else
                newIntent = new Intent(this, ClientAuthenticationActivity.class);

            startActivity(newIntent);
            // Finishing removes the splash screen from the back stack; the earlier branches keep
            // it alive so it can receive their results.
            finish();
        }
    }

    private void tryGetGISagriShareParams(String param){
        try{
            // Only links containing this host are treated as share links; any other data string
            // leaves the parameter untouched here.
            if(param.contains("share.mapapp.example")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                // Without this the sanitizer would drop q, since no parameter is registered with
                // it.
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(param);
                // The sanitizer URL-decodes the q value, which is then Base64-decoded and read as
                // UTF-8 JSON for a GISagriLinkPointParam. A missing or malformed q throws and is
                // only logged below.
                byte[] data = Base64.decode(sanitizer.getValue("q"), Base64.DEFAULT);
                String text = new String(data, "UTF-8");

                Type GISagriLinkPointParamType = new TypeToken<GISagriLinkPointParam>() {}.getType();

                GISagriApplication.GISagriShareParameter = gson.fromJson(text, GISagriLinkPointParamType);
            }
        }catch(Exception e){
            ExceptionManager.manageException(getClass().getName(), "tryGetGISagriShareParams", e);
        }
    }

    /**
     * Reads a geo URI of the form geo:lat,lon with an optional z value. For example,
     * "geo:45.5,9.2?z=12" splits into "45.5,9.2" and "z=12", so x=9.2 and y=45.5 are projected and
     * the zoom becomes 12.
     */
    private void getParamGeo(String param){
        try{
            if(param.contains("geo:")){
                String mapParam = param.replace("geo:", "");
                String [] params = mapParam.split("\\?");
                String sCoordinates = params[0];

                String [] coordinates = sCoordinates.split(",");
                // Latitude comes first in the text, so index 1 is the longitude used as x.
                double x = Double.parseDouble(coordinates[1]);
                double y = Double.parseDouble(coordinates[0]);

                Point geoPoint = new Point(x, y);
                // Converts degrees in WGS84 to Web Mercator coordinates before they are stored.
                Point inputPoint = (Point) GeometryEngine.project(geoPoint,
                        SpatialReference.create(SpatialReference.WKID_WGS84),
                        SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                GISagriLinkPointParam point = new GISagriLinkPointParam(inputPoint.getX(), inputPoint.getY());

                if (params.length > 1 && params[1].contains("z=")) {

                    String[] pairs = params[1].split("&");

                    String name, value;
                    int idx;

                    for (String pair : pairs) {
                        idx = pair.indexOf("=");
                        // A pair without "=", or one starting with "=", keeps its raw text as the
                        // name.
                        name = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                        if("z".equals(name)){
                            value =  idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                            // A z with no value leaves value null, so parseInt throws; the catch
                            // logs it and the point is never stored.
                            point.setZoom( Integer.parseInt(value));
                            break;
                        }
                    }
                }

                // Set only after the whole parse succeeds; any exception above leaves the earlier
                // value in place.
                GISagriApplication.GISagriShareParameter = point;
            }
        }catch(Exception e){
            ExceptionManager.manageException(getClass().getName(), "getParamGeo", e);
        }
    }

    /**
     * Reads a maps.google.com link whose q value is loc:lat,lon. For example, "...?q=loc:45.5,9.2"
     * gives the value "45.5,9.2", so x=9.2 and y=45.5, which are then projected to Web Mercator.
     */
    private void getParamMapsWeb(String param){
        try{
            if(param.contains("maps.google.com")){
                // A link with no "?" throws here; the catch logs it and the parameter is left
                // unchanged.
                String qs = param.split("\\?")[1];
                if(qs.contains(" ")){
                    // Everything after the first space is dropped, so only the first token of the
                    // query is parsed.
                    qs = qs.split(" ")[0];
                }
                GISagriLinkPointParam point = null;
                if (qs.contains("loc:")) {

                    String[] pairs = qs.split("&");

                    String name, value;
                    int idx;

                    for (String pair : pairs) {
                        idx = pair.indexOf("=");
                        name = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                        if("q".equals(name)){
                            value =  idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                            if(value != null && value.contains("loc:")){
                                value = value.replace("loc:", "");

                                String[] coordinates = value.split(",");
                                double x = Double.parseDouble(coordinates[1]);
                                double y = Double.parseDouble(coordinates[0]);

                                Point googleMapsPoint = new Point(x, y);
                                Point inputPoint = (Point) GeometryEngine.project(googleMapsPoint,
                                        SpatialReference.create(SpatialReference.WKID_WGS84),
                                        SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                                point =  new GISagriLinkPointParam(inputPoint.getX(), inputPoint.getY());
                                // Only the first q pair carrying loc: is used.
                                break;
                            }
                        }
                    }
                }
                // Stores null when no q pair held loc:, which clears any point set by the earlier
                // parsers.
                GISagriApplication.GISagriShareParameter = point;
            }
        }catch(Exception e){
            ExceptionManager.manageException(getClass().getName(), "getParamMapsWeb", e);
        }
    }
}
