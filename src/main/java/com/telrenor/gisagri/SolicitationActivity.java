/*
 * Access request form. sendSolicitation checks the name and email, then posts them as JSON to the
 * URL stored in the main preferences under UrlSoliClient. A progress dialog stays up until a
 * success or failure callback dismisses it and shows the result. The network work is started from
 * an AsyncTask background method that first checks the connection and then calls
 * RestConnectionManager.POSTasync with the two callbacks. The back button and the system back
 * press both open AppLoginActivity and close this screen.
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tela de solicitação de acesso ao aplicativo
 *
 */
public class SolicitationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Habilita o uso de vector drawables a partir de recursos
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_solicitation);

        Button btnAuth = (Button) findViewById(R.id.soli_btn_enviar);
        btnAuth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText myEditText = (EditText) findViewById(R.id.soli_edt_email);

                // The keyboard is hidden before sending so the progress and result dialogs are not
                // covered.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);

                //Enviar email de solicitação de acesso
                sendSolicitation();
            }
        });

        Button btnBack = (Button) findViewById(R.id.soli_btn_voltar);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Direciona para a página de login
                goToLogin();
            }
        });
    }

    /**
     * Every field is checked before the method stops, so name and email errors can show together.
     * The email rule only needs both "@" and ".": "a@b" fails, while "a.b@c" passes.
     */
    public void sendSolicitation () {
        boolean valido = true;
        //se nome não preenchido
        EditText txtNome = (EditText) findViewById(R.id.soli_edt_nm);
        String nome = txtNome.getText().toString();
        if (nome == null || nome.equals("")) {
            valido = false;
            txtNome.setError(getString(R.string.evt_nevt_txt_req_field));
        }

        EditText txtEmail = (EditText) findViewById(R.id.soli_edt_email);
        String email = txtEmail.getText().toString();
        if (email == null || email.equals("")){
            valido = false;
            txtEmail.setError(getString(R.string.evt_nevt_txt_req_field));
        }
        else {

            //se email inválido
            if (!email.contains("@") || !email.contains(".")){
                valido = false;
                txtEmail.setError(getString(R.string.txt_campo_invalido));
            }
        }

        // The progress dialog is opened before the task starts. Every exit path below, including
        // the callbacks, dismisses it.
        if (valido) {
            // Assim que o usuário clicar no botão, exiba uma caixa de diálogo de progresso indeterminado
            final ProgressDialog ringProgressDialog = ProgressDialog.show(
                    this, getString(R.string.soli_txt_load_title),
                    getString(R.string.soli_txt_load_enviar), false);

            try {
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() { }

                    @Override
                    protected Void doInBackground(Void... arg0) {

                        // Runs on a successful POST. getValores() must hold a JSONObject at index
                        // 0 and a list of strings at index 1. The first string is parsed for
                        // "success" and "message". A parse error counts as failure and shows the
                        // exception message.
                        ParameterRunnable successCallback = new ParameterRunnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("VIVZ", "successCallback JSON");
                                    ArrayList<Object> arr = getValores();
                                    JSONObject object3 = (JSONObject) arr.get(0);
                                    List<String> jsons = (List<String>) arr.get(1);
                                    boolean v = false;
                                    String msg = "";
                                    try{
                                        JSONObject jsonResult = new JSONObject(jsons.get(0));
                                        v = jsonResult.getBoolean("success");
                                        msg = jsonResult.getString("message");
                                    }catch (Exception e){
                                        v = false;
                                        msg = e.getMessage();
                                        ExceptionManager.manageException(getClass().getName(), "sendSolicitation -> doInBackground", e);
                                    }

                                    // Both branches dismiss the progress dialog first, then show
                                    // an error alert or the success dialog.
                                    if (v == false) {
                                        if(ringProgressDialog != null) ringProgressDialog.dismiss();
                                        DialogUtils.showAlertDialog(SolicitationActivity.this.getString(R.string.msg_error), msg, getFragmentManager());
                                    } else {
                                        if(ringProgressDialog != null) ringProgressDialog.dismiss();
                                        DialogUtils.showSuccessDialog(getString(R.string.soli_msg_success_title),
                                                getString(R.string.soli_msg_success_msg),
                                                getFragmentManager());
                                    }
                                }catch (Exception ec){
                                    if(ringProgressDialog != null) ringProgressDialog.dismiss();
                                    DialogUtils.showErrorDialog(SolicitationActivity.this.getString(R.string.msg_error), ec.getMessage(), getFragmentManager());
                                }
                            }
                        };

                        // Runs when the POST fails. Index 0 of getValores() holds the exception;
                        // it is rethrown so one catch block can log it and show its message.
                        ParameterRunnable failCallback = new ParameterRunnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("VIVZ", "failCallback JSON");
                                    ArrayList<Object> arr = getValores();
                                    Exception e = (Exception) arr.get(0);

                                    throw e;
                                } catch (Exception e) {
                                    if (ringProgressDialog != null) ringProgressDialog.dismiss();
                                    ExceptionManager.manageException(getClass().getName(), "sendSolicitation -> doInBackground", e);
                                    DialogUtils.showErrorDialog(SolicitationActivity.this.getString(R.string.msg_error), e.getMessage(), getFragmentManager());
                                }
                            }
                        };

                        // Without a connection nothing is sent; the progress dialog closes and a
                        // no-connection alert is shown.
                        if (RestConnectionManager.isConnectedIntranet(SolicitationActivity.this)) {
                            try {
                                String urlLogin = PreferenceManager.getInstance().getMainPreferences("UrlSoliClient");
                                JSONObject json = new JSONObject();
                                // The payload has three fields: nome, email and os set to "A". The
                                // first two are the values already checked by this method.
                                json.accumulate("nome", nome);
                                json.accumulate("email", email);
                                json.accumulate("os", "A");
                                // POSTasync does not wait for the reply, so doInBackground returns
                                // at once and the outcome is handled only in the callbacks.
                                RestConnectionManager.POSTasync(successCallback, failCallback, json, urlLogin);

                            }catch (Exception ex){
                                if(ringProgressDialog != null) ringProgressDialog.dismiss();
                                DialogUtils.showErrorDialog(SolicitationActivity.this.getString(R.string.msg_error), ex.getMessage(), getFragmentManager());
                            }
                        } else {
                            if(ringProgressDialog != null) ringProgressDialog.dismiss();
                            DialogUtils.showAlertDialog(SolicitationActivity.this.getString(R.string.soli_txt_load_title), SolicitationActivity.this.getString(R.string.txt_dlg_nconn), getFragmentManager());
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) { }
                }.execute(new Void[]{null});
            }catch (Exception ex){
                // This handles only a failure to start the task; it closes the progress dialog and
                // logs the error without showing a dialog.
                if(ringProgressDialog != null) ringProgressDialog.dismiss();
                ExceptionManager.manageException(getClass().getName(), "sendSolicitation", ex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.solicitation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the default behavior.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goToLogin();
    }

    /**
     * Opens the login screen, then finishes this one so it does not stay on the back stack.
     */
    private void goToLogin() {

        Intent i = new Intent(this, AppLoginActivity.class);
        startActivity(i);
        finish();
    }
}
