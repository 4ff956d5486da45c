/*
 * Describes an editable group for a user and supplies its details to the file browser. The Gson
 * annotations map JSON keys onto the id, user, name and service URL, while the four unannotated
 * extent fields keep their field names. The extent is held as lower-left and upper-right corners
 * and converted to and from an Envelope. The geodatabase path is not stored but looked up by name
 * each time, and getInfo renders the details rows for a FileExploreItem.
 */
package com.telrenor.gisagri.models;

import android.content.Context;

import com.esri.core.geometry.Envelope;
import com.google.gson.annotations.SerializedName;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;

public class GrupoEdicao implements FileExploreItem.FileExplore {
    @SerializedName("CD_GRP_EDIT")
    private long cdGrpEdit;
    @SerializedName("CD_USUARIO")
    private long cdUsuario;
    @SerializedName("NM_GRP_EDIT")
    private String nmGrpEdit;
    @SerializedName("URL_FSERVICE")
    private String urlFService;
    private double urX;
    private double urY;
    private double llX;
    private double llY;

    public GrupoEdicao() {
    }

    public GrupoEdicao(long cdGrpEdit, long cdUsuario, String nmGrpEdit, String urlFService) {
        this.cdGrpEdit = cdGrpEdit;
        this.cdUsuario = cdUsuario;
        this.nmGrpEdit = nmGrpEdit;
        this.urlFService = urlFService;
    }

    /**
     * Equality uses cdGrpEdit alone, so two groups with the same id but different names or extents
     * count as equal; hashCode hashes the same field to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof GrupoEdicao))
            return false;

        GrupoEdicao fileObj = (GrupoEdicao) obj;

        return cdGrpEdit == fileObj.cdGrpEdit;
    }

    @Override
    public int hashCode() {
        return (int) (cdGrpEdit ^ (cdGrpEdit >>> 32));
    }

    public long getCdGrpEdit() {
        return cdGrpEdit;
    }

    public GrupoEdicao setCdGrpEdit(long cdGrpEdit) {
        this.cdGrpEdit = cdGrpEdit;
        return this;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public GrupoEdicao setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
        return this;
    }

    public String getNmGrpEdit() {
        return nmGrpEdit;
    }

    public GrupoEdicao setNmGrpEdit(String nmGrpEdit) {
        this.nmGrpEdit = nmGrpEdit;
        return this;
    }

    public String getUrlFService() {
        return urlFService;
    }

    public GrupoEdicao setUrlFService(String urlFService) {
        this.urlFService = urlFService;
        return this;
    }

    public double getUrX() {
        return urX;
    }

    public void setUrX(double urX) {
        this.urX = urX;
    }

    public double getUrY() {
        return urY;
    }

    public void setUrY(double urY) {
        this.urY = urY;
    }

    public double getLlX() {
        return llX;
    }

    public void setLlX(double llX) {
        this.llX = llX;
    }

    public double getLlY() {
        return llY;
    }

    public void setLlY(double llY) {
        this.llY = llY;
    }

    /**
     * Builds a new Envelope from the stored corners in xmin, ymin, xmax, ymax order; with no
     * extent set, all four are 0.
     */
    public Envelope getExtent() {
        return new Envelope(llX, llY, urX, urY);
    }

    /**
     * Copies the envelope's min and max into the corner fields, so getExtent afterwards returns an
     * equal box; the passed Envelope itself is not kept.
     */
    public GrupoEdicao setExtent(Envelope extent) {
        this.llX = extent.getXMin();
        this.llY = extent.getYMin();
        this.urX = extent.getXMax();
        this.urY = extent.getYMax();
        return this;
    }

    /**
     * Derived from nmGrpEdit through PreferenceManager on every call, so changing the name changes
     * the path that getRootItens measures.
     */
    public String getGeodatabasepath() {
        return PreferenceManager.getInstance().getEditableGeodatabasePath(nmGrpEdit);
    }

    /**
     * Returns three rows in order: name, a fixed type label and size. The size comes from the
     * passed item, not from this object; for a row built by getRootItens, that is the byte count
     * of the geodatabase path, formatted by FileManager.
     */
    @Override
    public ArrayList<FileExploreInfo> getInfo(Context context, FileExploreItem fileExploreItem) {
        ArrayList<FileExploreInfo> fileExploreInfos = new ArrayList<>();

        fileExploreInfos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.nome))
                .setDescription(nmGrpEdit));
        fileExploreInfos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.tipo))
                .setDescription(context.getString(R.string.listedits)));
        fileExploreInfos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.tamanho))
                .setDescription(FileManager.fileSizeConversionToShow(fileExploreItem.getSize())));

        return fileExploreInfos;
    }
}
