/*
 * Runs turn-by-turn navigation over a solved route: each location fix from the map's location
 * display is projected to Web Mercator, matched against the route's direction segments using metre
 * buffers, and turned into on-screen instructions, spoken prompts, map framing and map rotation.
 * setNavigationComponents must be called before the fragment's activity is created, because
 * initUIComponents reads the route and route tool it stores. Progress lives in shared fields: the
 * current segment, the prvNxt/prvNxt2 announcement flags and the accumulated distances. The
 * NavigationLocationListener constructor resets these fields whenever a listener is installed,
 * both at start and after a reroute. A separate speed panel compares the GPS speed with the
 * MAX_SPEED attribute queried from the street layer for the current segment.
 */
package com.telrenor.gisagri.fragments.tools;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteDirection;
import com.esri.core.tasks.query.QueryParameters;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.fragments.utils.TextDrawable;
import com.telrenor.gisagri.models.RouteStop;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class NavigationTool extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * An alpha of 1 out of 255 makes a line drawn with this symbol almost fully transparent, while
     * it keeps a width of 5.
     */
    public static final SimpleLineSymbol HIDDEN_SEGMENT_SYMBOL = new SimpleLineSymbol(Color.argb(1, 52,
            152, 219), 5.0f);

    /**
     * Created in onCreateView with this fragment as its init listener, and shut down in
     * onDestroyView.
     */
    private TextToSpeech textToSpeech;

    /**
     * Supplies the street feature layer for speed-limit queries, rebuilds the route from a new
     * start stop, and ends navigation mode when the close icon is tapped.
     */
    private RouteTool routeToolInstance;

    /**
     * Ordered route directions. The segment after the current one is found as indexOf plus one, so
     * the list order must match the driving order.
     */
    private List<RouteDirection> navigationRoutes;

    private MapView mapView;

    /**
     * Provides total kilometres and minutes for the summary and the remaining-distance figure. Its
     * last routing direction is the target that isFinal checks.
     */
    private Route routeResult;

    /**
     * The segment being driven. It stays null until a fix lands within 10 m of some direction, and
     * while null, navigationTo takes its search branch.
     */
    private RouteDirection navigationRoute = null;

    private boolean prvNxt = false; // quando true indica que o proximo ja foi
    // definido

    private boolean prvNxt2 = false; // quando true dentro do buffer do proximo

    /**
     * Both distances are in the map's spatial-reference units and are subtracted from the route
     * length in metres. The total grows by the last segment distance each time navigation switches
     * to the next segment.
     */
    private double distanciaPercorridaTotal = 0; // distancia percorrida ate o

    // inicio do segmento atual

    private double distanciaPercorridaSegmento = 0; // distancia percorrida no

    // segmento atual

    private double fatorZoomAtual = 1;

    /**
     * Speed limit in km/h for the current segment, read from MAX_SPEED. Zero or null hides the
     * speed plate in mannagePanelSpeed, and a query that returns no feature leaves the previous
     * value in place.
     */
    private Integer maxSpeed = 0;

    /**
     * Earliest moment the over-speed sound may play again. It starts at construction time, so the
     * first violation sounds at once; after each alert it moves 30 seconds ahead.
     */
    private Calendar proximoAlertaSpeedLimit = Calendar.getInstance();

    /**
     * Speed panel views are looked up once in onCreateView; mannagePanelSpeed recolours and shows
     * or hides them on every fix.
     */
    private TextView txvwSpeedLimit;

    private TextView txvwCurrentSpeed;

    private LinearLayout lnltPlaca;

    private LinearLayout lnltPanelSpeedLimitAlert;

    private LinearLayout lnltPanelSpeedLimitText;

    /**
     * Turns red while the speed is over the limit and returns to the primary colour otherwise.
     */
    private FrameLayout fmltPanelDirections;

    /**
     * Fragments need a public no-argument constructor; navigation state arrives later through
     * setNavigationComponents.
     */
    public NavigationTool() {
    }

    /**
     * Stores the route session and installs a new NavigationLocationListener, whose constructor
     * clears all progress. From this call on, fixes reach navigationTo.
     */
    public void setNavigationComponents(final RouteTool routeToolInstance, final MapView actualMapView,
                                        final List<RouteDirection> directionsToNavigation, final Route routeResult) {
        this.routeToolInstance = routeToolInstance;
        this.mapView = actualMapView;
        this.navigationRoutes = directionsToNavigation;

        this.mapView.getLocationDisplayManager().setLocationListener(
                new NavigationLocationListener());

        this.routeResult = routeResult;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_navigation_tool, container, false);
        // Passing this fragment as the listener makes onInit run once the engine is ready, and the
        // language is chosen there.
        this.textToSpeech = new TextToSpeech(this.getActivity(), this);
        // These views are cached because mannagePanelSpeed touches them on every fix; other views
        // are looked up through getView() each time they are used.
        this.txvwSpeedLimit = (TextView) view.findViewById(R.id.txvwSpeedLimit);
        this.lnltPanelSpeedLimitAlert = (LinearLayout) view.findViewById(R.id.lnltPanelSpeedLimitAlert);
        this.lnltPlaca = (LinearLayout) view.findViewById(R.id.lnltPlaca);
        this.lnltPanelSpeedLimitText = (LinearLayout) view.findViewById(R.id.lnltPanelSpeedLimitText);
        this.txvwCurrentSpeed = (TextView) view.findViewById(R.id.txvwCurrentSpeed);
        this.fmltPanelDirections = (FrameLayout) view.findViewById(R.id.fmltPanelDirections);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The initial panel is built here, after onCreateView, because initUIComponents and
        // updateDirection look views up through getView().
        super.onActivityCreated(savedInstanceState);
        this.initUIComponents();
    }

    @Override
    public void onDestroyView() {
        if (this.textToSpeech != null) {
            // Releases the speech engine together with the view it was created for.
            this.textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onInit(final int status) {
        // The status argument is not checked. English is used whenever the default locale's
        // language is not available.
        if (this.textToSpeech != null && this.textToSpeech.isLanguageAvailable(Locale.getDefault())
                < TextToSpeech.LANG_AVAILABLE) {
            // Configure locale
            this.textToSpeech.setLanguage(Locale.ENGLISH);
        }
    }

    /**
     * Shows the starting instruction, the route's total distance and time, and wires the close
     * icon. It needs routeResult and routeToolInstance to be set beforehand.
     */
    private void initUIComponents() {
        // The same start-position text serves as both the label and the spoken prompt.
        String routeSummary = String.format(this.getResources().getString(R.string.route_txt_route_ini_pos));
        this.updateDirection(routeSummary, routeSummary);

        Double km = this.routeResult.getTotalKilometers();
        Double min = this.routeResult.getTotalMinutes();

        NumberFormat.getInstance().setMaximumFractionDigits(5);

        String distance = this.formatDistance(km);
        // Zero or negative total minutes show a dash instead of a formatted time.
        String time = (min > 0 ? this.formatTime(min, "min") : "-");

        this.updateInitialInfo(distance, time);

        ImageView imageClose = (ImageView) this.getView().findViewById(R.id.navigation_close);

        imageClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Closing hands control back to the route tool, which ends navigation mode.
                NavigationTool.this.routeToolInstance.finishNavigationMode(NavigationTool.this.getActivity());
            }
        });
    }

    /**
     * Advances the navigation state for one projected fix. With no current segment, it searches
     * every direction for one within 10 m of p and adopts it. Otherwise it updates the remaining
     * distance and announces the next segment once the fix is within a length-dependent buffer of
     * it. It advances when the fix is within 10 m of that segment; on the last segment it checks
     * for arrival within 20 m. A fix that matches none of these is checked for having left the
     * route.
     */
    public void navigationTo(final Point p) {

        SpatialReference sr = this.mapView.getSpatialReference();

        if (this.navigationRoute == null) {
            // Every direction within 10 m is processed in list order. Where several match, each
            // one is announced and the last match becomes the current segment.
            for (RouteDirection rd : this.navigationRoutes) {
                Polyline street = (Polyline) rd.getGeometry();
                Unit meter = Unit.create(9001); // metro
                // A 10-metre circle around the fix; a segment touching it counts as the one being
                // driven.
                Polygon pointBuffer = GeometryEngine.buffer(p, sr, 10, meter);
                boolean intersect = GeometryEngine.intersects(pointBuffer, street, sr);
                if (intersect) {
                    // This runs a blocking feature query for every matching direction.
                    this.getMaxSpeed(street);
                    String direction = rd.getText();
                    double time = Double.valueOf(rd.getMinutes());
                    double length = Double.valueOf(rd.getLength());
                    String distance = this.formatDistance(length);
                    String formattedTime = "";
                    if (time > 0) {
                        formattedTime = time + " " + this.getString(R.string.route_minutes)
                                + ".";
                    }
                    // The label combines the instruction, its minutes and its formatted length;
                    // the speech says the instruction followed only by the distance.
                    String label = String.format(this.getString(R.string.navigation_orientacao_label_resumido),
                            direction, formattedTime, distance);
                    String speak = direction + this.getString(R.string.route_in) + distance;

                    // Cleared so the next-segment announcement can fire for the newly adopted
                    // segment.
                    this.prvNxt = false;

                    this.updateDirection(label, speak);

                    // initial is true, so setRouteActual rotates the map but skips its delayed
                    // follow-the-road prompt.
                    this.setRouteActual(rd, true);
                }
            }
        } else {
            // Calculate distancia
            double dst_per = GeometryEngine.distance(p, ((Polyline) this.navigationRoute.getGeometry()).getPoint(0), sr);

            this.distanciaPercorridaSegmento = dst_per;

            // The remaining distance is the route length in metres minus finished segments and
            // current progress, converted back to kilometres. Example: a 5 km route with 1200 done
            // and 300 into this segment gives (5000 - 1500) / 1000 = 3.5 km.
            double routeTotal = this.routeResult.getTotalKilometers() * 1000; // Set
            // distance
            // in
            // meters
            String sDistance = this
                    .formatDistance((routeTotal - (this.distanciaPercorridaSegmento + this.distanciaPercorridaTotal))
                            / 1000);
            this.updateDistance(sDistance);

            Unit meter = Unit.create(9001); // metro

            int idxAtual = this.navigationRoutes.indexOf(this.navigationRoute);
            int idxProx = idxAtual + 1;

            // Only a segment with a successor can be left by reaching the next one; the last
            // segment goes to the arrival check below.
            if (idxProx < this.navigationRoutes.size()) {
                RouteDirection nxDirection = this.navigationRoutes.get(idxProx);
                // The announcement distance comes from the current segment's length in metres. A
                // 150 m segment (getLength 0.15 × 1000) gives 100 m, an 8 m segment gives 1 m, and
                // anything over 500 m gives 500 m.
                double lBuffer = 1.0;
                double lRotaMetros = (this.navigationRoute.getLength()) * 1000.0;
                if (lRotaMetros <= 10.0) {
                    lBuffer = 1.0;
                } else if (10.0 < lRotaMetros && lRotaMetros <= 20.0) {
                    lBuffer = 10.0;
                } else if (20.0 < lRotaMetros && lRotaMetros <= 50.0) {
                    lBuffer = 20.0;
                } else if (50.0 < lRotaMetros && lRotaMetros <= 100.0) {
                    lBuffer = 50.0;
                } else if (100.0 < lRotaMetros && lRotaMetros <= 200.0) {
                    lBuffer = 100.0;
                } else if (200.0 < lRotaMetros && lRotaMetros <= 500.0) {
                    lBuffer = 200.0;
                } else if (lRotaMetros > 500.0) {
                    lBuffer = 500.0;
                }

                // First stage: once the fix is within lBuffer metres of the next segment, that
                // segment's speed limit is shown and the turn is announced with the distance.
                // prvNxt then blocks repeats until the segment changes.
                if (!this.prvNxt) {
                    Polygon pointBufferMsg = GeometryEngine.buffer(p, sr, lBuffer, meter);
                    if (GeometryEngine.intersects(pointBufferMsg, nxDirection.getGeometry(), sr)) {
                        this.showNextSegmentMaxSpeed((Polyline) nxDirection.getGeometry());
                        String direction = nxDirection.getText();
                        double time = Double.valueOf(nxDirection.getMinutes());
                        String formattedTime = "";
                        if (time > 0) {
                            formattedTime = time + " " + this.getString(R.string.route_minutes) + ".";
                        }
                        String label = String.format(this.getString(R.string.navigation_orientacao_label), direction,
                                formattedTime, (int) lBuffer);
                        String txtSpeak = String.format(this.getString(R.string.navigation_orientacao_speak),
                                (int) lBuffer, direction);

                        this.prvNxt = true;
                        this.prvNxt2 = false;

                        // At 20 m or less, the spoken prompt is only the instruction, without the
                        // distance phrase; the label still carries the distance.
                        if (lBuffer <= 20) {
                            txtSpeak = direction;
                        }
                        this.updateDirection(label, txtSpeak);
                    }
                } else {
                    // Second stage, after the announcement: the map is centred on the middle of
                    // the box spanning the fix and the end of the current segment. The current
                    // segment's speed limit is also queried again on every fix.
                    Polyline street = (Polyline) this.navigationRoute.getGeometry();
                    Polyline lin = new Polyline();
                    lin.startPath(p);
                    lin.lineTo(street.getPoint(street.getPointCount() - 1));
                    Envelope env = new Envelope();
                    lin.queryEnvelope(env);
                    this.mapView.setExtent(env.getCenter(), 0);
                    this.getMaxSpeed(street);

                    // A second, short prompt fires once at 20 m, but only when the first
                    // announcement used a larger buffer; prvNxt2 keeps it from repeating.
                    if (this.prvNxt2 == false && lBuffer > 20) {
                        Polygon pointBufferMsg = GeometryEngine.buffer(p, sr, 20.0, meter);
                        if (GeometryEngine.intersects(pointBufferMsg, nxDirection.getGeometry(), sr)) {
                            String direction = nxDirection.getText();
                            String label = direction;
                            this.prvNxt = true;
                            this.prvNxt2 = true;
                            this.updateDirection(label, direction);

                        }

                    }

                }
                // Coming within 10 m of the next segment makes it current. The finished segment's
                // distance is added to the total before switching, and prvNxt is cleared for the
                // next announcement cycle.
                Polygon pointBuffer = GeometryEngine.buffer(p, sr, 10, meter);
                if (GeometryEngine.intersects(pointBuffer, nxDirection.getGeometry(), sr)) {
                    this.prvNxt = false;
                    this.distanciaPercorridaTotal += this.distanciaPercorridaSegmento;

                    this.setRouteActual(nxDirection, false);
                } else {
                    // The fix is not yet on the next segment, so check whether it has drifted more
                    // than 50 m from the current one.
                    this.verifyOutRoute(p);
                }
            } else {
                // Last segment: arrival counts when a 20 m circle around the fix touches the final
                // routing direction.
                Polygon pointBuffer = GeometryEngine.buffer(p, sr, 20, meter);
                if (this.isFinal(pointBuffer)) {
                    // Detaching the listener stops further fixes, so the arrival dialog and prompt
                    // appear only once.
                    this.mapView.getLocationDisplayManager().setLocationListener(null);
                    this.prvNxt = false;
                    DialogUtils.showSuccessDialog(this.getActivity(),
                            this.getString(R.string.route_msg_title),
                            this.getString(R.string.route_msg_dst_alcancado));

                    this.updateDirection(this.getString(R.string.route_msg_dst_alcancado),
                            this.getString(R.string.route_msg_dst_alcancado_esp));
                    this.updateDirectionImage(R.drawable.ic_nav_finish);
                } else {
                    // Recalcular Rota Out_Route
                    this.verifyOutRoute(p);
                }
            }
        }
    }

    /**
     * Queries the street layer for features that intersect the polyline and takes MAX_SPEED from
     * the first Feature returned; Future.get() blocks until the query finishes. A Short value is
     * widened to int, and any other value is cast to Integer, so a null attribute sets maxSpeed to
     * null. Non-Integer values throw and land in the catch, which reports to ExceptionManager.
     * With no feature returned, maxSpeed keeps its previous value.
     */
    private void getMaxSpeed(final Polyline street) {
        try {
            final QueryParameters queryParameters = new QueryParameters();

            queryParameters.setGeometry(street);
            queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);

            final Future<FeatureResult> result = this.routeToolInstance.getStreetLayer().getFeatureTable()
                    .queryFeatures(queryParameters, null);

            for (final Object obj : result.get()) {
                if (obj instanceof Feature) {
                    if (((Feature) obj).getAttributes().get("MAX_SPEED") instanceof Short) {
                        this.maxSpeed = (int) (short) ((Feature) obj).getAttributes().get("MAX_SPEED");
                        break;
                    } else {
                        this.maxSpeed = (Integer) ((Feature) obj).getAttributes().get("MAX_SPEED");
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            ExceptionManager.manageException(this.getClass().getName(), "getMaxSpeed", e);
        } catch (Exception ex) {
            ExceptionManager.manageException(this.getClass().getName(), "getMaxSpeed", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Takes kilometres. Values of one or more use the km format string. Below one, the value
     * becomes whole metres rounded down to a multiple of ten, for example 0.347 → 347 → 340 m. A
     * null distance yields an empty string.
     */
    public String formatDistance(final Double distance) {
        String dsFormat = "";
        if (distance != null) {
            if (distance >= 1) {
                dsFormat = String.format(this.getString(R.string.navigation_distancia_valor_km), distance);
            } else {
                int lmetros = (int) (distance * 1000);
                lmetros = lmetros - (lmetros % 10);
                dsFormat = lmetros + " " + this.getString(R.string.navigation_distancia_metros);
            }
        }
        return dsFormat;
    }

    /**
     * Only the "min" type is handled; any other type, or a null time, returns an empty string.
     * From 60 minutes up, the value is split into whole hours and remaining minutes: 135 gives 2
     * and 15 with the hours-and-minutes format, and 120 gives 2 and 0 with the hours-only format.
     * Below 60, the double itself is passed to the minutes format.
     */
    public String formatTime(final Double time, final String type) {
        String formatedValue = "";
        if ("min".equalsIgnoreCase(type) && time != null) {
            if (time >= 60.0) {
                int hours = new Double(time / 60.0).intValue();
                int minutes = new Double(time % 60.0).intValue();
                if (hours > 0 && minutes > 0) {
                    formatedValue = String.format(this.getString(R.string.route_time_h_m), hours, minutes);
                } else if (minutes == 0) {
                    formatedValue = String.format(this.getString(R.string.route_time_h), hours);
                } else {
                    formatedValue = String.format(this.getString(R.string.route_time_m), minutes);
                }
            } else {
                formatedValue = String.format(this.getString(R.string.route_time_m), time);
            }

        }
        return formatedValue;
    }

    /**
     * Treats the user as off route when a 50 m circle around the fix no longer touches the current
     * segment; it is called only once a current segment exists. The location listener is detached
     * first, so no fixes arrive while the confirm dialog is open. Declining leaves the listener
     * detached, so navigation receives no further fixes.
     */
    public void verifyOutRoute(final Point p) {
        SpatialReference sr = this.mapView.getSpatialReference();
        Unit meter = Unit.create(9001); // metro
        Polygon pointBuffer = GeometryEngine.buffer(p, sr, 50, meter);

        boolean intersect = GeometryEngine.intersects(pointBuffer, this.navigationRoute.getGeometry(), sr);

        if (!intersect) {
            // recalculate rout
            this.mapView.getLocationDisplayManager().setLocationListener(null);
            this.prvNxt = false;

            DialogInterface.OnClickListener dlgNewRoute = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Accepting places a red circle marker at the fix and uses it as the
                            // FROM stop of a rebuilt route.
                            SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.rgb(231,
                                    76,
                                    60),
                                    12,
                                    SimpleMarkerSymbol.STYLE.CIRCLE);

                            symbol.setOutline(new SimpleLineSymbol(Color.rgb(192, 57, 43), 1));
                            Graphic startGraphic = new Graphic(p,
                                    symbol);
                            RouteStop routeStop = new RouteStop("",
                                    p,
                                    RouteStop.StopType.FROM,
                                    startGraphic);
                            NavigationTool.this.routeToolInstance.recreateRoute(routeStop,
                                    NavigationTool.this.getActivity());
                            // The fresh listener's constructor clears the current segment and the
                            // flags, so the next fix is matched afresh against navigationRoutes.
                            NavigationTool.this.mapView.getLocationDisplayManager()
                                    .setLocationListener(new NavigationLocationListener());
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // Dialog texts are read through the application-wide context, and the single listener
            // handles both buttons by switching on which.
            String title = GISagriApplication.getAppContext().getResources().getString(R.string.route_tit_new_route);
            String txt = GISagriApplication.getAppContext().getResources().getString(R.string.route_txt_new_route);
            String btnYes = GISagriApplication.getAppContext().getResources().getString(R.string.route_by_new_route);
            String btnNo = GISagriApplication.getAppContext().getResources().getString(R.string.route_bn_new_route);
            DialogUtils.showConfirmDialog(this.getActivity(), title, txt, btnYes, dlgNewRoute, btnNo, dlgNewRoute);
        }

    }

    /**
     * Receives location fixes while navigation is active. Creating an instance resets the shared
     * progress fields, so each install starts from an unmatched state.
     */
    private class NavigationLocationListener implements LocationListener {

        final SpatialReference SR_WEB_MERCARTOR = SpatialReference.create(102100); // WMS
        // web
        // mercartor
        final SpatialReference SR_EPSG = SpatialReference.create(4326);

        /**
         * The last fix as longitude/latitude. It is null only before the first fix, and that first
         * fix triggers a one-time zoom.
         */
        private Point actualLocation;

        public NavigationLocationListener() {
            NavigationTool.this.distanciaPercorridaTotal = 0.0;
            NavigationTool.this.prvNxt = false;
            NavigationTool.this.prvNxt2 = false;
            NavigationTool.this.navigationRoute = null;
        }

        /**
         * Speed is truncated to whole km/h, e.g. 13.9 m/s × 3.6 = 50.04 → 50, and compared with
         * maxSpeed. Over the limit, the alert and direction panels turn red, the plate gets the
         * black-stroke circle and the warning text appears; the sound plays at most once per 30
         * seconds. At or under the limit, the normal look returns. With no known limit, the plate
         * is hidden.
         */
        public void mannagePanelSpeed(final Location loc) {// m/s to km/h
            int currentSpeed = (int) (loc.getSpeed() * 3.6);
            if (maxSpeed != null && maxSpeed > 0) {
                NavigationTool.this.txvwSpeedLimit.setText(String.valueOf(NavigationTool.this.maxSpeed));
                NavigationTool.this.txvwCurrentSpeed.setText(String.valueOf(currentSpeed) + "km/h");
                if (NavigationTool.this.lnltPlaca.getVisibility() == View.GONE) {
                    NavigationTool.this.lnltPlaca.setVisibility(View.VISIBLE);
                }
                if (currentSpeed > NavigationTool.this.maxSpeed) {
                    if (NavigationTool.this.proximoAlertaSpeedLimit.before(Calendar.getInstance())) {
                        Uri alarmTone = ResourcesUtil.getUriFromResources(NavigationTool.this.getActivity(),
                                R.raw.speed_limit_alert);
                        Ringtone ringtoneAlarm = RingtoneManager.getRingtone(NavigationTool.this.getActivity()
                                .getApplicationContext(),
                                alarmTone);
                        ringtoneAlarm.play();
                        NavigationTool.this.proximoAlertaSpeedLimit = Calendar.getInstance();
                        NavigationTool.this.proximoAlertaSpeedLimit.add(Calendar.SECOND, 30);
                    }
                    NavigationTool.this.lnltPanelSpeedLimitAlert.setBackgroundColor(ResourcesUtil.getColorFromResources(NavigationTool.this.getContext(),
                            R.color.red_error));
                    NavigationTool.this.fmltPanelDirections.setBackgroundColor(ResourcesUtil.getColorFromResources(NavigationTool.this.getContext(),
                            R.color.red_error));
                    // setBackground needs API 16, so older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        NavigationTool.this.lnltPlaca.setBackgroundDrawable(ResourcesUtil.getDrawableFromResources(
                                NavigationTool.this.getActivity(),
                                R.drawable.solid_circle_with_stroke_black));
                    } else {
                        NavigationTool.this.lnltPlaca.setBackground(ResourcesUtil.getDrawableFromResources(
                                NavigationTool.this.getActivity(),
                                R.drawable.solid_circle_with_stroke_black));
                    }
                    NavigationTool.this.lnltPanelSpeedLimitText.setVisibility(View.VISIBLE);
                } else {
                    NavigationTool.this.lnltPanelSpeedLimitAlert.setBackgroundColor(Color.TRANSPARENT);
                    NavigationTool.this.fmltPanelDirections.setBackgroundColor(ResourcesUtil.getColorFromResources(NavigationTool.this.getContext(),
                            R.color.colorPrimary));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        NavigationTool.this.lnltPlaca.setBackgroundDrawable(ResourcesUtil.getDrawableFromResources(
                                NavigationTool.this.getActivity(),
                                R.drawable.solid_circle_with_stroke_blue));
                    } else {
                        NavigationTool.this.lnltPlaca.setBackground(ResourcesUtil.getDrawableFromResources(
                                NavigationTool.this.getActivity(),
                                R.drawable.solid_circle_with_stroke_blue));
                    }
                    NavigationTool.this.lnltPanelSpeedLimitText.setVisibility(View.GONE);
                }
            } else {
                if (NavigationTool.this.lnltPlaca != null) {
                    NavigationTool.this.lnltPlaca.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLocationChanged(final Location loc) {

            if (loc != null) {

                this.mannagePanelSpeed(loc);

                // Records whether this is the first fix before actualLocation is overwritten.
                boolean p0 = this.actualLocation == null;
                this.actualLocation = new Point(loc.getLongitude(), loc.getLatitude());
                // The fix is built as longitude/latitude in SR_EPSG and projected to
                // SR_WEB_MERCARTOR before it is matched against route geometry.
                Point p = (Point) GeometryEngine.project(this.actualLocation, this.SR_EPSG, this.SR_WEB_MERCARTOR);


                if (p0) {
                    NavigationTool.this.mapView.zoomTo(p, 20.0f);
                }

                // A new zoom listener replaces the previous one on each fix; preAction multiplies
                // fatorZoomAtual by each zoom factor, so it holds the cumulative zoom.
                NavigationTool.this.mapView.setOnZoomListener(new OnZoomListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void preAction(final float pivotX, final float pivotY, final double factor) {
                        NavigationTool.this.fatorZoomAtual = NavigationTool.this.fatorZoomAtual * factor;
                    }

                    @Override
                    public void postAction(final float pivotX, final float pivotY, final double factor) {
                    }
                });

                // While a turn is announced, the map is not recentred here, because navigationTo
                // frames the fix together with the segment end instead.
                if (!NavigationTool.this.prvNxt) {
                    NavigationTool.this.mapView.setExtent(p, 0);
                }
                NavigationTool.this.navigationTo(p);
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

        }

        @Override
        public void onProviderEnabled(final String provider) {
            // Provider changes only show a toast; navigation state is untouched.
            Toast.makeText(NavigationTool.this.getActivity(),
                    NavigationTool.this.getString(R.string.route_msg_gps_on),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onProviderDisabled(final String provider) {
            Toast.makeText(NavigationTool.this.getActivity(),
                    NavigationTool.this.getString(R.string.route_msg_gps_off),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Makes the given direction current and rotates the map to its heading from the first vertex
     * to the last. When advancing (initial false), it clears prvNxt and schedules a
     * follow-the-road prompt with the segment length, spoken after 5 seconds. It also hides the
     * next-segment speed limit, since that segment is now the current one.
     */
    public void setRouteActual(final RouteDirection route, final boolean initial) {
        this.navigationRoute = route;
        Polyline line = (Polyline) this.navigationRoute.getGeometry();
        Point sPoint = line.getPoint(0);
        Point ePoint = line.getPoint(line.getPointCount() - 1);
        this.ajustRotateAngle(sPoint, ePoint);
        if (!initial) {
            String distancia = this.formatDistance(Double.valueOf(route.getLength()));
            String label = String.format(this.getString(R.string.route_info_siga), distancia);
            this.prvNxt = false;
            this.updateDirection(label, label, 5000);
            this.hideNextSegmentMaxSpeed();
        }
    }

    /**
     * Heading in degrees from north of the vector A→B. The cosine is the north component divided
     * by the vector length, and a negative x flips the sign, giving values from −180 to 180.
     * Example: (1, 1) gives acos(0.707) = 45°; (−1, 0) gives 90°, which becomes −90°.
     */
    public void ajustRotateAngle(final Point ptoA, final Point ptoB) {
        double vX = ptoB.getX() - ptoA.getX();
        double vY = ptoB.getY() - ptoA.getY();

        // produto escalar com o vetor norte (0, 1)
        double pVetorial = vY;
        double mVetores = Math.sqrt(Math.pow(vX, 2.0) + Math.pow(vY, 2.0));
        double cosAng = pVetorial / mVetores;
        double ang = Math.acos(cosAng);
        ang = Math.toDegrees(ang);

        if (vX < 0) {
            ang = ang * -1;
        }

        this.mapView.setRotationAngle(ang, true);

    }

    /**
     * Arrival test: true when the given buffer touches the geometry of routeResult's last routing
     * direction.
     */
    public boolean isFinal(final Polygon pointBuffer) {
        boolean asFinal = false;
        SpatialReference sr = this.mapView.getSpatialReference();

        Geometry geo = this.routeResult.getRoutingDirections().get(this.routeResult.getRoutingDirections().size() - 1)
                .getGeometry();

        asFinal = GeometryEngine.intersects(pointBuffer, geo, sr);
        return asFinal;
    }

    /**
     * Writes the total route distance and time; updateDistance later overwrites route_distance
     * with the remaining distance.
     */
    public void updateInitialInfo(final String textDistance, final String textTime) {
        TextView txtDiretion = (TextView) this.getView().findViewById(R.id.route_distance);
        TextView txtTemp = (TextView) this.getView().findViewById(R.id.route_time);
        txtDiretion.setText(textDistance);
        txtTemp.setText(textTime);
    }

    public void updateDistance(final String distance) {
        TextView txtDiretion = (TextView) this.getView().findViewById(R.id.route_distance);
        txtDiretion.setText(distance);
    }

    public void updateDirection(final String textLabel, final String textSpeak) {
        // A zero delay means any current speech is stopped and the new text is spoken at once.
        this.updateDirection(textLabel, textSpeak, 0);
    }

    /**
     * Sets the instruction text and picks an arrow icon by case-sensitive substring match on the
     * label, in English and Portuguese. The checks run in order: left, right, straight/continue,
     * then U-turn. If none matches, the previous icon stays. Speech is lower-cased, and a positive
     * delay hands it to a background thread.
     */
    public void updateDirection(final String textLabel, final String textSpeak, final int delay) {
        TextView txtDiretion = (TextView) this.getView().findViewById(R.id.navigation_orientation_text);
        txtDiretion.setText(textLabel);

        if (textLabel.contains("left")
                || textLabel.contains("esquerda")) {
            this.updateDirectionImage(R.drawable.ic_nav_left);
        } else if (textLabel.contains("right") || textLabel.contains("direita")) {
            this.updateDirectionImage(R.drawable.ic_nav_right);
        } else if (textLabel.contains("Continue") || textLabel.contains("straight")
                || textLabel.contains("continue") || textLabel.contains("siga") || textLabel.contains("Go") || textLabel.contains("Siga")) {
            this.updateDirectionImage(R.drawable.ic_nav_up);
        } else if (textLabel.contains("U-turn")) {
            this.updateDirectionImage(R.drawable.nav_uturn);
        }

        if (delay > 0) {
            this.asyncServiceMethod(textSpeak.toLowerCase(), delay);
        } else {
            if (this.textToSpeech.isSpeaking()) {
                this.textToSpeech.stop();
            }
            this.speakText(textSpeak.toLowerCase());
        }
    }

    /**
     * Runs the same blocking street-layer query as getMaxSpeed, but for the next segment. The
     * first Feature's MAX_SPEED is drawn as text in the next-segment panel, which is then made
     * visible; maxSpeed itself is not changed. Errors are only printed.
     */
    private void showNextSegmentMaxSpeed(final Polyline street) {
        try {
            final QueryParameters queryParameters = new QueryParameters();

            queryParameters.setGeometry(street);
            queryParameters.setSpatialRelationship(SpatialRelationship.INTERSECTS);

            final Future<FeatureResult> result = this.routeToolInstance.getStreetLayer().getFeatureTable()
                    .queryFeatures(queryParameters, null);

            for (final Object obj : result.get()) {
                if (obj instanceof Feature) {
                    Number maxSpeedProxSeg = (Number) ((Feature) obj).getAttributes().get("MAX_SPEED");
                    LinearLayout lnltPanelSpeedProxSeg =
                            (LinearLayout) this.getView().findViewById(R.id.lnltPanelSpeedProxSeg);
                    ImageView imvwSpeedLimitNextSegment =
                            (ImageView) this.getView().findViewById(R.id.imvwSpeedLimitNextSegment);
                    lnltPanelSpeedProxSeg.setVisibility(View.VISIBLE);
                    imvwSpeedLimitNextSegment.setImageDrawable(new TextDrawable(this.getContext(),
                            String.valueOf(maxSpeedProxSeg),
                            ColorStateList.valueOf(Color.BLACK),
                            28.0f,
                            TextDrawable.VerticalAlignment.BASELINE));
                    break;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Hides the next-segment panel only when it is visible, and resets its image to a dash.
     */
    private void hideNextSegmentMaxSpeed() {
        LinearLayout lnltPanelSpeedProxSeg =
                (LinearLayout) this.getView().findViewById(R.id.lnltPanelSpeedProxSeg);
        ImageView imvwSpeedLimitNextSegment =
                (ImageView) this.getView().findViewById(R.id.imvwSpeedLimitNextSegment);
        if (lnltPanelSpeedProxSeg.getVisibility() == View.VISIBLE) {
            lnltPanelSpeedProxSeg.setVisibility(View.GONE);
            imvwSpeedLimitNextSegment.setImageDrawable(new TextDrawable(this.getContext(), "-",
                    ColorStateList.valueOf(Color.BLACK),
                    28.0f,
                    TextDrawable.VerticalAlignment.BASELINE));
        }
    }

    /**
     * Swaps the arrow icon shown beside the instruction text.
     */
    private void updateDirectionImage(@DrawableRes final int resId) {
        ImageView imgRoute = (ImageView) this.getView().findViewById(R.id.navigation_orientation_image);
        imgRoute.setImageResource(resId);
    }

    /**
     * QUEUE_FLUSH drops anything already queued; API 21 and later use the overload that takes an
     * utterance id, here an empty one.
     */
    private void speakText(final String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "");
        } else {
            //noinspection deprecation
            this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Runs longRunningMethod on a new thread so the caller is not blocked during the wait.
     * Exceptions there, including interruption, go to ExceptionManager.
     */
    private void asyncServiceMethod(final String txt, final int time) {
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    NavigationTool.this.longRunningMethod(txt, time);
                } catch (final Exception ex) {
                    ExceptionManager.manageException(this.getClass().getName(), "asyncServiceMethod", ex);
                }
            }
        };
        final Thread prepare = new Thread(task, "ServiceThread");
        prepare.start();
    }

    /**
     * Waits 5000 ms on the background thread, then stops any ongoing speech and speaks txt with
     * QUEUE_FLUSH. The returned 1 is discarded by the caller.
     */
    private Integer longRunningMethod(final String txt, final int time) throws InterruptedException {
        Thread.sleep(5000);
        if (this.textToSpeech.isSpeaking()) {
            this.textToSpeech.stop();
        }
        this.speakText(txt);
        return 1;
    }

}
