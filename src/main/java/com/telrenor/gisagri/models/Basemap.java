/*
 * Describes a base map that is either a local tile package or an online map. A local map has a zip
 * path, a creation date and a bounding rectangle. An online map has an identifier, a thumbnail, a
 * provider and the ArcGIS map type. The two constructors fill these separate field sets, and only
 * the online one sets the online flag, which equals uses to choose its comparison key. Most
 * setters return this so calls can be chained, and getInfo builds the rows shown for the map in a
 * file explorer.
 */
package com.telrenor.gisagri.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.esri.android.map.MapOptions;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.FileManager;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Classe que representa um basemap.
 */
public class Basemap implements Serializable, FileExploreItem.FileExplore {

    /**
     * Fixed serialization version for the Serializable contract.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identificador do basemap.
     */
    private long cdBasemap;

    /**
     * Nome do basemap.
     */
    private String nome;

    /**
     * Uri do arquivo .zip
     */
    private String urlZip;

    /**
     * Caminho para o arquivo descompactado.
     */
    private String pathUnZip;

    /**
     * Data de criação do arquivo zip.
     */
    private Date dataCriacao;


    /**
     * Coordenadas do retângulo delimitador do mosaico {@link #llX},
     * {@link #llY}, {@link #urX}, {@link #urY} (lower left x, lower left y,
     * upper right x, upper right y)
     */
    private double urX, urY, llX, llY;

    /**
     * Set true only by the online constructor; this class has no setter for it, so the flag is
     * fixed at creation.
     */
    private boolean online;

    /**
     * ID online basemaps
     */
    private String onlineId;

    /**
     * Imagem
     */
    private Bitmap onlineThumbnail;

    /**
     * Basemap correspondente na lib
     */
    private MapOptions.MapType onlineBasemapType;

    /**
     * Provider
     */
    private String basemapProvider;

    /**
     * Marks whether the map is selected in a gallery; it plays no part in equals.
     */
    private boolean gallerySelected;

    /**
     * Local-file constructor; the int code widens into the long field, the online fields stay null
     * and online stays false.
     */
    public Basemap(int cdBasemap, String dcrNome, String dcrPath, Date dataCriacaoArquivo, double urX, double urY, double llX, double llY) {
        this.nome = dcrNome;
        this.cdBasemap = cdBasemap;
        this.urlZip = dcrPath;
        this.dataCriacao = dataCriacaoArquivo;
        this.urX = urX;
        this.urY = urY;
        this.llX = llX;
        this.llY = llY;
    }

    /**
     * Online constructor; cdBasemap stays 0 and the zip, date and rectangle fields stay unset, so
     * such objects are told apart only by onlineId.
     */
    public Basemap(String onlineId, String name, String basemapProvider, Bitmap thumbnail, MapOptions.MapType onlineLibBasemapType) {
        this.online = true;
        this.onlineId = onlineId;
        this.nome = name;
        this.onlineThumbnail = thumbnail;
        this.onlineBasemapType = onlineLibBasemapType;
        this.basemapProvider = basemapProvider;
    }

    public Basemap() {
    }

    /**
     * Método que compara o Cd da classe Basemap contra outro objeto (obj).
     * @param obj
     * @return true: caso CD sejam iguais; false: CD sejam diferentes.
     */
    @Override
    public boolean equals(Object obj) {
        // Local basemaps compare by cdBasemap; online basemaps (all cdBasemap 0) compare by onlineId.
        if (this == obj) return true;
        if (!(obj instanceof Basemap)) return false;
        Basemap other = (Basemap) obj;
        // Example: an online map with onlineId "a" and a local map with cdBasemap 5 give false
        // because the flags differ, while two online maps that both have a null onlineId are
        // equal.
        if (this.online || other.online) {
            return this.online == other.online
                    && (this.onlineId == null ? other.onlineId == null : this.onlineId.equals(other.onlineId));
        }
        // Reached only when both sides are local; for example, codes 5 and 5 give true whatever
        // the names or paths.
        return this.cdBasemap == other.cdBasemap;
    }

    public long getCdBasemap() {
        return cdBasemap;
    }

    /**
     * Fluent setter; it returns the same instance so calls such as setCdBasemap(3).setNome(name)
     * chain.
     */
    public Basemap setCdBasemap(long cdBasemap) { this.cdBasemap = cdBasemap; return this;}

    public String getNome() {
        return nome;
    }

    public Basemap setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public String getUrlZip() {
        return urlZip;
    }

    public Basemap setUrlZip(String urlZip) {
        this.urlZip = urlZip;
        return this;
    }

    public String getPathUnZip() {
        return pathUnZip;
    }

    public Basemap setPathUnZip(String pathUnZip) { this.pathUnZip = pathUnZip; return this;}

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Basemap setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
        return this;
    }

    public double getUrX() {
        return urX;
    }

    public Basemap setUrX(double urX) {
        this.urX = urX;
        return this;
    }

    public double getUrY() {
        return urY;
    }

    public Basemap setUrY(double urY) {
        this.urY = urY;
        return this;
    }

    public double getLlX() {
        return llX;
    }

    public Basemap setLlX(double llX) {
        this.llX = llX;
        return this;
    }

    public double getLlY() {
        return llY;
    }

    public Basemap setLlY(double llY) {
        this.llY = llY;
        return this;
    }


    /**
     * isOnline se e do servidor (online) ou local no aparelho
     * false : indica que e local
     * true : indica que esta online
     *
     * @return
     */
    public boolean isOnline() {
        return online;
    }

    public String getOnlineId() {
        return onlineId;
    }

    public void setOnlineId(String onlineId) {
        this.onlineId = onlineId;
    }

    public Bitmap getOnlineThumbnail() {
        return onlineThumbnail;
    }

    public void setOnlineThumbnail(Bitmap thumbnail) {
        this.onlineThumbnail = thumbnail;
    }

    public MapOptions.MapType getOnlineBasemapType() {
        return onlineBasemapType;
    }

    public void setOnlineBasemapType(MapOptions.MapType onlineBasemapType) {
        this.onlineBasemapType = onlineBasemapType;
    }

    public String getBasemapProvider() {
        return basemapProvider;
    }

    public void setBasemapProvider(String basemapProvider) {
        this.basemapProvider = basemapProvider;
    }

    public boolean isGallerySelected() {
        return gallerySelected;
    }

    public void setGallerySelected(boolean gallerySelected) {
        this.gallerySelected = gallerySelected;
    }

    /**
     * Default-map flag; its setter below overloads the name isDefault and returns this like the
     * other fluent setters.
     */
    private boolean isDefault;

    public boolean isDefault() {
        return isDefault;
    }

    public Basemap isDefault(boolean aDefault) {
        isDefault = aDefault;
        return this;
    }

    /**
     * Builds four rows in order: name, type label, size taken from the explorer item and formatted
     * by FileManager, and creation date.
     */
    @Override
    public ArrayList<FileExploreInfo> getInfo(Context context, FileExploreItem item) {
        ArrayList<FileExploreInfo> fileInfos = new ArrayList<FileExploreInfo>();
        fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.nome)).setDescription(nome));
        fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.tipo)).setDescription(context.getString(R.string.mapabase)));
        fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.tamanho)).setDescription(FileManager.fileSizeConversionToShow(item.getSize())));
        // The date style is fixed to Brazilian Portuguese short form, whatever the device locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("pt", "BR"));
        // Requires dataCriacao to be non-null, which the local-file constructor supplies from its
        // date argument.
        String formattedDate = df.format(dataCriacao);
        fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.data_criacao)).setDescription(formattedDate));
        return fileInfos;
    }
}
