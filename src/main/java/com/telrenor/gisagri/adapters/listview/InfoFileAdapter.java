/*
 * Binds an ArrayList of FileExploreInfo to read-only rows built in code. getView reuses a recycled
 * row or builds one via createRow, keeps its title and description TextViews in a ViewHolder
 * stored as the row's tag, then fills both from the item at that position. isEnabled and
 * areAllItemsEnabled together make taps and selection do nothing.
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

import com.telrenor.gisagri.models.FileExploreInfo;

import java.util.ArrayList;

/**
 * Informações de um arquivo do gerenciador de arquivos (nome, tipo, tamanho...): cada linha
 * mostra o título da informação em negrito e o valor abaixo. A linha é montada em código.
 */
public class InfoFileAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<FileExploreInfo> infos;

    public InfoFileAdapter(Context context, ArrayList<FileExploreInfo> infos) {
        this.context = context;
        this.infos = infos;
    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem reads the list directly and relies on positions
        // below getCount.
        return infos == null ? 0 : infos.size();
    }

    @Override
    public FileExploreInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when items move.
        return position;
    }

    /**
     * As linhas só informam; não respondem a toques.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Kept in step with isEnabled. False makes the ListView ask isEnabled per position, and
        // that call always answers false.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRow(holder);
            // Storing the holder as the tag lets a recycled row be refilled without rebuilding its
            // views.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileExploreInfo info = getItem(position);
        holder.title.setText(info.getTitle());
        holder.description.setText(info.getDescription());

        return convertView;
    }

    private View createRow(ViewHolder holder) {
        // 8 dp in pixels, truncated by the cast, e.g. 16 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        holder.title = new TextView(context);
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
        row.addView(holder.title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The value line keeps the default style, so only the title stands out.
        holder.description = new TextView(context);
        row.addView(holder.description, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return row;
    }

    private static class ViewHolder {
        TextView title;
        TextView description;
    }
}
