/*
 * Builds the flat list of rows for a file browser over downloaded maps, basemaps, local basemaps
 * and editable groups. It can also start a background update of chosen items. getRootItens emits
 * each category as a folder header followed by its file rows, and addBasemaps is shared by both
 * basemap categories. rootType ties every row to its category, and isRootFolder tells headers from
 * files. updateItens runs the map, basemap and editable updates on one worker thread, while a
 * handler on the calling thread swaps progress dialogs in response to the messages those updates
 * post.
 */
package com.telrenor.gisagri.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.sync.UpdateHandler;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.ProgressUtil;

import java.util.ArrayList;
import java.util.List;

public class FileExploreItem {
    // type
    public static final int ROOT_ITEM_MAPA = 1;
    public static final int ROOT_ITEM_MAPA_BASE = 2;
    public static final int ROOT_ITEM_EDITAVEIS = 3;
    public static final int ROOT_ITEM_MAPA_BASE_LOCAL = 4;

    /**
     * Implemented by model types that describe a row as title/description pairs for a details
     * view; GrupoEdicao fills it from its own name and the passed item's size.
     */
    public interface FileExplore {
        ArrayList<FileExploreInfo> getInfo(Context context, FileExploreItem fileExploreItem);
    }

    private String nome;
    private String path;
    private String id;
    private boolean isFile;
    private boolean isSelected;
    private int rootType;
    /**
     * For header rows this holds a count of records; for file rows it holds a size in bytes
     * measured from the file or folder on disk.
     */
    private long size;

    public String getId() {
        return id;
    }

    public FileExploreItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getNome() {
        return nome;
    }

    public FileExploreItem setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public boolean isFile() {
        return isFile;
    }

    public FileExploreItem isFile(boolean file) {
        isFile = file;
        return this;
    }

    public int getRootType() {
        return rootType;
    }

    public FileExploreItem setRootType(int rootType) {
        this.rootType = rootType;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileExploreItem setPath(String path) {
        this.path = path;
        return this;
    }

    public long getSize() {
        return size;
    }

    public FileExploreItem setSize(long size) {
        this.size = size;
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public FileExploreItem isSelected(boolean selected) {
        isSelected = selected;
        return this;
    }

    /**
     * Se rootType > 0 e path for nulo ou vazio, entao é root folder.
     *
     * @return
     */
    public boolean isRootFolder() {
        // Header rows are built without a path. A header with rootType 1 and a null path is a root
        // folder, while a file row with rootType 1 and a path is not. An item left at rootType 0
        // is never one.
        return (rootType > 0 && (path == null || path.isEmpty()));
    }

    /**
     * Retorna o icone do arquivo
     *
     * @return
     */
    @DrawableRes
    public int getIcon() {
        // Only isFile decides the icon; headers are built with isFile(false), so they get the
        // folder icon.
        return !isFile ? R.drawable.ic_folder_black_24dp : R.drawable.ic_insert_drive_file_black_24dp;
    }

    /**
     * Rows are appended in a fixed order: maps header and rows, basemaps header and rows, local
     * basemaps header and rows, then editables header and rows. Each header's count is taken
     * before the size filter, so it can exceed the number of rows shown under it.
     */
    public static List<FileExploreItem> getRootItens(Context context) {
        // init
        List<FileExploreItem> items = new ArrayList<>();

        try {
            items.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas))
                    .setRootType(ROOT_ITEM_MAPA)
                    .setSize(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps().size()));

            List<Map> mapas = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

            for (Map map : mapas) {
                java.io.File file = new java.io.File(map.getUnZipPath());

                // tamanho do arquivo/diretorio
                long size = file.isDirectory() ? FileManager.folderSize(file) : file.length();

                // Only entries with bytes on disk get a row.
                if (size > 0) {
                    items.add(new FileExploreItem()
                            .setId(map.getCdMapaRuntime())
                            .setNome(map.getName())
                            .setRootType(ROOT_ITEM_MAPA)
                            .setPath(map.getUnZipPath())
                            .isFile(true)
                            .setSize(size));
                }
            }


            List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps(false);
            items.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas_base))
                    .setRootType(ROOT_ITEM_MAPA_BASE)
                    .setSize(basemaps.size()));

            items.addAll(addBasemaps(basemaps));


            List<Basemap> basemapsLocais = Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalsBasemaps();
            items.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.root_item_mapas_base_local))
                    .setRootType(ROOT_ITEM_MAPA_BASE_LOCAL)
                    .setSize(basemapsLocais.size()));

            items.addAll(addBasemaps(basemapsLocais));

            items.add(new FileExploreItem()
                    .isFile(false)
                    .setNome(context.getString(R.string.listedits))
                    .setRootType(ROOT_ITEM_EDITAVEIS)
                    .setSize(Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditWithGdbByUser(GISagriApplication.getLoggedUser().getCdUsuario()).size()));

            // Editable groups are read for the logged-in user, so this section depends on the
            // current session.
            List<GrupoEdicao> editaveis = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditWithGdbByUser(GISagriApplication.getLoggedUser().getCdUsuario());

            for (GrupoEdicao editavel : editaveis) {
                java.io.File file = new java.io.File(editavel.getGeodatabasepath());

                // tamanho do arquivo/diretorio
                long size = file.isDirectory() ? FileManager.folderSize(file) : file.length();

                if (size > 0) {
                    items.add(new FileExploreItem()
                            .setId(String.valueOf(editavel.getCdGrpEdit()))
                            .setNome(editavel.getNmGrpEdit())
                            .setRootType(ROOT_ITEM_EDITAVEIS)
                            .setPath(editavel.getGeodatabasepath())
                            .isFile(true)
                            .setSize(size));
                }
            }
        } catch (Exception ex) {
            // Any failure ends the listing early. Rows added before it stay and are returned, so a
            // failure while reading editables still yields the map and basemap sections.
            ExceptionManager.manageException("FileExploreItem", "getRootItens", ex);
        }

        return items;
    }

    /**
     * Turns basemap records into file rows, skipping default basemaps and those whose unzipped
     * path holds no bytes. The category comes from the id's sign, not from which list was passed.
     * For example, cdBasemap -3 gives ROOT_ITEM_MAPA_BASE_LOCAL (4), and cdBasemap 7 gives
     * ROOT_ITEM_MAPA_BASE (2).
     */
    private static List<FileExploreItem> addBasemaps(List<Basemap> basemaps) {
        List<FileExploreItem> items = new ArrayList<>();

        for (Basemap basemap : basemaps) {
            if (!basemap.isDefault()) {
                java.io.File file = new java.io.File(basemap.getPathUnZip());

                // tamanho do arquivo/diretorio
                long size = file.isDirectory() ? FileManager.folderSize(file) : file.length();

                if (size > 0) {
                    items.add(new FileExploreItem()
                            .setId(String.valueOf(basemap.getCdBasemap()))
                            .setNome(basemap.getNome())
                            .setRootType(basemap.getCdBasemap() < 0 ? ROOT_ITEM_MAPA_BASE_LOCAL : ROOT_ITEM_MAPA_BASE)
                            .setPath(basemap.getPathUnZip())
                            .isFile(true)
                            .setSize(size));
                }
            }
        }

        return items;
    }

    /**
     * Efetua update dos mapas, basemaps e editaveis
     *
     * @param context
     * @param mapas
     * @param basemaps
     * @param editaveis
     */
    public static void updateItens(final Context context, final List<com.telrenor.gisagri.models.Basemap> basemaps, final List<GrupoEdicao> editaveis, final List<Map> mapas) {

        // All three dialogs are created up front on the calling thread and shared with the worker
        // and UpdateHandler, so the handler below can dismiss whichever one is showing.
        final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(context);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(context);
        final ProgressDialog indeterminateSyncProgress = ProgressUtil.indeterminateSyncProgressDialog(context);

        final Handler handlerProgress = new ProgressHandler(downloadProgress);

        // handler para todos os processos
        final Handler handlerDialog = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // At most one dialog is dismissed per message, checked in the order download,
                // unzip, sync, before any new one is shown. A message carrying downloadProgress
                // while the sync dialog is up therefore closes sync first.
                if (downloadProgress.isShowing()) {
                    downloadProgress.dismiss();
                } else if (unzipProgress.isShowing()) {
                    unzipProgress.dismiss();
                } else if (indeterminateSyncProgress.isShowing()) {
                    indeterminateSyncProgress.dismiss();
                }

                // A ProgressDialog in obj is shown, and the string DONE opens the success dialog.
                // Any other obj, or a null one, only dismisses.
                if (msg.obj != null) {
                    if (msg.obj instanceof ProgressDialog) {
                        ProgressDialog progressDialog = (ProgressDialog) msg.obj;

                        progressDialog.show();
                    } else if (msg.obj instanceof String && msg.obj.equals("DONE")) {
                        DialogUtils.showSuccessDialog(context, context.getString(R.string.evt_nevt_dlg_tit_success), context.getString(R.string.sync_com_sucesso));
                    }
                }
            }
        };

        // The three update calls run in sequence on this one thread, in the order maps, basemaps,
        // editables.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The first message shows the sync dialog before any update work begins.
                Message msg = new Message();
                msg.obj = indeterminateSyncProgress;
                handlerDialog.sendMessage(msg);

                // atualiza o mapa
                UpdateHandler.updateMapa(mapas, unzipProgress, downloadProgress, handlerProgress, handlerDialog);

                UpdateHandler.updateBasemap(basemaps, unzipProgress, downloadProgress, handlerProgress, handlerDialog);

                UpdateHandler.updateEditaveis(editaveis, context, handlerDialog);
            }
        }).start();
    }
}
