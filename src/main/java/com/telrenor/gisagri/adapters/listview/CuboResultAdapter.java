/*
 * Shows table rows (CuboItem, an array of strings lined up with the colunas array) as a list in
 * which each row shows the value of the main column plus a nested detail list of column/value
 * pairs. The detail list can be expanded or collapsed, and that state is kept on the item so it
 * survives holder recycling. When there is exactly one row, its detail list is vertical and forced
 * open; otherwise it scrolls horizontally. Tapping a detail cell stores its column index in
 * actualTablePosition and rebinds all rows, so every expanded row scrolls its detail list to that
 * same column. A reorder handle starts a drag through the given ItemTouchHelper. context is
 * captured when a data row is created and is then used by the layout managers and by the inner
 * detail adapter. A null or empty data list shows a single placeholder row.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.ColunaCubo;

import java.io.Serializable;
import java.util.List;

public class CuboResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int EMPTY_VIEW = 10;

    public interface OnItemClickListener {
        public void onItemClick(CuboItem item);
    }

    private final OnItemClickListener mOnClickListener;
    private final ItemTouchHelper mItemTouchHelper;
    Context context;
    List<CuboItem> dados;
    /**
     * colunaPrincipal starts as the first column and can be replaced through refreshView; colunas
     * fixes the order in which each item's values are read.
     */
    ColunaCubo colunaPrincipal, colunas[];
    /**
     * Null until a detail cell is tapped; after that it is shared by all rows and reapplied on
     * each bind.
     */
    Integer actualTablePosition;

    public CuboResultAdapter(ColunaCubo[] colunas, List<CuboItem> dados, OnItemClickListener mOnClickListener, ItemTouchHelper mItemTouchHelper) {
        this.colunas = colunas;
        this.dados = dados;
        // With null or empty columns, the main column stays null and rows show values[0].
        if (colunas != null && colunas.length > 0) {
            colunaPrincipal = colunas[0];
        }
        this.mItemTouchHelper = mItemTouchHelper;
        this.mOnClickListener = mOnClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        if (type == EMPTY_VIEW) {
            holder = new CuboResultEmptyViewHolder(parent);
        } else {
            // Saved for the detail adapters and layout managers created later in onBindViewHolder,
            // which always runs after a holder is created.
            context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.ly_row_list_cubo_result, parent, false);
            holder = new CuboResultViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CuboResultViewHolder) {
            final CuboItem item = dados.get(position);
            final CuboResultViewHolder itemController = (CuboResultViewHolder) holder;
            itemController.item = item;
            // The value at the main column's index, e.g. main column colunas[2] shows values[2] of
            // each item.
            itemController.cuboItemText.setText(item.getValues()[getColumnPosition()]);

            // One data row means a single result, which is shown as a fully opened vertical detail
            // list.
            boolean verticalDetailView = getItemCount() == 1;
            if (verticalDetailView) {
                itemController.detailList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // The flag is written to the item, so it stays expanded even if more rows arrive
                // later.
                item.setExpanded(true);
            } else {
                itemController.detailList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            }
            // Only expanded rows scroll, so collapsed rows keep their own position.
            if (actualTablePosition != null && item.isExpanded()) {
                itemController.detailList.getLayoutManager().scrollToPosition(actualTablePosition);
            }

            if (mOnClickListener != null) {
                itemController.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnClickListener.onItemClick(item);
                    }
                });
            }
            // Inside the anonymous listener, this would be the listener, so the adapter is
            // captured here for notifyDataSetChanged.
            final CuboResultAdapter adapter = this;

            OnItemDetailClickListener onClickAction = new OnItemDetailClickListener() {
                @Override
                public void onItemClick(int tablePosition) {
                    // Stores the tapped column index for all rows; the full rebind that follows
                    // applies it to every expanded row.
                    actualTablePosition = tablePosition;
                    adapter.notifyDataSetChanged();
                }
            };
            itemController.reorderIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts as soon as the handle is pressed, without waiting for a long
                    // press.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mItemTouchHelper.startDrag(holder);
                    }
                    // Returning false leaves the touch event unconsumed, so the view's normal
                    // handling still runs.
                    return false;
                }
            });

            DETAIL_LIST_ORIENTATION detailOrientation = verticalDetailView ? DETAIL_LIST_ORIENTATION.VERTICAL : DETAIL_LIST_ORIENTATION.HORIZONTAL;
            // A new detail adapter is made on each bind so it always holds this item's values and
            // the current orientation.
            itemController.detailList.setAdapter(new CuboResultDetailAdapter(colunas, item.getValues(), onClickAction, detailOrientation));
            // Holders are recycled, so the open state is restored from the item rather than kept
            // from the row that last used this holder.
            expandItem(itemController, item.isExpanded());
            itemController.btnExpandToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the holder's own flag, then copies it to the item so the state
                    // is restored on the next bind.
                    expandItem(itemController, !itemController.open);
                    item.setExpanded(itemController.open);
                }
            });


        }
    }


    /**
     * Keeps the icon, the detail list visibility and the holder's open flag in step; open is only
     * ever set here.
     */
    private void expandItem(CuboResultViewHolder itemController, boolean expand) {
        if (expand) {
            itemController.btnExpandToggle.setImageResource(R.drawable.ic_action_expand_less);
            itemController.detailList.setVisibility(View.VISIBLE);

        } else {
            itemController.btnExpandToggle.setImageResource(R.drawable.ic_action_expand);
            itemController.detailList.setVisibility(View.GONE);
        }

        itemController.open = expand;
    }

    /**
     * Matching uses ==, so colunaPrincipal must be the same instance as an entry of colunas; an
     * equal but separate object, or no match, falls back to column 0.
     */
    private int getColumnPosition() {

        if (colunaPrincipal != null) {
            for (int i = 0; i < colunas.length; i++) {
                if (colunas[i] == colunaPrincipal) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * A null column keeps the current main column while the rows are still replaced and redrawn.
     */
    public void refreshView(ColunaCubo colunaCubo, List<CuboItem> dados) {
        if (colunaCubo != null) {
            colunaPrincipal = colunaCubo;
        }

        this.dados = dados;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Never zero: an empty or null list counts as one placeholder row.
        return this.dados != null && dados.size() > 0 ? this.dados.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return dados == null || dados.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }

    public List<CuboItem> getDataCollection() {
        return dados;
    }

    /**
     * Replaces the list without notifying the adapter; the caller must send the matching change
     * notification.
     */
    public void setDataCollection(List<CuboItem> newDataCollection) {
        this.dados = newDataCollection;
    }

    /**
     * Serializable, so the values and the expanded flag can be stored and restored together.
     */
    public static class CuboItem implements Serializable {
        private String[] values;
        /**
         * Kept on the model and not the holder, so an item stays open or closed when its row is
         * recycled.
         */
        private boolean expanded;

        public CuboItem(String[] values) {
            this.values = values;
        }

        public String[] getValues() {
            return values;
        }

        public void setValues(String[] values) {
            this.values = values;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    private static class CuboResultViewHolder extends RecyclerView.ViewHolder {

        public CuboItem item;
        public TextView cuboItemText;
        public ImageButton btnExpandToggle;
        public ImageView reorderIcon;
        public RecyclerView detailList;
        /**
         * Mirrors what is shown right now; expandItem sets it and the toggle button reads it.
         */
        public boolean open;

        public CuboResultViewHolder(View itemView) {
            super(itemView);
            cuboItemText = (TextView) itemView.findViewById(R.id.cubo_item_text);
            btnExpandToggle = (ImageButton) itemView.findViewById(R.id.cubo_item_btn_expand);
            reorderIcon = (ImageView) itemView.findViewById(R.id.cubo_item_btn_reorder);
            detailList = (RecyclerView) itemView.findViewById(R.id.cubo_item_list_detail);
        }

    }

    public interface OnItemDetailClickListener {
        public void onItemClick(int tablePosition);
    }

    private static class CuboResultDetailViewHolder extends RecyclerView.ViewHolder {
        public TextView cuboItemDetailField, cuboItemDetailValue;

        public CuboResultDetailViewHolder(View itemView) {
            super(itemView);
            cuboItemDetailField = (TextView) itemView.findViewById(R.id.cubo_result_detail_field);
            cuboItemDetailValue = (TextView) itemView.findViewById(R.id.cubo_result_detail_value);
        }
    }

    public enum DETAIL_LIST_ORIENTATION {
        HORIZONTAL, VERTICAL
    }

    /**
     * An inner, non-static class because it inflates its cells with the outer adapter's saved
     * context.
     */
    public class CuboResultDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ColunaCubo[] colunaCubos;
        private final OnItemDetailClickListener listener;
        private DETAIL_LIST_ORIENTATION orientation;
        private String[] values;


        public CuboResultDetailAdapter(ColunaCubo[] colunaCubos, String[] values, OnItemDetailClickListener listener, DETAIL_LIST_ORIENTATION orientation) {
            this.colunaCubos = colunaCubos;
            this.values = values;
            this.listener = listener;
            this.orientation = orientation;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Vertical lists use their own cell layout; every other orientation, including null,
            // uses the horizontal one.
            View view = (DETAIL_LIST_ORIENTATION.VERTICAL.equals(orientation)) ?
                    inflater.inflate(R.layout.adapter_item_cubo_result_detail_vertical, parent, false) :
                    inflater.inflate(R.layout.adapter_item_cubo_result_detail, parent, false);
            CuboResultDetailViewHolder header = new CuboResultDetailViewHolder(view);
            return header;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Column and value share the same index, and the count comes from colunaCubos, so
            // values must have at least as many entries as there are columns.
            final ColunaCubo coluna = colunaCubos[position];
            final String value = values[position];
            final CuboResultDetailViewHolder itemController = (CuboResultDetailViewHolder) holder;

            itemController.cuboItemDetailField.setText(coluna.getDcrCol());
            itemController.cuboItemDetailValue.setText(value);
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the column index captured at bind time; the outer adapter then
                        // scrolls every expanded row to it.
                        listener.onItemClick(position);
                    }
                });
            }


        }

        @Override
        public int getItemCount() {
            // A null column array gives an empty detail list.
            return this.colunaCubos != null ? this.colunaCubos.length : 0;
        }
    }

    class CuboResultEmptyViewHolder extends RecyclerView.ViewHolder {
        public CuboResultEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_cubo_empty, parent, false));
        }
    }


}
