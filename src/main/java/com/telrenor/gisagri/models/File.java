/*
 * Describes one downloadable item in a sync queue, which may be split into fragment File objects.
 * Totals for bytes downloaded and size, and the queued flag, are gathered from or pushed down to
 * fragments, while the sync-done checks look only at direct fragments in list order. Identity
 * rests on type, id and an optional filter. Setters return this for chaining, and the transient
 * fields are skipped by serializers that honour the modifier.
 */
package com.telrenor.gisagri.models;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.SyncCenter.Grupo;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;

public class File implements Comparable<File> {

    private String id;
    private Type type;
    /**
     * May be null; equals treats a null filter as matching any filter, while compareTo sorts null
     * before any value.
     */
    private Integer filter;
    private FileInfo info;
    private String url;
    private String name;
    private boolean isQueued;
    private boolean isUptodate;
    private boolean isSyncDone;
    private String metadata;
    /**
     * Counts only this object's own progress; getBytesDownloadedSoFar adds the fragments on top.
     */
    private long bytesDownloadedSoFar = 0;
    private ArrayList<File> fragments;
    private transient long idDownloadManager;
    private transient Grupo grupo;
    private transient String localPath;
    private transient long cdArquivo;

    /**
     * Orders by type in enum declaration order, then by id string, then by filter with null first:
     * for equal type and id, null versus 3 gives -1, 3 versus null gives 1, and null versus null
     * gives 0.
     */
    @Override
    public int compareTo(File file) {
        int retCompare = type.compareTo(file.type);

        if (retCompare == 0) {
            retCompare = id.compareTo(file.id);

            if (retCompare == 0) {

                if (filter != null && file.filter != null) {
                    retCompare = filter.compareTo(file.filter);
                } else if (filter == null) {
                    retCompare = file.filter == null ? 0 : -1;
                } else if (file.filter == null) {
                    retCompare = 1;
                }

            }
        }

        return retCompare;
    }

    /**
     * A null filter on either side matches any filter, so a file with null filter equals one with
     * filter 3 even though compareTo returns -1 for the pair; sorted collections and equals-based
     * lookups can therefore disagree about them.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof File) {
            File file = (File) object;
            // id and type must be non-null on this object, or the comparison throws
            // NullPointerException.
            sameSame = id.equals(file.id) && type.equals(file.type) && (filter == null || file.filter == null || filter.equals(file.filter));
        }

        return sameSame;
    }

    public long getCdArquivo() {
        return cdArquivo;
    }

    public File setCdArquivo(long cdArquivo) {
        this.cdArquivo = cdArquivo;
        return this;
    }

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public File.Type getType() {
        return type;
    }

    public File setType(File.Type type) {
        this.type = type;
        return this;
    }

    public Integer getFilter() {
        return filter;
    }

    public File setFilter(Integer filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Prepends the DownloadFile base URL unless the stored url already contains it, so a stored
     * relative path "a/b.zip" comes back as that base plus "a/b.zip"; a null url throws.
     */
    public String getUrl() {
        return url.contains(PreferenceManager.URLs.DownloadFile.toString()) ?
                url : PreferenceManager.URLs.DownloadFile + url;
    }

    public File setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Turns a stored null into an empty string, so this getter never returns null; setName applies
     * the same rule.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }

        return name;
    }

    public File setName(String name) {
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }

        return this;
    }

    public FileInfo getInfo() {
        return info;
    }

    public File setInfo(FileInfo info) {
        this.info = info;
        return this;
    }

    public long getIdDownloadManager() {
        return idDownloadManager;
    }

    public File setIdDownloadManager(long idDownloadManager) {
        this.idDownloadManager = idDownloadManager;
        return this;
    }

    public Grupo getGrupo() {
        return grupo;
    }

    public File setGrupo(Grupo grupo) {
        this.grupo = grupo;
        return this;
    }

    public boolean isQueued() {
        return isQueued;
    }

    /**
     * Pushes the flag down to every fragment, and through their own isQueued calls to nested
     * fragments.
     */
    public File isQueued(boolean queued) {
        isQueued = queued;

        if (hasFragments()) {
            for (File f : this.fragments)
                f.isQueued(isQueued);
        }

        return this;
    }

    public boolean isUptodate() {
        return isUptodate;
    }

    public File isUptodate(boolean uptodate) {
        isUptodate = uptodate;
        return this;
    }

    public boolean isSyncDone() {
        return isSyncDone;
    }

    public File isSyncDone(boolean syncDone) {
        isSyncDone = syncDone;
        return this;
    }

    public String getMetadata() {
        return metadata;
    }

    public File setMetadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Works on the raw stored url, not getUrl: backslashes become slashes and the text after the
     * last slash is returned, so "maps\area\x.db" gives "x.db"; with no slash, lastIndexOf gives
     * -1 and the whole string is returned.
     */
    public String getFileName() {
        String normalizedUrl = this.url.replace("\\", "/");
        String fileName = normalizedUrl.substring(normalizedUrl.lastIndexOf("/") + 1);
        return fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public File setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    /**
     * Adds each fragment's getBytesDownloadedSoFar, which itself recurses, so own 100 plus
     * fragments of 50 and 30 gives 180.
     */
    public long getBytesDownloadedSoFar() {
        long total = bytesDownloadedSoFar;

        if (fragments != null) {
            for (File f : getFragments())
                total += f.getBytesDownloadedSoFar();
        }

        return total;
    }

    public File setBytesDownloadedSoFar(long bytesDownloadedSoFar) {
        this.bytesDownloadedSoFar = bytesDownloadedSoFar;
        return this;
    }

    /**
     * Adds only each direct fragment's own info size, not their nested fragments; info must be set
     * on this object and on every fragment or this throws.
     */
    public long getTotalBytesToDownload() {
        long total = getInfo().getSize();

        if (fragments != null) {
            for (File f : getFragments())
                total += f.getInfo().getSize();
        }

        return total;
    }

    /**
     * Creates an empty list on first access, which is why the other fragment methods read the
     * field directly instead of calling this getter.
     */
    public ArrayList<File> getFragments() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }

        return fragments;
    }

    public File setFragments(ArrayList<File> fragments) {
        this.fragments = fragments;
        return this;
    }

    /**
     * An empty list created by getFragments still counts as having no fragments.
     */
    public boolean hasFragments() {
        return fragments != null && fragments.size() > 0;
    }

    /**
     * Checks only direct fragments, returning true as soon as one is not marked done.
     */
    public boolean hasFragmentsToSync() {
        if (fragments != null) {
            for (File f : fragments)
                if (!f.isSyncDone())
                    return true;
        }

        return false;
    }

    /**
     * Returns the first fragment in list order not yet marked done, or null when all are done or
     * there are none, so fragments are handled in list order.
     */
    public File getCurrentSyncingFragment() {
        if (fragments != null) {
            for (File f : fragments)
                if (!f.isSyncDone())
                    return f;
        }

        return null;
    }

    /**
     * Returns the first direct fragment with that download id, or null; fragments never given an
     * id keep 0, so a lookup with 0 matches the first of them.
     */
    public File getFragment(long idDownloadManager) {

        if (fragments != null) {
            for (File f : fragments)
                if (f.getIdDownloadManager() == idDownloadManager)
                    return f;
        }

        return null;
    }

    public boolean fragmentExist(long idDownloadManager) {

        if (fragments != null) {
            for (File f : fragments)
                if (f.getIdDownloadManager() == idDownloadManager)
                    return true;
        }

        return false;
    }

    /**
     * Declaration order drives the type ordering in compareTo, and toString returns the stored
     * text, which matches each constant's name.
     */
    public enum Type {
        METADADO_DB("METADADO_DB"),
        LOCALIDADE_DB("LOCALIDADE_DB"),
        MAPA("MAPA"),
        BASEMAP("BASEMAP"),
        CUBO("CUBO"),
        ROTA("ROTA"),
        WORKFLOW("WORKFLOW"),
        PANORAMA("PANORAMA"),
        CERCAS_VIRTUAIS("CERCAS_VIRTUAIS"),
        EDITAVEIS("EDITAVEIS"),

        GISAGRILINK_MAP_SYNC ("GISAGRILINK_MAP_SYNC"),
        GISAGRILINK_BASEMAP_SYNC("GISAGRILINK_BASEMAP_SYNC"),
        GISAGRILINK_NETWORK_SYNC("GISAGRILINK_NETWORK_SYNC");

        private String value;

        Type(String val) {
            this.value = val;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Maps each type to a localized title from the application's resources, so the application
         * context must be available; the three GISAGRILINK types return their raw names instead.
         */
        public String getValue() {
            String tit = "";
            switch (value) {
                case "METADADO_DB":
                    tit = GISagriApplication.getAppContext().getString(R.string.metadados);
                    break;
                case "LOCALIDADE_DB":
                    tit = GISagriApplication.getAppContext().getString(R.string.database_localidade);
                    break;
                case "MAPA":
                    tit = GISagriApplication.getAppContext().getString(R.string.download_no_maps_title);
                    break;
                case "BASEMAP":
                    tit = GISagriApplication.getAppContext().getString(R.string.mapabase);
                    break;
                case "CUBO":
                    tit = GISagriApplication.getAppContext().getString(R.string.contextmenu_item_cubo);
                    break;
                case "ROTA":
                    tit = GISagriApplication.getAppContext().getString(R.string.rota);
                    break;
                case "WORKFLOW":
                    tit = GISagriApplication.getAppContext().getString(R.string.label_workflow);
                    break;
                case "PANORAMA":
                    tit = GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights);
                    break;
                case "CERCAS_VIRTUAIS":
                    tit = GISagriApplication.getAppContext().getString(R.string.geofence_name);
                    break;
                case "EDITAVEIS":
                    tit = GISagriApplication.getAppContext().getString(R.string.listedits);
                    break;

                case "GISAGRILINK_MAP_SYNC":
                    tit = "GISAGRILINK_MAP_SYNC";
                    break;
                case "GISAGRILINK_BASEMAP_SYNC":
                    tit = "GISAGRILINK_BASEMAP_SYNC";
                    break;
                case "GISAGRILINK_NETWORK_SYNC":
                    tit = "GISAGRILINK_NETWORK_SYNC";
                    break;

            }

            return tit;
        }
    }
}
