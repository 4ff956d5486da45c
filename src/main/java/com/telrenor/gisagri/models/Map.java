package com.telrenor.gisagri.models;

import android.content.Context;

import com.esri.core.geometry.Envelope;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Representa um Mapa
 */
public class Map implements Serializable, FileExploreItem.FileExplore {

	/**
	 * Keep this value unchanged, or Map objects serialized earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String cdMapaRuntime;
	private String name;
	private String description;
	/** Caminho para baixar o arquivo, ou URL */
	private String downloadPath;
	/** Boolean para indiciar localização de um mapa próximo */
	private boolean isNear;
	/**
	 * Este mapa não baixa arquivos. Apenas abre um mapa externo por informar uma URL.
	 */
	private boolean externalMap;

	private Date dataDownload;
	/** Extent do mapa */
	private double urX, urY, llX, llY;
	/** Basemap usado neste mapa */
	private List<Basemap> basemaps = new ArrayList<>();

	/** Caminho onde o arquivo .zip é descompactado */
	private String unZipPath;
	/** Data criação do arquivo no server*/
	private Date dataCriacaoArquivo;

	private String geoDatabaseName;

	/**
	 * isNear starts false. basemaps starts as an empty list, so getBasemaps is non-null unless
	 * setBasemaps(null) is called.
	 */
	public Map() {
		this.isNear = false;
	}

	/**
	 * dataDownload, unZipPath, geoDatabaseName and externalMap are not set here and keep null or
	 * false.
	 */
	public Map(final String cdMapaRuntime, final String name, final String description, final String downloadPath,
			   final Date dataCriacaoArquivo, final double urX, final double urY, final double llX, final double llY) {
		this.cdMapaRuntime = cdMapaRuntime;
		this.name = name;
		this.description = description;
		this.downloadPath = downloadPath;
		this.urX = urX;
		this.urY = urY;
		this.llX = llX;
		this.llY = llY;
		this.dataCriacaoArquivo = dataCriacaoArquivo;
		this.isNear = false;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getDownloadPath() {
		return this.downloadPath;
	}

	public void setDownloadPath(final String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getCdMapaRuntime() {
		return this.cdMapaRuntime;
	}

	public void setCdMapaRuntime(final String cdMapaRuntime) {
		this.cdMapaRuntime = cdMapaRuntime;
	}

	public Date getDataCriacaoArquivo() {
		return this.dataCriacaoArquivo;
	}

	public void setDataCriacaoArquivo(final Date dataCriacaoArquivo) {
		this.dataCriacaoArquivo = dataCriacaoArquivo;
	}

	public String getUnZipPath() {
		return this.unZipPath;
	}

	public void setUnZipPath(final String unZipPath) {
		this.unZipPath = unZipPath;
	}

	public double getUrX() {
		return this.urX;
	}

	public void setUrX(final double urX) {
		this.urX = urX;
	}

	public double getUrY() {
		return this.urY;
	}

	public void setUrY(final double urY) {
		this.urY = urY;
	}

	public double getLlX() {
		return this.llX;
	}

	public void setLlX(final double llX) {
		this.llX = llX;
	}

	public double getLlY() {
		return this.llY;
	}

	public void setLlY(final double llY) {
		this.llY = llY;
	}

	/**
	 * Maps are equal by cdMapaRuntime alone; name, paths and extent are ignored.
	 */
	@Override
	public boolean equals(final Object obj) {
		return this.cdMapaRuntime.equals(((Map) obj).cdMapaRuntime);
	}

	@Override
	public int hashCode() {
		return this.cdMapaRuntime == null ? 0 : this.cdMapaRuntime.hashCode();
	}

	public Date getDataDownload() {
		// A map never downloaded reports the epoch, which sorts before any real download time,
		// instead of null.
		if (this.dataDownload == null) {
			return new Date(0);
		} else {
			return this.dataDownload;
		}
	}

	public void setDataDownload(final Date dataDownload) {
		this.dataDownload = dataDownload;
	}

	public String getGeoDatabaseName() {
		return this.geoDatabaseName;
	}

	public void setGeoDatabaseName(final String geoDatabaseName) {
		this.geoDatabaseName = geoDatabaseName;
	}

    public List<Basemap> getBasemaps() {
        return basemaps;
    }

    public void setBasemaps(final List<Basemap> arrBasemaps) {
        this.basemaps = arrBasemaps;
    }

	/**
	 * Retorna o extent do mapa
	 *
	 * @return extent do mapa
	 */
	public Envelope getExtent() {
		// Envelope takes minimum x and y first, then maximum. Lower-left (10, 20) and upper-right
		// (30, 40) give the box 10..30 by 20..40.
		return new Envelope(this.llX, this.llY, this.urX, this.urY);
	}

	/**
	 * Retorna o file referente do thumbnail para este mapa
	 * @return file do thumbnail, ou null se não existir
	 */
	public File getThumbnailFile() {
		File file;
		try {

			// Def: onde está a pasta de thumbnail?
			File thumbnailDirectory = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "thumbnails");
			if (thumbnailDirectory != null && thumbnailDirectory.exists()) {

				// The thumbnail is named after the last path segment of downloadPath, with ".zip"
				// changed to ".jpg". For example "mapas/fazenda.zip" looks for
				// "thumbnails/fazenda.jpg".
				String fileName = this.getDownloadPath();
				// A downloadPath that is null or has no "/" yields no thumbnail, and the method
				// returns null.
				if (fileName != null && fileName.contains("/")) {
					String[] fileNameSep = fileName.split("/");

					// replace changes every ".zip" in the name, not only the extension.
					fileName = fileNameSep[fileNameSep.length - 1].replace(".zip", ".jpg");

					// Def: onde está a thumbnail que procuro?
					String thumbnailPath = thumbnailDirectory + "/" + fileName;
					file = new File(thumbnailPath);
					if (file != null && file.exists()) {
						return file;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is reported and the method falls through to return null. Callers only
			// ever get a file or null.
			ExceptionManager.manageException(this.getClass().getName(), "getThumbnailFile", ex);
		}
		return null;
	}

	/**
	 * Retorna true se este mapa for um mapa próximo.
	 * @return boolean
	 */
	public boolean isNear() {
		return this.isNear;
	}

	/**
	 * Define se este mapa é mais próximo
	 * @param isNear
	 */
	public void setNear(final boolean isNear) {
		this.isNear = isNear;
	}

	/**
	 * Retorna verdadeiro se este mapa é proveniente de um link externo.
	 * @return boolean
	 */
	public boolean isExternalMap() {
		return externalMap;
	}

	/**
	 * Define se este mapa é proveniente de um link externo.
	 */
	public void setExternalMap(boolean externalMap) {
		this.externalMap = externalMap;
	}

	/**
	 * Retorna Lista de info do {@link FileExploreItem}
	 *
	 * @param context context
	 */
	@Override
	public ArrayList<FileExploreInfo> getInfo(final Context context, FileExploreItem item) {

		ArrayList<FileExploreInfo> fileInfos = new ArrayList<>();

		fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.nome)).setDescription(name));
		fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.tipo)).setDescription(context.getString(R.string.root_item_mapas)));
		fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.tamanho)).setDescription(FileManager.fileSizeConversionToShow(item.getSize())));

		// The creation date always uses short Brazilian Portuguese format, day first, whatever the
		// device locale.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("pt", "BR"));
		String formattedDate = df.format(dataCriacaoArquivo);
		fileInfos.add(new FileExploreInfo().setTitle(context.getString(R.string.data_criacao)).setDescription(formattedDate));

		return fileInfos;
	}
}
