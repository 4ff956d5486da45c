/*
 * Shows edit groups (GrupoEdicao) in a RecyclerView. Each row has a title, an expand toggle and a
 * nested list of the group's feature names, which are read from Database each time the row is
 * bound. When the list is null or empty, getItemCount reports one row and getItemViewType marks it
 * EMPTY_VIEW. onCreateViewHolder then builds the placeholder holder, and onBindViewHolder leaves
 * it untouched. A row click hands its GrupoEdicao to the listener given to the constructor.
 * refreshList swaps in a fresh list from the database.
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.List;

public class EditaveisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private OnEditaviesItemClickListener onClick;

    private List<GrupoEdicao> gruposEditaveis;
    private Context context;

    /**
     * Only has to differ from the default view type that RecyclerView.Adapter returns (0), so the
     * placeholder is never confused with a data row.
     */
    private static final int EMPTY_VIEW = 10;

    public EditaveisAdapter(Context context, List<GrupoEdicao> editaveis, OnEditaviesItemClickListener listener) {
        this.gruposEditaveis = editaveis;
        this.context = context;
        this.onClick = listener;
    }

    /**
     * Clears the same List object that was passed to the constructor, so the caller's list is
     * emptied too.
     */
    public void clearList() {
        if (gruposEditaveis != null) {
            gruposEditaveis.clear();
        }
    }

    /**
     * The old list is cleared before it is replaced. The new list comes from the logged user's
     * downloaded groups. No notify call is made here, so the RecyclerView shows the new list only
     * once the caller notifies the adapter.
     */
    public void refreshList() {
        clearList();
        gruposEditaveis = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == EMPTY_VIEW) {
            holder = new EditaveisEmptyViewHolder(parent);
        } else {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.adapter_item_editaveis, parent, false);
            holder = new EditaveisViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof EditaveisViewHolder){
            final EditaveisViewHolder itemController = (EditaveisViewHolder) holder;
            // Reached only for data rows, so the list is non-empty here and position indexes into
            // it.
            final GrupoEdicao item = gruposEditaveis.get(position);

            List<String> features = Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeaturesNamesByGrupo(item.getCdGrpEdit());

            itemController.editavelTitleText.setText(item.getNmGrpEdit());

            // A new LayoutManager and detail adapter are built on every bind, because the nested
            // list must show this group's features and not those of the row the holder last held.
            itemController.detailList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            itemController.detailList.setAdapter(new EditavelDetailAdapter(features));
            // Holders are recycled, so the collapsed state and its icon are reset here. Otherwise
            // a row could inherit the expanded state of an earlier row.
            itemController.detailList.setVisibility(View.GONE);
            itemController.btnExpandToggle.setImageResource(R.drawable.ic_action_expand);

            itemController.btnExpandToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toggle reads the current visibility instead of keeping a flag, so the
                    // icon and the list stay in step. The context is cast to Activity, so the
                    // adapter must be built with an Activity context.
                    int visibility = itemController.detailList.getVisibility();
                    if (visibility == View.GONE) {
                        itemController.btnExpandToggle.setImageDrawable(ResourcesUtil.getDrawableFromResources((Activity)context, R.drawable.ic_action_expand_less));
                        itemController.detailList.setVisibility(View.VISIBLE);
                    } else {
                        itemController.detailList.setVisibility(View.GONE);
                        itemController.btnExpandToggle.setImageDrawable(ResourcesUtil.getDrawableFromResources((Activity)context, R.drawable.ic_action_expand));
                    }
                }
            });

            itemController.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClick is not checked for null, so a listener must be supplied to the
                    // constructor.
                    onClick.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // An empty or null list still yields one row, the placeholder. For example, 3 groups give
        // 3, and 0 groups give 1.
        return (gruposEditaveis != null && gruposEditaveis.size() > 0) ? gruposEditaveis.size() : 1;
    }


    @Override
    public int getItemViewType(int position) {
        return (gruposEditaveis == null || gruposEditaveis.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
    }

    /**
     * Returns null while only the placeholder is shown. Otherwise the position must be a valid
     * index into the list.
     */
    public GrupoEdicao getItem(int position){
        return (gruposEditaveis == null || gruposEditaveis.size() == 0) ? null : gruposEditaveis.get(position);
    }

    private static class EditavelDetailViewHolder extends RecyclerView.ViewHolder {

        public TextView editavelFeature;

        public EditavelDetailViewHolder(View itemView) {
            super(itemView);
            editavelFeature = (TextView)itemView.findViewById(R.id.editavel_detail_txt);


        }
    }

    /**
     * Being an inner class, it uses the outer adapter's context to get the inflater. It shows one
     * text row per feature name.
     */
    public class EditavelDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
        private List<String> features;
        public EditavelDetailAdapter(List<String> features) {
            this.features = features;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.adapter_item_editaveis_detail, parent, false);

            final EditavelDetailViewHolder header = new EditavelDetailViewHolder(view);
            return header;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String featureName = this.features.get(position);

            EditavelDetailViewHolder itemController = (EditavelDetailViewHolder) holder;
           itemController.editavelFeature.setText(featureName);
        }

        @Override
        public int getItemCount() {
            // A null feature list gives an empty nested list instead of a crash.
            return features != null ? features.size() : 0;
        }
    }


    /**
     * Inflates the empty-state layout. Nothing is bound to it.
     */
    class EditaveisEmptyViewHolder extends RecyclerView.ViewHolder {

        public EditaveisEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editaveis_empty, parent, false));
        }
    }

    /**
     * Holds the views of one group row, looked up by id once when the holder is created.
     */
    public static class EditaveisViewHolder extends RecyclerView.ViewHolder {

        public TextView editavelTitleText;
        public ImageButton btnExpandToggle;
        public RecyclerView detailList;
        ImageView mapUpgradeButton;

        public EditaveisViewHolder(View itemView) {
            super(itemView);
            editavelTitleText = (TextView)itemView.findViewById(R.id.title_text_view);
            btnExpandToggle = (ImageButton)itemView.findViewById(R.id.editaveis_btn_expand);
            detailList = (RecyclerView)itemView.findViewById(R.id.editaveis_detail_list);
            mapUpgradeButton = (ImageView)itemView.findViewById(R.id.upgrade_avaiable_icon);
        }
    }

    /**
     * Receives the GrupoEdicao of the row that was tapped.
     */
    public interface OnEditaviesItemClickListener {
        void onItemClick(GrupoEdicao item);
    }
}
