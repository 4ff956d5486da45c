package com.telrenor.gisagri.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.telrenor.gisagri.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Spinner cuja escolha é feita num dialog com campo de busca: o texto digitado filtra as opções
 * (sem diferenciar maiúsculas nem acentos) e o toque numa opção a seleciona no spinner, como a
 * escolha normal (o OnItemSelectedListener é chamado). As opções são mostradas pelo toString()
 * dos itens do adapter, como faz o ArrayAdapter.
 */
public class SearchableSpinner extends Spinner {

    // Com false (modo de exibição do formulário) o spinner ignora toques e não abre o dialog.
    private boolean touch = true;

    private AlertDialog searchDialog;

    public SearchableSpinner(Context context) {
        this(context, null);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        // Modo dialog: o modo dropdown abre a lista própria do Spinner ao arrastar o dedo, sem
        // passar por performClick.
        super(context, attrs, defStyleAttr, MODE_DIALOG);
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) {
            // Consome o toque sem fazer nada.
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Abre o dialog de busca no lugar da lista padrão do Spinner.
     */
    @Override
    public boolean performClick() {
        if (!touch || getAdapter() == null) {
            return false;
        }
        if (searchDialog == null || !searchDialog.isShowing()) {
            showSearchDialog();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
        searchDialog = null;
        super.onDetachedFromWindow();
    }

    private void showSearchDialog() {
        final Context context = getContext();
        final SpinnerAdapter spinnerAdapter = getAdapter();

        // Posição no adapter do spinner de cada linha mostrada (a lista filtrada).
        final List<Integer> positions = new ArrayList<>();
        final ArrayAdapter<String> listAdapter =
                new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        final EditText edtSearch = new EditText(context);
        edtSearch.setHint(R.string.search);
        edtSearch.setSingleLine(true);
        edtSearch.setInputType(InputType.TYPE_CLASS_TEXT);
        content.addView(edtSearch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(context);
        listView.setAdapter(listAdapter);
        content.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        filter(spinnerAdapter, "", positions, listAdapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(spinnerAdapter, s.toString(), positions, listAdapter);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (getPrompt() != null) {
            builder.setTitle(getPrompt());
        }
        builder.setView(content);
        builder.setNegativeButton(R.string.label_cancel, null);

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });

        searchDialog = dialog;
        dialog.show();
    }

    /**
     * Preenche a lista do dialog com as opções do spinner que contêm o texto buscado. Texto
     * vazio mostra todas as opções.
     */
    private static void filter(SpinnerAdapter spinnerAdapter, String text, List<Integer> positions,
                               ArrayAdapter<String> listAdapter) {
        String pattern = normalize(text.trim());

        positions.clear();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            String itemText = String.valueOf(spinnerAdapter.getItem(i));
            if (pattern.isEmpty() || normalize(itemText).contains(pattern)) {
                positions.add(i);
                texts.add(itemText);
            }
        }

        listAdapter.setNotifyOnChange(false);
        listAdapter.clear();
        listAdapter.addAll(texts);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Minúsculas e sem acentos, ex.: "Eucalipto Área 1" vira "eucalipto area 1".
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase();
    }
}
