/*
 * Runs a point-to-point route tool on the map. It loads a local network geodatabase and lets the
 * user set a start and a destination by tapping the map, by typing an address or from the device
 * location. It then solves a route that avoids point, line and polygon barriers the user draws.
 * Stops and barriers live in this object's lists and are mirrored as graphics on its own graphics
 * layers; each change redraws those layers and, once both stops exist, re-solves through doRoute.
 * Setup runs in a fixed order: onAttach supplies the map view, then prepareRouteTool builds the
 * route task, state, tap handler, screen controls and layers. From a solved route the user can
 * enter a navigation mode hosted in a separate fragment, which holds a wake lock and a swapped tap
 * listener until finishNavigationMode undoes them.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.na.NAFeaturesAsFeature;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteDirection;
import com.esri.core.tasks.na.RouteParameters;
import com.esri.core.tasks.na.RouteResult;
import com.esri.core.tasks.na.RouteTask;
import com.esri.core.tasks.na.StopGraphic;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.GeocodeDAO;
import com.telrenor.gisagri.models.Geocode;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.models.RouteBarrier;
import com.telrenor.gisagri.models.RouteStop;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Ferramenta de navegacao dentro do aplicativo
 */
public class RouteTool extends FragmentTool implements OnSingleTapListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Key under which newInstance stores the map in the fragment arguments and onCreateView reads
	 * it back.
	 */
	public static final String PARAM_MAP = "PARAM_MAP";

	// Cores e caracteristicas de marcadores
	private final int COLOR_MARKER_LINE = Color.rgb(41, 128, 185);
	private final int COLOR_MARKER_CIRCLE = Color.rgb(192, 57, 43);
	private final int COLOR_MARKER_X = Color.rgb(236, 240, 241);
	private final int COLOR_MARKER = Color.rgb(52, 152, 219);
	private final int COLOR_MARKER_RED = Color.rgb(192, 57, 43);
	private final int COLOR_MARKER_STRANS = Color.argb(100, 192, 57, 43);
	/**
	 * The two CURRENT_BARRIER colors style the barrier being edited; drawBarrier uses
	 * COLOR_MARKER_RED, COLOR_MARKER_CIRCLE and COLOR_MARKER_STRANS for finished barriers.
	 */
	private final int COLOR_MARKER_CURRENT_BARRIER = Color.argb(100, 120, 144, 156);
	private final int COLOR_MARKER_CURRENT_BARRIER_LINE = Color.rgb(38, 50, 56);

	/**
	 * Ids of the barrier toolbar items. createBarrierMenuOptions registers items with exactly
	 * these ids and the start*BarrierMode methods look them up with findItem, so the four values
	 * must stay distinct.
	 */
	private static final int MENU_BARRIER_DONE = 0;
	private static final int MENU_BARRIER_CLEAR = 1;
	private static final int MENU_BARRIER_CLOSE = 2;
	private static final int MENU_BARRIER_UNDO = 3;

	// Animacao de rotas
	GraphicsLayer hiddenSegmentsLayer;

	/**
	 * Tap listener the map had before this tool replaced it; finishTool restores it, and
	 * prepareNavigationMode reinstalls it for the time navigation is shown.
	 */
	private OnSingleTapListener mOldOnSingleTapListener;
	/**
	 * Tap listener in place when navigation starts, kept so finishNavigationMode can put it back
	 * on the map.
	 */
	private OnSingleTapListener mOnSingleTapListener;

	//Ponto atual do mapa e o texto que referencia este ponto
	private Point currentPoint;
	/**
	 * Work point and its label, read from MapActivity in onAttach. onCreateView turns the point
	 * into the start or destination stop, and finishRouteTool clears both here and in the
	 * activity.
	 */
	private String textFromCurrentPoint;

	// 1-Tipo de inclusao de parada que esta sendo usada, e 2-Tipo de parada anterior
	private StopType insertStopMode;
	/**
	 * insertStopMode decides what a map tap does: STOP adds route stops and each BARRIER_* value
	 * adds or extends a barrier of that kind. initilizeComponents and finnishBarrierMode set it
	 * back to STOP.
	 */
	private StopType tpStopAnt;

	/**
	 * One list per barrier kind. Each RouteBarrier keeps its vertex list and the Graphic sent to
	 * the solver. While inBarrierEditMode is true, the last element of the line or polygon list is
	 * the barrier being drawn.
	 */
	private List<RouteBarrier> pointBarriers;
	private List<RouteBarrier> lineBarriers;
	private List<RouteBarrier> polygonBarriers;

	/**
	 * Interface de interacao com outros fragments
	 */
	private OnFragmentInteractionListener mListener;

	//Objeto para comunicacao externa da rota
	public IExternalRoute externalRoute;

	/**
	 * Map settings passed in the arguments; in this class only its extent is read, to limit the
	 * address suggestions.
	 */
	private GISagriMap map;
	/**
	 * Map view of MapActivity, set in onAttach or by setMapView; every layer and the tap handling
	 * of this tool go to it.
	 */
	private MapView mapView;

	/**
	 * State of the GPS button: GPS means the location display is running, INATIVO means it is
	 * stopped. Each tap on fabGps flips both this field and gpsOn.
	 */
	private MapActivity.GPSMode gpsMode = MapActivity.GPSMode.GPS;
	private boolean gpsOn = true;
	
	/**
	 * Set when getCurrentLocation had to start the location display itself. finishTool stops the
	 * display only in that case, so a display started elsewhere keeps running.
	 */
	private boolean ldmStartIn = false;
	
	/**
	 * Semaforo de Barreira
	 */
	private boolean inBarrierEditMode = false;

	private CoordinatorLayout routeResultFrame;
	private TextView routeDistance;
	private TextView routeTime;

	/**
	 * Location display driven only by the GPS button; the rest of the tool goes through
	 * locationDisplayManager. initilizeComponents reads both from the same map view.
	 */
	private LocationDisplayManager ldm;

	private ImageView locationFromClear;
	private ImageView locationToClear;

	private FloatingActionButton fabBarrierPoint;
	private FloatingActionButton fabBarrierPolyline;
	private FloatingActionButton fabBarrierPolygon;

	private android.support.design.widget.FloatingActionButton fabGps;
	private android.support.design.widget.FloatingActionButton fabNavigation;

	/**
	 * Inside the result panel, routeShowRoute holds distance and time and routeNoRoute holds the
	 * no-route message; showResult and showRouteNotFound each make one visible and hide the other.
	 */
	private View routeShowRoute;
	private View routeNoRoute;
	private Toolbar routeBarrierActions;

	private FloatingActionsMenu fabBarrier;

	/**
	 * Cria uma instancia deste fragment
	 * @param map Mapa que sera usada na ferramenta.
	 */
	public static RouteTool newInstance(GISagriMap map) {
		// The map travels in the fragment arguments so it is still there when the fragment is
		// re-created; onCreateView reads it back with PARAM_MAP.
		RouteTool fragment = new RouteTool();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_MAP, map);
		fragment.setArguments(args);
		return fragment;
	}

	public RouteTool() {
		// Required empty public constructor
	}

	/**
	 * Define um objeto externo para comunicacao
	 */
	public void setExternalRoute(IExternalRoute externalRoute) {
		this.externalRoute = externalRoute;
	}

	/**
	 * Interface para comunicacao externa com o emite a necessidade de uma nova rota
	 */
	public interface IExternalRoute {
		/**
		 * recreateRoute calls onRecalculateRoute instead of solving locally when a handler is set;
		 * finishNavigationMode calls onCloseRoute.
		 */
		void onRecalculateRoute(Point fromPoint, Point toPoint);
		void onCloseRoute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_route_tool, container, false);
		// Must have been stored by newInstance; initilizeScreenComponents later reads its extent
		// for the suggestion list.
		map = (GISagriMap) getArguments().getSerializable(PARAM_MAP);
		locationFrom = (AutoCompleteTextView) view.findViewById(R.id.route_txt_origem);
		locationTo = (AutoCompleteTextView) view.findViewById(R.id.route_txt_destino);
		routeResultFrame = (CoordinatorLayout) view.findViewById(R.id.route_bottom_result);
		routeDistance = (TextView) view.findViewById(R.id.route_distance);
		routeTime = (TextView) view.findViewById(R.id.route_time);
		locationFromClear = (ImageView) view.findViewById(R.id.route_clear_origem);
		locationToClear = (ImageView) view.findViewById(R.id.route_clear_destino);
		fabGps = (android.support.design.widget.FloatingActionButton) view.findViewById(R.id.map_route_action_gps);
		fabBarrier = (FloatingActionsMenu) view.findViewById(R.id.map_route_barrier);
		fabBarrierPoint = (FloatingActionButton) view.findViewById(R.id.map_route_barrier_point);
		fabBarrierPolyline = (FloatingActionButton) view.findViewById(R.id.map_route_barrier_line);
		fabBarrierPolygon = (FloatingActionButton) view.findViewById(R.id.map_route_barrier_polygon);
		fabNavigation = (android.support.design.widget.FloatingActionButton) view.findViewById(R.id.route_start_navigation);
		routeShowRoute = view.findViewById(R.id.route_show_route);
		routeNoRoute = view.findViewById(R.id.route_no_route);
		routeBarrierActions = (Toolbar) view.findViewById(R.id.route_toolbar_edition);
		ImageView backButton = (ImageView) view.findViewById(R.id.route_close_tool);

		// mapView is checked here even though it is not a layout view. It comes from MapActivity
		// in onAttach, so a host that is not MapActivity also fails validation and the tool
		// closes.
		View[] viewToValidation = {mapView, locationFrom, locationTo, routeResultFrame,
				routeDistance, routeTime, locationFromClear, locationToClear,
				fabBarrier, fabBarrierPoint, fabBarrierPolyline, fabBarrierPolygon,
				fabNavigation, routeShowRoute, routeNoRoute, routeBarrierActions};

		if(validateViews(viewToValidation)) {

			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishRouteTool();
				}
			});

			//Valida se existem arquivos de rota
			if(!existsRouteFiles()) {
				// Without a network folder holding a _schema file no route task can be built, so
				// the tool warns and removes itself before any layer is added.
				DialogUtils.showAlertDialog(getContext(),
                        getString(R.string.routes_tools_erro_files),
                        String.format(getString(R.string.arquivo_nao_encontrado_info),
                        getString(R.string.menu_route)));
				finishRouteTool();
			} else {
				try {
                    //Incializa a ferramenta
					prepareRouteTool();
					fabGps.setImageResource(R.drawable.ic_action_gps_on);

					RouteStop startStop = null;
					RouteStop finishStop = null;

					// Needs locationDisplayManager, which prepareRouteTool has just set. When a
					// device location exists it takes the start slot.
					Point currentLocation = getCurrentLocation(getActivity());

					if (currentLocation != null) {
						startStop = new RouteStop(getString(R.string.route_txt_route_loc_atual), currentLocation, RouteStop.StopType.FROM);
					}

					//Se veio com algum ponto para considerar
					if (currentPoint != null) {
						// The work point becomes the start only when there is no device location,
						// and only then does the map zoom to it; otherwise it becomes the
						// destination. Example: with a GPS fix and a work point set, the route
						// runs from the fix to the work point.
						if (startStop == null) {
							startStop = new RouteStop((textFromCurrentPoint == null ? getString(R.string.route_local_not_found) : textFromCurrentPoint), currentPoint, RouteStop.StopType.FROM);
							mapView.zoomTo(currentPoint, 20);
						} else {
							finishStop = new RouteStop((textFromCurrentPoint == null ? getString(R.string.route_local_not_found) : textFromCurrentPoint), currentPoint, RouteStop.StopType.TO);
						}
					}

					// Each drawStopAndRoute call draws a graphic and stores a stop; the call that
					// completes both slots triggers the first solve.
					if (startStop != null) {
						locationFrom.setText(startStop.getDescription());
						drawStopAndRoute(startStop);
					}

					if (finishStop != null) {
						locationTo.setText(finishStop.getDescription());
						drawStopAndRoute(finishStop);
					}

				} catch (Exception ex) {
					// Any setup failure ends here, for example a missing network folder or
					// geodatabase file. The error is logged and the tool closes.
					DialogUtils.showAlertDialog(getContext(), getString(R.string.routes_tools_erro_files), String.format(getString(R.string.arquivo_nao_encontrado_info), getString(R.string.menu_route)));
					ExceptionManager.manageException(getClass().getName(), "RouteTool", ex);
					finishRouteTool();
				}
			}
		} else { //Algum componente nao pode ser carregado. Aborta a ferramenta
			DialogUtils.showAlertDialog(getContext(), getString(R.string.route_ferramenta_indisponivel), getString(R.string.route_componentes_erro_msg));
			finishRouteTool();
		}
		return view;
	}

	/**
	 * Metodo para testar load de componentes do layout
	 * @param views
	 * @return false se existir um id de campo nullo
	 */
	protected boolean validateViews(View[] views){
		// Scans the array in order and stops at the first null. An empty array returns true.
		boolean isValid = true;
		int count=0;
		int lenhght = views.length;
		while (isValid && count < lenhght){
			if(views[count]==null){
				isValid = false;
			}
			count++;
		}
		return isValid;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The work point, its label and the map view must be read here, before onCreateView,
		// because prepareRouteTool and validateViews rely on mapView being set.
		if(context instanceof MapActivity){
			this.currentPoint = ((MapActivity) context).getWorkPoint();
			this.textFromCurrentPoint = ((MapActivity) context).getTextWorkPoint();
			this.mapView = ((MapActivity) context).getCurrentMapView();
			((MapActivity) context).initTool(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy() {
		// The navigation wake lock has no timeout, so it is released here if the fragment is
		// destroyed while navigation is still active.
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		//encerra a navegacao se estiver ativa, senao encerra a ferramenta
		if(navigationFragment!=null) {
			finishNavigationMode(getActivity());
		} else {
			finishRouteTool();
		}
	}

	//------ Inicio Rotas

	// Task que calcula rotas
	private RouteTask mRouteTask = null;

	/**
	 * Last solved route. Navigation reads it, and a failed solve sets it to null.
	 */
	private Route routeResult;
	/**
	 * Id of the route graphic in routeResultLayer, or -1 when none is drawn. doRoute uses it to
	 * remove the previous route graphic before adding the new one.
	 */
	private int routeHandle = -1;
	private GraphicsLayer routeStopsLayer;
	private GraphicsLayer routeResultLayer;
	private GraphicsLayer routeBarriesLayer;

	/**
	 * Start and destination holder, created in initilizeComponents; each method that reads it
	 * needs that setup to have run.
	 */
	private RouteStops routeStops;

	private LocationDisplayManager locationDisplayManager;

	/**
	 * Classe para gerenciamento de paradas de uma rota
	 */
	public class RouteStops {
		private RouteStop fromStop;
		private RouteStop toStop;

		public void clear() {
			fromStop = null;
			toStop = null;
		}

		/**
		 * Default Constructor
		 */
		public RouteStops() {
			;
		}

		/**
		 * @param fromStop
		 * @param toStop
		 */
		public RouteStops(RouteStop fromStop, RouteStop toStop) {
			this.fromStop = fromStop;
			this.toStop = toStop;
		}

		public void addStop(RouteStop stop) {
			if (stop.getType().equals(RouteStop.StopType.FROM))
				this.fromStop = stop;
			else
				this.toStop = stop;
		}

		public void removeStopByType(RouteStop.StopType type) {
			if (type.equals(RouteStop.StopType.FROM))
				this.fromStop = null;
			else
				this.toStop = null;
		}

		public RouteStop getFromStop() {
			return fromStop;
		}

		public void setFromStop(RouteStop fromStop) {
			this.fromStop = fromStop;
		}

		public RouteStop getToStop() {
			return toStop;
		}

		public void setToStop(RouteStop toStop) {
			this.toStop = toStop;
		}

		/**
		 * @return Retorna a lista de paradas
		 */
		public List<RouteStop> getList() {
			// Always returns two entries, start then destination, and either may be null, so
			// callers skip null elements.
			List<RouteStop> list = new LinkedList<RouteStop>();
			list.add(fromStop);
			list.add(toStop);
			return list;
		}

		/**
		 * Define se a rota esta pronta
		 * @return - Devolve 'True' se as paradas de biem e chegada estiverem validas
		 */
		public boolean readyToRoute() {
			if ((fromStop != null) && (toStop != null))
				return true;
			else
				return false;
		}
	}

	/**
	 * Inicializa a navegacao
	 * @throws Exception
	 */
	private void prepareRouteTool() throws Exception {
		// Order matters here. initilizeComponents saves the map's old tap listener before
		// defineRouteMapClick replaces it. The geodatabase layers from startRouteTask reach the
		// map before prepareLayers adds the graphics layers. Errors are logged and rethrown so
		// onCreateView can close the tool.
		try {
			startRouteTask();
			initilizeComponents();
			defineRouteMapClick();
			initilizeScreenComponents();
			prepareLayers();
		} catch (Exception ex) {
			ExceptionManager.manageException(getClass().getName(), "prepareRouteTool", ex);
			throw ex;
		}
	}

	/**
	 * Inicializa a tarefa de rota
	 * @throws Exception
	 */
	protected void startRouteTask() throws Exception {
		//Retorna o diretorio se existe multiplas redes ou somente uma
		File networkFolder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");
		// The folder layout picks the subfolder holding the network files. With several subfolders
		// of network, the first one not named data is used; with exactly one, that one is used. If
		// that single subfolder is data, the search moves into network/data and networkFolder
		// changes too, so the geodatabase is then read from network/data. Order follows whatever
		// listFiles returns.
		File network_tn = null;
		File[] directories = networkFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		// listFiles gives null for a missing folder and an empty array for an empty one; either
		// way an exception follows and setup aborts through prepareRouteTool.
		if(directories.length > 1 ) {
			network_tn = networkFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory() && !file.getName().equals("data");
				}
			})[0];
		} else {
			network_tn = directories[0];
		}

		//Caso exista multipla pasta ou seja a pasta data
		if(network_tn.isDirectory() && network_tn.getName().equals("data") ) {
			networkFolder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network/data");
			network_tn = networkFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory() && !file.getName().equals("data");

				}
			})[0];
		}

		//Geodatabase
		File dbPath = networkFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		})[0];

		// The geodatabase is the first plain file directly inside networkFolder. Its tables go
		// onto the map as feature layers before the route task is built on the same file.
		loadLocalGeoDatabase(dbPath.getPath());

		//Lista de arquivos da pasta network/tn
		File[] network_tn_files = network_tn.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		});

		//Procura um schema caso encontre para a analise de rota
		for (File arquivo : network_tn_files) {
			// The first file whose name contains _schema names the network, with that text
			// removed: roads_schema gives roads. With no match mRouteTask stays null, and doRoute
			// then reports that no route was found.
			if (arquivo.getName().contains("_schema")) {
				String path = dbPath.getPath();
				String fileName = arquivo.getName().replace("_schema", "");
				mRouteTask = RouteTask.createLocalRouteTask(path, fileName);
				break;
			}
		}
		//Caso encontre localiza a layer que cruza as estradas
		findStreetlayer(dbPath.getPath());
	}

	/**
	 * Carrega todas as tabelas do gdb para o mapa
	 * @param path - Caminho do Geodatabase
	 */
	private void  loadLocalGeoDatabase(String path){
		// Builds a labelled FeatureLayer for each table that has geometry. Table ids are visited
		// from the highest down to 0, so three tables give ids 2, 1, 0. Each layer is recorded in
		// gdbFeatureLayers so finishTool can remove it. Ids whose lookup fails are skipped, and a
		// file that cannot be opened adds nothing.
		Geodatabase localGdb = null;
		// create a Geodatabase from local .geodatabase file
			try {
				localGdb = new Geodatabase(path);
			} catch (FileNotFoundException e) {
                ExceptionManager.manageException(getClass().getName(), "loadLocalGeoDatabase", e);
            } catch (RuntimeException e) {
                ExceptionManager.manageException(getClass().getName(), "loadLocalGeoDatabase", e);
            }
		
		if (localGdb != null) {
			try {
				// Get the list of Geodatabase Feature tables
				for (int index = localGdb.getGeodatabaseTables().size(); index > 0; index--) {
					int i = index - 1;
					GeodatabaseFeatureTable gdbFeatureTable;
					try {
						// Get a featuretable from the created geodatabase using
						// the table id
						gdbFeatureTable = localGdb.getGeodatabaseFeatureTableByLayerId(i);
					} catch (Exception ex) {
						// IF the table id is invalid
						ExceptionManager.manageException(getClass().getName(), "loadLocalGeoDatabase", ex);
						continue;
					}
					gdbFeatureTable.getDescription();
					// if the feature table has geometry create a feature
					// layer and add it to map
					if (gdbFeatureTable.hasGeometry()) {
						FeatureLayer fl = new FeatureLayer(gdbFeatureTable);
						fl.setEnableLabels(true);
						mapView.addLayer(fl);
						gdbFeatureLayers.add(fl);
						fl.getFullExtent();
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	private FeatureLayer mStreetLayer = null;

	/**
	 * Feature layers this tool added from the geodatabase; finishTool removes them from the map
	 * and empties the list.
	 */
	private List<FeatureLayer> gdbFeatureLayers = new LinkedList<FeatureLayer>();

	/**
	 * Opens the geodatabase a second time and walks table ids from highest to lowest. The street
	 * layer is built on the first table that has geometry, is visible by default and holds
	 * polylines. Any failure is only printed.
	 */
	private void findStreetlayer(String gdbPath)  {
		try {
			Geodatabase localGDB = new Geodatabase(gdbPath);
			if (localGDB != null) {
				for (int index = localGDB.getGeodatabaseTables().size(); index > 0; index--) {
					int i = index - 1;
					GeodatabaseFeatureTable gdbFeatureTable;
					try {
						// Get a featuretable from the created geodatabase using the table id
						gdbFeatureTable = localGDB.getGeodatabaseFeatureTableByLayerId(i);
					} catch (Exception ex) {
						ExceptionManager.manageException(getClass().getName(), "loadLocalGeoDatabase", ex);
						continue;
					}
					// the first visible polyline table becomes the street layer
					if (gdbFeatureTable.hasGeometry()) {
						if (gdbFeatureTable.getLayerServiceInfo().isDefaultVisibility()) {
							if (gdbFeatureTable.getGeometryType() == Geometry.Type.POLYLINE) {
								streetLayer = new FeatureLayer(gdbFeatureTable);
								return;
							}
						}
					}
				}
				localGDB.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inicia os componentes necesarios
	 */
	protected void initilizeComponents() {
		// Resets per-session state: an empty stop holder and barrier lists, no route graphic, taps
		// adding stops. The map's current tap listener is saved here, so this must run before
		// defineRouteMapClick makes this tool the listener.
		locationDisplayManager = mapView.getLocationDisplayManager();
		routeStops = new RouteStops();
		pointBarriers = new LinkedList<RouteBarrier>();
		lineBarriers = new LinkedList<RouteBarrier>();
		polygonBarriers = new LinkedList<RouteBarrier>();
		if (ldm == null) {
			ldm = mapView.getLocationDisplayManager();

		}
		routeHandle = -1;
		insertStopMode = StopType.STOP;
		tpStopAnt = StopType.NONE;
		mOldOnSingleTapListener = mapView.getOnSingleTapListener();
	}

	/**
	 * Define o evento de toque sobre o mapa
	 */
	private void defineRouteMapClick() {
		mapView.setOnSingleTapListener(this);
	}

	private AutoCompleteTextView locationFrom;
	private AutoCompleteTextView locationTo;	

	/**
	 * Inicializa os componentes da tela
	 */
	private void initilizeScreenComponents() {

		// Moves the GPS button's anchor to the barrier menu while it is expanded and back to the
		// placeholder view when it collapses.
		fabBarrier.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded() {
				CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) fabGps.getLayoutParams();
				param.setAnchorId(R.id.map_route_barrier);
				fabGps.setLayoutParams(param);
			}

			@Override
			public void onMenuCollapsed() {
				CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) fabGps.getLayoutParams();
				param.setAnchorId(R.id.dummy_route);
				fabGps.setLayoutParams(param);
			}
		});

		fabNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmNavigationMode(getActivity());
			}
		});

		fabBarrierPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPointBarrierMode();
			}
		});
		fabBarrierPoint.setIconDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_fab_points, R.color.black));

		fabBarrierPolyline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLineBarrierMode();
			}
		});
		fabBarrierPolyline.setIconDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_fab_polyline, R.color.black));

		fabBarrierPolygon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPolygonBarrierMode();
			}
		});

		fabBarrierPolygon.setIconDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_fab_polygon, R.color.black));

		// barrier edition tool bar
		createBarrierMenuOptions(routeBarrierActions);

		// Both address fields share one suggestion list, loaded once for the map's extent when the
		// tool opens.
		List<String> geocodeValues = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(map.getExtent().getEnvelope());
		prepareAutoComplete(locationFrom, geocodeValues, locationFromClear, RouteStop.StopType.FROM);
		prepareAutoComplete(locationTo, geocodeValues, locationToClear, RouteStop.StopType.TO);

		fabGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap flips between two states. One runs the location display with the
				// accuracy circle and auto-pan. The other stops it and drops its location
				// listener.
				if (ldm != null) {
					if (gpsMode == MapActivity.GPSMode.INATIVO) {
						ldm.setAccuracyCircleOn(true);
						ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
						ldm.start();
						fabGps.setImageResource(R.drawable.ic_action_gps_on);
						gpsMode = MapActivity.GPSMode.GPS;
						gpsOn = true;
					} else {
						gpsMode = MapActivity.GPSMode.INATIVO;
						ldm.stop();
						fabGps.setImageResource(R.drawable.ic_action_gps);
						gpsOn = false;
						ldm.setLocationListener(null);
					}
				}
			}
		});
	}

	/**
	 * Resets inBarrierEditMode, so the next tap starts a new barrier. An unfinished line or
	 * polygon stays in its list as drawn.
	 */
	private void startBarrierMode(StopType stopType) {
		//enabling tool bar
		routeBarrierActions.setVisibility(View.VISIBLE);
		insertStopMode = stopType;
		inBarrierEditMode = false;
	}

	/**
	 * A point barrier is complete after one tap, so Done and Undo are hidden and only Clear and
	 * Close remain.
	 */
	private void startPointBarrierMode() {
		startBarrierMode(StopType.BARRIER_POINT);
		//hide/unhide edit buttons
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_DONE).setVisible(false);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_CLEAR).setVisible(true);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_UNDO).setVisible(false);
		if (fabBarrier.isExpanded()) fabBarrier.collapse();
	}

	/**
	 * Lines and polygons take several taps, so Done is shown to finish the current one; Undo
	 * appears only once a vertex exists.
	 */
	private void startLineBarrierMode() {
		startBarrierMode(StopType.BARRIER_LINE);
		//hide/unhide edit buttons
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_DONE).setVisible(true);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_CLEAR).setVisible(true);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_UNDO).setVisible(false);
		if (fabBarrier.isExpanded()) fabBarrier.collapse();
	}

	private void startPolygonBarrierMode() {
		startBarrierMode(StopType.BARRIER_POLYGON);
		//hide/unhide edit buttons
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_DONE).setVisible(true);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_CLEAR).setVisible(true);
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_UNDO).setVisible(false);
		if (fabBarrier.isExpanded()) fabBarrier.collapse();
	}

	private void showChoiceBarrierMode() {
		// The chosen index maps 0 to point, 1 to line and 2 to polygon, in the order of the
		// options array.
		String[] options = {getString(R.string.route_barreira_ponto), getString(R.string.route_barreira_linha), getString(R.string.route_barreira_poligono)};

		AlertDialog dialogChoice = new AlertDialog.Builder(getContext())
				.setTitle(getString(R.string.route_escolher_tipo_barreira))
				.setSingleChoiceItems(options, -1 , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton)
						{
							case 0: //0 Barreira de ponto
								startPointBarrierMode();
								break;
							case 1:// 1 Barreira de linha
								startLineBarrierMode();
								break;
							case 2: //2 Barreira de Poligono
								startPolygonBarrierMode();
								break;
						}
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.create();

		dialogChoice.show();

	}

	/**
	 * Returns taps to adding stops and hides the toolbar. Barriers already drawn stay in their
	 * lists and keep shaping the route.
	 */
	private void finnishBarrierMode() {
		//disabling tool bar
		routeBarrierActions.setVisibility(View.GONE);
		insertStopMode = StopType.STOP;
		inBarrierEditMode = false;
		showHideUndoOption(inBarrierEditMode);
	}

	private void createBarrierMenuOptions(Toolbar actionToolbar){
		if((actionToolbar!=null) && (actionToolbar.getMenu()!=null)){
			Menu menu  = actionToolbar.getMenu();
			// Add Undo
			MenuItem item = menu.add(Menu.NONE, MENU_BARRIER_UNDO, 1, R.string.edit_btn_txt_undo);
			item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.ic_map_draw_undo, R.color.white));
			item.setVisible(false);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Add Edition Option Itens
			item = menu.add(Menu.NONE, MENU_BARRIER_DONE, Menu.FIRST, R.string.route_barrier_finalizar);
			item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.ic_menu_done, R.color.white));
			item.setVisible(true);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.add(Menu.NONE, MENU_BARRIER_CLEAR, Menu.FIRST + 2, R.string.route_barrier_deletar);
			item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.ic_map_draw_delete, R.color.white));
			item.setVisible(true);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Add Exit Option
			item = menu.add(Menu.NONE, MENU_BARRIER_CLOSE, Menu.FIRST + 2, R.string.route_barrier_fechar);
			item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(),R.drawable.ic_menu_close_toolbar, R.color.white));
			item.setVisible(true);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

			actionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId())
					{
						// Ending the edit before the redraw makes the finished barrier switch from
						// the editing style to the finished style.
						case MENU_BARRIER_DONE:
							inBarrierEditMode = false;
							showHideUndoOption(inBarrierEditMode);
							clearAndDrawAllBarriers();
							break;
                        case MENU_BARRIER_CLEAR:
                            clearBarrierButtonAction();
                            break;
                        case MENU_BARRIER_CLOSE:
                            createBarrierCloseButtonAction();
                            break;
						case MENU_BARRIER_UNDO:
							clearLastBarrierVertex();
							break;
						default:;
					}
					return false;
				}
			});
		}
	}

	private void createBarrierCloseButtonAction(){
		finnishBarrierMode();
	}

	/**
	 * While a line or polygon is being drawn, Clear drops only the last barrier of the current
	 * kind; otherwise it asks before emptying all three lists. Point mode never sets the edit
	 * flag, so there Clear always goes to the confirmation. Both paths redraw and re-solve when
	 * both stops exist, so the route no longer avoids the removed barriers.
	 */
	private void clearBarrierButtonAction(){
		if(inBarrierEditMode){
			// Se está no modo de etidação, significa que está inserindo um barreira
			// manter a limpeza local somente deste barreira
			if(insertStopMode == StopType.BARRIER_POINT) {
				if (pointBarriers.size() > 0) {
					pointBarriers.remove(pointBarriers.size() - 1);
				}
			}
			if(insertStopMode == StopType.BARRIER_LINE) {
				if (lineBarriers.size() > 0) {
					lineBarriers.remove(lineBarriers.size() - 1);
				}
			}
			if(insertStopMode == StopType.BARRIER_POLYGON) {
				if (polygonBarriers.size() > 0) {
					polygonBarriers.remove(polygonBarriers.size() - 1);
				}
			}
			inBarrierEditMode = false;
			clearAndDrawAllBarriers();
			if (routeStops.readyToRoute()) {
				doRoute(true);
			}
			showHideUndoOption(inBarrierEditMode);
		} else {
			//limpeza de todos os barreira
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							pointBarriers = new LinkedList<RouteBarrier>();
							lineBarriers = new LinkedList<RouteBarrier>();
							polygonBarriers = new LinkedList<RouteBarrier>();
							clearAndDrawAllBarriers();
                            if (routeStops.readyToRoute()) {
                                doRoute(true);
                            }
                            showHideUndoOption(false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
					}
				}
			};
			String delTitle = getString(R.string.route_clear_all_barriers_tit);
			String delMsg = getString(R.string.route_clear_all_barriers_msg);
			String delConfirm = getString(R.string.route_clear_all_barriers_yes);
			String delCancel = getString(R.string.route_clear_all_barriers_no);
			DialogUtils.showConfirmDialog(getView().getContext(), delTitle, delMsg, delConfirm, dialogClickListener, delCancel, dialogClickListener);
		}
	}

	/**
	 * Undo removes the last vertex of the line or polygon being drawn. When no vertex is left, the
	 * barrier is dropped and edit mode ends, so the next tap starts a new barrier. Example: a line
	 * with two vertices keeps one after the first undo and disappears after the second. Barriers
	 * are then redrawn and the route re-solved if both stops exist.
	 */
	private void clearLastBarrierVertex(){
		if(inBarrierEditMode){
			if(insertStopMode == StopType.BARRIER_LINE){
				if((lineBarriers.size() > 0)
                        && lineBarriers.get(lineBarriers.size()-1).getPoints()!=null
                        && lineBarriers.get(lineBarriers.size()-1).getPoints().size() > 0)
                {
                    int indexVertex = lineBarriers.get(lineBarriers.size()-1).getPoints().size() - 1; // index of last vertex - this is the one selected for deletion
					lineBarriers.get(lineBarriers.size()-1).getPoints().remove(indexVertex);
					//leave edit mode and drop the barrier when no vertex is left
					if (lineBarriers.get(lineBarriers.size()-1).getPoints().size() == 0) {
						inBarrierEditMode = false;
						showHideUndoOption(inBarrierEditMode);
						lineBarriers.remove(lineBarriers.size()-1);
					}
				} else {
					// no vertex to remove -> hide undo option
					showHideUndoOption(false);
				}
			} else if(insertStopMode == StopType.BARRIER_POLYGON){
				if(polygonBarriers.size() > 0
                        && polygonBarriers.get(polygonBarriers.size()-1).getPoints()!=null
                        && polygonBarriers.get(polygonBarriers.size()-1).getPoints().size() > 0) {
                    int indexVertex = polygonBarriers.get(polygonBarriers.size()-1).getPoints().size() - 1; // index of last vertex - this is the one selected for deletion
					polygonBarriers.get(polygonBarriers.size()-1).getPoints().remove(indexVertex);
					//leave edit mode and drop the barrier when no vertex is left
					if (polygonBarriers.get(polygonBarriers.size()-1).getPoints().size() == 0) {
						inBarrierEditMode = false;
						showHideUndoOption(inBarrierEditMode);
						polygonBarriers.remove(polygonBarriers.size()-1);
					}
				} else {
					// no vertex to remove -> hide undo option
					showHideUndoOption(false);
				}
			}
			clearAndDrawAllBarriers();
			if(routeStops.readyToRoute()) {
				doRoute(true);
			}
		}
	}

	private void showHideUndoOption(boolean show){
		routeBarrierActions.getMenu().findItem(MENU_BARRIER_UNDO).setVisible(show);
	}

	/**
	 * Suggestions appear after two typed characters. Picking one hides the keyboard and geocodes
	 * the text into a stop of the given type. The clear button removes that stop through
	 * clearAndDrawRouteStops, which also wipes the drawn route.
	 */
	private void prepareAutoComplete(final AutoCompleteTextView autoComplete, List<String> autoCompleteValues, final ImageView clearButton, final RouteStop.StopType type) {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(locationFrom.getContext(), android.R.layout.simple_dropdown_item_1line, autoCompleteValues);
		autoComplete.setAdapter(adapter);
		autoComplete.setAdapter(adapter);
		autoComplete.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		autoComplete.setThreshold(2);
		autoComplete.setSingleLine(true);
		autoComplete.setEms(15);
		autoComplete.requestFocus();
		autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager in = (InputMethodManager) autoComplete.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				searchByTextGeocode(adapter.getItem(position).toString(), type);
			}
		});
		autoComplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if ((s == null) || s.toString().equals("")) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					autoComplete.setText("");
					autoComplete.requestFocus();
					if (routeStops != null) {
						routeStops.removeStopByType(type);
						clearAndDrawRouteStops();
					}
				}
			});
		}
	}

	/**
	 *
	 * @param searchText - Texto a ser localizado
	 * @param type - Tipo de parada
	 * @return Sempre retorna true.
	 */
	private boolean searchByTextGeocode(String searchText, RouteStop.StopType type) {
		Geocode result;
		List<Geocode> results;
		GeocodeDAO daoGeocode;

		try {
			// Only the first geocoding match is used: the map moves to its extent and its centroid
			// becomes the stop, re-solving once both stops exist. No match leaves the stops as
			// they are, and errors are only logged.
			if ((searchText != null) && !searchText.isEmpty()) {
				daoGeocode = new GeocodeDAO();
				results = daoGeocode.getWhereGeocoding(searchText, true);

				if ((results != null) && (results.size() > 0)) {
					result = results.get(0);
					// The result gets the map's spatial reference before its extent and centroid
					// are used on the map.
					result.setSpatialReference(mapView.getSpatialReference());
					mapView.setExtent(result.getExtent());
					Point resultCentroid = result.getCentroid();
					addStop(searchText, resultCentroid, type);
				}
			}
		} catch (Exception e) {
			ExceptionManager.manageException("MapActivity", "searchByTextGeocode", e);
		}
		return true;
	}

	/**
	 * Shows a stop label in an address field. A null label empties the field and hides its clear
	 * button.
	 */
	private void changeAutoCompleteText(String text, AutoCompleteTextView autoCompleteTextView, ImageView clearButton) {
		if (text != null) {
			autoCompleteTextView.setText(text);
			autoCompleteTextView.clearFocus();
			clearButton.setVisibility(View.VISIBLE);
		} else {
			autoCompleteTextView.setText("");
			clearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepara as camadas grficas para iniciar a anlise de rota
	 */
	protected void prepareLayers() {
		// Layers reach the map in this order: stops, route result, hidden route segments,
		// barriers. Only the last three get names from app preferences. prepareNavigationMode
		// fills the hidden-segment layer with one graphic per direction.
		routeResultLayer = new GraphicsLayer(GraphicsLayer.RenderingMode.DYNAMIC);
		routeStopsLayer = new GraphicsLayer(GraphicsLayer.RenderingMode.DYNAMIC);
		routeBarriesLayer = new GraphicsLayer(GraphicsLayer.RenderingMode.DYNAMIC);

		// layer to draw stops
		mapView.addLayer(routeStopsLayer);

		// layer to draw the route
		routeResultLayer.setName(PreferenceManager.getInstance().getAppPreferences("AppLayerNavegacaoRotas"));
		mapView.addLayer(routeResultLayer);

		// layer to keep route separated by stops
		hiddenSegmentsLayer = new GraphicsLayer();
		hiddenSegmentsLayer.setName(PreferenceManager.getInstance().getAppPreferences("AppLayerRotasAnim"));
		mapView.addLayer(hiddenSegmentsLayer);

		// layer to keep barries drawings
		routeBarriesLayer = new GraphicsLayer();
		routeBarriesLayer.setName(PreferenceManager.getInstance().getAppPreferences("AppLayerRotasBarreiras"));
		mapView.addLayer(routeBarriesLayer);
	}

	/**
	 * Obtm a localizao atual
	 * @param context
	 * @return - retorna o ponto correspondente a localizao atual
	 */
	public Point getCurrentLocation(Context context) {
		// Starting the display here sets ldmStartIn so finishTool stops it again. A point is
		// returned only when GPSUtils reports a location can be obtained; otherwise null, and
		// onCreateView falls back to the work point.
		if (!locationDisplayManager.isStarted()) {
			locationDisplayManager.start();
			ldmStartIn=true;
		}

		GPSUtils gpsUtils = new GPSUtils(context);
		if (gpsUtils.canGetLocation()) {
			return locationDisplayManager.getPoint();
		}
		return null;
	}

	/**
	 * Verifica se existe Arquivo para realizar a tarefa Networs
	 * @return True se existirem
	 */
	public static boolean existsRouteFiles() {
		// Follows the folder search of startRouteTask without building anything. It takes the
		// first subfolder of network, and if that is data it steps into the first subfolder of
		// data. It then reports whether that folder holds a file whose name contains _schema. Any
		// exception, such as a missing folder, counts as false.
		try {
			File networkFolder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");
			File network_tn = networkFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			})[0];

			if(network_tn.isDirectory() && network_tn.getName().equals("data") ) {
				network_tn = network_tn.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				})[0];
			}

			File[] network_tn_files= network_tn.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile();
				}
			});

			for(File arquivo : network_tn_files){
				if (arquivo.getName().contains("_schema")) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			ExceptionManager.manageException("RouteTool", "existsRouteFiles", ex);
			return false;
		}
	}

	@Override
	public void onSingleTap(float x, float y) {
		// With both stops already set, a tap in stop mode only warns that no more stops fit; the
		// user has to clear a field first.
		if (StopType.STOP.equals(insertStopMode) && routeStops != null && routeStops.readyToRoute()) {
			DialogUtils.showAlertDialog(getActivity(), getString(R.string.route_tit_dlg), getString(R.string.route_lim_stops));
			return;
		} else {
			Point mapPoint = mapView.toMapPoint(x, y);

			try {
				// In stop mode the tap fills the first empty slot, and the route is solved once
				// both are set.
				if (StopType.STOP.equals(insertStopMode)) {
					addStopFromMap(mapPoint);
					if (routeStops != null && routeStops.readyToRoute()) {
						doRoute(true);
					}
				}
				// ============= BARRIER POINT ==================
				else if (StopType.BARRIER_POINT.equals(insertStopMode)) {
					// A point barrier is complete at once. The graphic returned by drawBarrier is
					// stored in the barrier for the solver, and the route is re-solved.
					List<Point> lPoints = new LinkedList<Point>();
					lPoints.add(mapPoint);
					Graphic g = drawBarrier(lPoints, insertStopMode, true /*actual barrier*/);
					RouteBarrier rs = new RouteBarrier("", mapPoint, g);
					rs.setType("BARRIER_POINT");
					rs.setPoints(lPoints);
					pointBarriers.add(rs);
					if (routeStops.readyToRoute()) {
						doRoute(true);
					}
				}
				// ============= BARRIER LINE ==================
				else if (StopType.BARRIER_LINE.equals(insertStopMode)) {
					// The first tap creates a barrier with one vertex and enters edit mode without
					// solving. Each later tap appends a vertex, redraws all barriers so the stored
					// graphic follows the new shape, and re-solves. Example: three taps give a
					// three-vertex line and two solves.
					if (!inBarrierEditMode) {
						//drawing first point
						List<Point> lPoints = new LinkedList<Point>();
						lPoints.add(mapPoint);
						Graphic g = drawBarrier(lPoints, insertStopMode, true /*actual barrier*/);
						RouteBarrier rs = new RouteBarrier("", mapPoint, g);
						rs.setPoints(lPoints);
						lineBarriers.add(rs);
						inBarrierEditMode = true;

					} else {
						//editing a drawing
						lineBarriers.get(lineBarriers.size() - 1).addPoint(mapPoint);
						clearAndDrawAllBarriers();
						
				        if (routeStops.readyToRoute()) {
								doRoute(true);
						}
					}
					showHideUndoOption(inBarrierEditMode);
				}

				// ==================== POLYGON ============================
				else if (StopType.BARRIER_POLYGON.equals(insertStopMode)) {
					// Same flow as the line barrier; drawBarrier closes the polygon back to its
					// first vertex.
					if (!inBarrierEditMode) {//drawing first point
						List<Point> lPoints = new LinkedList<Point>();
						lPoints.add(mapPoint);
						Graphic g = drawBarrier(lPoints, insertStopMode, true /*actual barrier*/);
						RouteBarrier rs = new RouteBarrier("", mapPoint, g);
						rs.setPoints(lPoints);
						polygonBarriers.add(rs);
						inBarrierEditMode = true;

					} else {
						//editing a drawing
						polygonBarriers.get(polygonBarriers.size() - 1).addPoint(mapPoint);
						clearAndDrawAllBarriers();
						
				        if (routeStops.readyToRoute()) {
								doRoute(true);
						}
                    }
                    showHideUndoOption(inBarrierEditMode);
                }
            }
            catch (Exception ex) {ExceptionManager.manageException(getClass().getName(), "existsRouteFiles", ex); }
		}
	}

	/**
	 * Efetua a inclusao de uma parada para executar o preparo do trajeto
	 * @param description Descricao da parada
	 * @param mapPoint Ponto no mapa da parada
	 * @param type 'RouteStop.StopType'
	 */
	private void addStop(String description, Point mapPoint, RouteStop.StopType type) {
		// The stop of the same type is removed and the stop layer redrawn first, so choosing a new
		// address moves that stop rather than adding another. A null point only removes the old
		// stop.
		if (routeStops != null) {
			routeStops.removeStopByType(type);
			clearAndDrawRouteStops();
		}

		if (mapPoint != null) {
			// drawStopPoint takes pixels and converts them back to a map point, so the map point
			// goes to screen coordinates first.
			Point screePoint = mapView.toScreenPoint(mapPoint);

			Graphic graphic = drawStopPoint((float) screePoint.getX(), (float) screePoint.getY(), type);

			RouteStop stop = new RouteStop(description, mapPoint, type, graphic);
			routeStops.addStop(stop);

			if (routeStops.readyToRoute()) {
				doRoute(true);
			}
		}
	}

	/**
	 * Efetua a incluso das paradas dentro no mapa
	 * @param mapPoint Ponto do mapa que sera usado como parada
	 */
	private void addStopFromMap(Point mapPoint) {
		// The label comes from reverse geocoding within the current extent and falls back to a
		// not-found text. The start slot fills first, then the destination; with both set the tap
		// is ignored. No solve happens here; onSingleTap does that.
		if (mapPoint != null) {
			RouteStop stop;

			Point screePoint = mapView.toScreenPoint(mapPoint);
			Envelope currentExtent = new Envelope();
			mapView.getExtent().queryEnvelope(currentExtent);
			String textDescription;

			List<String> reverseGeocodingResult = Database.TABLE_VW_GIS_GEOCODING.getReverseGeocoding(mapPoint, currentExtent);
			if ((reverseGeocodingResult == null) || (reverseGeocodingResult.size() == 0)) {
				textDescription = getString(R.string.route_local_not_found);
			} else {
				textDescription = reverseGeocodingResult.get(0);
			}

			if (routeStops.getFromStop() == null) {
				Graphic graphic = drawStopPoint((float) screePoint.getX(), (float) screePoint.getY(), RouteStop.StopType.FROM);

				stop = new RouteStop(textDescription, mapPoint, RouteStop.StopType.FROM, graphic);
				changeAutoCompleteText(textDescription, locationFrom, locationFromClear);
			} else if (routeStops.getToStop() == null) {
				Graphic graphic = drawStopPoint((float) screePoint.getX(), (float) screePoint.getY(), RouteStop.StopType.TO);

				stop = new RouteStop(textDescription, mapPoint, RouteStop.StopType.TO, graphic);

				changeAutoCompleteText(textDescription, locationTo, locationToClear);
			} else {
				return;
			}

			routeStops.addStop(stop);
		}
	}

	/**
	 * Reconhece mapPoint a imagem correspondente ao tipo (De/A?) e a desenha
	 * @param x - pixel X
	 * @param y - pixel Y
	 * @param type - Tipo 'RouteStop.StopType'
	 * @return - Retorna do tipo Graphic
	 */
	private Graphic drawStopPoint(float x, float y, RouteStop.StopType type) {
		// Converts the pixel position back to a map point, so callers pass screen coordinates from
		// mapView.toScreenPoint. The destination gets a picture pin, from mipmap on API 21 and
		// above and from drawable below. Every other type gets a red circle.
		Point mapPoint = mapView.toMapPoint(x, y);

		Graphic graphic ;

		if (RouteStop.StopType.TO.equals(type)) {
			Drawable d;
			if (Build.VERSION.SDK_INT >= 21) {
				d = ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);
			} else {
				d = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.map_pin);
			}
			graphic = new Graphic(mapPoint, new PictureMarkerSymbol(d));

		} else {
			SimpleMarkerSymbol PUSHPIN = new SimpleMarkerSymbol(Color.rgb(231, 76, 60), 12, SimpleMarkerSymbol.STYLE.CIRCLE);
			PUSHPIN.setOutline(new SimpleLineSymbol(Color.rgb(192, 57, 43), 1));
			graphic = new Graphic(mapPoint, PUSHPIN);
		}

		routeStopsLayer.addGraphic(graphic);

		return graphic;
	}

	/**
	 * Draws one barrier on the barrier layer and returns the graphic that stands for it in the
	 * solver. actualBarrier marks the barrier being edited: it gets the editing colors and a
	 * marker on each vertex.
	 */
	private Graphic drawBarrier(List<Point> points, StopType tp, boolean actualBarrier) {
		Graphic graphic = null;

		SimpleMarkerSymbol mMarkerSymbol;
		//Draw barriers vertices
		if (actualBarrier) {
			mMarkerSymbol = new SimpleMarkerSymbol(COLOR_MARKER_CURRENT_BARRIER_LINE, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
		} else {
			mMarkerSymbol = new SimpleMarkerSymbol(COLOR_MARKER_RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
		}
		//Draw polyline for polyline and polygon barriers
		SimpleLineSymbol mLineSymbol;
		if (actualBarrier) {
			mLineSymbol = new SimpleLineSymbol(COLOR_MARKER_CURRENT_BARRIER_LINE, 3);
		} else {
			mLineSymbol = new SimpleLineSymbol(COLOR_MARKER_CIRCLE, 3);
		}
		SimpleMarkerSymbol sMarkerCircle = new SimpleMarkerSymbol(COLOR_MARKER_CIRCLE, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
		SimpleMarkerSymbol sMarkerX = new SimpleMarkerSymbol(COLOR_MARKER_X, 10, SimpleMarkerSymbol.STYLE.X);

		SimpleFillSymbol mFillSymbol;
		if (actualBarrier) {
			mFillSymbol = new SimpleFillSymbol(COLOR_MARKER_CURRENT_BARRIER);
		} else {
			mFillSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS);
		}
		mFillSymbol.setOutline(new SimpleLineSymbol(Color.TRANSPARENT, 0));

		// A point barrier is a large circle with an X on top, and the X graphic is the one
		// returned.
		if (tp == StopType.BARRIER_POINT) {//BARRIER_POINT
			Point p = points.get(0);
			Graphic grpCircle = new Graphic(p, sMarkerCircle);
			graphic = new Graphic(p, sMarkerX);
			routeBarriesLayer.addGraphic(grpCircle);
			routeBarriesLayer.addGraphic(graphic);
		} else if (tp == StopType.BARRIER_LINE) {//BARRIER_LINE
			Polyline mLine = new Polyline();
			int index = 0;
			for (Point point : points) {
				if (actualBarrier) {
					routeBarriesLayer.addGraphic(new Graphic(point, mMarkerSymbol, 100));
				}
				//line
				if (index == 0) mLine.startPath(point);
				else mLine.lineTo(point);
				index++;
			}
			graphic = new Graphic(mLine, mLineSymbol);
			routeBarriesLayer.addGraphic(graphic);
		} else if (tp == StopType.BARRIER_POLYGON) {//BARRIER_POLYGON
			Polyline mLine = new Polyline();
			Polygon mPolygon = new Polygon();
			int index = 0;
			for (Point point : points) {
				if (actualBarrier) {
					routeBarriesLayer.addGraphic(new Graphic(point, mMarkerSymbol, 100));
				}
				//line
				if (index == 0) {
					mLine.startPath(point);
					mPolygon.startPath(point);
				}
				else {
					mLine.lineTo(point);
					mPolygon.lineTo(point);
				}
				index++;
			}
			// set line closed to the last vertex
			mLine.lineTo(points.get(0));
			routeBarriesLayer.addGraphic(new Graphic(mLine, mLineSymbol));
			//set line closed to the last vertex
			mPolygon.lineTo(points.get(0));
			graphic = new Graphic(mPolygon, mFillSymbol);
			routeBarriesLayer.addGraphic(graphic);
		}
		return graphic;
	}

	/**
	 * Default routing - limpa paradas de rota
	 */
	private void clearAndDrawRouteStops() {
		// Clearing the result layer as well means any stop change removes the drawn route and
		// hides the result panel until the next solve. The remaining stops are redrawn from their
		// stored map points.
		if (routeStopsLayer != null)
			routeStopsLayer.removeAll();
		if (routeResultLayer != null)
			routeResultLayer.removeAll();

		if (routeStops.getList().size() > 0) {
			for (RouteStop stop : routeStops.getList()) {
				if (stop != null) {
					Point screePoint = mapView.toScreenPoint(stop.getPoint());
					drawStopPoint((float) screePoint.getX(), (float) screePoint.getY(), stop.getType());
				}
			}
		}

		hideResult();
	}

	/**
	 * Limpa o dados atuais e redesenha as barreiras atuais na ferramenta
	 */
	public void clearAndDrawAllBarriers() {
        //clear
        int[] oldBarGraphics = routeBarriesLayer.getGraphicIDs();
        // Every barrier graphic is removed and redrawn. Only the last line or polygon gets the
        // editing style, and only while it is being edited in its own mode. Line and polygon
        // barriers store their new graphic so the solver sees the current shape. Point barriers
        // keep the graphic from their first drawing, which marks the same spot.
        if (oldBarGraphics != null) {
            routeBarriesLayer.removeGraphics(oldBarGraphics);
        }

		//BARREIRA POINT
		for (int i = 0; i < pointBarriers.size(); i++) {
			RouteBarrier rs = pointBarriers.get(i);
            drawBarrier(rs.getPoints(), StopType.BARRIER_POINT, false /*not an actual barrier*/);
		}
		//BARREIRA Line
		for (int i = 0; i < lineBarriers.size(); i++) {
			RouteBarrier rs = lineBarriers.get(i);
            Graphic g;
            if ((insertStopMode == StopType.BARRIER_LINE) && inBarrierEditMode && (i == lineBarriers.size() - 1)) {
				g = drawBarrier(rs.getPoints(), StopType.BARRIER_LINE, true /*actual barrier*/);
			} else {
				g = drawBarrier(rs.getPoints(), StopType.BARRIER_LINE, false /*not actual barrier*/);
			}
			rs.setGraphic(g);
		}
		//BARREIRA Polygon
		for (int i = 0; i < polygonBarriers.size(); i++) {
			RouteBarrier rs = polygonBarriers.get(i);
            Graphic g;
            if ((insertStopMode == StopType.BARRIER_POLYGON) && inBarrierEditMode && (i == polygonBarriers.size() - 1)) {
                g = drawBarrier(rs.getPoints(), StopType.BARRIER_POLYGON, true /*actual barrier*/);
			} else {
                g = drawBarrier(rs.getPoints(), StopType.BARRIER_POLYGON, false /*not actual barrier*/);
			}
			rs.setGraphic(g);
		}
	}

	/**
	 * Plota um ponto de rota no mapa e se possuir, uma rota no mapa
	 * @param stop
	 */
	public void drawStopAndRoute(RouteStop stop) {
		// Does not remove earlier stop graphics; onCreateView calls it right after setup, when
		// both slots are still empty.
		Point screePoint = mapView.toScreenPoint(stop.getPoint());
		Graphic graphic = drawStopPoint((float) screePoint.getX(), (float) screePoint.getY(), stop.getType());
		stop.setGraphic(graphic);
		routeStops.addStop(stop);
		if (routeStops.readyToRoute()) 
			doRoute(true);
	}

	public MapView getMap() {
		return mapView;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Faz uma rota  partir de 2 pontos
	 * @param showResult - 'true' caso seja pra exibir a tela de resultado
	 */
	public void doRoute(boolean showResult) {
		doRoute(showResult, getActivity());
	}

	/**
	 * Obtem dados de rota de rotas a partir de 2 pontos
	 * @param showResult - 'true' caso seja pra exibir a tela de resultado
	 * @param activity - Atividade atual
	 */
	public void doRoute(boolean showResult, Activity activity) {
		Double km, min;
		String distance, time;
		// The first route of the result is drawn, replacing the previous graphic through
		// routeHandle. Any failure lands in the catch, including a null result when there is no
		// route task. The catch clears routeResult and the drawn route and shows the no-route
		// panel.
		try {
			RouteResult results = doRoute(routeStops, pointBarriers, lineBarriers, polygonBarriers);
			routeResult = results.getRoutes().get(0);
			if (routeHandle != -1)
				routeResultLayer.removeGraphic(routeHandle);
			Geometry geom = routeResult.getRouteGraphic().getGeometry();
			routeHandle = routeResultLayer.addGraphic(new Graphic(geom, getDefaultRouteSymbol()));

			// The view is fitted to an envelope that merges both stops with the route's own
			// envelope.
			Envelope actualExtent = new Envelope();
			actualExtent.merge(routeStops.getFromStop().getPoint());
			actualExtent.merge(routeStops.getToStop().getPoint());
			Envelope envRota = new Envelope();
			geom.queryEnvelope(envRota);
			actualExtent.merge(envRota);
			mapView.setExtent(actualExtent, 400, true);

			km = routeResult.getTotalKilometers();
			min = routeResult.getTotalMinutes();

			distance = formatDistance(km);
			// A missing or zero time leaves time null, which showResult replaces with a no-time
			// text.
			if (min != null && min > 0.0) {
				time = formatTime(min, "min", activity);
			} else {
				time = null;
			}
			if (showResult) {
				showResult(distance, time);
			}

		} catch (Exception e) {
			routeResult = null;
			if (routeHandle != -1 && routeResultLayer != null) {
				routeResultLayer.removeGraphic(routeHandle);
			}
			showRouteNotFound();
			ExceptionManager.manageException(getClass().getName(), "doRoute", e);
		}
	}

	/**
	 * Obtm a distncia por base em 2 pontos
	 * @param stops
	 * @param pointBarriers
	 * @param lineBarriers
	 * @param polygonBarriers
	 * @return
	 * @throws Exception
	 */
	public RouteResult doRoute(RouteStops stops, List<RouteBarrier> pointBarriers, List<RouteBarrier> lineBarriers, List<RouteBarrier> polygonBarriers) throws Exception {
		// Builds the solver input from stored graphics. Each non-null stop's graphic becomes a
		// StopGraphic, and each barrier's graphic joins the feature set for its kind; null barrier
		// lists give empty sets. The sets and the output use the map's spatial reference, so
		// results draw straight onto the map. Directions are requested because navigation reads
		// them. Returns null when there is no route task.
		NAFeaturesAsFeature mStops = new NAFeaturesAsFeature();

		NAFeaturesAsFeature ptoBarriers = new NAFeaturesAsFeature();
		NAFeaturesAsFeature linBarriers = new NAFeaturesAsFeature();
		NAFeaturesAsFeature polBarriers = new NAFeaturesAsFeature();

		for (RouteStop r : stops.getList()) {
			if (r != null) {
				StopGraphic stop = new StopGraphic(r.getGraphic());
				stop.setName("Stop");
				mStops.addFeature(stop);
			}
		}
		if (pointBarriers != null) {
			for (RouteBarrier r : pointBarriers)
				ptoBarriers.addFeature(r.getGraphic());
		}
		if (lineBarriers != null) {
			for (RouteBarrier r : lineBarriers)
				linBarriers.addFeature(r.getGraphic());
		}
		if (polygonBarriers != null) {
			for (RouteBarrier r : polygonBarriers)
				polBarriers.addFeature(r.getGraphic());
		}

		if (mRouteTask == null) {
			return null;
		} else {
			try {
				SpatialReference mapRef = mapView.getSpatialReference();

				RouteParameters params = mRouteTask.retrieveDefaultRouteTaskParameters();
				params.setOutSpatialReference(mapRef);

				mStops.setSpatialReference(mapRef);
				ptoBarriers.setSpatialReference(mapRef);
				linBarriers.setSpatialReference(mapRef);
				polBarriers.setSpatialReference(mapRef);

				params.setStops(mStops);
				params.setPointBarriers(ptoBarriers);
				params.setPolylineBarriers(linBarriers);
				params.setPolygonBarriers(polBarriers);

				params.setReturnDirections(true);

				return mRouteTask.solve(params);
			} catch (Exception e) {
				ExceptionManager.manageException(getClass().getName(), "doRoute", e);
				throw e;
			}
		}
	}

	/**
	 * Calcula trajeto dentro de outra atividade
	 * @param mapView
	 * @return - A ferramenta inicializada ou nulo caso no consiga inicializar.
	 */
	public static RouteTool insideRouteTool(MapView mapView) {
		// Builds a tool outside the fragment lifecycle from a bare map view. It runs the route
		// task, state and layer setup, but no screen controls or tap handling. Returns null if any
		// setup step fails.
		RouteTool tool;
		try {
			tool = new RouteTool();
			tool.setMapView(mapView);
			tool.startRouteTask();
			tool.initilizeComponents();
			tool.prepareLayers();
		} catch (Exception e) {
			ExceptionManager.manageException("RouteTool", "insideRouteTool", e);
			tool = null;
		}
		return tool;
	}

	/**
	 * Calcula uma rota fazendo o calculo entre 2 ponto
	 * @param startPoint - Primeiro ponto da rota
	 * @param finishPoint - Segundo ponto da rota
	 * @return
	 * @throws Exception - Lana se houver algum erro
	 */
	public RouteResult doRoute(Point startPoint, Point finishPoint) throws Exception {
		new RouteStops();

		// Fills both slots of the routeStops made by initilizeComponents and solves without
		// barriers. These stop graphics are not added to any layer.
		SimpleMarkerSymbol PUSHPIN = new SimpleMarkerSymbol(Color.rgb(231, 76, 60), 12, SimpleMarkerSymbol.STYLE.CIRCLE);
		PUSHPIN.setOutline(new SimpleLineSymbol(Color.rgb(192, 57, 43), 1));

		Graphic startGraphic = new Graphic(startPoint, PUSHPIN);
		routeStops.addStop(new RouteStop("", startPoint, RouteStop.StopType.FROM, startGraphic));

		Graphic finishGraphic = new Graphic(finishPoint, PUSHPIN);
		routeStops.addStop(new RouteStop("", finishPoint, RouteStop.StopType.TO, finishGraphic));

		return doRoute(routeStops, null, null, null);
	}

	/**
	 * @return Retorna Smbolo padro de rota
	 */
	public Symbol getDefaultRouteSymbol() {
		return new SimpleLineSymbol(COLOR_MARKER_LINE, 5);
	}

	/**
	 * Exibe a tela de resultado com o texto a exibir
	 * @param distance
	 * @param time
	 */
	public void showResult(String distance, String time) {
		// Shows the result panel with distance and time and makes the navigation button available.
		// The barrier menu is moved by fixed margins while the panel is shown.
		routeResultFrame.setVisibility(View.VISIBLE);
		routeDistance.requestFocus();
		routeShowRoute.setVisibility(View.VISIBLE);
		routeNoRoute.setVisibility(View.GONE);

		routeDistance.setText(distance);

		fabNavigation.setVisibility(View.VISIBLE);

		//Altera o Margin quando Aparece um resultado de rota
		CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fabBarrier.getLayoutParams();
		p.setMargins(0, 0, 16, 364);
		fabBarrier.setLayoutParams(p);
		if (time != null) {
			routeTime.setText(time);
		} else {
			routeTime.setText(getString(R.string.route_no_time));
		}
	}

	/**
	 * Mostra uma mensagem que no foi possvel criar uma rota entre os pontos
	 */
	private void showRouteNotFound() {//hide view elements no needed
		// The navigation button is hidden because a failed solve leaves routeResult null, and
		// prepareNavigationMode reads it.
		routeResultFrame.setVisibility(View.VISIBLE);
		routeDistance.requestFocus();
		routeShowRoute.setVisibility(View.GONE);
		routeNoRoute.setVisibility(View.VISIBLE);

		fabNavigation.setVisibility(View.GONE);
	}

	/**
	 * Esconde o resultado atual do trajeto
	 */
	private void hideResult() {
		routeResultFrame.setVisibility(View.GONE);
	}

	/**
	 * Encerra os recursos apresentados na ferramenta e interrompe seu uso
	 */
	public void finishTool() {
		// Undoes setup: restores the earlier tap listener and removes the stop, result,
		// hidden-segment, barrier and geodatabase layers. The location display is stopped only if
		// getCurrentLocation started it. Each layer is checked for null first, so this can run
		// after a partial setup.
		if (mOldOnSingleTapListener != null && mapView != null) {
			mapView.setOnSingleTapListener(mOldOnSingleTapListener);
		}

		if (routeStopsLayer != null) {
			int[] oldGraphics = routeStopsLayer.getGraphicIDs();
			if (oldGraphics != null) {
				routeStopsLayer.removeGraphics(oldGraphics);
			}
			mapView.removeLayer(routeStopsLayer);
		}
		
		if(ldmStartIn){
			ldmStartIn=false;
			if (locationDisplayManager != null) {
				locationDisplayManager.stop();
			}
		}

		if (routeResultLayer != null) {
			int[] oldGraphics = routeResultLayer.getGraphicIDs();
			if (oldGraphics != null) {
				routeResultLayer.removeGraphics(oldGraphics);
			}
			mapView.removeLayer(routeResultLayer);

			// The hidden-segment layer is removed inside this block because prepareLayers creates
			// it together with the result layer.
			if (hiddenSegmentsLayer != null) {
				int[] oldHiddenGraphics = hiddenSegmentsLayer.getGraphicIDs();
				if (oldHiddenGraphics != null) {
					hiddenSegmentsLayer.removeGraphics(oldHiddenGraphics);
				}
				mapView.removeLayer(hiddenSegmentsLayer);
			}
		}

		// Remover StreetLayer
		if (mStreetLayer != null) {
			mapView.removeLayer(mStreetLayer);
		}
		for (FeatureLayer fl : gdbFeatureLayers) {
			mapView.removeLayer(fl);
		}
		gdbFeatureLayers.clear();

		if (routeBarriesLayer != null) {
			int[] oldGraphics = routeBarriesLayer.getGraphicIDs();
			if (oldGraphics != null) {
				routeBarriesLayer.removeGraphics(oldGraphics);
			}
			mapView.removeLayer(routeBarriesLayer);
		}
		
	}

	/**
	 * Fragment de navegao
	 */
	private NavigationTool navigationFragment;

	/**
	 * Inicia o modo de navegao oferecendo uma rota
	 * @param activity - Atividade atual
	 * @param route - Rota criada para efetuar
	 */
	public void confirmNavigationMode(FragmentActivity activity, Route route) {
		this.routeResult = route;
		confirmNavigationMode(activity);
	}

	/**
	 * Inicia a confirmao do modo de navegao
 	 * @param activity - Atividade atual
	 */
	public void confirmNavigationMode(final FragmentActivity activity) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						prepareNavigationMode(activity);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		String txtNavigation = GISagriApplication.getAppContext().getResources().getString(R.string.route_txt_route_conf_txt_ini_navg);
		String titNavigation = GISagriApplication.getAppContext().getResources().getString(R.string.route_txt_route_conf_tit_ini_navg);
		String txtBtnPos = GISagriApplication.getAppContext().getResources().getString(R.string.route_yes);
		String txtBtnNeg = GISagriApplication.getAppContext().getResources().getString(R.string.route_no);
		DialogUtils.showConfirmDialog(activity, titNavigation, txtNavigation, txtBtnPos, dialogClickListener, txtBtnNeg, dialogClickListener);
	}

	/**
	 * Inicia o modo navegao
	 * @param activity - Atividade atual
	 */
	public void prepareNavigationMode(FragmentActivity activity) {
		// Needs a solved routeResult. Each direction becomes a hidden graphic carrying its text,
		// time and length, and the polyline directions go to the navigation fragment. The tool's
		// own tap listener is saved and the map's earlier one reinstalled, so taps while
		// navigating do not add stops; finishNavigationMode reverses this.
		LinkedList<RouteDirection> lLineRoutes = new LinkedList<RouteDirection>();
		HashMap<String, Object> attribs;

		for (RouteDirection rd : routeResult.getRoutingDirections()) {// add graphics of route segments
			attribs = new HashMap<String, Object>();
			attribs.put("text", rd.getText());
			attribs.put("time", rd.getMinutes());
			attribs.put("length", rd.getLength());
			Graphic routeGraphic = new Graphic(rd.getGeometry(), NavigationTool.HIDDEN_SEGMENT_SYMBOL, attribs);
			hiddenSegmentsLayer.addGraphic(routeGraphic);
			if (rd.getGeometry() instanceof Polyline)
				lLineRoutes.add(rd);
		}
		navigationFragment = new NavigationTool();
		navigationFragment.setNavigationComponents(this, mapView, lLineRoutes, routeResult);
		mOnSingleTapListener = mapView.getOnSingleTapListener();
		mapView.setOnSingleTapListener(mOldOnSingleTapListener);
		initNavigationFragment(activity);
		startNavigationMode(activity);
	}

	/**
	 * Mtodo auxiliar, pode ser invocado de qualquer local
	 * @param activity
	 */
	public void startNavigationMode(Activity activity) {
		// Locks the side drawer closed, keeps the location display following the device, and lets
		// the map rotate and wrap around during navigation.
		DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (!locationDisplayManager.isStarted()) 
			locationDisplayManager.start();
		locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);

		PowerManager mgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// Partial wake lock with no timeout. It stays held until finishNavigationMode or onDestroy releases it.
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Navigation");
		mWakeLock.acquire();
		mapView.setAllowRotationByPinch(true);
		mapView.enableWrapAround(true);
		updateUI(activity);
	}

	/**
	 * The navigation fragment goes into the activity's map container, not inside this fragment.
	 */
	protected void initNavigationFragment(FragmentActivity activity) {
		if (navigationFragment != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
			fragmentTransaction.add(R.id.parent_map, navigationFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Setting navigationFragment to null is what onBackPressed checks to tell navigation mode from
	 * plain route mode.
	 */
	protected void closeNavigationFragment(FragmentActivity activity) {
		if (navigationFragment != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
			fragmentTransaction.remove(navigationFragment);
			fragmentTransaction.commit();
			navigationFragment = null;
		}
	}

	/**
	 * Held only during navigation: acquired in startNavigationMode and released in
	 * finishNavigationMode or onDestroy.
	 */
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Atualiza a interface de usurio
	 * @param activity - Atividade atual
	 */
	void updateUI(Activity activity) {
		// Fits the map to the whole route and hides the route tool's own controls.
		DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mapView.setExtent(routeResult.getEnvelope(), 250);
		showHideRouteOptions(false, activity);
	}

	/**
	 * Encerra o Modo Navegao
	 * @param activity - Atividade atual
	 */
	public void finishNavigationMode(FragmentActivity activity) {
		
		// Reverses startNavigationMode and prepareNavigationMode. It unlocks the drawer and
		// reinstalls this tool's tap listener. It turns off rotation and wrap-around and resets
		// the angle. It releases the wake lock, removes the navigation fragment and shows the
		// route controls again.
		if(externalRoute != null) externalRoute.onCloseRoute();

		DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		if (locationDisplayManager != null) {
			locationDisplayManager.setLocationListener(null);
		}
		
		mapView.setOnSingleTapListener(mOnSingleTapListener);
		mapView.setAllowRotationByPinch(false);
		mapView.enableWrapAround(false);
		mapView.setRotationAngle(0);
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		closeNavigationFragment(activity);
		showHideRouteOptions(true, activity);
	}

	/**
	 * Cria a rota com base no ponto de partida e legenda
	 * @param from Ponto ao qual deve ser considerado como partida
	 * @param activity - Atividade atual
	 */
	public void recreateRoute(RouteStop from, Activity activity) {
		// draw from point
		int[] oldGraphics = routeStopsLayer.getGraphicIDs();
		// The stop layer is emptied and not redrawn here. With an external handler the solve is
		// handed over and routeResult keeps its previous value; otherwise doRoute solves without
		// showing the panel. The directions of routeResult then become the navigation fragment's
		// segments, so navigationFragment must exist whenever routeResult is set.
		if (oldGraphics != null) {
			routeStopsLayer.removeGraphics(oldGraphics);
		}

		routeStops.setFromStop(from);
		if(externalRoute!=null) {
			externalRoute.onRecalculateRoute(routeStops.fromStop.getPoint(), routeStops.getToStop().getPoint());
		} else {
			doRoute(false, activity);
		}

		
		if (routeResult != null) {
			LinkedList<RouteDirection> lLineRoutes = new LinkedList<RouteDirection>();
			for (RouteDirection rd : routeResult.getRoutingDirections()) {
				HashMap<String, Object> attribs = new HashMap<String, Object>();
				attribs.put("text", rd.getText());
				attribs.put("time", rd.getMinutes());
				attribs.put("length", rd.getLength());
				Graphic routeGraphic = new Graphic(rd.getGeometry(), NavigationTool.HIDDEN_SEGMENT_SYMBOL, attribs);
				hiddenSegmentsLayer.addGraphic(routeGraphic);
				if (rd.getGeometry() instanceof Polyline)
					lLineRoutes.add(rd);
			}
			navigationFragment.setNavigationComponents(this, mapView, lLineRoutes, routeResult);
		}
	}

	/**
	 * 'true' caso exiba as opes de navegao  rota
	 * @param show
	 * @param activity - A atividade atual
	 */
	private void showHideRouteOptions(boolean show, Activity activity) {
		CoordinatorLayout routeTool = (CoordinatorLayout) activity.findViewById(R.id.route_tool);
		if (routeTool != null)
			routeTool.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Input is in kilometres, and null gives an empty string. From 1 upward the value goes into
	 * the km format string.
	 */
	public static String formatDistance(Double distance) {
		String dsFormat = "";
		if (distance != null) {
			if (distance >= 1) {
				dsFormat = String.format(GISagriApplication.getAppContext().getString(R.string.navigation_distancia_valor_km), distance);
			} else {
				// Below 1 km the value becomes metres, truncated, then rounded down to a multiple
				// of ten: 0.537 gives 537, then 530 m.
				int lmetros = (int) (distance * 1000);

				lmetros = (lmetros - (lmetros % 10));

				dsFormat = lmetros + " " + GISagriApplication.getAppContext().getString(R.string.navigation_distancia_metros);
			}
		}
		return dsFormat;
	}

	/**
	 * Only the unit min is handled; any other unit or a null time gives an empty string. From 60
	 * upward the minutes split into whole hours and leftover whole minutes: 135 gives 2 and 15 in
	 * the hours-and-minutes format, 120 gives hours only. Below 60 the value goes to the minutes
	 * format as it is.
	 */
	public String formatTime(Double time, String type, Activity activity) {
		String formatedValue = "";
		if ("min".equalsIgnoreCase(type) && time != null) {
			if (time >= 60) {
				int hours = new Double(time / 60).intValue();
				int minutes = new Double(time % 60).intValue();
				if (hours > 0 && minutes > 0) {
					formatedValue = String.format(activity.getString(R.string.route_time_h_m), hours, minutes);
				} else if (minutes == 0) {
					formatedValue = String.format(activity.getString(R.string.route_time_h), hours);
				} else {
					formatedValue = String.format(activity.getString(R.string.route_time_m), minutes);
				}
			} else {
				formatedValue = String.format(activity.getString(R.string.route_time_m), time);
			}
		}
		return formatedValue;
	}

	/**
	 * Encerra o recurso da ferramenta eliminando-a
	 */
	private void finishRouteTool() {
		// Also clears the activity's work point, so the next opening of the tool does not reuse it
		// as a stop.
		finishTool();
		finishCurrentFragment();
		currentPoint = null;
		textFromCurrentPoint = null;
		((MapActivity) getActivity()).setWorkPoint(null);
		((MapActivity) getActivity()).setTextWorkPoint(null);
	}

	/**
	 * Encerra a ferramenta atual
	 */
	private void finishCurrentFragment() {
		// Hides the stop layer at once, then removes this fragment and tells MapActivity that the
		// tool ended.
		if (routeStopsLayer != null) {
			routeStopsLayer.setVisible(false);
		}
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.remove(this);
		ft.commit();
		((MapActivity) getActivity()).finishTool();
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	public FeatureLayer getStreetLayer() {
		return streetLayer;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public RouteTool setStreetLayer(FeatureLayer streetLayer) {
		this.streetLayer = streetLayer;
		return this;
	}

	private FeatureLayer streetLayer;

	/**
	 * Interface para comunicao com outros componentes do sistema
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * tipos de pontos definidos, dentre faltantes j  existentes
	 */
	private enum StopType {
		/**
		 * Tap modes of this tool, separate from RouteStop.StopType, which only tells the start
		 * from the destination.
		 */
		STOP,           //Para definir o ponto de partida e o destino da rota
		BARRIER_POINT,  //Barreira de ponto especifica
		BARRIER_LINE,   //Barreira de linha especifica
		BARRIER_POLYGON,//Barreira de plogono especifica
		NONE;           //Apenas para ser uma referencia de nulo

		/**
		 * Maps 0 to 3 onto the first four values in declaration order; any other number, including
		 * NONE's position, gives STOP.
		 */
		public static StopType getType(int i){
			StopType type;
			switch (i){
				case 0 :
					type = STOP;
					break;
				case 1 :
					type = BARRIER_POINT;
					break;
				case 2 :
					type = BARRIER_LINE;
					break;
				case 3 :
					type = BARRIER_POLYGON;
					break;
				default :
					type = STOP;
					break;
			}
			return type;
		}
	}
}
