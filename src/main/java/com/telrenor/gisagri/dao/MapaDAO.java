/*
 * Stores the metadata of downloaded runtime map packages in a local SQLite table keyed by a text
 * map code. It ties those rows to the logged user through the GIS_REL_RUNTIME_USUARIO and
 * GIS_DOWN_RUNTIME_USUARIO tables. Each public method opens the inherited database connection,
 * runs its query or change, and closes the connection in a finally block. A method that calls
 * another one, such as insertMap calling checkMapaExists, therefore has to open the connection
 * again afterwards. Read methods turn rows into either Map records with dates and paths, or
 * GISagriMap objects with a path and an Extent. Failures go to ExceptionManager and become false,
 * null or a partial list instead of being thrown.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Extent;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the ITable members (create SQL, table name, create, drop), the class holds the map
 * queries; the table and column names are public instance fields so joins in other code can refer
 * to them.
 */
public class MapaDAO extends DAO implements ITable {


    //Logcat
    private final String TAG = "MapaDAO";

    //Table Information
    public String TABLE_NAME = "GIS_MAPA_RUNTIME";


    /**
     * A text primary key gives one row per map code, shared by every user; which user a map
     * belongs to is recorded only in the relation and download tables.
     */
    public String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
    public String COLUMN_DCR_NOME = "dcr_nome";
    public String COLUMN_DCR_DESCRICAO = "dcr_descricao";
    public String COLUMN_DATA_CRIACAO = "data_criacao";
    public String COLUMN_DATA_DOWNLOAD = "data_download";
    public String COLUMN_DOWNLOAD_PATH = "download_path";
    public String COLUMN_UNZIP_PATH = "unzip_path";
    public String COLUMN_GEODATABASE_NAME = "geodatabase_name";
    /**
     * The four real columns hold the map corners: ll_x and ll_y are read back as an Extent's xMin
     * and yMin, and ur_x and ur_y as its xMax and yMax.
     */
    public String COLUMN_X_MIN = "ll_x";
    public String COLUMN_Y_MIN = "ll_y";
    public String COLUMN_X_MAX = "ur_x";
    public String COLUMN_Y_MAX = "ur_y";

    /**
     * Instance fields initialise in declaration order, so this string is built after the name
     * fields are set; if it were declared above them, the SQL would contain "null" for each name.
     * Later changes to TABLE_NAME or the column fields do not alter it. The "if not exists" clause
     * lets create run again without error when the table is already there.
     */
    private String CREATE_TABLE =
            " create table " +
                    " if not exists " +
                    TABLE_NAME +
                    " (" +
                    COLUMN_CD_MAPA_RUNTIME + " text primary key,  " +
                    COLUMN_DCR_NOME + " text,  " +
                    COLUMN_DCR_DESCRICAO + " text,  " +
                    COLUMN_DATA_CRIACAO + " datetime,  " +
                    COLUMN_DATA_DOWNLOAD + " datetime,  " +
                    COLUMN_DOWNLOAD_PATH + " text,  " +
                    COLUMN_UNZIP_PATH + " text,  " +
                    COLUMN_GEODATABASE_NAME + " text,  " +
                    COLUMN_X_MIN + " real,  " +
                    COLUMN_Y_MIN + " real,  " +
                    COLUMN_X_MAX + " real,  " +
                    COLUMN_Y_MAX + " real " +
                    " );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        try {

            db.execSQL(CREATE_TABLE);

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "create", e);
        }finally {
            // The received connection is stored in the inherited field even when execSQL failed,
            // so later calls use db whether or not the table was created.
            database = db;
        }
    }

    @Override
    public void drop(SQLiteDatabase database){
        try {

            // The parameter shadows the inherited database field, so drop uses only the connection
            // passed in and leaves the field unchanged; errors are logged and swallowed.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "drop", e);
        }
    }

    public Boolean checkMapaWasDownloaded(Map map) {
        return checkMapaWasDownloaded(map.getCdMapaRuntime());
    }

    /**
     * Returns true when three conditions hold: the map row exists, the logged user has a download
     * row for it, and at least one relation row exists. The relation join is not filtered by user,
     * so another user's relation row also counts. Any exception is logged and gives false.
     */
    public Boolean checkMapaWasDownloaded(String cdMapaRuntime){
        //Cursor
        Cursor cursor = null;
        try {

            //Open database to read
            open(true);

            // The user code is converted to text because rawQuery binds only String arguments.
            String cdUsuario = GISagriApplication.getLoggedUser().getCdUsuario() + "";

            String[] params = {cdUsuario,cdMapaRuntime};

            StringBuilder sql = new StringBuilder();

            sql.append(" select 1 from ");
            sql.append(TABLE_NAME);
            sql.append(" A ");
            sql.append(" inner join GIS_DOWN_RUNTIME_USUARIO D on A.cd_mapa_runtime = D.cd_mapa_runtime ");
            sql.append(" inner join GIS_REL_RUNTIME_USUARIO B on D.cd_mapa_runtime = B.cd_mapa_runtime ");
            sql.append(" where D.cd_usuario = ? and A.cd_mapa_runtime = ? order by A.dcr_nome desc ");

            //Get matching records as cursor
            cursor = database.rawQuery(sql.toString(),params);

            // Only the row count matters. Returning inside the try still runs the finally block,
            // so the cursor and connection are closed on this path too.
            if (cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getDownloadedMaps", e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return false;
    }


    public Boolean checkMapaExists(Map map) {
        return checkMapaExists(map.getCdMapaRuntime());
    }

    /**
     * Unlike checkMapaWasDownloaded, this matches the map row alone, for any user, with no join.
     */
    public Boolean checkMapaExists(String cdBasemap){

        //Cursor
        Cursor cursor = null;
        try {

            //Open database to read
            open(true);

            String[] params = {cdBasemap};

            //Get matching records as cursor
            cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ?",params);

            if (cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "checkMapaExists", e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return false;
    }


    /**
     * Updates the row when the code already exists and inserts it otherwise. When the resulting
     * number is positive, it then records a download for the logged user through
     * DownMapaUsuarioDAO.
     */
    public Boolean insertMap(Map map) {

        //ContentValues
        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_MAPA_RUNTIME, map.getCdMapaRuntime());
        values.put(COLUMN_DCR_NOME, map.getName());
        values.put(COLUMN_DCR_DESCRICAO, map.getDescription());
        values.put(COLUMN_DATA_CRIACAO, getDateTime(map.getDataCriacaoArquivo()));
        // When no download date is set, the creation date is stored in both columns, so
        // data_download is filled for every saved row.
        values.put(COLUMN_DATA_DOWNLOAD, getDateTime(map.getDataDownload() != null ? map.getDataDownload() : map.getDataCriacaoArquivo()));
        values.put(COLUMN_DOWNLOAD_PATH, map.getDownloadPath());
        values.put(COLUMN_UNZIP_PATH, map.getUnZipPath());
        values.put(COLUMN_GEODATABASE_NAME, map.getGeoDatabaseName());
        values.put(COLUMN_X_MIN, map.getLlX());
        values.put(COLUMN_Y_MIN, map.getLlY());
        values.put(COLUMN_X_MAX, map.getUrX());
        values.put(COLUMN_Y_MAX, map.getUrY());

        // The value stays -1 when the insert fails, because insertOrThrow raises an exception
        // rather than returning -1, and that exception is caught below.
        long insertId = -1;

        try {
            // checkMapaExists opens and closes the connection by itself, which is why each branch
            // below has to open it again before writing.
            if (checkMapaExists(map)) {

                //Open database to write
                open(true);

                String[] params = {map.getCdMapaRuntime()};

                // update returns the number of rows changed, not a row id; for an existing map
                // this is normally 1, which passes the > 0 test below the same way a new row id
                // does.
                insertId = database.update(TABLE_NAME, values,  COLUMN_CD_MAPA_RUNTIME + " = ?" ,params);

            } else {

                //Open database to write
                open(true);

                //Insert record
                insertId = database.insertOrThrow(TABLE_NAME, null, values);

                //Close database
                close();
            }

            //Verifica se o mapa foi baixado corretamente
            if (insertId > 0) {
                // The download link is written only after the map row was saved, so a failed save
                // adds no download row.
                DownMapaUsuarioDAO database = new DownMapaUsuarioDAO();
                database.insertUpdateDownRuntimeUsuario(map.getCdMapaRuntime());
            }
        } catch (SQLException e) {
            ExceptionManager.manageException(TAG, "insertMap", e);
        }catch (Exception e) {
            ExceptionManager.manageException(TAG, "insertMap", e);
        } finally {
            close();
        }

        // Example: a new map inserted as row id 7 gives true, while a thrown insert leaves -1 and
        // gives false.
        return insertId > 0 ? true : false;
    }

    /**
     * Counts the relation rows for the map across all users and returns true only when the total
     * is above 1. For example, 2 rows give true, and 1 or 0 rows give false. Errors also give
     * false.
     */
    public Boolean hasMoreUserRelated(String cdMapa){

        //Cursor
        Cursor cursor = null;

        try {

            //Open database to read
            open(true);

            String[] params = {cdMapa};

            String query = "select count(cd_mapa_runtime) total from GIS_REL_RUNTIME_USUARIO where cd_mapa_runtime = ?";

            //Get count as cursor
            cursor = database.rawQuery(query, params);

            // A count query always returns exactly one row, so the getCount check passes and the
            // total alone decides the result.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int total = cursor.getInt(cursor.getColumnIndex("total"));

                if(total > 1){
                    return true;
                }
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "hasMoreUserRelated", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return false;

    }

    /**
     * Applies the same count-above-one test to the download table instead of the relation table;
     * for example, 1 download row gives false.
     */
    public Boolean hasMoreUserDownload(String cdMapa){

        //Cursor
        Cursor cursor = null;

        try {

            //Open database to read
            open(true);

            String[] params = {cdMapa};

            String query = "select count(cd_mapa_runtime) total from GIS_DOWN_RUNTIME_USUARIO where cd_mapa_runtime = ?";

            //Get count as cursor
            cursor = database.rawQuery(query, params);

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int total = cursor.getInt(cursor.getColumnIndex("total"));

                if(total > 1){
                    return true;
                }
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "hasMoreUserDownload", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return false;

    }

    public Boolean removeRuntimeMap(Map map) {
        return removeRuntimeMap(map.getCdMapaRuntime());
    }

    /**
     * Deletes the shared map row for every user, then removes the logged user's download link for
     * it. It returns true even when no row matched, since the delete count is not checked; only an
     * exception gives false.
     */
    public Boolean removeRuntimeMap(String cdMapaRuntime){

        try {

            //Open database to write
            open(true);

            database.delete(
                    TABLE_NAME,
                    COLUMN_CD_MAPA_RUNTIME + " = ?",
                    new String[]{cdMapaRuntime}
            );

            // The download link is removed while this instance's connection is still open; that
            // connection is closed only in the finally block.
            DownMapaUsuarioDAO daoDownMapaUsuario = new DownMapaUsuarioDAO();

            daoDownMapaUsuario.removeDownRuntimeUsuarioByLoggedUserForMap(cdMapaRuntime);

            return true;
        } catch (SQLException e) {
            ExceptionManager.manageException(TAG, "removeMap", e);
        }catch (Exception e) {
            ExceptionManager.manageException(TAG, "removeMap", e);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Only MAPA is handled, so any other type returns null. A null type makes the enum switch
     * throw a NullPointerException, which is caught and also gives null.
     */
    public GISagriMap getMapByID(String cdMapaRuntime, GISagriMap.MapType mapType) {

        try {

            GISagriMap map = null;

            switch (mapType) {
                case MAPA:
                    map = getGISagriRuntimeMap(cdMapaRuntime);
                    break;
            }

            return map;
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getMapByID", e);
        } finally{
            // This repeats the close already done inside getGISagriRuntimeMap.
            close();
        }

        return null;
    }

    /**
     * Returns Map records for every map the logged user is related to, ordered by name descending;
     * no download row is required. On an error, the records read before it are still returned.
     */
    public List<Map> getDownloadedRuntimeMaps() {

        //Lista para guardar os dados
        List<Map> mapas = new ArrayList<Map>();

        //Cursor
        Cursor cursor = null;
        try {
            //Open database to read
            open(true);

            String cdUsuario = GISagriApplication.getLoggedUser().getCdUsuario() + "";
            String[] params = {cdUsuario};

            //Get all records as cursor
            cursor = database.rawQuery(
                    "select * from " + TABLE_NAME + " A " +
                            " inner join GIS_REL_RUNTIME_USUARIO B on A.cd_mapa_runtime = B.cd_mapa_runtime " +
                            " where cd_usuario = ? order by dcr_nome desc",
                    params
            );

            //Move to first entry
            cursor.moveToFirst();

            //Loop through results (cursors)
            while (!cursor.isAfterLast()) {

                // Dates are stored as text and parsed back through UtilsDAO, while coordinates are
                // read as doubles in the same ll/ur order they were saved.
                Map map = new Map();

                map.setCdMapaRuntime(cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME)));
                map.setDataCriacaoArquivo(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO))));
                map.setDataDownload(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_DOWNLOAD))));
                map.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME)));
                map.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_DESCRICAO)));
                map.setDownloadPath(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH)));
                map.setUnZipPath(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                map.setGeoDatabaseName(cursor.getString(cursor.getColumnIndex(COLUMN_GEODATABASE_NAME)));
                map.setLlX(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MIN)));
                map.setLlY(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MIN)));
                map.setUrX(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MAX)));
                map.setUrY(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MAX)));

                //Add map do resultset
                mapas.add(map);

                //Move to next entry (pointer) in the cursor
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getDownloadedMaps", e);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return mapas;
    }

    /**
     * Builds a GISagriMap from the row with the given code, taking its path from unzip_path and
     * its extent from the four corner columns. No user filter applies. It returns null when no row
     * matches or an error occurs.
     */
    public GISagriMap getGISagriRuntimeMap(String cdMapaRuntime) {

        GISagriMap gisAgriMap = null;

        //Cursor
        Cursor cursor = null;

        try {
            //Open database to read
            open(true);

            // Appending an empty string leaves a non-null code unchanged and turns null into the
            // text "null", which is then bound as an ordinary argument.
            String[] params = {cdMapaRuntime + ""};

            String query = " select DISTINCT " +
                    " " + COLUMN_CD_MAPA_RUNTIME + ", " +
                    COLUMN_DATA_CRIACAO + ", " +
                    COLUMN_DATA_DOWNLOAD + ", " +
                    COLUMN_DCR_NOME + ", " +
                    COLUMN_DCR_DESCRICAO + ", " +
                    COLUMN_DOWNLOAD_PATH + ", " +
                    COLUMN_UNZIP_PATH + ", " +
                    COLUMN_GEODATABASE_NAME + ", " +
                    COLUMN_X_MIN + ", " +
                    COLUMN_Y_MIN + ", " +
                    COLUMN_X_MAX + ", " +
                    COLUMN_Y_MAX + " " +
                    " from " + TABLE_NAME + " A " +
                    " where " + COLUMN_CD_MAPA_RUNTIME + " = ? ";

            //Get all records as cursor
            cursor = database.rawQuery(query, params);

            //Move to first entry
            cursor.moveToFirst();
            // The break means the body runs at most once. With an empty cursor, isAfterLast is
            // already true, so gisAgriMap stays null.
            while (!cursor.isAfterLast()) {

                gisAgriMap = new GISagriMap();

                gisAgriMap.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME)));
                gisAgriMap.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME)));
                gisAgriMap.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_DESCRICAO)));
                gisAgriMap.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                gisAgriMap.setType(GISagriMap.MapType.MAPA);

                Extent extent = new Extent();

                extent.setxMin(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MIN)));
                extent.setyMin(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MIN)));
                extent.setxMax(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MAX)));
                extent.setyMax(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MAX)));

                gisAgriMap.setExtent(extent);

                //Only the first record is used
                break;
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getRuntimeMap", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return gisAgriMap;
    }

    /**
     * With no type given, the result holds both runtime maps related to the logged user and
     * workflow maps.
     */
    public List<GISagriMap> getDownloadedMaps() {
        return getDownloadedMaps(null);
    }

    /**
     * Same as getDownloadedMaps, except that runtime maps must also have a download row for the
     * logged user.
     */
    public List<GISagriMap> getDownloadedMapsByUser() {
        return getDownloadedMapsByUser(null);
    }

    public List<GISagriMap> getDownloadedMaps(GISagriMap.MapType mapType) {
        return getDownloadedMaps(mapType, false);
    }

    public List<GISagriMap> getDownloadedMapsByUser(GISagriMap.MapType mapType) {
        return getDownloadedMaps(mapType, true);
    }

    /**
     * A null type means both kinds are included: runtime maps first, then workflow maps from
     * Database.TABLE_WORKFLOW_MAPA. The onlyByLoggedUser flag affects only the runtime part. If
     * the workflow call throws, the runtime maps already added are still returned.
     */
    public List<GISagriMap> getDownloadedMaps(GISagriMap.MapType mapType, boolean onlyByLoggedUser) {

        //Lista Onde Sera Carregado os Mapas
        List<GISagriMap> maps = new ArrayList<GISagriMap>();

        try {

            //Mapas
            if (mapType == null || GISagriMap.MapType.MAPA.equals(mapType)) {
                maps.addAll(getDownloadedRuntimeGISagriMaps(onlyByLoggedUser));
            }

            //Workflow
            if (mapType == null || GISagriMap.MapType.WORKFLOW.equals(mapType)) {
                maps.addAll(Database.TABLE_WORKFLOW_MAPA.getDownloadWorkflowGISagriMap());
            }

        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getDownloadedMaps", e);
        }

        return maps;
    }

    /**
     * With the flag set, a map needs both a relation row and a download row for the logged user.
     * Without it, a relation row for that user is enough. Both queries sort by name descending.
     */
    private List<GISagriMap> getDownloadedRuntimeGISagriMaps(boolean onlyByLoggedUser) {

        //Lista para guardar os dados
        List<GISagriMap> gisAgriMaps = new ArrayList<GISagriMap>();

        //Cursor
        Cursor cursor = null;
        try {
            //Open database to read
            open(true);

            if (onlyByLoggedUser) {

                String cdUsuario = String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario());
                // The join takes its table and column names from the relation DAO's public fields.
                // The user code is written straight into the SQL text, which is why this rawQuery
                // gets no bound arguments.
                RelMapaUsuarioDAO relationDAO = Database.TABLE_GIS_REL_RUNTIME_USUARIO;

                String qry = "select A.* from " + TABLE_NAME + " A ";
                qry += "inner join " + relationDAO.TABLE_NAME +
                        " B on A." + COLUMN_CD_MAPA_RUNTIME + " = B." + relationDAO.COLUMN_CD_MAPA_RUNTIME +
                        " and B." + relationDAO.COLUMN_CD_USUARIO + " = " + cdUsuario + " ";
                qry += "inner join GIS_DOWN_RUNTIME_USUARIO C" +
                        " on A." + COLUMN_CD_MAPA_RUNTIME + " = C.cd_mapa_runtime and C.cd_usuario = " + cdUsuario + " ";
                qry += "order by A." + COLUMN_DCR_NOME + " desc";

                //Get all records as cursor
                cursor = database.rawQuery(qry, null);

            } else {

                String cdUsuario = GISagriApplication.getLoggedUser().getCdUsuario() + "";
                String[] params = {cdUsuario};

                //Get all records as cursor
                cursor = database.rawQuery(
                        "select * from " + TABLE_NAME + " A " +
                                " inner join GIS_REL_RUNTIME_USUARIO B on A.cd_mapa_runtime = B.cd_mapa_runtime " +
                                " where cd_usuario = ? order by dcr_nome desc",
                        params
                );
            }

            //Move to first entry
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                GISagriMap map = new GISagriMap();

                map.setId(cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME)));
                map.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME)));
                map.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_DESCRICAO)));
                map.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                map.setType(GISagriMap.MapType.MAPA);

                //Extent
                Extent extent = new Extent();
                extent.setxMin(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MIN)));
                extent.setyMin(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MIN)));
                extent.setxMax(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MAX)));
                extent.setyMax(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MAX)));
                map.setExtent(extent);

                //Move to next entry (pointer) in the cursor
                cursor.moveToNext();

                //Add Map no Result Set
                gisAgriMaps.add(map);
            }
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "getDownloadedRuntimeMaps", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return gisAgriMaps;
    }

    /**
     * Runs SQLite replace on unzip_path for every row, whatever the user, turning each occurrence
     * of oldPath into newPath. Example: "/sd/old/mapA" with oldPath "/sd/old" and newPath
     * "/ext/new" becomes "/ext/new/mapA". Rows that do not contain oldPath keep their value.
     */
    public void updateAllUnzipPaths(String oldPath, String newPath) {

        try {
            open(true);

            String sql = " Update " + TABLE_NAME + " set " + COLUMN_UNZIP_PATH + " = replace(" + COLUMN_UNZIP_PATH + ", ?, ?)";

            database.execSQL(sql, new Object[]{oldPath, newPath});
        } catch (SQLException e) {
            ExceptionManager.manageException(TAG, "updateUnzipPath", e);
        } catch (Exception e) {
            ExceptionManager.manageException(TAG, "updateUnzipPath", e);
        } finally {
            close();
        }
    }


    /**
     * Remover Mapas Baixado que o Usuário(Organização) não possui mais
     */
    public void checkActiveMaps(JSONArray jsonArr) {

        try {

            // Only runtime maps related to the logged user are checked; the MAPA type leaves
            // workflow maps out.
            List<GISagriMap> arrMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);

            List<String> arrCdRuntimeAtivos = new ArrayList<String>();


            // All active codes are read before anything is deleted. If an entry lacks
            // CD_MAPA_RUNTIME, getString throws a JSONException here and no map is removed.
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json_data = jsonArr.getJSONObject(i);

                String cdMapaRuntime = json_data.getString("CD_MAPA_RUNTIME");
                arrCdRuntimeAtivos.add(cdMapaRuntime);
            }


            for (GISagriMap m : arrMaps) {
                // A local map whose code is missing from the active list is removed. Its table row
                // and file record are deleted only if FileManager removed its files first, so
                // after a failed removal the map stays listed and can be handled again on a later
                // call.
                if (!arrCdRuntimeAtivos.contains(m.getId())) {
                    if (FileManager.removeFile(m.getPath())) {
                        Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(m.getId());
                        // The file record is deleted by the same code as the map, the id taken
                        // from m.getId().
                        Database.TABLE_FILE.delete(m.getId());
                    }
                }
            }

        } catch (JSONException e) {
            ExceptionManager.manageException("BaseSync", "parseInfoRuntimeAtivos", e);
        } catch (Exception e) {
            ExceptionManager.manageException("BaseSync", "parseInfoRuntimeAtivos", e);
        }
    }



    /**
     * Only updates an existing map row from the file's JSON metadata and never inserts one, so a
     * file id that matches no map code changes nothing. Null or empty metadata skips the update
     * entirely.
     */
    public void saveUpdateInfo(File file){
        JSONObject jsonObjectMetaData;

        try {
            if (file.getMetadata() != null && !file.getMetadata().isEmpty())
            {
                jsonObjectMetaData = new JSONObject(file.getMetadata());

                // The metadata must contain name, description, creationDate and an extent object
                // with xMin, xMax, yMin and yMax. Any missing key throws a JSONException before
                // the update; it is caught and only printed.
                JSONObject jsonObjectExtent = jsonObjectMetaData.getJSONObject("extent");

                //ContentValues
                ContentValues values = new ContentValues();
                values.put(COLUMN_DCR_NOME, jsonObjectMetaData.getString("name"));
                values.put(COLUMN_UNZIP_PATH, file.getLocalPath());
                values.put(COLUMN_DCR_DESCRICAO, jsonObjectMetaData.getString("description"));
                // The creation date is stored as the text taken from the metadata, without the
                // getDateTime conversion that insertMap applies.
                values.put(COLUMN_DATA_CRIACAO, jsonObjectMetaData.getString("creationDate"));
                values.put(COLUMN_X_MIN,jsonObjectExtent.getDouble("xMin"));
                values.put(COLUMN_X_MAX, jsonObjectExtent.getDouble("xMax"));
                values.put(COLUMN_Y_MIN, jsonObjectExtent.getDouble("yMin"));
                values.put(COLUMN_Y_MAX, jsonObjectExtent.getDouble("yMax"));

                open();

                // data_download, download_path and geodatabase_name are not in the values, so this
                // update keeps their stored contents.
                database.update(
                        TABLE_NAME,
                        values,
                        COLUMN_CD_MAPA_RUNTIME + "=?",
                        new String[]{file.getId()}
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            close();
        }
    }

    /**
     * Performs the same lookup as getGISagriRuntimeMap but returns the full Map record, including
     * parsed dates, download path and geodatabase name. It returns null when the code matches no
     * row or an error occurs.
     */
    public Map getRuntimeMapByCd(String cdMapa){

        //Cursor
        Cursor cursor = null;

        Map map = null;

        try {
            //Open database to read
            open(true);

            String[] params = {cdMapa + ""};

            String query = " select DISTINCT " +
                    " " + COLUMN_CD_MAPA_RUNTIME + ", " +
                    COLUMN_DATA_CRIACAO + ", " +
                    COLUMN_DATA_DOWNLOAD + ", " +
                    COLUMN_DCR_NOME + ", " +
                    COLUMN_DCR_DESCRICAO + ", " +
                    COLUMN_DOWNLOAD_PATH + ", " +
                    COLUMN_UNZIP_PATH + ", " +
                    COLUMN_GEODATABASE_NAME + ", " +
                    COLUMN_X_MIN + ", " +
                    COLUMN_Y_MIN + ", " +
                    COLUMN_X_MAX + ", " +
                    COLUMN_Y_MAX + " " +
                    " from " + TABLE_NAME + " A " +
                    " where " + COLUMN_CD_MAPA_RUNTIME + " = ? ";

            //Get all records as cursor
            cursor = database.rawQuery(query, params);

            //Move to first entry
            cursor.moveToFirst();
            // The break limits the result to the first row; since cd_mapa_runtime is the primary
            // key, at most one row can match anyway.
            while (!cursor.isAfterLast()) {

                map = new Map();

                map.setCdMapaRuntime(cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME)));
                map.setDataCriacaoArquivo(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO))));
                map.setDataDownload(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_DOWNLOAD))));
                map.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME)));
                map.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_DESCRICAO)));
                map.setDownloadPath(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH)));
                map.setUnZipPath(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                map.setGeoDatabaseName(cursor.getString(cursor.getColumnIndex(COLUMN_GEODATABASE_NAME)));
                map.setLlX(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MIN)));
                map.setLlY(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MIN)));
                map.setUrX(cursor.getDouble(cursor.getColumnIndex(COLUMN_X_MAX)));
                map.setUrY(cursor.getDouble(cursor.getColumnIndex(COLUMN_Y_MAX)));

                //Only the first record is used
                break;
            }

        } catch (Exception e) {
            ExceptionManager.manageException("MapaDAO", "getDownloadedMaps", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return map;
    }

    /**********************************************<LIMPAR DADOS DO USUÁRIO LOCAL>***********************************************************/

    /**
     * Remover todos os registros
     */
    public void deleteAll() {
        // Empties the whole table for all users; rows in the relation and download tables are left
        // as they are. Errors are logged under the class name rather than TAG.
        try {
            //Open database to write
            open(false);

            //Delete all records
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "deleteAll", e);
        } finally {
            close();
        }
    }

    /**********************************************</LIMPAR DADOS DO USUÁRIO LOCAL>**********************************************************/

}
