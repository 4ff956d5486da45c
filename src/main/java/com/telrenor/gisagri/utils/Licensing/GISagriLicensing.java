/*
 * Sends a license code to a licensing REST service and turns the answer into stored preferences.
 * licensingApplication builds a JSON request, adding user and device details only when
 * authorizing, posts it, and on success parses the returned license with Gson and passes it to
 * saveCustomerInformation. That method walks each environment, writing its settings through
 * saveEnvironmentSetting, choosing a default environment and trying device registration. It then
 * stores the license type, general settings, customer name, chosen environment and an optional
 * logo. Failures are logged and rethrown to the caller, except the logo download and device
 * registration, which are only logged.
 */
package com.telrenor.gisagri.utils.Licensing;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.License.ApplicationEnvironment;
import com.telrenor.gisagri.models.License.License;
import com.telrenor.gisagri.models.License.Setting;
import com.telrenor.gisagri.utils.AndroidUtils;
import com.telrenor.gisagri.utils.DateDeserializer;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.InflorHub.InflorHub;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GISagriLicensing {

    /**
     * Used only for the connectivity check; string resources come from the application context
     * instead.
     */
    private Context context;
    private static String URL_GET_APP_LICENCE_INFO = "https://api.licensing.example/gisrest/api/Licensing/ApplicationLicenseInfo";
    private static String URL_AUTH_APP = "https://api.licensing.example/gisrest/api/Licensing/AuthorizeApplication";
    // The general preference "licensingHost" points the licensing calls at another host.
    private static final String LICENSING_HOST = "https://api.licensing.example";

    public GISagriLicensing(Context context) {
        this.context = context;
    }

    /**
     * Same as calling the two-argument form with authorize set to true, so the authorization
     * endpoint is used.
     */
    public void licensingApplication(String licenseCode) throws Exception {
        licensingApplication(licenseCode, true);
    }

    public void licensingApplication(String licenseCode, boolean authorize) throws Exception {

        try {
            String url;
            if(authorize){
                url = URL_AUTH_APP;
            }else{
                url = URL_GET_APP_LICENCE_INFO;
            }
            // Swaps the default host prefix for the stored "licensingHost" preference; when that
            // preference is absent the default comes back and the URL is unchanged.
            url = url.replace(LICENSING_HOST, PreferenceManager.getInstance().getGeneralPreferences("licensingHost", LICENSING_HOST));

            // Fails before any request is built when the device is offline, so no network call is
            // attempted.
            if (!RestConnectionManager.isOnline(context)) {
                throw new Exception(GISagriApplication.getAppContext().getString(R.string.txt_dlg_nconn));
            }

            JSONObject json = new JSONObject();
            // On a fresh JSONObject, accumulate with a new key behaves like put, so each field
            // holds a single value.
            json.accumulate("key", licenseCode);

            if(authorize) {
                String email = AndroidUtils.getPrimaryEmail();
                // An empty e-mail is replaced by a fixed literal so "idUser" is never sent blank.
                if("".equals(email)){
                    email = "desconhecido";
                }
                json.accumulate("idUser", email);
                json.accumulate("os", "A");
                json.accumulate("osVersion", AndroidUtils.getAndroidVersion());
                json.accumulate("deviceInfo", AndroidUtils.getDeviceInfo());
            }
            String sJsonReturn = RestConnectionManager.POST(url, json);
            JSONObject jsonReturn = new JSONObject(sJsonReturn);

            // getBoolean throws a JSONException if "success" is missing, which reaches the catch
            // below like any other failure.
            if (jsonReturn.getBoolean("success")) {

                Gson gsonAdn = new GsonBuilder().registerTypeAdapter(Date.class,new DateDeserializer()).create();
                Type token = new TypeToken<License>(){}.getType();
                License licenseInfo = gsonAdn.fromJson(jsonReturn.getJSONObject("obj").toString(),token);
                saveCustomerInformation(licenseInfo);

            } else {
                // The server's "msg" text becomes the exception message shown to the caller.
                throw new Exception(jsonReturn.getString("msg"));
            }

        } catch (Exception e) {
            ExceptionManager.manageException("GISagriLicensing", "licensingApplication", e);
            // Logs first, then rethrows the same exception so callers still see the original
            // failure.
            throw e;
        }
    }

    /**
     * Throws if the license is null, has no environments, or any environment has no settings.
     * Environment settings are written before the license type is checked, so a rejected type
     * still leaves them stored.
     */
    private static void saveCustomerInformation(License License) throws Exception {

        String environment = null;

        if(License == null){
            throw new Exception(GISagriApplication
                    .getAppContext().getString(R.string.msg_error_gisagri_licensing_no_license_info));
        }else if(License.getEnvironments() == null || License.getEnvironments().size() == 0){
            throw new Exception(GISagriApplication
                    .getAppContext().getString(R.string.msg_error_gisagri_licensing_no_configs));
        }

        // Settings are written per environment in list order; keys that map to general
        // preferences, such as TRIAL_USER, are overwritten by later environments.
        for(ApplicationEnvironment applicationEnvironment : License.getEnvironments()){
            if(applicationEnvironment.getSettings() == null || applicationEnvironment.getSettings().size() == 0){
                throw new Exception(String.format(GISagriApplication
                                .getAppContext().getString(R.string.msg_error_gisagri_licensing_environment_no_settings),
                        applicationEnvironment.getID()));
            }

            for(Setting setting : applicationEnvironment.getSettings()){
                saveEnvironmentSetting(setting.getKey(),setting.getValue(),applicationEnvironment.getID());
            }

            // Must run after the settings loop, because checkInflorHubToRegister reads the
            // environment preferences that loop has just stored.
            environment = choiceDefaultEnvironment(environment,applicationEnvironment.getID());
            checkInflorHubToRegister(applicationEnvironment.getID());
        }

        switch (License.getLicenseType().getLicenseTypeID()){
            case "TRIAL":
                // These trial credentials are written after the environment loop, so they replace
                // any TRIAL_USER or TRIAL_PASSWORD values from the environments.
                PreferenceManager.getInstance().setLicense("TRIAL");
                PreferenceManager.getInstance().setGeneralPreferences("trialUser","trial");
                PreferenceManager.getInstance().setGeneralPreferences("trialPass","<TRIAL_PASSWORD>");
            break;
            case "BASIC":
            case "STANDARD":
                PreferenceManager.getInstance().setLicense("OK");
                PreferenceManager.getInstance().setGeneralPreferences("ESRILicense",License.getLicenseType().getLicenseTypeID());
                PreferenceManager.getInstance().setGeneralPreferences("clientKey",License.getLicenseKey());
                // Only BASIC and STANDARD licenses disconnect the database here.
                Database.disconnectDataBase();
            break;
            default:
                throw new Exception(String.format(GISagriApplication
                                .getAppContext().getString(R.string.msg_error_gisagri_licensing_unknow_type),
                        License.getLicenseType().getLicenseTypeID()));
        }

        // General settings are saved after the type switch, so a general setting with a key such
        // as "trialUser" overrides the value set above.
        saveGeneralSettings(License.getSettings());
        PreferenceManager.getInstance().setGeneralPreferences("client",License.getCustomer().getName());
        // Stores the environment chosen across all environments, for example "PRD" when the list
        // holds DEV and PRD.
        PreferenceManager.getInstance().setGeneralPreferences("ambiente",environment);

        // Logo download is optional; its errors are logged and swallowed, so licensing still
        // succeeds without a logo.
        if(License.getCustomer().getIdentityCustom()!=null && License.getCustomer().getIdentityCustom().getUrlLogo()!=null){
            try {
                DownloadManager modelDownload = new DownloadManager();
                File saveFolder = new File(FileManager.getPrincipalSystemFolderOnlyToRead()+"/.metadata/images");
                FileManager.createDirectoryFromPath(saveFolder);
                File iconFile = modelDownload.downloadFile(License.getCustomer().getIdentityCustom().getUrlLogo(), saveFolder.getPath(), null);
                PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo",iconFile.getPath());
            }catch(Exception e){
                ExceptionManager.manageException("GISagriLicensing", "saveCustomerInformation", e);
            }
        }

    }

    /**
     * A null list is skipped; each setting is stored under its own key as a general preference.
     */
    private static void saveGeneralSettings(List<Setting> Settings){
        if(Settings != null){
            for(Setting setting : Settings){
                PreferenceManager.getInstance().setGeneralPreferences(setting.getKey(),setting.getValue());
            }
        }
    }

    /**
     * Maps the REST URL and trial credential keys to fixed preferences; every other key is stored
     * per environment under its original name.
     */
    private static void saveEnvironmentSetting(String Setting, String SettingValue, String Environment) throws Exception{
        switch (Setting){
            case "URL_GIS_REST":
                saveGIS_REST_APISetting(Environment,SettingValue);
                break;
            case "TRIAL_USER":
                PreferenceManager.getInstance().setGeneralPreferences("trialUser",SettingValue);
                break;
            case "TRIAL_PASSWORD":
                PreferenceManager.getInstance().setGeneralPreferences("trialPass",SettingValue);
                break;
            default:
                PreferenceManager.getInstance().setEnvironmentPreference(Environment,Setting,SettingValue);
                break;
        }
    }

    /**
     * Only DEV, QAS and PRD are accepted; any other environment ID throws, but only when that
     * environment carries a URL_GIS_REST setting.
     */
    private static void saveGIS_REST_APISetting(String Environment, String SettingValue) throws Exception{
        switch (Environment){
            case "DEV":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlDev",SettingValue);
            break;
            case "QAS":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlQas",SettingValue);
            break;
            case "PRD":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlPrd",SettingValue);
            break;
            default:
                throw new Exception(String.format(GISagriApplication.getAppContext().
                        getString(R.string.msg_error_gisagri_licensing_environment_not_found),Environment));
        }
    }

    // Picks the preferred environment: PRD over QAS over DEV; otherwise keeps the earlier one.
    private static String choiceDefaultEnvironment(String oldEnvironment, String newEnvironment){
        // Trace: old "DEV", new "QAS" gives "QAS"; old "QAS", new "DEV" keeps "QAS"; old null
        // takes the new value, even an unknown ID.
        String result = newEnvironment;

        if(oldEnvironment != null){
            if("PRD".equals(oldEnvironment)){
                result = oldEnvironment;
            }else if(!("PRD".equals(newEnvironment) || ("QAS".equals(newEnvironment) && "DEV".equals(oldEnvironment)))){
                result = oldEnvironment;
            }
        }
        return result;
    }

    /**
     * Registers the device only when the environment has a non-empty URL_INFLOR_HUB value; all
     * errors, including a missing company code or a non-numeric one, are logged and not rethrown.
     */
    private static void checkInflorHubToRegister(String Environment){

        try {
            String inflorhubUrl = PreferenceManager.getInstance().getEnvironmentPreference(Environment,"URL_INFLOR_HUB");
            if(inflorhubUrl != null && !inflorhubUrl.isEmpty()) {
                String inflorhubCDEMPRESAStr = PreferenceManager.getInstance().getEnvironmentPreference(Environment, "INFLOR_HUB_CD_EMPRESA");
                if(inflorhubCDEMPRESAStr != null && !inflorhubCDEMPRESAStr.isEmpty()) {
                    // A value such as "12a" throws NumberFormatException, which the catch below
                    // logs.
                    int inflorhubCD_EMPRESA = Integer.parseInt(inflorhubCDEMPRESAStr);
                    InflorHub.registerDevice(GISagriApplication.getAppContext(), Environment,
                            inflorhubCD_EMPRESA, Build.MODEL);
                }else{
                    throw new Exception(GISagriApplication.getAppContext().
                            getString(R.string.msg_error_inflor_hub_cd_empresa_not_found));
                }
            }
        }catch (Exception e) {
            ExceptionManager.manageException("GISagriLicensing", "registerApplicationWithInflorHub", e);
        }
    }

}
