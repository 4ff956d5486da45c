package com.telrenor.gisagri.fragments.tools;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.GeoPoint;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryOperation;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.Workflow.WorkflowResposta;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Map tool for drawing and editing workflow geometries. It keeps separate undo/redo histories for
 * vertex editing, selection/intersect drawing and split lines, and can feed them from GPS
 * auto-collection.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {


    public WorkflowProcessDefinition workflowProcessDefinition;
    public WorkflowRequest currentWorkflowRequest;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private GraphicsLayer graphicsLayerDrawTool;
    private GraphicsLayer graphicsLayerCurrentEdit;
    private GraphicsLayer graphicsLayerSplit;
    /**
     * Undo/redo snapshots of the edited vertices. currentPosition -1 means no snapshot exists yet,
     * so the first push lands at index 0.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;
    int cachedPositionBeforeAutoCollect = -1;

    private LinearLayout llSplit;
    private LinearLayout llSelectByDrawing;
    private LinearLayout llIntersect;
    private LinearLayout llAutoCollect;
    private Timer timerGPSAuto;
    private ToolEnum selectedTool;


    ImageButton ibAutoCollectPlay;
    ImageButton ibAutoCollectPause;

    /**
     * Rebuilds the fragment's form data from cloned questions, keeping at most one prefilled
     * answer each.
     */
    private void copyListFormData(WorkflowRequest workflowRequest, List<WorkflowFormData> listFormData) {
        List<WorkflowFormData> list = new ArrayList<>();

        for (WorkflowFormData questao : listFormData) {
            WorkflowFormData workflowFormData = (WorkflowFormData) questao.clone();
            workflowFormData.setListaResposta(new ArrayList<>());
            // Only the first answer is carried over, and only when it is non-empty. The copied
            // answer gets cdWorkflowResposta 0L instead of the source's value.
            if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0 && !((WorkflowResposta) questao.getListaResposta().get(0)).getResposta().equals("")) {
                WorkflowResposta resposta = new WorkflowResposta();
                resposta.setIdQuestao(workflowFormData.getField());
                resposta.setCdWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
                resposta.setCdWorkflowResposta(0L);
                if (questao.getListaResposta() != null && questao.getListaResposta().size() > 0) {
                    resposta.setResposta(((WorkflowResposta) questao.getListaResposta().get(0)).getResposta());
                } else {
                    resposta.setResposta("");
                }
                workflowFormData.addResposta(resposta);
            }

            // Visibility, read-only and required flags follow the form data already in the
            // fragment when a match is found; otherwise the clone keeps its own flags.
            WorkflowFormData originalWFM = getWorkflowFormDataByName(
                    workflowRequest.getAttributeFragment().getListFormData(), questao.getId());
            if (originalWFM != null) {
                workflowFormData.setVisible(originalWFM.isVisible());
                workflowFormData.setReadOnly(originalWFM.isReadOnly());
                workflowFormData.setRequired(originalWFM.isRequired());
            }
            list.add(workflowFormData);
        }
        // Replaces the fragment's whole list, so questions absent from listFormData are dropped.
        workflowRequest.getAttributeFragment().setListFormData(list);
    }

    private void refreshGISAttributes(WorkflowRequest workflowRequest) {
        if (workflowRequest.getAttributeFragment() != null
                && !workflowRequest.savedAttributes()) {
            HashMap<String, Object> fields = new HashMap<>();

            // Attributes come from the second geometry only when the first carries an affected
            // area and there are exactly two geometries; otherwise they come from the first.
            Map<String, Object> attributes = workflowRequest.getWorkflowRequestGeometries()
                    .get((hasAffectedArea(workflowRequest.getWorkflowRequestGeometries().get(0))
                            && workflowRequest.getWorkflowRequestGeometries()
                            .size() == 2) ? 1 : 0).getAttributes();

            if (attributes != null) {

                // A key is dropped as soon as any geometry holds a different non-null value for
                // it. A missing key or a null on either side keeps it. Example: {x:1, y:2} against
                // {x:1, y:3} leaves only x.
                for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                    List<String> list = new ArrayList<>();

                    for (String key : attributes.keySet()) {
                        if (workflowRequestGeometry.getAttributes() != null &&
                                workflowRequestGeometry.getAttributes().containsKey(key)
                                && attributes.get(key) != null
                                && workflowRequestGeometry.getAttributes().get(key) != null
                                && !attributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key)))
                            list.add(key);
                    }

                    // Keys are removed only after the keySet loop ends, because removing while
                    // iterating a HashMap's keySet throws ConcurrentModificationException.
                    for (String key : list)
                        attributes.remove(key);
                }

                for (String key : attributes.keySet()) {
                    if (attributes.get(key) != null)
                        fields.put(key, String.valueOf(attributes.get(key)));
                }

            }

            // An empty fields map is still applied when no source attributes exist.
            workflowRequest.getAttributeFragment().setFields(fields);
            workflowRequest.getAttributeFragment().refresh(false);
            // Marking the request saved means later calls skip it until the flag is cleared
            // elsewhere. The fields are still set to an empty map when the source attributes were
            // null.
            workflowRequest.setSavedAttributes(true);
        }

    }

    /**
     * AREA_SELECT never flags a spatial update. INSERT flags it only without an affected area.
     * UPDATE and UPDATE_INSERT follow the request's own hasSpatialUpdate(). Any other operation
     * yields false.
     */
    private boolean getFlagSpatialUpdate() {
        return geometryOperation != WorkflowGeometryOperation.AREA_SELECT
                && ((geometryOperation == WorkflowGeometryOperation.INSERT && !hasFlagAffectedArea())
                || ((geometryOperation == WorkflowGeometryOperation.UPDATE
                || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)
                && currentWorkflowRequest.hasSpatialUpdate()));
    }

    /**
     * Publishes size, unit, spatial-update and percentage fields of the current request to its
     * attribute form.
     */
    private void refreshGISAttributes() {
        if (currentWorkflowRequest.getAttributeFragment() != null) {

            double totalArea = 0;
            if (geometryType != WorkflowGeometryType.POINT) {

                // With an affected area and exactly two geometries, only the second geometry's
                // parts are summed; otherwise every part of every geometry counts. Points skip
                // this and keep a size of 0.
                if (hasFlagAffectedArea() && currentWorkflowRequest.getWorkflowRequestGeometries().size() == 2) {
                    for (Geometry geo : currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        totalArea += getGeometrySize(geo);
                    }
                } else {
                    for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geo : wig.getGeometryList()) {
                            totalArea += getGeometrySize(geo);
                        }
                    }
                }
            }
            // The size is stored even when it is 0.
            currentWorkflowRequestGeometry.setGeometrySize(totalArea);
            HashMap<String, Object> attrib = new HashMap<>();
            currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEOMETRY_SIZE,
                    String.valueOf(currentWorkflowRequestGeometry.getGeometrySize()));

            // The unit abbreviation is set only once per request. Points get an empty string.
            if (currentWorkflowRequest.getAttributes().get(WorkflowFormData.FIELD_GEO_ABREV) == null) {
                String unidadeAbrev = "";
                if (geometryType == WorkflowGeometryType.LINE) {
                    unidadeAbrev = getLinearUnit().getAbbreviation();
                } else if (geometryType == WorkflowGeometryType.POLYGON) {
                    unidadeAbrev = getAreaUnit().getAbbreviation();
                }
                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_GEO_ABREV, unidadeAbrev);
            }

            // The spatial-update flag and percentage are published only for single geometries, or
            // for a multigeometry with fewer than two entries.
            if (!isMultigeometry() || currentWorkflowRequest.getWorkflowRequestGeometries().size() < 2) {

                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_FLAG_SPATIAL_UPDATE, Boolean.toString(getFlagSpatialUpdate()));

                // The percentage is recomputed only when both sizes are positive, so a zero
                // original size never reaches getPercentSize. Otherwise the previous percentage is
                // written again.
                if (totalArea > 0 && currentWorkflowRequestGeometry.getOriginalGeometrySize() > 0) {

                    currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentSize(totalArea, currentWorkflowRequestGeometry.getOriginalGeometrySize()));
                }
                currentWorkflowRequest.getAttributes().put(WorkflowFormData.FIELD_PERCENT_GEOMETRY_SIZE, String.valueOf(currentWorkflowRequestGeometry.getPercentGeometrySize()));
            }


            // Keep only attributes whose values do not differ between the geometries
            if (currentWorkflowRequest != null && !currentWorkflowRequest.savedAttributes()
                    && currentWorkflowRequestGeometry.getAttributes() != null) {

                // Working on a clone keeps the geometry's own map intact while keys are removed.
                // The cast throws ClassCastException if getAttributes() returns anything but a
                // HashMap.
                Map<String, Object> att = (Map<String, Object>) ((HashMap<String, Object>)
                        currentWorkflowRequestGeometry.getAttributes()).clone();

                for (WorkflowRequestGeometry wig : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    List<String> list = new ArrayList<>();

                    for (String key : att.keySet()) {
                        if (wig.getAttributes() != null && wig.getAttributes().containsKey(key)
                                && att.get(key) != null && wig.getAttributes().get(key) != null
                                && !att.get(key).equals(wig.getAttributes().get(key))) {
                            list.add(key);
                        }
                    }

                    for (String key : list) {
                        att.remove(key);
                    }
                }
                for (String key : att.keySet()) {
                    if (att.get(key) != null)
                        attrib.put(key, String.valueOf(att.get(key)));
                }
            }


            // Precedence in attrib is: merged geometry attributes, then overridden by
            // attributesToCopy, then by the request's own attributes. The copy map is consumed
            // once and nulled.
            if (currentWorkflowRequest.getAttributesToCopy() != null) {

                for (String key : currentWorkflowRequest.getAttributesToCopy().keySet()) {
                    if (currentWorkflowRequest.getAttributesToCopy().get(key) != null) {
                        attrib.put(key, String.valueOf(currentWorkflowRequest.getAttributesToCopy().get(key)));
                    }
                }
                currentWorkflowRequest.setAttributesToCopy(null);
            }

            for (String key : currentWorkflowRequest.getAttributes().keySet()) {
                attrib.put(key, currentWorkflowRequest.getAttributes().get(key));
            }

            currentWorkflowRequest.getAttributeFragment().setFields(attrib);


            // The flag is cleared before the new fragment is built, so the form copy happens only
            // once per request. The new fragment receives the same attrib map.
            if (currentWorkflowRequest.isCopiedFromForm()) {
                currentWorkflowRequest.setCopiedFromForm(false);
                currentWorkflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setProcessDefinitionKey(workflowProcessDefinition.getId())
                                .setFields(attrib)
                                .setWorkflowTool(this)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(),
                                        onSaveAttributes(), onCloseAttributes()));
                currentWorkflowRequest.getAttributeFragment().setCopyAllOnInit(true);

            }


        }
    }

    private View.OnClickListener ibSplitClear_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clear is recorded as its own history step, so undo can restore the points that
                // were there before.
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.incCurrentSplitPosition();
                // A clone is stored so that later edits to the live split points cannot alter this
                // snapshot.
                currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(),
                        (ArrayList) currentWorkflowRequest.getSplitPoints().clone());
                graphicsLayerSplit.removeAll();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSplitRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Redo only moves forward while a later snapshot exists, which keeps the position
                // within 0..size-1.
                if (currentWorkflowRequest.getCurrentSplitPosition() < currentWorkflowRequest.getCachedSplitPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentSplitPosition();
                    // The snapshot is cloned on restore so that editing the live points leaves the
                    // history entry unchanged.
                    currentWorkflowRequest.setSplitPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedSplitPoints().get(currentWorkflowRequest.getCurrentSplitPosition())).clone());
                    // The layer is emptied before the line and then the vertices are redrawn from
                    // the restored points.
                    graphicsLayerSplit.removeAll();
                    drawSplitLine();
                    drawSplitVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSplitUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the oldest snapshot, so undo stops there.
                if (currentWorkflowRequest.getCurrentSplitPosition() > 0) {
                    currentWorkflowRequest.decCurrentSplitPosition();
                    currentWorkflowRequest.setSplitPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedSplitPoints().get(currentWorkflowRequest.getCurrentSplitPosition())).clone());
                    graphicsLayerSplit.removeAll();
                    drawSplitLine();
                    drawSplitVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() > 0) {
                    currentWorkflowRequest.decCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }


    private View.OnClickListener ibSelectByDrawingRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPointInSelectionTool();
            }


        };
    }

    private View.OnClickListener ibSelectByDrawingAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTool = ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llSelectByDrawing.setVisibility(View.GONE);
                // Remembers the draw position at the moment auto-collection starts.
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
                autoCollect(ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibIntersectUndo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() > 0) {
                    currentWorkflowRequest.decCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }


    private View.OnClickListener ibIntersectRedo_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1) {
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.setDrawPoints((ArrayList)
                            ((ArrayList) currentWorkflowRequest.getCachedDrawPoints().get(currentWorkflowRequest.getCurrentDrawPosition())).clone());
                    graphicsLayerDrawTool.removeAll();
                    drawSelectionToolLine();
                    drawSelectionToolVertex();
                    setUpOptions();
                }
            }
        };
    }

    private View.OnClickListener ibIntersectAddGpsPoint_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGPSPointInSelectionTool();
            }


        };
    }

    private View.OnClickListener ibIntersectAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTool = ToolEnum.INTERSECT_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llIntersect.setVisibility(View.GONE);
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
                autoCollect(ToolEnum.INTERSECT_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibSplitAutoCollect_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTool = ToolEnum.SPLIT_AUTO_COLLECT;
                llAutoCollect.setVisibility(View.VISIBLE);
                llSplit.setVisibility(View.GONE);
                // Split auto-collection records the split history position, not the draw position.
                cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentSplitPosition();
                autoCollect(ToolEnum.SPLIT_AUTO_COLLECT);
            }
        };
    }

    private View.OnClickListener ibAutoCollectPlay_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause are toggled together so that only one of them is enabled at a
                // time.
                enableView(ibAutoCollectPause);
                disableView(ibAutoCollectPlay);
                // timerGPSAuto stays non-null after cancel(), so a later play still reaches
                // scheduleTimerGPS. A cancelled java.util.Timer accepts no new tasks.
                if (timerGPSAuto != null) {
                    scheduleTimerGPS(selectedTool);
                }
            }
        };
    }

    private View.OnClickListener ibAutoCollectPause_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableView(ibAutoCollectPause);
                enableView(ibAutoCollectPlay);
                if (timerGPSAuto != null) {
                    timerGPSAuto.cancel();
                }
            }
        };
    }

    private View.OnClickListener ibEditVertexClear_OnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing leaves one empty GeoPoint rather than an empty list. The cleared state
                // is pushed as a new history entry so it can be undone.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentPosition++;
                cachedPoints.add(currentPosition, (ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                graphicsLayerCurrentEdit.removeAll();
                // The saved geometry is redrawn first, as background, because removeAll wiped it
                // from the edit layer.
                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }


}
