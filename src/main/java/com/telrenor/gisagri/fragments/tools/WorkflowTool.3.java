package com.telrenor.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowMapa;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.MapUtils;
import com.telrenor.gisagri.utils.Workflow.WorkflowEditTheme;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    //<editor-fold desc="Atributos">

    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    /**
     * -1 means no snapshot has been stored yet. It is incremented before each insert.
     */
    int currentPosition = -1;
    public int currentWorkflowRequestPosition = -1;

    private WorkflowEditTheme editTheme;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private ToolEnum selectedTool;

    //coleções de dados
    private FeatureLayer workflowLayer;
    private WorkflowMapa workflowMapa;
    private MapView mapView;

    //símbolos de desenho dos itens em edição
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerDrawTool;
    //item E. Workflow
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private String unidadeGestaoFilter;
    private String workflowMapaFilter;

    //gerenciar estado (edição de pontos)
    public int currentWorkflowRequestGeometryPosition = -1;

    //Gerenciar itens do Workflow
    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequest currentWorkflowRequest;
    private LinearLayout llItens;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;
    private TextView tvItens;
    private TextView tvItemDate;
    TextView tvArea;

    //state - busca e insert/update inactive workflow itens
    private GraphicsLayer graphicsLayerInactive;

    public List<WorkflowRequest> listWorkflowRequestInactive;

    //</editor-fold>

    //<editor-fold desc="Métodos Privados">
    //Métodos Privados
    private void loadWorkflowMapaLayers() {
        if (workflowMapa == null) return;
        Geodatabase localGdb = null;
        try {
            String runtimeGeodatabasePath = workflowMapa.getDcrPathMapa();
            String geodatabasePath = findGeodatabasePath(runtimeGeodatabasePath);
            localGdb = new Geodatabase(geodatabasePath);
        } catch (Exception e) {
            ExceptionManager.manageException(this.getClass().getName(), "loadWorkflowMapaLayers", e);
            //TODO: tratar caso não carregue a geodatabase.
        }
        // Any failure while opening the geodatabase, including no file being found, leaves
        // localGdb null, so no layers are added.
        if (localGdb != null) {
            try {
                //Percorre as tabelas da geodatabase em ordem reversa.
                for (int i = localGdb.getGeodatabaseTables().size(); i > 0; i--) {
                    GeodatabaseFeatureTable gdbFeatureTable;
                    // The loop counter runs from size down to 1, so layerId covers size-1 down to
                    // 0. With 3 tables, the ids are 2, 1 and 0.
                    int layerId = i - 1;
                    try {
                        gdbFeatureTable = localGdb.getGeodatabaseFeatureTableByLayerId(layerId);
                    } catch (Exception e) {
                        ExceptionManager.manageException(this.getClass().getName(), "loadLocalGeoDatabase", e);
                        // A table that fails to load is skipped, and the remaining tables still
                        // load.
                        continue;
                    }

                    String desc_params = gdbFeatureTable.getDescription();
                    if (gdbFeatureTable.hasGeometry()) {
                        FeatureLayer fl = new FeatureLayer(gdbFeatureTable);
                        boolean validLayer = MapUtils.checkParamLoadLayerWorkflow(desc_params);
                        if (validLayer) {
                            fl.setEnableLabels(true);
                            fl.setVisible(gdbFeatureTable.getLayerServiceInfo().isDefaultVisibility());
                            String filter = "";
                            // The unit filter is applied only to layers that have the
                            // CD_UNIDADE_GESTAO field. Other layers get no filter from it.
                            if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("")) {
                                if (MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO", fl)) {
                                    filter = unidadeGestaoFilter;
                                }
                            }
                            if (fl.getName().equals(workflowMapa.getDcrLayer())) {
                                workflowLayer = fl;
                                // A transparent selection color keeps selected features from being
                                // highlighted on the workflow layer.
                                workflowLayer.setSelectionColor(Color.TRANSPARENT);
                                // The workflow map filter applies only to the workflow layer. The
                                // literal text "null" counts as no filter. With unit filter "A"
                                // and map filter "B", the expression is "A and B".
                                if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals("")) {
                                    if ("".equals(filter)) {
                                        filter = workflowMapaFilter;
                                    } else {
                                        filter += " and " + workflowMapaFilter;
                                    }
                                }
                                if (!filter.equals("")) {
                                    workflowLayer.setDefinitionExpression(filter);
                                }
                                if (editTheme != null) {
                                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());
                                }
                                mapView.addLayer(workflowLayer);
                            } else {
                                if (!filter.equals("")) {
                                    fl.setDefinitionExpression(filter);
                                }
                                // The name is built from i, which is layerId + 1. Layer id 0
                                // becomes WKF_LAYER_1. Renaming happens after the comparison with
                                // getDcrLayer, so only the non-workflow layers get this name.
                                String layerName = "WKF_LAYER_" + i;
                                fl.setName(layerName);
                                mapView.addLayer(fl);
                            }
                        }
                    }
                }
                // Operations other than INSERT need the workflow layer. Without it, a dialog is
                // shown that closes the fragment. INSERT can go on with no workflow layer.
                if (geometryOperation != WorkflowGeometryOperation.INSERT && workflowLayer == null) {
                    finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
                }
            } catch (Exception e) {
                // Any other error while adding layers stops the loop and is shown to the user as a
                // toast.
                Toast.makeText(mapView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void finishForInvalidOperation(String reason) {
        DialogUtils.showAlertDialogWithAction(
                getContext(),
                getString(R.string.workflow_invalid_operation_title),
                reason,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment closes only after the user taps the dialog button.
                        finishFragment();
                    }
                }
        );
    }

    private String findGeodatabasePath(String runtimePath) {
        // Returns null when no file of that type is found.
        File file = FileManager.findFileByType(new File(runtimePath), ".geodatabase", false, false);
        return file == null ? null : file.getAbsolutePath();
    }

    private void printInactiveGeometries() {
        if (workflowLayer == null || graphicsLayerInactive == null)
            return;

        graphicsLayerInactive.removeAll();
        // Inactive items are drawn with the workflow layer's renderer, so they use the same
        // symbols.
        graphicsLayerInactive.setRenderer(workflowLayer.getRenderer());
        // listWorkflowRequestInactive must not be null at this point.
        for (WorkflowRequest wip : listWorkflowRequestInactive) {
            for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                MultiPath multiPath;
                // The polygon type builds a Polygon; every other type builds a Polyline. All parts
                // of a request geometry are merged into one graphic.
                if (geometryType == WorkflowGeometryType.POLYGON)
                    multiPath = new Polygon();
                else
                    multiPath = new Polyline();

                for (Geometry geometry : wig.getGeometryList()) {
                    // Each part must be a MultiPath. false keeps the part's vertex order.
                    multiPath.add((MultiPath) geometry, false);
                }
                Graphic graphic = new Graphic(multiPath, null);
                if (wig.getGeometryOrigin() != null)
                    graphic.getAttributes().put("ORIGIN", wig.getGeometryOrigin());
                graphicsLayerInactive.addGraphic(graphic);
            }
        }
    }

    /**
     * Gerencia o box de itens do workflow.<br>
     * Visibilidade da barra de itens.<br>
     * Botão previous e next conforme item inicial e final.<br>
     * Posição do item e quantidade de itens no workflow.<br>
     * Data de atualização do item.<br>
     */
    private void setItensBox() {
        // The item bar appears only when no tool is selected and there is more than one request.
        if (selectedTool == ToolEnum.NONE && listWorkflowRequest.size() > 1) {
            llItens.setVisibility(View.VISIBLE);

            // Back is hidden on the first item and Next on the last, so the position stays between
            // 0 and size-1.
            if (currentWorkflowRequestPosition == 0)
                ibItemBack.setVisibility(View.INVISIBLE);
            else
                ibItemBack.setVisibility(View.VISIBLE);

            if (currentWorkflowRequestPosition == listWorkflowRequest.size() - 1)
                ibItemNext.setVisibility(View.INVISIBLE);
            else
                ibItemNext.setVisibility(View.VISIBLE);

            String itemPagination = getString(R.string.label_workflow_item_pagination);
            // The position is shown counting from 1. Index 0 of 3 items is shown as item 1 of 3.
            itemPagination = String.format(itemPagination, currentWorkflowRequestPosition + 1, listWorkflowRequest.size());
            tvItens.setText(itemPagination);

            WorkflowItemEdicao itemEdicao = null;
            // Only ids greater than 0 are looked up. If no edit record is found, the date line is
            // hidden.
            if (currentWorkflowRequest != null && currentWorkflowRequest.getCdWorkflowItemEdicao() > 0L) {
                itemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(currentWorkflowRequest.getCdWorkflowItemEdicao());
            }
            if (itemEdicao == null) {
                tvItemDate.setVisibility(View.GONE);
            } else {
                tvItemDate.setVisibility(View.VISIBLE);
                // If formatting fails, "-" is shown instead of the date.
                String itemSavedDateText = "-";
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //TODO: buscar texto formatado de um único local.
                    SimpleDateFormat hourForm = new SimpleDateFormat("HH:mm"); //TODO: buscar texto formatado de um único local.
                    String date = dateFormat.format(itemEdicao.getDataAtz());
                    String hour = hourForm.format(itemEdicao.getDataAtz());
                    itemSavedDateText = String.format(getString(R.string.label_workflow_item_save_data), date, hour);
                } catch (Exception e) {
                    ExceptionManager.manageException(this.getClass().getName(), "setItensBox", e);
                }
                tvItemDate.setText(itemSavedDateText);
            }
        } else {
            llItens.setVisibility(View.GONE);
        }

        // The area label is shown only during vertex editing of lines and polygons.
        tvArea.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);

        updateButtonMultigeometryVisibility();
    }

    /**
     * Insere/Atualiza vértices da geometria em edição a partir do ponto tocado.<br>
     * Para pontos, substitui ou grava o ponto.<br>
     * Para linhas e polígonos, seleciona, move ou adiciona vértices.<br>
     * Desenha no vetor para edição.
     *
     * @param x coordenada x do toque na tela.
     * @param y coordenada y do toque na tela.
     */
    private void insertFeature(float x, float y) {
        final Point touchedPoint = mapView.toMapPoint(x, y);
        if (geometryType == WorkflowGeometryType.POINT) {
            // For points, path 0 holds a single point. A tap replaces it instead of appending, so
            // the list never grows past one point.
            if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().set(0, touchedPoint);
            } else {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);
            }

            currentPosition++;
            // This is the undo history. currentPosition is advanced first, so the first snapshot
            // goes to index 0. ArrayList.clone copies only the list: the GeoPoint objects are
            // shared with the snapshot.
            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

            graphicsLayerCurrentEdit.removeAll();

            Graphic graphic = new Graphic(touchedPoint, getLastVertexSymbol());
            graphicsLayerCurrentEdit.addGraphic(graphic);

            currentWorkflowRequestGeometry.setCurrentGeometry(graphic.getGeometry());
            // The geometry list is reset to exactly one element, the touched point.
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
            currentWorkflowRequestGeometry.getGeometryList().add(graphic.getGeometry());
            currentWorkflowRequest.setHasSelectedFeature(true);

            // A copy of the edited geometry is written back into the request.
            // currentWorkflowRequestGeometryPosition must be a valid index here.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

            setUpOptions();
        } else {
            // A tap is first matched against the existing vertices.
            currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView));

            // If no vertex was hit and midpoint mode is off, the tap is matched against the
            // midpoints. The midpoint flag records whether one was hit.
            if (!currentWorkflowRequestGeometry.isMidPoint() && currentWorkflowRequest.getSelectedIndex() == -1) {
                currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getMidPoints(), mapView));
                currentWorkflowRequestGeometry.setMidPoint(currentWorkflowRequest.getSelectedIndex() > -1);
            } else {
                // A vertex hit always turns midpoint mode off.
                if (currentWorkflowRequest.getSelectedIndex() > -1)
                    currentWorkflowRequestGeometry.setMidPoint(false);
            }

            if (currentWorkflowRequest.getSelectedIndex() == -1) {
                if (currentWorkflowRequestGeometry.getSelectedPoint() == null) {
                    // The first edit also stores the state before the change, so undo can return
                    // to it. With an empty cache, the initial state goes to index 0 and the state
                    // after the tap goes to index 1.
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    // With nothing selected, a tap on empty space appends a vertex to path 0.
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(touchedPoint);
                    currentPosition++;
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                } else {
                    if (cachedPoints == null || cachedPoints.size() == 0) {
                        currentPosition++;
                        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    if (currentWorkflowRequestGeometry.isMidPoint()) {
                        // A selected midpoint inserts a new vertex after lastIndex; a selected
                        // vertex is replaced at lastIndex. With lastIndex 2, the new vertex goes
                        // to index 3.
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(currentWorkflowRequest.getLastIndex() + 1, touchedPoint);
                        currentWorkflowRequestGeometry.setMidPoint(false);
                    } else
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);

                    currentWorkflowRequestGeometry.setSelectedPoint(null);
                    currentPosition++;
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // After the change is saved, the selected path index goes back to 0.
                    currentWorkflowRequest.setSelectedGeoPointIndex(0);
                    graphicsLayerCurrentEdit.removeAll();
                    drawLine(true);
                    drawVertex();

                    setUpOptions();
                }
            } else {
                // Moving takes two taps. This tap only marks the vertex. The next tap that hits no
                // vertex places it, through the branch above.
                currentWorkflowRequestGeometry.setSelectedPoint(touchedPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
                graphicsLayerCurrentEdit.removeAll();
                drawLine(false);
                drawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex(), currentWorkflowRequestGeometry.isMidPoint());
                setUpOptions();
            }
        }
    }

    /**
     * Desenha ou seleciona feature em edição.
     *
     * @param x coordenada x do toque na tela.
     * @param y coordenada y do toque na tela.
     */
    private void updateFeature(float x, float y) {
        // The first tap selects the feature to edit, and later taps edit its vertices.
        if (currentWorkflowRequest.hasSelectedFeature()) {
            insertFeature(x, y);
        } else {
            selectToUpdateFeature(x, y, true);
            setUpOptions();
        }
    }

    //</editor-fold>

    /**
     * Seleciona um vértice já desenhado ou insere logo após o último vértice.
     *
     * @param x              coordenada x do toque na tela.
     * @param y              coordenada y do toque na tela.
     * @param editingVertice seleção de vértice para edição/mover.
     */
    private void drawToSelectFeatures(float x, float y, boolean editingVertice) { //Drawing Mode
        Point touchedPoint = mapView.toMapPoint(x, y);
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(x, y, currentWorkflowRequest.getDrawPoints(), mapView));
        // An existing draw point is selected only when editingVertice is true. Otherwise a tap
        // near it adds a new point.
        if (currentWorkflowRequest.getSelectedIndex() != -1 && editingVertice) {
            currentWorkflowRequest.setSelectedDrawPoint(touchedPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
            graphicsLayerDrawTool.removeAll();
            drawSelectionToolLine();
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());
            setUpOptions();
        } else {
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {
                //guarda o estado inicial no cache.
                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone()
                    );
                }
                currentWorkflowRequest.getDrawPoints().add(touchedPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(
                        currentWorkflowRequest.getCurrentDrawPosition(),
                        (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            } else {
                // The point chosen by the previous tap is moved to the touched position, and the
                // selection is cleared.
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);
                currentWorkflowRequest.setSelectedDrawPoint(null);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(
                        currentWorkflowRequest.getCurrentDrawPosition(),
                        (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        }
    }

    /**
     * Seleciona a feature a ser interceptada ou desenha a linha de interseção.
     * Permite seleção de vértices já desenhados.
     *
     * @param x              coordenada x do toque na tela.
     * @param y              coordenada y do toque na tela.
     * @param editingVertice seleção de vértice para edição/mover.
     */
    private void drawToIntersectFeatures(float x, float y, boolean editingVertice) {
        // With no feature selected, and outside multigeometry mode, the tap picks the feature to
        // intersect instead of drawing.
        if (!currentWorkflowRequest.hasSelectedFeature() && !isMultigeometry()) {
            selectToUpdateFeature(x, y, false);
        } else {
            Point touchedPoint = mapView.toMapPoint(x, y);
            currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(x, y, currentWorkflowRequest.getDrawPoints(), mapView));
            if (currentWorkflowRequest.getSelectedIndex() != -1 && editingVertice) {
                currentWorkflowRequest.setSelectedDrawPoint(touchedPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());
                graphicsLayerDrawTool.removeAll();
                drawSelectionToolLine();
                drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());
                setUpOptions();
            } else {
                if (currentWorkflowRequest.getSelectedDrawPoint() == null) {
                    //guarda o estado inicial no cache.
                    if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                        currentWorkflowRequest.incCurrentDrawPosition();
                        currentWorkflowRequest.getCachedDrawPoints().add(
                                currentWorkflowRequest.getCurrentDrawPosition(),
                                (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone()
                        );
                    }
                    currentWorkflowRequest.getDrawPoints().add(touchedPoint);

                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                } else {
                    currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), touchedPoint);
                    currentWorkflowRequest.setSelectedDrawPoint(null);

                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(
                            currentWorkflowRequest.getCurrentDrawPosition(),
                            (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        }
    }
}
