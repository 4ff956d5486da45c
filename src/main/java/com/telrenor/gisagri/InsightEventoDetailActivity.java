/*
 * Shows the detail screen for an insight item that points to an event. It reads two numeric codes
 * and a spatial reference from the launching Intent, loads the item, then loads the event whose
 * code is the item's field value parsed as an int. When the event exists, it fills a
 * collapsing-toolbar layout with a read-only map and text fields. Otherwise it shows a not-found
 * layout carrying the item code. The map gets the first offline basemap, the event geometry
 * projected to Web Mercator, and a pin at the item point, and is zoomed to the padded geometry
 * envelope.
 */
package com.telrenor.gisagri;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.models.InsightItem;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.List;

public class InsightEventoDetailActivity extends AppCompatActivity {
    /**
     * COLOR_MARKER strokes lines, the darker COLOR_MARKER_PTO fills vertex circles, and
     * COLOR_MARKER_STRANS is the same red at alpha 100 of 255, used as the translucent polygon
     * fill.
     */
    private final int COLOR_MARKER = Color.rgb(231, 76, 60);
    private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
    private final int COLOR_MARKER_STRANS = Color.argb(100,231, 76, 60);@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before any layout is inflated, so vector drawables referenced from resources can
        // load on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Intent thisIntent = getIntent();
        // Both codes travel as strings and are parsed here; a missing or non-decimal extra makes
        // parseInt throw before any layout is set.
        int cdInsightItem = Integer.parseInt(thisIntent.getStringExtra("cdInsightItem"));
        int cdInsight = Integer.parseInt(thisIntent.getStringExtra("cdInsight"));
        SpatialReference sr = (SpatialReference)thisIntent.getSerializableExtra("sr");

        // load insight item
        InsightItem item = Database.TABLE_INSIGHTS.getInsightItem(cdInsight, cdInsightItem, sr);

        // load event data
        Evento currentEvento = Database.TABLE_INSIGHTS.getInsightEvento(Integer.parseInt(item.getFieldValue()));

        // show data
        if(currentEvento != null) {
            // The layout must be set before any findViewById call below, because both branches
            // look up views only in the layout they chose.
            this.setContentView(R.layout.activity_insight_evento_detail);
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(item.getInsight().getInsightName());

            // set layout
            loadBackdrop(item,currentEvento);

            // set information on layout
            if (currentEvento != null) {
                showInformation(currentEvento);
            }

        }else{

            // The not-found layout shows the requested item code, so the user can tell which item
            // failed to resolve.
            this.setContentView(R.layout.activity_insight_detail_notfound);

            TextView textNotFound = (TextView) findViewById(R.id.insight_detail_txt_not_found_value);
            if(textNotFound!= null)
                textNotFound.setText(String.valueOf(cdInsightItem));

        }

        // Runs after either branch, so both layouts need an R.id.toolbar; the action bar returned
        // here is dereferenced without a null check.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes this activity and returns to whichever screen launched it.
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The basemap layer is added before the graphics layer, so the event geometry and pin render
     * above the tiles; the yellowish background shows wherever no tiles exist.
     */
    private void loadBackdrop(InsightItem item, Evento evento) {
        MapView mapView = (MapView) findViewById(R.id.map_view_insight_detail);
        mapView.setMapBackground(Color.rgb(255, 255, 206), Color.rgb(255, 255, 206), 0, 0);
        // Disabling the view blocks panning and zooming, so the map stays at the extent that draw
        // sets.
        mapView.setEnabled(false);

        loadBaseMaps(mapView);

        GraphicsLayer graphicsLayer = new GraphicsLayer();
        mapView.addLayer(graphicsLayer);

        Drawable pin = null;
        // API 21 and later resolve the pin drawable against the application theme; older releases
        // use the theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pin = getResources().getDrawable(R.drawable.ic_map_pin, this.getApplicationContext().getTheme());
        }else{
            pin = getResources().getDrawable(R.drawable.ic_map_pin);
        }
        PictureMarkerSymbol symbol = new PictureMarkerSymbol(pin);

        // The pin graphic is built first but added after draw, so it is appended after the
        // geometry graphics; the item point plays no part in the extent, and without geometry no
        // extent is set.
        Graphic graphic = new Graphic(item.getPoint(), symbol);
        if(evento != null && evento.getGeometria() != null)
            draw(evento.getGeometria(), evento.getTipoGeometria(), graphicsLayer, mapView);
        graphicsLayer.addGraphic(graphic);

    }

    /**
     * Only the first row from the offline basemap table is used; with none, the map shows just its
     * background colour, and any failure opening the tile package appears as a long toast with the
     * exception message appended.
     */
    private void loadBaseMaps(MapView mapMain) {
        try {

            List<Basemap> basemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps();
            if(basemaps.size() > 0) {
                Basemap basemap = basemaps.get(0);

                ArcGISLocalTiledLayer localTileLayer = new ArcGISLocalTiledLayer(basemap.getPathUnZip());
                localTileLayer.setName(basemap.getNome());
                mapMain.addLayer(localTileLayer);
            }

        } catch (Exception e) {
            Toast.makeText(mapMain.getContext(), getString(R.string.map_error_open_basemap) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Draw Methods
    private void draw(List<Geometria> geometrias, String tipoGeometria, GraphicsLayer graphicsLayer, MapView mapView) {
        // Builds one polyline and, for type POL, one polygon from the same vertices in list order,
        // with every vertex projected from its own wkid. The last vertex and the chosen type
        // decide the extent.
        try {
            // Configura o Marcador
            SimpleMarkerSymbol simpleMarkerSymbol = new SimpleMarkerSymbol(COLOR_MARKER_PTO, 10, SimpleMarkerSymbol.STYLE.CIRCLE);

            // Configura a Linha
            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(COLOR_MARKER, 3);

            // Configura o Poligono Transparente
            SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS, SimpleFillSymbol.STYLE.SOLID);
            SimpleLineSymbol outLineSymbol = new SimpleLineSymbol(Color.TRANSPARENT, 0);
            simpleFillSymbol.setOutline(outLineSymbol);

            // i marks the first vertex, which starts the paths; every later vertex extends them
            // with lineTo.
            int i = 0;
            Polyline linha = new Polyline();
            Polygon poligono = new Polygon();
            Point pAux = null;
            for (Geometria geometria : geometrias) {
                Point pto = new Point(geometria.getVlrX(), geometria.getVlrY());
                // Each stored vertex carries its own wkid, so projecting each one to Web Mercator
                // puts all vertices in one spatial reference before they are joined.
                pto = (Point) GeometryEngine.project(pto, SpatialReference.create(geometria.getWkid()), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));

                // Draw Marker
                if("PTO".equals(tipoGeometria)) {
                    Graphic graficMarker = new Graphic(pto, simpleMarkerSymbol, 100);
                    graphicsLayer.addGraphic(graficMarker);
                }

                // Draw Line
                if (i == 0){
                    linha.startPath(pto);
                    if(tipoGeometria.equals("POL")){
                        poligono.startPath(pto);
                    }
                }else{
                    linha.lineTo(pto);
                    if(tipoGeometria.equals("POL")){
                        poligono.lineTo(pto);
                    }
                }

                // A line graphic is added on every iteration, so n vertices give n line graphics,
                // all built from the same growing Polyline instance.
                Graphic graphicLine = new Graphic(linha, lineSymbol);
                graphicsLayer.addGraphic(graphicLine);

                pAux = pto;
                i++;
            }

            // Fecha Poligono se for o caso
            Envelope env = new Envelope();

            // POL, LIN and PTO are the recognised types. An empty list makes geometrias.get(0)
            // throw for POL, and a null type throws at the first equals call; the catch below
            // handles both.
            switch (tipoGeometria) {
                case "POL":
                    // The ring is closed by projecting the first stored vertex again and appending
                    // it to both paths. An extra line graphic is then added that includes the
                    // closing segment.
                    Geometria pontoInicial = geometrias.get(0);
                    Point ptoAux = new Point(pontoInicial.getVlrX(), pontoInicial.getVlrY());
                    ptoAux = (Point) GeometryEngine.project(ptoAux, SpatialReference.create(pontoInicial.getWkid()), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));

                    // Add line final
                    linha.lineTo(ptoAux);
                    Graphic graphicLine = new Graphic(linha, lineSymbol);
                    graphicsLayer.addGraphic(graphicLine);

                    // Add Poligono
                    poligono.lineTo(ptoAux);
                    Graphic graphicPoly = new Graphic(poligono, simpleFillSymbol);
                    graphicsLayer.addGraphic(graphicPoly);

                    // Set env Extent
                    poligono.queryEnvelope(env);
                    break;
                case "LIN":
                    // Set env Extent
                    linha.queryEnvelope(env);
                    break;
                // PTO and unknown types zoom only to the last projected vertex, so with several
                // points the extent centres on the final one.
                case "PTO":
                    // Set env Extent
                    if(pAux != null)
                        pAux.queryEnvelope(env);
                    break;
                default:
                    // Set env Extent
                    if(pAux != null)
                        pAux.queryEnvelope(env);
                    break;
            }

            // Pads the envelope by 35 map units, which are metres in Web Mercator. A single point
            // at (1000, 2000) gives x 965 to 1035 and y 1965 to 2035, a 70 m square.
            env.setXMax(env.getXMax() + 35);
            env.setYMax(env.getYMax() + 35);
            env.setXMin(env.getXMin() - 35);
            env.setYMin(env.getYMin() - 35);

            mapView.setExtent(env);
        } catch (Exception ex) {
            // Failures are reported through ExceptionManager under the method name draw; graphics
            // added before the failure stay on the layer, and the extent is left unchanged.
            ExceptionManager.manageException(this.getClass().getName(), "draw", ex);
        }
    }

    /**
     * Every view is null-checked, so a layout lacking a field still works, and each value falls
     * back to an empty string when the event or a nested object is missing.
     */
    private void showInformation(Evento evento){
        TextView enventoCod = (TextView) findViewById(R.id.detail_evt_lbl_cod);
        TextView eventoName = (TextView) findViewById(R.id.detail_evt_txt_nm);
        TextView eventoType = (TextView) findViewById(R.id.detail_evt_txt_tpevt);
        TextView eventoDsc = (TextView) findViewById(R.id.detail_evt_txt_dsc);
        TextView eventoReg = (TextView) findViewById(R.id.detail_evt_txt_reg);
        TextView eventoPrj = (TextView) findViewById(R.id.detail_evt_txt_proj);
        TextView eventoQtd = (TextView) findViewById(R.id.detail_evt_txt_qtaf);
        TextView eventoDt = (TextView) findViewById(R.id.detail_nevt_txt_dt_med);
        TextView eventoUser = (TextView) findViewById(R.id.detail_evt_txt_user);

        // The event code is shown only when it is greater than zero; otherwise the field is blank.
        if(enventoCod != null)
            enventoCod.setText(evento != null && evento.getCdEvento() > 0 ? "" + evento.getCdEvento() : "");

        if(eventoName != null)
            eventoName.setText(evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");

        if(eventoType != null)
            eventoType.setText(evento != null && evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null ? evento.getTipoEvento().getDcrTipoEvento() : "");

        if(eventoDsc != null)
            eventoDsc.setText(evento != null && evento.getDcrEvento() != null? evento.getDcrEvento() : "");

        if(eventoReg != null)
            eventoReg.setText(evento != null && evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null ? evento.getRegiao().getDcrRegiao() : "");

        if(eventoPrj != null)
            eventoPrj.setText(evento != null && evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null ? evento.getProjeto().getNomProjeto() : "");

        // Shows the quantity, a space and the unit description, or the quantity with a trailing
        // space when there is no unit.
        if(eventoQtd != null)
            eventoQtd.setText(evento != null ? evento.getQuantidade() + " " + ( evento.getUnidadeMedida() != null ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "" ) : "");

        // Prefixing with "" turns any value, null included, into a string, so the date and user
        // code views always receive the string form of those values.
        if(eventoDt != null)
            eventoDt.setText(evento != null && ("" + evento.getDateString()) != null ? ("" + evento.getDateString()) : "");

        if(eventoUser != null)
            eventoUser.setText(evento != null && ("" + evento.getCdUsuario()) != null ? ("" + evento.getCdUsuario()) : "");

    }

}
