/*
 * Lists the items of one workflow edit, identified by codigo, inside an expanded card. The list
 * stays null and the count stays zero until start() loads it through WorkflowItemEdicaoDAO and
 * notifies the RecyclerView. Once a list has been loaded, later start() calls do nothing.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Workflow.WorkflowItemEdicaoDAO;
import com.telrenor.gisagri.models.Workflow.WorkflowItemViewObject;

import java.util.List;

public class WorkflowEdicaoListItemAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Key of the workflow edit whose items are loaded.
     */
    private long codigo;
    /**
     * Null until start() loads it; while null, nothing is shown.
     */
    private List<WorkflowItemViewObject> lista;

    public WorkflowEdicaoListItemAdapter(Context context, long codigo) {
        this.context = context;
        this.codigo = codigo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkflowEdicaoListItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkflowEdicaoListItemHolder viewHolder = (WorkflowEdicaoListItemHolder) holder;
        WorkflowItemViewObject workflowItem = lista.get(position);

        viewHolder.workflowItemEdicaoID.setText(workflowItem.getNome());
        // Labels are numbered from 1, so position 0 shows "Item 1".
        viewHolder.workflowItemEdicaoDescription.setText("Item " + (position + 1));
        viewHolder.workflowItemEdicaoStatus.setText(workflowItem.getStatus());
    }

    @Override
    public int getItemCount() {
        return (lista != null) ? lista.size() : 0;
    }

    // Loads the items only once, on the first call.
    public void start(){
        if (lista == null) {
            WorkflowItemEdicaoDAO dao = new WorkflowItemEdicaoDAO();
            lista = dao.getWorkflowItemList(codigo);
            // Makes the RecyclerView rebind with the loaded rows; if the DAO returns null, the
            // list stays empty and the next start() queries again.
            notifyDataSetChanged();
        }
    }

    public class WorkflowEdicaoListItemHolder extends RecyclerView.ViewHolder{
        TextView workflowItemEdicaoID;
        TextView workflowItemEdicaoDescription;
        TextView workflowItemEdicaoStatus;

        public WorkflowEdicaoListItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.adapter_item_list_workflow_items, parent, false));

            workflowItemEdicaoID = itemView.findViewById(R.id.title_wkf_item);
            workflowItemEdicaoDescription = itemView.findViewById(R.id.description_wkf_item);
            workflowItemEdicaoStatus = itemView.findViewById(R.id.status_wkf_item);
        }
    }
}
