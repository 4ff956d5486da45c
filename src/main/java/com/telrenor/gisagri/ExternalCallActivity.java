/*
 * Handles outside requests to open a map or a sync. onCreate logs the text extra and wires both
 * close buttons to a cancel result. It then checks the intent's data URI for a Google Maps web
 * link or a geo: URI; a point found there is projected to Web Mercator, turned into JSON and sent
 * to MapActivity with the first downloaded map. Otherwise the text extra is parsed as a JSON
 * Parameter, stored in a static field, validated and dispatched by its action. Child results with
 * RESULT_OK are passed back, and errors return a JSON "RETURN" extra.
 */
package com.telrenor.gisagri;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.GISagriLink.GISagriLinkReturn;
import com.telrenor.gisagri.models.GISagriLink.Parameter;
import com.telrenor.gisagri.models.GISagriShare.GISagriLinkPointParam;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import java.lang.reflect.Type;
import java.net.URLDecoder;

public class ExternalCallActivity extends AppCompatActivity {

    /**
     * One Gson instance both parses incoming JSON and builds the outgoing point and error JSON.
     */
    private Gson gson = new Gson();

    private static int GISAGRI_LINK_REQUEST_CODE = 10;
    /**
     * Request code for the sync screen; onActivityResult does not look at request codes.
     */
    private static int GISAGRI_LINK_REQUEST_SYNC_CODE = 20;
    private static int GISAGRI_LINK_REQUEST_OPEN_CODE = 30;
    private static int GISAGRI_LINK_REQUEST_SELECT_CODE = 40;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_external_call);
        try
        {
            // Wrapped in its own try because getExtras() returns null for an intent that carries
            // only a data URI, and that must not stop the rest of onCreate.
            ExceptionManager.manageException("ExternalCallActivity","onCreate",getIntent().getExtras().getString("android.intent.extra.TEXT"));
        }
        catch (Exception ex) { ExceptionManager.manageException(getClass().getName(), "onCreate", ex); }

        Button btnCloseErrorLocal = (Button) findViewById(R.id.gisagri_link_close_error_local);
        Button btnCloseError = (Button) findViewById(R.id.gisagri_link_close_generic_error);

        // The null checks let onCreate go on if either button is not in the layout.
        if (btnCloseErrorLocal != null) {
            btnCloseErrorLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserCancel();
                }
            });
        }

        if (btnCloseError != null) {
            btnCloseError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserCancel();
                }
            });
        }

        try {
            // Verifica se uma solicitação do Google Maps web ou Google Maps App
            String gmPoint = tryGetRequestAsExternalAppParams();
            if (gmPoint != null) {
                Intent newIntent = new Intent(this, MapActivity.class);
                Bundle b = new Bundle();
                // Uses the first downloaded map; with none downloaded, get(0) throws and the catch
                // below returns an ERROR result.
                GISagriMap item = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().get(0);
                b.putSerializable(MapActivity.PARAM_MAP, item);
                b.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, gmPoint);
                b.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");

                newIntent.putExtras(b);
                // Request code 1 is not checked later; only the result code matters in
                // onActivityResult.
                startActivityForResult(newIntent, 1);
            } else {
                // Verifica se existe uma solicitação do GISagri APP - Contrato x Aplicativo Chamador
                tryGetParamsFromGISagriApp();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.manageException(getClass().getName(), "onCreate", ex);
            // A failure on either path ends the activity with an ERROR code and the exception
            // message.
            returnError("ERROR", ex.getMessage());
        }
    }

    private void onUserCancel() {
        // A user cancel still finishes with RESULT_OK; the caller tells it apart by the
        // USER_CANCEL_ERROR code in the JSON.
        returnError("USER_CANCEL_ERROR", "");
    }

    /**
     * Returns the point as JSON, or null when there is no data URI, no known pattern or a parse
     * failure; every exception is swallowed, so null sends onCreate to the GISagri app path.
     */
    private String tryGetRequestAsExternalAppParams() {
        String s = null;
        try {
            String mapParam = getIntent().getDataString();
            if (mapParam != null) {
                GISagriLinkPointParam point = null;

                // Checked in this order, so a URI containing both patterns is parsed as a web
                // link.
                if (mapParam.contains("maps.google.com")) {
                    point = getParamMapsWeb(mapParam);
                } else if (mapParam.contains("geo:")) {
                    point = getParamGeo(mapParam);
                }

                if (point != null) {
                    s = gson.toJson(point);
                }
            }
        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * Example: "geo:-23.5,-46.6?z=15" splits into "-23.5,-46.6" and "z=15"; -46.6 becomes x and
     * -23.5 becomes y, the point is projected from WGS84 to Web Mercator, and the zoom is set to
     * 15.
     */
    private GISagriLinkPointParam getParamGeo(String param) throws Exception {
        String mapParam = param.replace("geo:", "");
        String[] params = mapParam.split("\\?");
        String sCoordinates = params[0];
        String[] coordinates = sCoordinates.split(",");

        // geo URIs give latitude first, so index 1 (longitude) is x and index 0 is y.
        double x = Double.parseDouble(coordinates[1]);
        double y = Double.parseDouble(coordinates[0]);

        Point geoPoint = new Point(x, y);
        Point inputPoint = (Point) GeometryEngine.project(geoPoint, SpatialReference.create(SpatialReference.WKID_WGS84), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        GISagriLinkPointParam point = new GISagriLinkPointParam(inputPoint.getX(), inputPoint.getY());

        if (params.length > 1) {
            // The query is scanned only when it contains "z="; otherwise the point keeps no zoom.
            if (params[1].contains("z=")) {
                String[] pairs = params[1].split("&");
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    String key;

                    if (idx > 0) {
                        key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                    } else {
                        key = pair;
                    }

                    if ("z".equals(key)) // Zoom
                    {
                        // A "z" key with no value yields null, and parseInt(null) throws, which
                        // tryGetRequestAsExternalAppParams turns into a null result.
                        String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                        int zoom = Integer.parseInt(value);

                        point.setZoom(zoom);
                        // The first z pair wins; later pairs are not read.
                        break;
                    }
                }
            }
        }

        return point;
    }

    /**
     * Takes the text after the first "?" and cuts it at the first space, then looks for
     * q=loc:lat,lng. Example: "...?q=loc:-23.5,-46.6" gives x -46.6 and y -23.5 before projection.
     * A link with no "?" makes index 1 throw.
     */
    private GISagriLinkPointParam getParamMapsWeb(String param) throws Exception {

        String qs = param.split("\\?")[1];

        if (qs.contains(" ")) {
            qs = qs.split(" ")[0];
        }

        GISagriLinkPointParam point = null;

        // Without "loc:" anywhere in the query this returns null, and so does a q pair that lacks
        // it.
        if (qs.contains("loc:")) {
            String[] pairs = qs.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                String key;

                if (idx > 0) {
                    key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                } else {
                    key = pair;
                }

                if ("q".equals(key)) // Query
                {
                    String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;

                    if (value != null && value.contains("loc:")) {
                        String[] coordinates = value.replace("loc:", "").split(",");

                        double x = Double.parseDouble(coordinates[1]);
                        double y = Double.parseDouble(coordinates[0]);

                        Point googleMapsPoint = new Point(x, y);
                        Point inputPoint = (Point) GeometryEngine.project(googleMapsPoint, SpatialReference.create(SpatialReference.WKID_WGS84), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));

                        point = new GISagriLinkPointParam(inputPoint.getX(), inputPoint.getY());
                        break;
                    }
                }
            }
        }

        return point;
    }

    /**
     * A missing text extra throws with a localized message, and a missing extras bundle throws on
     * getString; both reach onCreate's catch and return ERROR.
     */
    private void tryGetParamsFromGISagriApp() throws Exception {
        String param = getIntent().getExtras().getString("android.intent.extra.TEXT");
        if (param == null) {
            throw new Exception(getString(R.string.msg_error_gisagri_link_params));
        }

        Type t = new TypeToken<Parameter>() {
        }.getType();

        // Kept in a static application-wide field rather than in the intent sent to the next
        // screen.
        GISagriApplication.GISagriLinkParameter = gson.fromJson(param, t);

        String errorMessage = validateBasicParameters(GISagriApplication.GISagriLinkParameter);
        if (errorMessage != null) {
            returnError("ERROR", errorMessage);
        } else {
            // The action is upper-cased, so "sync" and "Sync" both match; any other action starts
            // nothing and sets no result.
            switch (GISagriApplication.GISagriLinkParameter.getAction().toUpperCase()) {
                case "SYNC":
                    openSync();
                    break;
                case "VIEW":
                case "SELECT":
                    try {
                        // A license failure is only logged; the map screen still opens.
                        EsriLoginActivity.applyCurrentESRILicense();
                    } catch (Exception ex) {
                        ExceptionManager.manageException(getClass().getName(), "tryGetParamsFromGISagriApp", ex);
                    }

                    Intent newIntent = new Intent(this, MapActivity.class);
                    Bundle b = new Bundle();
                    // The map is looked up by application id and key; when none is found,
                    // MAP_NOT_FOUND is thrown and onCreate returns it as the ERROR message.
                    GISagriMap item = Database.TABLE_GISAGRI_LINK_MAP.get(GISagriApplication.GISagriLinkParameter.getApplication_id(), GISagriApplication.GISagriLinkParameter.getApplication_key());
                    if (item == null) {
                        throw new Exception("MAP_NOT_FOUND");
                    }
                    b.putSerializable(MapActivity.PARAM_MAP, item);
                    b.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_EXTERNAL");
                    newIntent.putExtras(b);
                    startActivityForResult(newIntent, 1);
                    break;
            }
        }
    }

    /**
     * Returns the name of the first missing field in a fixed order, or null when all are present;
     * user_id counts as missing when 0. Example: id set but key null gives "application_key".
     */
    private String validateBasicParameters(Parameter parameter) {
        String s = null;
        try {
            if (parameter.getApplication_id() == null) {
                s = "application_id";
            } else if (parameter.getApplication_key() == null) {
                s = "application_key";
            } else if (parameter.getClient_key() == null) {
                s = "client_key";
            } else if (parameter.getUser_id() == 0) {
                s = "user_id";
            } else if (parameter.getEnvironment() == null) {
                s = "environment";
            } else if (parameter.getAction() == null) {
                s = "action";
            }
        } catch (Exception ex) {
            // If reading the fields throws, its message is used as the error text.
            s = ex.getMessage();
        }

        return s;
    }

    /**
     * Only RESULT_OK results are passed on to the caller, together with the child's data; other
     * result codes leave this activity open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            setResult(RESULT_OK, data);
            finish();

        }
    }

    private void openMap() {
    }

    private void openSync() {
        Intent syncIntent = new Intent(this, GISagriLinkSyncActivity.class);
        startActivityForResult(syncIntent, GISAGRI_LINK_REQUEST_SYNC_CODE);
    }

    /**
     * success is false, and the JSON is put under "RETURN". The result code is RESULT_OK even for
     * errors, so callers must read the JSON to see a failure.
     */
    private void returnError(String error_code, String error_message) {

        GISagriLinkReturn rtnObject = new GISagriLinkReturn(false, error_code, error_message);
        String json_return = gson.toJson(rtnObject);

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("RETURN", json_return);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    public enum requestOrigin {
        GISagriApp, ExternalApp;
    }
}
