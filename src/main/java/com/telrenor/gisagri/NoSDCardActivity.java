/*
 * Lets the user either leave this screen or switch the app's storage to the internal location.
 * "Try again" only finishes the activity. "Use internal" asks for confirmation and then runs
 * doChangeStorage. doChangeStorage shows a progress dialog and, on a background task, writes the
 * new storage preference, clears the first-access flag, recreates the application directories and
 * empties a set of local tables. Back on the UI thread it then either closes the screen or shows
 * an error dialog.
 */
package com.telrenor.gisagri;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

public class NoSDCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before the layout is inflated, so vector drawables referenced from resources can
        // load on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.setContentView(R.layout.activity_no_sdcard);

        this.findViewById(R.id.activity_no_sd_card_use_internal).setOnClickListener(this.useInternalOnClick());
        this.findViewById(R.id.activity_no_sd_card_try_again).setOnClickListener(this.tryAgainOnClick());
    }

    /**
     * Finishing just returns control to whatever started this screen; no storage setting is
     * touched on this path.
     */
    private View.OnClickListener tryAgainOnClick() {
        final NoSDCardActivity activity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        };
    }

    private View.OnClickListener useInternalOnClick() {
        final NoSDCardActivity activity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing changes until the user picks the confirm button; that button is labelled
                // with the label_sim string and runs useInternalConfirmOnClick.
                DialogUtils.showConfirmDialog(activity, activity.getString(R.string.sdcard_not_found_use_internal_title),
                        activity.getString(R.string.sdcard_not_found_use_internal_message), activity.getString(R.string.label_sim),activity.useInternalConfirmOnClick(),
                        activity.getString(R.string.label_cancel),activity.useInternalCancelOnClick());
            }
        };
    }

    private DialogInterface.OnClickListener useInternalConfirmOnClick() {
        final NoSDCardActivity activity = this;
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The folder path is handed over as oldPath, but doChangeStorage only stores
                // storageType, so "DEFAULT" is the value that ends up in the StorageDirectory
                // preference.
                activity.doChangeStorage(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath(),"DEFAULT");
            }
        };
    }

    /**
     * Cancelling does nothing further, so the user stays here with both buttons still available.
     */
    private DialogInterface.OnClickListener useInternalCancelOnClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
    }


    /**
     * Modifica para a localização definitiva
     */
    private void doChangeStorage(final String oldPath, final String storageType) {
        // The dialog is created on the UI thread before the task starts and is held in a final
        // local, so the background code and the finally block can reach it.
        final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(this, this.getString(R.string.about_armz_msg_alt_armazenamento), R.drawable.ic_folder_64, true);

        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    /** Atualiza a propriedade para a nova localização  */
                    PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", storageType);
                    /** Força que não seja mais a primeira execução, antes de atualizar os caminhos */
                    PreferenceManager.getInstance().deleteUsersFirstAccess();
                    /** Precisamos fazer a cópia do conteudo para o novo caminho **/
                    DialogUtils.setProgressDialog(ringProgressDialog, NoSDCardActivity.this, getString(R.string.about_armz_msg_copiando_arquivos), R.drawable.ic_copy_64);

                    /** Cria os diretórios da aplicação na nova localização */
                    FileManager.createApplicationDirectories(false);

                    /* Apaga os registros locais */
                    Database.TABLE_FILE.deleteAll();
                    // The tables are emptied one after another. An exception in any of them skips
                    // the rest and makes the task return false, leaving the preference already
                    // changed and the earlier tables already empty.
                    Database.TABLE_FILE_LOG.deleteAll();
                    Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.deleteAll();
                    Database.TABLE_GIS_MAPA_RUNTIME.deleteAll();
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteAll();
                    Database.TABLE_GIS_REL_RUNTIME_USUARIO.deleteAll();
                    Database.TABLE_GIS_REL_RUNTIME_BASEMAP.deleteAll();
                    Database.TABLE_GIS_CUBO.deleteAll();
                    Database.TABLE_GIS_REL_CUBO_MAPA.deleteAll();
                    Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.deleteAll();
                    Database.TABLE_GIS_GRP_EDIT_RUNTIME.deleteAll();
                    Database.TABLE_GIS_FTR_EDIT_RUNTIME.deleteAll();
                    // Dismissed here and again in finally, so the dialog also closes when an
                    // exception cuts the try block short.
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    return true;
                } catch (Exception ex) {
                    /** Memorizando os erros que conseguir */
                    ExceptionManager.manageException(getClass().getName(), "doChangeStorage", ex);
                    // A failure is reported in onPostExecute, and the activity stays open when the
                    // switch did not complete.
                    return false;
                } finally {
                    // Runs after both the success and the failure return, before onPostExecute
                    // receives the result.
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                }
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                // The activity finishes on success; on failure the error dialog is shown instead.
                if (Boolean.TRUE.equals(success)) {
                    NoSDCardActivity.this.finish();
                } else {
                    // Shown through the fragment manager while this activity stays open, so the
                    // user can confirm again or tap "Try again".
                    DialogUtils.showErrorDialog(getString(R.string.dlg_error), getString(R.string.about_armz_msg_error), getFragmentManager());
                }
            }
        }.execute();
    }


}
