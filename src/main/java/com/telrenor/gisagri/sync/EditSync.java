/*
 * Downloads and then synchronizes offline ArcGIS geodatabases for a list of edit groups, one group
 * at a time. Each public entry point takes the group at index pos. createSyncTask then builds a
 * GeodatabaseSyncTask on a background thread, fetching credentials when an anonymous request to
 * the service returns null, and runs a continuation. That continuation fetches the feature service
 * info and either generates a new geodatabase or syncs the stored one. Every outcome records a
 * success flag and moves to pos+1 on the UI thread, so groups run strictly in order until the
 * index passes the end and actionOnFinish runs. The dialog and sync task are static and replaced
 * for each group, and the context must be an Activity because continuations cast it.
 */
package com.telrenor.gisagri.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusCallback;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;
import com.esri.core.tasks.geodatabase.GeodatabaseSyncTask;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GrupoEdicao;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditSync {

    /**
     * Runs once a chain ends. Its getValores list collects one Boolean per processed group, in
     * processing order.
     */
    private ParameterRunnable actionOnFinish;


    private Context context;
    private boolean showDialog = true;
    /**
     * Static and replaced when each group starts, so every callback dismisses whichever dialog is
     * current. It is only assigned when showDialog is true.
     */
    static ProgressDialog dialog;
    /**
     * Set in createSyncTask's onPostExecute, or set to null when building it throws. The
     * continuations, submitTask and doSyncAllInOne all read it, so it always refers to the group
     * being processed.
     */
    static GeodatabaseSyncTask gdbSyncTask;
    /**
     * Appended to the group name in createGeodatabaseFilePath.
     */
    protected static String OFFLINE_FILE_EXTENSION = ".geodatabase";
    /**
     * Filled by createSyncTask only when the service needs authentication. Neither credential
     * field is ever reset, so a value obtained for one group is reused for every later group on
     * this instance.
     */
    private String AGSToken;
    private String basicAuthKey;

    /**
     * Passing false for showDialog suppresses the progress dialogs and most of the toasts.
     */
    public EditSync(Context context, ParameterRunnable actionOnFinish, boolean showDialog) {
        this.context = context;
        this.actionOnFinish = actionOnFinish;
        this.showDialog = showDialog;
    }


    ///////////////////////////////////     Download Geodatabases  ///////////////////////////////

    public void doCreateGeodatabases(int pos, List<GrupoEdicao> grupos)  {
        // A null or empty list, an index past the end, or a null group ends the chain and runs
        // actionOnFinish. With 3 groups, pos 3 > 2 ends it, and a null at index 1 stops the chain
        // before index 2.
        if(grupos == null || grupos.size() == 0 || pos > grupos.size()-1 || grupos.get(pos) == null) {
            if(actionOnFinish!=null)
                actionOnFinish.run();
            return;
        }
        GrupoEdicao grp = grupos.get(pos);
        downloadData(grp,pos,grupos.size(),grupos);
    }


    private void downloadData(final GrupoEdicao grp, final int item, final int qtdItens, final List<GrupoEdicao> grupos) {
        String downloadMessage = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_download_geodatabase);
        // The label is 1-based: item 0 of 3 groups fills the message with "1" and "3".
        int labelItem = item+1;
        downloadMessage = String.format(downloadMessage,""+labelItem,""+qtdItens);
        if (showDialog) {
            dialog = ProgressDialog.show(context,GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_tit_download_geodatabase), downloadMessage) ;
            dialog.show();
        }
        // Continuation handed to createSyncTask. It runs in onPostExecute after the task has been
        // built, or after building it failed.
        ParameterRunnable posSyncTaskCreate = new ParameterRunnable() {
            @Override
            public void run() {
                // Here gdbSyncTask is null if no sync task was ever created or creating it failed.
                // In that case the group is recorded as failed and the chain moves on to the next group.
                if (gdbSyncTask != null) {
                    gdbSyncTask.fetchFeatureServiceInfo(new CallbackListener<FeatureServiceInfo>() {
                        // Fetch the service information for the feature service that will
                        // be synchronized.
                        @Override
                        public void onError(Throwable error) {
                            if(showDialog) {
                                dialog.dismiss();
                                Message msg = new Message();
                                msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_error_dwl_geodb);
                                mHandler.sendMessage(msg);
                            }
                            addResults(false);
                            continueCreate(item, grupos);
                        }

                        @Override
                        public void onCallback(final FeatureServiceInfo fsInfo) {
                            // A missing or non-sync-enabled service counts as a failed group, with
                            // no toast.
                            if (fsInfo != null && fsInfo.isSyncEnabled()) {
                                try {
                                    // The extent to download is the union of the extents of every
                                    // downloaded MAPA map. With no downloaded maps there is no
                                    // area to request, so the group fails.
                                    final List<GISagriMap> downloadedMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);
                                    if(downloadedMaps!= null && downloadedMaps.size()>0) {
                                        Envelope mapEnvelop = new Envelope();
                                        for (GISagriMap map : downloadedMaps) {
                                            mapEnvelop.merge(map.getExtent().getEnvelope());
                                        }
                                        // The merged extent is passed as Web Mercator auxiliary
                                        // sphere, the same reference used for the output.
                                        createGeodatabase(fsInfo, grp, item, grupos, mapEnvelop, SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                                    } else {
                                        if(showDialog)
                                            dialog.dismiss();
                                        addResults(false);
                                        continueCreate(item, grupos);
                                    }
                                } catch (Exception ex) {
                                    if(showDialog) {
                                        dialog.dismiss();
                                        Message msg = new Message();
                                        msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_error_get_infos);
                                        mHandler.sendMessage(msg);
                                    }
                                    addResults(false);
                                    ExceptionManager.manageException(getClass().getName(),"downloadData",ex);
                                    continueCreate(item, grupos);
                                }
                            } else {
                                if(showDialog)
                                    dialog.dismiss();
                                addResults(false);
                                continueCreate(item, grupos);
                            }
                        }
                    });
                }
                else {
                    if(showDialog) {
                        dialog.dismiss();
                        Message msg = new Message();
                        msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_error_dwl_geodb);
                        mHandler.sendMessage(msg);
                    }
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addResults(false);
                            int prxPos = item+1;
                            doCreateGeodatabases(prxPos,grupos);
                        }
                    });
                }
            }
        };
        createSyncTask(grp.getUrlFService(),posSyncTaskCreate);
    }



    /**
     * Creates the result list lazily and appends one flag per group. For example, groups that
     * succeed, fail and succeed give [true, false, true]. It does nothing when there is no
     * actionOnFinish.
     */
    private void addResults(boolean successful) {
        if(actionOnFinish!=null) {
            if(actionOnFinish.getValores() == null)
                actionOnFinish.setValores(new ArrayList<>());
            actionOnFinish.getValores().add(successful);
        }
    }

    /**
     * Posts the step to the next group to the UI thread, so its dialog and AsyncTask start there
     * whatever thread delivered the callback.
     */
    private void continueCreate(final int item, final List<GrupoEdicao> grupos) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doCreateGeodatabases(item + 1, grupos);
            }
        });
    }

    /**
     * The same hand-off as continueCreate, but for the sync chain.
     */
    private void continueSync(final int item, final List<GrupoEdicao> grupos) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSyncGeodatabases(item + 1, grupos);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. Each
     * message carries the toast text in obj.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String mString = (String) msg.obj;
            Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The actionOnFinish parameter shadows the field. Here it is the per-group continuation, not
     * the chain's final action.
     */
    private void createSyncTask(final String url, final ParameterRunnable actionOnFinish) {
        new AsyncTask<Void,Integer,Void>(){

            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... voids) {
                // f=pjson asks the ArcGIS REST endpoint for its description as JSON.
                String fcURL = url + "?f=pjson";
                boolean isAuthentication = false;
                try {
                    String response = RestConnectionManager.AGSGetRequest(fcURL, null, false);
                    // A null response is treated as needing authentication. An exception leaves
                    // isAuthentication false, so the task is built without new credentials.
                    if (response == null)
                        isAuthentication = true;
                    else
                        isAuthentication = false;
                }
                catch (Exception ex){
                    ExceptionManager.manageException("EditSync","createSyncTask > doInBackground",ex);
                }
                if(isAuthentication) {
                    // The authentication endpoint comes from the API preferences. When it is
                    // missing or empty, the step is skipped and the task is built with whatever
                    // credentials are already stored.
                    String URLAGSAuth = PreferenceManager.getInstance().getApiPreferences("UrlAGSAuthentication");
                    if (URLAGSAuth != null && !URLAGSAuth.equals("")) {
                        try {
                            String jsonToken = RestConnectionManager.POST(URLAGSAuth, null);
                            JSONObject tokenObj = new JSONObject(jsonToken);
                            // Expects {"success":true,"obj":{"mode":...,"credential":{...}}}. Mode
                            // BASIC stores credential.key, mode TOKEN stores credential.token, and
                            // any other mode stores nothing.
                            if (tokenObj.getBoolean("success") && tokenObj.getString("obj") != null && !tokenObj.getString("obj").equals("")) {
                                if ("BASIC".equals(tokenObj.getJSONObject("obj").getString("mode"))) {
                                    basicAuthKey = tokenObj.getJSONObject("obj").getJSONObject("credential").getString("key");
                                } else if ("TOKEN".equals(tokenObj.getJSONObject("obj").getString("mode"))) {
                                    AGSToken = tokenObj.getJSONObject("obj").getJSONObject("credential").getString("token");
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionManager.manageException("EditSync","createSyncTask",ex);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                UserCredentials userCredentials = null;
                try {
                    // When both a token and a basic key are stored, the token wins.
                    if (AGSToken != null) {
                        userCredentials = new UserCredentials();
                        userCredentials.setUserToken(AGSToken,"requestip");
                        userCredentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
                    } else if (basicAuthKey != null) {
                        userCredentials = new UserCredentials();
                        byte[] data = Base64.decode(basicAuthKey, Base64.DEFAULT);
                        String[] credentials = (new String(data, "UTF-8")).split(":");
                        String user = credentials[0];
                        // Strip a "DOMAIN\" prefix from the user name
                        if( user.contains("\\"))
                            user = user.split("\\\\")[1];
                        userCredentials.setUserAccount(user, credentials[1]);
                    }

                    // Null credentials mean an anonymous task.
                    gdbSyncTask = new GeodatabaseSyncTask(url, userCredentials);
                    if (actionOnFinish!=null)
                        actionOnFinish.run();

                } catch (Exception e) {
                    ExceptionManager.manageException(getClass().getName(),"doSyncBase",e);
                    // The continuation runs even after an exception, so the group's step still
                    // runs. It then finds gdbSyncTask null and records the group as failed.
                    gdbSyncTask = null;
                    if(actionOnFinish!=null)
                        actionOnFinish.run();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void createGeodatabase(final FeatureServiceInfo featureServerInfo, final GrupoEdicao grp, final int item, final List<GrupoEdicao> grupos, Envelope env, SpatialReference sr) {
        try {
            // Stores the download extent on the group before generating. A failure here is only
            // logged and generation still goes ahead.
            Database.TABLE_GIS_GRP_EDIT_RUNTIME.updateGrupoEdtExtent(grp.getCdGrpEdit(), env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
        } catch (Exception ex){
            ExceptionManager.manageException("EditSync", "createGeodatabase",ex);
        }
        // The extent is given in sr and the output is forced to Web Mercator. Attachments are
        // included in the download.
        GenerateGeodatabaseParameters params = new GenerateGeodatabaseParameters(featureServerInfo, env, sr);
        params.setOutSpatialRef(SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        params.setReturnAttachments(true);

        // Callback to handle the geodatabase response.
        CallbackListener<String> gdbResponseCallback = new CallbackListener<String>() {
            @Override
            public void onError(final Throwable e) {
                if(showDialog) {
                    dialog.dismiss();
                }
                // Unlike the fetch error path, this toast is sent even when showDialog is false.
                Message msg = new Message();
                msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_error_dwl_geodb);
                mHandler.sendMessage(msg);
                ExceptionManager.manageException("EditSync", "createGeodatabase -> onError", e);
                addResults(false);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int prxPos = item+1;
                        doCreateGeodatabases(prxPos,grupos);
                    }
                });
            }

            @Override
            public void onCallback(String path) {
                if(showDialog) {
                    dialog.dismiss();
                }
                // The path is stored under the group name, and doSyncAllInOne reads it back with
                // that same key. Two groups with the same name would overwrite each other's path.
                PreferenceManager.getInstance().saveEditableGeodatabasePath(grp.getNmGrpEdit(), path);
                // The success flag is recorded only after the path is saved, so a true entry means
                // a stored geodatabase path exists.
                addResults(true);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int prxPos = item + 1;
                        doCreateGeodatabases(prxPos, grupos);
                    }
                });
            }
        };

        // Callback which reports the status and the messages of the geodatabase task.
        GeodatabaseStatusCallback statusCallback = new GeodatabaseStatusCallback() {
            @Override
            public void statusUpdated(GeodatabaseStatusInfo status) {
                // Only logs progress; completion is handled by gdbResponseCallback.
                Log.d("SyncEdit", status.getStatus().getValue());
            }
        };

        // For a group named "Talhoes" the path is <work folder>/Geodatabases/Talhoes.geodatabase.
        String localGdbFilePath = createGeodatabaseFilePath(grp.getNmGrpEdit());
        // Submit the task for execution.
        submitTask(params, localGdbFilePath, statusCallback, gdbResponseCallback);
    }


    /**
     * Submit the job to generate the geodatabase task.
     *
     * @param params                  the parameters of the task requesting the geodatabase.
     * @param file                    which will contain the geodatabase offline data.
     * @param statusCallback          Callback which reports the status and the messages of the
     *                                geodatabase task.
     * @param gdbResponseCallback     Callback to handle the geodatabase response.
     */
    private static void submitTask(GenerateGeodatabaseParameters params, String file,
                                   GeodatabaseStatusCallback statusCallback,
                                   CallbackListener<String> gdbResponseCallback) {
        // Submit the job to generate the geodatabase.
        gdbSyncTask.generateGeodatabase(params, file, false, statusCallback, gdbResponseCallback);
    }


    /**
     * Create the path and File object for the local geodatabase.
     *
     * @param filename which will contain the geodatabase offline data.
     * @return the absolute path to the geodatabase file.
     */
    private String createGeodatabaseFilePath(String filename) {
        // Geodatabases go under the current work folder.
        String cWkFolder = FileManager.getCurrentWorkFolderOnlyToRead();
        File editGeo = new File(cWkFolder, "Geodatabases");
        // Creates the folder if it is missing. The result is not checked, so an existing folder is
        // fine.
        editGeo.mkdirs();
        return editGeo.getAbsolutePath() + File.separator + filename + OFFLINE_FILE_EXTENSION;
    }





    ///////////////////////////////////     Sync Geodatabases  ///////////////////////////////

    public void doSyncGeodatabases(int pos, List<GrupoEdicao> grupos) {
        // Same end-of-chain guard as doCreateGeodatabases, so the sync chain ends the same way.
        if (grupos == null || grupos.size() == 0 || pos > grupos.size() - 1 || grupos.get(pos) == null) {
            if (actionOnFinish != null)
                actionOnFinish.run();
            return;
        }
        GrupoEdicao grp = grupos.get(pos);
        synchronize(grp, pos, grupos.size(), grupos);
    }

    private void synchronize(final GrupoEdicao grp, final int item, final int qtdItens, final List<GrupoEdicao> grupos) {
        String downloadMessage = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_sync_geodatabase);
        int labelItem = item+1;
        downloadMessage = String.format(downloadMessage, "" + labelItem, "" + qtdItens);
        if(showDialog) {
            dialog = ProgressDialog.show(context, GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_tit_download_geodatabase), downloadMessage);
           dialog.show() ;
        }
        ParameterRunnable posSyncTaskCreate = new ParameterRunnable() {
            @Override
            public void run() {
                // Building the task failed, so the group is recorded as failed and the chain moves
                // on.
                if (gdbSyncTask == null) {
                    if(showDialog)
                        dialog.dismiss();
                    addResults(false);
                    continueSync(item, grupos);
                    return;
                }
                gdbSyncTask.fetchFeatureServiceInfo(new CallbackListener<FeatureServiceInfo>() {

                    @Override
                    public void onError(Throwable e) {
                        if(showDialog) {
                            dialog.dismiss();
                            Message msg = new Message();
                            msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_error_sync_geodb);
                            mHandler.sendMessage(msg);
                        }
                        addResults(false);
                        continueSync(item, grupos);
                    }

                    @Override
                    public void onCallback(final FeatureServiceInfo objs) {
                        // Only a sync-enabled service is synchronized; any other service counts as
                        // a failed group.
                        if (objs.isSyncEnabled()){
                            doSyncAllInOne(grp,item,grupos);
                        } else {
                            if(showDialog)
                                dialog.dismiss();
                            addResults(false);
                            continueSync(item, grupos);
                        }
                    }
                });
            }
        };
        createSyncTask(grp.getUrlFService(), posSyncTaskCreate);
    }


    private void doSyncAllInOne(final GrupoEdicao grp, final int item, final List<GrupoEdicao> grupos) {
        try {
            // Opens the local geodatabase at the path saved during download. A missing path or
            // file throws into the catch below, which records a failure and continues.
            String pathGDB = PreferenceManager.getInstance().getEditableGeodatabasePath(grp.getNmGrpEdit());
            final Geodatabase gdb = new Geodatabase(pathGDB);
            // The sync parameters come from the local geodatabase itself, so they match what was
            // downloaded.
            SyncGeodatabaseParameters syncParams = gdb.getSyncParameters();

            // Callback reports the result of the sync operation.
            CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncResponseCallback =
                    new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
                        @Override
                        public void onCallback(Map<Integer, GeodatabaseFeatureTableEditErrors> objs) {
                            if(showDialog) {
                                dialog.dismiss();
                            }
                            // Both callbacks dispose the geodatabase before moving on, which
                            // releases the local file.
                            gdb.dispose();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int prxPos = item+1;
                                    // Here the success flag is added inside the UI-thread
                                    // runnable, just before the next group starts.
                                    addResults(true);
                                    doSyncGeodatabases(prxPos, grupos);
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            if(showDialog) {
                                dialog.dismiss();
                            }
                            Message msg = new Message();
                            msg.obj = GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_error_dwl_geodb);
                            mHandler.sendMessage(msg);
                            gdb.dispose();
                            addResults(false);
                            continueSync(item, grupos);
                        }
                    };
            // Callback reports the status of the sync task.
            GeodatabaseStatusCallback statusCallback =
                    new GeodatabaseStatusCallback() {
                        @Override
                        public void statusUpdated(GeodatabaseStatusInfo geodatabaseStatusInfo) {
                            geodatabaseStatusInfo.getStatus().toString();

                        }
                    };
            // Runs asynchronously. The chain continues only from syncResponseCallback or from the
            // catch.
            gdbSyncTask.syncGeodatabase(syncParams, gdb, statusCallback, syncResponseCallback);
        } catch (Exception e) {
            // Every exception while opening or submitting counts as a failed group and moves the
            // chain on, so one bad group does not stop the rest.
            e.printStackTrace();
            if(showDialog) {
                dialog.dismiss();
            }
            ExceptionManager.manageException(getClass().getName(),"doSyncAllInOne",e);
            addResults(false);
            continueSync(item, grupos);
        }
    }
}
