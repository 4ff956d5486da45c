/*
 * Lets the user pick which GrupoUnidadeGestao entries of the logged user are kept for offline use,
 * saves the choice in PreferenceManager and then opens GISagriMobileActivity. onCreate builds one
 * EmpresaSelection per group and binds them to a RecyclerView through EmpresaAdapter. It then
 * starts a worker-thread download-size query and an AsyncTask intranet check, whose result decides
 * whether the picker or an offline panel is visible. Size results fill baseSize and the per-row
 * sizes, and switch toggles adjust selectionSize; both feed the estimated-total text. When opened
 * to reselect, confirming also deletes local files of groups that no stored user still keeps.
 */
package com.telrenor.gisagri.sync.central;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.GrupoUnidadeGestao;
import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.FileSizeUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RecyclerViewBottomSpaceItemDecoration;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCompanyOfflineSelection extends AppCompatActivity {

    /**
     * Intent extra key read in onCreate; its value is OPTIONS_FIRST_USE or OPTIONS_RESELECT, and a
     * missing extra or a null extras bundle leaves senderOption at first use.
     */
    public static String OPTIONS = "OPTIONS";
    public static int OPTIONS_FIRST_USE = 0;
    public static int OPTIONS_RESELECT = 1;

    RecyclerView empresas;
    ArrayList<EmpresaSelection> empresaSelections;
    FloatingActionButton okButton;
    RelativeLayout offlineView;
    Button reloadButton;
    TextView totalDownload;
    /**
     * Server-reported size of the common download; the displayed estimate is baseSize plus
     * selectionSize.
     */
    long baseSize = 0;
    /**
     * Running sum of the sizes of selected rows, raised by setSizes for rows already on when sizes
     * arrive and by each switch turned on, lowered when a switch is turned off.
     */
    long selectionSize = 0;
    int senderOption = 0;

    ScrollView offLineScrollView;
    ProgressBar loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_options);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
            senderOption = extras.getInt(OPTIONS, OPTIONS_FIRST_USE);

        // Kept final because the confirm listener needs the same list later to find groups whose
        // data must be deleted.
        final List<GrupoUnidadeGestao> grupos = Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.getGrupoUnidadeGestaoByLoggedUser();

        empresas = findViewById(R.id.recycler_view_empresas);
        totalDownload = findViewById(R.id.tv_total_mb);
        offLineScrollView = findViewById(R.id.sv_offline_clients);
        offlineView = findViewById(R.id.rl_sync_center_offline);

        // Must be found before startEmpresas, which shows or hides this button.
        okButton = findViewById(R.id.multiclient_confirm_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectionValid()) {
                    saveSelections();
                    Intent intent = new Intent(MultiCompanyOfflineSelection.this, GISagriMobileActivity.class);
                    if (senderOption == OPTIONS_RESELECT) {
                        intent.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD);
                        // Runs after saveSelections; the groups to keep are read back from
                        // PreferenceManager for every user in the user table, not from this
                        // screen's list.
                        deleteUnselectedCompaniesData(grupos);
                    }
                    finish();
                    startActivity(intent);
                } else {
                    DialogUtils.showAlertDialog(
                            MultiCompanyOfflineSelection.this,
                            getResources().getString(R.string.edit_ftr_tit_msg_alert),
                            getResources().getString(R.string.msg_select_at_least_one));
                }
            }
        });

        startEmpresas(grupos);

        // With exactly one group there is nothing to choose: it is selected, saved and the main
        // activity opened at once, skipping the size query and the connectivity check. With zero
        // groups the else branch binds an empty list.
        if (empresaSelections.size() == 1) {
            empresaSelections.get(0).setSelected(true);
            saveSelections();
            Intent intent = new Intent(MultiCompanyOfflineSelection.this, GISagriMobileActivity.class);
            finish();
            startActivity(intent);
            return;
        } else {
            EmpresaAdapter adapter = new EmpresaAdapter(empresaSelections);
            empresas.setAdapter(adapter);
            // Configura o recyclerView
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // Auto-measure with nested scrolling disabled and no fixed size lets the list take its
            // content height rather than scroll on its own.
            linearLayoutManager.setAutoMeasureEnabled(true);
            empresas.setLayoutManager(linearLayoutManager);
            empresas.setNestedScrollingEnabled(false);
            empresas.setHasFixedSize(false);
            int lastItemSpacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_bottom_space);
            empresas.addItemDecoration(new RecyclerViewBottomSpaceItemDecoration(lastItemSpacing));
        }

        // This field must be set before any retry, since getRetryClickListener reads it instead of
        // a parameter.
        loading = findViewById(R.id.pb_loading_size);

        // Runs the query on a worker thread; its listeners post every view change back with
        // runOnUiThread.
        checkSize(loading, totalDownload);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be dismissed by touching outside while the intranet check runs in the
        // background.
        progressDialog.setCanceledOnTouchOutside(false);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return RestConnectionManager.isConnectedIntranet(MultiCompanyOfflineSelection.this);
            }

            @Override
            protected void onPostExecute(Boolean isConnectedIntranet) {
                progressDialog.dismiss();
                // Connected: show the picker and confirm button; otherwise hide both and show the
                // offline panel with its reload button.
                if (isConnectedIntranet) {
                    okButton.setVisibility(View.VISIBLE);
                    offLineScrollView.setVisibility(View.VISIBLE);
                    offlineView.setVisibility(View.GONE);
                } else {
                    okButton.setVisibility(View.GONE);
                    offLineScrollView.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                }

                reloadButton = findViewById(R.id.bt_reload_fragment);

                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // recreate reruns onCreate, repeating the group load, size query and
                        // connectivity check.
                        recreate();
                    }
                });
            }
        }.execute();
    }

    /**
     * Unions the offline codes saved for every user in the user table, then deletes local data for
     * each of this user's groups that none of them keeps. Example: user A keeps {3}, user B keeps
     * {5}, groups are {3, 5, 7}: only group 7 is deleted.
     */
    private void deleteUnselectedCompaniesData(List<GrupoUnidadeGestao> grupos) {
        Set<Integer> empresasSelecionadas = new HashSet<>();
        List<Usuario> usuarios = Database.TABLE_SEG_USUARIO.listAll();
        for (Usuario usuario : usuarios) {
            empresasSelecionadas.addAll(PreferenceManager.getInstance().getOfflineCompanies(String.valueOf(usuario.getCdUsuario())));
        }
        for (GrupoUnidadeGestao empresa : grupos) {
            if (!empresasSelecionadas.contains(empresa.getCdGrupoUnidadeGestao())) {
                deleteOfflineData(empresa);
            }
        }
    }

    private void deleteOfflineData(GrupoUnidadeGestao empresa) {
        // Each file record is handled alone: an exception is logged and the loop moves on, and the
        // record's row is removed only when its disk deletion threw nothing.
        List<File> filesToDelete = Database.TABLE_FILE.getFilesToDelete(empresa.getCdGrupoUnidadeGestao());
        for (File file : filesToDelete) {
            try {
                // For a METADADO_DB record the whole folder holding the file is removed, not just
                // the file itself.
                if (file.getType().equals(File.Type.METADADO_DB)) {
                    java.io.File metaFile = new java.io.File(file.getLocalPath());
                    java.io.File metaFileFolder = new java.io.File(metaFile.getParent());
                    deleteRecursive(metaFileFolder);
                } else {
                    java.io.File toDelete = new java.io.File(file.getLocalPath());
                    deleteRecursive(toDelete);
                }
                Database.TABLE_FILE.delete(file.getId());
            } catch (Exception ex) {
                ExceptionManager.manageException(getClass().getName(), "deleteOfflineData", ex);
            }
        }
        // The workflow database is named by group code inside the current work folder, e.g. code 7
        // gives "<folder>/7_workflow"; it is deleted only if present, outside the try block.
        String workflowPath = String.format("%s/%d_workflow", FileManager.getCurrentWorkFolderOnlyToRead(), empresa.getCdGrupoUnidadeGestao());
        java.io.File workflowDb = new java.io.File(workflowPath);
        if (workflowDb.exists()) {
            workflowDb.delete();
        }
    }

    /**
     * Deletes children depth-first because java.io.File.delete cannot remove a non-empty
     * directory; the boolean results are ignored, so a failed delete goes unnoticed.
     */
    private void deleteRecursive(java.io.File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (java.io.File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    private void startEmpresas(List<GrupoUnidadeGestao> grupos) {
        empresaSelections = new ArrayList<>();
        // Stored offline codes: used to preselect rows when reselecting, and their emptiness sets
        // the initial confirm-button visibility.
        List<Integer> values = PreferenceManager.getInstance().getOfflineCompanies();

        for (GrupoUnidadeGestao item : grupos) {
            EmpresaSelection empresa = new EmpresaSelection();
            empresa.setEmpresa(item);

            // On first use every switch starts off, even if codes were stored earlier.
            if (senderOption == OPTIONS_FIRST_USE)
                empresa.setSelected(false);
            else
                empresa.setSelected(values.contains((item).getCdGrupoUnidadeGestao()));

            empresaSelections.add(empresa);
        }

        // A stored code can show the button while nothing is selected; a tap then hits the
        // isSelectionValid alert.
        if (values.size() > 0) okButton.show();
        else okButton.hide();
    }

    public class EmpresaViewHolder extends RecyclerView.ViewHolder {
        public TextView empresa;
        public Switch selection;

        public EmpresaViewHolder(View itemView) {
            super(itemView);
            empresa = itemView.findViewById(R.id.tv_empresa);
            selection = itemView.findViewById(R.id.sw_empresa_selection);
        }
    }

    /**
     * Row model; size stays 0 until setSizes fills it from the server response, so a toggle made
     * before then moves selectionSize by nothing.
     */
    public class EmpresaSelection {
        GrupoUnidadeGestao empresa;
        boolean selected;
        long size;

        public GrupoUnidadeGestao getEmpresa() {
            return empresa;
        }

        public void setEmpresa(GrupoUnidadeGestao empresa) {
            this.empresa = empresa;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    public class EmpresaAdapter extends RecyclerView.Adapter<EmpresaViewHolder> {

        /**
         * Same list object as empresaSelections, so switch changes are seen by isSelectionValid
         * and saveSelections.
         */
        ArrayList<EmpresaSelection> empresas;

        public EmpresaAdapter(ArrayList<EmpresaSelection> empresas) {
            this.empresas = empresas;
        }

        @Override
        public EmpresaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_sync_empresas, parent, false);
            EmpresaViewHolder empresaViewHolder = new EmpresaViewHolder(v);
            return empresaViewHolder;
        }

        @Override
        public void onBindViewHolder(final EmpresaViewHolder holder, int position) {
            final EmpresaSelection empresa = empresas.get(position);
            holder.empresa.setText(empresa.getEmpresa().getDcrGrupoUnidadeGestao());
            // The old listener is detached before setChecked so a recycled holder does not fire it
            // and change another row's selection and selectionSize.
            holder.selection.setOnCheckedChangeListener(null);
            holder.selection.setChecked(empresa.selected);
            holder.selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    empresa.setSelected(isChecked);
                    // Keeps selectionSize equal to the sum of selected sizes: rows of 200 and 300
                    // both on give 500; turning the 300 row off gives 200.
                    if (isChecked)
                        selectionSize += empresa.size;
                    else
                        selectionSize -= empresa.size;

                    showHideOkButton(hasEmpresaSelected());
                    updateSizes();
                }
            });
        }

        @Override
        public int getItemCount() {
            return empresas.size();
        }

        /**
         * Same check as isSelectionValid over the same list; used to toggle the confirm button
         * after each switch change.
         */
        public boolean hasEmpresaSelected() {
            for (EmpresaSelection empresa : empresas) {
                if (empresa.isSelected())
                    return true;
            }

            return false;
        }
    }

    private boolean isSelectionValid() {
        for (EmpresaSelection item : empresaSelections)
            if (item.isSelected())
                return true;
        return false;
    }

    /**
     * Stores the codes of all selected rows as strings in the offline preferences; the first
     * selected row in list order also becomes the client preference with its code and description.
     * With none selected an empty set is saved and the client preference is left as it was.
     */
    private void saveSelections() {
        Set<String> selections = new HashSet<>();
        boolean saved = false;

        for (EmpresaSelection item : empresaSelections) {
            if (item.isSelected()) {
                selections.add(String.valueOf(item.getEmpresa().getCdGrupoUnidadeGestao()));

                if (!saved) {
                    PreferenceManager.getInstance().setClientPreferences(item.getEmpresa().getCdGrupoUnidadeGestao(), item.getEmpresa().getDcrGrupoUnidadeGestao());
                    saved = true;
                }
            }
        }

        PreferenceManager.getInstance().setOfflinePreferences(selections);//Selected companies = offline companies
    }

    private void checkSize(final ProgressBar loading, final TextView totalDownload) {
        // Swaps the text for the spinner only when the spinner is hidden, as after a failed or
        // finished query being retried.
        if (loading.getVisibility() == View.INVISIBLE) {
            totalDownload.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
        }

        // Each call builds a new GisagriMobile with fresh listeners, so retries do not share state
        // with earlier queries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GisagriMobile gisagriMobile = new GisagriMobile();
                setListeners(gisagriMobile, loading, totalDownload);
                gisagriMobile.getDownloadSize();
            }
        }).start();
    }

    private void setListeners(GisagriMobile gisagriMobile, ProgressBar loading, TextView totalDownload) {
        gisagriMobile.setOnSuccessListener(getOnSuccessListener(loading, totalDownload));
        gisagriMobile.setOnFailListener(getOnFailListener(loading, totalDownload));
    }

    private AbstractGisRestSecurity.SuccessListener getOnSuccessListener(final ProgressBar loading, final TextView totalDownload) {
        AbstractGisRestSecurity.SuccessListener successListener = new AbstractGisRestSecurity.SuccessListener() {
            @Override
            public void onSuccess(Object response, int method) {
                try {
                    String text = "";
                    // A null or non-JSONObject response leaves the "unknown" label with
                    // tap-to-retry.
                    if (response != null && (response instanceof JSONObject)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears a retry listener left by an earlier failure, so a tap on
                                // the total no longer restarts the query.
                                totalDownload.setOnClickListener(null);
                            }
                        });
                        JSONObject object = (JSONObject) response;
                        // getLong throws JSONException when "size" is missing, which lands in the
                        // catch block and shows "unknown" with retry.
                        baseSize = object.getLong("size");

                        if (object.has("filters")) {
                            final JSONArray array = object.getJSONArray("filters");
                            // setSizes is queued before the runnable posted by updateSizes, and
                            // runOnUiThread keeps that order, so the shown total already includes
                            // the per-row sizes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setSizes(array);
                                }
                            });
                        }

                        updateSizes();
                    } else {
                        text = getResources().getString(R.string.label_unknow);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalDownload.setOnClickListener(getRetryClickListener());
                            }
                        });
                    }

                    // Stays empty on success, so the final runnable keeps the total text written
                    // by updateSizes.
                    final String finalText = text;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.INVISIBLE);
                            totalDownload.setVisibility(View.VISIBLE);
                            if (!finalText.equals(""))
                                totalDownload.setText(finalText);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionManager.manageException(this.getClass().getName(), "getOnSuccessListener", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.INVISIBLE);
                            totalDownload.setVisibility(View.VISIBLE);
                            totalDownload.setText(getResources().getString(R.string.label_unknow));
                            totalDownload.setOnClickListener(getRetryClickListener());
                        }
                    });
                }
            }
        };

        return successListener;
    }

    private AbstractGisRestSecurity.FailListener getOnFailListener(final ProgressBar loading, final TextView totalDownload) {
        AbstractGisRestSecurity.FailListener failListener = new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(String error, int method) {
                // The retry label is shown and tapping it restarts checkSize.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.INVISIBLE);
                        totalDownload.setVisibility(View.VISIBLE);
                        totalDownload.setText(getResources().getString(R.string.label_retry));
                        totalDownload.setOnClickListener(getRetryClickListener());
                    }
                });
            }
        };

        return failListener;
    }

    /**
     * Matches each filter entry having an "id" to the first row with that code, stores its "size"
     * and adds it to selectionSize if the row is already on. Entries with no matching row are
     * ignored; a JSONException stops the remaining entries but keeps sizes already stored.
     */
    private void setSizes(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject sizeJson = array.getJSONObject(i);
                if (sizeJson.has("id")) {
                    for (int j = 0; j < empresaSelections.size(); j++) {
                        // The null check comes first because comparing the code with getInt
                        // unboxes it.
                        if (empresaSelections.get(j).getEmpresa().getCdGrupoUnidadeGestao() != null && empresaSelections
                                .get(j).getEmpresa().getCdGrupoUnidadeGestao() == sizeJson.getInt("id")) {
                            if (sizeJson.has("size")) {
                                empresaSelections.get(j).size = sizeJson.getLong("size");
                                if (empresaSelections.get(j).isSelected())
                                    selectionSize += empresaSelections.get(j).getSize();
                            }
                            // Stops at the first matching row even when the entry carries no
                            // "size".
                            break;
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            ExceptionManager.manageException(this.getClass().getName(), "setSizes", e);
        }

    }

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    private void showHideOkButton(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) okButton.show();
                else okButton.hide();
            }
        });

    }

    private void updateSizes() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String txtSize = getString(R.string.multiclient_estimated_download_size);

                // E.g. baseSize 1,048,576 and selectionSize 524,288 give 1,572,864, which
                // FileSizeUtils.readableFileSize formats into the string resource; a total of 0
                // clears the text.
                long size = baseSize + selectionSize;

                totalDownload.setText(size == 0 ? "" : String.format(txtSize, FileSizeUtils.readableFileSize(size)));
            }
        });
    }

    /**
     * Retries with the activity fields loading and totalDownload, set in onCreate, not with the
     * arguments of the call that failed.
     */
    private View.OnClickListener getRetryClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSize(loading, totalDownload);
            }
        };
    }
}
