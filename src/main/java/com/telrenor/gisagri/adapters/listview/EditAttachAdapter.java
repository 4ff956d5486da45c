/*
 * Shows a feature's attachments in a RecyclerView as a thumbnail, a name and a remove button, and
 * saves picked files to a geodatabase feature table. The constructor fixes the mode once. With a
 * feature, the list holds AttachmentInfo entries whose data is fetched from the table; without
 * one, it holds local File entries. Each bind builds the thumbnail for its mode and wires a
 * confirm dialog whose yes action drops the row, also deleting the stored attachment in
 * AttachmentInfo mode. saveAttachment writes the File entries to a feature id.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.core.geodatabase.GeodatabaseFeature;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.map.AttachmentInfo;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class EditAttachAdapter extends RecyclerView.Adapter<EditAttachAdapter.AttachsViewHolder> {
    /**
     * Raw list held by reference from the caller; it holds AttachmentInfo or File entries, as type
     * says, and is changed in place by the add methods and the remove dialogs.
     */
    ArrayList itens;
    private Context context;
    private GeodatabaseFeatureTable gdbFeatureTable;
    private GeodatabaseFeature gdbFeature;

    /**
     * Element class chosen in the constructor; onBindViewHolder casts each entry to it, so every
     * entry in the list must match it.
     */
    private Class type;

    public EditAttachAdapter(Context context,
                             ArrayList itens,
                             GeodatabaseFeatureTable gdbFeatureTable,
                             GeodatabaseFeature gdbFeature) {
        this.context = context;
        this.gdbFeatureTable = gdbFeatureTable;
        this.gdbFeature = gdbFeature;

        try {

            // A null feature switches the adapter to File mode, where rows come from local files
            // rather than from the table.
            if (gdbFeature != null)
                this.type = AttachmentInfo.class;
            else
                this.type = File.class;

            this.itens = itens;
        } catch (Exception e) {
            Log.e("EditAttachAdapter", "", e);
        }
    }

    @Override
    public AttachsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(this.context).inflate(R.layout.item_list_edit_attachs, null);
        AttachsViewHolder requerente = new AttachsViewHolder(view);

        return requerente;
    }

    @Override
    public void onBindViewHolder(AttachsViewHolder holder, final int position) {

        try {

            if (type.equals(AttachmentInfo.class)) {

                final AttachmentInfo currentItem = (AttachmentInfo) itens.get(position);

                if (currentItem != null) {

                    // Asks the table for this attachment's data by feature id and attachment id;
                    // get waits for the stream before the thumbnail is built, so binding blocks
                    // the thread that calls it.
                    Future future = gdbFeatureTable.retrieveAttachment(this.gdbFeature.getId(), currentItem.getId(), null);
                    InputStream inputStream = (InputStream) future.get();

                    holder.imvwAnexo.setImageBitmap(FileManager.createThumbnail(inputStream));
                    holder.txvwNomeAnexo.setText(currentItem.getName());

                    holder.bttnRemoverAnexo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Only the yes button gets an action; the no button is given a null
                            // listener.
                            DialogUtils.showConfirmDialog(context,
                                    "GISagri",
                                    context.getResources().getString(R.string.deseja_deletar_anexo),
                                    context.getResources().getString(R.string.label_sim),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            // Deletes the stored attachment first, then drops the
                                            // entry at the position captured when the row was
                                            // bound and redraws every row.
                                            gdbFeatureTable.deleteAttachment(gdbFeature.getId(), currentItem.getId());
                                            itens.remove(position);
                                            notifyDataSetChanged();
                                        }
                                    },
                                    context.getResources().getString(R.string.label_nao), null);
                        }
                    });
                }
            } else {

                // File mode reads the thumbnail straight from the local file, with no table
                // access.
                final File currentItem = (File) itens.get(position);

                if (currentItem != null) {

                    holder.imvwAnexo.setImageBitmap(FileManager.createThumbnail(currentItem));
                    holder.txvwNomeAnexo.setText(currentItem.getName());

                    holder.bttnRemoverAnexo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            DialogUtils.showConfirmDialog(context,
                                    "GISagri",
                                    context.getResources().getString(R.string.deseja_deletar_anexo),
                                    context.getResources().getString(R.string.label_sim),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            // In File mode only the list entry is removed; nothing
                                            // in the table is touched.
                                            itens.remove(position);
                                            notifyDataSetChanged();
                                        }
                                    },
                                    context.getResources().getString(R.string.label_nao), null);
                        }
                    });
                }
            }
        } catch (Exception ex) {

            // Any failure while binding, including a failed or interrupted attachment fetch, is
            // logged and the row's views stay as they were.
            Log.e("EditAttachAdapter", "onBindViewHolder", ex);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows; unlike the dependence list there is no placeholder row
        // here.
        return itens.size();
    }

    /**
     * Appends to the held list and redraws every row; the entry has to match the constructor's
     * mode because binding casts to it.
     */
    public void addAttachment(AttachmentInfo attachment) {
        itens.add(attachment);
        notifyDataSetChanged();
    }

    public void addAttachment(File attachment) {
        itens.add(attachment);
        notifyDataSetChanged();
    }

    //region Object Attachments
    public void saveAttachment(long feature) {

        try {

            Object item;

            // Each File is added to the feature with the given id. The loop stops at the first
            // element that is not a File. An exception from any add ends it, leaving later files
            // unsaved, and is thrown on so that the caller reports the failure.
            for (Object obj : itens) {

                if (obj instanceof File) {

                    item = (File) obj;
                    // The content type is looked up from the file name's extension, so a path
                    // ending in .jpg maps to image/jpeg; an unknown extension gives null, which is
                    // passed on unchanged.
                    FileNameMap fnm = URLConnection.getFileNameMap();

                    String contentPath = fnm.getContentTypeFor(((File) item).getAbsolutePath());

                    // Adds the file under the given feature id with the looked-up content type.
                    gdbFeatureTable.addAttachment(feature, ((File) item), contentPath, null);

                    // After each add, waits for the feature's attachment infos before moving on to
                    // the next file.
                    Future query = gdbFeatureTable.queryAttachmentInfos(feature, null);
                    ArrayList<AttachmentInfo> infos = (ArrayList<AttachmentInfo>) query.get();

                    int i = infos.size();

                } else {

                    break;
                }
            }

        } catch (IOException e) {
            // Checked failures are wrapped in RuntimeException, keeping the original as its cause,
            // so callers need no throws clause.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    //endregion

    public class AttachsViewHolder extends RecyclerView.ViewHolder {

        ImageView imvwAnexo;

        TextView txvwNomeAnexo;

        Button bttnRemoverAnexo;

        public AttachsViewHolder(View view) {

            super(view);

            // The three child views are looked up once per holder, so each bind reuses them
            // without searching the layout again.
            imvwAnexo = (ImageView) view.findViewById(R.id.imvwAnexo);
            txvwNomeAnexo = (TextView) view.findViewById(R.id.txvwNomeAnexo);
            bttnRemoverAnexo = (Button) view.findViewById(R.id.bttnRemoverAnexo);
        }
    }
}
