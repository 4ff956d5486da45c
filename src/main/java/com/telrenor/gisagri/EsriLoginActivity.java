/*
 * Decides at startup which ArcGIS Runtime license level the app runs under, then either opens the
 * app's own login or returns a JSON result to a calling activity. onCreate reads the stored
 * "ESRILicense" preference and the runtime license level. When neither yields Standard, it shows
 * dialogs that lead to a cached license file, an OAuth sign-in view placed in mViewContainer, or a
 * temporary Basic fallback. After OAuth, setStandardLicenseFromPortal fetches the portal license,
 * applies it and saves it to licenseinfo.json, so that later launches can apply it without the
 * portal. Completed paths end in finishESRIAuth, and the "ESRILicense" preference is the state
 * these methods share to tell each other which license was reached.
 */
package com.telrenor.gisagri;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.esri.android.oauth.OAuthView;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.LicenseInfo;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.runtime.LicenseLevel;
import com.esri.core.runtime.LicenseResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.fragments.utils.ESRILoginHelpFragment;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkReturn;
import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.security.Authentication;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.AGOLUtils;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.NotificationUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity whose dialog listeners, AsyncTask and OAuth callback all call back into its instance
 * methods, so they share isGISagriLinkRequest, mOAuthView and helpFragment.
 */
public class EsriLoginActivity extends AppCompatActivity{

    /**
     * Chave que identifica o retorno do login proveniente do GISagriMap
     */
    public static final String PARAM_REQUEST_ORIGIN = "PARAM_REQUEST_ORIGIN";

    /**
     * Tempo de expiração para o token (API ArcGIS)
     */
    private static final int OAUTH_EXPIRATION_NEVER =-1;

    /**
     * Nome do arquivo utilizado para gravar dados sobre a licença
     */
    private static final String LICENSE_INFO_FILE_NAME = "licenseinfo.json";

    /**
     * Cliente ID da aplicação ArcGIS, lido das preferências
     */
    private static String CLIENT_ID = PreferenceManager.getInstance().getGeneralPreferences("clientID");

    /**
     * URL da instância do AGOL que irá fornecer o token
     */
    private static final String AGOL_URL ="https://www.arcgis.com";

    /**
     * Container para OAuthView
     */
    public FrameLayout mViewContainer;

    /**
     * View para o processo de autanticação OAuth do ArcGIS
     */
    public OAuthView mOAuthView;


    /**
     * Indica que é uma requisição originada no GISagriMap
     */
    private boolean isGISagriLinkRequest = false;


    /**
     * Stored in "ESRILicense" by forceBasicLicense; when onCreate finds it, every license dialog
     * is skipped and the activity continues on Basic.
     */
    public static String BASIC_LICENSE = "BASIC";

    /**
     * Stored when Basic is accepted only for now; onCreate then offers the OAuth retry dialog
     * (dialogClickListener) instead of the first license prompt.
     */
    public static String BASIC_LICENSE_TEMP = "BASIC_TEMP";

    /**
     * Written only by writeLicenseInfoToFileSystem after a valid Standard license is applied;
     * finishESRIAuth reads it to choose the result sent back to a link request.
     */
    public static String STANDARD_LICENSE = "STANDARD";

    /**
     * Non-null while the help fragment is shown, which makes onBackPressed close the help instead
     * of leaving the screen.
     */
    private ESRILoginHelpFragment helpFragment;
    /**
     * Processo de login na plataforma ArcGIS
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esri_login);

        mViewContainer =(FrameLayout)findViewById(R.id.esri_login_container_oauth);

        Bundle extras = getIntent().getExtras();
        // Only the extra value "ESRI_AUTH" marks a request that expects a result; a missing bundle
        // or missing extra leaves the flag false, and the null checks come before equals.
        isGISagriLinkRequest = (extras != null && extras.getString(PARAM_REQUEST_ORIGIN) != null && extras.getString(PARAM_REQUEST_ORIGIN).equals("ESRI_AUTH"));

        Button helpButton = (Button) findViewById(R.id.esri_login_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showESRILoginHelp();
            }
        });

        // Checks run in order: a saved permanent Basic choice wins, then a license already valid
        // in the runtime (or a trial build), and only otherwise the dialogs below.
        if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(BASIC_LICENSE)){
            // Basic still needs the client ID set on the runtime before moving on.
            ArcGISRuntime.setClientId(CLIENT_ID);
            finishESRIAuth();
        }else if(isAGOLLicenseValid()){
            finishESRIAuth();
        }else {
            // First prompt: positive tries Standard (cached file, or OAuth after an intranet
            // check); negative stores BASIC_TEMP so the next launch shows the retry dialog
            // instead.
            DialogInterface.OnClickListener dialogPrimClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            initializeStandardLicense();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE_TEMP);
                            NotificationUtils.checkNotificationForLicence(EsriLoginActivity.this);
                            finishESRIAuth();
                            break;
                    }
                }
            };

            // Retry prompt once BASIC_TEMP is stored: positive opens OAuth sign-in directly;
            // negative continues on Basic without changing the preference.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            signInWithOAuth();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            NotificationUtils.checkNotificationForLicence(EsriLoginActivity.this);
                            finishESRIAuth();
                            break;
                    }
                }
            };

            // Offline alert, where OAuth cannot run: acknowledging it stores BASIC_TEMP and
            // continues.
            DialogInterface.OnClickListener dialogAlert = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE_TEMP);
                    finishESRIAuth();
                }
            };

            LicenseLevel licenseLevel = ArcGISRuntime.License.getLicenseLevel();
            NotificationUtils.checkNotificationForLicence(this);

            // Dialogs appear only when the login is deemed expired and the runtime is at Basic.
            // For example, expired, Basic, preference not BASIC_TEMP and offline gives the alert
            // that stores BASIC_TEMP.
            if (AGOLUtils.isLoginExpirado() && licenseLevel == LicenseLevel.BASIC) {

                if (!PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(BASIC_LICENSE_TEMP)) {
                    if (RestConnectionManager.isOnline(this)) {
                        DialogUtils.showConfirmDialog(this, getString(R.string.lgn_esri_msg_basic_title), getString(R.string.lgn_esri_msg_basic_msg_confim), getString(R.string.lgn_esri_btn_basic_yes), dialogPrimClickListener, getString(R.string.lgn_esri_btn_basic_no), dialogPrimClickListener);
                    } else {
                        DialogUtils.showAlertDialogWithAction(this, getString(R.string.lgn_esri_msg_basic_title), getString(R.string.lgn_esri_msg_basic_msg), dialogAlert);
                    }
                } else {
                    if (RestConnectionManager.isOnline(this)) {
                        DialogUtils.showConfirmDialog(this, getString(R.string.lgn_esri_msg_basic_title), getString(R.string.lgn_esri_msg_basic_msg_confim), getString(R.string.lgn_esri_btn_basic_yes), dialogClickListener, getString(R.string.lgn_esri_btn_basic_no), dialogClickListener);
                    } else {
                        finishESRIAuth();
                    }
                }
            } else {
                // Online status is passed as the connectivity flag. With no cached license and no
                // connection, initializeStandardLicense returns without further action and this
                // screen stays open.
                initializeStandardLicense(RestConnectionManager.isOnline(this));
            }
        }
    }


    @Override
    protected void onPostCreate(final Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Método chamado após o login no AGOL: fecha a janela do OAuth
     * e segue para o login do app ou devolve o resultado ao GISagriMap
     *
     */
    public void finishESRIAuth() {
        // Runs its work on the UI thread whatever thread calls it, since it removes a view and
        // starts or finishes activities.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The OAuth view exists only after signInWithOAuth; clearing the field keeps a
                    // later call from removing it a second time.
                    if(mOAuthView!=null) {
                        mViewContainer.removeView(mOAuthView);
                        mOAuthView = null;
                    }
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "finishESRIAuth -> runOnUiThread ", e);
                }

                // A link request gets "OK" only when the stored license is Standard; any other
                // value, Basic or BASIC_TEMP, is reported as MAP_OK_LICENSE_BASIC with success
                // still true.
                if(isGISagriLinkRequest) {
                    boolean isStandard = PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(STANDARD_LICENSE);
                    if (isStandard) {
                        setGISagriLinkReturn(true, "OK", "OK");
                    } else {
                        setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "error");
                    }
                } else {
                    openGISagriLogin();
                }
            }
        });
    }


    /**
     * Picks the next screen and finishes this activity. With saved credentials and a non-trial
     * build it performs an automatic offline login into the main activity; otherwise it opens the
     * app login screen.
     */
    private void openGISagriLogin() {
        boolean hasUserPass;
        Intent newIntent;

        // An expired online login clears the saved password, which makes hasUserPass false and
        // forces the manual login screen.
        boolean isExpirado = isOnlineLoginExp();
        if(isExpirado){
            PreferenceManager.getInstance().setGeneralPreferences("lastPass", null);
        }

        /*
         obtendo informações do último login efetuado após login ESRI
         */
        String lUsuario = PreferenceManager.getInstance().getGeneralPreferences("lastUser");
        String lPassword = PreferenceManager.getInstance().getGeneralPreferences("lastPass");

        // Both values must be non-null and non-empty; an empty password counts as missing.
        hasUserPass = lUsuario != null && !lUsuario.isEmpty() && lPassword != null && !lPassword.isEmpty();

        //Se o ambiente não for Trial e houver usuário salvo, faz login automaticamente
        if (!PreferenceManager.isTrial() && hasUserPass) {
            // Any failure in the offline login, user setup or package lookup falls back to the app
            // login screen.
            try {
                //atualiza o login do app como offline
                Usuario user = Authentication.offlineLogin(lUsuario, lPassword, false);
                Authentication.setCurrentApplicationUser(user, lPassword);

                PreferenceManager.getInstance().getGeneralPreferences("NEW_RELEASE_FIRST_ACCESS");
                final String currentVersionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;


                // In a multi-client build with no offline preferences stored yet, the company must
                // be chosen before the main activity opens.
                if (CheckTools.isMulticlient() && PreferenceManager.getInstance().getOfflinePreferences().isEmpty()) {
                    newIntent = new Intent(this.getApplicationContext(), MultiCompanyOfflineSelection.class);
                } else {
                    newIntent = new Intent(this.getApplicationContext(), GISagriMobileActivity.class);
                }
            } catch (Exception ex) {
                ExceptionManager.manageException(this.getClass().getName(), "finishESRIAuth", ex);
                newIntent = new Intent(this.getApplicationContext(), AppLoginActivity.class);
            }
        } else {
            newIntent = new Intent(this.getApplicationContext(), AppLoginActivity.class);
        }

        startActivity(newIntent);
        finish();

    }

    /**
     * Adiciona em um objeto Intent um JSON contendo o resultado do login do ESRI
     * Este resultado será utilizado pelo GISagriMap
     * @param success
     * @param reason
     * @param message
     */
    private void setGISagriLinkReturn(boolean success, String reason, String message){

        // The result travels as Gson JSON in EXTRA_TEXT with RESULT_OK whatever the success flag,
        // so the caller reads reason and message to learn the license outcome; the activity then
        // finishes itself.
        Intent data = new Intent();
        GISagriLinkReturn returnObj = new GISagriLinkReturn(success, reason, message);
        Type token = new TypeToken<GISagriLinkReturn>() {}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(returnObj, token);

        data.putExtra(Intent.EXTRA_TEXT, json);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Verifica se o último login online expirou, conforme o número de dias configurado
     */
    private boolean isOnlineLoginExp() {

        // A missing setting becomes 0, and 0 makes the login always count as expired.
        long timeToOnlineExp;
        String sTimeToOnlineExp = PreferenceManager.getInstance().getGeneralPreferences("DaysOnlineLoginToExpire");
        if(sTimeToOnlineExp == null || sTimeToOnlineExp.isEmpty()){
            timeToOnlineExp = 0;
        }else{
            timeToOnlineExp = Long.parseLong(sTimeToOnlineExp);
        }

        // No recorded online login counts as expired.
        String sDateLogin = PreferenceManager.getInstance().getGeneralPreferences("LastOnlineLogin");
        if(sDateLogin == null || sDateLogin.isEmpty()){
            return true;
        }

        Date dtLogin;
        try {
            SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
            dtLogin = sf.parse(sDateLogin);
            Date now = new java.util.Date();
            // Whole days are truncated by integer division: a login stored 9.5 days ago gives 9,
            // which is expired for a limit of 7 but not for a limit of 9, since the comparison is
            // strictly greater.
            long qtdDiasLogado = (now.getTime() - dtLogin.getTime())/(1000*60*60*24);

            return timeToOnlineExp == 0 || qtdDiasLogado > timeToOnlineExp;
        } catch (Exception ex) {
            Log.d("VIVZ", ex.getMessage());
            ExceptionManager.manageException(this.getClass().getName(), "isOnlineLoginExp", ex);
        }

        // Reached only when the stored login date cannot be parsed, which also counts as expired.
        return true;
    }


    /**
     * Static so it can be checked without an instance. Each call also sets the client ID on the
     * runtime, and a trial build always counts as valid.
     */
    public static boolean isAGOLLicenseValid(){
        LicenseResult licenseResult = ArcGISRuntime.setClientId(CLIENT_ID);
        LicenseLevel licenseLevel = ArcGISRuntime.License.getLicenseLevel();

        return PreferenceManager.isTrial() || (licenseResult == LicenseResult.VALID && licenseLevel == LicenseLevel.STANDARD);
    }


    /**
     * Tenta inicilizar a licença do AGOL
     */
    private void initializeStandardLicense(){
        // Shows a spinner while intranet reachability is tested off the UI thread, then continues
        // in onPostExecute on the UI thread with the result.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                return RestConnectionManager.isConnectedIntranet(EsriLoginActivity.this);
            }

            @Override
            protected void onPostExecute(Boolean isConnectedIntranet){
                progressDialog.dismiss();
                initializeStandardLicense(isConnectedIntranet);
            }
        };

        task.execute();
    }

    /**
     * Tries the cached license first. If none exists, or it does not apply as valid Standard, it
     * falls to OAuth only when connected; otherwise it returns without finishing. For example, a
     * cached file applying as VALID and STANDARD finishes with no network at all.
     */
    private void initializeStandardLicense(boolean isConnectedIntranet){
        LicenseInfo licenseInfo = getLicenseOffline();
        if (licenseInfo == null){
            if(isConnectedIntranet){
                signInWithOAuth();
            }
        } else {
            LicenseResult licenseResult = ArcGISRuntime.License.setLicense(licenseInfo);
            LicenseLevel licenseLevel = ArcGISRuntime.License.getLicenseLevel();
            if(licenseResult == LicenseResult.VALID && licenseLevel == LicenseLevel.STANDARD){
                finishESRIAuth();
            } else if(isConnectedIntranet){
                signInWithOAuth();
            }
        }
    }

    /**
     * Read errors are reported and turned into null, so an unreadable or malformed file is treated
     * like no cached license.
     */
    private LicenseInfo getLicenseOffline(){
        LicenseInfo licenseInfo = null;

        try {
            licenseInfo = readLicenseInfoFromFileSystem();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.manageException(this.getClass().getName(), "getLicenseOffline", e);
        }

        return licenseInfo;
    }

    /**
     * Configura a tela de login OAuth da API do ArcGIS
     */

    private void signInWithOAuth(){
        // A configured PORTAL_URL overrides ArcGIS Online, and a null or empty value falls back to
        // AGOL_URL. setStandardLicenseFromPortal resolves the URL the same way, so both must stay
        // in step.
        String portalUrl = PreferenceManager.getInstance().getGeneralPreferences("PORTAL_URL");
        String url;
        if (portalUrl != null && !portalUrl.equals("")) {
            url = portalUrl;
        } else {
            url = AGOL_URL;
        }
        // Requests a token that never expires. Non-null credentials continue into
        // setStandardLicenseFromPortal, while an error or null credentials only show an alert and
        // leave the view in place.
        mOAuthView = new  OAuthView(this, url, CLIENT_ID, OAUTH_EXPIRATION_NEVER, new CallbackListener<UserCredentials>(){
            @Override
            public void onError(Throwable e) {
                DialogUtils.showAlertDialog(getString(R.string.lgn_esri_msg_arcgis), getString(R.string.lgn_esri_msg_lgn_fail), getFragmentManager());
            }


            @Override
            public void onCallback(UserCredentials user) {

                if (user != null) {
                    setStandardLicenseFromPortal(user);
                } else {
                    DialogUtils.showAlertDialog(getString(R.string.lgn_esri_msg_arcgis), getString(R.string.lgn_esri_msg_lgn_fail), getFragmentManager());
                }
            }
        });

        // The sign-in view appears once attached to the container; finishESRIAuth detaches it.
        mViewContainer.addView(mOAuthView);

    }
    /**
     * Lê e retorna as informações de licença do sistema de arquivos
     * @return A informação da licença
     */
    private LicenseInfo readLicenseInfoFromFileSystem() throws IOException {
        LicenseInfo licenseInfo = null;
        BufferedReader reader = null;
        try {
            // A missing file is reported and yields null; other I/O errors propagate to
            // getLicenseOffline.
            InputStream fileIn = openFileInput(LICENSE_INFO_FILE_NAME);
            reader = new BufferedReader(new InputStreamReader(fileIn));
            StringBuilder builder = new StringBuilder();
            String nextLine;
            // Lines are joined without separators, which keeps the JSON intact.
            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }
            String licenseInfoJson = builder.toString();
            licenseInfo = LicenseInfo.fromJson(licenseInfoJson);
        } catch (FileNotFoundException e) {
            ExceptionManager.manageException(this.getClass().getName(), "readLicenseInfoFromFileSystem", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return licenseInfo;
    }

    /**
     * Utilizado após autenticação OAuth para gravar os dados da licença no sistema de arquivos
     * @param licenseInfo - As informações da licença retornadas depois do OAuth
     */
    private void writeLicenseInfoToFileSystem(LicenseInfo licenseInfo)
            throws IOException {
        // Null input writes nothing and leaves the preferences untouched.
        if (licenseInfo != null) {
            Writer writer = null;
            try {
                OutputStream fileOut = openFileOutput(LICENSE_INFO_FILE_NAME, MODE_PRIVATE);
                writer = new OutputStreamWriter(fileOut);
                writer.write(licenseInfo.toJson());

                // The login date and the STANDARD marker are stored only if the write above did
                // not throw.
                Date dAtualDate = new Date();
                SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
                String sAtualDate = sf.format(dAtualDate);
                PreferenceManager.getInstance().setGeneralPreferences("dateESRILogin", sAtualDate);
                PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", STANDARD_LICENSE);
                NotificationUtils.checkNotificationForLicence(this);
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /**
     * Tenta iniciar a licença do AGOL
     * @param credentials credenciais devolvidas depois de uma autenticação OAuth
     */
    public void setStandardLicenseFromPortal(UserCredentials credentials) {

        String portalUrl = PreferenceManager.getInstance().getGeneralPreferences("PORTAL_URL");
        String url;
        if (portalUrl != null && !portalUrl.equals("")) {
            url = portalUrl;
        } else {
            url = AGOL_URL;
        }

        // fetchPortalInfo returns its result directly, so it runs on whichever thread invoked the
        // OAuth callback.
        Portal portal = new Portal(url, credentials);

        //tenta obter informação da licença
        PortalInfo portalInfo = null;
        try
        {
            portalInfo = portal.fetchPortalInfo();
        }
        catch (Exception e) {
            // On failure it returns before finishESRIAuth, so the OAuth view stays on screen.
            DialogUtils.showAlertDialog(getString(R.string.lgn_esri_msg_arcgis), getString(R.string.lgn_esri_msg_lic_ini_fail), getFragmentManager());
            ExceptionManager.manageException(this.getClass().getName(), "setStandardLicenseFromPortal", e);
            return;

        }

        //obtem a licença do portal
        LicenseInfo licenseInfo = null;
        licenseInfo = portalInfo.getLicenseInfo();

        //seta a licença  ao runtime
        LicenseResult licenseResult = ArcGISRuntime.License.setLicense(licenseInfo);
        LicenseLevel licenseLevel = ArcGISRuntime.License.getLicenseLevel();

        //verifica se a licença é válida e de nível Standard
        if(licenseResult == LicenseResult.VALID && licenseLevel == LicenseLevel.STANDARD){
            //grava informação do licença no arquivo
            try {
                writeLicenseInfoToFileSystem(licenseInfo);
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionManager.manageException(this.getClass().getName(), "setStandardLicenseFromPortal", e);
            }
        }else{
            DialogUtils.showAlertDialog(getString(R.string.lgn_esri_msg_arcgis), getString(R.string.lgn_esri_msg_lic_ini_fail), getFragmentManager());
        }

        // Reached whether or not Standard was obtained; the stored preference decides what
        // finishESRIAuth reports.
        finishESRIAuth();

    }


    @Override
    public void onBackPressed() {
        // The first back press closes the help panel; only a later one cancels the login.
        if(helpFragment!=null){
            hideESRILoginHelp();
        }else{
            cancelESRILogin();
            super.onBackPressed();
        }
    }


    private void cancelESRILogin(){
        // A link request receives a Basic result with message back_pressed before the default back
        // handling; any other request just goes back.
        if(isGISagriLinkRequest) {
            setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "back_pressed");
        }
    }


    private void showESRILoginHelp(){
        helpFragment = ESRILoginHelpFragment.newInstance();
        if(helpFragment != null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // Added on top of the esri_login layout rather than replacing it, so removing the
            // fragment reveals the login screen again.
            fragmentTransaction.add(R.id.esri_login, helpFragment, "toolFragment");
            fragmentTransaction.commit();
        }
    }


    private void hideESRILoginHelp(){
        if(helpFragment!=null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(helpFragment);
            ft.commit();
            helpFragment = null;
        }
    }


    /**
     * Public entry so the help fragment can close itself through the activity.
     */
    public void closeESRILoginHelp(){
        hideESRILoginHelp();
    }


    /**
     * Permanent Basic: unlike BASIC_TEMP, it makes onCreate skip all license dialogs on later
     * launches.
     */
    public void forceBasicLicense(){
        PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE);
        NotificationUtils.checkNotificationForLicence(this);
    }


    /**
     * Stores permanent Basic, closes the help panel and sets a no_account result before leaving
     * the screen.
     */
    public void noESRIAccount(){
        forceBasicLicense();
        hideESRILoginHelp();
        setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "no_account");
        if(isGISagriLinkRequest) {
            finish();
        }else{
            openGISagriLogin();
        }
    }

    /**
     * Only reads the license level, and reports any exception instead of throwing it.
     */
    public static void applyCurrentESRILicense(){
        try {
            ArcGISRuntime.License.getLicenseLevel();
        }catch(Exception e){
            ExceptionManager.manageException("EsriLoginActivity", "applyCurrentESRILicense", e);
        }
    }
}
