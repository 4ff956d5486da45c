/*
 * Shows a license-key screen that either forwards straight to EsriLoginActivity when a license is
 * already saved, or registers a typed key or a trial key and then forwards. The enter button, the
 * trial button and the keyboard's Done action all lead to prepareToRegisterLicense, which checks
 * the input and passes the key to registerLicense. registerLicense runs the licensing request on
 * an AsyncTask and calls startApplication afterwards. startApplication is the only place here that
 * opens the login screen, and it does so only when the "license" preference is non-empty.
 * progressDialog is shared by the task and onDestroy. registerApplicationInBackground is a static
 * variant with no UI that skips the request when the key equals the saved "clientKey".
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.Licensing.GISagriLicensing;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

public class ClientAuthenticationActivity extends Activity {

    /**
     * Set in onPreExecute of the registration task and dismissed in onPostExecute and onDestroy;
     * null until the first registration attempt.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_client_authentication);

        // Kept so the "checkLicense" extra can decide, at the end of onCreate, whether to try
        // going straight to login.
        Intent iAnt = getIntent();

        //Cria as pastas da aplicacao
        FileManager.createApplicationDirectories(true);

        final Button btnAuth = (Button) findViewById(R.id.client_auth_btn_entrar);
        btnAuth.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means the typed key is used and must not be empty.
                prepareToRegisterLicense(false);
            }
        });

        Button btnTrial = (Button) findViewById(R.id.client_auth_btn_trial);
        btnTrial.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true ignores whatever was typed and registers with the literal key "TRIAL".
                prepareToRegisterLicense(true);
            }
        });

        EditText myEditText = (EditText) findViewById(R.id.client_auth_edt_chave);

        myEditText.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // Only the keyboard's Done action clicks the enter button; other actions
                        // return false so the editor's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            btnAuth.performClick();
                            handled = true;
                        }
                        return handled;
                    }
                });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);

        String checkLicense = iAnt.getStringExtra("checkLicense");

        // A missing, empty or "S" (any case) extra checks the saved license right away; any other
        // value keeps the user here to enter a key. If no license is saved, startApplication does
        // nothing and this screen stays open.
        if (checkLicense == null || checkLicense.isEmpty() || checkLicense.equalsIgnoreCase("S")) {
            try {
                startApplication();
            } catch (Exception e) {
                DialogUtils.showAlertDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager());
            }
        }
    }

    private void prepareToRegisterLicense(boolean trialVersion) {
        try {
            EditText licenseInput = (EditText) findViewById(R.id.client_auth_edt_chave);

            if (licenseInput == null) {
                throw new Exception(getString(R.string.msg_error_licensing));
            }

            String licenseKey = licenseInput.getText().toString();
            if (trialVersion) {
                // Trial registration never reads the typed text, so an empty field is accepted in
                // this branch.
                licenseKey = "TRIAL";
            } else if (licenseInput.getText().toString().equals("")) {
                throw new Exception(getString(R.string.msg_error_licensing));
            }

            //Esconde teclado
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(licenseInput.getWindowToken(), 0);

            // Any exception from the checks above or from registerLicense ends in the same error
            // dialog.
            registerLicense(licenseKey);

        } catch (Exception ex) {
            DialogUtils.showAlertDialog(getString(R.string.msg_error), ex.getMessage(), getFragmentManager());
        }
    }

    private void registerLicense(final String licenseKey) throws Exception {
        // Compares with the same "TRIAL" literal that prepareToRegisterLicense substitutes, so
        // trial requests get their own progress message.
        final String loadingMessage = "TRIAL".equals(licenseKey) ? getString(R.string.client_auth_trial_action_msg) : getString(R.string.client_auth_action_msg);

        AsyncTask<Void, Integer, Void> request = new AsyncTask<Void, Integer, Void>() {
            // Holds a failure from the background thread so it can be shown on the UI thread in
            // onPostExecute.
            Exception exception;

            @Override
            protected void onPreExecute() {
                // Stored in the activity field rather than a local so onDestroy can dismiss it if
                // the activity goes away first.
                progressDialog = ProgressDialog.show(ClientAuthenticationActivity.this, getString(R.string.client_auth_action_title),
                        loadingMessage, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // If licensingApplication throws, startApplication is skipped, so there is no
                // navigation and only the error dialog appears.
                try {
                    GISagriLicensing licensing = new GISagriLicensing(getBaseContext());

                    //Requisita licenciamento
                    licensing.licensingApplication(licenseKey);

                    //Se chegar neste ponto, segue para o login
                    startApplication();

                } catch (Exception ex) {
                    exception = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // On success nothing is shown here; startApplication already moved on to login if
                // a license was saved.
                if (exception != null) {
                    DialogUtils.showAlertDialog(getString(R.string.msg_error), exception.getMessage(), getFragmentManager());
                }
            }
        };
        request.execute();
    }

    /**
     * Returns true when no request was needed or the request succeeded, and false when the
     * intranet is unreachable or licensing throws. For example, with a saved clientKey "ABC" and
     * licenseKey "ABC", it returns true without any network check.
     */
    public static boolean registerApplicationInBackground(String licenseKey) {
        boolean result = true;

        String savedClientKey = PreferenceManager.getInstance().getGeneralPreferences("clientKey");
        if (savedClientKey == null || savedClientKey.isEmpty() || !licenseKey.equals(savedClientKey)) {
            if (!RestConnectionManager.isConnectedIntranet(GISagriApplication.getAppContext())) {
                //So continua se o dispositivo conseguir entrar na intranet
                result = false;
            } else {
                try {
                    GISagriLicensing licensing = new GISagriLicensing(GISagriApplication.getAppContext());

                    //Requisita registro
                    licensing.licensingApplication(licenseKey);

                } catch (Exception ex) {
                    // The exception is logged and not rethrown, so callers only see the false
                    // result.
                    ExceptionManager.manageException("ClientAuthenticationActivity", "registerApplication", ex);
                    result = false;
                }
            }
        }

        return result;
    }

    private void startApplication() {
        //So segue para o login se houver licenca salva
        String license = PreferenceManager.getInstance().getGeneralPreferences("license");
        // With no saved license, nothing happens and no error is shown: the user stays on this
        // screen.
        if (license != null && !license.isEmpty()) {
            Intent i = new Intent(ClientAuthenticationActivity.this, EsriLoginActivity.class);
            startActivity(i);
            // Finishing removes this screen, so pressing back on the login screen does not return
            // here.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.client_authentication, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog window does not outlive the activity while a registration task
        // is still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
