/*
 * Shows a sync screen built from three nested lists: one outer row per Bloco, a GrupoAdapter list
 * of Grupos inside each row, and, for Grupos with children, a SynchronizableItemAdapter list of
 * their Files. One DownloadManager is shared by every level. The adapters enqueue or cancel files
 * on it, and its registered progress listener sends byte counts and completions back to the
 * GrupoAdapter given at enqueue time. That GrupoAdapter forwards them to the item adapter of the
 * matching Grupo. Each level maps its model objects to their last bound view holders, so callbacks
 * posted to the main looper can find the row to redraw.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.FileLogDAO;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.SyncCenter.Bloco;
import com.telrenor.gisagri.models.SyncCenter.Grupo;
import com.telrenor.gisagri.utils.Animations;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.Extentions;
import com.telrenor.gisagri.utils.FileSizeUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Backing list of outer rows. When it is null or empty, getItemCount reports one row and
     * getItemViewType returns EMPTY_VIEW for it, so the screen shows a blank placeholder.
     */
    private ArrayList<Bloco> blocos;
    /**
     * GrupoAdapters attached to currently bound Bloco rows. Each bind removes the adapter its
     * recycled row held and adds the new one, so syncAll and cancelAllRunningSyncs only reach
     * lists that are on a bound row.
     */
    private ArrayList<GrupoAdapter> adapters = new ArrayList<>();
    private DownloadCompleteListener downloadCompleteListener;
    private View.OnClickListener reloadFragment;
    private DownloadStartListener downloadStartListener;
    /**
     * A single instance handed to every nested adapter, so enqueues, cancels and progress
     * callbacks all pass through the same object and the one listener registered in the
     * constructor.
     */
    final DownloadManager downloadManager;

    /**
     * Fired from the manager's onAllDownloadsCompleted callback.
     */
    public interface DownloadCompleteListener {
        void onComplete();
    }

    /**
     * Optional. Every caller checks for null, and it fires only after a group or an item has
     * actually enqueued a file.
     */
    public interface DownloadStartListener {
        void onStart();
    }

    private Context context;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. They only
     * need to differ from one another.
     */
    private static final int BLOCO_DEFAULT = 11;
    private static final int BLOCO_OFFLINE = 12;
    private static final int EMPTY_VIEW = 10;

    /**
     * The progress listener is registered here, before any row is bound, so callbacks can arrive
     * as soon as the first file is enqueued.
     */
    public SyncCenterAdapter(Context context, ArrayList<Bloco> bcos)
    {
        downloadManager = new DownloadManager();
        this.context = context;
        blocos = bcos;

        downloadManager.registerListener(context, new DownloadManager.DownloadProgressListener()
        {
            // The cast holds because every enqueue in this file passes a GrupoAdapter:
            // getAdapter() returns the GrupoAdapter itself, and item rows pass their parent
            // grupoAdapter.
            @Override
            public void onBytesReceived(RecyclerView.Adapter adapter, Grupo grupo, File file, long bytesDownloadedSoFar, long totalSizeBytes) {
                ((GrupoAdapter) adapter).updateStatus(grupo, file, bytesDownloadedSoFar, totalSizeBytes);
            }

            @Override
            public void onCompleteDownload(RecyclerView.Adapter adapter, Grupo grupo, File file, boolean success)
            {
                ((GrupoAdapter) adapter).downloadCompleted(grupo, file, success);
            }

            // Calls the completion listener without a null check, so setDownloadCompleteListener
            // must be called before any download can finish.
            @Override
            public void onAllDownloadsCompleted()
            {
                downloadCompleteListener.onComplete();
            }
        });
    }

    public void setDownloadCompleteListener(DownloadCompleteListener downloadCompleteListener)
    {
        this.downloadCompleteListener = downloadCompleteListener;
    }

    /**
     * Read at bind time for the offline row's reload button, so it must be set before that row is
     * bound.
     */
    public View.OnClickListener getReloadFragment()
    {
        return reloadFragment;
    }

    public void setReloadFragment(View.OnClickListener reloadFragment)
    {
        this.reloadFragment = reloadFragment;
    }

    public void setDownloadStartListener(DownloadStartListener downloadStartListener)
    {
        this.downloadStartListener = downloadStartListener;
    }

    //  must call notifyDataSetChanged()
    public SyncCenterAdapter setBlocos(ArrayList<Bloco> blocos)
    {
        this.blocos = blocos;
        // Each bind swaps its row's GrupoAdapter in this list. Clearing it here keeps syncAll
        // and cancelAllRunningSyncs from reaching grupos of the replaced list.
        adapters.clear();
        notifyDataSetChanged();
        return this;
    }

    public ArrayList<Bloco> getBlocos()
    {
        return this.blocos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypes)
    {
        // EMPTY_VIEW gets a bare View with no content and BLOCO_OFFLINE gets the offline layout.
        // Every other type, BLOCO_DEFAULT included, gets the bloco layout.
        RecyclerView.ViewHolder defaultViewHolder = null;
        switch (viewTypes)
        {
            case EMPTY_VIEW:
                // Empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
                defaultViewHolder = new RecyclerView.ViewHolder(new View(parent.getContext())) {};
                break;

            case BLOCO_OFFLINE:
                defaultViewHolder = new SyncCenterOfflineViewHolder(parent);
                break;

            default:
                defaultViewHolder = new SyncCenterViewHolder(parent);
                break;
        }
        return defaultViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        try
        {
            // Offline rows show no Bloco data; binding one only wires the reload button.
            if (holder instanceof SyncCenterOfflineViewHolder)
            {
                Button bt_reload_fragment = (Button) ((SyncCenterOfflineViewHolder) holder).itemView.findViewById(R.id.bt_reload_fragment);
                bt_reload_fragment.setOnClickListener(getReloadFragment());
            }
            else
            {
                SyncCenterViewHolder mHolder = (SyncCenterViewHolder) holder;

                Bloco currentItem = blocos.get(position);
                if(currentItem != null)
                {
                    mHolder.txvwTitle.setText(currentItem.getName());
                    // The spinner in the Bloco header follows the Bloco's isShowSearch flag on
                    // every bind.
                    mHolder.progressBar.setVisibility(currentItem.isShowSearch() ? View.VISIBLE : View.GONE);
                    // Drops the GrupoAdapter this recycled row showed before, so the list holds
                    // one adapter per bound row. On a fresh holder getAdapter() is null, and
                    // remove finds nothing because only non-null adapters are ever added.
                    adapters.remove(mHolder.recycler_view.getAdapter());

                    // Both branches attach a new GrupoAdapter. A Bloco without Grupos gets one
                    // over an empty list, so the nested list shows no rows and the row still has a
                    // registered adapter.
                    if(currentItem.getGrupos() != null && currentItem.getGrupos().size() > 0)
                    {
                        GrupoAdapter adapter = new GrupoAdapter(currentItem.getGrupos());
                        adapters.add(adapter);
                        mHolder.recycler_view.setAdapter(adapter);
                        mHolder.recycler_view.setItemAnimator(new DefaultItemAnimator());
                        mHolder.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    }
                    else
                    {
                        GrupoAdapter adapter = new GrupoAdapter(new ArrayList<Grupo>());
                        adapters.add(adapter);
                        mHolder.recycler_view.setAdapter(adapter);
                        mHolder.recycler_view.setItemAnimator(new DefaultItemAnimator());
                        mHolder.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(SyncCenterAdapter.class.getSimpleName(), "onBindViewHolder", e);
        }
    }

    @Override
    public int getItemCount()
    {
        // At least one row is always reported, so the placeholder can appear. A null or empty list
        // gives 1, and three Blocos give 3.
        return (blocos != null && blocos.size() > 0) ? blocos.size() : 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Placeholder type when there is no data. Otherwise an OFFLINE Bloco maps to the offline
        // row and any other type maps to the default row.
        return (blocos == null || blocos.size() == 0) ? EMPTY_VIEW : (blocos.get(position).getType() == Bloco.BlocoType.OFFLINE) ? BLOCO_OFFLINE : BLOCO_DEFAULT;
    }

    class SyncCenterViewHolder extends RecyclerView.ViewHolder
    {
        TextView txvwTitle;
        TextView txvwSubTitle;
        RecyclerView recycler_view;
        ProgressBar progressBar;

        SyncCenterViewHolder(ViewGroup parentView)
        {
            super(LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.item_sync_central_bloco, parentView, false));
            txvwTitle = (TextView) itemView.findViewById(R.id.txvwTitle);
            txvwSubTitle = (TextView) itemView.findViewById(R.id.txvwSubTitle);
            recycler_view = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pgbr);
        }
    }

    class SyncCenterOfflineViewHolder extends RecyclerView.ViewHolder
    {
        SyncCenterOfflineViewHolder(ViewGroup parentView)
        {
            super(LayoutInflater.from(parentView.getContext()).inflate(R.layout.adapter_item_sync_center_offline, parentView, false));
        }
    }

    /**
     * For each bound Grupo that is not up to date, runs the same path as tapping its download
     * button. Only Grupos whose rows have been bound are in a holder map, so Grupos never scrolled
     * into view are skipped.
     */
    public void syncAll()
    {
        for(GrupoAdapter adapter: adapters)
        {
            for (Map.Entry<Grupo, GrupoAdapter.GrupoViewHolder> set:
                    adapter.getHolderHashMap().entrySet())
            {
                if(!set.getKey().isUptodate())
                    adapter.ibtnDownloadClick(set.getValue(), set.getKey());
            }
        }
    }

    /**
     * The cancel counterpart of syncAll: only bound Grupos that are not up to date are cancelled,
     * and each one's row is collapsed and its progress reset.
     */
    public void cancelAllRunningSyncs()
    {
        for(GrupoAdapter adapter: adapters)
        {
            for (Map.Entry<Grupo, GrupoAdapter.GrupoViewHolder> set:
                    adapter.getHolderHashMap().entrySet())
            {
                if(!set.getKey().isUptodate())
                    adapter.cancelAllRunningSyncs(set.getValue(), set.getKey());
            }
        }
    }

    /**
     * Inner (non-static) so it can use the outer context, downloadManager and
     * downloadStartListener.
     */
    public class GrupoAdapter extends RecyclerView.Adapter<GrupoAdapter.GrupoViewHolder>
    {
        private ArrayList<Grupo> grupos;
        /**
         * Grupo to item adapter. The value is null for Grupos shown without a nested list, and
         * downloadCompleted then writes the result on the Grupo row itself.
         */
        private HashMap<Grupo, SynchronizableItemAdapter> adapters = new HashMap<>();
        /**
         * Last bound holder for each Grupo. Progress callbacks and syncAll find rows through it,
         * so an entry appears only once its row has been bound.
         */
        private final HashMap<Grupo, GrupoViewHolder> holderHashMap = new HashMap<>();
        /**
         * Bound to the main looper so posted view updates run on the UI thread, whatever thread
         * the download callbacks come from.
         */
        Handler handler = new Handler(context.getMainLooper());

        GrupoAdapter(ArrayList<Grupo> grupos)
        {
            this.grupos = grupos;
        }

        public HashMap<Grupo, GrupoViewHolder> getHolderHashMap()
        {
            return holderHashMap;
        }

        class GrupoViewHolder extends RecyclerView.ViewHolder
        {
            ImageView icon;
            TextView txvwTitle;
            TextView txvwSubTitle;
            ImageButton ibtnDownload;
            RecyclerView recycler_view;
            ProgressBar progressBar;

            GrupoViewHolder(View itemView)
            {
                super(itemView);
                icon                    = (AppCompatImageView) itemView.findViewById(R.id.icon);
                txvwTitle               = (TextView) itemView.findViewById(R.id.txvwTitle);
                txvwSubTitle            = (TextView) itemView.findViewById(R.id.txvwSubTitle);
                ibtnDownload            = (ImageButton) itemView.findViewById(R.id.ibtnDownload);
                recycler_view           = (RecyclerView) itemView.findViewById(R.id.recycler_view);
                progressBar             = (ProgressBar) itemView.findViewById(R.id.progressBar);
            }
        }

        @Override
        public GrupoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_sync_central_grupo, parent, false);
            final GrupoViewHolder holder = new GrupoViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final GrupoViewHolder holder, int position)
        {
            try
            {
                final Grupo currentItem = grupos.get(position);

                downloadManager.checkRunningDownload(this, currentItem, currentItem.getFiles());

                // A zero icon id is not a resource, so the layout's own icon is kept.
                if(currentItem.getIcon() != 0)
                    holder.icon.setImageResource(currentItem.getIcon());

                // The failure text is shown only for Grupos without children. All others reset the
                // colour and clear the text, which also wipes what a recycled holder showed for
                // its previous Grupo.
                if(!currentItem.hasChildren() && currentItem.hasSyncFailed())
                {
                    holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                    holder.txvwSubTitle.setText(context.getString(R.string.falha));
                }
                else
                {
                    holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.black));
                    holder.txvwSubTitle.setText("");
                }

                holder.txvwTitle.setText(currentItem.getName());

                // A nested item list is built only when the Grupo has children and at least one
                // file. It starts hidden, and tapping the Grupo row expands or collapses it.
                if(currentItem.getFiles() != null && currentItem.getFiles().size() > 0 && currentItem.hasChildren())
                {
                    SynchronizableItemAdapter adapter = new SynchronizableItemAdapter(currentItem.getFiles(), downloadManager, this);
                    adapters.put(currentItem, adapter);
                    holder.recycler_view.setAdapter(adapter);
                    holder.recycler_view.setItemAnimator(new DefaultItemAnimator());
                    holder.recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    holder.recycler_view.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(currentItem.hasChildren())
                            {
                                if(holder.recycler_view.getVisibility() == View.VISIBLE)
                                    Animations.collapse(holder.recycler_view);
                                else
                                    Animations.expand(holder.recycler_view);
                            }
                        }
                    });
                }
                else
                    adapters.put(currentItem, null);

                // An up-to-date Grupo that is always synced keeps its button and shows a refresh
                // icon instead.
                if(currentItem.isAlwaysSync() && currentItem.isUptodate())
                {
                    Drawable icon = ResourcesUtil.getDrawableFromResources(context, R.drawable.icon_sync_center_refresh);
                    holder.ibtnDownload.setImageDrawable(icon);
                }

                // On normal use the button is hidden only for a Grupo that is up to date and not
                // always synced. For example, up to date and always synced gives a visible refresh
                // button, while stale gives a visible download button.
                if(!PreferenceManager.getInstance().isUserFirstAccess())
                {
                    if ((currentItem.isUptodate() && !currentItem.isAlwaysSync()))
                    {
                        holder.ibtnDownload.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.ibtnDownload.setVisibility(View.VISIBLE);
                        holder.ibtnDownload.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                ibtnDownloadClick(holder, currentItem);
                            }
                        });
                    }
                }
                else
                {
                    holder.ibtnDownload.setVisibility(View.GONE);
                    // On first access, binding a row starts its download at once with no button.
                    // Each row therefore begins syncing as it is bound, with an indeterminate bar.
                    ibtnDownloadClick(holder, currentItem);
                    holder.progressBar.setIndeterminate(true);
                }
                // Recorded after any download has started, so callbacks look up this holder only
                // once it is in the map.
                holderHashMap.put(currentItem, holder);
            }
            catch (Exception ex)
            {
                Log.e(SyncCenterAdapter.class.getSimpleName(), "onBindViewHolder", ex);
            }
        }


        /**
         * Expands the file list and shows the group bar. The bar is indeterminate when re-syncing
         * an up-to-date always-synced Grupo or when a workflow is still unsynced. It then enqueues
         * each file that is neither queued nor up to date, or every file when the Grupo is always
         * synced. For example, with files A up to date, B queued and C stale, only C is enqueued;
         * with always sync, all three are.
         */
        private void ibtnDownloadClick(final GrupoViewHolder holder, final Grupo currentItem)
        {
            if(holder.recycler_view.getVisibility() == View.GONE)
                Animations.expand(holder.recycler_view);
            holder.progressBar.setVisibility(View.VISIBLE);
            if(((currentItem.isAlwaysSync() && currentItem.isUptodate()) ||
                    (currentItem.hasWorkflow() && !currentItem.isWorkflowSynced())))
                holder.progressBar.setIndeterminate(true);
            else
                holder.progressBar.setIndeterminate(false);
            boolean hasEnqueued = false;
            for(File file: currentItem.getFiles())
            {
                if((!file.isQueued() && !file.isUptodate()) || currentItem.isAlwaysSync())
                {
                    downloadManager.enqueue(getAdapter(), currentItem, file);
                    hasEnqueued = true;
                    // Rebinds the item rows so they re-read each file's queued and up-to-date
                    // state.
                    if (adapters.get(currentItem) != null)
                        adapters.get(currentItem).notifyDataSetChanged();
                }
            }
            // The start listener fires once per call, and only if something was enqueued.
            if(hasEnqueued && downloadStartListener != null)
                downloadStartListener.onStart();
        }

        /**
         * Passed to enqueue so the manager's callbacks can be cast back to this GrupoAdapter.
         */
        public RecyclerView.Adapter getAdapter()
        {
            return this;
        }

        /**
         * Collapses the list, cancels each file not yet up to date, resets and hides the group
         * bar, then rebinds the item rows so their buttons reflect the new state.
         */
        public void cancelAllRunningSyncs(GrupoViewHolder holder, Grupo grupo)
        {
            if(holder.recycler_view.getVisibility() == View.VISIBLE)
                Animations.collapse(holder.recycler_view);
            for(File file: grupo.getFiles())
            {
                if(!file.isUptodate())
                    downloadManager.cancelDownload(file);
            }
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
            if(adapters.get(grupo) != null)
                adapters.get(grupo).notifyDataSetChanged();
        }

        public void updateStatus(final Grupo grupo, final File file, final long bytesDownloadedSoFar, final long totalSizeBytes)
        {
            try
            {
                // Group percentage from the Grupo's cumulative bytes rather than this file's
                // arguments. For example, 250 of 1000 bytes gives 25. The 100L keeps the
                // multiplication in long arithmetic, and the value is computed before posting, so
                // the runnable uses this snapshot.
                final int progress = (int) (grupo.getBytesDownloaded() * 100L / grupo.getSize());

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Skips the update when no row has been bound yet. If only this Grupo
                            // lacks a holder, the lookup is null and the catch below logs it.
                            if(!holderHashMap.isEmpty())
                            {
                                if (holderHashMap.get(grupo).progressBar.isIndeterminate())
                                    holderHashMap.get(grupo).progressBar.setIndeterminate(false);

                                if (holderHashMap.get(grupo).progressBar.getVisibility() == View.GONE)
                                    holderHashMap.get(grupo).progressBar.setVisibility(View.VISIBLE);

                                // The animated setProgress overload exists only from API 24 (N).
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                    holderHashMap.get(grupo).progressBar.setProgress(progress, true);
                                else
                                    holderHashMap.get(grupo).progressBar.setProgress(progress);

                                // The raw per-file byte counts go to the item adapter, which draws
                                // that file's own bar.
                                if (adapters.get(grupo) != null)
                                    adapters.get(grupo).updateStatus(file, bytesDownloadedSoFar, totalSizeBytes);
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionManager.manageException(getClass().getName(), "Grupo - updateStatus", e);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                ExceptionManager.manageException(getClass().getName(), "Grupo - updateStatus", e);
            }
        }

        public void downloadCompleted(final Grupo grupo, final File file, final boolean success)
        {
            // Same group percentage as updateStatus, taken when the completion arrives.
            final int progress = (int) (grupo.getBytesDownloaded() * 100L / grupo.getSize());
            handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(!holderHashMap.isEmpty())
                        {
                            if (holderHashMap.get(grupo).progressBar.isIndeterminate())
                                holderHashMap.get(grupo).progressBar.setIndeterminate(false);

                            // A partial total updates the bar; reaching 100 or finishing an
                            // EDITAVEIS file hides it. For example, two of four equal files done
                            // gives 50 and the bar stays; the fourth gives 100 and the bar is
                            // hidden.
                            if (progress < 100 && file.getType() != File.Type.EDITAVEIS)
                            {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                    holderHashMap.get(grupo).progressBar.setProgress(progress, true);
                                else
                                    holderHashMap.get(grupo).progressBar.setProgress(progress);
                            }
                            else
                                holderHashMap.get(grupo).progressBar.setVisibility(View.GONE);

                            // With a nested list, the file row shows the result. Without one, the
                            // Grupo row's subtitle shows it, but only once the Grupo no longer
                            // reports a running sync, so the last file decides the text.
                            if (adapters.get(grupo) != null)
                                adapters.get(grupo).downloadCompleted(file, success);
                            else
                            {
                                if (!grupo.isSyncRunning())
                                {
                                    if (!success)
                                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    else
                                        holderHashMap.get(grupo).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                    holderHashMap.get(grupo).txvwSubTitle.setText(success ? context.getString(R.string.completo) : context.getString(R.string.falha));
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ExceptionManager.manageException(getClass().getName(), "Grupo - downloadCompleted", e);
                    }
                }
            });
        }

        /**
         * Posts a subtitle change for a Grupo row to the main thread, with the same holder lookup
         * and logging as the progress updates.
         */
        public void updateSubtitle(final Grupo grupo, final String text)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(!holderHashMap.isEmpty())
                            holderHashMap.get(grupo).txvwSubTitle.setText(text);
                    }
                    catch (Exception e)
                    {
                        ExceptionManager.manageException(getClass().getName(), "updateSubtitle", e);
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return grupos.size();
        }

        /**
         * One row per File of a Grupo. It has its own holder map keyed by File and its own
         * main-thread handler.
         */
        private class SynchronizableItemAdapter extends RecyclerView.Adapter<SynchronizableItemAdapter.SynchronizableItemViewHolder>
        {
            private ArrayList<File> items;
            /**
             * Shadows the outer holderHashMap, so inside this class the name refers to File
             * holders, not Grupo holders.
             */
            private final HashMap<File, SynchronizableItemViewHolder> holderHashMap = new HashMap<>();
            /**
             * Shadows the outer field of the same name; GrupoAdapter passes in that same shared
             * manager.
             */
            private DownloadManager downloadManager;
            private GrupoAdapter grupoAdapter;
            Handler handler = new Handler(context.getMainLooper());

            public SynchronizableItemAdapter(ArrayList<File> items, DownloadManager downloadManager, GrupoAdapter grupoAdapter)
            {
                this.items = items;
                this.downloadManager = downloadManager;
                this.grupoAdapter = grupoAdapter;
            }

            class SynchronizableItemViewHolder extends RecyclerView.ViewHolder
            {
                TextView txvwTitle;
                TextView txvwSubTitle;
                ImageButton imbtDownloadItem;
                ImageButton imbtStopDownloadItem;
                ProgressBar progressBar;
                ProgressBar pbarIndeterminate;

                SynchronizableItemViewHolder(View itemView)
                {
                    super(itemView);
                    txvwTitle               = (TextView)    itemView.findViewById(R.id.txvwTitle);
                    txvwSubTitle            = (TextView)    itemView.findViewById(R.id.txvwSubTitle);
                    imbtDownloadItem        = (ImageButton) itemView.findViewById(R.id.imbtDownloadItem);
                    imbtStopDownloadItem    = (ImageButton) itemView.findViewById(R.id.imbtStopDownloadItem);
                    progressBar             = (ProgressBar) itemView.findViewById(R.id.progressBar);
                    pbarIndeterminate       = (ProgressBar) itemView.findViewById(R.id.pbarIndeterminate);
                }
            }

            @Override
            public SynchronizableItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_sync_central_item, parent, false);
                final SynchronizableItemViewHolder holder = new SynchronizableItemViewHolder(itemView);
                return holder;
            }

            @Override
            public void onBindViewHolder(SynchronizableItemViewHolder holder, int position)
            {
                try
                {
                    final File currentItem = items.get(position);
                    if (currentItem != null)
                    {
                        holder.txvwTitle.setText(currentItem.getName());
                        // Reads the file's log on every bind to show when it was last synced.
                        FileLog fileLog = new FileLogDAO().getFileLog(currentItem);
                        holder.txvwSubTitle.setText(Extentions.formatTextLastSync(fileLog.getUpdateDate()));
                        holder.txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                        if (currentItem.isUptodate())
                        {
                            holder.imbtDownloadItem.setVisibility(View.GONE);
                        }
                        // A tap hides the download button. Files that are not EDITAVEIS get a stop
                        // button; EDITAVEIS files swap the bar for a spinner because their
                        // progress is shown only as indeterminate. Enqueueing with the parent
                        // grupoAdapter routes callbacks back through it, and it finds this adapter
                        // by the file's Grupo.
                        holder.imbtDownloadItem.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                view.setVisibility(View.GONE);
                                if(currentItem.getType() != File.Type.EDITAVEIS)
                                    holder.imbtStopDownloadItem.setVisibility(View.VISIBLE);
                                else
                                {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.pbarIndeterminate.setVisibility(View.VISIBLE);
                                }
                                downloadManager.enqueue(grupoAdapter, currentItem.getGrupo(), currentItem);
                                if(downloadStartListener != null)
                                    downloadStartListener.onStart();
                            }
                        });

                        // Stopping cancels the file, restores the download button, and clears the
                        // bar and the subtitle.
                        holder.imbtStopDownloadItem.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                view.setVisibility(View.GONE);
                                holder.imbtDownloadItem.setVisibility(View.VISIBLE);
                                downloadManager.cancelDownload(currentItem);
                                holder.progressBar.setProgress(0);
                                holder.txvwSubTitle.setText("");
                            }
                        });

                        // On normal use the buttons follow the file's queue state: a queued file
                        // shows a stop button or spinner, and any other file shows download only
                        // if it is stale. On first access both buttons are hidden and the bar is
                        // indeterminate, because GrupoAdapter starts those downloads itself.
                        if(!PreferenceManager.getInstance().isUserFirstAccess())
                        {
                            if(currentItem.isQueued())
                            {
                                holder.imbtDownloadItem.setVisibility(View.GONE);
                                if(currentItem.getType() != File.Type.EDITAVEIS)
                                    holder.imbtStopDownloadItem.setVisibility(View.VISIBLE);
                                else
                                    holder.pbarIndeterminate.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                holder.imbtStopDownloadItem.setVisibility(View.GONE);
                                holder.pbarIndeterminate.setVisibility(View.GONE);
                                if(currentItem.isUptodate())
                                    holder.imbtDownloadItem.setVisibility(View.GONE);
                                else
                                    holder.imbtDownloadItem.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            holder.imbtDownloadItem.setVisibility(View.GONE);
                            holder.imbtStopDownloadItem.setVisibility(View.GONE);
                            holder.progressBar.setIndeterminate(true);
                        }
                        // Recorded last so progress callbacks find this row with its buttons
                        // already set.
                        holderHashMap.put(currentItem, holder);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(SyncCenterAdapter.class.getSimpleName(), "onBindViewHolder", ex);
                }
            }

            @Override
            public int getItemCount()
            {
                return items.size();
            }

            public void updateStatus(final File file, final long bytesDownloadedSoFar, final long totalSizeBytes)
            {
                // Determinate progress applies only to files that are not EDITAVEIS. EDITAVEIS
                // files just switch to the spinner in the else branch.
                if(file.getType() != File.Type.EDITAVEIS)
                {
                    long downloadedBytes = bytesDownloadedSoFar;
                    long totalFileBytes = totalSizeBytes;
                    // Fragmented files report totals across all fragments, so the file's own
                    // counters replace the callback's per-fragment values.
                    if (file.hasFragments())
                    {
                        downloadedBytes = file.getBytesDownloadedSoFar();
                        totalFileBytes = file.getTotalBytesToDownload();
                    }
                    // The long operand keeps the product in long arithmetic. For example, 3 MB of
                    // 12 MB gives 25, and the subtitle shows both sizes through readableFileSize.
                    final int progress = (int) (downloadedBytes * 100 / totalFileBytes);
                    final String downloadBytesFormated = String.format("%s/%s", FileSizeUtils.readableFileSize(downloadedBytes),
                                                                                FileSizeUtils.readableFileSize(totalFileBytes));

                    handler.post(new Runnable()
                    {
                            public void run()
                        {
                            try
                            {
                                if (!holderHashMap.isEmpty())
                                {
                                    if (holderHashMap.get(file).progressBar.isIndeterminate())
                                        holderHashMap.get(file).progressBar.setIndeterminate(false);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                        holderHashMap.get(file).progressBar.setProgress(progress, true);
                                    else
                                        holderHashMap.get(file).progressBar.setProgress(progress);
                                    holderHashMap.get(file).txvwSubTitle.setText(downloadBytesFormated);
                                }
                            }
                            catch (Exception e)
                            {
                                ExceptionManager.manageException(getClass().getName(), "updateStatus", e);
                            }
                        }
                    });
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // This branch has no empty-map guard; a missing holder throws and
                                // the catch logs it.
                                if (holderHashMap.get(file).pbarIndeterminate.getVisibility() == View.GONE)
                                    holderHashMap.get(file).pbarIndeterminate.setVisibility(View.VISIBLE);

                                if (holderHashMap.get(file).progressBar.getVisibility() == View.VISIBLE)
                                    holderHashMap.get(file).progressBar.setVisibility(View.GONE);
                            }
                            catch (Exception e)
                            {
                                ExceptionManager.manageException(getClass().getName(), "updateStatus", e);
                            }
                        }
                    });
                }
            }

            /**
             * Files that are not EDITAVEIS turn the subtitle red on failure. On success they hide
             * the stop button and fill the bar to 100. EDITAVEIS files colour the subtitle and, if
             * the spinner is showing, replace it with the completed or failed text.
             */
            public void downloadCompleted(final File file, final boolean success)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if(!holderHashMap.isEmpty())
                            {
                                if (file.getType() != File.Type.EDITAVEIS)
                                {
                                    if (!success)
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    else
                                    {
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                        holderHashMap.get(file).imbtStopDownloadItem.setVisibility(View.GONE);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                            holderHashMap.get(file).progressBar.setProgress(100, true);
                                        else
                                            holderHashMap.get(file).progressBar.setProgress(100);
                                    }
                                }
                                else
                                {
                                    if (!success)
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.red_error));
                                    else
                                        holderHashMap.get(file).txvwSubTitle.setTextColor(context.getResources().getColor(R.color.asbestos));
                                    if (holderHashMap.get(file).pbarIndeterminate.getVisibility() == View.VISIBLE)
                                    {
                                        holderHashMap.get(file).pbarIndeterminate.setVisibility(View.GONE);
                                        holderHashMap.get(file).txvwSubTitle.setText(success ? context.getString(R.string.completo) : context.getString(R.string.falha));
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionManager.manageException(getClass().getName(), "downloadCompleted", e);
                        }
                    }
                });
            }
        }
    }
}
