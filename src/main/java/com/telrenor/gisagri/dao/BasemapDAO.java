/*
 * Stores offline basemap records in the GIS_BASEMAP_OFFLINE SQLite table and manages the basemap
 * files on disk. Each query method opens the inherited database, runs its statement and closes the
 * cursor and the database in a finally block, so calls do not share an open connection. Every
 * lookup that lists basemaps for a map can put the bundled default basemap first; that basemap is
 * unzipped from a raw resource into a default_basemap folder under a static lock, and its path is
 * stored in preferences. Server data reaches the table through insertBasemap and
 * checkActiveBasemaps, and local folders are scanned without the database by getLocalsBasemaps.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasemapDAO extends DAO implements ITable {

    /**
     * Static, so every instance of this DAO serialises extraction of the default basemap on the
     * same monitor, including the background thread started by setDefaultBasemap.
     */
    private static final Object DEFAULT_BASEMAP_LOCK = new Object();
    private final String DEFAULT_BASEMAP = "default_basemap";
    private final String TAG = "BasemapDAO";

    /**
     * Used by CREATE_TABLE, drop, deleteAll, update and insert, while several raw queries spell
     * the table name out literally, so a rename must cover both.
     */
    public String TABLE_NAME = "GIS_BASEMAP_OFFLINE";

    public String COLUMN_CD_BASEMAP_OFFLINE = "cd_basemap_offline";
    public String COLUMN_DCR_BASEMAP = "dcr_basemap";
    public String COLUMN_DATA_CRIACAO = "data_criacao";
    public String COLUMN_DATA_DOWNLOAD = "data_download";
    public String COLUMN_DOWNLOAD_PATH = "download_path";
    public String COLUMN_UNZIP_PATH = "unzip_path";


    /**
     * Instance initialisers run in textual order, so this string must stay below the table and
     * column fields; placed above them it would be built from null values.
     */
    private String CREATE_TABLE = " create table  if not exists "
            + TABLE_NAME + " ("
            + COLUMN_CD_BASEMAP_OFFLINE + " integer primary key,  "
            + COLUMN_DCR_BASEMAP + " text,  "
            + COLUMN_DATA_CRIACAO + " datetime,  "
            + COLUMN_DATA_DOWNLOAD + " datetime,  "
            + COLUMN_DOWNLOAD_PATH + " text,  "
            + COLUMN_UNZIP_PATH + " text"
            + ");";

    @Override
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    /**
     * Failures are handed to ExceptionManager and not rethrown, so a caller cannot tell from this
     * method whether the table was created.
     */
    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(this.CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "drop", e);
        }
    }

    /**
     * Returns true when a row with the basemap's code exists; a query error is reported and
     * treated as not found.
     */
    public Boolean checkBasemapExists(Basemap basemap) {
        Cursor cursor = null;
        try {
            this.open(true);
            String parms[] = {basemap.getCdBasemap() + ""};
            cursor = database.rawQuery("select 1 from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?", parms);
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "checkBasemapExists", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }
        return false;
    }

    /**
     * The default basemap is never deleted, so the method returns false for it without touching
     * the database. Otherwise it removes the table row, then its map links in
     * GIS_REL_RUNTIME_BASEMAP, then the unzipped files; true means all three steps ran without an
     * exception.
     */
    public boolean deleteBasemap(Basemap basemap) {
        boolean boRetorno = false;
        try {

            if (basemap.isDefault()) {
                return boRetorno;
            }
            this.open(true);
            String[] parms = {basemap.getCdBasemap() + ""};
            database.delete(TABLE_NAME, COLUMN_CD_BASEMAP_OFFLINE + " = ? ", parms);
            database.delete("GIS_REL_RUNTIME_BASEMAP", "cd_basemap_offline = ?", parms);

            FileManager.removeFile(basemap.getPathUnZip());
            boRetorno = true;
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "deleteBasemap", e);
        } finally {
            this.close();
        }
        return boRetorno;
    }

    /**
     * Works as an upsert keyed on the basemap code: the download date is always set to now, while
     * the creation date comes from the basemap. checkBasemapExists opens and closes the database
     * itself, which is why open is called again in each branch.
     */
    public Boolean insertBasemap(Basemap basemap) {
        Boolean sucesso = true;
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_BASEMAP_OFFLINE, Long.valueOf(basemap.getCdBasemap()));
        values.put(COLUMN_DCR_BASEMAP, basemap.getNome());
        values.put(COLUMN_DATA_CRIACAO, this.getDateTime(basemap.getDataCriacao()));
        values.put(COLUMN_DATA_DOWNLOAD, this.getDateTime(new Date()));
        values.put(COLUMN_DOWNLOAD_PATH, basemap.getUrlZip());
        values.put(COLUMN_UNZIP_PATH, basemap.getPathUnZip());
        try {
            if (checkBasemapExists(basemap)) {
                this.open(true);
                String[] parms = new String[1];
                parms[0] = basemap.getCdBasemap() + "";
                // SQLite matches column names case-insensitively, so this upper-case column name
                // finds the same column as COLUMN_CD_BASEMAP_OFFLINE.
                int rowAfetched = database.update(TABLE_NAME, values, "CD_BASEMAP_OFFLINE = ?", parms);
                if (rowAfetched <= 0) {
                    sucesso = false;
                }
            } else {
                this.open(true);
                long rowAfetched = database.insertOrThrow(TABLE_NAME, null, values);
                if (rowAfetched <= -1) {
                    sucesso = false;
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "insertBasemap", e);
            sucesso = false;
        } finally {
            this.close();
        }

        return sucesso;
    }

    /**
     * Starts extraction on a new thread and returns at once, so the preference path below may be
     * written before the folder is filled. The path is stored only when no default path exists
     * yet; an earlier value is kept.
     */
    public void setDefaultBasemap() {
        File meta_dir = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + "GISAgri/" + DEFAULT_BASEMAP + "/");
        if (!meta_dir.exists() || meta_dir.listFiles().length == 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    createDefaultBasemapIfMissing();
                }
            });
            thread.start();
        }

        if (!PreferenceManager.getInstance().hasDefaultBasemapPath()) {
            PreferenceManager.getInstance().setDefaultBasemapPath(meta_dir.getPath());
        }
    }

    /**
     * Shortcut that treats the code as a regular map, the MAPA case.
     */
    public List<Basemap> getBasemapsForMap(String cdMap) {
        return getBasemapsForMap(cdMap, GISagriMap.MapType.MAPA);
    }

    /**
     * Takes both the key and the type from the map object.
     */
    public List<Basemap> getBasemapsForMap(GISagriMap activityMap) {
        return getBasemapsForMap(activityMap.getId(), activityMap.getType());
    }

    /**
     * Extracts the bundled basemap under a shared lock, only if its folder is still missing or empty.
     */
    private void createDefaultBasemapIfMissing() {
        // The folder is checked again inside the lock because another thread may have finished
        // extraction while this one waited; without it the zip would be copied and unpacked twice.
        synchronized (DEFAULT_BASEMAP_LOCK) {
            File dir = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + "GISAgri/" + DEFAULT_BASEMAP + "/");
            if (!dir.exists() || dir.listFiles().length == 0) {
                createDefaultBasemap();
            }
        }
    }

    /**
     * On default storage the zip is written under the GISAgri folder and unpacked there. Otherwise
     * it is unpacked in a temporary folder on external storage, its files are moved into a
     * default_basemap folder under the principal system folder through DocumentFile, and the
     * unpacked folder is removed. Errors are printed and reported, not rethrown.
     */
    private void createDefaultBasemap() {
        File meta_dir;
        if (FileManager.usingDefaultStorage()) {
            meta_dir = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + "GISAgri" + "/default_basemap.zip");
        } else {
            meta_dir = new File(Environment.getExternalStorageDirectory(), "meta_gisagri_temp");
            if (!meta_dir.exists())
                meta_dir.mkdir();
            meta_dir = new File(Environment.getExternalStorageDirectory(), "meta_gisagri_temp/default_basemap.zip");
        }

        try {
            FileManager.copyFileFromRaw(R.raw.default_basemap, GISagriApplication.getAppContext(), meta_dir);
            String unzippedFolder = FileManager.unZip(meta_dir.getAbsolutePath(), false);
            if (!FileManager.usingDefaultStorage()) {
                DocumentFile appFolder = FileManager.getPrincipalSystemFolder();
                // Reuses an existing default_basemap folder so repeated runs move files into the
                // same place.
                DocumentFile basemapFolder = appFolder.findFile("default_basemap");
                if (basemapFolder == null) {
                    basemapFolder = appFolder.createDirectory("default_basemap");
                }
                FileManager.moveFiles(new File(unzippedFolder), basemapFolder);

                FileManager.removeFile(new File(unzippedFolder));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.manageException("SplashScreenActivity", "onCreate", e);
        }
    }

    /**
     * Unlike setDefaultBasemap, extraction runs on the calling thread, so the files are present
     * when this returns unless extraction failed. The path on the returned basemap is read from
     * preferences, so an earlier stored path wins over the folder computed here. The object
     * carries no table code.
     */
    private Basemap getDefaultBasemap(){
        File meta_dir = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + "GISAgri/" + DEFAULT_BASEMAP + "/");
        if (!meta_dir.exists() || meta_dir.listFiles().length == 0) {
            createDefaultBasemapIfMissing();
        }
        if (!PreferenceManager.getInstance().hasDefaultBasemapPath()) {
            PreferenceManager.getInstance().setDefaultBasemapPath(meta_dir.getPath());
        }
        Basemap basemap = new Basemap();
        basemap.setPathUnZip(PreferenceManager.getInstance().getDefaultBasemapPath());
        basemap.setNome(GISagriApplication.getAppContext().getString(R.string.default_basemap));
        basemap.isDefault(true);

        return basemap;
    }

    /**
     * The default basemap is always first in the returned list. After an exception the list still
     * holds the default and any rows read before the failure.
     */
    public List<Basemap> getBasemapsForMap(String cdMap, GISagriMap.MapType mapType) {
        List<Basemap> arrBasemap = new ArrayList<Basemap>();
        Basemap basemapDefault = getDefaultBasemap();
        arrBasemap.add(basemapDefault);

        Cursor cursor = null;
        try {
            this.open(true);
            String query = "";
            String[] parms = new String[1];
            parms[0] = cdMap;
            switch (mapType) {
                case MAPA:
                    // The where clause on B keeps only basemaps linked to cdMap, so basemaps
                    // without a link are left out despite the left join.
                    query = "select A.* " +
                            " from GIS_BASEMAP_OFFLINE A  " +
                            "\tleft join GIS_REL_RUNTIME_BASEMAP B " +
                            "\t\ton (A.cd_basemap_offline = B.cd_basemap_offline) " +
                            " where B.cd_mapa_runtime = ? " +
                            " order by " + COLUMN_DCR_BASEMAP;
                    cursor = database.rawQuery(query, parms);
                    break;
                // Returns every stored basemap; cdMap is not used for this type.
                case WORKFLOW:
                    query = "select A.* from GIS_BASEMAP_OFFLINE A " +
                            "order by " + COLUMN_DCR_BASEMAP;
                    cursor = database.rawQuery(query, null);
                    break;
                case EDITAVEL:
                    // Apenas o basemap padrão
                    return arrBasemap;
                // Reads link tables instead of GIS_BASEMAP_OFFLINE, but the row loop below reads
                // the same column names for every branch, so the link query's result must use
                // those names.
                case LINK:
                    query = " select A.* from GISAGRI_LINK_BASEMAP A " +
                            "\tleft join GISAGRI_LINK_APP B " +
                            "\t\ton (A.cd_basemap_offline = B.cd_link_basemap)" +
                            "\twhere B.cd_link_map = ?  " +
                            "\torder by A.dcr_basemap";
                    cursor = database.rawQuery(query, parms);
                    break;
                default:
                    return arrBasemap;
            }
            // The cursor starts before the first row, so this first moveToNext lands on row one;
            // on an empty result isAfterLast is already true and the loop does not run.
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                int cdBaseMap = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_BASEMAP));
                String dcrPath = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH));
                String dataCriacaoArquivo = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO));
                String pathUnZip = cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH));
                Date dataCriacao = UtilsDAO.parseDBStringToDate(dataCriacaoArquivo);
                // The four numeric arguments are passed as 0, so basemaps built here carry no
                // bounds from the table.
                Basemap b = new Basemap(cdBaseMap, dcrNome, dcrPath, dataCriacao, 0, 0, 0, 0);
                b.setPathUnZip(pathUnZip);
                arrBasemap.add(b);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getBasemapsForMap", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }

        return arrBasemap;
    }

    /**
     * True when at least one basemap is linked to the map through GIS_REL_RUNTIME_BASEMAP; the
     * default basemap is not counted. On an error the finally block still closes everything before
     * false is returned.
     */
    public boolean hasBasemap(String cdMap) {

        Cursor cursor = null;
        int count = 0;
        try {
            this.open(true);
            String query = "";
            String[] parms = new String[1];
            parms[0] = cdMap;
            query = "Select 1 " +
                    " from GIS_BASEMAP_OFFLINE A  " +
                    "\tleft join GIS_REL_RUNTIME_BASEMAP B " +
                    "\t\ton (A.cd_basemap_offline = B.cd_basemap_offline) " +
                    " where B.cd_mapa_runtime = ? ";
            cursor = database.rawQuery(query, parms);
            count = cursor.getCount();

        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "hasBasemap", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public List<Basemap> getAllBasemaps() {
        return getAllBasemaps(true);
    }

    /**
     * Passing false leaves out the default basemap, which is how checkActiveBasemaps gets only
     * stored rows it may delete.
     */
    public List<Basemap> getAllBasemaps(boolean includeDefault) {
        List<Basemap> arrBasemap = new ArrayList<Basemap>();
        if (includeDefault) {
            Basemap basemapDefault = getDefaultBasemap();
            arrBasemap.add(basemapDefault);
        }

        Cursor cursor = null;
        try {
            this.open(true);
            String query = "select * from GIS_BASEMAP_OFFLINE";
            cursor = database.rawQuery(query, null);
            cursor.moveToNext();
            while (!cursor.isAfterLast()) {
                int cdBaseMap = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE));
                String dcrNome = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_BASEMAP));
                String dcrPath = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH));
                String dataCriacaoArquivo = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO));
                String pathUnZip = cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH));
                Date dataCriacao = UtilsDAO.parseDBStringToDate(dataCriacaoArquivo);
                Basemap b = new Basemap(cdBaseMap, dcrNome, dcrPath, dataCriacao, 0, 0, 0, 0);
                b.setPathUnZip(pathUnZip);
                arrBasemap.add(b);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getAllBasemaps", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }

        return arrBasemap;
    }

    /**
     * Returns true when the stored row has no unzip path or when the given basemap was created
     * after the stored one, for example a server copy built a day later than the local row.
     * Returns false when no row exists, when dates are equal or earlier, or on an error.
     */
    public Boolean checkBasemapOutOfDate(Basemap basemap) {
        Cursor cursor = null;
        try {
            this.open(true);
            String parms[] = {basemap.getCdBasemap() + ""};
            cursor = database.rawQuery("select * from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?", parms);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String strDataCriacao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO));
                Date dataCriacao = UtilsDAO.parseDBStringToDate(strDataCriacao);
                String pathUnZip = cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH));
                if (pathUnZip == null) {
                    return true;
                }
                if (basemap.getDataCriacao().after(dataCriacao)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "checkBasemapOutOfDate", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }
        return false;
    }

    /**
     * Returns null both when no row has this code and when the query fails.
     */
    public String getUnzipPath(long cdBasemap) {
        Cursor cursor = null;
        try {
            this.open(true);
            String parms[] = {cdBasemap + ""};
            cursor = database.rawQuery("select " + COLUMN_UNZIP_PATH + " from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?", parms);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                return cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH));
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getUnzipPath", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }
        return null;
    }

    /**
     * SQL replace swaps every occurrence of oldPath inside each stored unzip path in every row, so
     * oldPath "/a" and newPath "/b" turn "/a/x" into "/b/x". A value that does not contain oldPath
     * is left unchanged.
     */
    public void updateAllUnzipPaths(String oldPath, String newPath) {
        try {
            this.open(true);
            database.execSQL(" Update " + TABLE_NAME +
                    " set " + COLUMN_UNZIP_PATH + " = replace(" + COLUMN_UNZIP_PATH + ", ?, ?)",
                    new Object[]{String.valueOf(oldPath), String.valueOf(newPath)});
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "updateUnzipPath", e);
        } finally {
            this.close();
        }
    }

    /**
     * Deletes each stored basemap whose object is not found in the server list, so any stored row
     * absent from jsonArr loses its row, its map links and its files through deleteBasemap. A JSON
     * parse error stops the method before any deletion.
     */
    public void checkActiveBasemaps(JSONArray jsonArr) {
        try {
            ArrayList<Basemap> arrBasemapsApp = (ArrayList<Basemap>) Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps(false);

            // Remove os basemaps locais que não existem mais no servidor
            ArrayList<Basemap> arrBasemapsServer = new ArrayList<Basemap>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jo = jsonArr.getJSONObject(i);
                Basemap basemap = new Basemap();
                basemap.setCdBasemap(jo.getInt("CD_BASEMAP_OFFLINE"));
                // The server sends the date with a T between date and time; replacing it with a
                // space gives the form parseDBStringToDate reads.
                basemap.setDataCriacao(UtilsDAO.parseDBStringToDate(jo.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));
                basemap.setNome(jo.getString("DCR_NOME"));
                basemap.setUrlZip(jo.getString("DCR_PATH"));
                basemap.setUrX(jo.getDouble("UR_X"));
                basemap.setUrY(jo.getDouble("UR_Y"));
                basemap.setLlX(jo.getDouble("LL_X"));
                basemap.setLlY(jo.getDouble("LL_Y"));
                arrBasemapsServer.add(basemap);
            }

            for (Basemap basemap : arrBasemapsApp) {
                // Membership is decided by Basemap's equals method, not by comparing codes here.
                if (!arrBasemapsServer.contains(basemap)) {
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                }
            }
        } catch (Exception e) {
            ExceptionManager.manageException("MapUpdateCheck", "parseOutOfDateBasemaps", e);
        }
    }

    /**
     * Never returns null: when no row has this exact unzip path, or the query fails, an empty
     * Basemap is returned, so callers must test its fields.
     */
    public Basemap getBasemapsBypath(String filePath) {
        Basemap basemap = new Basemap();
        Cursor cursor = null;
        try {
            this.open(true);

            String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_NAME, COLUMN_UNZIP_PATH);
            cursor = database.rawQuery(query, new String[]{String.valueOf(filePath)});
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                basemap.setCdBasemap(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE)));
                basemap.setNome(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_BASEMAP)));
                basemap.setUrlZip(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH)));
                basemap.setPathUnZip(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                basemap.setDataCriacao(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO))));
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getBasemapsBypath", e);
        } finally {
            if (cursor != null) cursor.close();
            this.close();
        }

        return basemap;
    }

    /**
     * Removes every row from this table only; the files on disk and the rows in
     * GIS_REL_RUNTIME_BASEMAP stay.
     */
    public void deleteAll() {
        try {
            this.open(false);
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "deleteAll", e);
        } finally {
            this.close();
        }
    }

    /**
     * Builds basemaps from the file system without touching the database. A subfolder counts when
     * it holds a conf.cdi file, and a plain file counts when its name contains .tpk; the creation
     * date is the current time.
     */
    public List<Basemap> getLocalsBasemaps(){
        List<Basemap> basemaps = new ArrayList<>();
        File baseMapsFolder = FileManager.getBasemapsFolderOnlyToRead();
        if(!baseMapsFolder.isDirectory() || !baseMapsFolder.exists()){
            // Asks FileManager to create the application folders, then the existence check below
            // decides whether anything is scanned.
            FileManager.createApplicationDirectories(false);
        }
        // Codes are negative and drop by one for every entry, skipped ones included, so entries
        // dirA with conf.cdi, notes.txt and b.tpk get -1 and -3. The codes therefore differ from
        // each other but depend on listing order.
        int cd = -1;

        if(baseMapsFolder.exists() && baseMapsFolder.isDirectory()){

            for(File baseFile : baseMapsFolder.listFiles()){
                if(baseFile.isDirectory()){
                    File bundleFIle = new File(baseFile.getAbsolutePath() + "/conf.cdi");
                    if(bundleFIle.exists()){
                        Basemap bm = new Basemap(cd,baseFile.getName(),"", Calendar.getInstance().getTime(),0,0,0,0);
                        bm.setPathUnZip(baseFile.getAbsolutePath());
                        basemaps.add(bm);
                    }
                }
                else if (baseFile.getName().contains(".tpk")){
                    // Every occurrence of .tpk in the name is removed to form the display name.
                    Basemap bm = new Basemap(cd,baseFile.getName().replace(".tpk",""),"", Calendar.getInstance().getTime(),0,0,0,0);
                    bm.setPathUnZip(baseFile.getAbsolutePath());
                    basemaps.add(bm);
                }


                cd--;
            }
        }

        return basemaps;

    }

    /**
     * Rescans the basemap folder on each call and returns the local basemap whose path equals path
     * exactly. When none matches, a new basemap carrying only the given name is returned, never
     * null.
     */
    public Basemap getLocalBasemap(final String name, String path) {
        List<Basemap> locals = getLocalsBasemaps();
        for(Basemap basemap : locals){
            if (basemap.getPathUnZip().equals(path)){
                return basemap;
            }
        }
        Basemap basemap = new Basemap(){{setNome(name);}};
        return basemap;
    }
}
