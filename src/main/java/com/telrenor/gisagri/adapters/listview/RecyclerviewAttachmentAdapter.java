/*
 * Shows the attachments of one form question as thumbnails. Tapping a thumbnail opens the file in
 * an external image viewer, and the remove button deletes the attachment after a confirmation
 * dialog. The question's properties map can hold a "maxFilesize" limit in MB, read by validaAnexo
 * and getMaxFileSize so callers can check a file before addAnexo, and a "maxFiles" count that
 * decides after a deletion whether the add-attachment layout is enabled. The attachment list is
 * the caller's own list, changed in place.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.utils.ColorUtils;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ImageUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecyclerviewAttachmentAdapter extends
        RecyclerView.Adapter<RecyclerviewAttachmentAdapter.MyViewHolder> {

    private static final String TAG = "RecyclerviewAttachmentAdapter";
    /**
     * Attachments in display order, newest first; the constructor replaces this default with the
     * caller's list.
     */
    List<WorkflowResposta> anexos = new ArrayList<>();
    Context context;
    private WorkflowFormData questao;
    /**
     * Caller's add-attachment layout, enabled or disabled here after a deletion.
     */
    private LinearLayout lnltAddAnexo;

    public RecyclerviewAttachmentAdapter(List<WorkflowResposta> anexos, Context context, LinearLayout lnltAddAnexo, WorkflowFormData questao) {
        this.anexos = anexos;
        this.context = context;
        this.lnltAddAnexo = lnltAddAnexo;
        this.questao = questao;
    }

    public void addAnexo(WorkflowResposta anexo) {
        // Tags the answer with the question's field and inserts it at index 0 so it shows first;
        // no notify is sent here, so the caller must refresh the adapter.
        anexo.setIdQuestao(questao.getField());
        anexos.add(0,anexo);
    }
    public boolean validaAnexo(File file) {

        boolean fileValid = true;
        // Without a "maxFilesize" key every file passes; a limit of zero or less rejects every
        // file, and a non-numeric value makes parseInt throw NumberFormatException.
        if (questao.getProperties().containsKey("maxFilesize")) {

            long maxSize = Integer.parseInt(questao.getProperties().get("maxFilesize"));
            long length = (file.length() + 1023) / 1024; // Size in KB
            // Both divisions round up to whole MB: 1,900,000 bytes gives 1856 KB, then 2 MB, so it
            // fails a limit of 1.
            length = (length + 1023) / 1024; // Size in MB

            // A limit of 1 accepts up to 1,048,576 bytes (1024 KB, then 1 MB), but one byte more
            // becomes 1025 KB and then 2 MB; an empty file counts as 0 MB and passes any positive
            // limit.
            fileValid = maxSize > 0 && maxSize >= length;
        }

        return fileValid;
    }
    /**
     * Returns 0 when the question sets no size limit; parsing follows the same rules as
     * validaAnexo.
     */
    public long getMaxFileSize() {

        long maxSize  = 0;
        if (questao.getProperties().containsKey("maxFilesize")) {

            maxSize = Integer.parseInt(questao.getProperties().get("maxFilesize"));
        }

        return maxSize;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_attachment_item, parent, false);

        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        try {
            // Decodes the thumbnail at 128x128 from the file path stored as the answer; an
            // IOException is logged and the image view keeps whatever it showed before.
            ImageUtils.setImageViewFromPath(holder.imageView, anexos.get(position).getResposta(), 128, 128);
        } catch (IOException e) {
            ExceptionManager.manageException(TAG, "onBindViewHolder", e);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The content Uri uses the authority "<package name>.provider", and the
                    // read-grant flag lets the viewer app open it; any failure, such as no app to
                    // handle the intent, is logged and shown as an error toast.
                    Uri photoURI = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            new File(anexos.get(position).getResposta()));
                    intent.setDataAndType(photoURI, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    ExceptionManager.manageException(getClass().getName(), "onBindViewHolder > setOnClickListener ", e);
                    Toast.makeText(context, R.string.dlg_error, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Tints the remove button's compound drawables white before wiring its click.
        Drawable drawables[] = holder.button.getCompoundDrawables();
        ColorUtils.colorizeDrawables(drawables, ResourcesUtil.getColorFromResources(R.color.white));
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showConfirmDialog(context, "GISagri",
                        context.getResources().getString(R.string.deseja_deletar_anexo),
                        context.getResources().getString(R.string.label_sim),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                anexos.remove(position);
                                // With a "maxFiles" property the add layout is enabled only while
                                // the question's answer list has fewer entries than that number;
                                // e.g. "3" with 2 answers enables it and with 3 disables it.
                                if (questao.getProperties().size() > 0
                                        && questao.getProperties().containsKey("maxFiles"))
                                    lnltAddAnexo.setEnabled(questao.getListaResposta().size() < Integer.parseInt(questao.getProperties().get("maxFiles")) ? true : false);

                                // Rebinds every row because the positions after the removed one
                                // have shifted.
                                notifyDataSetChanged();
                            }
                        },
                        context.getResources().getString(R.string.label_nao), null);
            }
        });

    }
    @Override
    public int getItemCount() {
        return anexos.size();
    }


    /**
     * Keeps the thumbnail view and the remove button of one attachment row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        Button button;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageview);
            button = (Button) view.findViewById(R.id.bttnRemoverAnexo);
        }
    }

    public void refreshAttachButton() {
    }

}
