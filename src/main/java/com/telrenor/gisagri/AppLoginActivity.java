/*
 * Shows a login screen as a two-sided card in one container. The activity starts with the login
 * fragment on the front, and flipCard swaps in CardBackFragment with flip animations. That swap
 * goes on the back stack, so a second flip or the Back key pops it. mShowingBack mirrors whether
 * the back stack has entries, and the options menu is invalidated whenever the side changes.
 * CardBackFragment is the settings side: it reads and writes PreferenceManager values for
 * environment, storage, proxy, license refresh and InflorHub registration, runs slow work in
 * AsyncTasks and refreshes its own labels afterwards.
 */
package com.telrenor.gisagri;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.utils.AGOLUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.InflorHub.InflorHub;
import com.telrenor.gisagri.utils.Licensing.GISagriLicensing;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Login screen shown as a card: the front holds the login, the back holds the settings.
 */
public class AppLoginActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Request code passed with the privacy policy screen. The fragment's onActivityResult acts
     * only on code 42, so a result with this code passes through it with no action.
     */
    public static final int PRIVACY_POLICY_ACTIVITY_CODE = 5762;

    /**
     * Created with the activity, so it posts to the main thread's looper; used only to defer the
     * menu refresh after a flip.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the settings side is showing. It is kept equal to "back stack has entries" so
     * that flipCard knows which way to turn.
     */
    private boolean mShowingBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_card_flip);

        // Only a fresh start adds the front fragment. After recreation the fragment manager
        // restores whichever side was showing, and adding again would put a second login fragment
        // in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new LoginActivity()).commit();
        } else {
            // The flip to the back is the only transaction here that goes on the back stack, so a
            // non-empty stack after restore means the settings side is up.
            mShowingBack = (getFragmentManager().getBackStackEntryCount() > 0);
        }

        // Registered after the flag is known, so that later pops (from the Back key or the close
        // icon) keep mShowingBack in step.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Flips the card using a custom animation, replacing its content with a {@link CardBackFragment}.
     */
    public void flipCard() {
        // Flipping back is just a pop: the two pop animations given at push time play, and
        // onBackStackChanged then clears the flag.
        if (mShowingBack) {
            getFragmentManager().popBackStack();
        } else {
            // Set before the transaction is committed, and commit runs later. A second quick call
            // therefore sees true and pops instead of pushing another back side.
            mShowingBack = true;

            // The first pair of animations runs on the push and the second pair on the pop.
            // addToBackStack(null) is what lets popBackStack and the Back key undo the replace.
            getFragmentManager()
                    .beginTransaction()
                        .setCustomAnimations(
                                R.anim.card_flip_right_in,
                                R.anim.card_flip_right_out,
                                R.anim.card_flip_left_in,
                                R.anim.card_flip_left_out)
                        .replace(R.id.container, new CardBackFragment())
                        .addToBackStack(null)
                        .commit();

            // Posted rather than called directly, so the menu is rebuilt after the current call
            // returns and the queued transaction has had its turn on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onBackStackChanged() {
        // This fires for both push and pop, so the flag is derived from the stack depth instead of
        // being toggled.
        mShowingBack = (getFragmentManager().getBackStackEntryCount() > 0);

        invalidateOptionsMenu();
    }

    /**
     * A fragment representing the back of the card.
     */
    public static class CardBackFragment extends Fragment {
        /**
         * Builds the fragment with an empty argument bundle. flipCard uses the plain constructor
         * instead, and no code here reads the arguments.
         */
        public static CardBackFragment newInstance() {
            CardBackFragment fragment = new CardBackFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated without attaching; the fragment manager adds the returned view to the
            // container.
            return inflater.inflate(R.layout.fragment_settings, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // From here on getView() is set. Every helper below looks its views up through it, so
            // they must only run while the view exists.
            super.onActivityCreated(savedInstanceState);

            // These three views are final so that both the catch block and the spinner listener
            // can use them.
            final TextView version = (TextView) getView().findViewById(R.id.about_txt_version_txt);
            final TextView client = (TextView) getView().findViewById(R.id.about_txt_licenciado_txt);
            final Spinner ambiente = (Spinner) getView().findViewById(R.id.about_spn_ambiente);

            // The AGOL row becomes clickable, opening EsriLoginActivity, only when the stored
            // ESRILicense equals the temporary basic license constant. Otherwise the row gets no
            // click action.
            if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(EsriLoginActivity.BASIC_LICENSE_TEMP)) {
                LinearLayout infoAgol = (LinearLayout) getView().findViewById(R.id.info_agol);
                infoAgol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), EsriLoginActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // The package-info and preference reads share one try. Any failure sets the version
            // and client labels to "-" and disables the environment picker instead of leaving them
            // half filled. getPackageInfo's checked exception is one of the failures this catches.
            try {
                version.setText(getString(R.string.about_version) + " " + getView().getContext().getPackageManager().getPackageInfo(getView().getContext().getPackageName(), 0).versionName);
                client.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));

                // Only environments whose base URL preference is non-null and non-empty are
                // offered, always in DEV, QAS, PRD order. With none configured the spinner is
                // empty.
                final List<String> ambientes = new LinkedList<>();

                if ((PreferenceManager.getInstance().getGeneralPreferences("baseUrlDev") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlDev").isEmpty())) {
                    ambientes.add("DEV");
                }
                if ((PreferenceManager.getInstance().getGeneralPreferences("baseUrlQas") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlQas").isEmpty())) {
                    ambientes.add("QAS");
                }
                if ((PreferenceManager.getInstance().getGeneralPreferences("baseUrlPrd") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlPrd").isEmpty())) {
                    ambientes.add("PRD");
                }

                // The listener indexes the same ambientes list that the adapter was built from, so
                // a spinner position maps straight to an environment name.
                ArrayAdapter<String> spApt = new ArrayAdapter<String>(getView().getContext(), android.R.layout.simple_spinner_item, ambientes);
                spApt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ambiente.setAdapter(spApt);

                // The starting position is the current environment's index in the filtered list.
                // Example: with only QAS and PRD configured and PRD current, the list is [QAS,
                // PRD] and position 1 is selected.
                String ambAtual = PreferenceManager.getCurrentEnvironment();
                int pos = ambientes.indexOf(ambAtual);

                ambiente.setSelection(pos);

                ambiente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Stores the chosen environment name and drops the open database
                        // connection. The InflorHub label is then redrawn because it is built from
                        // getEnvironmentPreference values.
                        PreferenceManager.getInstance().setGeneralPreferences("ambiente", ambientes.get(position));
                        Database.disconnectDataBase();

                        exibirInformacoesINFLOR_HUB();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });

            } catch (Exception e) {
                version.setText("-");
                client.setText("-");
                ambiente.setEnabled(false);
                ExceptionManager.manageException(getClass().getName(), "onActivityCreated", e);
            }
            // Storage setup sits outside the try, so the radios are wired even when the version or
            // environment lookup failed.
            exibirConfiguracaoArmazenamento();

            ImageView imgClose = (ImageView) getView().findViewById(R.id.about_img_close);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked because only AppLoginActivity has flipCard. Closing from any other
                    // host activity does nothing.
                    if (getActivity() instanceof AppLoginActivity) {
                        ((AppLoginActivity)getActivity()).flipCard();
                    }
                }
            });

            // Mostra ou não as opções dependendo da versão da licença
            boolean trial = PreferenceManager.isTrial();

            // In trial mode the environment, storage, AGOL and proxy sections are hidden and only
            // the upgrade section shows; a full license shows the reverse.
            LinearLayout lyEnv = (LinearLayout) getView().findViewById(R.id.info_environment);
            lyEnv.setVisibility(trial ? View.GONE : View.VISIBLE);

            LinearLayout lyStorage = (LinearLayout) getView().findViewById(R.id.info_storage);
            lyStorage.setVisibility(trial ? View.GONE : View.VISIBLE);

            LinearLayout lyAgol = (LinearLayout) getView().findViewById(R.id.info_agol);
            lyAgol.setVisibility(trial ? View.GONE : View.VISIBLE);

            LinearLayout lyProxy = (LinearLayout) getView().findViewById(R.id.info_proxy);
            lyProxy.setVisibility(trial ? View.GONE : View.VISIBLE);

            LinearLayout lyUpgrade = (LinearLayout) getView().findViewById(R.id.info_upgrade);
            lyUpgrade.setVisibility(trial ? View.VISIBLE : View.GONE);

            // The AGOL expiry text is filled only when its section is visible.
            if (!trial) {
                exibirInformacoesAGOL();
            }

            final Context ctxView = getView().getContext();
            final Button btnUpgrade = (Button) getView().findViewById(R.id.btn_upgrade);
            // Unlike the other views, the upgrade button is null-checked, so a layout without it
            // still works.
            if (btnUpgrade != null) {
                btnUpgrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i;
                                // One listener serves both dialog buttons. Positive opens
                                // ClientAuthenticationActivity with checkLicense "N", negative
                                // opens SolicitationActivity, and both finish the host activity so
                                // the login card is not left underneath.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        i = new Intent(getActivity(), ClientAuthenticationActivity.class);
                                        i.putExtra("checkLicense", "N");
                                        startActivity(i);
                                        getActivity().finish();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Intent solIntent = new Intent(getActivity(), SolicitationActivity.class);
                                        startActivity(solIntent);
                                        getActivity().finish();

                                        break;
                                }
                            }
                        };

                        String dlgTitle = getString(R.string.about_dlg_upgrade_title);
                        String dlgMsg = getString(R.string.about_dlg_upgrade_msg);
                        String dlgBtnConfirm = getString(R.string.about_dlg_upgrade_msg_p_codigo);
                        String dlgBtnCancel = getString(R.string.about_dlg_upgrade_msg_n_codigo);

                        DialogUtils.showConfirmDialog(ctxView, dlgTitle, dlgMsg, dlgBtnConfirm, dialogClickListener, dlgBtnCancel, dialogClickListener);
                    }
                });
            }

            FloatingActionButton btnUpdate = (FloatingActionButton) getView().findViewById(R.id.fab);

            // In trial mode the refresh button is hidden, but its listener below is still
            // attached.
            if (trial) {
                btnUpdate.setVisibility(View.GONE);
            }

            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The licensing refresh uses the stored clientKey and falls back to the client
                    // preference when clientKey is null or empty.
                    String clientKey = PreferenceManager.getInstance().getGeneralPreferences("clientKey");
                    if (clientKey == null || clientKey.isEmpty())
                        clientKey = PreferenceManager.getInstance().getGeneralPreferences("client");

                    doUpdateClientInfo(clientKey);
                }
            });

            Button btnLicenses = (Button) getView().findViewById(R.id.info_licenses);
            btnLicenses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    final View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_licenses, null);

                    // Opens the privacy policy for reading only, with needAcceptance set to false.
                    vw.findViewById(R.id.dialog_licenses_privacy_policy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent privacyPolicy = new Intent(getActivity(), PrivacyPolicyActivity.class);
                            privacyPolicy.putExtra("needAcceptance", false);
                            startActivityForResult(privacyPolicy, PRIVACY_POLICY_ACTIVITY_CODE );
                        }
                    });

                    alertDialog.setView(vw);
                    // The OK case has no work to do, because an AlertDialog closes itself when one
                    // of its buttons is pressed.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        }
                    };

                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.label_ok), dialogClickListener);
                    alertDialog.show();
                }
            });

            // Filled when the view is set up and again after each environment change in the
            // spinner listener.
            exibirInformacoesINFLOR_HUB();
            final ImageView btnEdtProxy = (ImageView) getView().findViewById(R.id.about_edt_proxy);
            final ImageView btnDelProxy = (ImageView) getView().findViewById(R.id.about_del_proxy);
            // One listener serves both the edit icon and the add-proxy text. Adding and editing
            // therefore open the same dialog, pre-filled from the four stored proxy preferences.
            final View.OnClickListener dlgAddEdtProxy = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context ctx = getView().getContext();
                    String positive = getString(R.string.dlg_edt_proxy_btn_positive);
                    String negative = getString(R.string.dlg_edt_proxy_btn_negative);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);

                    final View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_edit_proxy, null);
                    alertDialog.setView(vw);

                    // Only the positive button writes anything. The negative button and a cancel
                    // leave the stored proxy untouched.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    TextView txtAddress = (TextView) vw.findViewById(R.id.dlg_addr_edt_proxy);
                                    TextView txtPort = (TextView) vw.findViewById(R.id.dlg_edt_proxy_port);
                                    TextView txtUser = (TextView) vw.findViewById(R.id.dlg_edt_proxy_edt_user);
                                    TextView txtPass = (TextView) vw.findViewById(R.id.dlg_edt_proxy_edt_pass);

                                    // A null field text is saved as an empty string. Saving an
                                    // empty address afterwards makes exibirInformacoesProxy show
                                    // the add row instead of the details.
                                    String sTxtAddress = (txtAddress.getText() == null ? "" : txtAddress.getText().toString());
                                    String sTxtPort = (txtPort.getText() == null ? "" : txtPort.getText().toString());
                                    String sTxtUser = (txtUser.getText() == null ? "" : txtUser.getText().toString());
                                    String s = (txtPass.getText() == null ? "" : txtPass.getText().toString());

                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_ADDRESS", sTxtAddress);
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_PORT", sTxtPort);
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_USER", sTxtUser);
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_PASSWORD", s);

                                    exibirInformacoesProxy();

                                    break;
                            }
                        }
                    };
                    // Pre-fills the dialog before it is shown. The listener above looks the same
                    // fields up again and reads them only on confirm.
                    TextView txtAddress = (TextView) vw.findViewById(R.id.dlg_addr_edt_proxy);
                    TextView txtPort = (TextView) vw.findViewById(R.id.dlg_edt_proxy_port);
                    TextView txtUser = (TextView) vw.findViewById(R.id.dlg_edt_proxy_edt_user);
                    TextView txtPass = (TextView) vw.findViewById(R.id.dlg_edt_proxy_edt_pass);

                    txtAddress.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
                    txtPort.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT"));
                    txtUser.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER"));
                    txtPass.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD"));

                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(positive, dialogClickListener);
                    alertDialog.setNegativeButton(negative, dialogClickListener);
                    alertDialog.show();
                }
            };
            btnEdtProxy.setOnClickListener(dlgAddEdtProxy);
            // After confirmation, deleting writes empty strings to all four proxy keys. The
            // display treats this the same as having no proxy, so it shows the add row again.
            btnDelProxy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context ctx = getView().getContext();
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_ADDRESS", "");
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_PORT", "");
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_USER", "");
                                    PreferenceManager.getInstance().setGeneralPreferences("PROXY_PASSWORD", "");

                                    exibirInformacoesProxy();
                                    break;
                            }
                        }
                    };
                    DialogUtils.showConfirmDialog(
                            ctx,
                            getString(R.string.about_del_proxy_tit),
                            getString(R.string.about_del_proxy_msg),
                            getString(R.string.dlg_del_proxy_btn_positive),
                            dialogClickListener,
                            getString(R.string.dlg_del_proxy_btn_negative),
                            dialogClickListener);
                }
            });

            TextView txtEdtProxy = (TextView) getView().findViewById(R.id.about_btn_add_proxy);
            txtEdtProxy.setOnClickListener(dlgAddEdtProxy);

            exibirInformacoesProxy();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Re-runs licensing for licenseKey on a background thread behind a progress dialog. An
         * exception is kept, and its message is shown in an alert after the dialog closes on the
         * main thread.
         */
        public void doUpdateClientInfo(final String licenseKey) {
            final String loadingMessage = getString(R.string.about_txt_msg_search_info);
            final Context context = getView().getContext();

            new AsyncTask<Void, Integer, Void>() {

                ProgressDialog progressDialog;
                Exception exception;
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(context, getString(R.string.msg_aviso), loadingMessage, false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        GISagriLicensing licensing = new GISagriLicensing(context);
                        licensing.licensingApplication(licenseKey, false);
                    } catch(Exception ex) {
                        // Kept instead of shown here because doInBackground runs off the main
                        // thread; onPostExecute reports it.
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
                    if (exception != null) {
                        DialogUtils.showAlertDialog(getString(R.string.msg_error), exception.getMessage(), getFragmentManager());
                    }

                }
            }.execute();
        }

        /**
         * Shows the current storage choice and reacts to changes. Moving to secondary storage
         * first asks the user to pick a folder, while moving back to principal starts the copy
         * straight away. Each branch also requires the current storage to differ from the target,
         * so the fallback re-checks inside the listener match neither branch and do nothing.
         */
        private void exibirConfiguracaoArmazenamento() {
            final RadioButton radioArmSec = (RadioButton) getView().findViewById(R.id.about_radio_armazenamento_sec);
            final RadioButton radioArmPrincipal = (RadioButton) getView().findViewById(R.id.about_radio_armazenamento_princ);

            // Checked before the listener is attached, so this initial state does not start a
            // move.
            if (FileManager.usingDefaultStorage())  {
                radioArmPrincipal.setChecked(true);
            } else {
                radioArmSec.setChecked(true);
            }
            // Secondary storage can be chosen only when hasSyncCenter() and hasSdCards() are both
            // true. If secondary is already in use, its radio stays checked even while disabled.
            radioArmSec.setEnabled(PreferenceManager.hasSyncCenter() && FileManager.hasSdCards());

            RadioGroup radioGrpArm = (RadioGroup) getView().findViewById(R.id.about_radio_grp_armazenamento);

            radioGrpArm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (FileManager.usingDefaultStorage() && i == R.id.about_radio_armazenamento_sec) {
                        // Free space on the target is checked before anything is changed. When
                        // space is lacking, the radio is put back and an error dialog is shown.
                        boolean space = FileManager.hasFreeSpace("EXTERNAL");
                        if (space) {
                            showTutorialChangeStorage();
                        } else {
                            // Re-checking principal keeps the radio from showing secondary storage
                            // when no move took place.
                            radioArmPrincipal.setChecked(true);
                            DialogUtils.showErrorDialog(getString(R.string.dlg_error), getString(R.string.dlg_storage_no_space), getFragmentManager());
                        }
                    } else if (!FileManager.usingDefaultStorage() && i == R.id.about_radio_armazenamento_princ) {

                        boolean space = FileManager.hasFreeSpace("DEFAULT");
                        if (space) {
                            // The old path passed here is the current principal folder. It is read
                            // now, before doChangeStorage switches the StorageDirectory
                            // preference.
                            doChangeStorage(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath(), "DEFAULT");
                        } else {
                            radioArmSec.setChecked(true);
                            DialogUtils.showErrorDialog(getString(R.string.dlg_error), getString(R.string.dlg_storage_no_space), getFragmentManager());
                        }
                    }
                }
            });
        }

        /**
         * Moves the app folder to the storage named by storageType. It reads the current folder,
         * switches StorageDirectory, creates the app directories and reads the folder again to get
         * the new one. It then moves the files over, deletes the old folder and lets FileManager
         * update its paths from oldPath. The order matters: the old folder must be read before the
         * preference changes, and the new one only after createApplicationDirectories. On failure,
         * the radio and preference are restored on the UI thread.
         */
        private void doChangeStorage(final String oldPath, final String storageType) {

            final Context currentContext = getView().getContext();
            final Activity activity = getActivity();

            final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(
                    currentContext,
                    getString(R.string.about_armz_msg_alt_armazenamento),
                    R.drawable.ic_folder_64,true);

            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        DocumentFile olderDirectory = FileManager.getPrincipalSystemFolder();

                        PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", storageType);

                        DialogUtils.setProgressDialog(
                                ringProgressDialog,
                                currentContext,
                                getString(R.string.about_armz_msg_copiando_arquivos),
                                R.drawable.ic_copy_64);

                        FileManager.createApplicationDirectories(false);

                        DocumentFile newDirectory = FileManager.getPrincipalSystemFolder();

                        // If the new folder comes back null, no files are moved or removed, but
                        // the preference stays switched and updatePathAfterChangeStorage still
                        // runs.
                        if (newDirectory != null) {
                            FileManager.moveFiles(olderDirectory, newDirectory);
                            FileManager.removeFile(olderDirectory);
                        }

                        FileManager.updatePathAfterChangeStorage(oldPath);

                        if (ringProgressDialog != null) ringProgressDialog.dismiss();
                        DialogUtils.showSuccessDialog(getString(R.string.dlg_sucesso), getString(R.string.about_armz_msg_sucess), getFragmentManager());

                    } catch (final Exception ex) {
                        // storageType is the target, so a failed move to EXTERNAL restores DEFAULT
                        // and the other way round. runOnUiThread is used because restoring also
                        // checks a radio view.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (storageType.equals("EXTERNAL")) {
                                    returnStorageToPrincipal();
                                } else {
                                    returnStorageToSecondary();
                                }
                            }
                        });

                        ExceptionManager.manageException(getClass().getName(), "doChangeStorage", ex);
                        DialogUtils.showErrorDialog(getString(R.string.dlg_error), getString(R.string.about_armz_msg_error), getFragmentManager());
                    } finally {
                        // Dismissed again in finally so the progress dialog also closes on the
                        // failure path.
                        if (ringProgressDialog != null) ringProgressDialog.dismiss();
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Shows an explanation that cannot be cancelled before the folder picker opens, so the
         * user must answer. "No" puts the preference and radio back on principal storage.
         */
        private void showTutorialChangeStorage() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            final View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_move_sdcard, null);
            alertDialog.setView(vw);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system folder-tree picker. Its result returns to
                            // onActivityResult with request code 42.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(intent, 42);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            returnStorageToPrincipal();
                            break;
                    }
                }
            };

            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(R.string.dlg_storage_btn_yes), dialogClickListener);
            alertDialog.setNegativeButton(getString(R.string.dlg_storage_btn_no), dialogClickListener);
            alertDialog.show();
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            // Only request code 42 is handled. The check rejects a tree URI whose text contains
            // "primary", which is how the built-in volume's tree IDs appear.
            if (requestCode == 42) {
                if (resultCode == Activity.RESULT_OK) {

                    Uri treeUri = resultData.getData();
                    if (treeUri != null && !treeUri.toString().contains("primary")) {
                        try {
                            // Only the read and write grant bits from the returned flags are
                            // persisted, so access to the tree survives restarts. A failure here
                            // is printed, and the move still goes ahead.
                            final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The tree URI is stored under this key before doChangeStorage runs and
                        // switches StorageDirectory to EXTERNAL.
                        PreferenceManager.getInstance().setGeneralPreferences("SecodaryStorageDirectory", treeUri.toString());
                        doChangeStorage(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath(), "EXTERNAL");
                    } else {
                        // A null URI or a primary-volume pick falls back to principal storage, the
                        // same as a cancelled picker below.
                        returnStorageToPrincipal();
                    }
                } else {
                    returnStorageToPrincipal();
                }
            }
        }

        /**
         * Undoes a storage choice by writing DEFAULT before checking the principal radio.
         */
        private void returnStorageToPrincipal() {
            PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", "DEFAULT");
            final RadioButton radioArmPrincipal = (RadioButton) getView().findViewById(R.id.about_radio_armazenamento_princ);
            radioArmPrincipal.setChecked(true);
        }

        /**
         * Mirror of returnStorageToPrincipal, used when a move back to DEFAULT fails.
         */
        private void returnStorageToSecondary() {
            PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", "EXTERNAL");
            final RadioButton radioArmSec = (RadioButton) getView().findViewById(R.id.about_radio_armazenamento_sec);
            radioArmSec.setChecked(true);
        }

        /**
         * Turns the remaining days from AGOLUtils into a label. Null means unavailable, zero or
         * less asks for a new login, exactly 1 uses the singular text and anything else the plural
         * format. For example, 5 fills the plural string with 5. An exception shows the
         * unavailable text prefixed with "!" so it differs from a plain null.
         */
        public void exibirInformacoesAGOL() {
            TextView agolTime = (TextView) getView().findViewById(R.id.about_txt_agol_txt);
            try {
                Long diasRestantes = AGOLUtils.getTempoParaExpirar();
                if (diasRestantes != null) {
                    if (diasRestantes <= 0) {
                        agolTime.setText(getString(R.string.about_txt_days_rest_lgn_nes_txt));
                    } else if (diasRestantes == 1) {
                        agolTime.setText(String.format(getString(R.string.about_txt_days_rest_one_txt), diasRestantes));
                    } else {
                        agolTime.setText(String.format(getString(R.string.about_txt_days_rest_txt), diasRestantes));
                    }
                } else {
                    agolTime.setText(getString(R.string.about_txt_days_rest_indsp_txt));
                }
            } catch(Exception ex) {
                ExceptionManager.manageException(getClass().getName(), "exibirInformacoesAGOL", ex);
                agolTime.setText("!" + getString(R.string.about_txt_days_rest_indsp_txt));
            }
        }

        /**
         * Builds the InflorHub label from the current environment's URL, company code and
         * registration status. Both missing means no sync, and one missing names that parameter,
         * "URL" or "EMPRESA". With both present the status decides: AUTHORIZED sets its text with
         * no click action, REGISTER shows the sync text and opens the info dialog without
         * registration, and any other value shows not-registered and offers registration.
         */
        public void exibirInformacoesINFLOR_HUB() {
            TextView hubInfo = (TextView) getView().findViewById(R.id.about_txt_inflor_hub_txt);
            try {

                final String hubUrl = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");
                final String cdEmpresaConfig = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_CD_EMPRESA");
                boolean hasUrl = !TextUtils.isEmpty(hubUrl);
                boolean hasEmpresa = !TextUtils.isEmpty(cdEmpresaConfig);

                if (!hasUrl && !hasEmpresa) {
                    hubInfo.setText(getString(R.string.info_inflor_hub_no_sync));
                } else if (!hasUrl) {
                    String msg = getString(R.string.info_inflor_hub_param_not_found);
                    hubInfo.setText(String.format(msg, "URL"));
                }else if (!hasEmpresa) {
                    String msg = getString(R.string.info_inflor_hub_param_not_found);
                    hubInfo.setText(String.format(msg, "EMPRESA"));
                } else {
                    String inflorHubStatus = PreferenceManager.getInstance().getEnvironmentPreference("INFLOR_HUB_REG_STATUS");
                    // Status strings are mapped to a code first: AUTHORIZED gives 1, REGISTER
                    // gives 0, and anything else stays -1. A null status throws in the switch and
                    // ends in the catch, which shows the error text.
                    int statusCode = -1;
                    switch (inflorHubStatus) {
                        case "AUTHORIZED":
                            statusCode = 1;
                            break;
                        case "REGISTER":
                            statusCode = 0;
                            break;
                        default:
                            break;
                    }

                    switch (statusCode) {
                        case 1:
                            hubInfo.setText(R.string.info_inflor_hub_no_authorized);
                            break;
                        case 0:
                            hubInfo.setText(getString(R.string.info_inflor_hub_sync));
                            hubInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showShortInfoDialog(hubUrl, cdEmpresaConfig, false);
                                }
                            });

                            break;
                        default:
                            hubInfo.setText(R.string.info_inflor_hub_not_register);
                            hubInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showShortInfoDialog(hubUrl, cdEmpresaConfig, true);
                                }
                            });
                            break;
                    }

                }

            } catch (Exception ex) {
                ExceptionManager.manageException(getClass().getName(), "exibirInformacoesINFLOR_HUB", ex);
                hubInfo.setText(getString(R.string.error_inflor_hub_sync));
            }
        }

        /**
         * Shows the hub URL and company code, using a no-info text for either when it is null. The
         * OK and register buttons are bound after show() because their listeners need the created
         * dialog to dismiss it. Register is enabled by the flag, but it only gets an action when
         * the URL is also non-empty.
         */
        public void showShortInfoDialog(final String url, final String cdEmpresa, boolean enableRegister) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            final View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_show_inflor_info, null);
            alertDialog.setView(vw);


            TextView txtUrl = (TextView) vw.findViewById(R.id.dlg_inflor_hub_info_url);
            txtUrl.setText(url == null ? getString(R.string.about_inflor_hub_no_info) : url);

            TextView txtEmpresa = (TextView) vw.findViewById(R.id.dlg_inflor_hub_info_empresa);
            txtEmpresa.setText(cdEmpresa == null ? getString(R.string.about_inflor_hub_no_info) : cdEmpresa);

            Button btnOk = (Button) vw.findViewById(R.id.inflor_hub_actions_ok);
            Button btnRegister = (Button) vw.findViewById(R.id.inflor_hub_actions_register);

            alertDialog.setCancelable(true);
            final AlertDialog dialog = alertDialog.show();

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnRegister.setEnabled(enableRegister);
            if (enableRegister && (url != null && !url.isEmpty())) {


                btnRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                                getString(R.string.client_auth_action_title),
                                getString(R.string.about_inflor_hub_register_action_message),
                                false);
                        new AsyncTask<Void, Integer, Void>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                  // The company code must parse as an integer. A parse failure
                                  // lands in the catch with any other registration error and is
                                  // only logged. onPostExecute still refreshes the label, so the
                                  // status shown reflects whatever was stored.
                                  InflorHub.registerDevice(getActivity(), PreferenceManager.getCurrentEnvironment(),
                                          Integer.parseInt(cdEmpresa),
                                          Build.MODEL);
                                } catch (Exception ex) {
                                    ExceptionManager.manageException(getClass().getName(), "showShortInfoDialog", ex);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                               progressDialog.dismiss();
                               exibirInformacoesINFLOR_HUB();
                            }
                        }.execute();
                    }
                });
            }
        }

        /**
         * Picks between the proxy details and the add-proxy row. Trial mode hides both, a
         * non-empty stored address shows the details, and otherwise only the add row shows. The
         * password is masked by replacing each character other than line breaks with an asterisk,
         * so a six-character password shows as six asterisks.
         */
        public void exibirInformacoesProxy() {
            String clProxy = PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS");
            LinearLayout lyProxy = (LinearLayout) getView().findViewById(R.id.about_ly_proxy);
            LinearLayout lyProxyAdd = (LinearLayout) getView().findViewById(R.id.about_ly_proxy_add);
            if (PreferenceManager.isTrial()) {
                lyProxy.setVisibility(View.GONE);
                lyProxyAdd.setVisibility(View.GONE);
            } else if (clProxy != null && !clProxy.isEmpty()) {
                lyProxy.setVisibility(View.VISIBLE);
                lyProxyAdd.setVisibility(View.GONE);

                TextView proxyAddrs = (TextView) getView().findViewById(R.id.about_txt_proxy_address_txt);
                TextView proxyPort = (TextView) getView().findViewById(R.id.about_txt_proxy_port_txt);
                TextView proxyUser = (TextView) getView().findViewById(R.id.about_txt_proxy_user_txt);
                TextView proxyPass = (TextView) getView().findViewById(R.id.about_txt_proxy_pass_txt);

                proxyAddrs.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
                proxyPort.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT"));
                proxyUser.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER"));
                String pass = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD");
                proxyPass.setText(pass != null ? pass.replaceAll(".", "*") : "");
            } else {
                lyProxy.setVisibility(View.GONE);
                lyProxyAdd.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Downloads the client logo from url with a progress dialog driven through
         * ProgressHandler. On success, the absolute path of the first downloaded file is saved as
         * clientPathLogo. On failure, the exception message is toasted and passed to
         * ExceptionManager.
         */
        public void getClientLogo(String url) {
            final String msgDwLogoTitle = GISagriApplication.getAppContext().getResources().getString(R.string.msg_dwn_arq_cli_tit);
            String msgDwLogoTextDwn = GISagriApplication.getAppContext().getResources().getString(R.string.msg_dwn_arq_cli_msg);

            ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(getActivity(), msgDwLogoTextDwn, msgDwLogoTitle);
            Handler handlerProgress = new ProgressHandler(downloadProgress);

            // new Handler() binds to the calling thread's looper, so the toast is posted to the
            // thread that called getClientLogo. That is the main thread when it is called from the
            // UI.
            final Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String mString = (String) msg.obj;
                    Toast.makeText(getActivity(), mString, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable failCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    Log.d("VIVZ", "failCallback");
                    // The failure callback gets its exception as the first element of
                    // getValores().
                    Exception e = (Exception) getValores().get(0);

                    Message msg = new Message();
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                    ExceptionManager.manageException(getClass().getName(), "getClientLogo", e);
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    ArrayList<Object> valores = getValores();
                    // Success delivers a list of files as the first value, and only the first file
                    // in that list is used.
                    ArrayList<File> listaArquivos = (ArrayList<File>) valores.get(0);

                    String filePath = listaArquivos.get(0).getAbsolutePath();
                    PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo", filePath);
                }
            };

            DownloadManager dm = new DownloadManager();
            dm.setHandler(handlerProgress).failCallback(failCallback).successCallback(successCallback).execute(url);
        }
    }
}
