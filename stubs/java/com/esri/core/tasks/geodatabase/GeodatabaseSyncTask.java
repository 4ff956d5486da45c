/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: fetches a feature
 * service's description, downloads a geodatabase from it and syncs local edits back, over plain
 * HTTP (java.net.HttpURLConnection), so that a stand-in server can answer. The service URL is the
 * one given to the constructor; the paths it calls are:
 *
 *   GET  <url>?f=json
 *        answer: the service JSON, {"syncEnabled":true,"layers":[{"id":0,"name":".."},..]}
 *        (see FeatureServiceInfo)
 *   GET  <url>/generate?f=json&layers=0,1&geometry=<xmin>,<ymin>,<xmax>,<ymax>&inSR=<wkid>
 *        &outSR=<wkid>&returnAttachments=true|false
 *        answer: the bytes of the .geodatabase file (the layout in Geodatabase.java), which are
 *        written to the path given; the callback then gets that path
 *   POST <url>/sync   (Content-Type: application/json)
 *        body: the local edits, {"replicaId":..,"edits":[{"id":0,"adds":[..],"updates":[..],
 *        "deletes":[..]}]} (see Geodatabase.getSyncEditsJson)
 *        answer: {"layers":[{"id":0,"features":[..]}],"editErrors":{..}} whose features replace
 *        the listed layers' rows (see Geodatabase.applySyncResult)
 *
 * Credentials: with a token, every call gets "token=<token>" in its query string; with a user
 * name and password, an HTTP Basic Authorization header. Any answer other than HTTP 200 fails.
 *
 * Each call runs on a background thread of its own, as the real task does: the status callback
 * hears PENDING, IN_PROGRESS, then COMPLETED or FAILED, and the result callback gets onCallback
 * or onError from that thread. The returned Future gives the same result.
 */
package com.esri.core.tasks.geodatabase;

import android.util.Base64;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.geometry.Envelope;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class GeodatabaseSyncTask {

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private final UserCredentials credentials;

    public GeodatabaseSyncTask(String url, UserCredentials credentials) {
        this.url = trimSlash(url);
        this.credentials = credentials;
    }

    public Future<FeatureServiceInfo> fetchFeatureServiceInfo(CallbackListener<FeatureServiceInfo> callback) {
        return start(new Callable<FeatureServiceInfo>() {
            @Override
            public FeatureServiceInfo call() throws Exception {
                String json = new String(request("GET", url, "f=json", null), "UTF-8");
                return FeatureServiceInfo.fromJson(url, json);
            }
        }, null, callback);
    }

    /**
     * Downloads the geodatabase for the parameters into path (replacing a file there) and gives
     * the path. registerGeodatabase is ignored here.
     */
    public Future<String> generateGeodatabase(final GenerateGeodatabaseParameters params, final String path,
                                              boolean registerGeodatabase, GeodatabaseStatusCallback statusCallback,
                                              CallbackListener<String> callback) {
        return start(new Callable<String>() {
            @Override
            public String call() throws Exception {
                StringBuilder query = new StringBuilder("f=json&layers=");
                int[] layerIds = params.getLayerIds();
                for (int i = 0; i < layerIds.length; i++) {
                    query.append(i == 0 ? "" : ",").append(layerIds[i]);
                }
                Envelope extent = params.getExtent();
                if (extent != null && !extent.isEmpty()) {
                    query.append("&geometry=").append(encode(extent.getXMin() + "," + extent.getYMin() + ","
                            + extent.getXMax() + "," + extent.getYMax()));
                }
                if (params.getInSpatialRef() != null) {
                    query.append("&inSR=").append(params.getInSpatialRef().getID());
                }
                if (params.getOutSpatialRef() != null) {
                    query.append("&outSR=").append(params.getOutSpatialRef().getID());
                }
                query.append("&returnAttachments=").append(params.isReturnAttachments());
                byte[] data = request("GET", url + "/generate", query.toString(), null);
                File target = new File(path);
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                File temp = new File(target.getPath() + ".part");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (target.exists() && !target.delete()) {
                    throw new IOException("Can't replace " + path);
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Can't write " + path);
                }
                return path;
            }
        }, statusCallback, callback);
    }

    /** Sends the geodatabase's local edits and applies the answer; gives the refused edits. */
    public Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncGeodatabase(
            SyncGeodatabaseParameters params, final Geodatabase geodatabase, GeodatabaseStatusCallback statusCallback,
            CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> callback) {
        return start(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
            @Override
            public Map<Integer, GeodatabaseFeatureTableEditErrors> call() throws Exception {
                byte[] body = geodatabase.getSyncEditsJson().getBytes("UTF-8");
                String answer = new String(request("POST", url + "/sync", "f=json", body), "UTF-8");
                return geodatabase.applySyncResult(answer);
            }
        }, statusCallback, callback);
    }

    // ------------------------------------------------------------------ helpers

    private static <T> Future<T> start(final Callable<T> work, final GeodatabaseStatusCallback status,
                                       final CallbackListener<T> callback) {
        final FutureTask<T> task = new FutureTask<T>(work);
        if (status != null) {
            status.statusUpdated(new GeodatabaseStatusInfo(GeodatabaseStatusInfo.Status.PENDING, null));
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (status != null) {
                    status.statusUpdated(new GeodatabaseStatusInfo(GeodatabaseStatusInfo.Status.IN_PROGRESS, null));
                }
                task.run();
                T result;
                try {
                    result = task.get();
                } catch (ExecutionException e) {
                    Throwable error = e.getCause() != null ? e.getCause() : e;
                    if (status != null) {
                        status.statusUpdated(new GeodatabaseStatusInfo(GeodatabaseStatusInfo.Status.FAILED, error));
                    }
                    if (callback != null) {
                        callback.onError(error);
                    }
                    return;
                } catch (InterruptedException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (status != null) {
                    status.statusUpdated(new GeodatabaseStatusInfo(GeodatabaseStatusInfo.Status.COMPLETED, null));
                }
                if (callback != null) {
                    callback.onCallback(result);
                }
            }
        }, "GeodatabaseSyncTask");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Calls address?query (plus the token) and gives the body of a 200 answer. */
    private byte[] request(String method, String address, String query, byte[] body) throws IOException {
        StringBuilder full = new StringBuilder(address);
        full.append(address.contains("?") ? "&" : "?").append(query);
        if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN
                && credentials.getToken() != null) {
            full.append("&token=").append(encode(credentials.getToken()));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(full.toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (credentials != null && credentials.getUserName() != null
                    && credentials.getAuthenticationType() != UserCredentials.AuthenticationType.TOKEN) {
                String pair = credentials.getUserName() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                return data.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String trimSlash(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}
