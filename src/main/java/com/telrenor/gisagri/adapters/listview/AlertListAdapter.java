/*
 * Binds ErroHandler entries to list rows that are built in code. getView either reuses a recycled
 * row or builds one through createRow, keeps the row's two TextViews in a ViewHolder stored as its
 * tag, fills them from the entry at that position and then wires the row's click. Only rows bound
 * after setOnItemClick is called pick up the listener, so it should be set before the list draws.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.CallSelectedItem;
import com.telrenor.gisagri.models.ErroHandler;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.List;

/**
 * Lista de erros da sincronização (ErroHandler): cada linha mostra a descrição do erro e o seu
 * código (ex.: GM901). O toque numa linha é repassado ao CallSelectedItem, que mostra os
 * detalhes; não há layout de linha, a linha é montada em código.
 */
public class AlertListAdapter extends BaseAdapter {

    private Context context;
    private List<ErroHandler> erros;
    private CallSelectedItem callSelectedItem;

    public AlertListAdapter(Context context, List<ErroHandler> erros) {
        this.context = context;
        this.erros = erros;
    }

    public void setOnItemClick(CallSelectedItem callSelectedItem) {
        this.callSelectedItem = callSelectedItem;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem still reads the list directly, so it must only be
        // asked for positions below getCount.
        return erros == null ? 0 : erros.size();
    }

    @Override
    public ErroHandler getItem(int position) {
        return erros.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the error, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRow(holder);
            // The holder rides on the row's tag, so a recycled row skips the createRow work and
            // the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the anonymous listener below captures this row's entry, not whatever the row
        // shows later.
        final ErroHandler erro = getItem(position);

        holder.description.setText(erro.getDescription());
        holder.code.setText(erro.getId());

        // Sem listener a linha não é clicável.
        if (callSelectedItem != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callSelectedItem.callItemPressed(erro);
                }
            });
        } else {
            // A recycled row may still hold a listener from an earlier bind. Passing null to
            // setOnClickListener does not clear the clickable flag, so both are reset.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

        return convertView;
    }

    /**
     * Linha vertical: descrição em negrito e, abaixo, o código do erro na cor de erro.
     */
    private View createRow(ViewHolder holder) {
        // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
        int padding = dp(8);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        holder.description = new TextView(context);
        // Keeps the current typeface family and only adds the bold style.
        holder.description.setTypeface(holder.description.getTypeface(), Typeface.BOLD);
        row.addView(holder.description, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.code = new TextView(context);
        holder.code.setTextColor(ResourcesUtil.getColorFromResources(context, R.color.red_error));
        row.addView(holder.code, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return row;
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast truncates it, e.g. 8 dp at density 1.5 gives
        // 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Static so it holds no reference to the adapter; one instance lives in each row's tag.
     */
    private static class ViewHolder {
        TextView description;
        TextView code;
    }
}
