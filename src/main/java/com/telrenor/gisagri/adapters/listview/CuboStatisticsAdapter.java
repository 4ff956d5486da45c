/*
 * Offers four fixed statistic options (MIN, MAX, SUM, AVG), each with a localized label and an
 * icon that are resolved once from resources when the adapter is built. Each row shows the
 * option's label and icon and stores the option's ID as the label's tag. Tapping a row passes the
 * CuboStatisticsOption to the listener, which can tell the options apart by getID().
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.LinkedList;
import java.util.List;

public class CuboStatisticsAdapter extends RecyclerView.Adapter {

    private List<CuboStatisticsOption> cuboOptions;
    /**
     * Called with no null check when a row is tapped, so a listener must be supplied.
     */
    private CuboStatisticsOnItemClickListener onClickAction;

    /**
     * The activity is used only here to resolve strings and drawables and is not kept.
     */
    public CuboStatisticsAdapter(Activity currentActivity, CuboStatisticsOnItemClickListener onClickAction) {
        this.onClickAction = onClickAction;
        // The order of these additions is the order in which the options appear; the IDs are what
        // callers read to know which statistic was picked.
        cuboOptions = new LinkedList<>();
        cuboOptions.add(new CuboStatisticsOption("MIN", currentActivity.getString(R.string.cubo_statistics_option_min),
                ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.ic_statistics_min)));
        cuboOptions.add(new CuboStatisticsOption("MAX", currentActivity.getString(R.string.cubo_statistics_option_max),
                ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.ic_statistics_max)));
        cuboOptions.add(new CuboStatisticsOption("SUM", currentActivity.getString(R.string.cubo_statistics_option_sum),
                ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.ic_statistics_sum)));
        cuboOptions.add(new CuboStatisticsOption("AVG", currentActivity.getString(R.string.cubo_statistics_option_avg),
                ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.ic_statistics_avg)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so every row uses the same option layout.
        return new CuboStatisticsViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // This holds for every holder this adapter creates, since it only makes
        // CuboStatisticsViewHolder.
        if (holder instanceof CuboStatisticsViewHolder) {
            final CuboStatisticsViewHolder viewHolder = (CuboStatisticsViewHolder) holder;
            final CuboStatisticsOption item = cuboOptions.get(position);

            // The click listener is reset on each bind, so a recycled row reports the option it
            // now shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAction.onItemClick(item);
                }
            });

            viewHolder.txtOptionText.setText(item.getOptionText());
            // The option's ID is also kept on the view, so code that only has the view can tell
            // which statistic it is.
            viewHolder.txtOptionText.setTag(item.getID());
            viewHolder.imgOptionIcon.setImageDrawable(item.getOptionIcon());
        }
    }

    @Override
    public int getItemCount() {
        // The list is filled in the constructor, so the count is 4 unless the list is changed
        // afterwards.
        return cuboOptions == null ? 0 : cuboOptions.size();
    }

    public CuboStatisticsOption getItemAtPosition(int pos) {
        // Positions outside 0 to 3 throw from List.get.
        return cuboOptions == null ? null : cuboOptions.get(pos);
    }

    public interface CuboStatisticsOnItemClickListener {
        public void onItemClick(CuboStatisticsOption item);
    }

    /**
     * An inner, non-static class, so creating an option requires an instance of the adapter.
     */
    public class CuboStatisticsOption {
        private String ID;
        private String optionText;
        private Drawable optionIcon;

        public CuboStatisticsOption(String ID, String optionText, Drawable optionIcon) {
            this.ID = ID;
            this.optionText = optionText;
            this.optionIcon = optionIcon;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getOptionText() {
            return optionText;
        }

        public void setOptionText(String optionText) {
            this.optionText = optionText;
        }

        public Drawable getOptionIcon() {
            return optionIcon;
        }

        public void setOptionIcon(Drawable optionIcon) {
            this.optionIcon = optionIcon;
        }
    }

    static class CuboStatisticsViewHolder extends RecyclerView.ViewHolder {
        TextView txtOptionText;
        ImageView imgOptionIcon;

        public CuboStatisticsViewHolder(ViewGroup parent) {
            // Inflated without attaching to the parent, leaving RecyclerView to add the row
            // itself.
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_grid_statistics_option, parent, false));
            txtOptionText = (TextView) itemView.findViewById(R.id.option_text);
            imgOptionIcon = (ImageView) itemView.findViewById(R.id.option_icon);
        }
    }

}
