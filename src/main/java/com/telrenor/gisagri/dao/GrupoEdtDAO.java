/*
 * Keeps a local SQLite table of edit groups, one row per group code holding the owning user, the
 * name, the feature service URL and a bounding extent (lower-left and upper-right x/y). Each
 * database method opens the inherited connection, runs one statement and closes it in a finally
 * block, so calls do not share an open connection. Errors are passed to ExceptionManager rather
 * than thrown, and callers get false, null or an empty list instead. manageEditaveis reconciles
 * the table with a server response. It syncs, then deletes, groups the server no longer lists, and
 * upserts the rest. For each remaining group it refreshes the feature rows from the service's
 * layer list.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telrenor.gisagri.models.FeatureEdicao;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.sync.EditSync;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No primary key or unique constraint is declared on cd_grp_edit, so one row per group depends on
 * every writer going through the exists-then-update-or-insert path in insertUpdateGrupoEdt.
 */
public class GrupoEdtDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_GRP_EDIT_RUNTIME";

    public String COLUMN_CD_GRP_EDIT = "cd_grp_edit";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_NM_GRP_EDIT = "nm_grp_edit";
    public String COLUMN_URL_FSERVICE = "url_fservice";

    /**
     * The extent corners are stored as two points: ll_x/ll_y for the lower-left and ur_x/ur_y for
     * the upper-right.
     */
    public String COLUMN_LL_X = "ll_x";
    public String COLUMN_LL_Y = "ll_y";
    public String COLUMN_UR_X = "ur_x";
    public String COLUMN_UR_Y = "ur_y";


    public String JSON_CD_GRP_EDIT = "CD_GRP_EDIT";
    public String JSON_CD_USUARIO = "CD_USUARIO";
    public String JSON_NM_GRP_EDIT = "NM_GRP_EDIT";
    public String JSON_URL_FSERVICE = "URL_FSERVICE";

    /**
     * Instance initializers run in declaration order, so the name and column fields above must
     * stay declared before this string; moving them below it would build the SQL from null values.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_GRP_EDIT + " integer,  "
            + COLUMN_CD_USUARIO + " integer,  "
            + COLUMN_NM_GRP_EDIT + " text,  "
            + COLUMN_URL_FSERVICE + " text,  "
            + COLUMN_LL_X + " real,  "
            + COLUMN_LL_Y + " real,  "
            + COLUMN_UR_X + " real,  "
            + COLUMN_UR_Y + " real  "
            + ");";

    public String getCreateTable() {
        return CREATE_TABLE;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Errors are logged, not thrown, so a failed create leaves the caller unaware and later
     * queries on the table fail instead.
     */
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "drop", ex);
        }
    }

    /**
     * Deletes with a null where clause, which removes every row for every user; true means the
     * statement ran, not that any row existed.
     */
    public Boolean deleteAllGrupoEdt() {
        boolean result = false;
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            result = true;
        } catch (SQLException ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "deleteAllGrupoEdt", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "deleteAllGrupoEdt", ex);
        } finally {
            close();
        }
        return result;
    }

    /**
     * The row is deleted first and the group's geodatabase file only after it; if the delete
     * throws, the file stays and false is returned.
     */
    public Boolean delete(GrupoEdicao grupoEdicao) {
        boolean result = false;
        try {
            open(true);
            // The numeric code is bound as a string argument, and SQLite's integer column affinity
            // lets it still match the stored integer.
            String[] whereArgs = new String[]{grupoEdicao.getCdGrpEdit() + ""};

            database.delete(TABLE_NAME ,  COLUMN_CD_GRP_EDIT + " = ? " , whereArgs  );

            FileManager.removeFile(grupoEdicao.getGeodatabasepath());

            result = true;
        } catch (SQLException ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "deleteAllGrupoEdt", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "deleteAllGrupoEdt", ex);
        } finally {
            close();
        }
        return result;
    }

    /**
     * Returns false for a null group and also when the query fails, so a database error looks the
     * same as a missing row.
     */
    public Boolean checkGrupoEdtExists(GrupoEdicao grpEdit) {
        Boolean teste = false;

        if (grpEdit == null)
            return false;

        try {
            open(true);

            String[] whereArgs = new String[]{grpEdit.getCdGrpEdit() + ""};
            Cursor result = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ", whereArgs);

            if (result.getCount() > 0) {
                teste = true;
            }
            result.close();
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "checkGrupoEdtExists", ex);
        } finally {
            // This closes the shared connection even when called from inside another method that
            // had already opened it.
            close();
        }

        return teste;
    }

    /**
     * Upserts by group code: an existing row is updated in place, otherwise a new row is inserted.
     * update returns the number of changed rows and insertOrThrow returns the new rowid, so either
     * being positive means success; an update matching no rows returns false.
     */
    public Boolean insertUpdateGrupoEdt(GrupoEdicao grpEdit) {

        if (grpEdit == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_GRP_EDIT, grpEdit.getCdGrpEdit());
        values.put(COLUMN_CD_USUARIO, grpEdit.getCdUsuario());
        values.put(COLUMN_NM_GRP_EDIT, grpEdit.getNmGrpEdit());
        values.put(COLUMN_URL_FSERVICE, grpEdit.getUrlFService());
        values.put(COLUMN_LL_X, grpEdit.getLlX());
        values.put(COLUMN_LL_Y, grpEdit.getLlY());
        values.put(COLUMN_UR_X, grpEdit.getUrX());
        values.put(COLUMN_UR_Y, grpEdit.getUrY());

        long insertId = -1;

        open(true);
        try {
            // checkGrupoEdtExists closes the connection in its own finally block, which is why
            // each branch calls open(true) again before writing.
            if (checkGrupoEdtExists(grpEdit)) {
                open(true);
                String[] whereArgs = new String[]{grpEdit.getCdGrpEdit() + ""};
                insertId = database.update(TABLE_NAME, values, COLUMN_CD_GRP_EDIT + "= ?", whereArgs);
            } else {
                open(true);
                insertId = database.insertOrThrow(TABLE_NAME, null, values);
            }
        } catch (SQLException ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "insertUpdateGrupoEdt", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "insertUpdateGrupoEdt", ex);
        } finally {
            close();
        }

        return (insertId > 0) ? true : false;
    }

    /**
     * The first moveToNext places the cursor on the first row; on an empty result it moves past
     * the end at once, so the loop body never runs and an empty list is returned.
     */
    public List<GrupoEdicao> getGrupoEditByUser(long cdUsuario) {
        List<GrupoEdicao> lFeaturesEdit = new ArrayList<GrupoEdicao>();
        Cursor result = null;
        try {
            open(true);
            String[] selectionArgs = new String[]{cdUsuario + ""};

            result = database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_USUARIO + " = ? ", selectionArgs);

            result.moveToNext();

            while (!result.isAfterLast()) {

                int cdGrupo = result.getInt(result.getColumnIndex(COLUMN_CD_GRP_EDIT));
                long cdUsuario2 = result.getInt(result.getColumnIndex(COLUMN_CD_USUARIO));
                String nomeGrupo = result.getString(result.getColumnIndex(COLUMN_NM_GRP_EDIT));
                String urlFService = result.getString(result.getColumnIndex(COLUMN_URL_FSERVICE));

                // The group is built with the cdUsuario argument; every row already matched that
                // user in the where clause.
                GrupoEdicao grpEdit = new GrupoEdicao(cdGrupo, cdUsuario , nomeGrupo , urlFService);
                grpEdit.setLlX(result.getDouble(result.getColumnIndex(COLUMN_LL_X)));
                grpEdit.setLlY(result.getDouble(result.getColumnIndex(COLUMN_LL_Y)));
                grpEdit.setUrX(result.getDouble(result.getColumnIndex(COLUMN_UR_X)));
                grpEdit.setUrY(result.getDouble(result.getColumnIndex(COLUMN_UR_Y)));

                lFeaturesEdit.add(grpEdit);
                result.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "getAllGrupoEdit", ex);
        } finally {
            if (result != null)
                result.close();

            close();
        }
        return lFeaturesEdit;
    }

    /**
     * Runs the same per-user query as getGrupoEditByUser but keeps a group only when its
     * geodatabase path is non-null and non-empty.
     */
    public List<GrupoEdicao> getGrupoEditWithGdbByUser(long cdUsuario) {
        List<GrupoEdicao> lFeaturesEdit = new ArrayList<GrupoEdicao>();
        Cursor result = null;
        try {
            open(true);
            String[] selectionArgs = new String[]{cdUsuario + ""};

            result = database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_USUARIO + " = ? ", selectionArgs);

            result.moveToNext();

            while (!result.isAfterLast()) {

                int cdGrupo = result.getInt(result.getColumnIndex(COLUMN_CD_GRP_EDIT));
                long cdUsuario2 = result.getInt(result.getColumnIndex(COLUMN_CD_USUARIO));
                String nomeGrupo = result.getString(result.getColumnIndex(COLUMN_NM_GRP_EDIT));
                String urlFService = result.getString(result.getColumnIndex(COLUMN_URL_FSERVICE));

                GrupoEdicao grpEdit = new GrupoEdicao(cdGrupo, cdUsuario , nomeGrupo , urlFService);
                grpEdit.setLlX(result.getDouble(result.getColumnIndex(COLUMN_LL_X)));
                grpEdit.setLlY(result.getDouble(result.getColumnIndex(COLUMN_LL_Y)));
                grpEdit.setUrX(result.getDouble(result.getColumnIndex(COLUMN_UR_X)));
                grpEdit.setUrY(result.getDouble(result.getColumnIndex(COLUMN_UR_Y)));

                if ( grpEdit.getGeodatabasepath() != null  && !grpEdit.getGeodatabasepath().isEmpty()){
                    lFeaturesEdit.add(grpEdit);
                }

                result.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "getAllGrupoEdit", ex);
        } finally {
            if (result != null)
                result.close();

            close();
        }
        return lFeaturesEdit;
    }

    /**
     * A group code of 0 is rejected up front and returns false without opening the database. Only
     * the four extent columns change; the rest of the row stays as it is.
     */
    public Boolean updateGrupoEdtExtent(long cdGrupoEdt , double llX , double llY , double urX, double urY ) {

        if (cdGrupoEdt == 0) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_LL_X, llX );
        values.put(COLUMN_LL_Y, llY );
        values.put(COLUMN_UR_X, urX );
        values.put(COLUMN_UR_Y, urY );

        long updateResult = -1;

        open(true);
        try {

            String[] whereArgs = new String[]{cdGrupoEdt + ""};
            updateResult = database.update(TABLE_NAME, values, COLUMN_CD_GRP_EDIT + "= ?", whereArgs);

        } catch (SQLException ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "updateGrupoEdtExtent", ex);
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "updateGrupoEdtExtent", ex);
        } finally {
            close();
        }

        // A code with no matching row updates zero rows and so returns false, as does an
        // exception.
        return (updateResult > 0) ? true : false;
    }

    /**
     * Passes -1, which the overload below treats as no user filter and returns every row.
     */
    public List<GrupoEdicao> getAllGrupoEdit() {
        return getAllGrupoEdit(-1);
    }

    public List<GrupoEdicao> getAllGrupoEdit(long pCdUsuario) {
        List<GrupoEdicao> lFeaturesEdit = new ArrayList<GrupoEdicao>();
        Cursor result = null;
        try {
            open(true);

            // Any value of 0 or less selects the unfiltered query, so getAllGrupoEdit(0) also
            // returns all users' groups.
            if (pCdUsuario > 0) {
                String[] selectionArgs = new String[]{pCdUsuario + ""};
                result = database.rawQuery("select A.* from " + TABLE_NAME + " A  where " + COLUMN_CD_USUARIO + " = ? ", selectionArgs);
            } else {
                result = database.rawQuery("select A.* from " + TABLE_NAME + " A ", null);
            }
            result.moveToNext();

            while (!result.isAfterLast()) {

                int cdGrupo = result.getInt(result.getColumnIndex(COLUMN_CD_GRP_EDIT));
                long cdUsuario = result.getInt(result.getColumnIndex(COLUMN_CD_USUARIO));
                String nomeGrupo = result.getString(result.getColumnIndex(COLUMN_NM_GRP_EDIT));
                String urlFService = result.getString(result.getColumnIndex(COLUMN_URL_FSERVICE));

                GrupoEdicao grpEdit = new GrupoEdicao(cdGrupo, cdUsuario , nomeGrupo , urlFService);

                grpEdit.setLlX(result.getDouble(result.getColumnIndex(COLUMN_LL_X)));
                grpEdit.setLlY(result.getDouble(result.getColumnIndex(COLUMN_LL_Y)));
                grpEdit.setUrX(result.getDouble(result.getColumnIndex(COLUMN_UR_X)));
                grpEdit.setUrY(result.getDouble(result.getColumnIndex(COLUMN_UR_Y)));

                lFeaturesEdit.add(grpEdit);

                result.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "getAllGrupoEdit", ex);
        } finally {
            if (result != null)
                result.close();

            close();
        }
        return lFeaturesEdit;
    }

    /**
     * Returns only the user's groups whose geodatabase path is not the empty string in
     * preferences.
     */
    public List<GrupoEdicao> getGrupoEditDownloaded(long cdUsuario) {
        return getGruposEdit(cdUsuario, true);
    }

    /**
     * Passes onlyDownloaded as false, so every group of the user is returned, whether or not a
     * geodatabase path is stored for it.
     */
    public List<GrupoEdicao> getAllGrupoEditDownloaded(long cdUsuario) {
        return getGruposEdit(cdUsuario, false);
    }

    /**
     * Shared query behind both public variants above; the user code is a long and is formatted
     * with %d straight into the SQL instead of being bound. For example, cdUsuario 7 gives SELECT
     * * FROM GIS_GRP_EDIT_RUNTIME WHERE cd_usuario = 7.
     */
    private List<GrupoEdicao> getGruposEdit(long cdUsuario, boolean onlyDownloaded) {
        List<GrupoEdicao> lFeaturesEdit = new ArrayList<GrupoEdicao>();
        Cursor result = null;
        try {
            open(true);

            String query = "SELECT * FROM %s WHERE %s = %d";
            String selectionArgs = String.format(query, TABLE_NAME, COLUMN_CD_USUARIO, cdUsuario);
            result = database.rawQuery(selectionArgs, null);

            result.moveToNext();

            while (!result.isAfterLast()) {

                String nomeGrupo = result.getString(result.getColumnIndex(COLUMN_NM_GRP_EDIT));

                // The preference is looked up by group name, not by code. A group with an empty
                // stored path is skipped; a null path does not equal "" and so is kept. The cursor
                // must be advanced before continue, or the loop would read the same row forever.
                if (onlyDownloaded && "".equals(PreferenceManager.getInstance().getEditableGeodatabasePath(nomeGrupo))) {
                    result.moveToNext();
                    continue;
                }

                int cdGrupo = result.getInt(result.getColumnIndex(COLUMN_CD_GRP_EDIT));
                long cdUsuario2 = result.getInt(result.getColumnIndex(COLUMN_CD_USUARIO));
                String urlFService = result.getString(result.getColumnIndex(COLUMN_URL_FSERVICE));

                GrupoEdicao grpEdit = new GrupoEdicao(cdGrupo, cdUsuario, nomeGrupo, urlFService);
                grpEdit.setLlX(result.getDouble(result.getColumnIndex(COLUMN_LL_X)));
                grpEdit.setLlY(result.getDouble(result.getColumnIndex(COLUMN_LL_Y)));
                grpEdit.setUrX(result.getDouble(result.getColumnIndex(COLUMN_UR_X)));
                grpEdit.setUrY(result.getDouble(result.getColumnIndex(COLUMN_UR_Y)));

                lFeaturesEdit.add(grpEdit);
                result.moveToNext();
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "getAllGrupoEdit", ex);
        } finally {
            if (result != null)
                result.close();

            close();
        }
        return lFeaturesEdit;
    }

    /**
     * Expects response to be a JSON array that Gson can map onto GrupoEdicao. Local groups missing
     * from it are synced and then deleted; every group it contains is upserted and has its feature
     * list rebuilt. Any failure outside the per-group JSON parsing stops the rest of the run and
     * is only printed.
     */
    public void manageEditaveis(final Context context,
                                String response,
                                final boolean showDialog) {
        try {
            Gson gson = new GsonBuilder().create();

            ArrayList<GrupoEdicao> remoteGrupoEdicoes = new ArrayList<>(Arrays.asList(gson.fromJson(response, GrupoEdicao[].class)));
            // Reads all local groups of all users, so the comparison covers the whole table, not
            // just one user.
            List<GrupoEdicao> localGrupoEdicoes = getAllGrupoEdit();
            final ArrayList<GrupoEdicao> listToDelete = new ArrayList<>();

            for (GrupoEdicao grupoEdicao : localGrupoEdicoes) {
                // contains and indexOf rely on GrupoEdicao's equals to match a local group with
                // its remote copy.
                if (!remoteGrupoEdicoes.contains(grupoEdicao)) {
                    listToDelete.add(grupoEdicao);
                    remoteGrupoEdicoes.remove(grupoEdicao);
                } else {
                    GrupoEdicao grupoEdicaoRemote = remoteGrupoEdicoes.get(remoteGrupoEdicoes.indexOf(grupoEdicao));
                    // The local extent is copied onto the remote object, which is the one written
                    // back to the table in the loop below.
                    grupoEdicaoRemote.setExtent(grupoEdicao.getExtent());
                }
            }

            if (!listToDelete.isEmpty()) {
                // Deletion is not done here but in the callback, after EditSync reports one
                // outcome per group, so unsent edits can be pushed before any row or file is
                // removed.
                EditSync edtSync = new EditSync(context, new ParameterRunnable() {
                    @Override
                    public void run() {
                        // Outcome i belongs to group i; a group whose sync failed keeps its row
                        // and its geodatabase with the unsent edits.
                        for (int i = 0; i < listToDelete.size(); i++) {
                            // Only an explicit TRUE deletes; a false or null outcome keeps the
                            // group.
                            if (Boolean.TRUE.equals(getValores().get(i))) {
                                GrupoEdtDAO.this.delete(listToDelete.get(i));
                            }
                        }
                    }
                }, showDialog);
                // The sync starts at index 0 of listToDelete, the same list whose order the
                // callback uses to pair outcomes with groups.
                edtSync.doSyncGeodatabases(0, listToDelete);
            }

            for (GrupoEdicao grupoEdicao : remoteGrupoEdicoes) {
                // Written through the shared Database table instance, so each call opens and
                // closes the connection on its own.
                Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                // The request runs on the thread pool, but get() blocks the calling thread until
                // it finishes, so the groups are fetched one after another.
                AsyncTask resultado = RestConnectionManager.ArcGISServerGetRequest(grupoEdicao.getUrlFService() + "?f=pjson").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                String resultadoRequest = (String) resultado.get();

                // A null response skips the feature refresh for this group; the group row written
                // above is kept.
                if (resultadoRequest != null) {
                    try {
                        JSONObject objeto = new JSONObject(String.valueOf(resultadoRequest));
                        JSONArray jsonArray = objeto.getJSONArray("layers");
                        // Each entry of the service's layers array becomes one feature row for
                        // this group, keyed by the layer name.
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            FeatureEdicao featureEdicao = new FeatureEdicao()
                                    .setCdGrpEdit(grupoEdicao.getCdGrpEdit())
                                    .setNmFClass(jsonObject.getString("name"));
                            Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                        }
                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getName(), "syncGeodatabaseEdits", e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the table exists and holds at least one row. An empty table gives
     * false, and a missing table makes the query throw, which is logged and also gives false.
     */
    public Boolean checkTableExists() {
        Boolean teste = false;

        try {
            open(true);
            Cursor result = database.rawQuery("select 1 from " + TABLE_NAME, null);

            if (result.getCount() > 0) {
                teste = true;
            }
            result.close();
        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "checkTableExists", ex);
        } finally {
            close();
        }

        return teste;
    }

    /**
     * Returns null when no row has this code or when the query fails; if more rows share the code,
     * only the first is read.
     */
    public GrupoEdicao getGrupoEdicao( long cdGrupoEdt) {
        GrupoEdicao grpEdit = null;
            Cursor result = null;
        try {
            open(true);

            String[] whereArgs = new String[]{cdGrupoEdt + ""};
            result = database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ", whereArgs);

            result.moveToNext();

            if (!result.isAfterLast()) {
                int cdGrupo = result.getInt(result.getColumnIndex(COLUMN_CD_GRP_EDIT)  );
                long cdUsuario = result.getInt( result.getColumnIndex(COLUMN_CD_USUARIO)  );
                String nmGrupo = result.getString(result.getColumnIndex(COLUMN_NM_GRP_EDIT));
                String urlService = result.getString(result.getColumnIndex(COLUMN_URL_FSERVICE));

                grpEdit = new GrupoEdicao(cdGrupo, cdUsuario , nmGrupo , urlService);
                grpEdit.setLlX(result.getDouble(result.getColumnIndex(COLUMN_LL_X)));
                grpEdit.setLlY(result.getDouble(result.getColumnIndex(COLUMN_LL_Y)));
                grpEdit.setUrX(result.getDouble(result.getColumnIndex(COLUMN_UR_X)));
                grpEdit.setUrY(result.getDouble(result.getColumnIndex(COLUMN_UR_Y)));
            }

        } catch (Exception ex) {
            ExceptionManager.manageException("GrupoEdtDAO", "getGrupoEdicao", ex);
        } finally {
            if (result != null)
                result.close();
            close();
        }

        return grpEdit;
    }

    /**
     * Unlike deleteAllGrupoEdt, it opens with false and returns nothing, so the caller cannot tell
     * whether the delete ran.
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
}
