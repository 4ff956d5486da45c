package com.telrenor.gisagri.fragments.tools;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.DynamicFormFragment;
import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowFormData;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometria;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import com.telrenor.gisagri.models.Workflow.WorkflowGeometryType;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;
import com.telrenor.gisagri.models.Workflow.WorkflowRequest;
import com.telrenor.gisagri.models.Workflow.WorkflowRequestGeometry;
import com.telrenor.gisagri.models.WorkflowTools.ToolEnum;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment tool that manages workflow editing on the map.
 */
public class WorkflowTool extends FragmentTool implements OnSingleTapListener, OnLongPressListener {

    private MapView mapView;
    private WorkflowGeometryType geometryType;
    private GraphicsLayer graphicsLayerExtra;
    private GraphicsLayer graphicsLayerAllItemPaths;
    private GraphicsLayer graphicsLayerCurrentEdit;

    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowRequest currentWorkflowRequest;
    /**
     * -1 means no request is selected.
     */
    public int currentWorkflowRequestPosition = -1;

    private WorkflowEdicao workflowEdicao;
    public String workflowEdicaoNome;
    public WorkflowProcessDefinition workflowProcessDefinition;

    private SearchTool searchTool;
    public boolean isSearchToolVisible = false;

    private View.OnClickListener searchBackOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toolSearch_OnClose();
        }
    };

    public void showSearchTool() {
        if (!isSearchToolVisible) {
            MapActivity mapActivity = (MapActivity) getActivity();
            // Removing and re-adding the point layer puts it on top, so search results draw above
            // the workflow layers.
            mapView.removeLayer(mapActivity.getPointGraphicsLayer());
            mapView.addLayer(mapActivity.getPointGraphicsLayer());
            searchTool = SearchTool.newInstance(mapActivity.getCurrentMap(), mapView, mapActivity.getPointGraphicsLayer());
            searchTool.backOnClick = searchBackOnClick;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up_msg, 0);
            fragmentTransaction.add(R.id.parent_map, searchTool);
            fragmentTransaction.commit();
            isSearchToolVisible = true;
        }
    }

    /**
     * The point layer is cleared even when no search tool is showing.
     */
    public void hideSearchTool() {
        ((MapActivity) getActivity()).getPointGraphicsLayer().removeAll();
        isSearchToolVisible = false;
        if (searchTool != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            fragmentTransaction.remove(searchTool);
            fragmentTransaction.commit();
            searchTool = null;
        }
    }

    public void toolNewGeometry_OnClick() {
        newGeometry(null);
    }

    public void toolSelectItem_OnClick() {
        selectTool(ToolEnum.SELECT_ITEM);
        // All three layers are cleared before redrawing, so repeated clicks do not stack duplicate
        // graphics.
        graphicsLayerExtra.removeAll();
        graphicsLayerCurrentEdit.removeAll();
        graphicsLayerAllItemPaths.removeAll();
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag set, the first geometry entry of each request is
                // left off the overview, and entries whose geometry list is null are skipped.
                // Points use the vertex symbol and lines and polygons the outer symbol.
                if ((hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) ||
                        workflowRequestGeometry.getGeometryList() == null) {
                    continue;
                }
                for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterVertexSymbol()));
                    } else {
                        graphicsLayerAllItemPaths.addGraphic(new Graphic(geo, getOuterSymbol()));
                    }
                }
            }
        }
    }

    public void toolSaveItem_OnClick() {
        if (validate(currentWorkflowRequest)) {
            // A multigeometry item with more than one geometry entry, and no affected-area flag,
            // has its collection closed first. The save is then retried, so validation runs again
            // on the updated state.
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSaveItem_OnClick();
            } else {
                saveWorkflowEdicao(false);
                saveWorkflowItemEdicao(currentWorkflowRequest, currentWorkflowRequestPosition, true);
                hideWorkflowTools();
                setItensBox();
            }
        }
    }

    /**
     * An unmodified request always fails with the "no change" alert. A modified one needs at least
     * one geometry entry with a non-empty list, and an attribute form without errors. Every
     * failure shows an alert and deselects the tool.
     */
    private boolean validate(WorkflowRequest workflowRequest) {
        if (workflowRequest.getWasModified()) {
            boolean hasGeometry = false;
            for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                if (wig.getGeometryList().size() > 0) {
                    hasGeometry = true;
                    break;
                }
            }
            if (!hasGeometry) {
                DialogUtils.showAlertDialog(
                        getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.error_workflow_save_no_geometry)
                );
                deselectTool();
                hideWorkflowTools();
                return false;
            }
            refreshGISAttributes(workflowRequest);
            workflowRequest.getAttributeFragment().setFlags(false,false);
            if (workflowRequest.getAttributeFragment() == null || workflowRequest.getAttributeFragment().hasFormError()) {
                DialogUtils.showAlertDialog(
                        getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.error_workflow_save_no_attributes)
                );
                deselectTool();
                return false;
            }
            return true;
        }
        DialogUtils.showAlertDialog(
                getContext(),
                getString(R.string.workflow_tool_title),
                getString(R.string.error_workflow_save_no_change)
        );
        deselectTool();
        hideWorkflowTools();
        return false;
    }

    /**
     * Stops at the first request that fails, so at most one alert is shown. An empty list passes.
     */
    private boolean validate() {
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (!validate(workflowRequest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With askToConfirm the name dialog is shown instead of saving. Its save button calls back
     * here with false, so the second pass saves directly.
     */
    private void validateSaveAndExit(boolean askToConfirm) {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                validateSaveAndExit(askToConfirm);
            } else {
                if (askToConfirm) {
                    showSaveWorkflowConfirm(false);
                } else {
                    saveWorkflow(true);
                }
            }
        }
    }

    public void toolFinish_OnClick() {
        validateSaveAndExit(true);
    }

    public void toolSave_OnClick() {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSave_OnClick();
            } else {
                saveWorkflow(false);
            }
        }
    }

    /**
     * When finishFragmentIfCancel is set, the cancel button becomes "discard" and also closes the
     * fragment.
     */
    private void showSaveWorkflowConfirm(boolean finishFragmentIfCancel) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        final View vw = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_workflow, null);

        alertDialog.setView(vw);

        final EditText editText = vw.findViewById(R.id.dlg_save_workflow_input_name);
        editText.setText(workflowEdicaoNome);

        TextView txtType = vw.findViewById(R.id.dlg_save_workflow_text_type);
        txtType.setText(workflowProcessDefinition.getName());

        alertDialog.setCancelable(true);
        final AlertDialog dialog = alertDialog.show();
        Button cancelButton = vw.findViewById(R.id.dlg_save_workflow_btn_cancel);
        if (finishFragmentIfCancel) {
            cancelButton.setText(R.string.label_workflow_dlg_btn_discard);
        }
        Button saveButton = vw.findViewById(R.id.dlg_save_workflow_btn_save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finishFragmentIfCancel) {
                    finishFragment();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name does nothing and leaves the dialog open until a name is typed or
                // it is cancelled.
                if (editText.getText() == null || "".equals(editText.getText().toString())) {
                } else {
                    workflowEdicaoNome = editText.getText().toString();
                    dialog.dismiss();
                    validateSaveAndExit(false);
                }
            }
        });
    }

    /**
     * Saves in up to two background stages. With an affected area, prepareAffectedAreaSave runs
     * first. Validation then runs on the UI thread, and the save task starts only if it passes.
     * Without an affected area, the save task starts at once and no validation is done here.
     */
    private void saveWorkflow(final boolean finishFragment) {
        try {
            final ProgressDialog loadDialog = new ProgressDialog(getContext());
            loadDialog.setIndeterminate(true);
            loadDialog.setCancelable(false);
            final ProgressDialog savingDialog = new ProgressDialog(getContext());
            savingDialog.setIndeterminate(true);
            savingDialog.setCancelable(false);
            // One-element array so the anonymous task can write the result of validate().
            final boolean[] validate = new boolean[1];
            final AsyncTask<Void, Void, Void> saveWorkflow = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    savingDialog.setMessage(getString(R.string.workflow_msg_saving));
                    savingDialog.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    saveWorkflowEdicao(true);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    savingDialog.dismiss();
                    callSuccessDialog(finishFragment);
                }
            };
            if (hasAffectedArea()) {
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        loadDialog.setMessage(getString(R.string.workflow_msg_loading_request));
                        loadDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        prepareAffectedAreaSave();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        validate[0] = validate();
                        // The selected item path is refreshed only when the fragment stays open
                        // after saving.
                        if (!finishFragment) {
                            changeSelectedItemPath();
                        }
                        if (validate[0]) {
                            saveWorkflow.execute();
                        }
                        loadDialog.dismiss();
                    }

                }.execute();
            } else {
                saveWorkflow.execute();
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(
                    getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_save_error)
            );
            ExceptionManager.manageException(getClass().getName(), "saveWorkflow", e);
        }
    }

    private void callSuccessDialog(final boolean finishFragment) {
        DialogUtils.showSuccessDialog(
                getContext(),
                getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_save_success_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideWorkflowTools();
                        deselectTool();
                        if (finishFragment) {
                            finishFragment();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * The first call inserts the header with id 0 and stores the id returned by the insert. Its
     * status is "CLOSED" when the affected-area flag is set and "OPENED" otherwise. Later calls
     * update the date and replace the name only when it is non-empty. Items are written only when
     * saveItens is set and the header id is not negative.
     */
    private void saveWorkflowEdicao(boolean saveItens) {
        if (workflowEdicao == null) {
            workflowEdicao = new WorkflowEdicao(0, workflowProcessDefinition.getId(),
                    GISagriApplication.getLoggedUser().getCdUsuario(), workflowEdicaoNome,
                    hasFlagAffectedArea() ? "CLOSED" : "OPENED", new Date(System.currentTimeMillis()), "A", null);
            workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false));
        } else {
            if (workflowEdicaoNome != null
                    && !workflowEdicaoNome.equals("")) {
                workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
            }
            workflowEdicao.setDataAtz(new Date(System.currentTimeMillis()));
            Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(workflowEdicao, null);
        }
        if (saveItens && workflowEdicao.getCdWorkflowEdicao() > -1) {
            int idx = 0;
            for (WorkflowRequest wip : listWorkflowRequest) {
                saveWorkflowItemEdicao(wip, idx, false);
                idx++;
            }
            // After saving, the last active request becomes current. An empty active list makes
            // this throw IndexOutOfBoundsException.
            currentWorkflowRequest = listWorkflowRequest.get(listWorkflowRequest.size() - 1);
            int indexInactive = 0;
            for (WorkflowRequest wip : listWorkflowRequestInactive) {
                saveWorkflowItemEdicao(wip, indexInactive, false);
                indexInactive++;
            }
        }
    }

    /**
     * A request with an id of -1 or more is updated and one with an id below -1 is inserted. Check
     * it against the condition on the next line before changing either branch. pathPosition must
     * be the index of the request in the list matching its ativo value. "S" writes back into
     * listWorkflowRequest and anything else into listWorkflowRequestInactive.
     */
    private void saveWorkflowItemEdicao(WorkflowRequest workflowRequest, int pathPosition, boolean saveInactivesRelatives) {
        if (workflowRequest.getCdWorkflowItemEdicao() > -1) {
            WorkflowItemEdicao workflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                saveWorkflowGeometria(workflowRequest, wig, workflowItemEdicao.getCdWorkflowItemEdicao());
            }
            workflowItemEdicao.setAtivo(workflowRequest.getAtivo());
            // Geometry is stored through saveWorkflowGeometria above, not on the item row.
            workflowItemEdicao.setGeometriaJsonList(null);
            workflowItemEdicao.setDataAtz(new Date(System.currentTimeMillis()));
            Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(workflowItemEdicao);
            saveWorkflowResposta(workflowRequest.getAttributeFragment(), workflowRequest.getCdWorkflowItemEdicao());
        } else {
            WorkflowItemEdicao workflowItemEdicao = new WorkflowItemEdicao(
                    0, workflowEdicao.getCdWorkflowEdicao(), "",
                    "", "", "", new Date(System.currentTimeMillis()), "A", workflowRequest.getAtivo(),
                    null, null
            );
            long cdWorkflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(workflowItemEdicao, false);
            if (cdWorkflowItemEdicao > -1) {
                workflowRequest.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wig, cdWorkflowItemEdicao);
                }
                // An inactive request whose attributes were never saved gets them refreshed before
                // its form data is written.
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdWorkflowItemEdicao);
            }
        }
        // These flags are reset even when the insert returned a negative id and nothing was
        // written.
        workflowRequest.setIsNewRequest(false);
        workflowRequest.setPendingChanges(false);
        workflowRequest.setSavedAttributes(true);
        workflowRequest.setHasSelectedFeature(true);
        if (workflowRequest.getAtivo().equals("S")) {
            listWorkflowRequest.set(pathPosition, workflowRequest);
            // Cascades to every inactive request sharing at least one origin string with this one.
            // Each is saved once, at its own index. Those nested saves pass false, so the cascade
            // never goes deeper than one level.
            if (saveInactivesRelatives) {
                ArrayList<String> origins = new ArrayList<>();
                for (WorkflowRequestGeometry wig : workflowRequest.getWorkflowRequestGeometries()) {
                    origins.addAll(wig.getGeometryOrigin());
                }
                for (WorkflowRequest wip : listWorkflowRequestInactive) {
                    boolean hasSavedPath = false;
                    for (WorkflowRequestGeometry wig : wip.getWorkflowRequestGeometries()) {
                        if (!hasSavedPath) {
                            for (String value : wig.getGeometryOrigin()) {
                                if (origins.contains(value)) {
                                    saveWorkflowItemEdicao(wip, listWorkflowRequestInactive.indexOf(wip), false);
                                    hasSavedPath = true;
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } else {
            listWorkflowRequestInactive.set(pathPosition, workflowRequest);
        }
    }

    /**
     * Points store only the current geometry. Polygons and polylines merge every part of the
     * geometry list into one multipath, with paths kept in their original direction. Each part
     * must be a MultiPath or the cast fails.
     */
    private void saveWorkflowGeometria(WorkflowRequest workflowRequest, WorkflowRequestGeometry workflowRequestGeometry, long cdWorkflowItemEdicao) {
        String geometriaJson;
        if (geometryType == WorkflowGeometryType.POINT) {
            geometriaJson = GeometryEngine.geometryToJson(mapView.getSpatialReference(), workflowRequestGeometry.getCurrentGeometry());
        } else {
            MultiPath multiPath;
            if (geometryType == WorkflowGeometryType.POLYGON) {
                multiPath = new Polygon();
            } else {
                multiPath = new Polyline();
            }
            for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                multiPath.add((MultiPath) geo, false);
            }
            geometriaJson = GeometryEngine.geometryToJson(mapView.getSpatialReference(), multiPath);
        }
        // For an existing row, all stored origins are deleted and rebuilt from the current origin
        // list, so removed origins do not linger. Each new origin carries the parent id and the
        // original geometry size.
        if (workflowRequestGeometry.getCdWorkflowGeometria() > -1) {
            WorkflowGeometria workflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometria(workflowRequestGeometry.getCdWorkflowGeometria());
            workflowGeometria.setGeometriaJson(geometriaJson);
            for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.deleteWorkflowGeometriaOrigem(workflowGeometriaOrigem);
            }
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                workflowGeometriaOrigemList.add(new WorkflowGeometriaOrigem(
                        workflowRequestGeometry.getCdWorkflowGeometria(),
                        0,
                        origin,
                        workflowRequestGeometry.getOriginalGeometrySize()
                ));
            }
            workflowGeometria.setWorkflowGeometriaOrigemList(workflowGeometriaOrigemList);
            Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(workflowGeometria);
        } else {
            // New origins get parent id 0. The geometry id is known only after the insert below.
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                workflowGeometriaOrigemList.add(new WorkflowGeometriaOrigem(
                        0,
                        0,
                        origin,
                        workflowRequestGeometry.getOriginalGeometrySize()
                ));
            }
            WorkflowGeometria workflowGeometria = new WorkflowGeometria(0, cdWorkflowItemEdicao, geometriaJson,
                    workflowGeometriaOrigemList);
            long cdWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(workflowGeometria);
            if (cdWorkflowGeometria > -1) {
                // indexOf finds the entry by equals, and the id from the insert is stored there.
                // The next save then takes the update branch.
                workflowRequest.getWorkflowRequestGeometries()
                        .get(workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry))
                        .setCdWorkflowGeometria(cdWorkflowGeometria);
            }
        }
    }

    private void saveWorkflowResposta(DynamicFormFragment dynamicFormFragment, long cdWorkflowItemEdicao) {
        // The form data is tied to the item id before it is saved.
        dynamicFormFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
        dynamicFormFragment.saveFormData();
    }

    /**
     * Returns the first entry whose id matches. It returns null for a null or empty list, or when
     * nothing matches.
     */
    private WorkflowFormData getWorkflowFormDataByName(List<WorkflowFormData> listFormData, int id) {
        if (listFormData == null || listFormData.size() == 0) return null;
        for (WorkflowFormData data : listFormData) {
            if (data.getId() == id) {
                return data;
            }
        }
        return null;
    }


}
