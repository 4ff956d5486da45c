/*
 * Builds the settings screen: every control reads its start value from PreferenceManager and
 * writes changes back as soon as the user acts, with no save step. Measurement units come from
 * UnidadeMedidaUtils and are shown as two lists through a PreferenceAdapter in a RecyclerView.
 * Switches cover the offline basemap, automatic updates and offline mode on mobile data, and the
 * last one also shows or cancels a notification. A row opens a number dialog for the GPS buffer.
 * When the screen is started with the ASK_TO_DISABLE_OFFLINE_MODE extra, onResume asks whether to
 * turn offline mode off, and either answer closes the screen.
 */
package com.telrenor.gisagri;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telrenor.gisagri.adapters.listview.PreferenceAdapter;
import com.telrenor.gisagri.components.CustomNumberPicker;
import com.telrenor.gisagri.models.Preferences.PreferenceItem;
import com.telrenor.gisagri.models.Preferences.PreferenceOption;
import com.telrenor.gisagri.sync.central.MultiCompanyOfflineSelection;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.NotificationUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Yes answer of the prompt from onResume. It turns offline mode off and removes its
     * notification, the same pair the switch runs, then closes the screen.
     */
    private DialogInterface.OnClickListener adDisableOfflineModeOnPositiveClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) {
            PreferenceManager.setOfflineModeOnMobileConnection(false);
            NotificationUtils.cancelNotificationForOfflineMode(PreferencesActivity.this);
            PreferencesActivity.this.finish();
        }
    };

    /**
     * No answer also closes the screen and leaves offline mode as it was.
     */
    private DialogInterface.OnClickListener adDisableOfflineModeOnNegativeClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) {
            PreferencesActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Habilita o uso de vector drawables a partir de recursos
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_preferences);

        // Definição da toolbar desta Activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.preferences_toolbar);

        ColorUtils.colorizeToolbar(toolbar, ResourcesUtil.getColorFromResources(this, R.color.white));

        // The action bar title and up arrow are set only when the layout has the toolbar; the up
        // arrow is handled in onOptionsItemSelected.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.txt_menu_preferences));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Pegar a preferência do mapa base offline
        boolean flagBasemapOffline = PreferenceManager.getInstance().isBasemapOffline();
        // Exibição das preferências de unidades de medida
        showUnidadesPreferences();

        // Preferência do basemap off-line
        Switch basemapSwitch = (Switch) findViewById(R.id.basemap_offline);

        // The stored value is applied before the listener is attached, so setting the start state
        // does not write the preference back.
        if (basemapSwitch != null){
            basemapSwitch.setChecked(flagBasemapOffline);
            basemapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is saved at once; leaving the screen needs no extra step.
                    PreferenceManager.getInstance().setBasemapOfflinePreference(isChecked);
                }
            });
        }

        // Pegar a preferência das atualizações automaticas
        boolean flagAutoUpdate = PreferenceManager.getInstance().isAutoUpdate();
        // Preferência das atualizações automaticas
        Switch autoUpdateSwitch = (Switch) findViewById(R.id.atualizacoes_automaticas);

        if (autoUpdateSwitch != null){
            autoUpdateSwitch.setChecked(flagAutoUpdate);
            autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceManager.getInstance().setAutoUpdateOption(isChecked);
                }
            });
        }

        // Pegar a preferência do modo off-line do aplicativo, considerando única e exclusivamente os dados móveis
        boolean flagAppModoOffline = PreferenceManager.isOfflineMode();

        TextView selecionarClientesOffline = (TextView) findViewById(R.id.txt_selecionar_clientes_offline);
        selecionarClientesOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the client selection screen in its reselect mode so the offline clients
                // can be changed after the first choice.
                Intent intent = new Intent(getApplicationContext(), MultiCompanyOfflineSelection.class);

                intent.putExtra(MultiCompanyOfflineSelection.OPTIONS, MultiCompanyOfflineSelection.OPTIONS_RESELECT);

                startActivity(intent);
            }
        });

        // Preferência do modo off-line do aplicativo
        Switch appModoOfflineSwitch = (Switch) findViewById(R.id.modo_offline);

        if (appModoOfflineSwitch != null){
            appModoOfflineSwitch.setChecked(flagAppModoOffline);
            appModoOfflineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The saved flag and the notification change together: on shows it, off
                    // cancels it.
                    PreferenceManager.setOfflineModeOnMobileConnection(isChecked);
                    if(isChecked) {
                        NotificationUtils.notifyOfflineMode(PreferencesActivity.this);
                    } else {
                        NotificationUtils.cancelNotificationForOfflineMode(PreferencesActivity.this);
                    }
                }
            });
        }

        //Exibe a configuração "multiempresa offline" somente se for uma instalação "multi-client"
        if (CheckTools.isMulticlient()){
            // The multi-company offline row is made visible only for multi-client installs;
            // otherwise it keeps the visibility the layout gives it.
            LinearLayout multiEmpresaOffline = (LinearLayout) findViewById(R.id.multiempresa_offline);
            multiEmpresaOffline.setVisibility(View.VISIBLE);
        }

        //Esconde as Configurações das atualizações automaticas caso não tenha o Sync Central
        if (!PreferenceManager.hasSyncCenter()) {
            // Without a sync center the whole auto-update block is hidden, even though its switch
            // was wired above.
            findViewById(R.id.ll_automatic_updates).setVisibility(View.GONE);
        }

        initGpsSection();

     }

    /**
     * Shows the stored GPS buffer and makes its row open the edit dialog. A missing preference
     * defaults to "10", so a fresh install shows "10 m". A null, empty or "0" value shows the
     * no-buffer text, and "25" shows "25 m".
     */
    private void initGpsSection() {
        String prefGpsBuffer = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER", "10");
        TextView tvGpsBuffer = (TextView) findViewById(R.id.tv_gps_buffer);
        tvGpsBuffer.setText(prefGpsBuffer == null || prefGpsBuffer.isEmpty() || prefGpsBuffer.equals("0") ?
                getString(R.string.txt_pref_buffer_gps_sem_buffer) : prefGpsBuffer + " m");

        LinearLayout llGpsBuffer = (LinearLayout) findViewById(R.id.ll_buffer_gps);
        // The label is handed to the listener so the dialog can refresh it after saving.
        llGpsBuffer.setOnClickListener(llGpsBuffer_OnClick(tvGpsBuffer));

    }

    /**
     * Returns a click listener that opens a dialog with a number picker. The picker's left and
     * right drawables step the value, OK stores it, and Cancel drops the change.
     */
    private View.OnClickListener llGpsBuffer_OnClick(final TextView tvGpsBuffer) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View vw = getLayoutInflater().inflate(R.layout.dialog_gps_buffer, null);

                final CustomNumberPicker npIntervalo = (CustomNumberPicker) vw.findViewById(R.id.dlg_gps_buffer_value);
                String prefGpsBuffer = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER", "10");
                // An empty stored value starts the picker at "0". The default of "10" applies only
                // when the preference is missing.
                prefGpsBuffer = prefGpsBuffer == null || prefGpsBuffer.isEmpty() ? "0" : prefGpsBuffer;
                npIntervalo.setText(prefGpsBuffer);
                npIntervalo.setDrawableClickListener(new CustomNumberPicker.DrawableClickListener() {
                    @Override
                    public void onClick(CustomNumberPicker.DrawableClickListener.DrawablePosition target) {
                        // Text that does not parse counts as 0, because the exception is ignored:
                        // "abc" followed by a right tap gives "1".
                        int qtd = 0;
                        try {
                            qtd = Integer.parseInt(npIntervalo.getText().toString());
                        } catch (Exception e) { }

                        switch (target) {
                            case LEFT:
                                // Left tap lowers the value but never below zero: 5 becomes 4,
                                // while 0 stays 0. Right tap has no upper bound.
                                if (qtd - 1 >= 0) {
                                    qtd -= 1;
                                    npIntervalo.setText(String.valueOf(qtd));
                                }
                                break;
                            case RIGHT:
                                qtd += 1;
                                npIntervalo.setText(String.valueOf(qtd));
                                break;
                        }
                    }
                });

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreferencesActivity.this);

                alertDialog.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker text is saved as it stands, not parsed. The label is built
                        // from the same text, so empty or "0" shows the no-buffer text.
                        PreferenceManager.getInstance().setGeneralPreferences("GPS_BUFFER", npIntervalo.getText().toString());

                        String prefGpsBuffer = npIntervalo.getText().toString();

                        tvGpsBuffer.setText(prefGpsBuffer.isEmpty() || prefGpsBuffer.equals("0") ?
                                getString(R.string.txt_pref_buffer_gps_sem_buffer) : prefGpsBuffer + " m");

                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = alertDialog.create();
                // The inflated picker view is attached to the created dialog before it is shown.
                dialog.setView(vw);
                dialog.setCancelable(true);
                dialog.show();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read in onResume rather than onCreate, so the prompt appears each time the
        // screen comes forward with it set.
        boolean askToDisable = getIntent().getBooleanExtra("ASK_TO_DISABLE_OFFLINE_MODE", false);

        if (askToDisable){
            // Removing the extra first keeps the prompt from showing again on a later resume.
            getIntent().removeExtra("ASK_TO_DISABLE_OFFLINE_MODE");

            DialogUtils.showConfirmDialog(this, getString(R.string.txt_disable_offline_mode_title),
                getString(R.string.txt_disable_offline_mode_message), getString(R.string.label_sim), adDisableOfflineModeOnPositiveClick,
                getString(R.string.label_nao), adDisableOfflineModeOnNegativeClick);
        }
    }

    /**
     * Builds two preference items, one for area and one for distance, under the keys
     * PREF_UNIDADE_AREA and PREF_UNIDADE_DISTANCIA. Each option takes its name and abbreviation
     * from a UnidadeMedida and has an empty second field.
     */
    private void showUnidadesPreferences() {

    List<PreferenceItem> items = new LinkedList<>();
    List<PreferenceOption> unidadeAreaOptions = new LinkedList<>();
    List<PreferenceOption> unidadeDistanciaOptions = new LinkedList<>();

    for(UnidadeMedidaUtils.UnidadeMedida unidade : UnidadeMedidaUtils.getAllUnidadesArea()) {
        unidadeAreaOptions.add(new PreferenceOption(unidade.getName(), "", unidade.getAbrev()));
    }

    for(UnidadeMedidaUtils.UnidadeMedida unidade : UnidadeMedidaUtils.getAllUnidadesDistancia()) {
        unidadeDistanciaOptions.add(new PreferenceOption(unidade.getName(), "", unidade.getAbrev()));
    }

    // Sorting happens before the local default is added, so the default is not reordered with the
    // rest.
    Collections.sort(unidadeAreaOptions, PreferenceOption.getComparator());
    Collections.sort(unidadeDistanciaOptions, PreferenceOption.getComparator());

    UnidadeMedidaUtils.UnidadeMedida unidadeLocal = UnidadeMedidaUtils.DescritivoPadraoLocal();
    // Inserting at index 0 after the sort keeps the local default unit at the top of both lists.
    // Each list gets its own option object.
    unidadeAreaOptions.add(0, new PreferenceOption(unidadeLocal.getName(), "", unidadeLocal.getAbrev()));

    unidadeDistanciaOptions.add(0, new PreferenceOption(unidadeLocal.getName(), "", unidadeLocal.getAbrev()));

    items.add(new PreferenceItem("PREF_UNIDADE_AREA", getString(R.string.txt_pref_secao_medidas_area), unidadeAreaOptions));
    items.add(new PreferenceItem("PREF_UNIDADE_DISTANCIA", getString(R.string.txt_pref_secao_medidas_distancia), unidadeDistanciaOptions));

    RecyclerView unidadesMedidaList = (RecyclerView)findViewById(R.id.lst_pref_secao_medidas);

    // The list shows both items with a vertical linear layout; the adapter receives the built
    // items.
    unidadesMedidaList.setLayoutManager(new LinearLayoutManager(this));
    unidadesMedidaList.setAdapter(new PreferenceAdapter(this, items));
    unidadesMedidaList.setHasFixedSize(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen and returns to the one below it.
            case android.R.id.home:
                // finish() é chamado para que a atividade atual seja fechada.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
