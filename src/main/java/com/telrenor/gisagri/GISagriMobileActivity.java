/*
 * Hosts the app's main screen: a navigation drawer whose items either swap a fragment into the
 * flContent container or open another activity or dialog. Each screen also reconfigures one shared
 * floating action button, whose visibility is mostly settled by AsyncTasks that probe the intranet
 * off the UI thread and then update views in onPostExecute. onCreate wires the connectivity
 * receiver and drawer header, picks the first screen and may show an auto-update snackbar. Sync
 * flows for events, editable geodatabases and workflows start from that button; workflow sync
 * always ends by running the status update task.
 */
package com.telrenor.gisagri;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telrenor.gisagri.DTO.AutoUpdateStatus;
import com.telrenor.gisagri.DTO.FireBaseData;
import com.telrenor.gisagri.adapters.listview.SearchableDialogAdapter;
import com.telrenor.gisagri.components.SearchableListDialog;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.MenuDownloadMaps;
import com.telrenor.gisagri.fragments.main.MenuMyMaps;
import com.telrenor.gisagri.fragments.main.menus.MenuEditaveis;
import com.telrenor.gisagri.fragments.main.menus.MenuEventos;
import com.telrenor.gisagri.fragments.main.menus.MenuOfflineMaps;
import com.telrenor.gisagri.fragments.main.menus.MenuWorkflowEdicao;
import com.telrenor.gisagri.fragments.main.menus.SyncCenterFragment;
import com.telrenor.gisagri.fragments.tools.FileExplore;
import com.telrenor.gisagri.interfaces.DownloadReloadCallback;
import com.telrenor.gisagri.interfaces.NewDownloadReloadCallback;
import com.telrenor.gisagri.interfaces.SyncCenterReloadCallback;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.GrupoUnidadeGestao;
import com.telrenor.gisagri.models.GrupoUnidadeGestaoSearchableItem;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.services.UpdateCheckService;
import com.telrenor.gisagri.sync.BaseSync;
import com.telrenor.gisagri.sync.EventoSync;
import com.telrenor.gisagri.sync.WorkflowSync;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.Extentions;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.IInternetChecker;
import com.telrenor.gisagri.utils.ImageUtils;
import com.telrenor.gisagri.utils.InflorHub.InflorHub;
import com.telrenor.gisagri.utils.InflorHub.WorkflowInstanceTask;
import com.telrenor.gisagri.utils.NotificationUtils;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * pagina principal da aplicacao
 * As informacoes nesta pagina sao carregadas a partir do fragments do NavigationDrawer
 *
 * A maioria dos botakes da aplicacao estaum dentro dos fragments main que se referenciamao Fragment Container "flContent" presente nesta classe
 */
public class GISagriMobileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        IInternetChecker, NewDownloadReloadCallback, DownloadReloadCallback, SyncCenterReloadCallback {
    /**
     * Intent extra key read by selectCurrentFragment; when the extra is absent the default -1
     * opens the map screen, and any other value opens the sync center.
     */
    public static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
    /**
     * Acao ao receber intent para abrir a tela de sincronizar mapas pela notificacao de atualizacao
     */
    public static int NOTIFICATION_ACTION_SHOW_DOWNLOAD = 1;
    /**
     * Acao ao receber intent para cancelar o download pela notificacao de atualizacao
     */
    public static int NOTIFICATION_ACTION_CANCEL_DOWNLOAD = 2;
    /**
     * Log tag passed to ExceptionManager from onCreate; other handlers pass the class name or a
     * literal instead.
     */
    private static final String TAG = "GISagriMobileActivity";
    /**
     * Gates the no-connection alert in showDialogCheckConnection, which shows only while this is
     * true; within this class it is only ever assigned true (onCreate, logout and
     * showDialogCheckConnection).
     */
    public static boolean DIALOG_NOT_CONNECTION;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Single dialog shared by showProgressBar and dismissProgressBar; each showProgressBar call
     * replaces the reference, so only the latest dialog can be dismissed through it.
     */
    private ProgressDialog loading;
    /**
     * Starts true per instance and is cleared at the end of onCreate, so the auto-update snackbar
     * can appear at most once for each activity instance.
     */
    private boolean showSnack = true;

    /**
     * Fragment last instantiated by onNavigationItemSelected; sync listeners test its type before
     * calling refresh methods on it, and showProgressBar takes its view's context.
     */
    private Fragment currentFragment = null;

    /**
     * Returns the field as is, so callers get null before the first drawer selection has created a
     * fragment.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Receiver de propriedades do device conectadas.
     */
    private ConnectivityChangeReceiver cr = null;
    /**
     * Connection helper whose isConnectedIntranet and tryConnection calls are made from AsyncTask
     * background threads throughout the class.
     */
    private RestConnectionManager RESTConnection;
    /**
     * Reset to false in onCreate and onResume; nothing in this class reads it.
     */
    public static boolean MSG_LOST_CONNECTION = false;

    /**
     * Header TextView showing the client name; in multiclient mode it is menu_txt_empresa,
     * otherwise it is menu_txt_current_user, so onResume refreshes whichever view was bound.
     */
    private TextView nomeEmpresa = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default offline basemap before any check, so it happens even when the activity
        // is about to redirect to the splash screen.
        Database.TABLE_GIS_BASEMAP_OFFLINE.setDefaultBasemap();
        // finish() does not return from onCreate, so the setup below still runs after the
        // redirect; the header name code further down tests the logged user for null again.
        if (GISagriApplication.getLoggedUser() == null) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        }

        // Lets vector drawables load from resources on older platforms; it must be set before
        // views that use them are inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Both static flags are reset whenever the main screen is created, so a no-connection
        // alert may appear again in this session.
        DIALOG_NOT_CONNECTION = true;
        MSG_LOST_CONNECTION = false;
        setContentView(R.layout.activity_gisagri);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Created before any AsyncTask below, since the visibility checks and basemap probe all
        // use it.
        RESTConnection = new RestConnectionManager();

        // Ativando recebimento de notificacoes de alteracoes de conectividade
        if (cr == null) {
            cr = new ConnectivityChangeReceiver();
            registerReceiver(cr,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open and close state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Only a switch to mobile data reacts here: an indefinite snackbar with an Ok action
        // appears over the current fragment, and it is skipped while no fragment or fragment view
        // exists yet.
        cr.setConnectivityChangeListener(new ConnectivityChangeReceiver.ConnectivityChangeListener() {

            @Override
            public void onConnectivityChangeed(ConnectivityChangeReceiver.ConnectivityType type) {
                if (type == ConnectivityChangeReceiver.ConnectivityType.MOBILE && getCurrentFragment() != null && getCurrentFragment().getView() != null) {
                    final Snackbar snackbar = Snackbar.make(getCurrentFragment().getView(), getString(R.string.tipo_conexao_dados_moveis), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }
            }
        });

        // Removing before adding keeps the toggle from being registered twice; syncState then
        // draws the icon matching the drawer's current state.
        drawer.removeDrawerListener(toggle);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The sync center item is visible only when the sync center preference is on;
        // selectCurrentFragment still checks and opens it programmatically when required.
        navigationView.getMenu().findItem(R.id.nav_sync).setVisible(PreferenceManager.hasSyncCenter());

        // The same nav_event item serves two modes; onNavigationItemSelected makes the same
        // hasWorkflowTool choice to pick MenuWorkflowEdicao or MenuEventos.
        if (CheckTools.hasWorkflowTool()) {
            navigationView.getMenu().findItem(R.id.nav_event).setTitle(getString(R.string.workflow));
        } else {
            navigationView.getMenu().findItem(R.id.nav_event).setTitle(getString(R.string.listevents));
        }

        /*Verificando o tipo de licença do arcgis*/
        if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(EsriLoginActivity.BASIC_LICENSE)) {
            MenuItem nav_edit = navigationView.getMenu().findItem(R.id.nav_edit);
            if (nav_edit != null) {
                nav_edit.setVisible(false);
            }
        }

        // Validando carregamento de logotipo pre-configurada em preferencias da aplicacao
        View headerLayout = navigationView.getHeaderView(0);
        // A configured logo path replaces the header image, scaled to 64 by 64; an IOException is
        // only logged and the layout's default image stays.
        String clientLogo = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");
        if (clientLogo != null && !clientLogo.isEmpty()) {
            ImageView imgClient = (ImageView) headerLayout.findViewById(R.id.menu_img_logo);
            try {
                ImageUtils.setImageViewFromPath(imgClient, clientLogo, 64, 64);
            } catch (IOException e) {
                ExceptionManager.manageException(TAG, "onCreate", e);
            }
        }

        // The client selector arrow is hidden in single-client mode; in multiclient mode
        // changeLayoutToMulticlientMode hides it only when no client groups exist.
        ImageView clienteSelector = ((ImageView) headerLayout.findViewById(R.id.iv_select_client));
        TextView nomeUsuario;
        // The two layouts reuse views differently: multiclient shows the user in
        // menu_txt_current_user, while single-client puts the company name there, the user in
        // menu_txt_cliente and hides menu_txt_empresa.
        if (CheckTools.isMulticlient()) {
            changeLayoutToMulticlientMode(headerLayout);
            nomeUsuario = (TextView) headerLayout.findViewById(R.id.menu_txt_current_user);
        } else {
            nomeEmpresa = (TextView) headerLayout.findViewById(R.id.menu_txt_current_user);
            nomeUsuario = (TextView) headerLayout.findViewById(R.id.menu_txt_cliente);
            TextView nomeCliente = (TextView) headerLayout.findViewById(R.id.menu_txt_empresa);
            nomeCliente.setVisibility(View.INVISIBLE);
            clienteSelector.setVisibility(View.INVISIBLE);
        }
        // nomeEmpresa was bound in one of the branches above, so this fills the correct view in
        // either mode.
        nomeEmpresa.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));

        if (nomeUsuario != null && GISagriApplication.getLoggedUser() != null) {
            String nome = GISagriApplication.getLoggedUser().getNome();
            // A name stored as the text "null" is treated like a missing name and replaced by the
            // login.
            if (nome == null || nome.equals("null")) {
                nome = GISagriApplication.getLoggedUser().getLogin();
            }
            nomeUsuario.setText(nome);
        }

        // Starts the background basemap reachability probe; it only records a flag when the public
        // basemap host cannot be reached.
        checkOnlineBasemapsConnections();

        new GPSUtils(this).downloadAgpsData();

        // Must run after navigationView and the drawer are set up, because it calls
        // onNavigationItemSelected, which uses the menu, the fab and the action bar.
        selectCurrentFragment(navigationView);

        // Keeps the persistent offline-mode notification in step with the preference each time the
        // main screen is created.
        if (PreferenceManager.isOfflineMode()) {
            NotificationUtils.notifyOfflineMode(this);
        } else {
            NotificationUtils.cancelNotificationForOfflineMode(this);
        }

        // checkLogAutoUpdate returns null when there is nothing to report, and then no snackbar is
        // built.
        if (showSnack && PreferenceManager.getInstance().isAutoUpdate()) {
            AutoUpdateStatus mStatus = PreferenceManager.getInstance().checkLogAutoUpdate();
            if (mStatus != null) {
                // TSnackbar is anchored to the content container; up to four lines fit the sync
                // date or error text.
                final TSnackbar snackbar = TSnackbar
                        .make(findViewById(R.id.flContent), "", TSnackbar.LENGTH_INDEFINITE);
                View snackbarView = snackbar.getView();
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);

                // Three outcomes: local success with server OK shows the last sync in green; local
                // success with server ERRO shows a yellow generation warning; every other
                // combination shows a red failure with a sync action.
                if (mStatus.getStatus() == AutoUpdateStatus.Status.SUCCESS && mStatus.getStatusServer() == FireBaseData.Status.OK) {
                    textView.setText(Extentions.formatTextLastSync(mStatus.getData()));
                    snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.green_success));
                    snackbar.setActionTextColor(ResourcesUtil.getColorFromResources(R.color.black));
                    snackbar.setAction(R.string.label_entendi, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                } else if (mStatus.getStatus() == AutoUpdateStatus.Status.SUCCESS && mStatus.getStatusServer() == FireBaseData.Status.ERRO) {
                    textView.setText(getString(R.string.geracao_com_erro));
                    snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.yellow_alert));
                    snackbar.setActionTextColor(ResourcesUtil.getColorFromResources(R.color.black));
                    snackbar.setAction(R.string.label_entendi, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                } else {
                    textView.setText(R.string.falha_att_auto);
                    textView.setTextColor(ResourcesUtil.getColorFromResources(
                            R.color.white));
                    snackbarView.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.red_error));
                    // The action marks the sync item checked and runs the drawer handler directly,
                    // so the sync center opens exactly as if tapped in the drawer.
                    snackbar.setAction(R.string.sync, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
                            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
                        }
                    });
                }
                snackbar.show();
            }
        }
        // Cleared even when auto update is off or nothing was logged, so later onCreate logic on
        // this instance never shows the snackbar.
        showSnack = false;
    }

    /**
     * Scans only the top-level menu items in order and returns the index of the first checked one,
     * or -1 when none is checked; submenu items are not searched.
     */
    @NonNull
    private int getCheckedItem(@NonNull NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binds the multiclient header: the client name label and, when client groups exist, a click
     * handler that opens a searchable client picker.
     */
    private void changeLayoutToMulticlientMode(View headerLayout) {
        nomeEmpresa = (TextView) headerLayout.findViewById(R.id.menu_txt_empresa);
        final TextView nomeCliente = (TextView) headerLayout.findViewById(R.id.menu_txt_cliente);
        nomeCliente.setText(PreferenceManager.getInstance().getCurrentClientName());
        RelativeLayout relativeLayout = (RelativeLayout) headerLayout.findViewById(R.id.multiclient_selected_client);

        // The ordered group list is read once here and captured by the click handler, so the
        // picker keeps showing this snapshot until the activity is recreated.
        final List<GrupoUnidadeGestao> lista = Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.getGrupoUnidadeGestaoOrdered();
        // With no groups the selector arrow is hidden and no click handler is set, so the header
        // cannot open the picker.
        if (lista.size() == 0) {
            ((ImageView) headerLayout.findViewById(R.id.iv_select_client)).setVisibility(View.INVISIBLE);
        } else {
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the framework fragment manager for the dialog, not the support one used
                    // for screens; any earlier dialog tagged dialog is removed first so two
                    // pickers never stack.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    // Putting the transaction on the back stack lets the back key close the
                    // picker.
                    ft.addToBackStack(null);
                    List<GrupoUnidadeGestaoSearchableItem> l = new LinkedList<>();
                    int selectedClient = PreferenceManager.getInstance().getCurrentClientCode();
                    for (GrupoUnidadeGestao gug : lista) {
                        // Each item is marked selected when its group code matches the current
                        // client code; for example with current client 7, only the group with code
                        // 7 shows as selected.
                        l.add(new GrupoUnidadeGestaoSearchableItem(gug.getCdGrupoUnidadeGestao().intValue(), gug.getDcrGrupoUnidadeGestao(), gug.getCdGrupoUnidadeGestao().intValue() == selectedClient));
                    }
                    final SearchableListDialog dialogSearchGrupoUnidadeGestao = SearchableListDialog.newInstance().setTitle(GISagriMobileActivity.this.getString(R.string.label_select_client))
                            .setPositiveButton(String.valueOf(GISagriMobileActivity.this.getResources().getText(R.string.identify_close)), new DialogInterface.OnClickListener() {
                                // The close button needs no action; the dialog closes itself when
                                // a button is pressed.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    SearchableDialogAdapter.SearchableItemOnClick onClientSelectClick = new SearchableDialogAdapter.SearchableItemOnClick() {
                        @Override
                        public void onItemClick(GrupoUnidadeGestaoSearchableItem item) {
                            // Tapping the already selected client only dismisses the dialog.
                            if (!item.isSelected()) {
                                // A client with offline data is switched in place; then the
                                // checked drawer item is selected again so the current screen is
                                // rebuilt with the new client's data, and nothing is reloaded when
                                // no item is checked.
                                if (item.isOfflineAvailable()) {
                                    changeClient(item);
                                    nomeCliente.setText(item.getDescription());
                                    int checkedItem = getCheckedItem(navigationView);
                                    if (checkedItem > -1) {
                                        onNavigationItemSelected(navigationView.getMenu().getItem(checkedItem));
                                    }
                                } else {
                                    // A client without offline data cannot be switched here; the
                                    // offline company selection screen opens in reselect mode
                                    // instead.
                                    Intent intent = new Intent(getApplicationContext(), MultiCompanyOfflineSelection.class);
                                    Bundle b = new Bundle();
                                    b.putInt(MultiCompanyOfflineSelection.OPTIONS, MultiCompanyOfflineSelection.OPTIONS_RESELECT);
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                            }
                            dialogSearchGrupoUnidadeGestao.dismiss();
                        }
                    };
                    dialogSearchGrupoUnidadeGestao.setAdapter(new SearchableDialogAdapter(l, onClientSelectClick));

                    dialogSearchGrupoUnidadeGestao.show(ft, "dialog");
                }
            });
        }
    }

    /**
     * Stores the chosen client in preferences and records its registration database path; failures
     * are logged and the progress dialog is closed in finally.
     */
    private void changeClient(final GrupoUnidadeGestaoSearchableItem client) {
        GISagriMobileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog dialog = DialogUtils.createProgressDialog(GISagriMobileActivity.this,
                        GISagriMobileActivity.this.getString(R.string.multiclient_change_cliente), null, true);
                try {
                    PreferenceManager.getInstance().setClientPreferences(client.getId(), client.getDescription());
                    // The path always has the form <work
                    // folder>//<id>_basecadastro/<id>_basecadastro.db because the format string
                    // starts with a slash; for client id 12 it ends with
                    // /12_basecadastro/12_basecadastro.db.
                    String path = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + String.format("/%s_basecadastro/%s_basecadastro.db", client.getId(), client.getId());
                    Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(path);
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "changeClient -> run", e);
                } finally {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Exposes the drawer and navigation view, for example to fragments that need to open or
     * reconfigure them.
     */
    public DrawerLayout getNavigationDrawer() {
        return drawer;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * seleciona o fragment que sera carregado no conteiner flContent
     */
    private void selectCurrentFragment(NavigationView navigationView) {
        // Priority order: a first access with the sync center enabled always opens the sync
        // center, ignoring any notification extra.
        if (PreferenceManager.hasSyncCenter() && PreferenceManager.getInstance().isUserFirstAccess()) {
            navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
        } else {
            // Example: an intent from the update notification with value 2 cancels auto update and
            // opens sync; value 1 or any other value only opens sync; no extra gives -1 and the
            // map screen.
            int action = getIntent().getIntExtra(GISagriMobileActivity.NOTIFICATION_ACTION, -1);
            Log.i("GISagriMobileAct", String.valueOf(action));
            if (action == -1) {
                navigationView.getMenu().findItem(R.id.nav_map).setChecked(true);
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_map));
            } else {
                if (action == GISagriMobileActivity.NOTIFICATION_ACTION_CANCEL_DOWNLOAD) {
                    UpdateCheckService.cancelAutoUpdate();
                }
                navigationView.getMenu().findItem(R.id.nav_sync).setChecked(true);
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sync));
            }

        }

    }

    /**
     * Requires currentFragment with an attached view, since the dialog uses that view's context;
     * an empty title leaves the dialog without a title, and it cannot be cancelled by the user.
     */
    private void showProgressBar(@NonNull String title, String message) {
        loading = new ProgressDialog(currentFragment.getView().getContext());
        loading.setIndeterminate(false);
        if (!title.equals("")) {
            loading.setTitle(title);
        }

        loading.setMessage(message);
        loading.setCancelable(false);
        loading.show();
    }

    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    private void dismissProgressBar() {
        if (loading != null) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
        }

    }

    /**
     * The back key first closes an open drawer; only with the drawer closed does it reach the
     * default handling, which leaves the activity because screen swaps are not put on the back
     * stack.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_gisagri_drawer, menu);
        // Returning false tells Android not to display the options menu, so the inflated items
        // never appear in the action bar.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed with no effect; settings open from the drawer item
            // instead.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate and onResume.
        unregisterReceiver(cr);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSG_LOST_CONNECTION = false;
        // Re-reads the client name because it may have been changed in preferences while another
        // activity was in front.
        if (nomeEmpresa != null && nomeEmpresa.getVisibility() == View.VISIBLE) {
            nomeEmpresa.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));
        }

        if (cr != null) {
            // Registered again on every resume, once: the earlier registration is dropped first.
            unregisterReceiver(cr);
            registerReceiver(cr,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    /**
     * Maps a drawer item to a fragment class and fab setup; returning true shows the item as
     * selected, false leaves selection unchanged. Items that open an activity or a dialog return
     * early, while fragment items fall through to instantiation and callFragment.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        Class fragmentClass = null;
        int id = item.getItemId();

        // The action bar stays hidden on a user's first access, since the sync center is forced
        // open then.
        if (!PreferenceManager.getInstance().isUserFirstAccess()) {
            getSupportActionBar().show();
        }
        // One fab is shared by all screens: its icon is reset to sync here, and a case that sets
        // no click listener keeps whatever listener an earlier screen installed.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(ResourcesUtil.getDrawableFromResources(this, R.drawable.ic_menu_sync_white));

        switch (id) {

            // The sync center setting picks between two different MenuDownloadMaps classes with
            // the same simple name.
            case R.id.nav_download:
                if (PreferenceManager.hasSyncCenter()) {
                    fragmentClass = MenuDownloadMaps.class;
                } else {
                    fragmentClass = com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps.class;
                }

                // The fab is hidden only when online; offline it keeps the visibility left by the
                // previous screen.
                if (ConnectivityChangeReceiver.isOnline()) {
                    fab.setVisibility(View.GONE);
                }
                break;

            case R.id.nav_map:
                if (PreferenceManager.hasSyncCenter()) {
                    fragmentClass = MenuMyMaps.class;
                } else {
                    fragmentClass = MenuOfflineMaps.class;
                }
                // Visibility is settled later in a background intranet check; with the sync center
                // on, the fab is left as it was.
                refreshSyncButtonOfflineMapVisibility();
                break;
            case R.id.nav_edit:
                fragmentClass = MenuEditaveis.class;
                refreshSyncEditaveisButtonVisibility();
                fab.setOnClickListener(getClickListenerSyncEditaveis());
                // Unchecked here, but callFragment marks the item checked again once the fragment
                // is committed.
                item.setChecked(false);
                // May show the no-connection alert and also starts a new basemap reachability
                // probe.
                showDialogCheckConnection();
                break;
            case R.id.nav_event:

                if (CheckTools.hasWorkflowTool()) {
                    fragmentClass = MenuWorkflowEdicao.class;
                    // Workflow mode gets the workflow sync listener and the event list gets the
                    // event sync listener; refreshSyncEventosButtonVisibility then decides whether
                    // the fab is visible.
                    fab.setOnClickListener(getClickListenerSyncWorkflow());
                } else {
                    fragmentClass = MenuEventos.class;
                    fab.setOnClickListener(getClickListenerSyncEvents());
                }

                refreshSyncEventosButtonVisibility();
                showDialogCheckConnection();
                break;
            case R.id.nav_sync:
                fragmentClass = SyncCenterFragment.class;
                // Hidden but given the download icon and a listener that forwards to
                // SyncCenterFragment.fabSyncOnClick, so the fragment can show the fab when it
                // needs it.
                fab.setVisibility(View.GONE);
                fab.setImageDrawable(ResourcesUtil.getDrawableFromResources(this, R.drawable.ic_menu_download_white));
                fab.setOnClickListener(getClickListenerSyncCenter());
                // On mobile data the user must confirm first: the fragment is created now but
                // committed only on yes, and the handler returns false so the item is not shown as
                // selected yet; choosing no keeps the previous screen.
                if (ConnectivityChangeReceiver.getConnectionType() == ConnectivityManager.TYPE_MOBILE) {
                    DialogUtils.showConfirmDialog(this,
                            getString(R.string.edit_ftr_tit_msg_alert),
                            getString(R.string.utilizando_dados_moveis_gostaria_continuar),
                            getString(R.string.lgn_esri_btn_basic_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callFragment(item);
                                }
                            },
                            getString(R.string.lgn_esri_btn_basic_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    try {
                        currentFragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception ex) {
                        ExceptionManager.manageException(this.getClass().getName(), "onNavigationItemSelected", ex);
                    }
                    return false;
                }
                break;
            // The file explorer screen never uses the fab.
            case R.id.nav_fileExplorer:
                fragmentClass = FileExplore.class;
                fab.setVisibility(View.GONE);
                break;

            // Help and settings are separate activities, so returning false keeps the current
            // screen and its drawer selection.
            case R.id.nav_gisagri_help:
                /*Chamando a interface de ajudar*/
                Intent help = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(help);

                return false;
            case R.id.nav_settings:
                /*Chamando a interface de preferences*/
                Intent settings = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(settings);

                return false;
            case R.id.nav_logout:
                if (getApplicationContext() != null) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Logout clears the stored last user, cancels the offline
                                    // notification, re-arms the no-connection alert and
                                    // unsubscribes from the configured messaging topic before
                                    // opening the login screen and closing this one.
                                    PreferenceManager.getInstance().setLastUser("","");
                                    // Cancelando notificacao de offline mode
                                    NotificationUtils.cancelNotificationForOfflineMode(GISagriMobileActivity.this);
                                    DIALOG_NOT_CONNECTION = true;
                                    String topic = PreferenceManager.getInstance().getEnvironmentPreference("FIREBASE_TOPIC");
                                    // An empty topic preference means no subscription to drop.
                                    if (!"".equals(topic)) {
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                                    }

                                    Intent loginScreen = new Intent(getApplicationContext(), AppLoginActivity.class);
                                    startActivity(loginScreen);
                                    finish();

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };
                    String txtExit = GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_confirm);
                    String titExit = GISagriApplication.getAppContext().getResources().getString(R.string.act_exit);
                    String txtBtnPos = GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_y);
                    String txtBtnNeg = GISagriApplication.getAppContext().getResources().getString(R.string.act_exit_n);
                    DialogUtils.showConfirmDialog(this, titExit, txtExit, txtBtnPos, dialogClickListener,
                            txtBtnNeg, dialogClickListener);

                    // Returns before any fragment is created; the screen only changes if the user
                    // confirms.
                    return true;
                }
                break;
            default:
                // Unknown items are reported as handled without changing the screen.
                return true;

        }
        try {
            // newInstance needs a public no-argument constructor; on failure the error is logged
            // and currentFragment keeps the previous fragment, which callFragment then commits
            // again.
            currentFragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "onNavigationItemSelected", ex);
        }
        callFragment(item);

        return true;
    }


    /**
     * Chama o fragmento para carregar
     */
    private void callFragment(MenuItem item) {
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment must already be stored in currentFragment, since this commits that field
        // rather than taking a parameter.
        fragmentManager.beginTransaction().replace(R.id.flContent, currentFragment).commit();

        // Highlight the selected item has been done by NavigationView
        item.setChecked(true);
        // Set action bar title
        setTitle(item.getTitle());
        // Close the navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Evento onClick do botao de sincronizacao dos mapas offline
     *
     * @return botao do evento
     */
    private View.OnClickListener getClickListenerSyncMaps() {
        final Activity activity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (ConnectivityChangeReceiver.isOnline()) {
                    MenuOfflineMaps.showSyncOptions(activity, null);
                } else if (!ConnectivityChangeReceiver.isConnectionEnable()) {
                    DialogUtils.showAlertDialog(activity, getString(R.string.txt_no_internet_alert),
                            getString(R.string.txt_no_internet_msg));
                }
            }
        };
    }

    /**
     * Long press probes the intranet off the UI thread and, unless offline mode is on, warns that
     * maps cannot be downloaded when the intranet is unreachable or the sync center is enabled.
     */
    private View.OnLongClickListener getLongClickListenerSyncMaps() {
        final Activity activity = this;
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AsyncTask<Void, Integer, Void>() {
                    boolean online = false;

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        online = RESTConnection.isConnectedIntranet(activity);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (!online || PreferenceManager.hasSyncCenter()) {
                            if (!PreferenceManager.isOfflineMode()) {
                                DialogUtils.showAlertDialog(
                                        activity,
                                        getString(R.string.txt_no_internet_ttl),
                                        getString(R.string.txt_no_internet_down_map));
                            }
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false leaves the long press unconsumed, so Android also delivers the
                // normal click when the finger is lifted.
                return false;
            }
        };
    }

    /**
     * Evento onClick do botao de sincronizar os workflows
     *
     * @return Listener Callback
     */
    private View.OnClickListener getClickListenerSyncWorkflow() {
        final Activity activity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<WorkflowEdicao> workflowEdicaoList =
                        Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser().getCdUsuario(), "CLOSED");
                // A null or empty list skips the confirmation and goes straight to the status
                // update task.
                if ((workflowEdicaoList != null) && (workflowEdicaoList.size() > 0)) {

                    DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // workflowSyncTask chains workflowUpdateTask itself once it finishes,
                            // so both run on yes.
                            new workflowSyncTask(workflowEdicaoList).execute();
                        }
                    };
                    DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };

                    DialogUtils.showConfirmDialog(activity, getString(R.string.label_workflow), getString(R.string.workflow_tool_sync_workflow),
                            getString(R.string.label_sim), yesClick,
                            getString(R.string.label_nao), noClick);
                } else {
                    List<WorkflowItemEdicao> workflowItemEdicaoSyncList =
                            Database.TABLE_WORKFLOW_ITEM_EDICAO.getItemsForSync(GISagriApplication.getLoggedUser().getCdUsuario());
                    new workflowUpdateTask(workflowItemEdicaoSyncList).execute();
                }
            }
        };
    }

    /**
     * The three callbacks swap the content directly; they do not update currentFragment, the
     * checked drawer item or the title, so listeners that test currentFragment still see the
     * previous screen.
     */
    @Override
    public void onButtonNewDownloadClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, new MenuDownloadMaps()).commit();
    }

    @Override
    public void onButtonDownloadClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, new com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps()).commit();
    }

    @Override
    public void onButtonSyncCenterClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, new SyncCenterFragment()).commit();
    }

    /**
     * Evento onClick do botao de sincronizar de eventos ocorrencias
     *
     * @return Listener Callback
     */
    private View.OnClickListener getClickListenerSyncEvents() {
        final Activity activity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        return RESTConnection.isConnectedIntranet(activity);
                    }

                    @Override
                    protected void onPostExecute(Boolean online) {
                        if (online) {
                            // With zero local events only an information alert appears and nothing
                            // is sent.
                            if (Database.TABLE_CFG_EVENTO.qtdEvento() == 0) {
                                DialogUtils.showAlertDialog(activity,
                                        getString(R.string.sync_evt_tit_sync),
                                        getString(R.string.sync_evt_n_evt_sync));
                            } else {
                                // Runs after either sync path to refresh the fab and, when the
                                // event list is the current screen, reload it.
                                final ParameterRunnable endSyncAction = new ParameterRunnable() {
                                    @Override
                                    public void run() {
                                        refreshSyncEventosButtonVisibility();
                                        if (currentFragment instanceof MenuEventos) {
                                            ((MenuEventos) currentFragment).refreshEventosPosSync();
                                        }
                                    }
                                };

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                if (PreferenceManager.hasSyncCenter()) {
                                                    syncEventosAuth(endSyncAction);
                                                } else {
                                                    EventoSync.syncEventos(activity, endSyncAction);
                                                }
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };
                                String txtSyncConfirm = GISagriApplication.getAppContext().getResources().getString(R.string.dialog_txt_confirm_sync_eventos);
                                String titSyncConfirm = GISagriApplication.getAppContext().getResources().getString(R.string.dialog_tit_confirm_sync_eventos);
                                String txtBtnPos = GISagriApplication.getAppContext().getResources().getString(R.string.label_sim);
                                String txtBtnNeg = GISagriApplication.getAppContext().getResources().getString(R.string.label_nao);
                                DialogUtils.showConfirmDialog(activity, titSyncConfirm, txtSyncConfirm, txtBtnPos, dialogClickListener,
                                        txtBtnNeg, dialogClickListener);
                            }
                        } else if (!ConnectivityChangeReceiver.isConnectionEnable()) {
                            DialogUtils.showAlertDialog(activity, getString(R.string.txt_no_internet_alert),
                                    getString(R.string.txt_no_internet_ttl));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Uploads all pending events with a 0 to 100 progress bar, records a history entry for the
     * batch and one per response, then reports the totals and runs runOnFinish.
     */
    private void syncEventosAuth(final ParameterRunnable runOnFinish) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(String.format(getString(R.string.sync_evento_sincronizando), " "));
        progressDialog.setCancelable(false);


        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            // The counters live in the task, so each run starts from zero; successCounter plus
            // failCounter drives progress, and sendCounter counts events whose JSON could be
            // built.
            List<Long> codigosEvento;
            int sendCounter = 0;
            int successCounter = 0;
            int failCounter = 0;

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    codigosEvento = Database.TABLE_CFG_EVENTO.getAllCdEventoToSync();
                    final List<JSONObject> jsonObjects = new ArrayList<>();
                    for (int i = 0; i < codigosEvento.size(); i++) {
                        JSONObject jEvento = Database.TABLE_CFG_EVENTO.getEventoAsJson(codigosEvento.get(i));
                        // Events whose JSON is null are not sent and not counted in sendCounter,
                        // but codigosEvento.size() still includes them in the total.
                        if (jEvento != null) {
                            sendCounter++;
                            jsonObjects.add(jEvento);
                        }
                    }
                    // The batch history row is created with the full code count before any upload
                    // starts, so each item result can be saved under it.
                    final long cdEventoHist = Database.TABLE_GIS_EVENTO_SYNC.createEventHist(codigosEvento.size());

                    GisagriMobile gisagriMobile = new GisagriMobile();
                    gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                        @Override
                        public void onSuccess(Object response, int index) {
                            Integer[] integers = new Integer[2];
                            successCounter++;
                            integers[0] = failCounter + successCounter;
                            integers[1] = jsonObjects.size();
                            publishProgress(integers);
                            Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, response, codigosEvento.get(index), true);
                        }
                    });
                    gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                        @Override
                        public void onFail(String response, int index) {
                            Integer[] integers = new Integer[2];
                            failCounter++;
                            integers[0] = failCounter + successCounter;
                            integers[1] = jsonObjects.size();
                            publishProgress(integers);
                            Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, response, codigosEvento.get(index), false);
                            ExceptionManager.manageException(this.getClass().getName(), "syncEventosAuth: CdEvento:" + String.valueOf(codigosEvento.get(index)), response);
                        }
                    });

                    // Any exception while gathering or sending is only logged; onPostExecute still
                    // runs and reports whatever counters were reached.
                    gisagriMobile.uploadOcorrencias(jsonObjects);
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "syncEventosAuth > doInBackground", e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Integer percentage: for 3 responses out of 8 sent, 3 * 100 / 8 = 37.
                progressDialog.setProgress((values[0] * 100) / values[1]);
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                final int total = codigosEvento.size();
                // Dialog choice: all succeeded (including zero events, where 0 equals 0) shows
                // success; none succeeded shows error; otherwise an alert, e.g. 5 total with 3
                // successes.
                if (total == successCounter) {
                    DialogUtils.showSuccessDialog(GISagriMobileActivity.this, getString(R.string.sync),
                            getString(R.string.sync_eventos_total) + " " + codigosEvento.size() + "\n" +
                                    getString(R.string.sync_eventos_enviados) + ": " + sendCounter + "\n" +
                                    getString(R.string.success) + ": " + successCounter);
                } else if (successCounter == 0) {
                    DialogUtils.showErrorDialog(GISagriMobileActivity.this, getString(R.string.sync),
                            getString(R.string.sync_eventos_total) + " " + codigosEvento.size() + "\n" +
                                    getString(R.string.sync_eventos_enviados) + ": " + sendCounter + "\n" +
                                    getString(R.string.success) + ": " + successCounter);
                } else {
                    DialogUtils.showAlertDialog(GISagriMobileActivity.this, getString(R.string.sync),
                            getString(R.string.sync_eventos_total) + " " + codigosEvento.size() + "\n" +
                                    getString(R.string.sync_eventos_enviados) + ": " + sendCounter + "\n" +
                                    getString(R.string.success) + ": " + successCounter);
                }

                if (runOnFinish != null) {
                    runOnFinish.run();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Workflow mode shows the fab when the user has any workflow edition rows, whether or not the
     * intranet answered; event mode needs at least one local event and a reachable intranet.
     */
    public void refreshSyncEventosButtonVisibility() {
        FloatingActionButton fabSyncEvents = (FloatingActionButton) findViewById(R.id.fab);
        if (fabSyncEvents != null) {
            final Activity activity = this;
            new AsyncTask<Void, Integer, Void>() {
                boolean online = false;

                @Override
                protected Void doInBackground(Void... arg0) {
                    online = RESTConnection.isConnectedIntranet(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (CheckTools.hasWorkflowTool()) {
                        // These database reads run in onPostExecute, on the UI thread.
                        int count = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoCount(GISagriApplication.getLoggedUser().getCdUsuario());
                        if (count > 0) {
                            fabSyncEvents.show();
                        } else {
                            fabSyncEvents.setVisibility(View.GONE);
                        }
                    } else {
                        List<Evento> eventos = Database.TABLE_CFG_EVENTO.getAllEvento();
                        if ((eventos == null || eventos.size() <= 0) || !online) {
                            fabSyncEvents.setVisibility(View.GONE);
                        } else {
                            fabSyncEvents.show();
                        }
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The sync center owns its sync behaviour; the listener forwards only while the sync center is
     * the current screen.
     */
    private View.OnClickListener getClickListenerSyncCenter() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (currentFragment instanceof SyncCenterFragment) {
                    ((SyncCenterFragment) currentFragment).fabSyncOnClick();
                }
            }
        };
    }

    /**
     * Mostra um alerta sobre a conectividade com a internet.
     */
    public void showDialogCheckConnection() {
        if (!ConnectivityChangeReceiver.isConnectionEnable()) {
            if (DIALOG_NOT_CONNECTION) {
                DialogUtils.showAlertNotConnectedDialog(this, getString(R.string.txt_no_internet_ttl), getString(R.string.txt_no_internet_msg));
            }
        } else {
            if (!DIALOG_NOT_CONNECTION) {
                DIALOG_NOT_CONNECTION = true;
            }
        }

        checkOnlineBasemapsConnections();
    }


    /**
     * Evento onClick do botao de sincronizar as geodatabases editaveis
     */
    private View.OnClickListener getClickListenerSyncEditaveis() {
        final Activity activity = this;
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The refresh runs only if the editable list is still the current screen when the
                // sync ends; a refresh failure shows a toast.
                if (currentFragment instanceof MenuEditaveis) {
                    try {
                        ((MenuEditaveis) currentFragment).refreshListView();
                    } catch (Exception e) {
                        Toast.makeText(activity, getString(R.string.dialog_txt_could_not_reload_edit_list_view), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        return new View.OnClickListener() {

            public void onClick(View view) {
                try {
                    // Outside offline mode the user confirms and the editable geodatabases are
                    // downloaded, with the list refreshed afterwards; in offline mode only a
                    // no-internet alert may appear, when connectivity is disabled.
                    if (!PreferenceManager.isOfflineMode()) {
                        DialogUtils.showConfirmDialog(view.getContext(), getString(R.string.dlg_sync_tit),
                                getString(R.string.dialog_txt_confirm_sync_edit), getString(R.string.label_confirmar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //executa sincronizacao
                                        ParameterRunnable lastCallback = new ParameterRunnable() {
                                            @Override
                                            public void run() {
                                                mHandler.sendEmptyMessage(1);
                                            }
                                        };

                                        BaseSync.downloadGeodatabaseToEdit(activity, null, lastCallback, true);
                                    }
                                }, getString(R.string.label_cancel), null);
                    } else {
                        if (!ConnectivityChangeReceiver.isConnectionEnable()) {
                            DialogUtils.showAlertDialog(activity, getString(R.string.txt_no_internet_alert), getString(R.string.txt_no_internet_ttl));
                        }
                    }
                } catch (Exception e) {
                    ExceptionManager.manageException("GISagriMobileActivity", "DialogUtils.showConfirmDialog", e);
                }
            }
        };
    }

    /**
     * método que verifica se deve ou não ser mostrado o botão para sincronizar.
     */
    public void refreshSyncEditaveisButtonVisibility() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            final Activity activity = this;
            new AsyncTask<Void, Integer, Void>() {
                boolean online = false;

                @Override
                protected Void doInBackground(Void... arg0) {
                    online = RESTConnection.isConnectedIntranet(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (online) {
                        // imagem de sync  mostrada quando online
                        fab.show();
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only acts without the sync center; when the intranet answers it shows the fab, installs the
     * map sync click and long click listeners and runs the connection check, otherwise hides it.
     */
    public void refreshSyncButtonOfflineMapVisibility() {
        final FloatingActionButton fabSync = (FloatingActionButton) findViewById(R.id.fab);
        if (fabSync == null) {
            fabSync.setVisibility(View.GONE);
        } else if (!PreferenceManager.hasSyncCenter()) {
            final Activity activity = this;
            new AsyncTask<Void, Integer, Void>() {
                boolean online = false;

                @Override
                protected Void doInBackground(Void... arg0) {
                    online = RESTConnection.isConnectedIntranet(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (online) {
                        // imagem de sync  mostrada quando online
                        fabSync.setVisibility(View.VISIBLE);
                        fabSync.setOnClickListener(getClickListenerSyncMaps());
                        fabSync.setOnLongClickListener(getLongClickListenerSyncMaps());
                        showDialogCheckConnection();
                    } else {
                        fabSync.setVisibility(View.GONE);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Required by IInternetChecker; connectivity changes are handled through the receiver instead.
     */
    @Override
    public void statusInternetChanged(Boolean hasInternet) {
    }

    /**
     * Runs only when the device reports a network; if the public basemap host cannot be reached,
     * no_basemaps_online is stored as true in the shared app objects, and this method never
     * removes it.
     */
    private void checkOnlineBasemapsConnections() {
        if (RestConnectionManager.isOnline(this)) {
            new AsyncTask<Void, Integer, Void>() {
                boolean online = false;

                @Override
                protected Void doInBackground(Void... arg0) {
                    online = RESTConnection.tryConnection("http://www.arcgis.com");
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (!online) {
                        GISagriApplication.utilsAppObjects.put("no_basemaps_online", true);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * For each closed workflow, starts a hub workflow for every item that has no workflow id yet,
     * stores the returned ids, refreshes item statuses and marks the workflow SYNCRONIZED only if
     * every start succeeded.
     */
    private class workflowSyncTask extends AsyncTask<Void, Integer, Void> {
        List<WorkflowEdicao> workflowEdicaoList;
        ProgressDialog progressDialog;

        workflowSyncTask(List<WorkflowEdicao> workflowEdicaoList) {
            this.workflowEdicaoList = workflowEdicaoList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GISagriMobileActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog is created in onPreExecute, before doInBackground posts any
                    // progress increment to it.
                    progressDialog = ProgressUtil.downloadProgressDialog(GISagriMobileActivity.this, getString(R.string.sync_workflow_message), getString(R.string.sync_workflow_titulo));
                    progressDialog.setMax(workflowEdicaoList.size());
                    progressDialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The company code preference must be numeric; Integer.valueOf throws otherwise, which
            // the try blocks catch and count as a failed start.
            String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
            for (WorkflowEdicao workflowEdicao : workflowEdicaoList) {
                List<String> instanceIdList = new ArrayList<>();
                boolean sync = true;
                List<WorkflowItemEdicao> itemsEdicao =
                        Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao(), false);

                for (WorkflowItemEdicao workflowItemEdicao : itemsEdicao) {
                    // Items that already have a workflow id are skipped but still advance the
                    // progress bar.
                    if (workflowItemEdicao.getWorkflowId() == null || workflowItemEdicao.getWorkflowId().equals("")) {
                        try {
                            StringBuilder stringBuilder = new StringBuilder();
                            // Geometries are joined with commas and wrapped in brackets, e.g. g1
                            // and g2 become [g1,g2]; an item with no geometries makes get(0)
                            // throw, which marks the workflow as not synced.
                            stringBuilder.append(workflowItemEdicao.getGeometriaJsonList().get(0).getGeometriaJson());
                            for (int i = 1; i < workflowItemEdicao.getGeometriaJsonList().size(); i++) {
                                stringBuilder.append(",");
                                stringBuilder.append(workflowItemEdicao.getGeometriaJsonList().get(i).getGeometriaJson());
                            }
                            Object[] retorno = InflorHub.startWorkflow(GISagriMobileActivity.this, Integer.valueOf(cdEmpresaConfig),
                                    GISagriApplication.getLoggedUser().getCdUsuario(), workflowEdicao.getProcessId(),
                                    new WorkflowSync(GISagriMobileActivity.this, null).convertWorkflowResponseInXmlHubParameter(workflowItemEdicao),
                                    "[" + stringBuilder.toString() + "]");

                            // Result layout used here: index 0 is the instance id, index 1 a
                            // status word, optional index 2 a display identification that falls
                            // back to the id.
                            if (retorno.length > 1) {
                                String msg = retorno[1].toString();

                                // sucesso with a non-empty id saves the id and queues it for the
                                // status query; suspenso deletes the local item; any other word, a
                                // short result or an exception clears sync.
                                if ("sucesso".equals(msg)) {

                                    String id = retorno[0].toString();
                                    String identification = id;
                                    if (retorno.length > 2 && retorno[2] != null) {
                                        identification = retorno[2].toString();
                                    }

                                    if (!TextUtils.isEmpty(id)) {
                                        workflowItemEdicao.setWorkflowId(id);
                                        workflowItemEdicao.setWorkflowIdentification(identification);
                                        Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(workflowItemEdicao);
                                        instanceIdList.add(workflowItemEdicao.getWorkflowId());
                                    }

                                } else if ("suspenso".equals(msg)) {
                                    Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(workflowItemEdicao);
                                } else {
                                    sync = false;
                                }
                            } else {
                                sync = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sync = false;
                        }
                    }
                    GISagriMobileActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.incrementProgressBy(1);
                        }
                    });
                }
                try {
                    // Only instances started in this pass are queried; a failure here shows a
                    // snackbar but does not by itself stop the workflow from being marked synced.
                    List<WorkflowInstanceTask> list = InflorHub.getWorkflowInstancesTasksStatus(getApplicationContext(),
                            Integer.valueOf(cdEmpresaConfig), GISagriApplication.getLoggedUser().getCdUsuario(), instanceIdList);

                    if (list != null) {
                        for (WorkflowInstanceTask item : list) {
                            item.updateItemWorkflow();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(GISagriMobileActivity.this.getCurrentFragment().getView(),
                            getString(R.string.erro_workflow_item_status), Snackbar.LENGTH_LONG).show();
                }

                // A workflow left with sync false keeps its status, so it is offered again on the
                // next sync.
                if (sync == true) {
                    Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoStatus(workflowEdicao.getCdWorkflowEdicao(), "SYNCRONIZED");
                } else {
                    Snackbar.make(GISagriMobileActivity.this.getCurrentFragment().getView(),
                            getString(R.string.erro_workflow_item_status), Snackbar.LENGTH_LONG).show();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Always follows with workflowUpdateTask, so statuses of all pending items are
            // refreshed after a full sync.
            progressDialog.dismiss();
            List<WorkflowItemEdicao> workflowItemEdicaoSyncList =
                    Database.TABLE_WORKFLOW_ITEM_EDICAO.getItemsForSync(GISagriApplication.getLoggedUser().getCdUsuario());
            new workflowUpdateTask(workflowItemEdicaoSyncList).execute();
        }
    }

    /**
     * Queries the hub for the status of every given item's workflow instance and applies each
     * returned task status; errors are only printed, and the current workflow screen is refreshed
     * at the end.
     */
    private class workflowUpdateTask extends AsyncTask<Void, Integer, Void> {
        List<WorkflowItemEdicao> workflowItemEdicaoListSync;

        workflowUpdateTask(List<WorkflowItemEdicao> workflowItemEdicaoListSync) {
            this.workflowItemEdicaoListSync = workflowItemEdicaoListSync;
        }

        @Override
        protected void onPreExecute() {

            // Empty title, so showProgressBar sets no title; it needs currentFragment to have a
            // view for the dialog context.
            showProgressBar(("") ,getString(R.string.workflow_tool_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<String> instanceIdList = new ArrayList<>();

            for (WorkflowItemEdicao itemEdicao : workflowItemEdicaoListSync) {
                // Ids are collected as stored, without filtering, so each item contributes exactly
                // one entry.
                instanceIdList.add(itemEdicao.getWorkflowId());
            }

            String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
            try {
                List<WorkflowInstanceTask> list = InflorHub.getWorkflowInstancesTasksStatus(getApplicationContext(),
                        Integer.valueOf(cdEmpresaConfig), GISagriApplication.getLoggedUser().getCdUsuario(), instanceIdList);

                // A null result throws here and is caught below, leaving all items unchanged.
                for (WorkflowInstanceTask item : list) {
                    item.updateItemWorkflow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgressBar();

            // Refreshes only if the workflow screen is still current; onPostExecute already runs
            // on the UI thread, and the posted refresh runs after this method returns.
            if (currentFragment instanceof MenuWorkflowEdicao) {
                GISagriMobileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MenuWorkflowEdicao) currentFragment).refresh();
                    }
                });
            }
        }
    }
}
