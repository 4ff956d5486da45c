/*
 * Runs the synchronisation screen. Each time the view is created, it checks intranet reachability
 * on a background task behind a spinner dialog. It then fills a RecyclerView with either a single
 * offline block, or a searching placeholder that load() replaces with blocks built from the remote
 * file list. load() runs the metadata sync and the update check on a plain thread, keeps the
 * filtered files in remoteFiles and posts its results to the UI thread. The adapter's start and
 * complete listeners switch the shared floating button, both menu items and pull-to-refresh, and
 * during a first access completion either finishes onboarding or closes the app.
 */
package com.telrenor.gisagri.fragments.main.menus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrenor.gisagri.Exceptions.InflorHubConnectionException;
import com.telrenor.gisagri.Exceptions.InflorHubPreferencesException;
import com.telrenor.gisagri.Exceptions.SerialNameException;
import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.SyncCenterAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.SyncCenterDAO;
import com.telrenor.gisagri.interfaces.SyncCenterReloadCallback;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.SyncCenter.Bloco;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.NotificationUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RecyclerViewBottomSpaceItemDecoration;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu items, floating button and adapter are assigned at different moments (menu creation,
 * view creation, the end of the connectivity check), and the listeners below assume all of them
 * exist when they fire.
 */
public class SyncCenterFragment extends Fragment {
    private MenuItem actionSearch;
    private MenuItem actionCancelAll;
    private SyncCenterAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fabSync;
    private RelativeLayout lyFirstSync;
    private SyncCenterReloadCallback mSyncCenterReloadCallback;
    /**
     * Static, so one value is shared by every instance of this fragment; only the
     * download-complete handler reads it here, and any non-null value makes a first-access sync
     * count as failed.
     */
    public static Exception hubException;
    /**
     * Filtered result of the last successful update check, written on the worker thread in load()
     * and read again when downloads complete to rebuild the block list.
     */
    private ArrayList<File> remoteFiles;
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so onDestroyView can cancel the check belonging to the view being torn down.
     */
    private AsyncTask<Void, Void, Boolean> connectionCheck;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SyncCenterReloadCallback, otherwise this cast throws
        // ClassCastException during attach; the offline block's reload button relies on it.
        mSyncCenterReloadCallback = (SyncCenterReloadCallback) context;
    }

    public static SyncCenterFragment newInstance() {
        // Arguments are an empty Bundle; the fragment reads nothing from them.
        SyncCenterFragment fragment = new SyncCenterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sync_center_fragment, container, false);
        setHasOptionsMenu(true);
        // A retained instance survives configuration changes while its view is rebuilt, so fields
        // such as remoteFiles outlive the view, and onCreateView starts a fresh connectivity check
        // each time.
        setRetainInstance(true);
        // Disable drawer layout
        ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Config FAB main button
        fabSync = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The floating button belongs to the activity layout, not this fragment's view, so hiding
        // it here affects the shared button until setButtonsVisibility shows it again.
        fabSync.setVisibility(View.GONE);

        lyFirstSync = (RelativeLayout) view.findViewById(R.id.painel_first_sync);

        // Config SwipeRefresh Layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Pull-to-refresh stays off until setButtonsVisibility enables it after a result, so a
        // refresh cannot be started while the first search is still running.
        swipeRefreshLayout.setEnabled(false);

        // 60% da altura da view pai, mas no máximo 120dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Float progressViewOffset = Math.min(0.6f * ((View)swipeRefreshLayout.getParent()).getHeight(), 120 * metrics.density);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because refreshing does not reload in place;
                // searchUpdates hands the reload to the activity's navigation handling.
                swipeRefreshLayout.setRefreshing(false);
                searchUpdates();
            }
        });

        // If user first access
        if (PreferenceManager.getInstance().isUserFirstAccess()) {
            // During the first access the onboarding panel is shown and the action bar hidden, and
            // both stay that way until the download-complete handler finishes onboarding.
            lyFirstSync.setVisibility(View.VISIBLE);
            ((GISagriMobileActivity)getActivity()).getSupportActionBar().hide();
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        // Reachability is tested on the thread pool; onPreExecute and onPostExecute run on the UI
        // thread, so the dialog and all view setup happen there.
        connectionCheck = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return RestConnectionManager.isConnectedIntranet(getContext());
            }

            @Override
            protected void onPostExecute(Boolean isConnectedIntranet) {
                progressDialog.dismiss();

                // Reachable: start with one SEARCHING placeholder block, which load() later
                // replaces with the real blocks.
                if (isConnectedIntranet) {
                    // Config RecyclerView
                    adapter = new SyncCenterAdapter(getActivity(), new ArrayList<Bloco>() {{
                        add(new Bloco() {{
                            setName(getString(R.string.buscando_atualizacoes));
                            isShowSearch(true);
                            setType(BlocoType.SEARCHING);
                        }});
                    }});
                    final RecyclerView rcvwContainer = (RecyclerView) view.findViewById(R.id.recycler_view);
                    rcvwContainer.setAdapter(adapter);
                    rcvwContainer.setItemAnimator(new DefaultItemAnimator());
                    rcvwContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    int lastItemSpacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_bottom_space);
                    rcvwContainer.addItemDecoration(new RecyclerViewBottomSpaceItemDecoration(lastItemSpacing));
                    // load() starts before the listeners are set, but its results are posted to
                    // the UI thread, and this onPostExecute is already running there, so the
                    // listeners are in place before any posted result is handled.
                    load();

                    adapter.setDownloadStartListener(new SyncCenterAdapter.DownloadStartListener() {
                        @Override
                        public void onStart() {
                            // The view changes are posted with runOnUiThread so they happen on the
                            // UI thread whatever thread the adapter calls onStart from; while
                            // downloading, only cancel-all is offered.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fabSync.setVisibility(View.GONE);
                                    actionSearch.setVisible(false);
                                    actionCancelAll.setVisible(true);
                                    swipeRefreshLayout.setEnabled(false);
                                }
                            });
                        }
                    });

                    adapter.setDownloadCompleteListener(new SyncCenterAdapter.DownloadCompleteListener() {
                        @Override
                        public void onComplete() {
                            // On a first access, completion decides the outcome: any hub error, or
                            // a file log that reports the initial sync as unsuccessful, counts as
                            // failure.
                            if (PreferenceManager.getInstance().isUserFirstAccess()) {
                                if (hubException != null || !Database.TABLE_FILE_LOG.isFirstAccessSyncDoneSuccessful()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message;

                                            if (hubException != null) {
                                                // A hub error takes precedence over the generic
                                                // initial-sync failure text.
                                                message = getHubErrorMessage(hubException);
                                            } else {
                                                message = getString(R.string.falha_sync_inicial);
                                            }

                                            DialogUtils.showAlertDialogWithAction(getContext(), "GISagri", message, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                   // The dialog's only action ends the process with
                                                   // status 1, so the app cannot be used without a
                                                   // successful initial sync.
                                                   System.exit(1);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // The first access is recorded before the UI work is posted,
                                    // so later views take the regular branches.
                                    PreferenceManager.getInstance().registerUserFirstAccess();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lyFirstSync.setVisibility(View.GONE);
                                            ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                            // With the workflow tool present the user lands on the
                                            // map, otherwise on the download screen; the item is
                                            // checked and passed to the activity as if picked from
                                            // the drawer.
                                            int stateSelectedMenu = CheckTools.hasWorkflowTool() ? R.id.nav_map : R.id.nav_download;
                                            MenuItem item = ((GISagriMobileActivity) getActivity()).getNavigationView().getMenu().findItem(stateSelectedMenu);
                                            item.setChecked(true);
                                            ((GISagriMobileActivity) getActivity()).onNavigationItemSelected(item);
                                            Snackbar.make(getView(), getString(R.string.gisagri_first_use_finish), Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Save and config list of sync content
                                        SyncCenterDAO syncCenterDAO = new SyncCenterDAO();
                                        // Outside a first access, the blocks are rebuilt from the
                                        // stored remoteFiles after the downloads, which also
                                        // brings the buttons back.
                                        adapter.setBlocos(syncCenterDAO.load(remoteFiles));
                                        setButtonsVisibility(adapter.getBlocos());
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Unreachable: show one OFFLINE block, whose reload button goes to the host
                    // callback. The drawer is unlocked so the user can leave, and load() is never
                    // called.
                    adapter = new SyncCenterAdapter(getActivity(), new ArrayList<Bloco>() {{
                        add(new Bloco() {{
                            setType(BlocoType.OFFLINE);
                        }});
                    }});
                    adapter.setReloadFragment(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSyncCenterReloadCallback.onButtonSyncCenterClicked();
                        }
                    });
                    final RecyclerView rcvwContainer = (RecyclerView) view.findViewById(R.id.recycler_view);
                    rcvwContainer.setAdapter(adapter);
                    rcvwContainer.setItemAnimator(new DefaultItemAnimator());
                    rcvwContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    private String getHubErrorMessage(Exception hubException) {
        // The exception is passed to ExceptionManager before a message is chosen, so every error
        // shown in the first-access dialog also goes through it.
        ExceptionManager.manageException(getClass().getSimpleName(),
                "getHubErrorMessage",
                hubException);
        String msg;
        // The connection error supplies its own text, the preferences and serial-name errors map
        // to fixed resource strings, and any other exception falls back to getMessage(); for
        // example a SerialNameException yields msg_unable_to_find_device.
        if (hubException instanceof InflorHubConnectionException) {
            msg = ((InflorHubConnectionException)hubException).getMessage();
        } else if (hubException instanceof InflorHubPreferencesException) {
            msg = getString(R.string.msg_hub_info_not_found);
        } else if (hubException instanceof SerialNameException) {
            msg = getString(R.string.msg_unable_to_find_device);
        } else {
            msg = hubException.getMessage();
        }
        return msg;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this screen's items in the options menu.
        menu.clear();
        inflater.inflate(R.menu.menu_sync_center, menu);

        // Botão cancelar tudo
        actionCancelAll = menu.findItem(R.id.action_cancel_all);
        // Both items start hidden; the download-start listener or setButtonsVisibility makes them
        // visible once the adapter exists.
        actionCancelAll.setVisible(false);
        // Botão buscar atualizações
        actionSearch = menu.findItem(R.id.action_search);
        actionSearch.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_cancel_all:
                cancelAll();
                break;
            case R.id.action_search:
                searchUpdates();
                break;
            default:
                // Unknown ids return false so that other handlers can still process them.
                returnValue = false;
                break;
        }
        return returnValue;
    }

    private void cancelAll() {
        // After cancelling, the buttons are recomputed from the remaining blocks, returning the
        // screen to its idle state.
        adapter.cancelAllRunningSyncs();
        setButtonsVisibility(adapter.getBlocos());
    }

    private void syncAll() {
        // The adapter is assigned only in the connectivity check's onPostExecute, so this and
        // cancelAll depend on that check having finished.
        adapter.syncAll();
    }

    private void searchUpdates() {
        // Searching again means re-selecting the sync entry in the navigation view and letting the
        // activity handle it.
        MenuItem item = ((GISagriMobileActivity) getActivity()).getNavigationView().getMenu().findItem(R.id.nav_sync);
        item.setChecked(true);
        ((GISagriMobileActivity) getActivity()).onNavigationItemSelected(item);
    }

    private void load() {
        // Kept for the worker thread: getActivity() is null once the user has left this screen.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Metadata sync runs first on this worker thread, then the update check, which
                // reports through the listener below.
                final SyncCenterDAO syncCenterDAO = new SyncCenterDAO();

                syncCenterDAO.syncMetadados(activity);

                syncCenterDAO.checkForUpdates(new SyncCenterDAO.SyncDoneListener() {
                    @Override
                    public void onSuccessCallBack(ArrayList<File> remoteFiles) {
                        // The filtered list is stored before posting, so the UI runnable and the
                        // later download-complete handler read the same value.
                        SyncCenterFragment.this.remoteFiles = getFilteredFiles(remoteFiles);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded() drops results that arrive after the fragment has been
                                // detached.
                                if (!isAdded()) return;
                                // Save and config list of sync content
                                if (!PreferenceManager.getInstance().isUserFirstAccess()) {
                                    // Regular access: real blocks, drawer unlocked, buttons
                                    // enabled.
                                    adapter.setBlocos(syncCenterDAO.load(SyncCenterFragment.this.remoteFiles));
                                    // Enable drawer layout
                                    ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    setButtonsVisibility(adapter.getBlocos());
                                } else {
                                    // During a first access the blocks come from
                                    // loadUserFirstAccess and the drawer stays locked until the
                                    // download-complete handler ends onboarding.
                                    adapter.setBlocos(syncCenterDAO.loadUserFirstAccess(SyncCenterFragment.this.remoteFiles));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailureCallBack(final String response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The same detached-fragment guard as in the success path.
                                if (!isAdded()) return;
                                // Failure shows a toast and keeps the SEARCHING placeholder. Past
                                // the first access, the drawer and the buttons are freed, as on
                                // success, so the user can search again or leave.
                                Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
                                if (!PreferenceManager.getInstance().isUserFirstAccess()) {
                                    ((GISagriMobileActivity) getActivity()).getNavigationDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    setButtonsVisibility(adapter.getBlocos());
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private ArrayList<File> getFilteredFiles(ArrayList<File> remoteFiles) {
        ArrayList<File> filteredFiles = new ArrayList<>();
        List<Integer> offlineCompanies = PreferenceManager.getInstance().getOfflineCompanies();

        for (File file : remoteFiles) {
            // A file is kept when it has no filter, or when its filter is among the offline
            // companies; for example, with offline companies [3], a file filtered by 3 stays and
            // one filtered by 7 is dropped. An empty input gives an empty list.
            if (file.getFilter() == null || offlineCompanies.contains(file.getFilter())) {
                filteredFiles.add(file);
            }
        }
        return filteredFiles;
    }

    private void setButtonsVisibility(ArrayList<Bloco> blocoArrayList) {
        boolean details = false;
        for (Bloco bloco: blocoArrayList) {
            // Once details is true, the OR keeps it true, so the loop ends with true when at least
            // one block is NEED_TO_UPDATE or OTHERS; an empty list leaves it false and hides the
            // button.
            if (details || bloco.getType() == Bloco.BlocoType.NEED_TO_UPDATE || bloco.getType() == Bloco.BlocoType.OTHERS) {
                details = true;
            } else {
                details = false;
            }
        }
        fabSync.setVisibility(details ? View.VISIBLE : View.GONE);
        // Whatever the blocks are, the screen returns to its idle state: search shown, cancel-all
        // hidden, pull-to-refresh enabled.
        actionSearch.setVisible(true);
        actionCancelAll.setVisible(false);
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Public entry point for clicks on the activity's shared floating button; it syncs every block
     * through the adapter.
     */
    public void fabSyncOnClick() {
        syncAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The connectivity check belongs to this view; onCreateView starts it again for the next.
        connectionCheck.cancel(false);
        // The dialog is dismissed here because it belongs to the view being destroyed, even if the
        // check is still pending.
        progressDialog.dismiss();
        NotificationUtils.checkNotificationForLicence(getActivity());
    }

}
