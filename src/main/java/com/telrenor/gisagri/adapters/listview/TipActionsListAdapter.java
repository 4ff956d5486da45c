/*
 * Shows a list of tip actions, one row per action with its name, its icon tinted in the asbestos
 * color and its own click listener on the row content. Rows map one to one to list positions, and
 * a null list gives zero rows.
 */
package com.telrenor.gisagri.adapters.listview;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import com.telrenor.gisagri.utils.TipButtonAction;

import java.util.List;

public class TipActionsListAdapter extends RecyclerView.Adapter {

    private List<TipButtonAction> actions;

    public TipActionsListAdapter(List<TipButtonAction> actions) {
        this.actions = actions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new TipActionsListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TipActionsListViewHolder viewHolder = (TipActionsListViewHolder) holder;

        TipButtonAction item = actions.get(position);

        viewHolder.text.setText(item.getName());
        Drawable icon = item.getIcon();
        // The drawable from getIcon is tinted first and then set on the image view.
        ColorUtils.colorizeDrawable(icon, ResourcesUtil.getColorFromResources(R.color.asbestos));
        viewHolder.icon.setImageDrawable(icon);
        // Setting the action's listener, or null when it has none, keeps a recycled row from
        // running the click of the action it showed before.
        if (item.getOnClickListener() != null) {
            viewHolder.content.setOnClickListener(item.getOnClickListener());
        } else {
            viewHolder.content.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return actions == null ? 0 : actions.size();
    }

    private static class TipActionsListViewHolder extends RecyclerView.ViewHolder {

        LinearLayout content;
        TextView text;
        ImageView icon;

        /**
         * Inflates the tip action row and keeps its clickable content layout, name text and icon.
         */
        private TipActionsListViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_tip_action, parent, false));
            this.content = itemView.findViewById(R.id.tip_action_content);
            this.text = itemView.findViewById(R.id.tip_action_text);
            this.icon = itemView.findViewById(R.id.tip_action_icon);
        }
    }
}
