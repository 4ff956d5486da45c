package com.telrenor.gisagri.fragments.tools;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WorkflowTool extends FragmentTool implements
        OnSingleTapListener,
        OnLongPressListener {

    private static int LINE_SPLIT_COLOR =
            ResourcesUtil.getColorFromResources(R.color.workflow_line_split);

    private static int LAST_VERTEX_SPLIT_COLOR =
            ResourcesUtil.getColorFromResources(R.color.workflow_last_vertex_split);

    /**
     * This value is in seconds; it is multiplied by 1000 where it is used.
     */
    private static int TIME_TO_WAIT_GPS_CALIBRATE = 5;

    private MapView mapView;

    ImageButton ibAutoCollectPlay;
    ImageButton ibAutoCollectPause;

    private Timer timerGPSAuto;

    TextView tvArea;

    private WorkflowTools workflowTools;

    //Configuracion de la herramienta
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private GraphicsLayer graphicsLayerSplit;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerCurrentEditHist;
    private GraphicsLayer graphicsLayerDrawTool;

    private boolean showMiddleVertex = true;

    private Integer intervalo;


    /**
     * -1 means no geometry of the request is being edited.
     */
    public int currentWorkflowRequestGeometryPosition = -1;

    public boolean isWorkflowToolsVisible = false;

    public void addGPSPointInSelectionTool() {
        // The location display is started if needed, because the point read below comes from it.
        if (!mapView.getLocationDisplayManager().isStarted()) {
            mapView.getLocationDisplayManager().start();
        }


        GPSUtils gps = new GPSUtils(getContext());
        // check if GPS enabled
        if (gps.canGetLocation()) {
            Point ptMap = mapView.getLocationDisplayManager().getPoint();

            //Al abrir la herramienta agrego el primer punto a cache para recuperarlo luego (No guarda en DB)
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() == 0) {
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            }

            currentWorkflowRequest.getDrawPoints().add(ptMap);
            currentWorkflowRequest.incCurrentDrawPosition();
            // Each added point advances the draw position and caches a clone of the whole list at
            // that position. Cloning keeps each snapshot unchanged when later points are added.
            currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            // The draw layer is cleared and fully redrawn, line first and then vertices, so
            // vertices appear above the line.
            graphicsLayerDrawTool.removeAll();
            drawSelectionToolLine();
            drawSelectionToolVertex();

            setUpOptions();

        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }

    }

    /**
     * Dibuja la linea con los puntos cargados
     */
    private void drawLine(boolean saveGeometry) {
        Graphic gResult = null;

        // GeoPoint 0 is the outer ring or the line; any further GeoPoints are holes. At least one
        // GeoPoint must exist. With a single vertex, only the POINT branch below can save
        // anything.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {

            if (geometryType == WorkflowGeometryType.POLYGON) {
                Polygon geometry = new Polygon();
                geometry.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    geometry.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }
                geometry.closePathWithLine();
                // A negative signed area means the outer ring was drawn the other way round.
                // Reversing it gives the outer ring a positive area whatever order the user tapped
                // in. Holes are added as drawn.
                if (geometry.calculateArea2D() < 0) {
                    geometry.reverseAllPaths();
                }

                if (currentWorkflowRequestGeometry.getGeoPoints().size() > 1) {
                    for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
                        Polygon hole = new Polygon();

                        hole.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(0));
                        for (int j = 1; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                            hole.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j));

                        }
                        hole.closePathWithLine();
                        geometry.add(hole, false);
                    }
                }

                gResult = new Graphic(geometry, getSelectedSymbol());
                graphicsLayerCurrentEdit.addGraphic(gResult);
            } else if (geometryType == WorkflowGeometryType.LINE) {
                Polyline geometry = new Polyline();

                geometry.startPath(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    geometry.lineTo(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                gResult = new Graphic(geometry, getSelectedSymbol().getOutline());
                graphicsLayerCurrentEdit.addGraphic(gResult);
            }

            if (saveGeometry) {
                //Quito geometria existente
                int currentPos = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());

                currentWorkflowRequestGeometry.setCurrentGeometry(gResult.getGeometry().copy());

                // If the previous geometry was found, it is replaced in place so the list keeps
                // its order. If the index is -1, the new geometry is appended instead. Copies are
                // stored so list entries never share an instance with the drawn graphic.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentPos != -1) {
                    currentWorkflowRequestGeometry.getGeometryList().set(currentPos, gResult.getGeometry().copy());
                } else {
                    currentWorkflowRequestGeometry.getGeometryList().add(gResult.getGeometry().copy());
                }

                // Writes a clone back into the request, so later edits to the working object do
                // not alter the stored one. currentWorkflowRequestGeometryPosition must be a valid
                // index here; at its initial -1, List.set throws IndexOutOfBoundsException.
                currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            }
        } else if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0 && saveGeometry) {
            //Quito geometria existente
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
        } else if (geometryType == WorkflowGeometryType.POINT && saveGeometry && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1) {

            Graphic g = new Graphic(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0), getLastVertexSymbol());

            int currentPos = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(g.getGeometry().copy());

            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && currentPos != -1) {
                currentWorkflowRequestGeometry.getGeometryList().set(currentPos, g.getGeometry().copy());
            } else {
                currentWorkflowRequestGeometry.getGeometryList().add(g.getGeometry().copy());
            }

            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

        }
    }

    /**
     * Dibuja la linea de corte
     */
    private void drawSplitLine() {
        if (currentWorkflowRequest.getSplitPoints().size() > 1) {
            Polyline geometry = new Polyline();
            geometry.startPath(currentWorkflowRequest.getSplitPoints().get(0));

            for (int i = 1; i < currentWorkflowRequest.getSplitPoints().size(); i++) {
                geometry.lineTo(currentWorkflowRequest.getSplitPoints().get(i));
            }

            Graphic g = new Graphic(geometry, new SimpleLineSymbol(LINE_SPLIT_COLOR, 2));

            graphicsLayerSplit.addGraphic(g);
        }

    }

    /**
     * Dibuja los vertices
     */
    private void drawVertex() {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(-1, false);
        }

        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                Point point = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);

                // Only the last vertex of the first GeoPoint gets the last-vertex symbol. Holes
                // never do.
                if (i == 0 && j == currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() - 1)
                {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(point, getLastVertexSymbol()));
                } else {
                    graphicsLayerCurrentEdit.addGraphic(new Graphic(point, getVertexSymbol()));
                }
            }
        }

        updateArea(true);

    }

    /**
     * Dibuja la geometria guardada
     */
    private void drawHistGeometry(Geometry savedGeometry) {
        if (savedGeometry != null) {
            if (graphicsLayerCurrentEditHist == null) {
                graphicsLayerCurrentEditHist = new GraphicsLayer();
                graphicsLayerCurrentEditHist.setName("CURRENT_HIST");

                // The history layer is inserted at the current-edit layer's index, which shifts
                // that layer up one place. If no layer name matches, it goes in at index 0.
                int pos = 0;
                for (int i = 0; i < mapView.getLayers().length; i++) {

                    Layer l = mapView.getLayer(i);

                    if (graphicsLayerCurrentEdit.getName().equals(l.getName())) {
                        pos = i;
                        break;
                    }
                }

                mapView.addLayer(graphicsLayerCurrentEditHist, pos);
            } else {
                graphicsLayerCurrentEditHist.removeAll();
            }

            Graphic g = new Graphic(savedGeometry, getHistSymbol());
            graphicsLayerCurrentEditHist.addGraphic(g);

        }

    }

    private void drawMidPoints(int selected, boolean isMidSelected) {
        // Midpoints are rebuilt from scratch on every draw, so they always follow the current
        // vertices.
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());

        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            if (currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size() > 1) {
                currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint(i));
                for (int j = 1; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                    Point p1 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j - 1);
                    Point p2 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);

                    // Each midpoint is the plain average of its two neighbours, e.g. (0,0) and
                    // (4,2) give (2,1).
                    currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints().add(
                            new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));

                }

                // For a polygon, the closing midpoint between the last and the first vertex goes
                // last. A ring of 3 vertices therefore gets 3 midpoints, and the third one lies on
                // the closing edge.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    // And then the one to close the area, always at the last position
                    Point p1 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(0);
                    Point p2 = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size() - 1);

                    currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints().add(
                            new Point((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2));
                }

                // The midpoint position restarts at 0 for every ring and is compared against the
                // same selected index.
                int pos = 0;
                for (Point p : currentWorkflowRequestGeometry.getMidPoints().get(i).getPoints()) {
                    if (isMidSelected && selected == pos) {
                        graphicsLayerCurrentEdit.addGraphic(new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 15, SimpleMarkerSymbol.STYLE.CIRCLE)));
                    } else {
                        graphicsLayerCurrentEdit.addGraphic(new Graphic(p, new SimpleMarkerSymbol(getMiddleVertexSymbol().getColor(), 15, SimpleMarkerSymbol.STYLE.CIRCLE)));
                    }
                    pos++;
                }
            }
        }

    }


    private void drawSplitVertex() {

        for (Point point : currentWorkflowRequest.getSplitPoints()) {
            Graphic g;

            if (currentWorkflowRequest.getSplitPoints().indexOf(point) == currentWorkflowRequest.getSplitPoints().size() - 1) {
                g = new Graphic(point, new SimpleMarkerSymbol(LAST_VERTEX_SPLIT_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            } else {
                g = new Graphic(point, new SimpleMarkerSymbol(LINE_SPLIT_COLOR, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            }

            graphicsLayerSplit.addGraphic(g);

        }

    }

    private void drawSelectionToolLine() {
        if (currentWorkflowRequest.getDrawPoints().size() > 1) {
            MultiPath geometry;

            // Two points are shown as a segment, three or more as a filled polygon. The geometry
            // drawn last is kept as the request's draw geometry.
            if (currentWorkflowRequest.getDrawPoints().size() == 2) {
                geometry = new Polyline();
            } else {
                geometry = new Polygon();
            }

            geometry.startPath(currentWorkflowRequest.getDrawPoints().get(0));
            for (int i = 1; i < currentWorkflowRequest.getDrawPoints().size(); i++) {
                geometry.lineTo(currentWorkflowRequest.getDrawPoints().get(i));
            }

            Graphic g = new Graphic(geometry, currentWorkflowRequest.getDrawPoints().size() == 2 ? getSelectedSymbol().getOutline() : getSelectedSymbol());

            currentWorkflowRequest.setDrawGeometry(g.getGeometry());

            graphicsLayerDrawTool.addGraphic(g);

        }
    }

    private void drawSelectionToolVertex() {

        int idx = 0;
        for (Point p : currentWorkflowRequest.getDrawPoints()) {
            if (idx == currentWorkflowRequest.getDrawPoints().size() - 1) {
                graphicsLayerDrawTool.addGraphic(new Graphic(p, getLastVertexSymbol()));
            } else {
                graphicsLayerDrawTool.addGraphic(new Graphic(p, getVertexSymbol()));
            }
            idx++;
        }
    }


    private void drawSelectToDrawVertexAndMarkSelected(int selected) {
        int posCounter = 0;

        Graphic gSelected = null;

        for (Point p : currentWorkflowRequest.getDrawPoints()) {
            if (posCounter == selected) {
                gSelected = new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 20, SimpleMarkerSymbol.STYLE.CIRCLE));
            } else {
                Graphic g = new Graphic(p, getVertexSymbol());
                graphicsLayerDrawTool.addGraphic(g);
            }

            posCounter++;
        }

        // The selected vertex is added after all the others so it is drawn on top of them.
        if (gSelected != null) {
            graphicsLayerDrawTool.addGraphic(gSelected);
        }
    }

    private void drawVertexAndMarkSelected(int selected, boolean isMidSelected) {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(selected, isMidSelected);
        }

        Graphic gSelected = null;

        for (int geoPointIndex = 0; geoPointIndex < currentWorkflowRequestGeometry.getGeoPoints().size(); geoPointIndex++) {

            int posCounter = 0;

            for (Point p : currentWorkflowRequestGeometry.getGeoPoints().get(geoPointIndex).getPoints()) {
                // A vertex is highlighted only in the selected ring, and only when the selection
                // is a real vertex rather than a midpoint.
                if (geoPointIndex == currentWorkflowRequest.getSelectedGeoPointIndex() && !isMidSelected && posCounter == selected) {
                    gSelected = new Graphic(p, new SimpleMarkerSymbol(getSelectedSymbol().getOutline().getColor(), 20, SimpleMarkerSymbol.STYLE.CIRCLE));
                } else {
                    Graphic g = new Graphic(p, getVertexSymbol());
                    graphicsLayerCurrentEdit.addGraphic(g);
                }

                posCounter++;
            }


        }

        if (gSelected != null) {
            graphicsLayerCurrentEdit.addGraphic(gSelected);
        }

    }


    private void clearSelection() {
        graphicsLayerCurrentEdit.removeAll();
    }

    /**
     * Chequea si una capa es visible en la escala actual del mapa
     *
     * @param layer Capa a evaluar
     * @return Si es visible o no.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        // A scale of 0 means no limit on that side. Scales are denominators, so the min scale is
        // the zoomed-out bound (map scale must not exceed it) and the max scale is the zoomed-in
        // bound (map scale must not fall below it).
        return (layer.getMinScale() == 0 || mapView.getScale() <= layer.getMinScale()) && (layer.getMaxScale() == 0 || mapView.getScale() >= layer.getMaxScale());
    }

    public void showWorkflowTools() {
        // This guard keeps the tools fragment from being added twice.
        if (!isWorkflowToolsVisible) {
            workflowTools = WorkflowTools.newInstance(geometryOperation, geometryType);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.setCustomAnimations(R.anim.slide_up_msg, 0);


            ft.add(R.id.parent_map, workflowTools);
            ft.commit();

            // The instance is handed over after the commit is queued. The commit itself runs
            // asynchronously.
            isWorkflowToolsVisible = true;
            workflowTools.setWorkflowToolInstance(this);
        }
    }

    public void hideWorkflowTools() {
        // The flag is cleared even when no fragment is present, so a later show call can add one.
        isWorkflowToolsVisible = false;
        if (workflowTools != null) {
            tvArea.setText("");

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            ft.remove(workflowTools);
            ft.commit();
            workflowTools = null;
        }
    }

    private void startGPSAuto(final ToolEnum tool) {
        try {

            disableView(ibAutoCollectPlay);
            enableView(ibAutoCollectPause);

            // Compass pan mode keeps the map following the device while points are collected.
            mapView.getLocationDisplayManager().setAutoPanMode(LocationDisplayManager.AutoPanMode.COMPASS);

            scheduleTimerGPS(tool);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.manageException("WorkflowTool", "startGPSAuto", ex);
        }
    }

    private void scheduleTimerGPS(final ToolEnum tool) {
        final Dialog dialog = showToolInProgressDialog(getString(R.string.workflow_tool_auto_collect),
                getString(R.string.workflow_tool_calibrating_gps),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_gps_point),
                null);
        dialog.show();

        if (!mapView.getLocationDisplayManager().isStarted()) {
            mapView.getLocationDisplayManager().start();
        }

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one. The delay is 5 s × 1000 = 5000 ms of GPS calibration before the first point.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // The first point is added with true and every later timer point with
                        // false.
                        addGPSPoint(tool, true);
                    }
                });

                // Timer tasks run on the timer's own thread, so each point is posted back to the
                // UI thread. intervalo is both the first delay and the period, in milliseconds. A
                // null value fails on unboxing, and a value of 0 or less is rejected by
                // Timer.schedule.
                timerGPSAuto = new Timer();
                timerGPSAuto.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                addGPSPoint(tool, false);
                            }
                        });
                    }
                }, intervalo, intervalo);
            }
        }, TIME_TO_WAIT_GPS_CALIBRATE * 1000);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mapView is set only when the host is a MapActivity. Otherwise it stays null.
        if (context instanceof MapActivity) {
            mapView = ((MapActivity) context).getCurrentMapView();

            ((MapActivity) context).initTool(this);
        }
    }
}
