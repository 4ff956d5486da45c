/*
 * Drives the login screen: when the view is ready it picks a random background, wires the about
 * and login buttons, fills the credentials from trial or last-user preferences and may start an
 * automatic login. There are two paths. With a sync center configured, loginWithAuth runs
 * LoginGisRest on a new thread and reacts through its success, fail and invalid-credential
 * listeners. Otherwise login runs an AsyncTask that calls Authentication.connectedLogin with
 * ParameterRunnable callbacks. Both paths check connectivity first and fall back to offline
 * authentication, either at once when there is no network or after the user agrees when the
 * intranet is unreachable. Every successful login ends in startApplication, which stores the user
 * settings, finishes the host activity and opens the next screen.
 */
package com.telrenor.gisagri;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GrupoUnidadeGestao;
import com.telrenor.gisagri.models.UnidadeGestao;
import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.security.Authentication;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.LoginGisRest;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.AGOLUtils;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ImageUtils;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que controla a permissão do acesso ao sistema, verificando se o usuário logado possui ou não acesso ao aplicativo.
 */
public class LoginActivity extends Fragment {

    private static final String TAG = "LoginActivity";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_login_app, container, false);
    }

    /**
     * Responsable to drive the login screen flow
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Everything below looks views up through getView(), which exists only after onCreateView,
        // so this setup belongs here rather than in onCreate.
        super.onActivityCreated(savedInstanceState);

        changeBackground();

        ImageView imgConfig = (ImageView) getView().findViewById(R.id.img_info_about);
        imgConfig.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden through the password field's window token before the card
                // flips, so it does not stay open over the other side.
                EditText myEditText = (EditText) getView().findViewById(R.id.lgn_edt_pass);
                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myEditText.getWindowToken(),0);
                ((AppLoginActivity) getActivity()).flipCard();
            }
        });

        Button btnLogin = (Button) getView().findViewById(R.id.lgn_btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Each manual attempt clears the offline flag, so an earlier offline choice does
                // not carry over; the offline paths set it to true again when they are taken.
                PreferenceManager.setOfflineModeOnMobileConnection(false);
                EditText myEditText = (EditText) getView().findViewById(R.id.lgn_edt_pass);
                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myEditText.getWindowToken(),0);

                // A configured sync center selects the token-based REST login; without one the
                // older connected login is used.
                if(PreferenceManager.hasSyncCenter()) {
                    loginWithAuth();
                }else{
                    login();
                }

            }
        });

        //Procura a validade no bd caso seja uma versão trial
        try {
            // A null value means there is no expiry date, and only values of six days or fewer
            // enter the branch. For example, 3 formats about_txt_days_rest_txt with 3, 1 uses the
            // singular text, 0 uses the text for today, and -2 switches to the expired title and
            // text.
            Long diasRestantes = AGOLUtils.getTempoParaExpirar();
            if (diasRestantes != null && diasRestantes <= 6) {

                String title = getString(R.string.agol_txt_atention);
                String msg;

                if(diasRestantes == 0){
                    msg = getString(R.string.about_txt_days_rest_lgn_nes_hj_txt);
                }else if(diasRestantes == 1) {
                    msg = String.format(getString(R.string.about_txt_days_rest_one_txt_comp), diasRestantes);
                }else {
                    if (diasRestantes < 0) {
                        msg = getString(R.string.about_txt_days_rest_lgn_nes_exp_txt);
                        title = getString(R.string.agol_txt_atention_expired);
                    } else {
                        msg = String.format(getString(R.string.about_txt_days_rest_txt), diasRestantes);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading the expiry is only logged, and the screen set-up continues.
            ExceptionManager.manageException(this.getClass().getName(), "onActivityCreated", ex);
        }


        // In trial mode the fixed trial credentials are filled in and locked, and no automatic
        // login starts from this branch.
        if (PreferenceManager.isTrial()) {

            EditText txtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
            EditText txtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);

            txtLogin.setText(PreferenceManager.getInstance().getGeneralPreferences("trialUser"));
            txtSenha.setText(PreferenceManager.getInstance().getGeneralPreferences("trialPass"));

            txtLogin.setEnabled(false);
            txtSenha.setEnabled(false);
        } else {

            //Carrega a logo do cliente
            String clLogo = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");
            // A missing or empty logo path leaves the default image; an unreadable file is only
            // logged, so the login screen still works.
            if (clLogo != null && !clLogo.isEmpty()) {
                ImageView logoClient = (ImageView) getView().findViewById(R.id.lgn_image_client);
                try {
                    ImageUtils.setImageViewFromPath(logoClient, clLogo, 256, 256);
                } catch (IOException e) {
                    ExceptionManager.manageException("LoginActivity", "onActivityCreated", e);
                }
            }

            //Verifica se vai fazer um autologin
            String lUser = PreferenceManager.getInstance().getGeneralPreferences("lastUser");
            String lPass = PreferenceManager.getInstance().getGeneralPreferences("lastPass");

            // Automatic login needs both a stored user and a stored password; otherwise the fields
            // stay empty for the user to type.
            if (lUser == null || lUser.isEmpty() || lPass == null || lPass.isEmpty()) return;

            EditText txtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
            txtLogin.setText(lUser);

            EditText txtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);
            txtSenha.setText(lPass);
            // The automatic login takes the same path the login button would take.
            if(PreferenceManager.hasSyncCenter()) {
                loginWithAuth();
            }else{
                login();
            }

        }
    }

    private void loginWithAuth() {
        final EditText txtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
        final EditText txtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);

        final String login = txtLogin.getText().toString();
        final String senha = txtSenha.getText().toString();

        // validateSubmit marks empty fields with an error and returns false, in which case no
        // progress dialog or thread is started.
        if (validateSubmit()) {
            // This progress dialog is passed to every later step so that whichever outcome happens
            // can dismiss it.
            final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getView().getContext(),
                    getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);

            doLogin(login,senha, ringProgressDialog);
        }
    }

    private void doLogin(final String login, final String senha, final ProgressDialog ringProgressDialog) {
        // The network work runs on a plain thread so it does not block the UI thread; UI changes
        // from here on are posted through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // isConnected returns false both when it has already started the offline login and
                // when it has asked the user about going offline, so the REST login only starts
                // with a reachable intranet.
                if(!isConnected(login,senha,ringProgressDialog)) return;

                final LoginGisRest loginGisRest = new LoginGisRest();
                // All three listeners are registered before login is called, so whatever result
                // the request brings has a handler.
                loginGisRest.setOnSuccessListener(getSuccessListener(login,senha,loginGisRest,ringProgressDialog));
                loginGisRest.setOnFailListener(getFailListener(ringProgressDialog));
                loginGisRest.setOnInvalidCredentialsListener(getInvalidCredentialsListener(ringProgressDialog));
                loginGisRest.login(login, senha);
            }
        }).start();
    }

    private boolean isConnected(final String login, final String senha, final ProgressDialog ringProgressDialog) {
        boolean connected = false;
        // The context is read once and reused by the Runnable below, which runs later on the UI
        // thread.
        final Context currentContext = getView().getContext();
        //Verifica se tem conexão com sinal de rede o se é um dispositivo de simulação
        if (!RestConnectionManager.isOnline(currentContext)) {
            // Without any network the offline login runs at once, without asking.
            doLoginOffline(login, senha, ringProgressDialog);
        } else {
            //Verifica se tem conexão com a intranet
            boolean isIntranet = RestConnectionManager.isConnectedIntranet(currentContext);
            //caso esteja conectado com a intranet verifica se é local
            if (isIntranet) {
                //Verifica se detecta uma conexão lenta
                if (RestConnectionManager.isSlowConnectionMode()) {
                    // A slow connection only changes the dialog's text and icon; connected is
                    // still set to true and the login goes on.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.setProgressDialog(ringProgressDialog,
                                    currentContext,
                                    getString(R.string.lgn_msg_conexao_lenta),
                                    R.drawable.ic_snail_64);
                        }
                    });
                }
                connected = true;
            } else {
                // The network is up but the intranet is not reachable, so the user is asked
                // whether to log in offline, and false stops the REST login.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConfirmationToLoginOffline(login, senha, ringProgressDialog);
                    }
                });
            }
            return connected;
        }
        return connected;
    }

    private AbstractGisRestSecurity.SuccessListener getSuccessListener(final String login, final String senha, final LoginGisRest loginGisRest, final ProgressDialog ringProgressDialog) {
        AbstractGisRestSecurity.SuccessListener successListener = new AbstractGisRestSecurity.SuccessListener() {
            @Override
            public void onSuccess(Object response, int requestCode) {
                Usuario user = new Usuario();
                try {
                    // The response object holds a token whose claims give the user's name and
                    // code; the typed login and password complete the user.
                    String token = ((JSONObject)response).getString("Token");
                    JSONObject claim = loginGisRest.getClaims(token);

                    user.setNome(claim.getString("nome"));
                    user.setLogin(login);
                    user.setSenha(senha);
                    user.setCdUsuario(claim.getLong("cdUsuario"));

                    // The user row is stored before the groups, because their associations are
                    // written under this user's cdUsuario.
                    Database.TABLE_SEG_USUARIO.insertUpdateUsuario(user);

                    // The groups come from the raw response at Result.GrupoUnidadeGestao; for
                    // example, two groups set multi-client to true and an empty array sets it to
                    // false.
                    JSONArray jArr = new JSONObject(loginGisRest.getResponse())
                        .getJSONObject("Result").getJSONArray("GrupoUnidadeGestao");
                    PreferenceManager.getInstance().setMultiClient(jArr.length()>0);
                    insertGruposUnidadeGestao(jArr,user.getCdUsuario());
                } catch (JSONException e) {
                    e.printStackTrace();
                    e.printStackTrace();
                    // A JSON error goes to the fail listener, which dismisses the dialog and shows
                    // the message, and the return keeps the application from starting.
                    getFailListener(ringProgressDialog).onFail(e.getMessage(), requestCode);
                    return;
                }

                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }

                //LastDateOnlineLogin
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                // The date of the last online login is kept as day/month/year text under
                // LastOnlineLogin.
                PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin", df.format(new Date()));

                // startApplication finishes this activity, so it comes only after the dialog has
                // been dismissed and the preferences have been written.
                startApplication(user, senha);
            }
        };

        return successListener;
    }

    /**
     * Rebuilds this user's management-unit groups from the server array: each group gets its units
     * from listCdUnidadeGestao, the units of each group are inserted and linked to the user, and
     * all the groups are stored together at the end. An exception is only printed, so the login
     * goes on even if the group data was not fully stored.
     */
    private void insertGruposUnidadeGestao(JSONArray jsonArray, long cdUser) {
        try{
            List<GrupoUnidadeGestao> listGrupo = new ArrayList<>();
            String clause = Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO+"=?";
            // Old associations for this user are deleted first, so that units the server no longer
            // returns do not stay linked to the user.
            Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.deleteAll(clause, new String[]{String.valueOf(cdUser)});
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject grupo = jsonArray.getJSONObject(i);
                GrupoUnidadeGestao grupoUnidadeGestao = new GrupoUnidadeGestao(
                        grupo.getInt("cdGrupoUnidadeGestao"),
                        grupo.getString("nomGrupoUnidadeGestao"));
                List<UnidadeGestao> listUG = new ArrayList<>();
                JSONArray ug = grupo.getJSONArray("listCdUnidadeGestao");
                for(int j = 0; j < ug.length(); j++){
                    // Each unit uses its code as both id and name; for example, 42 becomes a unit
                    // with name "42".
                    UnidadeGestao unidadeGestao = new UnidadeGestao(
                            ug.getInt(j),
                            String.valueOf(ug.getInt(j)));
                    listUG.add(unidadeGestao);
                }
                Database.TABLE_CFG_UNIDADE_GESTAO.insertAndAssociate(listUG,cdUser);
                grupoUnidadeGestao.setListUnidadeGestao(listUG);
                listGrupo.add(grupoUnidadeGestao);
            }
            Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.insertAndAssociate(listGrupo);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private AbstractGisRestSecurity.FailListener getFailListener(final ProgressDialog ringProgressDialog) {
        AbstractGisRestSecurity.FailListener failListener = new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(final String response, int requestCode) {
                // The dialog is dismissed first so the error dialog is not shown behind it.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                // The error dialog is posted to the UI thread so that it works whichever thread
                // calls the listener.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showErrorDialog(
                                getString(R.string.msg_error),
                                response,
                                getFragmentManager()
                        );
                    }
                });
            }
        };
        return failListener;
    }

    private AbstractGisRestSecurity.InvalidCredentialsListener getInvalidCredentialsListener(final ProgressDialog ringProgressDialog) {
        AbstractGisRestSecurity.InvalidCredentialsListener invalidCredentialsListener = new AbstractGisRestSecurity.InvalidCredentialsListener() {
            @Override
            public void onInvalidCredentials(final String msg, int requestCode) {
                // Same order as the fail listener, but it shows an alert titled as an invalid
                // login, with the server's message.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showAlertDialog(
                                getString(R.string.lgn_msg_tit_lgn_inv),
                                msg,
                                getFragmentManager());
                    }
                });
            }
        };

        return invalidCredentialsListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    private void login() {

        final EditText txtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
        final EditText txtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);

        final String login = txtLogin.getText().toString();
        final String senha = txtSenha.getText().toString();

        // This path is used when no sync center is configured, and it reports its result through
        // callbacks rather than through the AsyncTask.
        if (validateSubmit()) {
            final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getView().getContext(),
                    getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);

            try {
                new AsyncTask<Void, Integer, Void>() {

                    // The context is read when the task is built on the calling thread, so
                    // doInBackground does not need to call getView().
                    private final Context currentContext = getView().getContext();

                    @Override
                    protected Void doInBackground(Void... nts) {

                     //Verifica se tem conexão com sinal de rede o se é um dispositivo de simulação
                        if(!RestConnectionManager.isOnline(currentContext)){
                            // With no network at all, the offline login runs directly, without
                            // asking.
                            doLoginOffline(login, senha, ringProgressDialog);
                        }else{

                      //Verifica se tem conexão com a HUB
                            boolean isIntranet = RestConnectionManager.isConnectedIntranet(currentContext);

                     //caso esteja conectado com a Hub verifica se é local
                            if(isIntranet){
                                //Verifica se detecta uma conexão lenta
                                if(RestConnectionManager.isSlowConnectionMode()){
                                    // In slow mode only the dialog's look changes before the same
                                    // connected login is run as in the other branch.
                                    DialogUtils.setProgressDialog( ringProgressDialog,
                                                                        currentContext,
                                                                        getString(R.string.lgn_msg_conexao_lenta),
                                                                        R.drawable.ic_snail_64);

                                    doConnectedLogin(login, senha, ringProgressDialog);
                                }else {
                                    doConnectedLogin(login, senha, ringProgressDialog);
                                }

                            }else{

                            // The network is up but the hub is not reachable, so the user is asked
                            // whether to continue offline.
                            showConfirmationToLoginOffline(login, senha, ringProgressDialog);

                            }

                        }
                        // Nothing is returned and there is no onPostExecute; results arrive
                        // through the callbacks and dialogs.
                        return null;
                    }
                }.execute();

            } catch (Exception ex) {
                // This only catches errors raised while creating or starting the task; exceptions
                // inside doInBackground happen on the worker thread and are not caught here.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                ExceptionManager.manageException(this.getClass().getName(), "login", ex);
            }
        }
    }

    /**
     * Modifica um background aleatoriamente
     */
    @SuppressWarnings("deprecation")
    private void changeBackground() {
        RelativeLayout mainLayout = (RelativeLayout) getView().findViewById(R.id.act_login);
        Drawable d = null;

        // Math.random() lies in [0, 1), so the value lies in [1, 4) and the cast truncates it to
        // 1, 2 or 3; for example, 0.7 gives 3.1, which becomes 3.
        switch ((int) ((Math.random() * 3) + 1)) {
            case 1:
                d = ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.login_background_1);
                break;
            case 2:
                d = ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.login_background_2);
                break;
            case 3:
                d = ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.login_background_3);
                break;
            default:
                d = ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.login_background_1);
                break;
        }
        // setBackground exists from API 16 on; older versions use the deprecated
        // setBackgroundDrawable, which the annotation on this method covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainLayout.setBackground(d);
        } else {
            mainLayout.setBackgroundDrawable(d);
        }

    }

    /**
     * Constantes com id do menu de contexto
     */
    private static final int CTX_MENU_CONFIGURACOES = Menu.NONE, CTX_MENU_SOBRE = Menu.NONE + 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu.NONE is 0, so the ids are 0 and 1; both are consumed by returning true, and any
        // other id goes to the superclass.
        switch (item.getItemId()) {
            case CTX_MENU_CONFIGURACOES:
                return true;
            case CTX_MENU_SOBRE:
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }




    public void onBackStackChanged() {
    }

    /**
     * Valida dados preenchidos pelo usuário
     *
     * @return : <b>true</b> se os dados são consistentes e validos <br>
     * <b>false</b> se existem inconsistencias na inserção de dados
     */
    private boolean validateSubmit() {
        // Both fields are checked before returning, so both errors show at once when both fields
        // are empty.
        boolean isValid = true;
        EditText txtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
        final String login = txtLogin.getText().toString();

        if (login == null || login.equals("")) {
            isValid = false;
            txtLogin.setError(getString(R.string.evt_nevt_txt_req_field));
        }

        EditText txtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);
        final String senha = txtSenha.getText().toString();

        if (senha == null || senha.equals("")) {
            isValid = false;
            txtSenha.setError(getString(R.string.evt_nevt_txt_req_field));
        }

        return isValid;
    }

    private void startApplication(Usuario user, String senha) {
        // The user settings are loaded before the next activity starts, so it already finds the
        // current user.
        loadUserSettings(user, senha);
        Intent intent;
        // TODO: Verificar isso, controle de multi check-out
        if (CheckTools.isMulticlient() && PreferenceManager.getInstance().getOfflinePreferences().isEmpty()) {
            // A multi-client user with no saved offline preferences is sent to company selection
            // first; all other users go straight to the main activity.
            intent = new Intent(getView().getContext(), MultiCompanyOfflineSelection.class);
        } else {
            intent = new Intent(getView().getContext(), GISagriMobileActivity.class);
        }
        // Finishing the host activity takes the login screen off the back stack, so Back does not
        // return to it.
        getActivity().finish();
        startActivity(intent);
    }

    public static Usuario convertJSONtoUser(JSONObject jsonUser, String pwd) {
        Usuario usuario = null;
        try {
            String login = jsonUser.getString("login");
            // A null pwd means the password is taken from the JSON itself; otherwise the given one
            // is used.
            String s = pwd == null ? jsonUser.getString("password") : pwd;
            String nome = jsonUser.getString("nome");
            long cdUsuario = jsonUser.getInt("cdUsuario");

            usuario = new Usuario();
            usuario.setLogin(login);
            usuario.setSenha(s);
            usuario.setNome(nome);
            usuario.setCdUsuario(cdUsuario);

            // cdUnidadeGestao is optional and is set only when the key holds a non-null value.
            if (!jsonUser.isNull("cdUnidadeGestao")) {
                long cdUnidadeGestao = jsonUser.getInt("cdUnidadeGestao");
                usuario.setCdUnidadeGestao(cdUnidadeGestao);
            }
        } catch (Exception e) {
            // Any missing required key or type error is logged, and null is returned instead of a
            // half-filled user.
            ExceptionManager.manageException("LoginActivity", "convertJSONtoUser", e);
            usuario = null;
        }
        return usuario;
    }

    public static void loadUserSettings(Usuario user, String password) {
        // The user becomes the current application user and is also saved as the last user with
        // the password through PreferenceManager.
        Authentication.setCurrentApplicationUser(user, password);
        PreferenceManager.getInstance().setLastUser(user.getLogin(), password);
        String topic = PreferenceManager.getInstance().getEnvironmentPreference("FIREBASE_TOPIC");
        // An empty topic skips the Firebase subscription.
        if (!"".equals(topic)) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }




    private void doLoginOffline(String login, String senha, ProgressDialog ringProgressDialog) {
        try {
            PreferenceManager.setOfflineModeOnMobileConnection(true);
            // Authentication.offlineLogin reports a failed check by throwing, and its message is
            // shown as an invalid-login alert.
            Usuario user = Authentication.offlineLogin(login, senha, false);
            startApplication(user, senha);
        } catch (Exception ex) {
            DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv),
                    ex.getMessage(),
                    getFragmentManager());

        } finally {
            // The dialog is dismissed in the finally block, whether the offline login succeeded or
            // failed.
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
        }
    }




    private void showConfirmationToLoginOffline(final String login, final String senha, final ProgressDialog ringProgressDialog){

        // The fragment's context is the host AppLoginActivity, which runs the dialog on the UI
        // thread because this method is called from background work.
        AppLoginActivity activity = (AppLoginActivity) getView().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: yes turns on offline mode and logs in
                        // offline, and no clears the flag and dismisses the dialog, leaving the
                        // user on the login screen.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                PreferenceManager.setOfflineModeOnMobileConnection(true);
                                doLoginOffline(login, senha, ringProgressDialog);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                PreferenceManager.setOfflineModeOnMobileConnection(false);
                                if (ringProgressDialog != null) {
                                    ringProgressDialog.dismiss();
                                }
                                break;
                        }
                    }
                };

                DialogUtils.showConfirmDialog((AppLoginActivity) getView().getContext(),
                        getString(R.string.login_msg_offline_title),
                        getString(R.string.login_msg_offline_msg),
                        getString(R.string.login_msg_offline_btn_yes),
                        dialogClickListener,
                        getString(R.string.login_msg_offline_btn_no),
                        dialogClickListener);
            }
        });
    }

    /**
     * Invoca a rotina de verificação de permissão do usuario com base no gisAgri composto
     */
    private void doConnectedLogin(String login, String senha, final ProgressDialog ringProgressDialog) {

        ParameterRunnable successLoginCallback = new ParameterRunnable() {
            @Override
            public void run() {
                try {
                    // getValores holds the request JSON at index 0 and a list of response strings
                    // at index 1, whose first entry is parsed as the server reply.
                    ArrayList<Object> jsonValues = getValores();

                    final JSONObject requestObject  = (JSONObject) jsonValues.get(0);
                    final List<String> responseObject     = (List<String>) jsonValues.get(1);

                    String msg = "";
                    boolean valid;

                    try {
                        JSONObject response = new JSONObject(responseObject.get(0));

                        final int success = response.getInt("success");
                        msg = response.getString("message");

                        // Only success equal to 1 is accepted; for example, success 0 throws with
                        // the server's message, which ends up as the alert text below.
                        if ((response == null) || (success != 1) ) {
                            throw new Exception(msg);
                        }

                        valid = true;
                        // On success the message field holds the user itself as JSON text.
                        JSONObject jsonUser = new JSONObject(msg);
                        // The password comes from the request object and is passed on both to
                        // build the user and to start the application.
                        String pwd = requestObject.getString("password");
                        final Usuario user = LoginActivity.convertJSONtoUser(jsonUser, pwd);
                        Database.TABLE_SEG_USUARIO.insertUpdateUsuario(user);

                        if (ringProgressDialog != null) {
                            ringProgressDialog.dismiss();
                        }

                        //LastDateOnlineLogin
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin",df.format(new Date()));

                        startApplication(user, pwd);
                    } catch (Exception e) {
                        valid = false;
                        msg = e.getMessage();
                        ExceptionManager.manageException(this.getClass().getName(),"doConnectedLogin",e);
                    }

                    // valid is false only when the inner catch ran, and then msg holds that
                    // exception's message.
                    if (!valid) {
                        if (ringProgressDialog != null) {
                            ringProgressDialog.dismiss();
                        }

                        DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv),
                                msg,
                                getFragmentManager());
                    }

                } catch (Exception e) {
                    // This outer catch handles errors outside the inner try, such as a bad cast of
                    // the callback values, and shows them as a generic error.
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    DialogUtils.showErrorDialog(
                            getString(R.string.msg_error),
                            e.getMessage(),
                            getFragmentManager());

                }
            }
        };

        ParameterRunnable failLoginCallback = new ParameterRunnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Object> jsonValues = this.getValores();
                    // The callback delivers the failure as an Exception in its first value; it is
                    // rethrown only so that the catch below dismisses the dialog and shows its
                    // message.
                    Exception e = (Exception) jsonValues.get(0);
                    throw e;
                }  catch (Exception ex) {
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    DialogUtils.showErrorDialog(
                            getString(R.string.msg_error),
                            ex.getMessage(),
                            getFragmentManager());
                }

            }
        };

        try {
            Authentication.connectedLogin(login,
                    senha,
                    successLoginCallback,
                    failLoginCallback);
        } catch (Exception e) {
            // Exceptions thrown while the connected login is being started are shown as an
            // invalid-login alert.
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }

            DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv),
                    e.getMessage(),
                    getFragmentManager());
        }
    }

}
