/*
 * Opens a shared map link. It reads the intent's data URI, takes its q parameter, decodes it into
 * a JSON point, then opens MapActivity in Google Maps point mode on the first downloaded map. The
 * decoding runs in an AsyncTask behind a progress dialog and stores the result in the pointParam
 * field, which onPostExecute reads on the main thread. After the task ends the activity finishes,
 * whether or not a map was opened.
 */
package com.telrenor.gisagri;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;

public class GISagriShareActivity extends AppCompatActivity {
    private Gson gson = new Gson();

    /**
     * Null until decoding succeeds; when it fails the field stays null, and onPostExecute only
     * finishes the activity.
     */
    private GISagriLinkPointParam pointParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_gisagri_share);
    }

    /**
     * The link is handled in onPostCreate, after onCreate has set the content view.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        GISagriShareActivity activity = this;
        String params = getIntent().getDataString();
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // show is static, so calling it through the still-null field is legal and returns
                // a new dialog; the last argument false sets indeterminate to false.
                progressDialog = progressDialog.show(GISagriShareActivity.this, GISagriShareActivity.this.getString(R.string.title_gisagri_maps),
                        GISagriShareActivity.this.getString(R.string.gisagri_share_loading), false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Exceptions are logged and swallowed, which leaves pointParam null.
                    tryGetGISagriShareParams(params);
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "onCreateView", ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                // Needs both a decoded point and at least one downloaded map; the empty check
                // comes before get(0).
                if (pointParam != null && !Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().isEmpty()) {
                    Intent newIntent = new Intent(activity, MapActivity.class);
                    Bundle b = new Bundle();
                    GISagriMap item = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().get(0);

                    // The point is stored in a static application field and also passed as JSON in
                    // the bundle.
                    GISagriApplication.GISagriShareParameter = pointParam;
                    String pointParamString = gson.toJson(pointParam);

                    b.putSerializable(MapActivity.PARAM_MAP, item);
                    b.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, pointParamString);
                    b.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");

                    newIntent.putExtras(b);
                    startActivity(newIntent);
                    // finish after startActivity drops this screen from the back stack.
                    finish();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * A missing q value or invalid Base64 makes decoding throw, and the background task logs it.
     */
    private void tryGetGISagriShareParams(String param) throws UnsupportedEncodingException {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // UrlQuerySanitizer drops parameters that were not registered unless this is enabled, so q
        // would otherwise be lost.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(param);
        // The sanitizer URL-decodes the value, which is then Base64-decoded. The bytes are read as UTF-8
        // JSON.
        byte[] data = Base64.decode(sanitizer.getValue("q"), Base64.DEFAULT);
        String point = new String(data, "UTF-8");

        Type t = new TypeToken<GISagriLinkPointParam>() {
        }.getType();
        pointParam = gson.fromJson(point, t);
    }
}
