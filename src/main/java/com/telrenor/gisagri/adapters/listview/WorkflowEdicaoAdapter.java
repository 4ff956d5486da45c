/*
 * Shows workflow edit records as cards in a RecyclerView, each with name, item count, date and
 * time, type and a colored status label. When the list is null or empty, the adapter reports a
 * single row of an empty view type, whose layout depends on CheckTools.hasWorkflowTool(). The
 * record's status decides the card's control: a checkbox that switches the record between open and
 * closed and saves the change through Database, or an expand button that reveals a nested list.
 * That nested list's items are loaded by a WorkflowEdicaoListItemAdapter only when the card is
 * first expanded. remove() keeps the empty row in step with the list.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowViewObject;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.text.DateFormat;
import java.util.List;

public class WorkflowEdicaoAdapter extends RecyclerView.Adapter{
    /**
     * Held by reference from the caller, so remove() changes the caller's list as well.
     */
    private final List<WorkflowViewObject> workflowEdicaoList;
    private final Context context;

    /**
     * View type for the lone placeholder row; it must differ from the value the base
     * getItemViewType returns, which is 0.
     */
    private static final int EMPTY_VIEW = 10;

    public WorkflowEdicaoAdapter(Context context, List<WorkflowViewObject> workflowEdicaoList) {
        this.context = context;
        this.workflowEdicaoList = workflowEdicaoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only getItemViewType produces EMPTY_VIEW, and only when there are no records, so this
        // branch builds the placeholder row.
        if (viewType == EMPTY_VIEW) {
            if (CheckTools.hasWorkflowTool()){
                return new WorkflowEdicaoEmptyViewHolder(parent);
            } else{
                return new OcorrenciaEdicaoEmptyViewHolder(parent);
            }
        } else {
            return new WorkflowEdicaoViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Placeholder holders have no fields to fill.
        if (!(holder instanceof WorkflowEdicaoViewHolder)) return;

        final WorkflowEdicaoViewHolder viewHolder = (WorkflowEdicaoViewHolder) holder;
        final WorkflowViewObject item = workflowEdicaoList.get(position);

        viewHolder.workflowEdicaoName.setText(item.getNome());
        // A recycled card starts collapsed, as the layout does.
        viewHolder.workflowEdicaoItemsList.setVisibility(View.GONE);
        viewHolder.workflowEdicaoItemsSeparator.setVisibility(View.GONE);
        viewHolder.workflowEdicaoItems.setImageResource(R.drawable.ic_action_expand);

        // Only a count of exactly 1 takes the singular string; 0 or 3, for example, both use
        // label_qtd_items.
        if (item.getQuantidadeItem() == 1){
            viewHolder.workflowEdicaoQtd.setText(String.format(context.getString(R.string.label_qtd_item), item.getQuantidadeItem()));
        } else{
            viewHolder.workflowEdicaoQtd.setText(String.format(context.getString(R.string.label_qtd_items), item.getQuantidadeItem()));
        }

        // Both formats follow the device's locale and 12/24-hour setting; the date and the time
        // are joined with one space.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        String changeDate = dateFormat.format(item.getData()) + " " + timeFormat.format(item.getData());
        viewHolder.workflowEdicaoDate.setText(changeDate);

        final String status;
        final String tipo = item.getTipo();

        String viewStatus;
        boolean checked;
        boolean isEnable;

        // Runs before the switch; the default branch sets the unknown color a second time.
        setLabelColor(item.getStatus(), viewHolder.workflowEdicaoStatusColor);

        // A switch on a String throws NullPointerException when the value is null, so every item
        // needs a non-null status.
        switch (item.getStatus()){
            // Open: the checkbox is shown unchecked and enabled, so a click closes the record.
            case "OPENED":
                viewStatus = context.getString(R.string.evt_edi_aberto);
                status = viewStatus;
                checked = false;
                isEnable = true;
                viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                break;
            // Closed: the checkbox is shown checked and enabled, so a click reopens the record.
            case "CLOSED":
                viewStatus = context.getString(R.string.evt_edi_fechado);
                status = viewStatus;
                checked = true;
                isEnable = true;
                viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                break;
            // Synchronized records can no longer be toggled, so the checkbox is hidden and the
            // expand button is shown instead.
            case "SYNCRONIZED":
                viewStatus = context.getString(R.string.evt_edi_sincronizado);
                status = viewStatus;
                checked = false;
                isEnable = false;
                viewHolder.workflowEdicaoSwitch.setVisibility(View.GONE);
                viewHolder.workflowEdicaoItems.setVisibility(View.VISIBLE);

                viewHolder.workflowEdicaoItemsList.setLayoutManager(new LinearLayoutManager(context));
                // A fresh nested adapter is made on every bind, so a rebound card forgets items
                // loaded earlier and queries them again on its next expand.
                viewHolder.workflowEdicaoItemsList.setAdapter(new WorkflowEdicaoListItemAdapter(context, item.getCodigo()));
                viewHolder.workflowEdicaoItemsList.setHasFixedSize(true);

                // The current visibility of the nested list decides which way the click goes:
                // hidden expands, shown collapses.
                viewHolder.workflowEdicaoItems.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Drawable expand;
                        Drawable collapse;

                        // Below API 21 vector drawables are inflated through VectorDrawableCompat.
                        if (Build.VERSION.SDK_INT < 21) {
                            expand = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_action_expand, null);
                            collapse = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_action_expand_less, null);
                        } else {
                            expand = ContextCompat.getDrawable(context, R.drawable.ic_action_expand);
                            collapse = ContextCompat.getDrawable(context, R.drawable.ic_action_expand_less);
                        }

                        if (viewHolder.workflowEdicaoItemsList.getVisibility() == View.GONE) {
                            // The cast holds because the adapter set above is a
                            // WorkflowEdicaoListItemAdapter; start() loads the items on the first
                            // expand only.
                            WorkflowEdicaoListItemAdapter adapter = (WorkflowEdicaoListItemAdapter) viewHolder.workflowEdicaoItemsList.getAdapter();
                            adapter.start();
                            viewHolder.workflowEdicaoItemsList.setVisibility(View.VISIBLE);
                            viewHolder.workflowEdicaoItems.setImageDrawable(collapse);
                            viewHolder.workflowEdicaoItemsSeparator.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.workflowEdicaoItemsList.setVisibility(View.GONE);
                            viewHolder.workflowEdicaoItemsSeparator.setVisibility(View.GONE);
                            viewHolder.workflowEdicaoItems.setImageDrawable(expand);
                        }
                    }
                });
                break;
            // Suspended: the checkbox stays visible but disabled and drawn at 30% opacity.
            case "SUSPENDED":
                viewStatus = context.getString(R.string.evt_edi_suspenso);
                status = viewStatus;
                checked = false;
                isEnable = false;
                viewHolder.workflowEdicaoSwitch.setAlpha((float) 0.3);
                viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                break;
            // Any other status shows an empty label with both controls hidden.
            default:
                status = "";
                checked = false;
                isEnable = false;
                viewHolder.workflowEdicaoSwitch.setVisibility(View.GONE);
                viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                viewHolder.workflowEdicaoStatusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_unknow));
                break;
        }

        // Each branch assigns status, checked and isEnable, so these three calls apply the chosen
        // case.
        viewHolder.workflowEdicaoStatus.setText(status);
        viewHolder.workflowEdicaoSwitch.setChecked(checked);
        viewHolder.workflowEdicaoSwitch.setEnabled(isEnable);

        viewHolder.workflowEdicaoTipo.setText(tipo);

        // A CheckBox flips its checked state before calling onClick, so isChecked() here already
        // gives the new state: checked means the user just closed the record.
        viewHolder.workflowEdicaoSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.workflowEdicaoSwitch.isEnabled()){
                    if (viewHolder.workflowEdicaoSwitch.isChecked()){
                        item.setStatus("CLOSED");
                        viewHolder.workflowEdicaoStatus.setText(context.getString(R.string.evt_edi_fechado));
                        setLabelColor("CLOSED", viewHolder.workflowEdicaoStatusColor);
                    }else{
                        item.setStatus("OPENED");
                        viewHolder.workflowEdicaoStatus.setText(context.getString(R.string.evt_edi_aberto));
                        setLabelColor("OPENED", viewHolder.workflowEdicaoStatusColor);
                    }

                    // The status is changed in the in-memory item first, then saved by its codigo,
                    // so the row and the table agree.
                    Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoStatus(item.getCodigo(), item.getStatus());
                }
            }
        });
    }

    /**
     * Maps each known status string to its color resource, with any unknown string falling back to
     * workflow_status_unknow.
     */
    private void setLabelColor(String status, View statusLabel){
        switch (status){
            case "OPENED":
                statusLabel.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_opened));
                break;
            case "CLOSED":
                statusLabel.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_closed));
                break;
            case "SYNCRONIZED":
                statusLabel.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_syncronized));
                break;
            case "SUSPENDED":
                statusLabel.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_suspended));
                break;
            default:
                statusLabel.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_unknow));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Never returns 0, so the placeholder row appears for a null or empty list: an empty list
        // gives 1, three records give 3.
        return (workflowEdicaoList != null && workflowEdicaoList.size() > 0) ?  workflowEdicaoList.size() : 1;
    }

    public int getItemViewType(int position) {
        // Pairs with getItemCount so that the single row of an empty list gets the placeholder
        // type.
        return (workflowEdicaoList != null && workflowEdicaoList.size() != 0) ? super.getItemViewType(position) : EMPTY_VIEW;
    }

    public WorkflowViewObject getItemByPosition(int position){
        // Returns null only for a null list; otherwise the position must lie within the list.
        return (workflowEdicaoList == null) ? null : workflowEdicaoList.get(position);
    }

    public void remove(int position){
        WorkflowViewObject workflowEdicao = workflowEdicaoList.get(position);
        if (workflowEdicaoList.contains(workflowEdicao)){
            workflowEdicaoList.remove(position);
            // Tells the RecyclerView about the removal so it can animate only that row, and about
            // the empty-state row that takes the place of the last one.
            notifyItemRemoved(position);
            // After the last record is removed, the count stays at 1, so the placeholder row is
            // announced as inserted at position 0.
            if (workflowEdicaoList.isEmpty()) notifyItemInserted(0);
        }
    }

    /**
     * Looks up every view of a card once, when the holder is created, so binding needs no further
     * searches.
     */
    public class WorkflowEdicaoViewHolder extends RecyclerView.ViewHolder {
        TextView workflowEdicaoName;
        TextView workflowEdicaoQtd;
        TextView workflowEdicaoDate;
        TextView workflowEdicaoStatus;
        TextView workflowEdicaoTipo;

        CheckBox workflowEdicaoSwitch;

        ImageButton workflowEdicaoItems;
        RecyclerView workflowEdicaoItemsList;

        View workflowEdicaoStatusColor;
        View workflowEdicaoItemsSeparator;

        public WorkflowEdicaoViewHolder(ViewGroup parent) {
            // The parent is passed only for layout parameters; attachToRoot is false because the
            // RecyclerView attaches the view itself.
            super(LayoutInflater.from(context).inflate(R.layout.card_view_workflow_edicao, parent, false));

            workflowEdicaoName = itemView.findViewById(R.id.text_card_view_workflow_edicao_description);
            workflowEdicaoQtd = itemView.findViewById(R.id.text_card_view_workflow_edicao_quantidade);
            workflowEdicaoDate = itemView.findViewById(R.id.text_card_view_workflow_edicao_data);
            workflowEdicaoStatus = itemView.findViewById(R.id.text_card_view_workflow_edicao_status);
            workflowEdicaoTipo = itemView.findViewById(R.id.text_card_view_workflow_edicao_tipo);

            workflowEdicaoSwitch = itemView.findViewById(R.id.workflow_edicao_switch);

            workflowEdicaoItems = itemView.findViewById(R.id.item_workflow_expand);
            workflowEdicaoStatusColor = itemView.findViewById(R.id.fl_workflow_status);

            workflowEdicaoItemsList = itemView.findViewById(R.id.item_workflow_expanded_list);
            workflowEdicaoItemsSeparator = itemView.findViewById(R.id.item_workflow_expanded_list_separator);
        }
    }

    /**
     * Placeholder row used when CheckTools.hasWorkflowTool() is true.
     */
    public class WorkflowEdicaoEmptyViewHolder extends RecyclerView.ViewHolder {

        public WorkflowEdicaoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_workflow_empty, parent, false));
        }
    }

    /**
     * Placeholder row used when CheckTools.hasWorkflowTool() is false.
     */
    public class OcorrenciaEdicaoEmptyViewHolder extends RecyclerView.ViewHolder {

        public OcorrenciaEdicaoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(WorkflowEdicao workflowEdicao);
    }
}
