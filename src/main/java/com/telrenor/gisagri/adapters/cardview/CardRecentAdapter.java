/*
 * Lists recently edited workflow items as cards. Each card shows the edit's description, the
 * process definition's name when there is one, the last update date and time, and an optional
 * thumbnail. onBindViewHolder fills the recycled views from one RecentMenuOption, and a tap hands
 * that option's WorkflowEdicao to the listener given at construction. Dates are formatted through
 * the application context, so they follow the device's locale and 12 or 24 hour setting.
 */
package com.telrenor.gisagri.adapters.cardview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.RecentMenuOption;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.text.DateFormat;
import java.util.List;

public class CardRecentAdapter extends RecyclerView.Adapter<CardRecentAdapter.RecentViewHolder> {

    private List<RecentMenuOption> optionList;
    private CardRecentOnItemClickListener onClick;

    public CardRecentAdapter(List<RecentMenuOption> optionsList,
                             CardRecentOnItemClickListener onClick) {
        this.optionList = optionsList;
        this.onClick = onClick;
    }

    public class RecentViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout content;
        public TextView option;
        public TextView optionDetail;
        public TextView date;
        public ImageView thumbnail;
        public View listSeparator;

        /**
         * Views are looked up once per holder, so binding does not search the layout again.
         */
        public RecentViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.recent_content);
            option = itemView.findViewById(R.id.text_card_view_recent_option);
            optionDetail = itemView.findViewById(R.id.text_card_view_recent_option_detail);
            date = itemView.findViewById(R.id.text_card_view_recent_date);
            thumbnail = itemView.findViewById(R.id.thumbnail_card_view_recent);
            listSeparator = itemView.findViewById(R.id.recent_separator);
        }
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_recent, parent, false);
        return new RecentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        final RecentMenuOption option = optionList.get(position);
        // The title comes from the WorkflowEdicao description, not from the process definition.
        holder.option.setText(option.getOption().getDcrWorkflowEdicao());

        // The detail line shows only when a process definition exists. The separator is hidden in
        // both branches, so it never appears on these cards.
        if (option.getProcessDefinition() != null) {
            holder.optionDetail.setText(option.getProcessDefinition().getName());
            holder.optionDetail.setVisibility(View.VISIBLE);
            holder.listSeparator.setVisibility(View.GONE);
        } else {
            holder.optionDetail.setVisibility(View.GONE);
            holder.listSeparator.setVisibility(View.GONE);
        }

        // Date and time are formatted apart and joined with one space, for example a date and
        // "14:05" joined into one line. With no update date the text is cleared, so a recycled
        // card does not keep another row's date.
        if (option.getOption().getDataAtz() != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(GISagriApplication.getAppContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(GISagriApplication.getAppContext());
            String sDate = dateFormat.format(option.getOption().getDataAtz()) + " " +
                    timeFormat.format(option.getOption().getDataAtz());
            holder.date.setText(sDate);
        } else {
            holder.date.setText("");
        }

        // Both branches set visibility, because a reused card may still be hiding or showing an
        // image from its previous row.
        if (option.getThumbnail() == null) {
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setImageBitmap(option.getThumbnail());
            holder.thumbnail.setVisibility(View.VISIBLE);
        }

        // The tap reports only the WorkflowEdicao, so listeners don't receive the thumbnail or the
        // process definition. With a null listener no handler is attached.
        if (onClick != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClick.onItemClick(option.getOption());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    public interface CardRecentOnItemClickListener {
        void onItemClick(WorkflowEdicao workflowEdicao);
    }
}
