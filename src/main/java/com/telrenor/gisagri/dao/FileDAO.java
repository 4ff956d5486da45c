/*
 * Keeps a local SQLite record of downloaded files, one row per file identity (id, type and
 * optional filter) with name, URL, size, hash, date, metadata and local path. insertOrUpdate first
 * looks up an existing row through getFileByCompositeKey, then updates that row or inserts a new
 * one. Several readers rebuild File and FileInfo objects from rows, and some join the
 * DOWNLOAD_FILE_LOG table to pick files by log status. checkNeedsUpdate compares a remote file
 * list with the local files whose log status is UPDATED, OUTDATED or ERROR, and sorts each remote
 * file into "already current" or "to download". Each method opens the inherited database and
 * closes it in finally, and failures go to ExceptionManager or the log instead of being thrown, so
 * callers get null, empty or default results.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileInfo;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Data access object for the generated-file table; as an ITable it supplies its own DDL, table
 * name, create and drop, so the database helper can manage it next to the other tables.
 */
public class FileDAO extends DAO implements ITable {
    /**
     * Every query built from this field follows its value, but getUpdatedFiles and getFiles spell
     * the table name out literally, so renaming the table means editing those queries too.
     */
    public String TABLE_NAME = "GIS_MOBILE_ARQUIVO_GERADO";
    /**
     * CD_GIS_MOBILE_ARQUIVO_GERADO is the autoincrement surrogate key. The logical identity (ID,
     * TIPO_ARQUIVO, FILTRO) has no unique constraint, so uniqueness rests on insertOrUpdate
     * looking up before writing. A NULL FILTRO means an unfiltered file, and DATA is text written
     * by getDateTime and read back by UtilsDAO.parseDBStringToDate.
     */
    private String CREATE_TABLE = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " TEXT, " +
            COLUMN.NOME_ARQUIVO + " TEXT, " +
            COLUMN.TIPO_ARQUIVO + " TEXT, " +
            COLUMN.URL + " TEXT, " +
            COLUMN.TAMANHO + " INTEGER, " +
            COLUMN.HASH + " TEXT, " +
            COLUMN.DATA + " TEXT, " +
            COLUMN.FILTRO + " INTEGER, " +
            COLUMN.METADATA + " TEXT, " +
            COLUMN.CAMINHO + " TEXT );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * FileDAO table creation
     *
     * @param db sqlite db
     */
    @Override
    public void create(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeated calls harmless; any SQL error is handed to ExceptionManager
        // and the table may then be missing.
        try {
            db.execSQL(CREATE_TABLE);

        } catch (Exception e) {
            ExceptionManager.manageException("FileDAO", "create", e);
        }
    }

    /**
     * FileDAO table removal
     *
     * @param db sqlite db
     */
    @Override
    public void drop(SQLiteDatabase db) {
        // Drops the table and all cached file records with it; errors are handed to
        // ExceptionManager, not thrown.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.manageException("FileDAO", "drop", e);
        }
    }

    /**
     * Insert or update File object.
     */
    public void insertOrUpdate(File file) {
        // Writes one File by its logical key: an update if a row with the same id, type and filter
        // already exists, otherwise an insert.
        try {
            // The lookup opens and closes the database itself, so it runs before this method's own
            // open(false). A null filter is passed as null so the lookup takes its "FILTRO is
            // null" branch. For example, filter 7 is looked up as the text "7".
            File dbFile = getFileByCompositeKey(file.getId(), file.getType().toString(),
                    ((file.getFilter() == null) ? null : file.getFilter().toString()));

            open(false);
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(),
                    file.getId());
            contentValues.put(COLUMN.NOME_ARQUIVO.toString(),
                    file.getName());
            contentValues.put(COLUMN.TIPO_ARQUIVO.toString(),
                    file.getType().toString());
            contentValues.put(COLUMN.URL.toString(),
                    file.getUrl());
            // getInfo() must be non-null. Otherwise the exception reaches the catch, nothing is
            // written, and the database is still closed in finally.
            contentValues.put(COLUMN.TAMANHO.toString(),
                    file.getInfo().getSize());
            contentValues.put(COLUMN.HASH.toString(),
                    file.getInfo().getHash());
            contentValues.put(COLUMN.DATA.toString(),
                    getDateTime(file.getInfo().getDate()));
            // A null filter is stored as SQL NULL, which the lookup and getFile query with IS NULL
            // and not with "=".
            contentValues.put(COLUMN.FILTRO.toString(),
                    file.getFilter());
            contentValues.put(COLUMN.METADATA.toString(),
                    ((file.getMetadata() != null) ? file.getMetadata().toString() : null));
            contentValues.put(COLUMN.CAMINHO.toString(),
                    file.getLocalPath());

            // Rows read back always carry their AUTOINCREMENT key, which starts at 1, so a
            // positive CD marks "row already exists"; anything else takes the insert branch.
            if (dbFile != null && dbFile.getCdArquivo() > 0) {
                // Dropping a null path from the values makes the update keep the local path stored
                // earlier instead of erasing it. On insert the null is written as is.
                if (contentValues.getAsString(COLUMN.CAMINHO.toString()) == null) {
                    contentValues.remove(COLUMN.CAMINHO.toString());
                }
                // Writes back the row's own key, so the update leaves the primary key unchanged.
                contentValues.put(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString(),
                        dbFile.getCdArquivo());
                String WHERE_CLAUSE;
                String[] params;
                // With a positive filter, the update is limited to that filter. With a null or
                // non-positive filter, it is limited to the row found by the lookup.
                if (file.getFilter() != null && file.getFilter() > 0) {
                    params = new String[]{
                            file.getId(),
                            file.getType().toString(),
                            file.getFilter().toString()
                    };

                    // Example: id "42", type MAPA, filter 7 gives ID = '42' and TIPO = 'MAPA' and
                    // FILTRO = 7, which updates every row with that triple, not just the one the
                    // lookup returned.
                    WHERE_CLAUSE = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and "
                            + COLUMN.TIPO_ARQUIVO + "= ? and "
                            + COLUMN.FILTRO + "=? ";
                } else {
                    params = new String[]{
                            String.valueOf(dbFile.getCdArquivo())
                    };
                    // Used for null or non-positive filters. For filter 0 the lookup matched
                    // FILTRO = '0', and the update then targets exactly that row by its key.
                    WHERE_CLAUSE = COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO + " = ?";
                }

                database.update(TABLE_NAME, contentValues, WHERE_CLAUSE, params);

            } else {
                // New row; SQLite assigns the next CD value. An insert error is only reported by
                // the return value, which is ignored here.
                database.insert(TABLE_NAME, null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.manageException("ArquivoDAO", "insertList", e);
        } finally {
            // Runs after both the success and the failure paths, so every write path releases the
            // connection.
            close();
        }
    }

    /**
     * Returns the first row matching id, type and filter, or null when nothing matches or the
     * query fails. Only the first row is read, even if duplicates of the triple exist.
     */
    public File getFileByCompositeKey(String id, String type, String filter) {
        File retorno = null;
        Cursor cursor = null;
        try {
            open(true);
            String[] selectionArgs;
            String query;

            // A null or empty filter selects unfiltered rows. In SQL, "FILTRO = ?" never matches
            // NULL, which is why this needs its own IS NULL query.
            if (filter == null || filter.isEmpty()) {
                selectionArgs = new String[]{id, type};
                query = "select * from " + TABLE_NAME + " where " +
                        COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and " +
                        COLUMN.TIPO_ARQUIVO + "= ? and " +
                        COLUMN.FILTRO + " is null ";
            } else {
                selectionArgs = new String[]{id, type, filter};
                query = "select * from " + TABLE_NAME + " where " +
                        COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and " +
                        COLUMN.TIPO_ARQUIVO + "= ? and " +
                        COLUMN.FILTRO + "=? ";
            }

            cursor = database.rawQuery(query, selectionArgs);

            // moveToFirst returns false on an empty result, so retorno stays null.
            if (cursor.moveToFirst()) {
                retorno = new File();

                retorno.setCdArquivo(
                        cursor.getLong(cursor.getColumnIndex(
                                COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));

                retorno.setId(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));

                retorno.setName(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.NOME_ARQUIVO.toString())));

                // The stored type text must equal a File.Type constant name; valueOf throws for
                // anything else, and the catch below then runs.
                retorno.setType(File.Type.valueOf(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.TIPO_ARQUIVO.toString()))));

                retorno.setUrl(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.URL.toString())));

                FileInfo fileInfo = new FileInfo();
                fileInfo.setSize(
                        cursor.getLong(
                                cursor.getColumnIndex(
                                        COLUMN.TAMANHO.toString())));

                fileInfo.setHash(
                        cursor.getString(
                                cursor.getColumnIndex(
                                        COLUMN.HASH.toString())));

                fileInfo.setDate(
                        UtilsDAO.parseDBStringToDate(
                                cursor.getString(
                                        cursor.getColumnIndex(
                                                COLUMN.DATA.toString()))));

                retorno.setInfo(fileInfo);

                // getInt returns 0 for a NULL column, so the isNull check keeps an unfiltered row
                // from coming back as filter 0.
                retorno.setFilter(cursor.isNull(cursor.getColumnIndex(
                        COLUMN.FILTRO.toString()))
                        ? null
                        : cursor.getInt(cursor.getColumnIndex(
                        COLUMN.FILTRO.toString())));

                retorno.setMetadata((cursor.isNull(cursor.getColumnIndex(
                        COLUMN.METADATA.toString())))
                        ? null
                        : cursor.getString(cursor.getColumnIndex(
                        COLUMN.METADATA.toString())));

                retorno.setLocalPath(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.CAMINHO.toString())));
            }
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "getFileByCompositeKey", e);

        } finally {
            // The cursor is closed before the database connection it reads from.
            if (cursor != null) cursor.close();
            close();
        }

        return retorno;
    }

    /**
     * Find and retrieves a list from table with all database stored files.
     *
     * @return retorno: File array with all files cached.
     */
    public ArrayList<File> getFileList() {
        // Returns every row in table order, or an empty list for an empty table. It stays null
        // only if opening the database fails before the list is created.
        ArrayList<File> retorno = null;
        Cursor cursor = null;
        try {
            open(false);
            retorno = new ArrayList<>();
            cursor = database.query(
                    TABLE_NAME, null, null, null, null, null, null);
            // Together with the isAfterLast loop, this handles an empty table: isAfterLast is
            // already true after moveToFirst, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                File temp = new File();
                temp.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                temp.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                temp.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                FileInfo infoTemp = new FileInfo();
                infoTemp.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                infoTemp.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                infoTemp.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                temp.setInfo(infoTemp);

                // The NULL check keeps unfiltered rows as a null filter instead of 0.
                temp.setFilter(cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString()))
                        ? null
                        : cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));

                temp.setMetadata(cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString())) ? null : cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())));

                temp.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));
                retorno.add(temp);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException("ArquivoDAO", "getFileList", e);
        } finally {
            close();
            if (cursor != null) cursor.close();
        }
        return retorno;
    }

    /**
     * Appends to the two output lists and never clears them. remoteFiles is sorted in place, so
     * the caller sees its new order afterwards. Remote files that have no info or hash go into
     * neither list.
     */
    public void checkNeedsUpdate(ArrayList<File> remoteFiles, ArrayList<File> outUpdatedFiles, ArrayList<File> outFilesToUpdate) {
        try {
            // Only local files whose log has one of these three statuses are candidates for a
            // match; a remote file matching any other local row gets no local key here.
            ArrayList<File> localFiles = getFiles(FileLog.LogStatus.UPDATED, FileLog.LogStatus.OUTDATED, FileLog.LogStatus.ERROR);
            // Both sorts rely on File being Comparable. indexOf below uses File.equals, so which
            // local file counts as "the same" is decided by that model class.
            Collections.sort(localFiles);
            Collections.sort(remoteFiles);
            boolean isMultiClient = CheckTools.isMulticlient();
            for (File remoteFile : remoteFiles) {
                // On a match, the local key is copied onto the remote object so later writes
                // update the cached row instead of inserting a duplicate.
                int indexOf = localFiles.indexOf(remoteFile);
                if (indexOf > -1) {
                    remoteFile.setCdArquivo(localFiles.get(indexOf).getCdArquivo());
                }

                if (remoteFile.getInfo() != null && remoteFile.getInfo().getHash() != null) {
                    // A matched file with an identical hash is current: the local copy is flagged
                    // up to date and synced, added to outUpdatedFiles, and not downloaded.
                    if (remoteFile.getCdArquivo() > 0 && remoteFile.getInfo().getHash().equals(localFiles.get(indexOf).getInfo().getHash())) {
                        outUpdatedFiles.add(localFiles.get(indexOf).isUptodate(true).isSyncDone(true));
                        continue;
                    }

                    /**
                     * Validate if updated file should be downloaded.
                     * In a multiclient application, filtered files must be offline
                     */
                    switch (remoteFile.getType()) {
                        case WORKFLOW:
                        case PANORAMA:
                        case METADADO_DB:
                            // Example: in a multi-client app, a file with filter 12 is queued only
                            // if the offline preferences contain "12". Unfiltered files, and every
                            // file in a single-client app, are always queued.
                            if (!isMultiClient || remoteFile.getFilter() == null || isOffline(remoteFile.getFilter())) {
                                outFilesToUpdate.add(remoteFile);
                            }
                            break;
                        case BASEMAP:
                            // The remote id is parsed as a long. A non-numeric id throws into the
                            // outer catch, which ends the whole loop and leaves the remaining
                            // remote files unprocessed.
                            if (Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(remoteFile.getId()))) {
                                outFilesToUpdate.add(remoteFile);
                            }
                            break;
                        case MAPA:
                            // A map is queued only if it already matched a local file and a
                            // relationship exists for the current user, so maps with no local
                            // match are not queued here.
                            if (indexOf > -1 && Database.TABLE_GIS_REL_RUNTIME_USUARIO.checkRelExists(remoteFile.getId())) {
                                outFilesToUpdate.add(remoteFile);
                            }
                            break;
                        case CUBO:
                            // This inner try limits a metadata failure to this one file. Example:
                            // metadata {"info":{"cdRelatorio":5}} checks hasRelMapaCubo(5), while
                            // a missing "info" or "cdRelatorio" skips only this cube.
                            try {
                                if (remoteFile.getMetadata() != null) {
                                    JSONObject jsonMetadato = new JSONObject(remoteFile.getMetadata());
                                    JSONObject metaInfo = jsonMetadato.getJSONObject("info");

                                    int cdRelatorio = metaInfo.getInt("cdRelatorio");

                                    if (Database.TABLE_GIS_REL_CUBO_MAPA.hasRelMapaCubo(cdRelatorio)) {
                                        outFilesToUpdate.add(remoteFile);
                                    }
                                }
                            } catch (Exception e) {
                                ExceptionManager.manageException(getClass().getName(), "checkNeedsUpdate", e);
                            }
                            break;
                        default:
                            // os demais tipos de arquivo são sempre incluídos para download
                            outFilesToUpdate.add(remoteFile);
                            break;
                    }
                }
            }

        } catch (Exception e) {
            // Any other exception stops the scan; entries already added to the output lists stay
            // there.
            Log.e("FileDAO", "checkNeedsUpdate", e);
        }
    }

    /**
     * Returns the cached files whose download log has status UPDATED. The rows come from a join,
     * so a file with several matching log rows appears once per log row.
     */
    public ArrayList<File> getUpdatedFiles() {
        ArrayList<File> retorno = null;
        Cursor cursor = null;
        try {
            open(false);
            retorno = new ArrayList<>();

            // LOG.FILTRO = FILE.FILTRO is never true when either side is NULL, so unfiltered files
            // never appear in this result, unlike getFiles, which allows a NULL file filter.
            String query = "SELECT FILE.* FROM GIS_MOBILE_ARQUIVO_GERADO FILE "
                            + "JOIN DOWNLOAD_FILE_LOG LOG ON LOG.ID_GIS_MOBILE_ARQUIVO_GERADO = FILE.ID_GIS_MOBILE_ARQUIVO_GERADO "
                            + "AND LOG.FILTRO = FILE.FILTRO " +
                            "WHERE LOG.STATUS = ?";

            cursor = database.rawQuery(query, new String[]{FileLog.LogStatus.UPDATED.toString()});

            // The cursor starts before the first row, so moveToNext visits every row and yields an
            // empty list for no match. Metadata is not read, so the returned files have none.
            while (cursor.moveToNext()) {
                File temp = new File();

                temp.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                temp.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                temp.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));
                if(!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString()))){
                    temp.setFilter(cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));
                }
                temp.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                FileInfo infoTemp = new FileInfo();
                infoTemp.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                infoTemp.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                infoTemp.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                temp.setInfo(infoTemp);

                retorno.add(temp);
            }

        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getUpdatedFiles", e);

        } finally {
            close();
            if (cursor != null) cursor.close();
        }

        return retorno;
    }

    /**
     * Find and retrieve files by log status.
     *
     * @param logsStatu Defines all logs status thats returned
     * @return retorno: File array with caller need info.
     */
    public ArrayList<File> getFiles(@NonNull FileLog.LogStatus... logsStatu) {
        // Returns the cached files whose log has any of the given statuses, or null if the
        // database fails to open before the list exists.
        ArrayList<File> retorno = null;
        Cursor cursor = null;
        try {
            open(false);
            retorno = new ArrayList<>();

            String[] paramns = new String[logsStatu.length];
            for (int i = 0; i < logsStatu.length; i++) {
                // Each status is quoted and inlined instead of bound. For example, UPDATED and
                // ERROR become the text 'UPDATED','ERROR' inside IN (...).
                paramns[i] = String.format("'%s'", logsStatu[i].toString());
            }

            String query = String.format("SELECT FILE.* FROM GIS_MOBILE_ARQUIVO_GERADO FILE " +
                            " JOIN DOWNLOAD_FILE_LOG LOG ON LOG.ID_GIS_MOBILE_ARQUIVO_GERADO = FILE.ID_GIS_MOBILE_ARQUIVO_GERADO " +
                            "AND ( FILE.FILTRO IS NULL OR LOG.FILTRO = FILE.FILTRO) " +
                            "WHERE LOG.STATUS IN (%s)",
                    TextUtils.join(",", paramns));
            cursor = database.rawQuery(query, null);

            while (cursor.moveToNext()) {
                File temp = new File();

                temp.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                temp.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                temp.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                temp.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));
                // Without this check, an unfiltered file would be read as filter 0.
                if(!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString()))){
                    temp.setFilter(cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));
                }
                temp.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                FileInfo infoTemp = new FileInfo();
                infoTemp.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                infoTemp.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                infoTemp.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                temp.setInfo(infoTemp);

                retorno.add(temp);
            }

        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "getFiles", e);

        } finally {
            close();
            if (cursor != null) cursor.close();
        }

        return retorno;
    }

    /**
     * Offline filters are kept as strings in preferences, so the int is turned into text before
     * the lookup; for example, filter 12 matches the entry "12".
     */
    public boolean isOffline(int filter) {
        Set<String> filters = PreferenceManager.getInstance().getOfflinePreferences();
        return filters.contains(String.valueOf(filter));
    }

    /**
     * Returns false only when a row with this id and type exists and its stored hash equals
     * itemHash. A missing row, a different hash or any exception, including a null itemHash,
     * leaves the result true.
     */
    public boolean checkDownloadMapDependenceRequired(String itemID, String itemType, String itemHash) {
        boolean required = true;
        Cursor cursor = null;
        try {
            open(true);

            String[] params = {
                itemID, itemType
            };

            String WHERE_CLAUSE = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() + "=? and " +
                    COLUMN.TIPO_ARQUIVO.toString() + "=? ";

            cursor = database.rawQuery("select " +
                    COLUMN.HASH.toString() + " from " +
                    TABLE_NAME + " where " +
                    WHERE_CLAUSE, params);

            // Only the first matching row's hash is compared, even if rows with other filters
            // share the id and type.
            cursor.moveToFirst();

            if (cursor.isAfterLast()) {
                // The early returns still run the finally block, so the cursor and connection are
                // closed on these paths as well.
                return required;
            }
            String hash = cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString()));
            if (!itemHash.equals(hash)) {
                return required;
            }
            required = false;

        } catch (Exception e) {
            ExceptionManager.manageException("FileDAO", "checkDownloadMapDependenceRequired", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return required;
    }

    /**
     * @param m Map object to delete
     */
    public void delete(Map m) {
        // Deletes every row whose file id equals the map's runtime code, whatever its type or
        // filter.
        try {
            open(false);
            String whereClause = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=?";
            String[] whereArgs = new String[]{
                    m.getCdMapaRuntime()
            };
            database.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "delete", e);
        } finally {
            close();
        }
    }

    /**
     * @param id file id
     */
    public void delete(String id) {
        // Deletes every row with this file id across all types and filters; an id with no rows
        // changes nothing.
        try {
            open(false);
            String whereClause = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=?";
            String[] whereArgs = new String[]{
                    id
            };
            database.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "delete", e);
        } finally {
            close();
        }
    }

    /**
     * Empties the table but keeps it. Because of AUTOINCREMENT, keys given after this do not reuse
     * earlier values.
     */
    public void deleteAll() {
        try {
            open(false);
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "deleteAll", e);
        } finally {
            close();
        }
    }

    /**
     * Retrieve file from table using fileLog.
     *
     * @param fileLog FileLog to retrieve file from table.
     * @return The File found, or an empty File if none matches.
     */
    public File getFile(FileLog fileLog) {
        // Looks up the row for a download log entry by id, filter and type. With no match, or on
        // error, it returns a new empty File instead of null, so callers can't tell "not found"
        // apart from null.
        File retorno = new File();
        Cursor cursor = null;
        try {
            String id = fileLog.getIdArquivo();
            Integer filter = fileLog.getFiltro();
            String type = fileLog.getTipoArquivo().toString();
            open();

            cursor = database.query(
                    TABLE_NAME,
                    null,
                    COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + ((filter == null) ? " IS NULL " : ("=" + filter)) + " AND " + COLUMN.TIPO_ARQUIVO + "=?",
                    new String[]{id, type},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                retorno.setCdArquivo(
                        cursor.getLong(
                                cursor.getColumnIndex(
                                        COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));

                retorno.setId(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));

                retorno.setName(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.NOME_ARQUIVO.toString())));

                retorno.setType(File.Type.valueOf(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.TIPO_ARQUIVO.toString()))));

                retorno.setUrl(cursor.getString(
                        cursor.getColumnIndex(
                                COLUMN.URL.toString())));

                FileInfo fileInfo = new FileInfo();
                fileInfo.setSize(
                        cursor.getLong(
                                cursor.getColumnIndex(
                                        COLUMN.TAMANHO.toString())));
                fileInfo.setHash(
                        cursor.getString(
                                cursor.getColumnIndex(
                                        COLUMN.HASH.toString())));
                fileInfo.setDate(
                        UtilsDAO.parseDBStringToDate(
                                cursor.getString(
                                        cursor.getColumnIndex(
                                                COLUMN.DATA.toString()))));
                retorno.setInfo(fileInfo);

                retorno.setFilter(cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? null : cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));

                retorno.setMetadata((cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString()))) ? null : cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())));

                retorno.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));
            }
        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getFile", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
            // Because the return sits in finally, the method returns whatever retorno holds even
            // after an exception.
            return retorno;
        }
    }

    /**
     * Utilizado para alterar os caminhos locais relativos de todos os arquivos baixados.
     */
    public void updateAllPaths(String oldPath, String newPath) {
        // Rewrites the stored local paths of all rows, for example after the storage folder moves.
        try {
            open(true);
            // SQLite's replace() swaps every occurrence of oldPath inside each path, not only a
            // leading one: replacing "/a" with "/b" turns "/a/x/a" into "/b/x/b". NULL paths stay
            // NULL, and a null argument becomes the text "null".
            database.execSQL(
                    " Update " + TABLE_NAME +
                            " set " + COLUMN.CAMINHO + " = replace(" + COLUMN.CAMINHO + ", ?, ?)",
                    new Object[]{String.valueOf(oldPath), String.valueOf(newPath)});
        } catch (Exception e) {
            ExceptionManager.manageException("FileDAO", "updateAllPaths", e);
        } finally {
            close();
        }
    }

    /**
     * Finds the metadata, panorama, virtual fence and workflow files filtered by the given company.
     * @param cdEmpresa company code used as filter
     * @return the files found
     */
    public List<File> getFilesToDelete(int cdEmpresa) {
        // Only reads matching rows; deleting them is left to the caller. It returns an empty list
        // when nothing matches or the query fails.
        Cursor cursor = null;
        List<File> listFile = new ArrayList<>();
        try {
            open();

            // The parentheses are needed because AND binds tighter than OR; without them, only the
            // first type test would be tied to the filter.
            String whereClause = COLUMN.FILTRO.toString() + " = ? and ("
                    + COLUMN.TIPO_ARQUIVO.toString() + " = ? or "
                    + COLUMN.TIPO_ARQUIVO.toString() + " = ? or "
                    + COLUMN.TIPO_ARQUIVO.toString() + " = ? or "
                    + COLUMN.TIPO_ARQUIVO.toString() + " = ?)";

            // The argument order must follow the placeholders: the filter first, then the four
            // types, in the order of the OR tests.
            String[] whereArgs = new String[]{String.valueOf(cdEmpresa),
                    File.Type.METADADO_DB.toString(),
                    File.Type.PANORAMA.toString(),
                    File.Type.CERCAS_VIRTUAIS.toString(),
                    File.Type.WORKFLOW.toString()
            };

            cursor = database.query(
                    TABLE_NAME, null, whereClause, whereArgs, null, null, null);

            while (cursor.moveToNext()) {
                File file = new File();
                file.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                file.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                file.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                FileInfo fileInfo = new FileInfo();
                fileInfo.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                fileInfo.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                fileInfo.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                file.setInfo(fileInfo);

                file.setFilter(cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? null : cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));

                file.setMetadata((cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString()))) ? null : cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())));

                file.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                listFile.add(file);
            }

        } catch (Exception e) {
            ExceptionManager.manageException(getClass().getName(), "getFilesToDelete", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
            // Returning from finally hands back the rows collected so far, even when an exception
            // cut the loop short.
            return listFile;
        }
    }

    /**
     * Enum para definição de COLUMNS da tabela do banco de dados;
     */
    public enum COLUMN {
        /**
         * Each constant's text is the actual column name, used both in the DDL and as the
         * ContentValues and cursor keys. Changing a value renames the column everywhere in this
         * class, but a table that already exists is not migrated, because of IF NOT EXISTS.
         */
        CD_GIS_MOBILE_ARQUIVO_GERADO("CD_GIS_MOBILE_ARQUIVO_GERADO"),
        ID_GIS_MOBILE_ARQUIVO_GERADO("ID_GIS_MOBILE_ARQUIVO_GERADO"),
        NOME_ARQUIVO("NOME_ARQUIVO"),
        TIPO_ARQUIVO("TIPO_ARQUIVO"),
        URL("URL"),
        TAMANHO("TAMANHO"),
        HASH("HASH"),
        DATA("DATA"),
        FILTRO("FILTRO"),
        METADATA("METADATA"),
        CAMINHO("CAMINHO");

        private String value;

        private COLUMN(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // This override is what string concatenation and the explicit toString() calls in the
            // queries rely on to produce the column name.
            return value;
        }
    }
}
