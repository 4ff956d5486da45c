/*
 * Fills a grid of tool cards, each with a title, an icon and a click action that is attached only
 * while the tool is enabled; a null list shows no cards.
 */
package com.telrenor.gisagri.adapters.listview;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.WorkflowTools.WorkflowTool;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.List;

public class WorkflowToolsAdapter extends RecyclerView.Adapter {

    private float DISABLE_APLHA = 0.2f;
    private List<WorkflowTool> tools;

    public WorkflowToolsAdapter(List<WorkflowTool> tools) {
        this.tools = tools;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkflowToolsViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WorkflowToolsViewHolder) {
            WorkflowToolsViewHolder viewHolder = (WorkflowToolsViewHolder) holder;
            final WorkflowTool item = tools.get(position);
            // Title and icon are set on every bind, so a recycled card shows only the current
            // tool.
            viewHolder.toolTitle.setText(item.getName());
            viewHolder.toolIcon.setImageDrawable(item.getIcon());

            // Enabled tools get a white card and the tool's own click listener. Disabled ones get
            // a dark gray card, and any previous listener is cleared.
            if (item.isEnable()) {
                viewHolder.cardView.setCardBackgroundColor(ResourcesUtil.getColorFromResources(R.color.white));
                viewHolder.cardView.setOnClickListener(item.getOnClickListener());
            } else {
                viewHolder.cardView.setCardBackgroundColor(ResourcesUtil.getColorFromResources(R.color.material_gray_800));
                viewHolder.cardView.setOnClickListener(null);
            }

        }
    }

    @Override
    public int getItemCount() {
        return tools == null ? 0 : tools.size();
    }

    private static class WorkflowToolsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run once super has stored the inflated layout in itemView.
         */
        TextView toolTitle = itemView.findViewById(R.id.workflow_tool_item_title);
        ImageView toolIcon = itemView.findViewById(R.id.workflow_tool_item_icon);
        CardView cardView = itemView.findViewById(R.id.workflow_tool_card_view);

        private WorkflowToolsViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_workflow_tools, parent, false));
        }
    }
}
