/*
 * Shows a vertical list of tool groups, each a title over its own nested grid of tools. Each bind
 * builds a fresh grid layout manager and a WorkflowToolsAdapter for the group's tools. It also
 * replaces the holder's spacing decoration, so recycled holders do not stack decorations.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.WorkflowTools.WorkflowGroupTool;

import java.util.List;

public class WorkflowGridToolsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<WorkflowGroupTool> groupTools;

    public WorkflowGridToolsAdapter(Context context, List<WorkflowGroupTool> groupTools) {
        this.groupTools = groupTools;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkflowToolGridViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WorkflowToolGridViewHolder) {
            WorkflowToolGridViewHolder viewHolder = (WorkflowToolGridViewHolder) holder;
            final WorkflowGroupTool item = groupTools.get(position);

            viewHolder.groupTitle.setText(item.getName());

            int spanCount;
            // The column count comes from the is_tablet resource: three on tablets and two
            // otherwise. The spacing decoration uses the same count.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }

            viewHolder.tools.setLayoutManager(new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false));
            WorkflowToolsAdapter toolAdapter = new WorkflowToolsAdapter(item.getTools());
            viewHolder.tools.setAdapter(toolAdapter);
            viewHolder.tools.setHasFixedSize(true);

            int spacingInPixels = context.getResources().getDimensionPixelSize(R.dimen.workflow_card_spacing);
            // A recycled holder still carries the decoration from its last bind; removing it first
            // keeps offsets from adding up.
            if (viewHolder.spacing != null) {
                viewHolder.tools.removeItemDecoration(viewHolder.spacing);
            }
            viewHolder.spacing = new SpacesItemDecoration(spacingInPixels, spanCount);
            viewHolder.tools.addItemDecoration(viewHolder.spacing);
        }
    }

    /**
     * Returns null when no list was given; otherwise an out-of-range position throws from the
     * list.
     */
    public WorkflowGroupTool getItemAtPosition(int pos) {
        return groupTools == null ? null : groupTools.get(pos);
    }

    @Override
    public int getItemCount() {
        return groupTools == null ? 0 : groupTools.size();
    }

    private static class WorkflowToolGridViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run after the super constructor, so itemView is already the inflated
         * layout here.
         */
        TextView groupTitle = itemView.findViewById(R.id.workflow_tools_item_title);
        RecyclerView tools = itemView.findViewById(R.id.workflow_tools_item_grid_tools);
        RecyclerView.ItemDecoration spacing;

        private WorkflowToolGridViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_item_workflow_grid_tools, parent, false));
        }

    }

    /**
     * Spaces grid cells by column, using the child's layout position modulo the column count.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;
        private int columns;

        private SpacesItemDecoration(int space, int columns) {
            this.space = space;
            this.columns = columns;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            outRect.top = 0;

            // The first column gets space on the right, the last column on the left, and middle
            // columns half on each side. Example with space 16 and 3 columns: position 0 gets
            // right 16, position 1 gets left 8 and right 8, position 2 gets left 16, and position
            // 3 wraps back to the first column.
            if ((parent.getChildLayoutPosition(view) % columns) == 0) {
                outRect.right = space;
            } else if ((parent.getChildLayoutPosition(view) % columns) == (columns - 1)) {
                outRect.left = space;
            } else {
                outRect.right = space / 2;
                outRect.left = space / 2;
            }
        }
    }

}
