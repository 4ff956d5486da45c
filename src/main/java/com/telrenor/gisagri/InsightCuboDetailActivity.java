/*
 * Shows the rows of one cube report for a single identifier value in a draggable list, with a
 * record-count label, a horizontal strip of active filter values and buttons for filtering and
 * statistics. onCreate reads the report code and identifier from the launching Intent, loads
 * columns and rows from the local database, builds filter groups from columns marked "F" and wires
 * the adapters. The fields dados, filters, currentColunaCubo and currentOrderType are shared
 * state. Filter-chip taps, the filter screen's result and the settings dialog all change this
 * state and then re-query through changeDados, which replaces dados and refreshes the list and the
 * count.
 */
package com.telrenor.gisagri;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrenor.gisagri.adapters.listview.CuboFilterValuesAdapter;
import com.telrenor.gisagri.adapters.listview.CuboResultAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.ColunaCubo;
import com.telrenor.gisagri.models.CuboFilter;
import com.telrenor.gisagri.models.CuboFilterValue;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class InsightCuboDetailActivity extends AppCompatActivity {

    /**
     * Keys of the Intent extras read in onCreate: the map name used as toolbar title, the report
     * code, and the identifier value that restricts every query in this screen.
     */
    public static String PARAM_NM_MAPA = "PARAM_NM_MAPA";
    public static String PARAM_CD_RELATORIO = "PARAM_CD_RELATORIO";
    public static String PARAM_CD_CAMPO_IDENTIFICADOR = "PARAM_CD_CAMPO_IDENTIFICADOR";
    /**
     * Request code that onActivityResult matches to recognise the result of CuboFilterActivity.
     */
    static final int REQUEST_FILTER = 1;


    /**
     * Rows currently shown; replaced on every changeDados and used for the count label, filter
     * options, expand/collapse and statistics.
     */
    private List<CuboResultAdapter.CuboItem> dados;
    /**
     * Report columns with those absent for this identifier removed; index i here pairs with index
     * i of each row's values, as prepareFilters and the detail screen rely on.
     */
    private ColunaCubo[] colunas;
    /**
     * One filter group per column marked "F"; stays null until prepareFilters runs, and is
     * replaced when the filter screen returns a result.
     */
    private CuboFilter[] filters;
    private String valorCampoIdentificador;
    /**
     * Column chosen in the settings dialog, passed to each query and to refreshView; null until
     * the dialog is first opened.
     */
    private ColunaCubo currentColunaCubo;
    private Integer cdRelatorio;
    /**
     * Sort direction chosen in the settings dialog; while it is null the dialog's OK button does
     * not re-query.
     */
    private OrderType currentOrderType;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewFilter;

    private TextView txtQtdRegs;
    /**
     * Kept in a field because changeFilterList builds a new strip adapter each time and must hand
     * it the same listener.
     */
    private CuboFilterValuesAdapter.CuboFilterValuesOnItemClickListener onClickFilterItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_insight_cubo_detail);
        // The launching Intent must carry these extras; getInt yields 0 when the report code is
        // absent.
        Bundle extras = getIntent().getExtras();

        String cuboName = extras.getString(PARAM_NM_MAPA);
        cdRelatorio = extras.getInt(PARAM_CD_RELATORIO);
        valorCampoIdentificador = extras.getString(PARAM_CD_CAMPO_IDENTIFICADOR);
        String campoIdentificador = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);

        // Label such as the identifier field name followed by its value, shown above the list and
        // reused as the detail screen title.
        String currentValue = campoIdentificador + " " + valorCampoIdentificador;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(cuboName);
        }

        txtQtdRegs = (TextView) findViewById(R.id.insight_cubo_txt_qtd_regs);
        TextView txtCurrentValue = (TextView) findViewById(R.id.insight_cubo_txt_value);
        txtCurrentValue.setText(currentValue);

        recyclerView = (RecyclerView) findViewById(R.id.insight_cubo_result_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        recyclerViewFilter = (RecyclerView) findViewById(R.id.insight_cubo_filters);
        recyclerViewFilter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Tapping a chip disables the matching value, at most one per group since the break only
        // leaves the inner loop. It then rebuilds the strip from the still-enabled values and
        // re-queries with the current order. Errors are only logged.
        onClickFilterItem = new CuboFilterValuesAdapter.CuboFilterValuesOnItemClickListener() {
            @Override
            public void onItemClick(CuboFilterValue item) {
                try {

                    for (CuboFilter cuboFilter : filters) {
                        for (CuboFilterValue vlr : cuboFilter.getValues()) {
                            if (vlr.equals(item)) {
                                vlr.setEnable(false);
                                break;
                            }
                        }
                    }
                    changeFilterList();
                    changeDados(currentOrderType, filters);
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "onCreate", ex);
                }
            }
        };
        // The strip starts empty (null array) and is filled only once changeFilterList runs after
        // a filter change.
        recyclerViewFilter.setAdapter(new CuboFilterValuesAdapter(null, onClickFilterItem));

        /**
         * Movimentar a lista
         */
        ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
            // Swaps the two rows in the adapter's collection and tells the adapter about the move,
            // so a drag reorders the visible list live; returning true accepts each step of the
            // drag.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                List<CuboResultAdapter.CuboItem> dados = ((CuboResultAdapter) recyclerView.getAdapter()).getDataCollection();
                Collections.swap(dados, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                ((CuboResultAdapter) recyclerView.getAdapter()).setDataCollection(dados);
                recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            // Left empty because getMovementFlags grants no swipe directions, so this is never
            // needed.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Grants dragging in all four directions and no swipe, for every row.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
            }
        };
        // The same helper is also handed to the result adapter below.
        ItemTouchHelper ith = new ItemTouchHelper(itemTouchCallback);
        ith.attachToRecyclerView(recyclerView);
        colunas = Database.TABLE_COLUNA_CUBO.getHeadersFromRelatorio(cdRelatorio);

        // Drops columns that have no data for this identifier, so only the reduced array is used
        // for headers, filters and statistics.
        colunas = Database.TABLE_GIS_CUBO.removeAbsentColumns(colunas, cdRelatorio, valorCampoIdentificador);
        // Null column, order and filter ask for all rows of this identifier in the default order.
        dados = Database.TABLE_GIS_CUBO.queryCuboAsList(cdRelatorio, valorCampoIdentificador, null, null, null);

        // Filter groups need both columns and rows; otherwise filters stays null and the filter
        // button shows the no-filter dialog.
        if (colunas != null && colunas.length > 0 && dados != null && dados.size() > 0) {
            prepareFilters();

        }
        formatTextQtd();
        final String activityTitle = campoIdentificador + " " + valorCampoIdentificador;
        final InsightCuboDetailActivity activity = this;
        // A row tap opens the detail screen with the full column array and that row's values,
        // which pair up by position.
        CuboResultAdapter.OnItemClickListener onClickAction = new CuboResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CuboResultAdapter.CuboItem item) {
                Intent intent = new Intent(activity, CuboItemDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_TITLE", activityTitle);
                bundle.putSerializable("PARAM_COLUMNS", colunas);
                bundle.putSerializable("PARAM_VALUES", item.getValues());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        recyclerView.setAdapter(new CuboResultAdapter(colunas, dados, onClickAction, ith));

        FloatingActionButton fabFilter = (FloatingActionButton) findViewById(R.id.insight_cubo_filter);
        fabFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: no filter groups, then no rows, and only then is the filter
                // screen opened.
                if (filters == null || filters.length == 0) {
                    DialogUtils.showAlertDialog(getString(R.string.cubo_filtros),
                            getString(R.string.cubo_no_filter),
                            getFragmentManager());
                } else if (dados == null || dados.size() == 0) {
                    DialogUtils.showAlertDialog(getString(R.string.cubo_filtros),
                            getString(R.string.cubo_no_data),
                            getFragmentManager());
                } else {
                    openFilterActivity();
                }
            }
        });
        FloatingActionButton fabStatistics = (FloatingActionButton) findViewById(R.id.insight_cubo_statistics);
        fabStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStatistics(v);
            }
        });
    }

    /**
     * Hides the label when there are no rows and otherwise picks the singular or plural format;
     * for example 1 row uses cubo_qtd_registro with "1", 7 rows use cubo_qtd_registros with "7".
     * The text is cleared to "" when hidden.
     */
    private void formatTextQtd() {
        String qtdRegs = "";
        if (dados == null || dados.size() == 0) {
            txtQtdRegs.setVisibility(View.GONE);
        } else {
            if (dados.size() == 1) {
                txtQtdRegs.setVisibility(View.VISIBLE);
                qtdRegs = String.format(getString(R.string.cubo_qtd_registro), "" + dados.size());
            } else {
                txtQtdRegs.setVisibility(View.VISIBLE);
                qtdRegs = String.format(getString(R.string.cubo_qtd_registros), "" + dados.size());
            }
        }
        txtQtdRegs.setText(qtdRegs);
    }

    /**
     * Sends the current filter groups, including each value's enabled state; the edited groups
     * come back in onActivityResult.
     */
    private void openFilterActivity() {
        Intent intent = new Intent(this, CuboFilterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FILTER", filters);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_FILTER);
    }

    /**
     * Needs at least one row and one numeric column, otherwise it shows a snackbar and returns. A
     * column counts as numeric when its type, uppercased, starts with NUMBER, DOUBLE, FLOAT or
     * NUMERIC; for example "number(10,2)" qualifies and "VARCHAR2" does not. The rows, all columns
     * and the numeric subset are sent as arrays.
     */
    private void openStatistics(View v) {
        if(dados == null || dados.size() == 0){
            Snackbar.make(v, getString(R.string.statistics_no_data), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        List<ColunaCubo> columnsToStatistics = new LinkedList<ColunaCubo>();
        for (ColunaCubo coluna : colunas) {
            if (coluna.getTypeCol().toUpperCase().startsWith("NUMBER") ||
                    coluna.getTypeCol().toUpperCase().startsWith("DOUBLE") ||
                    coluna.getTypeCol().toUpperCase().startsWith("FLOAT") ||
                    coluna.getTypeCol().toUpperCase().startsWith("NUMERIC")) {
                columnsToStatistics.add(coluna);
            }
        }
        if(columnsToStatistics.size() == 0){
            Snackbar.make(v, getString(R.string.statistics_no_data),    Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        Intent intent = new Intent(this, CuboStatisticsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", dados.toArray(new CuboResultAdapter.CuboItem[0]));
        bundle.putSerializable("ALL_COLUMNS", colunas);
        bundle.putSerializable("COLUMNS", columnsToStatistics.toArray(new ColunaCubo[0]));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Gathers the enabled values of all non-null groups, in group order, and installs a fresh
     * strip adapter with them.
     */
    private void changeFilterList() {

        List<CuboFilterValue> cuboFilterValues = new LinkedList<CuboFilterValue>();
        for (CuboFilter cuboFilter : filters) {
            if (cuboFilter != null) {
                for (CuboFilterValue cuboFilterValue : cuboFilter.getValues()) {
                    if (cuboFilterValue.isEnable()) {
                        cuboFilterValues.add(cuboFilterValue);
                    }
                }
            }
        }
        recyclerViewFilter.setAdapter(new CuboFilterValuesAdapter(cuboFilterValues.toArray(new CuboFilterValue[cuboFilterValues.size()]),
                onClickFilterItem));
        recyclerViewFilter.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_insight_cubo_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens the view-settings dialog, Home closes the screen, and any other
        // item goes to the superclass, whose answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case (R.id.action_settings_insight_cubo): {
                showViewSettings();
                break;
            }
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FILTER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        Bundle bundle = data.getExtras();
                        // The array is read as Object[] and copied element by element because a
                        // serializable array may come back typed as Object[], and casting that
                        // straight to CuboFilter[] would throw ClassCastException.
                        Object[] filtroObj = (Object[]) bundle.getSerializable(CuboFilterActivity.PARAM_FILTER);
                        if (filtroObj != null) {
                            filters = new CuboFilter[filtroObj.length];
                            for (int i = 0; i < filtroObj.length; i++) {
                                filters[i] = (CuboFilter) filtroObj[i];
                            }
                        }
                        // Runs even when no filter array came back, so the strip and rows are
                        // refreshed with the previous filters; any failure is shown in an error
                        // dialog.
                        changeFilterList();
                        changeDados(currentOrderType, filters);
                    } catch (Exception e) {
                        DialogUtils.showErrorDialog(this, "Error", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Re-queries with the stored column (not a parameter), the given order and filters, then
     * updates the adapter and the count; every filter and ordering change ends here.
     */
    private void changeDados(OrderType orderType, CuboFilter[] filter) {
        this.dados = Database.TABLE_GIS_CUBO.queryCuboAsList(cdRelatorio, valorCampoIdentificador, currentColunaCubo, orderType, filter);
        ((CuboResultAdapter) recyclerView.getAdapter()).refreshView(currentColunaCubo, dados);
        formatTextQtd();
    }

    /**
     * Builds the view-settings dialog: a column spinner, a sort-direction group and an
     * expand/collapse group, applied only when OK is pressed.
     */
    private void showViewSettings() {
        final Spinner viewField;
        final RadioGroup orderSettings;
        final RadioGroup expandSettings;
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

        View settingsView = getLayoutInflater().inflate(R.layout.dialog_cubo_view_settings, null);
        alertDialog.setView(settingsView);
        viewField = (Spinner) settingsView.findViewById(R.id.cubo_view_settings_campo);
        if (colunas != null && colunas.length > 0) {
            ArrayAdapter<ColunaCubo> adapter = new ArrayAdapter<ColunaCubo>(this, android.R.layout.simple_spinner_item, colunas);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewField.setAdapter(adapter);
        }

        // The current column is found by reference, so it must be an element of colunas; with no
        // current column the first entry is selected.
        if (currentColunaCubo != null) {
            for (int i = 0; i < colunas.length; i++) {
                if (colunas[i] == currentColunaCubo) {
                    viewField.setSelection(i);
                    break;
                }
            }
        } else {
            viewField.setSelection(0);
        }
        // Stored as soon as the dialog opens, so after a Cancel the spinner's preselected column
        // is still kept.
        currentColunaCubo = (ColunaCubo) viewField.getSelectedItem();
        orderSettings = (RadioGroup) settingsView.findViewById(R.id.cubo_view_settings_ordernar);
        if (currentOrderType != null) {
            // The direction radio is preset only once a direction has been chosen before.
            orderSettings.check(OrderType.ASC.equals(currentOrderType) ? R.id.cubo_view_sett_ordernar_cres : R.id.cubo_view_sett_ordernar_decres);
        }
        expandSettings = (RadioGroup) settingsView.findViewById(R.id.cubo_view_settings_expandir);

        alertDialog.setCancelable(true);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK stores the column and direction and re-queries only when a direction is
                    // set. Expansion is applied after the query so it reaches the newly fetched
                    // rows, and refreshView then redraws even when no re-query happened.
                    case DialogInterface.BUTTON_POSITIVE:

                        dialog.dismiss();
                        ColunaCubo colunaCuboSelected = (ColunaCubo) viewField.getSelectedItem();
                        if (colunaCuboSelected != currentColunaCubo) {
                            currentColunaCubo = colunaCuboSelected;
                        }
                        if (orderSettings.getCheckedRadioButtonId() == R.id.cubo_view_sett_ordernar_cres) {
                            currentOrderType = OrderType.ASC;
                        } else if (orderSettings.getCheckedRadioButtonId() == R.id.cubo_view_sett_ordernar_decres) {
                            currentOrderType = OrderType.DESC;
                        }
                        if (currentOrderType != null) {
                            changeDados(currentOrderType, filters);
                        }
                        if (expandSettings.getCheckedRadioButtonId() == R.id.cubo_view_settings_expandir_todos) {
                            expandAllItems(true);
                        } else if (expandSettings.getCheckedRadioButtonId() == R.id.cubo_view_settings_recolher_todos) {
                            expandAllItems(false);
                        }
                        ((CuboResultAdapter) recyclerView.getAdapter()).refreshView(currentColunaCubo, dados);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }

            }
        };
        alertDialog.setPositiveButton(getString(R.string.dlg_cubo_setting_txt_btn_yes), dialogClickListener);
        alertDialog.setNegativeButton(getString(R.string.dlg_cubo_setting_txt_btn_no), dialogClickListener);

        alertDialog.show();
    }

    /**
     * Sets the expanded flag on each current row; the change is not drawn until the adapter is
     * refreshed.
     */
    protected void expandAllItems(boolean expand) {
        if (dados != null) {
            for (CuboResultAdapter.CuboItem item : dados) {
                item.setExpanded(expand);
            }
        }
    }

    /**
     * For each column marked "F", collects the distinct non-null values at that column's index
     * across all rows, sorts them case-insensitively and wraps them as one group. For example "b",
     * null, "A", "b" gives ["A", "b"]. Distinctness depends on CuboFilterValue's equals, through
     * contains.
     */
    protected void prepareFilters() {
        List<CuboFilter> filtersList = new LinkedList<CuboFilter>();
        if (colunas != null && colunas.length > 0) {
            for (int i = 0; i < colunas.length; i++) {
                ColunaCubo coluna = colunas[i];
                if ("F".equals(coluna.getTipAreaVis())) {
                    List<CuboFilterValue> valores = new LinkedList<CuboFilterValue>();
                    for (CuboResultAdapter.CuboItem dado : dados) {

                        CuboFilterValue value = new CuboFilterValue(dado.getValues()[i]);
                        if (value.getValue() != null && !valores.contains(value)) {
                            valores.add(value);
                        }
                    }
                    Collections.sort(valores, new Comparator<CuboFilterValue>() {
                        @Override
                        public int compare(CuboFilterValue filter1, CuboFilterValue filter2) {
                            return nullSafeStringComparator(filter1.getValue(), filter2.getValue());
                        }
                    });
                    CuboFilter cubo = new CuboFilter(coluna, valores.toArray(new CuboFilterValue[valores.size()]));
                    filtersList.add(cubo);
                }
            }
            filters = filtersList.toArray(new CuboFilter[filtersList.size()]);
        }
    }

    /**
     * Orders null before any string, treats two nulls as equal and otherwise compares ignoring
     * case. The XOR is true when exactly one side is null: (null, "x") gives -1, ("x", null) gives
     * 1, and ("abc", "ABD") is negative.
     */
    public static int nullSafeStringComparator(final String one, final String two) {
        int result = 1;
        if (one == null ^ two == null) {
            result = (one == null) ? -1 : 1;
        } else if (one == null && two == null) {
            result = 0;
        } else {
            result = one.compareToIgnoreCase(two);
        }
        return result;
    }

    /**
     * Sort direction passed to the cube query and stored as currentOrderType by the settings
     * dialog.
     */
    public enum OrderType {
        ASC, DESC
    }
}
