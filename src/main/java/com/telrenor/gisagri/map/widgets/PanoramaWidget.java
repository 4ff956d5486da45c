/*
 * Manages the insight layers of an Esri map inside an Android activity: a tab strip picks which
 * insights to show, their items inside the visible extent are drawn as icon markers and plain
 * circles, and tapping a marker opens either an event detail bottom sheet or a separate cube
 * detail activity. The constructor only stores the activity and map, and create must run next to
 * add three graphics layers, find the views, load and sort the insights, build the tabs and attach
 * the tab listener. The selection lives in currentInsights, which the tab listener,
 * drawInsightsPoints and isPanoramaOpen share, while allInsights holds every insight along with
 * the visible flags edited in the menu dialog. The tapped event's geometry goes to a separate
 * result layer, which closeInsightResult empties.
 */
package com.telrenor.gisagri.map.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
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
import com.telrenor.gisagri.InsightCuboDetailActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.InsightMenuAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.models.Insight;
import com.telrenor.gisagri.models.InsightItem;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PanoramaWidget {

    /**
     * Map whose extent and spatial reference drive the item queries and projections, and which
     * receives the three layers in create.
     */
    private MapView mapView;
    /**
     * Host activity used for view lookups, strings, resources and starting the cube screen;
     * showPanorama also casts it to AppCompatActivity for the toolbar.
     */
    private Activity activity;

    //LAYERS
    private GraphicsLayer layerPanoramaItems;
    /**
     * Plain circle graphics for the second group of query results; they carry no attributes and
     * are never hit-tested, because onPanoramaItemClick queries only the icon marker layer.
     */
    private GraphicsLayer layerPanoramaPoints;
    /**
     * Holds the tapped event's geometry; clearInsightLayers does not touch it, but every marker
     * tap empties it, and so does closeInsightResult, which drawInsightsPoints calls when nothing
     * is selected.
     */
    private GraphicsLayer layerPanoramaResult;

    //CONTROLES
    private TabLayout tabsPanoramas;
    /**
     * Behavior of the detail sheet; showPanorama sets it to collapsed, and the callback attached
     * by PanoramaStartTask swaps the buttons and the background as it moves.
     */
    private BottomSheetBehavior infoPanorama;
    /**
     * The bottom sheet view itself; setting it to GONE is how the detail is closed.
     */
    private CoordinatorLayout infoPanoramaContainer;
    /**
     * May be absent from the layout, so both uses are null-checked; it also decides whether create
     * makes the tab strip visible.
     */
    private NavigationView navigationView;

    /**
     * Zoom button inside the detail sheet; its click target is set in drawPanoramaGeometry, which
     * looks up the same id again.
     */
    private FloatingActionButton buttonZoomToPanorama;
    /**
     * Close button, shown only while the sheet is expanded.
     */
    private ImageButton buttonClose;
    /**
     * Shown while the sheet is collapsed and hidden while it is expanded.
     */
    private View textDetail;

    /**
     * Every insight from the database, sorted by name in create; confirming the menu dialog
     * replaces it with the adapter's list, whose visible flags filterInsights reads.
     */
    List<Insight> allInsights = new LinkedList<>();
    /**
     * Insights whose items are drawn now; isPanoramaOpen reports open when this is non-empty, and
     * the combined tab assigns the very list stored in its tag.
     */
    List<Insight> currentInsights = new LinkedList<>();

    //CORES
    private final int COLOR_MARKER = Color.rgb(231, 76, 60);
    /**
     * Used only for the tapped event's geometry: COLOR_MARKER draws its lines, this one fills its
     * point markers, and the next, with alpha 100 of 255, fills its polygons translucently.
     */
    private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
    private final int COLOR_MARKER_STRANS = Color.argb(100, 231, 76, 60);

    /**
     * Stores references only; no layer or view exists until create runs, and closeInsightResult
     * null-checks its fields so it can run before that.
     */
    public PanoramaWidget(Activity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    /**
     * Needs the activity's layout already set, since every view is found by id on the activity;
     * each call adds three new layers to the map, the result layer first. Returns this for
     * chaining.
     */
    public PanoramaWidget create(){
        this.layerPanoramaItems = new GraphicsLayer();
        this.layerPanoramaPoints = new GraphicsLayer();
        this.layerPanoramaResult = new GraphicsLayer();
        this.mapView.addLayer(layerPanoramaResult);
        this.mapView.addLayer(layerPanoramaItems);
        this.mapView.addLayer(layerPanoramaPoints);

        // Views are looked up first because the branches below need the tab strip, and
        // disableInsights needs the sheet container.
        initViews();

        allInsights = Database.TABLE_INSIGHTS.getInsights(null);
        // Sorted by name, so the tab order and the menu list are alphabetical; String.compareTo is
        // case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(allInsights, new Comparator<Insight>(){
            @Override
            public int compare(Insight filter1, Insight filter2) {
                return filter1.getInsightName().compareTo(filter2.getInsightName());
            }
        });

        //Verifica se existem insights para mostrar
        if(allInsights == null || allInsights.size() == 0){
            // With no insights the search card is hidden, the drawer's insights entry is disabled,
            // and no tabs or listener are set up.
            disableInsights();
            if(navigationView != null){
                navigationView.getMenu().findItem(R.id.nav_insights).setEnabled(false);
            }
        }
        else {
            // Collects loaded insights whose type abbreviation is EVENTO; two or more of them earn
            // a combined tab after the single tabs.
            List<Insight> panoramasOcorrencia = new LinkedList<>();

            ImageButton insightMenu = activity.findViewById(R.id.img_insight_menu);
            insightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInsightMenu();
                }
            });
            if(navigationView != null){
                tabsPanoramas.setVisibility(View.VISIBLE);
            }

            //Adiciona a Tab padrão (nenhum)
            tabsPanoramas.addTab(tabsPanoramas.newTab().setText(activity.getString(R.string.insights_nenhum)));

            //Se não existir insight na último consulta,
            if (currentInsights == null || currentInsights.size() == 0) {


                //Carrega os três primeiros para ter abas cheias

                int posReg = 0;
                // Adds at most the first three sorted insights as tabs and marks each visible, the
                // flag filterInsights reads later. Example: with five insights whose first and
                // third are EVENTO, the tabs become none, three names and the combined tab, and
                // the menu button appears since five exceeds three. On a fresh instance
                // currentInsights is still the empty list from its initializer, so this loop runs.
                for (Insight insight : allInsights) {
                    TabLayout.Tab insightTab = tabsPanoramas.newTab();
                    insightTab.setText(insight.getInsightName());
                    insightTab.setTag(insight);
                    tabsPanoramas.addTab(insightTab);
                    insight.setVisible(true);
                    posReg++;

                    if ("EVENTO".equals(insight.getInsightType().getAbrevTipoInsight())) {
                        panoramasOcorrencia.add(insight);
                    }

                    // posReg is incremented before the check, so the break comes right after the
                    // third tab is added.
                    if (posReg == 3) {
                        break;
                    }
                }

                //se existir mais de três mostra o botão do menu de insights
                if (allInsights.size() > 3) {
                    insightMenu.setVisibility(View.VISIBLE);
                }
            }

            // Requires two or more event insights; a single one already has its own tab.
            if (panoramasOcorrencia.size() > 1) {
                TabLayout.Tab insightTab = tabsPanoramas.newTab();
                insightTab.setText(activity.getString(R.string.insights_todos));
                insightTab.setTag(panoramasOcorrencia);
                tabsPanoramas.addTab(insightTab);
            }

            // Each selection clears the icon and circle layers, then acts on the tag type: null
            // empties currentInsights and closes the detail, an Insight becomes a one-element
            // list, and a List is used as it is.
            tabsPanoramas.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    clearInsightLayers();
                    if (tab.getTag() == null) {
                        currentInsights = new LinkedList<>();
                        drawInsightsPoints(null);
                    } else {
                        if (tab.getTag() instanceof Insight) {
                            currentInsights = new LinkedList<>();
                            currentInsights.add((Insight) tab.getTag());
                            drawInsightsPoints(currentInsights);
                        } else {
                            if (tab.getTag() instanceof List) {
                                // Unchecked cast; only the combined tabs store a List, and both
                                // build it from Insight objects.
                                currentInsights = (List<Insight>) tab.getTag();
                                drawInsightsPoints(currentInsights);
                            }
                        }
                    }
                }

                // Reselecting the current tab does nothing; the public drawInsightsPoints()
                // without arguments is the way to redraw the same selection.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The task only attaches the bottom sheet callback.
            new PanoramaStartTask().execute();

        }
        return this;
    }

    /**
     * Finds views by id on the activity, so any id absent from the current layout leaves its field
     * null. BottomSheetBehavior.from throws unless the container is a CoordinatorLayout child with
     * that behavior.
     */
    private void initViews(){

        //BOTÂO FLUTUANTE (ZOOM PARA O REGISTRO)
        buttonZoomToPanorama = activity.findViewById(R.id.insights_detail_zoom_to);
        //DETALHAMENTO
        textDetail = activity.findViewById(R.id.detail_view_limit);
        //BOTAO CLOSE DETALHE
        buttonClose = activity.findViewById(R.id.detail_evt_close);

        infoPanoramaContainer = activity.findViewById(R.id.insight_result_bottom_sheet);
        infoPanorama = BottomSheetBehavior.from(infoPanoramaContainer);

        //TABS
        navigationView = activity.findViewById(R.id.nav_view);
        tabsPanoramas = activity.findViewById(R.id.tab_insights);
    }

    /**
     * Hides the search card, makes its LinearLayout parent transparent and closes any open detail;
     * enableInsights undoes the first two. Expects the card to exist with a LinearLayout parent.
     */
    private void disableInsights(){

        RelativeLayout rl = activity.findViewById(R.id.tab_cardbox_map_search);
        LinearLayout ln = (LinearLayout)rl.getParent();
        ln.setBackgroundColor(ResourcesUtil.getColorFromResources(activity, android.R.color.transparent));
        rl.setVisibility(View.GONE);
        closeInsightResult();
    }

    /**
     * Opens a dialog listing allInsights through InsightMenuAdapter; the positive button takes the
     * adapter's items as the new allInsights and rebuilds the tabs from their visible flags, while
     * the negative button only dismisses.
     */
    private void showInsightMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialog_insights_menu, null);
        alertDialog.setView(vw);

        RecyclerView insightMenuList = vw.findViewById(R.id.dlg_insight_menu_list);
        final InsightMenuAdapter menuAdapter = new InsightMenuAdapter(allInsights);

        insightMenuList.setAdapter(menuAdapter);
        insightMenuList.setLayoutManager(new LinearLayoutManager(activity));

        // Not cancelable, so back or a tap outside cannot close it; one of the two buttons must be
        // used.
        alertDialog.setCancelable(false);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        allInsights = menuAdapter.getItems();
                        filterInsights();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        alertDialog.setPositiveButton(activity.getString(R.string.dlg_btn_yes_apply), dialogClickListener);
        alertDialog.setNegativeButton(activity.getString(R.string.dlg_btn_no_apply), dialogClickListener);

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Rebuilds the whole tab strip: the empty tab, one tab per insight flagged visible in
     * allInsights order, and the combined tab when two or more visible event insights exist.
     * Unlike create, there is no limit of three here.
     */
    private void filterInsights(){
        tabsPanoramas.removeAllTabs();
        List<Insight> panoramasOcorrencia = new LinkedList<>();
        tabsPanoramas.addTab(tabsPanoramas.newTab().setText(activity.getString(R.string.insights_nenhum)));
        for (Insight insight : allInsights) {
            if(insight.isVisible()){
                TabLayout.Tab insightTab = tabsPanoramas.newTab();
                insightTab.setText(insight.getInsightName());
                insightTab.setTag(insight);
                tabsPanoramas.addTab(insightTab);
                if ("EVENTO".equals(insight.getInsightType().getAbrevTipoInsight())) {
                    panoramasOcorrencia.add(insight);
                }
            }
        }
        if (panoramasOcorrencia.size() > 1) {
            TabLayout.Tab insightTab = tabsPanoramas.newTab();
            insightTab.setText(activity.getString(R.string.insights_todos));
            insightTab.setTag(panoramasOcorrencia);
            tabsPanoramas.addTab(insightTab);
        }
    }

    /**
     * Empties the icon and circle layers but leaves the result layer.
     */
    private void clearInsightLayers() {
        layerPanoramaItems.removeAll();
        layerPanoramaPoints.removeAll();
    }

    /**
     * Redraws the current selection against the map's present extent, since items are fetched only
     * inside it.
     */
    public void drawInsightsPoints() {
        drawInsightsPoints(currentInsights);
    }

    /**
     * Queries the given insights' items inside the visible extent, in the map's spatial reference,
     * and draws them; a null or empty selection closes the detail instead. The first group becomes
     * icon markers carrying the ids a tap reads later, the second plain circles.
     */
    private void drawInsightsPoints(List<Insight> insightsSelected) {
        //Limpa as layers
        clearInsightLayers();

        //Se não houver insight para trabalhar fecha a tela de Result
        if(insightsSelected == null || insightsSelected.size() <= 0){
            closeInsightResult();
            return;
        }

        Envelope currentExtent = new Envelope();
        // queryEnvelope writes the extent's bounding box into currentExtent for the query.
        mapView.getExtent().queryEnvelope(currentExtent);

        HashMap<String, List<InsightItem>> insights = Database.TABLE_INSIGHTS.getInsightsLocationByFullExtent(insightsSelected, currentExtent, mapView.getSpatialReference());
        // Both groups are iterated without a null check, so the query is expected to fill both
        // keys, if only with empty lists.
        List<InsightItem> marks = insights.get("1");
        List<InsightItem> points = insights.get("2");

        for (InsightItem mark : marks) {//Markers
            PictureMarkerSymbol pms = new PictureMarkerSymbol(getDrawableIconForInsight(mark.getInsight()));
            HashMap<String, Object> attrs = new HashMap<>();
            // These two attributes are what onPanoramaItemClick reads back and casts to int.
            attrs.put("cdInsightItem", mark.getCdInsightItem());
            attrs.put("cdInsight", mark.getInsight().getCdInsight());

            Graphic g = new Graphic(mark.getPoint(), pms, attrs);
            layerPanoramaItems.addGraphic(g);
        }

        for (InsightItem point : points) {//Points
            // Size 12 circle with a width 1 outline, in the same colors as COLOR_MARKER and
            // COLOR_MARKER_PTO.
            SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.rgb(231, 76, 60), 12, SimpleMarkerSymbol.STYLE.CIRCLE);
            symbol.setOutline(new SimpleLineSymbol(Color.rgb(192, 57, 43), 1));
            Graphic g = new Graphic(point.getPoint(), symbol);
            layerPanoramaPoints.addGraphic(g);
        }
    }

    /**
     * Resolves the icon by resource name: a non-empty icon name such as "pump" gives
     * "insight_pump", otherwise "insight_default". On API 21 and up it searches mipmap, below that
     * drawable. getIdentifier returns 0 when nothing matches, and if no drawable comes back the
     * mipmap insight_default is used.
     */
    private Drawable getDrawableIconForInsight(Insight insight){
        String icon = "insight_" + (insight.getDcrIcone() != null && !"".equals(insight.getDcrIcone())?insight.getDcrIcone():"default");
        int iconID;
        if (Build.VERSION.SDK_INT >= 21) {
            iconID = activity.getResources().getIdentifier(icon, "mipmap", activity.getPackageName());
        } else {
            iconID = activity.getResources().getIdentifier(icon, "drawable", activity.getPackageName());
        }
        Drawable drwMark = ResourcesUtil.getDrawableFromResources(activity, iconID);
        if(drwMark == null){
            drwMark = ResourcesUtil.getDrawableFromResources(activity, R.mipmap.insight_default);
        }
        return drwMark;
    }

    /**
     * Hides the detail sheet and empties the result layer; the null checks let it run before
     * create has set these fields.
     */
    public void closeInsightResult() {
        if (infoPanoramaContainer != null)
            infoPanoramaContainer.setVisibility(View.GONE);
        if (layerPanoramaResult != null)
            layerPanoramaResult.removeAll();
    }

    /**
     * Open means at least one insight is selected, not that the detail sheet is visible.
     */
    public boolean isPanoramaOpen(){
        return currentInsights != null && currentInsights.size() > 0;
    }

    /**
     * Hit-tests only the icon marker layer at screen point x, y with a 10-pixel tolerance and at
     * most one result. A miss closes the detail; a hit opens the item named by the first graphic's
     * stored ids. Any failure, such as an attribute that is not an Integer, goes to
     * ExceptionManager.
     */
    public void onPanoramaItemClick(float x, float y) {
        if (layerPanoramaResult != null) {
            layerPanoramaResult.removeAll();
        }
        int[] graphicIDs = layerPanoramaItems.getGraphicIDs(x, y, 10, 1);

        if (graphicIDs == null || graphicIDs.length == 0) {
            closeInsightResult();
        } else {
            Graphic panoramaGeometry = layerPanoramaItems.getGraphic(graphicIDs[0]);
            if (panoramaGeometry != null) {
                try {
                    Object cdInsightItem = panoramaGeometry.getAttributeValue("cdInsightItem");
                    Object cdInsight = panoramaGeometry.getAttributeValue("cdInsight");
                    showPanorama((int)cdInsight, (int)cdInsightItem);
                } catch (Exception ex) {
                    ExceptionManager.manageException(getClass().getName(), "onInsightMarkClick", ex);
                }
            }
        }
    }

    /**
     * Selecting tab 0 fires onTabSelected with a null tag, which clears the layers, the selection
     * and the detail; it is done only while a selection exists.
     */
    public void restorePanoramaComponentSelection(){
        if(isPanoramaOpen() && tabsPanoramas != null){
            tabsPanoramas.getTabAt(0).select();
        }
    }

    /**
     * false clears any selection through tab 0, then hides the card and the detail; true only
     * shows the card again and leaves the tabs and layers as they are.
     */
    public void enableDisablePanorama(boolean status){
        if(status) {
            enableInsights();
        }
        else{
            if(isPanoramaOpen() && tabsPanoramas != null){
                tabsPanoramas.getTabAt(0).select();
            }
            disableInsights();
        }
    }

    /**
     * Does nothing when the card or its parent is not found.
     */
    private void enableInsights(){
        RelativeLayout rl = activity.findViewById(R.id.tab_cardbox_map_search);
        LinearLayout ln = rl != null ? (LinearLayout)rl.getParent() : null;
        if(ln != null && rl != null) {
            ln.setBackgroundColor(ResourcesUtil.getColorFromResources(activity, R.color.colorPrimary));
            rl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the tapped item and branches on its insight type abbreviation; types other than EVENTO
     * and CUBO do nothing. An EVENTO item's field value is parsed as an integer event id, so a
     * non-numeric value throws NumberFormatException, caught in onPanoramaItemClick.
     */
    private void showPanorama(int cdInsight, int cdInsightItem) {

        InsightItem item = Database.TABLE_INSIGHTS.getInsightItem(cdInsight, cdInsightItem, mapView.getSpatialReference());

        String insightType = item.getInsight().getInsightType().getAbrevTipoInsight();
        if("EVENTO".equals(insightType)){
            // The sheet is shown collapsed before the event is loaded; if no event is found,
            // closeInsightResult hides it again.
            infoPanoramaContainer.setVisibility(View.VISIBLE);
            infoPanorama.setState(BottomSheetBehavior.STATE_COLLAPSED);
            Evento currentEvento = Database.TABLE_INSIGHTS.getInsightEvento(Integer.parseInt(item.getFieldValue()));
            if (currentEvento != null) {
                showPanoramaInformation(currentEvento);
            } else {
                closeInsightResult();
            }
            // Requires an AppCompatActivity; installs the toolbar as the action bar with the up
            // arrow shown.
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            ((AppCompatActivity)activity).setSupportActionBar(toolbar);
            ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else if("CUBO".equals(insightType)){
            // Passes the cube name looked up by the insight's origin code, that code as the report
            // id, and the item's field value as the identifier.
            Intent intent = new Intent(activity, InsightCuboDetailActivity.class);

            int cdRelatorio = item.getInsight().getCdOrigem();
            String cuboName = Database.TABLE_GIS_CUBO.getCuboName(cdRelatorio);

            Bundle bundle = new Bundle();
            bundle.putString(InsightCuboDetailActivity.PARAM_NM_MAPA, cuboName);
            bundle.putInt(InsightCuboDetailActivity.PARAM_CD_RELATORIO, cdRelatorio);
            bundle.putString(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, item.getFieldValue());
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Fills each detail text view that exists, with an empty string for any missing value; title
     * and name both show getNomeDesenho. The code shows only when above zero, and a quantity of 12
     * with unit "ha" reads "12 ha", or "12 " with no unit. Then it draws the event geometry into
     * the result layer.
     */
    private void showPanoramaInformation(Evento evento) {
        try {
            TextView eventoCod = activity.findViewById(R.id.detail_evt_txt_cod);
            TextView eventoNameTitle = activity.findViewById(R.id.detail_evt_txt_nm_title);
            TextView eventoName = activity.findViewById(R.id.detail_evt_txt_nm);
            TextView eventoType = activity.findViewById(R.id.detail_evt_txt_tpevt);
            TextView eventoDsc = activity.findViewById(R.id.detail_evt_txt_dsc);
            TextView eventoReg = activity.findViewById(R.id.detail_evt_txt_reg);
            TextView eventoPrj = activity.findViewById(R.id.detail_evt_txt_proj);
            TextView eventoQtd = activity.findViewById(R.id.detail_evt_txt_qtaf);
            TextView eventoDt = activity.findViewById(R.id.detail_nevt_txt_dt_med);
            TextView eventoUser = activity.findViewById(R.id.detail_evt_txt_user);

            if (eventoCod != null)
                eventoCod.setText(((evento != null && evento.getCdEvento() > 0) ? "" + evento.getCdEvento() : ""));
            if (eventoNameTitle != null)
                eventoNameTitle.setText(((evento != null && evento.getNomeDesenho() != null) ? evento.getNomeDesenho() : ""));
            if (eventoName != null)
                eventoName.setText(((evento != null && evento.getNomeDesenho() != null) ? evento.getNomeDesenho() : ""));
            if (eventoType != null)
                eventoType.setText(((evento != null && evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null) ? evento.getTipoEvento().getDcrTipoEvento() : ""));
            if (eventoDsc != null)
                eventoDsc.setText(((evento != null && evento.getDcrEvento() != null) ? evento.getDcrEvento() : ""));
            if (eventoReg != null)
                eventoReg.setText(((evento != null && evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null) ? evento.getRegiao().getDcrRegiao() : ""));
            if (eventoPrj != null)
                eventoPrj.setText(((evento != null && evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null) ? evento.getProjeto().getNomProjeto() : ""));
            if (eventoQtd != null)
                eventoQtd.setText(((evento != null) ? evento.getQuantidade() + " " + ((evento.getUnidadeMedida() != null) ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "") : ""));
            if (eventoDt != null)
                eventoDt.setText(((evento != null && evento.getDateString() != null) ? "" + evento.getDateString() : ""));
            if (eventoUser != null)
                eventoUser.setText(((evento != null && evento.getDcrUsuario() != null) ? "" + evento.getDcrUsuario() : ""));

            if (evento != null && evento.getGeometria() != null) {
                drawPanoramaGeometry(evento.getGeometria(), evento.getTipoGeometria(), layerPanoramaResult, mapView);
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "showInsightInformation", ex);
        }
    }

    /**
     * A vertex with a positive wkid is projected from that reference to Web Mercator auxiliary
     * sphere; otherwise it is taken as WGS84 and projected to the map's reference. PTO adds one
     * marker per vertex; other types extend one polyline and add a line graphic at every vertex,
     * so n vertices give n line graphics, and POL also builds a polygon path. Closing and filling
     * POL, and setting the zoom target, happen only when the zoom button is found.
     */
    private void drawPanoramaGeometry(List<Geometria> geometries, String geometryType, GraphicsLayer layer, MapView mapView) {
        try {
            SimpleMarkerSymbol simpleMarker = new SimpleMarkerSymbol(COLOR_MARKER_PTO, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(COLOR_MARKER, 3);
            SimpleFillSymbol fillSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS, SimpleFillSymbol.STYLE.SOLID);
            fillSymbol.setOutline(new SimpleLineSymbol(Color.TRANSPARENT, 0));
            Point pointGeometry = null;
            com.esri.core.geometry.SpatialReference mercatorWeb;
            int index = 0;
            Polyline line = new Polyline();
            Polygon polygon = new Polygon();
            for (Geometria point : geometries) {
                Point geoPoint = new Point(point.getVlrX(), point.getVlrY());
                if (point.getWkid() > 0) {
                    pointGeometry = (Point) GeometryEngine.project(geoPoint, SpatialReference.create(point.getWkid()), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                } else {
                    mercatorWeb = com.esri.core.geometry.SpatialReference.create(com.esri.core.geometry.SpatialReference.WKID_WGS84);
                    pointGeometry = (Point) GeometryEngine.project(geoPoint, mercatorWeb, mapView.getSpatialReference());
                }

                switch (geometryType) {

                    case "PTO":
                        layer.addGraphic(new Graphic(pointGeometry, simpleMarker, 100));
                        break;

                    default:
                        // Index 0 starts each path; later vertices extend it with lineTo.
                        if (index == 0) {
                            line.startPath(pointGeometry);
                            if (geometryType.equals("POL"))
                                polygon.startPath(pointGeometry);
                        } else {
                            line.lineTo(pointGeometry);
                            if (geometryType.equals("POL"))
                                polygon.lineTo(pointGeometry);
                        }
                        layer.addGraphic(new Graphic(line, lineSymbol));
                        break;
                }
                index++;
            }
            if (geometryType.equals("POL")) {
                Geometria point = geometries.get(0);
                Point geoPoint = new Point(point.getVlrX(), point.getVlrY());
                if (point.getWkid() > 0) {
                    pointGeometry = (Point) GeometryEngine.project(geoPoint, SpatialReference.create(point.getWkid()), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                } else {
                    mercatorWeb = com.esri.core.geometry.SpatialReference.create(com.esri.core.geometry.SpatialReference.WKID_WGS84);
                    pointGeometry = (Point) GeometryEngine.project(geoPoint, mercatorWeb, mapView.getSpatialReference());
                }

            }

            FloatingActionButton fabZoomTo = activity.findViewById(R.id.insights_detail_zoom_to);
            //Zoom to na geometria do registro
            if (fabZoomTo != null) {
                Envelope envelope = new Envelope();
                switch (geometryType) {
                    case "PTO":
                        if (pointGeometry != null)
                            pointGeometry.queryEnvelope(envelope);
                        break;
                    case "LIN":
                        line.queryEnvelope(envelope);
                        break;
                    case "POL":
                        // Projects the first vertex again and appends it to the line and the
                        // polygon to close the ring, adds the outline and the fill, and takes the
                        // polygon bounds as the zoom target.
                        Geometria geo = geometries.get(0);
                        Point geoPoint = new Point(geo.getVlrX(), geo.getVlrY());
                        Point pto;
                        if (geo.getWkid() > 0) {
                            pto = (Point) GeometryEngine.project(geoPoint, SpatialReference.create(geo.getWkid()), SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
                        } else {
                            mercatorWeb = com.esri.core.geometry.SpatialReference.create(com.esri.core.geometry.SpatialReference.WKID_WGS84);
                            pto = (Point) GeometryEngine.project(geoPoint, mercatorWeb, mapView.getSpatialReference());
                        }
                        line.lineTo(pto);
                        layer.addGraphic(new Graphic(line, lineSymbol));
                        polygon.lineTo(pto);
                        layer.addGraphic(new Graphic(polygon, fillSymbol));
                        polygon.queryEnvelope(envelope);
                        break;
                    default:
                        if (pointGeometry != null)
                            pointGeometry.queryEnvelope(envelope);
                        break;
                }
                // Pads the bounds by 35 map units on each side; a point at x 1000, y 2000 gives
                // 965 to 1035 by 1965 to 2035, so even a single point zooms to a 70 by 70 box.
                envelope.setXMax(envelope.getXMax() + 35);
                envelope.setYMax(envelope.getYMax() + 35);
                envelope.setXMin(envelope.getXMin() - 35);
                envelope.setYMin(envelope.getYMin() - 35);

                // The envelope is captured here, so the button zooms to the last event drawn until
                // a later call replaces the listener.
                fabZoomTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mapView.setExtent(envelope);
                    }
                });
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "drawGeometryInsight", ex);
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread; here it only attaches the sheet callback,
     * whose methods fire later as the sheet moves.
     */
    private class PanoramaStartTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // Skipped when the behavior is null; each callback body catches its own exceptions and
            // passes them to ExceptionManager.
            if(infoPanorama != null)
                infoPanorama.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        try {
                            // Collapsed shows the zoom button, a transparent background and the
                            // limit view and hides close; expanded reverses each of these with a
                            // white background. Other states change nothing.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                buttonZoomToPanorama.show();
                                infoPanoramaContainer.setBackgroundColor(ResourcesUtil.getColorFromResources(activity, android.R.color.transparent));
                                buttonClose.setVisibility(View.GONE);
                                textDetail.setVisibility(View.VISIBLE);

                            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                buttonClose.setVisibility(View.VISIBLE);
                                buttonZoomToPanorama.hide();
                                infoPanoramaContainer.setBackgroundColor(ResourcesUtil.getColorFromResources(activity, android.R.color.white));
                                textDetail.setVisibility(View.GONE);

                            }
                        } catch (Exception ex) {
                            ExceptionManager.manageException(getClass().getName(), "PanoramaStartTask -> doInBackground -> onStateChanged", ex);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        try {
                            // Any drag forces the sheet visible, hides the zoom button and clears
                            // the background until a settled state sets them again.
                            bottomSheet.setVisibility(View.VISIBLE);
                            buttonZoomToPanorama.hide();
                            infoPanoramaContainer.setBackgroundColor(ResourcesUtil.getColorFromResources(activity, android.R.color.transparent));
                        } catch (Exception ex) {
                            ExceptionManager.manageException(getClass().getName(), "PanoramaStartTask -> doInBackground -> onStateChanged", ex);
                        }
                    }
                });
            return null;
        }
    }

}
