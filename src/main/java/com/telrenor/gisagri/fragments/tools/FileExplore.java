/*
 * Lists the app's stored maps, basemaps, edit groups and local files under root folder rows, and
 * lets the user inspect, delete or re-sync them. Actions arrive by three routes: adapter callbacks
 * (tap, long press, per-root menu), the options menu for multi-selected rows, and swipe gestures
 * handled by an ItemTouchHelper callback. Each route maps a row to its database record by
 * switching on the row's root type. It then removes the record from its table or file store, or
 * passes it to FileExploreItem.updateItens, and refreshes the shared adapter. When a sync center
 * is configured, successful deletions of non-local rows also remove the matching FileDAO entry,
 * and the sync action and right swipe are hidden.
 */
package com.telrenor.gisagri.fragments.tools;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.FileExplorerAdpter;
import com.telrenor.gisagri.components.EmptyRecyclerView;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.FileDAO;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.FileExploreItem;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

// Root types: 1 = map, 2 = basemap, 3 = edit group, 4 = local file
public class FileExplore extends Fragment
        implements FileExplorerAdpter.CallSelectedItem, FileExplorerAdpter.OnLongPressItem, FileExplorerAdpter.OnMenuItemClickListener {

    /**
     * Created in onCreateView and used by every handler below, so no handler can work before the
     * view exists; it holds both the rows and the current multi-selection.
     */
    private FileExplorerAdpter adapter;

    /**
     * Attaches an empty arguments Bundle; nothing in this fragment reads arguments back.
     */
    public static FileExplore newInstance() {

        FileExplore fragment = new FileExplore();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.recyclerview_container, container, false);

        // The options menu starts hidden; onLongPressItem turns it on only while at least one row
        // is selected, and the delete and sync handlers turn it off again.
        setHasOptionsMenu(false);
        // Keeps this fragment instance across configuration changes, though onCreateView still
        // builds a fresh adapter from the root items each time the view is recreated.
        setRetainInstance(true);

        // The adapter starts from the rows returned by getRootItens, and this fragment registers
        // itself for all three adapter callbacks before the list is shown.
        adapter = new FileExplorerAdpter(getContext(), FileExploreItem.getRootItens(getContext()));
        adapter.setOnItemClick(this);
        adapter.setOnLongPressItem(this);
        adapter.setOnMenuItemClickListener(this);

        EmptyRecyclerView rcvwContainer = (EmptyRecyclerView) view.findViewById(R.id.rcvwContainer);
        rcvwContainer.setAdapter(adapter);
        // The value 4 equals the number of root types named in the class comment.
        rcvwContainer.setEmptyCount(4);
        rcvwContainer.setEmptyView(view.findViewById(R.id.txvwEmptyList));
        rcvwContainer.setItemAnimator(new DefaultItemAnimator());
        rcvwContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Attaching the helper connects the swipe callback below to this list, so row swipes end
        // in deletarArquivo or atualizarArquivo.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rcvwContainer);

        return view;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so the inflated file menu is its
        // only content.
        menu.clear();
        inflater.inflate(R.menu.menu_cardview_item_file_explore, menu);
        // Sync is offered only when no sync center is configured, which matches the swipe rule
        // that allows the right (sync) swipe only in that case.
        menu.findItem(R.id.file_explore_sync).setVisible(!PreferenceManager.hasSyncCenter());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.file_explore_delete:
                DialogUtils.showConfirmDialog(getContext(),
                                              "GISagri",
                                              getContext().getString(R.string.deseja_deletar_arquivos_selecionados),
                                              getContext().getString(R.string.lgn_esri_btn_basic_yes),
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      // Each selected row is handled on its own; a row
                                                      // whose deletion returns false stays in the list,
                                                      // and the loop goes on with the next one.
                                                      for (FileExploreItem fileExploreItem : adapter.getSelectedItems()) {

                                                          boolean successfullyRemoved = false;

                                                          // Types 1 to 3 look up the record first: maps by id,
                                                          // with their unzipped folder also removed from disk;
                                                          // basemaps by path; edit groups by the id parsed as
                                                          // an int, which throws NumberFormatException if the
                                                          // id is not numeric. Type 4 deletes the file at the
                                                          // row's path.
                                                          switch (fileExploreItem.getRootType()) {
                                                              case 1:
                                                                  Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(fileExploreItem.getId());
                                                                  successfullyRemoved = Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa);
                                                                  FileManager.removeFile(mapa.getUnZipPath());
                                                                  break;
                                                              case 2:
                                                                  Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(fileExploreItem.getPath());
                                                                  successfullyRemoved = Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                                                                  break;
                                                              case 3:
                                                                  GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(fileExploreItem.getId()));
                                                                  successfullyRemoved = Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao);
                                                                  break;
                                                              case 4: {
                                                                  successfullyRemoved = FileManager.removeFile(fileExploreItem.getPath());
                                                              }
                                                              default:
                                                                  break;
                                                          }

                                                          // Only a removal that reported success takes the row
                                                          // out of the adapter and out of the sync records.
                                                          if (successfullyRemoved) {
                                                              adapter.removeItem(fileExploreItem);
                                                              // Local files (type 4) have no FileDAO entry, so
                                                              // only the other types are deleted from it.
                                                              if (PreferenceManager.hasSyncCenter()) {
                                                                  if (fileExploreItem.getRootType() != 4)
                                                                      (new FileDAO()).delete(fileExploreItem.getId());
                                                              }
                                                          }
                                                      }
                                                      // After the loop the list is refreshed once and the
                                                      // menu hidden, since the selection has been acted
                                                      // on.
                                                      adapter.notifyDataChanged();
                                                      setHasOptionsMenu(false);
                                                  }
                                              },
                                              getContext().getString(R.string.lgn_esri_btn_basic_no),
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      // Cancelling changes no data but still refreshes the
                                                      // list so the rows redraw.
                                                      adapter.notifyDataChanged();
                                                  }
                                              });
                break;
            case R.id.file_explore_sync:
                try {
                    // Each root type fills its own list; local files (type 4) add nothing, so
                    // updateItens receives only records of types 1 to 3.
                    List<Basemap> basemaps = new ArrayList<>();
                    List<GrupoEdicao> grupoEdicaos = new ArrayList<>();
                    List<Map> mapas = new ArrayList<>();

                    for (FileExploreItem fileExploreItem : adapter.getSelectedItems()) {

                        // Selection is cleared as each row is read, so after the sync every
                        // processed row shows as unselected.
                        fileExploreItem.isSelected(false);

                        switch (fileExploreItem.getRootType()) {
                            case 1:
                                mapas.add(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(fileExploreItem.getId()));
                                break;
                            case 2:
                                basemaps.add(Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(fileExploreItem.getPath()));
                                break;
                            case 3:
                                grupoEdicaos.add(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(fileExploreItem.getId())));
                                break;
                        }

                    }

                    // Called once with all three lists, even when some or all of them are empty.
                    FileExploreItem.updateItens(getContext(), basemaps, grupoEdicaos, mapas);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs whether or not updateItens threw, so the list is refreshed and the menu
                    // hidden on both outcomes.
                    adapter.notifyDataChanged();
                    setHasOptionsMenu(false);
                }

                break;
        }
        // Both handled items still return the superclass result instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The constructor arguments (no drag directions, LEFT and RIGHT swipe) are only what
     * super.getSwipeDirs returns; getMovementFlags below computes the flags the helper actually
     * uses.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Every view holder in this list is treated as a FileExploreViewHolder, which the
            // adapter maps back to its row.
            FileExplorerAdpter.FileExploreViewHolder fileExploreViewHolder = (FileExplorerAdpter.FileExploreViewHolder) viewHolder;
            FileExploreItem fileExploreItem = adapter.getItem(fileExploreViewHolder);
            // Root folder rows report no swipe directions, and getMovementFlags reads this to lock
            // them.
            return fileExploreItem.isRootFolder() ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Root rows (getSwipeDirs returns 0) cannot be swiped. Otherwise, without a sync
            // center both swipe directions are allowed. With one, only LEFT (delete) is allowed,
            // so onSwiped then never reaches the sync branch.
            if (getSwipeDirs(recyclerView, viewHolder) == 0)
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            return !PreferenceManager.hasSyncCenter() ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        }

        // Although the flags include UP and DOWN drag, returning false means a dragged row is
        // never moved to a new position.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            FileExplorerAdpter.FileExploreViewHolder fileExploreViewHolder = (FileExplorerAdpter.FileExploreViewHolder) viewHolder;
            // ItemTouchHelper.LEFT has the value 4, so direction 4 is a left swipe; any other
            // direction, which the flags limit to RIGHT, takes the sync path.
            final FileExploreItem fileExploreItem = adapter.getItem(fileExploreViewHolder);

            // Swipe left deletes, swipe right syncs
            if (direction == 4)
                deletarArquivo(fileExploreItem);
            else
                atualizarArquivo(fileExploreItem);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only swipes get the coloured background and icon; in other action states nothing is
            // drawn here.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;

                // The icon is a square one third of the row height, inset one third from the top
                // and bottom and one third from the swiped edge. For example, a 150 px row gives
                // width 50, so on a right swipe the icon covers x from left+50 to left+100 and y
                // from top+50 to bottom-50.
                float height = (float) itemView.getBottom() - itemView.getTop();
                float width = height / 3;

                Paint p = new Paint();

                if (dX > 0) {
                    p.setColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                    // The background grows with the swipe, spanning from the row's left edge to
                    // dX; with a left edge of 0 and dX of 120 it paints a 120 px strip.
                    RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                    c.drawRect(background, p);

                    Bitmap icon = FileManager.toBitmap(R.drawable.ic_action_sync);
                    RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);

                    c.drawBitmap(icon, null, icon_dest, p);

                } else if (dX < 0) {
                    p.setColor(getActivity().getResources().getColor(R.color.flatAlizarin));
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    c.drawRect(background, p);

                    // mutate gives this Drawable its own state, so tinting it white does not
                    // change the shared delete icon used elsewhere.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_action_delete).mutate();

                    // Drawable.setTint exists only from API 21, so older devices draw the icon
                    // untinted.
                    if (Build.VERSION.SDK_INT >= 21)
                        drawable.setTint(getResources().getColor(R.color.white));

                    Bitmap icon = FileManager.toBitmap(drawable);

                    // Mirrors the right-swipe icon: it sits between two icon widths and one icon
                    // width in from the right edge.
                    RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);

                    c.drawBitmap(icon, null, icon_dest, p);
                }

                // The default drawing, which shifts the row by dX, runs after the background so
                // the row is painted over it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

    };

    /**
     * Tapping a row opens an info dialog for its record; the dialog's first button re-syncs that
     * row and its second deletes it.
     */
    @Override
    public void callItemPressed(FileExploreItem item) {
        FileExploreItem.FileExplore file = null;

        switch (item.getRootType()) {
            case 1:
                file = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(item.getId());
                break;
            case 2:
                file = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(item.getPath());
                break;
            case 3:
                file = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(item.getId()));
                break;
            // Local files are looked up as local basemaps by name and path, not through the tables
            // used for the other types.
            case 4:
                file = Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalBasemap(item.getNome(), item.getPath());
                break;
        }

        // When no record is found, or the root type is not 1 to 4, no dialog is shown.
        if (file != null) {
            DialogUtils.showFileInfoDialog(getContext(), file.getInfo(getContext(), item), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    atualizarArquivo(item);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deletarArquivo(item);
                }
            });
        }
    }

    /**
     * Shows the options menu while one or more rows are selected and hides it when the selection
     * becomes empty; the selected flag itself is not read.
     */
    @Override
    public void onLongPressItem(boolean selected, FileExploreItem item) {
        setHasOptionsMenu(adapter.getSelectedItems().size() > 0);
    }

    /**
     * Deletes one row after confirmation; it serves both the left swipe and the info dialog's
     * delete button.
     */
    private void deletarArquivo(FileExploreItem fileExploreItem) {
        DialogUtils.showConfirmDialog(getContext(),
                                      getString(R.string.app_name),
                                      getContext().getString(R.string.deseja_deletar_arquivo_selecionado),
                                      getContext().getString(R.string.lgn_esri_btn_basic_yes),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {

                                              // The per-type removal matches the options-menu
                                              // delete, but here a failed removal shows an alert
                                              // and leaves the row in place.
                                              boolean successfullyRemoved = false;

                                              switch (fileExploreItem.getRootType()) {
                                                  case 1:
                                                      Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(fileExploreItem.getId());
                                                      successfullyRemoved = Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa);
                                                      FileManager.removeFile(mapa.getUnZipPath());
                                                      break;
                                                  case 2:
                                                      Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(fileExploreItem.getPath());
                                                      successfullyRemoved = Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                                                      break;
                                                  case 3:
                                                      GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(fileExploreItem.getId()));
                                                      successfullyRemoved = Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao);
                                                      break;
                                                  case 4: {
                                                      successfullyRemoved = FileManager.removeFile(fileExploreItem.getPath());
                                                  }
                                                  default:
                                                      break;
                                              }

                                              if (successfullyRemoved) {
                                                  // FileDAO entries are removed only for types 1 to 3,
                                                  // so local files skip this step.
                                                  if (PreferenceManager.hasSyncCenter()) {
                                                      if (fileExploreItem.getRootType() != 4)
                                                          (new FileDAO()).delete(fileExploreItem.getId());
                                                  }
                                                  adapter.removeItem(fileExploreItem);
                                              } else {
                                                  DialogUtils.showAlertDialog(getContext(), getString(R.string.app_name), getString(R.string.alerta_deletar_arquivo));
                                              }
                                              // Refreshes in every case; after a swipe this also
                                              // redraws a row the helper left swiped out, whether
                                              // it was removed or kept.
                                              adapter.notifyDataChanged();
                                          }
                                      },
                                      getContext().getString(R.string.lgn_esri_btn_basic_no),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              // Cancelling only refreshes, which puts a swiped row
                                              // back in place.
                                              adapter.notifyDataChanged();
                                          }
                                      });
    }

    /**
     * Re-syncs one row by passing its record to updateItens in the list for its type; it serves
     * the right swipe and the info dialog's sync button.
     */
    private void atualizarArquivo(FileExploreItem fileExploreItem) {
        try {

            List<Basemap> basemaps = new ArrayList<>();
            List<GrupoEdicao> grupoEdicaos = new ArrayList<>();
            List<Map> mapas = new ArrayList<>();

            // A local file (type 4) leaves all three lists empty, so updateItens gets nothing to
            // update for it.
            switch (fileExploreItem.getRootType()) {
                case 1:
                    mapas.add(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(fileExploreItem.getId()));
                    break;
                case 2:
                    basemaps.add(Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(fileExploreItem.getPath()));
                    break;
                case 3:
                    grupoEdicaos.add(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(fileExploreItem.getId())));
                    break;
            }

            // Any exception from the lookups or the update, including a NumberFormatException from
            // parsing the id, is printed and swallowed.
            FileExploreItem.updateItens(getContext(), basemaps, grupoEdicaos, mapas);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the list is refreshed even after a failure, which also restores a
        // swiped row.
        adapter.notifyDataChanged();
    }

    /**
     * Handles the menu on a root folder row, with rootItem as that root's type, so delete and sync
     * apply to the whole group rather than to selected rows.
     */
    @Override
    public void onMenuItemClick(final int rootItem, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.file_explore_delete:

                DialogUtils.showConfirmDialog(getContext(),
                                              "GISagri",
                                              getContext().getString(R.string.deseja_deletar_arquivos_selecionados),
                                              getContext().getString(R.string.lgn_esri_btn_basic_yes),
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {

                                                      // Each case walks the rows the adapter holds for
                                                      // that group and removes a row only after its record
                                                      // or file was deleted; failures are skipped without
                                                      // any message.
                                                      switch (rootItem){
                                                          case 1:
                                                              // For maps, the unzipped folder is deleted only once
                                                              // the database removal has succeeded.
                                                              for (FileExploreItem fileExploreItem : adapter.getItemByGroup(1)) {
                                                                  Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(fileExploreItem.getId());
                                                                  if (Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(mapa)) {
                                                                      FileManager.removeFile(mapa.getUnZipPath());
                                                                      adapter.removeItem(fileExploreItem);
                                                                      if (PreferenceManager.hasSyncCenter())
                                                                          (new FileDAO()).delete(fileExploreItem.getId());
                                                                  }
                                                              }
                                                              break;

                                                          case 2:
                                                              for (FileExploreItem fileExploreItem : adapter.getItemByGroup(2)) {
                                                                  Basemap basemap = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsBypath(fileExploreItem.getPath());
                                                                  if (Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap)) {
                                                                      adapter.removeItem(fileExploreItem);
                                                                      if (PreferenceManager.hasSyncCenter())
                                                                          (new FileDAO()).delete(fileExploreItem.getId());
                                                                  }
                                                              }
                                                              break;
                                                          case 3:
                                                              for (FileExploreItem fileExploreItem : adapter.getItemByGroup(3))
                                                              {
                                                                  GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Integer.parseInt(fileExploreItem.getId()));
                                                                  if (Database.TABLE_GIS_GRP_EDIT_RUNTIME.delete(grupoEdicao))
                                                                  {
                                                                      adapter.removeItem(fileExploreItem);
                                                                      if (PreferenceManager.hasSyncCenter())
                                                                          (new FileDAO()).delete(fileExploreItem.getId());
                                                                  }
                                                              }
                                                              break;
                                                          case 4:
                                                              // Local files are removed only from disk and from
                                                              // the list; no FileDAO entry is touched for them.
                                                              for (FileExploreItem fileExploreItem : adapter.getItemByGroup(4))
                                                                  if (FileManager.removeFile(fileExploreItem.getPath()))
                                                                      adapter.removeItem(fileExploreItem);
                                                              break;
                                                      }
                                                      // The list is refreshed once after all removals; the
                                                      // options menu is left as it was.
                                                      adapter.notifyDataChanged();
                                                  }
                                              },
                                              getContext().getString(R.string.lgn_esri_btn_basic_no),
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      adapter.notifyDataChanged();
                                                  }
                                              });
                break;
            case R.id.file_explore_sync:
                try
                {
                    List<Basemap> basemaps = new ArrayList<>();
                    List<GrupoEdicao> grupoEdicaos = new ArrayList<>();
                    List<Map> mapas = new ArrayList<>();

                    // This sync ignores the listed rows and loads records straight from the
                    // database: every downloaded runtime map, every offline basemap, or the edit
                    // groups of the logged-in user. Type 4 loads nothing.
                    switch (rootItem)
                    {
                        case 1:
                            mapas.addAll(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps());
                            break;
                        case 2:
                            basemaps.addAll(Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps());
                            break;
                        case 3:
                            // Edit groups are limited to those of the user returned by
                            // GISagriApplication.getLoggedUser.
                            grupoEdicaos.addAll(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditByUser(GISagriApplication.getLoggedUser().getCdUsuario()));
                            break;
                    }

                    // Unlike the other sync paths, this one does not refresh the list afterwards;
                    // an exception is printed and the method returns normally.
                    FileExploreItem.updateItens(getContext(), basemaps, grupoEdicaos, mapas);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }
}
