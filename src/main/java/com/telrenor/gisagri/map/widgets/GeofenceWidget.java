/*
 * Shows geofences from a local geodatabase as feature layers on the map, filtering out hidden ones
 * and optionally adding a buffer layer, and offers a dialog that changes visibility and buffers.
 * The geofence list loaded at construction is shared by the dialog and the drawing code. The drawn
 * layers and the open geodatabase are kept in fields, so each redraw and endTool can first remove
 * and dispose them. startTool and endTool track isOpen, and getSelectedGeofence hit-tests the
 * drawn layers, so it needs them drawn first.
 */
package com.telrenor.gisagri.map.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.MapView;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.map.Feature;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.GeofenceMenuAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeofenceDAO;
import com.telrenor.gisagri.models.Geofence;
import com.telrenor.gisagri.models.GeofenceGeometry;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that draws the geofences on the map and shows the geofences menu
 *
 */
public class GeofenceWidget {

    private MapActivity activity;
    private MapView mapView;
    /**
     * Null when nothing is drawn; otherwise holds the layers in the order their tables were found.
     */
    private List<FeatureLayer> currentLayers = null;
    /**
     * Kept only so clearLayers can dispose it once its layers are off the map.
     */
    private Geodatabase currentGeodatabase = null;
    private List<Geofence> allGeofences;
    /**
     * The last choice made in the dialog; startTool always draws without buffers regardless of
     * this value.
     */
    boolean showBuffers = false;

    public boolean isOpen = false;

    public GeofenceWidget(MapActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
        allGeofences = Database.TABLE_GEOFENCE.listAll();
    }

    public List<Geofence> getGeofences(){
        return allGeofences;
    }

    public void startTool() {
        // If the tool was closed and there is no map view, it is marked open but nothing is drawn.
        // If it was already open, it simply redraws.
        if (!isOpen) {
            isOpen = true;

            if (mapView == null) {
                return;
            }
        }
        drawGeofences(false);
    }

    public void endTool() {
        if (isOpen) {
            isOpen = false;

            if (mapView != null) {
                clearLayers();
            }
        }
    }

    /**
     * Layers are removed from the map before the geodatabase behind their tables is disposed. Both
     * fields go back to null, so a second call does nothing.
     */
    private void clearLayers() {
        if (currentLayers != null) {
            for (FeatureLayer currentLayer : currentLayers) {
                mapView.removeLayer(currentLayer);
            }
            currentLayers = null;
        }
        if (currentGeodatabase != null) {
            currentGeodatabase.dispose();
            currentGeodatabase = null;
        }
    }

    public void showGeofencesMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        View vw = activity.getLayoutInflater().inflate(R.layout.dialog_geofences_menu, null);
        alertDialog.setView(vw);
        final Switch swShowBuffers = (Switch) vw.findViewById(R.id.geofences_sw_show_buffers);
        swShowBuffers.setChecked(showBuffers);
        final RecyclerView rvGeofences = (RecyclerView) vw.findViewById(R.id.geofences_menu_itens);
        // The adapter edits a shallow copy, so Cancel leaves the list itself unchanged, although
        // the Geofence objects in it are shared. The cast requires allGeofences to be an
        // ArrayList.
        final GeofenceMenuAdapter menuAdapter = new GeofenceMenuAdapter(activity, (ArrayList<Geofence>) ((ArrayList<Geofence>) allGeofences).clone());
        rvGeofences.setAdapter(menuAdapter);
        rvGeofences.setLayoutManager(new LinearLayoutManager(activity));

        // The dialog is not cancelable, so only its two buttons can close it.
        alertDialog.setCancelable(false);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.dismiss();
                        // The adapter's list replaces the geofence list after its first item is
                        // removed, so that list must hold at least one item. The redraw then uses
                        // the buffer setting chosen in the dialog.
                        allGeofences = menuAdapter.getItems();
                        allGeofences.remove(0);
                        showBuffers =  swShowBuffers.isChecked();
                        drawGeofences(showBuffers);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        alertDialog.setPositiveButton(activity.getString(R.string.dlg_btn_yes_apply), dialogClickListener);
        alertDialog.setNegativeButton(activity.getString(R.string.dlg_btn_no_apply), dialogClickListener);

        alertDialog.show();
    }

    private void drawGeofences(boolean showBuffers) {
        clearLayers();
        try {
            Geodatabase geodatabase = new Geodatabase(Database.TABLE_GEOFENCE.getPath() + GeofenceDAO.GEODB_NAME);
            currentGeodatabase = geodatabase;
            for (GeodatabaseFeatureTable gft : geodatabase.getGeodatabaseTables()) {
                // By operator precedence this means hasGeometry and either a GEOFENCES table or,
                // only when buffers are shown, a GEOFENCES_BUFFERS table; table names are compared
                // in upper case.
                if (gft.hasGeometry() && (showBuffers && "GEOFENCES_BUFFERS".equals(gft.getTableName().toUpperCase())
                        || "GEOFENCES".equals(gft.getTableName().toUpperCase()) )){
                    FeatureLayer fl = new FeatureLayer(gft);

                    if (allGeofences.size() > 0) {
                        String filter = "";
                        // Builds a quoted, comma-separated list of hidden ids. For example, hidden
                        // ids 3 and 7 give GEOFENCE_ID not in ("3","7") once the trailing comma is
                        // cut. If none are hidden, no expression is set.
                        for (Geofence g : allGeofences) {
                            if (!g.isVisible()) {
                                filter += "\"" + g.getId() + "\",";
                            }
                        }

                        if (!"".equals(filter)) {
                            fl.setDefinitionExpression("GEOFENCE_ID not in (" + filter.substring(0, filter.length() - 1) + ")");
                        }
                    }

                    if (currentLayers == null) {
                        currentLayers = new ArrayList<>();
                    }

                    currentLayers.add(fl);
                }
            }

            if (currentLayers != null) {
                // Layers are added in reverse, so the first table found is added last and ends up
                // at the top of the map's layers.
                for (int i = currentLayers.size() - 1; i >= 0; i--) {
                    mapView.addLayer(currentLayers.get(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hit-tests each drawn layer at the screen point with a 10-pixel tolerance and one result. It
     * returns the first feature whose GEOFENCE_ID matches a database row, with its description, or
     * null if none matches. currentLayers must be non-null, so call it only while geofences are
     * drawn. Lookup failures are logged and the next layer is tried.
     */
    public GeofenceGeometry getSelectedGeofence(float x, float y) {
        for (FeatureLayer currentLayer : currentLayers) {
            long[] ids = currentLayer.getFeatureIDs(x, y, 10, 1);
            if (ids != null && ids.length > 0) {
                Feature feature = currentLayer.getFeature(ids[0]);

                if (feature == null) {
                    continue;
                }
                try {
                    String geoId = String.valueOf(feature.getAttributeValue("GEOFENCE_ID"));

                    Geofence geofence = Database.TABLE_GEOFENCE.getFirst(Database.TABLE_GEOFENCE.COLUMN_ID + "=?", new String[]{String.valueOf(geoId)});

                    if (geofence == null) {
                        continue;
                    }

                    GeofenceGeometry geometry = new GeofenceGeometry();
                    geometry.setGeofence(geofence);

                    Object desc = feature.getAttributeValue("DESCRIPTION");
                    if (desc != null) {
                        geometry.setDescription(String.valueOf(desc));
                    }

                    return geometry;
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "onInsightMarkClick", ex);
                }
            }
        }

        return null;
    }

    public Drawable getGeofenceDrawableIcon(Geofence geofence) {
        Drawable icon;
        try {
            // An icon value of "water-tank" gives "geofence_water_tank", and a null or empty icon
            // gives "geofence_default".
            String field = "geofence_"
                    + (geofence.getIcon() == null || "".equals(geofence.getIcon()) ? "default" : geofence.getIcon().replace("-", "_"));
            int iconID = activity.getResources().getIdentifier(field, "drawable", activity.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so the default icon is used;
            // any exception also falls back to the default.
            if (iconID == 0) {
                icon = ResourcesUtil.getDrawableFromResources(activity, R.drawable.geofence_default);
            } else {
                icon = ResourcesUtil.getDrawableFromResources(activity, iconID);
            }
        } catch (Exception e) {
            icon = ResourcesUtil.getDrawableFromResources(activity, R.drawable.geofence_default);
        }

        return icon;
    }
}
