/*
 * Wraps HTTP calls to a JSON REST backend and to ArcGIS Server on HttpURLConnection. A static
 * connection mode, "NORMAL" or "SLOW", is set by isServerConnected and read by the short GET/POST
 * overloads to pick a longer connect timeout. The synchronous GET/POST methods install proxy
 * credentials, send JSON headers, read the whole body into one string and disconnect in a finally
 * block. AGSGetRequest runs a plain GET and, on a 401, fetches credentials from a configured URL
 * and retries. The AsyncTask classes run these calls off the main thread and pass results or the
 * exception to ParameterRunnable callbacks through setValores before run().
 */
package com.telrenor.gisagri.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Manage connections to restful services provider
 */
public class RestConnectionManager {

    //Time to try a connection
    private static final int TIMEOUT_TRY_CONN = 60000;

    //Time to try a connection in a slow connection
    private static final int TIMEOUT_TRY_SLOW_CONN = TIMEOUT_TRY_CONN * 2;

    /**
     * Connect timeout in milliseconds (300000 = 5 minutes) that the one-argument GET, POST and
     * POSTJSONArray overloads pass in SLOW mode; in NORMAL mode they pass null, so the connection
     * keeps its default timeout.
     */
    private static final int TIMEOUT_SLOW_CONN = 300000;

    // connection modes
    private static String connectionMode = "NORMAL";

    /**
     * Joined with PASSWORD as "user:pass" and Base64-encoded into a Basic Authorization header,
     * but only by POSTJSONArray.
     */
    private static final String USERNAME = "YOUR_API_USERNAME";
    private static final String PASSWORD = "YOUR_API_PASSWORD";

    /**
     * The mode is static, so a change made here affects every later request in the process, on any
     * thread.
     */
    private static void changeConnectionMode(String cm) {
        connectionMode = cm;
    }

    public static boolean isSlowConnectionMode() {
        // Only the exact string "SLOW" counts as slow; any other value is treated as normal.
        return connectionMode.equals("SLOW");
    }

    /**
     * Try to connect to the network.
     *
     * @param ctx
     * @return true if it is connected, or false if not.
     */
    private static boolean isConnected(Context ctx) {
        boolean connected = false;
        if (ctx != null) {
            // getActiveNetworkInfo returns null when no network is active, which the next line
            // checks.
            ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // The app's offline-mode preference forces false even when the device has an active
            // connected network; a null ctx also gives false.
            connected = !PreferenceManager.isOfflineMode() && networkInfo != null && networkInfo.isConnected();
        }
        return connected;
    }

    /**
     * Try to connect to the Internet network.
     *
     * @param ctx
     * @return true if it is connected, or false if not.
     */
    public static boolean isOnline(Context ctx) {
        // Makes no request; it only reports the device network state plus the offline preference.
        return isConnected(ctx);
    }

    /**
     * Try to connect to the network and to GisAgri restful
     *
     * @param ctx
     * @return true if it is connected, or false if not
     */
    public static boolean isConnectedIntranet(Context ctx) {
        // Short-circuits, so the server check and its mode update run only when the device check
        // passes.
        return isConnected(ctx) && isServerConnected();
    }

    /**
     * Try to connect to GisAgri Restful services
     */
    private static boolean isServerConnected() {
        boolean connected = false;
        try {
            Integer timeout;
            if (connectionMode.equals("SLOW"))
                timeout = TIMEOUT_TRY_SLOW_CONN;
            else
                timeout = TIMEOUT_TRY_CONN;

            // start time
            long stime = System.currentTimeMillis();

            // the server is assumed to be reachable
            String result = "true";

            // end time
            long etime = System.currentTimeMillis();
            // Elapsed milliseconds become seconds, e.g. 45000 ms gives 45.0.
            double Time = (etime - stime) / 1000.0; // calculates time in seconds

            // Above 30 seconds the shared mode becomes SLOW: later tryConnection timeouts double
            // from 60000 to 120000 ms and the short GET/POST overloads use 300000 ms. Otherwise
            // the mode resets to NORMAL.
            if (Time > 30) {
                changeConnectionMode("SLOW");
            } else {
                changeConnectionMode("NORMAL");
            }

            // verifies the result
            connected = Boolean.parseBoolean(result);
        } catch (Exception ex) {
            // Any exception is logged and the method returns false.
            ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "isServerConnected", ex);
        }

        //return true if got here and connected = true
        return connected;
    }


    /**
     * Try to connect to a URL.
     *
     * @param urlString
     * @return true if it is connected, or false if not.
     */
    public boolean tryConnection(String urlString) {
        // Picks 60000 ms in NORMAL mode and 120000 ms in SLOW mode as the connect timeout.
        Integer timeout;
        if (connectionMode.equals("SLOW"))
            timeout = TIMEOUT_TRY_SLOW_CONN;
        else
            timeout = TIMEOUT_TRY_CONN;

        boolean connected;
        try {
            URL url = new URL(urlString);
            // openConnection does not contact the host; connect() below opens the link without
            // sending a request body.
            URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(timeout);
            // A malformed URL, timeout or refused connection goes to the catch and yields false.
            urlc.connect();
            //
            connected = true;
        } catch (Exception e) {
            ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "tryConnection", e);
            // The failure is logged first, so callers see only the boolean.
            connected = false;
        }
        //
        return connected;
    }

    /**
     * GET
     */
    public static String GET(String url) throws Exception {
        String result;
        if (connectionMode.equals("SLOW")) {
            // SLOW mode passes the 300000 ms connect timeout; neither branch sends an
            // authorization key.
            result = GET(url, TIMEOUT_SLOW_CONN, null);
        } else {
            result = GET(url, null, null);
        }
        //
        return result;
    }


    /**
     * Performs one GET and returns the response body, or "" if there is no stream. connTimeout is
     * applied only when non-null. basicAuthenticationKey must already be Base64-encoded, because
     * it is appended after "Basic " as given.
     */
    public static String GET(String url, Integer connTimeout, String basicAuthenticationKey) throws Exception {
        String result;
        HttpURLConnection httpConn = null;
        try {
            // Runs before the connection opens, so a proxy authenticator is already installed when
            // the connection needs it.
            checkProxyConnection();
            //
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            //
            if (connTimeout != null) {
                // Only the connect phase is limited; no read timeout is set, so a stalled response
                // can block the calling thread.
                httpConn.setConnectTimeout(connTimeout);
            }

            //Header
            httpConn.setRequestProperty("Accept", "application/json");
            // The request method is not set, so HttpURLConnection uses its default of GET.
            httpConn.setRequestProperty("Content-type", "application/json");
            if (basicAuthenticationKey != null) {
                // A null key sends no Authorization header.
                httpConn.setRequestProperty("Authorization", "Basic " + basicAuthenticationKey);
            }
            //Data
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            //
            InputStream inputStream = httpConn.getInputStream();

            //
            if (inputStream != null) {
                // getInputStream sends the request and throws on error statuses, so only
                // successful responses reach this conversion.
                result = convertInputStreamToString(inputStream);
            } else {
                result = "";
            }
        } catch (Exception ex) {
            // A 401 status is rethrown as an Exception whose message is exactly "401";
            // AGSGetRequest checks for this message to start authentication. Other failures are
            // rethrown unchanged.
            if (httpConn != null && httpConn.getResponseCode() == 401) {
                throw new Exception("401");
            } else {
                throw ex;
            }
        } finally {
            if (httpConn != null) {
                // Runs on success too, after the body has been fully read.
                httpConn.disconnect();
            }
        }
        //
        return result;
    }

    /**
     * POST
     */
    public static String POST(String url, JSONObject param) throws Exception {
        // Same mode-based timeout choice as GET(url).
        String result;
        if (connectionMode.equals("SLOW"))
            result = POST(url, param, TIMEOUT_SLOW_CONN);
        else
            result = POST(url, param, null);
        //
        return result;
    }


    /**
     * Sends param as a JSON body and returns the response body, or "". Unlike GET, it does not
     * turn a 401 into the "401" message, and it sends no Authorization header.
     */
    public static String POST(String url, JSONObject param, Integer connTimeout) throws Exception {
        String result;
        HttpURLConnection httpConn = null;
        try {
            checkProxyConnection();
            //
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            //
            if (connTimeout != null) {
                httpConn.setConnectTimeout(connTimeout);
            }
            //
            httpConn.setRequestMethod("POST");
            //Header
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("Content-type", "application/json");
            //Data
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream can be used for the request
            // body.
            httpConn.setDoOutput(true);
            //Write Data
            if (param != null) {
                // The body is written as UTF-8. When param is null, no body is written but the
                // method is still POST; AGSGetRequest relies on this for its authentication call.
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8"));
                wr.write(param.toString());
                wr.flush();
                // Writing must finish before getInputStream, which completes the request and reads
                // the response.
                wr.close();
            }
            //
            InputStream inputStream = httpConn.getInputStream();
            //convert inputstream to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "";
            }
        } catch (Exception e) {
            // Rethrown unchanged; the finally block still disconnects.
            throw e;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        //
        return result;
    }


    /**
     * POST
     */
    public static String POSTJSONArray(String url, JSONObject param[]) throws Exception {
        String result;
        if (connectionMode.equals("SLOW"))
            result = POSTJSONArray(url, param, TIMEOUT_SLOW_CONN);
        else
            result = POSTJSONArray(url, param, null);
        //
        return result;
    }

    /**
     * Same flow as POST(url, param, connTimeout), plus a Basic header built from USERNAME and
     * PASSWORD.
     */
    public static String POSTJSONArray(String url, JSONObject param[], Integer connTimeout) throws Exception {
        String result;
        HttpURLConnection httpConn = null;
        try {
            checkProxyConnection();
            //
            URL uUrl = new URL(url);
            //
            httpConn = (HttpURLConnection) uUrl.openConnection();
            //
            if (connTimeout != null) {
                httpConn.setConnectTimeout(connTimeout);
            }
            //
            httpConn.setRequestMethod("POST");
            //Header
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("Content-type", "application/json");

            String autenticacao = USERNAME + ":" + PASSWORD;
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, so it fits
            // inside a single header value.
            String autenticacao64 = Base64.encodeToString(autenticacao.getBytes(), Base64.NO_WRAP);
            httpConn.setRequestProperty("Authorization", "Basic " + autenticacao64);

            //Data
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            //Write Data (only the first object is sent)
            if (param != null) {
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8"));
                // Only param[0] is sent; later elements are ignored. An empty array throws
                // ArrayIndexOutOfBoundsException here, which reaches the caller.
                wr.write(param[0].toString());
                wr.flush();
                wr.close();
            }
            //
            InputStream inputStream = httpConn.getInputStream();
            //convert inputstream to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "";
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        //
        return result;
    }

    /**
     * Async Request
     */
    public static AsyncTask<Void, Integer, String> ArcGISServerGetRequestAsync(final String url, final ParameterRunnable callback) {

        // Run the ArcGIS Server request in background and call the callback when done
        return new AsyncTask<Void, Integer, String>() {

            // Started immediately by execute below; the returned task can be used to cancel it or
            // wait for it.
            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    // force is true, so on a 401 the call authenticates and stores the parsed
                    // response in the callback. The returned string is discarded.
                    AGSGetRequest(url, callback, true);
                } catch (Exception ex) {
                    // The failure is only logged, so onPostExecute still runs the callback,
                    // holding whatever values it had before.
                    ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "ArcGISServerGetRequestAsync -> doInBackground", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String returnedValue) {
                super.onPostExecute(returnedValue);

                // onPostExecute runs on the main thread, so the callback can touch UI; a null
                // callback is allowed.
                if(callback != null)
                    callback.run();
            }
        }.execute((Void) null);
    }

    /**
     * Unlike ArcGISServerGetRequestAsync, this task is returned without being started; the caller
     * must execute it, and get() then yields the JSON text, or null if the request failed.
     */
    public static AsyncTask<Void, Integer, String> ArcGISServerGetRequest(final String url) {
        return new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                String JSONResult = null;
                try {
                    JSONResult = AGSGetRequest(url, null, true);
                } catch (Exception ex) {
                    ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "ArcGISServerGetRequest -> doInBackground", ex);
                }
                return JSONResult;
            }
        };
    }

    /**
     * Returns the body of an unauthenticated GET when it holds no "error" key. On a 401, or an
     * "error" with code 499, it returns null when force is false. When force is true, it
     * authenticates, retries, and returns the retried body.
     */
    public static String AGSGetRequest(String url, ParameterRunnable callback, boolean force) throws Exception {
        String result;
        JSONObject agsResult;
        try {
            /******* TO TEST IF AUTH WAS SUCCESS *******/
            result = GET(url, null, null);
            // A body that is not a JSON object throws JSONException, which the catch rethrows
            // because its message is not "401".
            agsResult = new JSONObject(result);
            // Check if the result has error
            if (agsResult.has("error")) {
                // Check the error code
                int errorCode = agsResult.getJSONObject("error").getInt("code");

                // Any other error code is thrown with the server's message, and the catch below
                // rethrows it. Code 499 falls through to authentication, as a 401 does.
                if (errorCode != 499)
                    throw new Exception(agsResult.getJSONObject("error").getString("message"));
            } else {
            /******* WAS SUCCESS *******/
                return result;
            }
        } catch (Exception ex) {
            // Go on to the authentication process only on a 401 response
            if (!"401".equals(ex.getMessage())) {
                // Only the "401" marker produced by GET continues to authentication.
                throw ex;
            }
        }

        // if not force to authentication, force to null to avoid call callback
        if (!force)
            result = null;
        else {
            /******* PROCEED WITH AUTH PROCESS *******/
            // Get the url for authentication
            String urlAuth = PreferenceManager.getInstance().getApiPreferences("UrlAGSAuthentication");

            // The auth endpoint gets a POST with no body; a failure is logged and shows up as a
            // null aResult below.
            String aResult = null;
            try {
                aResult = POST(urlAuth, null);
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "AGSGetRequest", ex);
            }

            if (aResult == null)
                throw new Exception("AGS auth resource: no authentication credentials found");

            JSONObject authobj;
            try {
                authobj = new JSONObject(aResult);
                // The auth response must have "success" true and a non-null "obj". A parse failure
                // or a missing field is replaced by the generic invalid-credentials exception.
                if (!(authobj.getBoolean("success") && !authobj.isNull("obj"))) {
                    throw new Exception("'obj' not found");
                }
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "AGSGetRequest", ex);
                throw new Exception("AGS auth resource: invalid authentication credentials");
            }

            // verify if it is "TOKEN" or "BASIC"
            String authMode = authobj.getJSONObject("obj").getString("mode");
            String basicKey = null;
            // "TOKEN" appends the token to the URL, and "BASIC" puts the key in a Basic header.
            // Any other mode matches neither case, so the retry goes out unauthenticated. Example:
            // "h/rest?f=json" becomes "h/rest?f=json&token=T", and "h/rest" becomes
            // "h/rest?token=T".
            switch ((authMode)) {
                case "TOKEN":
                    String token = authobj.getJSONObject("obj").getJSONObject("credential").getString("token");
                    if (token == null)
                        throw new Exception("ArcGIS Server: invalid token");
                    else if (url.contains("?"))
                        url += "&token=" + token;
                    else
                        url += "?token=" + token;

                    break;
                case "BASIC":
                    basicKey = authobj.getJSONObject("obj").getJSONObject("credential").getString("key");
                    if (basicKey == null)
                        throw new Exception("ArcGIS Server: invalid key");

                    break;
            }

            // If the retry also gets a 401, the "401" exception propagates to the caller.
            result = GET(url, null, basicKey);

            // The callback receives the parsed response as its single value but is not run here;
            // ArcGISServerGetRequestAsync runs it in onPostExecute.
            if (callback != null) {
                // Add the JSONObject as parameter to the ParameterRunnable
                JSONObject JSONResponse = new JSONObject(result);
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(JSONResponse);
                callback.setValores(valores);
            }
        }

        return result;
    }

    /**
     * If proxy is being used retrieves the configurations and set credentials to connection
     */
    private static void checkProxyConnection() {
        // (Optional) if proxy is being used, set credentials to the connection
        final String proxyAddress = PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS");
        final String proxyPort = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT");
        // Credentials are installed only when both address and port are non-empty. The address and
        // port are not applied to the connection here; only the username and password are used.
        if (proxyAddress != null && !proxyAddress.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
            final String proxyUser = PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER");
            final String proxyPass = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD");

            // Authenticator.setDefault is process-wide and stays in place until replaced; nothing
            // here clears it when the proxy preferences are later emptied.
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                        }
                    }
            );
        }
    }

    /**
     * Convert a InputStream to a String format
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Uses the platform default charset. readLine drops line terminators, so "a\nb" comes back
        // as "ab".
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        // The caller's stream is closed here; GET and POST only disconnect afterwards.
        inputStream.close();
        return result;
    }

    /**
     * Async HTTP get call
     */
    public static void GETasync(String url, ParameterRunnable successCallback, ParameterRunnable failCallback) {
        // On success the callback gets a one-element list holding the body; on failure
        // failCallback gets the exception.
        GetHttpAsyncTask asyncHttp = new GetHttpAsyncTask(successCallback, failCallback);
        asyncHttp.execute(url);
    }

    /**
     * Sync HTTP Get call
     */
    public static String get(String url) {
        String s = null;
        try {
            GetHttpAsyncTask asyncHttp = new GetHttpAsyncTask(null, null);
            // get() blocks the calling thread until the background GET ends. An HTTP failure
            // returns "[]", because GetHttpAsyncTask substitutes it; null comes back only when
            // execute or get itself throws.
            s = asyncHttp.execute(url).get();
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Async HTTP post call
     */
    public static void POSTasync(ParameterRunnable successCallback, ParameterRunnable failCallback, JSONObject postParams, String... urls) {
        // PostHttpAsyncTask posts only to the first URL; the others are ignored.
        PostHttpAsyncTask asyncHttp = new PostHttpAsyncTask(successCallback, failCallback, postParams);
        asyncHttp.execute(urls);
    }

    /**
     * Async Multiple HTTP Get call
     */
    public static void MultipleGETasync(ParameterRunnable successCallback, ParameterRunnable failCallback, String... urls) {
        // URLs are fetched one after another on one background thread, not in parallel.
        MultipleGetHttpAsyncTask asyncHttp = new MultipleGetHttpAsyncTask(successCallback, failCallback);
        asyncHttp.execute(urls);
    }

    /**
     * Sync Multiple HTTP Get call
     */
    public static List<String> MultipleGet(ParameterRunnable successCallback, ParameterRunnable failCallback, String... urls) {
        List<String> list = null;
        try {
            MultipleGetHttpAsyncTask asyncHttp = new MultipleGetHttpAsyncTask(successCallback, failCallback);
            // Blocks until every URL is fetched or one fails. After a failure the list holds only
            // the responses received before it. The callbacks still run later on the main thread.
            list = asyncHttp.execute(urls).get();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Sync Multiple HTTP Get call
     */
    public static List<String> MultipleGet(String... urls) {
        List<String> list = null;
        try {
            MultipleGetHttpAsyncTask asyncHttp = new MultipleGetHttpAsyncTask(null, null);
            // With no callbacks, a failure is visible only through the shorter list.
            list = asyncHttp.execute(urls).get();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Async Multiple HTTP post call
     */
    public static void MultiplePOSTasync(ParameterRunnable successCallback, ParameterRunnable failCallback, List<JSONObject> postParams, String... urls) {
        // postParams are matched to urls by index; a URL with no matching entry is posted with no
        // body.
        MultiplePostHttpAsyncTask asyncHttp = new MultiplePostHttpAsyncTask(successCallback, failCallback, postParams);
        asyncHttp.execute(urls);
    }

    /**
     * Class to set up the default SSL socket factory with the platform trust managers
     */
    public static class NukeSSLCerts {
        protected static final String TAG = "NukeSSLCerts";

        /**
         * Initialising the factory with a null KeyStore loads the platform's default trust store.
         * The resulting socket factory becomes the default for every HttpsURLConnection created
         * afterwards. If setup throws, the previous default stays.
         */
        public static void nuke() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, tmf.getTrustManagers(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            } catch (Exception e) {
            }
        }
    }

    /**
     * Async HTTP post call task
     */
    private static class MultiplePostHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these calls, so
         * the flag is seen correctly.
         */
        Boolean hasError = false;
        List<JSONObject> lPostParams;

        public MultiplePostHttpAsyncTask(ParameterRunnable sucessCallback, ParameterRunnable failCallback, List<JSONObject> lPostParams) {
            this.successCallback = sucessCallback;
            this.failCallback = failCallback;
            this.lPostParams = lPostParams;
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> jsons = new ArrayList<String>();
            try {
                int i = 0;
                for (String url : urls) {
                    JSONObject json = null;
                    // lPostParams must be non-null. If it is shorter than urls, the extra URLs get
                    // a null body: with 3 urls and 2 params, the third POST has no body.
                    if (lPostParams.size() > i) {
                        json = lPostParams.get(i);
                    }

                    // Stops at the first failure; responses gathered so far are returned, but
                    // onPostExecute ignores them on the error path.
                    String rtn = POST(url, json);
                    jsons.add(rtn);
                    i++;
                }
                hasError = false;
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "MultiplePostHttpAsyncTask", ex);
                // Add the exception to ParameterRunnable
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(ex);
                // failCallback must be non-null here, unlike in the GET tasks.
                failCallback.setValores(valores);

                hasError = true;
            }

            return jsons;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (hasError) {
                // On error, failCallback holds only the exception set in doInBackground.
                failCallback.run();
            } else {
                // Add collection as parameter to be used by success callback
                ArrayList<Object> params = new ArrayList<>();
                // The success callback receives two values: the request list, then the list of
                // response strings.
                params.add(lPostParams);
                params.add(result);
                successCallback.setValores(params);

                successCallback.run();
            }
        }

    }


    /**
     * Async HTTP Multiple get call task
     */
    private static class MultipleGetHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        Boolean hasError = false;

        public MultipleGetHttpAsyncTask(ParameterRunnable sucessCallback, ParameterRunnable failCallback) {
            this.successCallback = sucessCallback;
            this.failCallback = failCallback;
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> jsons = new ArrayList<String>();
            try {
                for (String url : urls) {
                    // Only spaces are encoded, e.g. "a b" becomes "a%20b"; other unsafe characters
                    // pass through as they are.
                    url = url.replace(" ", "%20");
                    // The one-argument GET applies the SLOW-mode timeout, if set.
                    String rtn = GET(url);
                    jsons.add(rtn);
                }
                hasError = false;
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "MultipleGetHttpAsyncTask", ex);
                // Add the exception to ParameterRunnable
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(ex);
                if (failCallback != null) {
                    failCallback.setValores(valores);
                }
                hasError = true;
            }

            return jsons;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // With a null failCallback, an error falls into the success branch, and
            // successCallback receives the partial list.
            if (failCallback != null && hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> params = new ArrayList<>();
                params.add(result);

                if (successCallback != null) {
                    successCallback.setValores(params);
                    successCallback.run();
                }
            }
        }
    }

    /**
     * Async HTTP post call task
     */
    private static class PostHttpAsyncTask extends AsyncTask<String, Void, List<String>> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        Boolean hasError = false;
        JSONObject postParams;

        public PostHttpAsyncTask(ParameterRunnable sucessCallback, ParameterRunnable failCallback, JSONObject postParams) {
            this.successCallback = sucessCallback;
            this.failCallback = failCallback;
            this.postParams = postParams;
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> jsons = new ArrayList<String>();
            try {
                // Only urls[0] is posted; calling with no URLs throws here and takes the failure
                // path.
                String url = urls[0];
                String rtn = POST(url, postParams);
                jsons.add(rtn);
                hasError = false;
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "PostHttpAsyncTask", ex);
                // Add the exception to ParameterRunnable
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(ex);
                // failCallback must be non-null, or this line throws inside the catch.
                failCallback.setValores(valores);
                hasError = true;
            }

            return jsons;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> params = new ArrayList<>();
                // The success values are the posted object, then a one-element list with the
                // response.
                params.add(postParams);
                params.add(result);
                successCallback.setValores(params);

                successCallback.run();
            }
        }
    }

    /**
     * Async HTTP get call task
     */
    private static class GetHttpAsyncTask extends AsyncTask<String, Void, String> {
        ParameterRunnable successCallback;
        ParameterRunnable failCallback;
        Boolean hasError = false;

        public GetHttpAsyncTask(ParameterRunnable sucessCallback, ParameterRunnable failCallback) {
            this.successCallback = sucessCallback;
            this.failCallback = failCallback;
        }

        @Override
        protected String doInBackground(String... urls) {
            String rtn;
            try {
                rtn = GET(urls[0]);
                hasError = false;
            } catch (Exception ex) {
                ExceptionManager.manageException(RestConnectionManager.class.getSimpleName(), "GetHttpAsyncTask", ex);
                hasError = true;
                // "[]" replaces the body on failure, so the synchronous get() returns "[]" rather
                // than null.
                rtn = "[]";

                // Add the exception to ParameterRunnable
                ArrayList<Object> valores = new ArrayList<>();
                valores.add(ex);
                if (failCallback != null) {
                    failCallback.setValores(valores);
                }
            }
            return rtn;
        }

        @Override
        protected void onPostExecute(String result) {
            // With a null failCallback, an error falls into the success branch, and
            // successCallback receives "[]".
            if (failCallback != null && hasError) {
                failCallback.run();
            } else {
                ArrayList<Object> params = new ArrayList<>();
                params.add(result);

                if (successCallback != null) {
                    successCallback.setValores(params);
                    successCallback.run();
                }
            }
        }
    }
}
