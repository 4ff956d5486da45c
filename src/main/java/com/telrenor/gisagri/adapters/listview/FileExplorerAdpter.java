/*
 * Lists FileExploreItem entries in a RecyclerView. Each entry is shown either as a group header
 * card with a toolbar menu (a non-empty root folder) or as a file row with an icon chosen by root
 * type and a selection mark. Callbacks are set through setters, some of which return the adapter
 * for chaining, and are invoked from the click handlers made during binding. A long press toggles
 * an item's selected flag, which getSelectedItems later reads. notifyDataChanged reloads the list
 * from FileExploreItem.getRootItens. Rows are bound only when the list holds more than three
 * items, the same threshold isEmpty uses.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.FileExploreItem;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerAdpter extends RecyclerView.Adapter {

    private Context context;
    private List<FileExploreItem> fileExploreItems;
    private CallSelectedItem callSelectedItem;
    private OnLongPressItem onLongPressItem;
    private OnMenuItemClickListener onMenuItemClickListener;
    private RecyclerView recyclerView;

    public void setOnItemClick(CallSelectedItem listenerItems) {
        callSelectedItem = listenerItems;
    }

    public void setOnLongPressItem(OnLongPressItem OnLongPressItem) {
        this.onLongPressItem = OnLongPressItem;
    }

    public FileExplorerAdpter setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
        return this;
    }

    public FileExplorerAdpter setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public FileExplorerAdpter(Context context, List<FileExploreItem> fileExploreItems) {
        this.context = context;
        this.fileExploreItems = fileExploreItems;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_cardview_file_explorer, parent, false);
        return new FileExploreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        try {
            // Nothing is bound unless there are more than three items. With exactly 3, isEmpty
            // returns true and the rows keep whatever the layout or an earlier bind left in them.
            if (fileExploreItems.size() > 3) {
                if (viewHolder instanceof FileExploreViewHolder) {
                    final FileExploreViewHolder holder = (FileExploreViewHolder) viewHolder;
                    final FileExploreItem currentItem = fileExploreItems.get(position);

                    if (currentItem != null) {
                        // A root folder with at least one item becomes a header card.
                        if (currentItem.isRootFolder() && currentItem.getSize() > 0) {
                            // The menu is cleared before inflating, because a recycled holder
                            // would otherwise gain duplicate menu entries.
                            holder.toolbar_group.getMenu().clear();
                            holder.toolbar_group.inflateMenu(R.menu.menu_cardview_item_file_explore);
                            // The sync entry is hidden when PreferenceManager.hasSyncCenter() is
                            // true.
                            holder.toolbar_group.getMenu().findItem(R.id.file_explore_sync).setVisible(!PreferenceManager.hasSyncCenter());
                            holder.toolbar_group.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Passes the folder's root type with the chosen item.
                                    // onMenuItemClickListener is not null-checked, so it must be
                                    // set before the menu is used.
                                    onMenuItemClickListener.onMenuItemClick(currentItem.getRootType(), item);
                                    return false;
                                }
                            });

                            holder.cardview_group.setVisibility(View.VISIBLE);
                            holder.item.setVisibility(View.GONE);

                            holder.toolbar_group.setTitle(currentItem.getNome());
                            // For example, a folder of size 5 gets the subtitle "5 Itens".
                            holder.toolbar_group.setSubtitle(String.format("%s Itens", currentItem.getSize()));

                        } else if (currentItem.isFile()) {
                            holder.cardview_group.setVisibility(View.GONE);
                            holder.item.setVisibility(View.VISIBLE);

                            holder.txvwTitle.setText(currentItem.getNome());
                            // The size is formatted by FileManager, and the selection icon mirrors
                            // the item's selected flag on every bind.
                            holder.txvwSubTitle.setText(FileManager.fileSizeConversionToShow(currentItem.getSize()));
                            holder.icon_selected.setVisibility(!currentItem.isSelected() ? View.GONE : View.VISIBLE);
                            // Types 2 and 4 share one drawable. Any other type leaves the icon as
                            // it was.
                            switch (currentItem.getRootType()) {
                                case 1:
                                    holder.icon.setImageResource(R.drawable.icon_map_runtime);
                                    break;
                                case 2:
                                    holder.icon.setImageResource(R.drawable.icon_sync_basemap);
                                    break;
                                case 3:
                                    holder.icon.setImageResource(R.drawable.icon_map_editavel);
                                    break;
                                case 4:
                                    holder.icon.setImageResource(R.drawable.icon_sync_basemap);
                                    break;
                            }


                            holder.item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // callSelectedItem is not null-checked, so setOnItemClick must
                                    // be called before rows are tapped.
                                    callSelectedItem.callItemPressed(currentItem);
                                }
                            });

                            // For a non-root item, the long press flips the selection, updates the
                            // mark and returns true to consume the event. Otherwise it returns
                            // false.
                            holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    boolean onLongPress = false;
                                    if (!currentItem.isRootFolder()) {
                                        onLongPress = true;
                                        currentItem.isSelected(!currentItem.isSelected());
                                        holder.icon_selected.setVisibility(!currentItem.isSelected() ? View.GONE : View.VISIBLE);
                                        // onLongPressItem must be set, because it is called
                                        // without a null check.
                                        onLongPressItem.onLongPressItem(true, currentItem);
                                    }
                                    return onLongPress;
                                }
                            });
                        } else {
                            // Covers every other entry, such as a root folder of size 0, which
                            // takes no space in the list.
                            holder.cardview_group.setVisibility(View.GONE);
                            holder.item.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while binding is only logged, so the row may be left partly bound.
            Log.e("FileExplorerAdpter", "onBindViewHolder", e);
        }

    }


    @Override
    public int getItemCount() {
        // Counts every entry, including those hidden during binding, so hidden entries still
        // occupy positions.
        return fileExploreItems.size();
    }

    /**
     * Same threshold as onBindViewHolder: three or fewer entries count as empty.
     */
    public boolean isEmpty() {
        return this.fileExploreItems.size() > 3 ? false : true;
    }

    /**
     * Uses the holder's current adapter position, so the holder must be bound to a row.
     */
    public FileExploreItem getItem(FileExploreViewHolder viewHolder) {
        return fileExploreItems.get(viewHolder.getAdapterPosition());
    }

    /**
     * Collects the entries whose selected flag was set, mainly through long presses.
     */
    public List<FileExploreItem> getSelectedItems() {
        List<FileExploreItem> selectedItems = new ArrayList<>();
        for (FileExploreItem item : this.fileExploreItems) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Returns the non-root entries of one root type, for example every file under the group that a
     * header menu was opened for.
     */
    public List<FileExploreItem> getItemByGroup(int group) {
        List<FileExploreItem> selectedItems = new ArrayList<>();
        for (FileExploreItem item : this.fileExploreItems) {
            if (!item.isRootFolder() && item.getRootType() == group) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Removes from the backing list only. No notify call is made here.
     */
    public void removeItem(FileExploreItem fileExploreItem) {
        fileExploreItems.remove(fileExploreItem);
    }

    public void setFileExploreItems(List<FileExploreItem> fileExploreItems) {
        this.fileExploreItems = fileExploreItems;
        // A full refresh, because the whole list object is replaced.
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        // Discards the current list and rebuilds it from the root items for this context.
        fileExploreItems = FileExploreItem.getRootItens(context);
        super.notifyDataSetChanged();
    }

    public interface CallSelectedItem {
        void callItemPressed(FileExploreItem fileExploreItem);
    }

    public interface OnLongPressItem {
        void onLongPressItem(boolean canSelect, FileExploreItem fileExploreItem);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int groupFile, MenuItem item);
    }

    /**
     * Holds both the header card and the file row. onBindViewHolder shows at most one of them.
     */
    public class FileExploreViewHolder extends RecyclerView.ViewHolder {
        CardView cardview_group;
        Toolbar toolbar_group;
        FrameLayout item;
        TextView txvwTitle, txvwSubTitle;
        ImageView icon_selected, icon;

        public FileExploreViewHolder(View view) {
            super(view);
            cardview_group = (CardView) view.findViewById(R.id.card_view_group);
            toolbar_group = (Toolbar) view.findViewById(R.id.toolbar_group);
            item = (FrameLayout) view.findViewById(R.id.group_item);
            txvwTitle = (TextView) view.findViewById(R.id.title_text_view);
            txvwSubTitle = (TextView) view.findViewById(R.id.description_text_view);
            icon_selected = (ImageView) view.findViewById(R.id.icon_selected);
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }
}
