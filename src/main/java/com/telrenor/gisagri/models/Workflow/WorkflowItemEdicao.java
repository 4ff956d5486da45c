/*
 * Holds one item of an editing workflow: its code, the code of its WorkflowEdicao, an item code,
 * workflow id and identification strings, status, update date, record state, an active flag stored
 * as a String, and two child lists. The geometries are WorkflowGeometria objects, each able to
 * rebuild Esri geometries from JSON, and the answers are WorkflowResposta entries. All accessors
 * read or write fields directly.
 */
package com.telrenor.gisagri.models.Workflow;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowItemEdicao {
    private long cdWorkflowItemEdicao;
    /**
     * Parent link kept as a plain long; nothing here checks it against the WorkflowEdicao whose
     * list holds this item.
     */
    private long cdWorkflowEdicao;
    private String cdItem;
    private String workflowId;
    private String workflowIdentification;
    private String status;
    private Date dataAtz;
    private String estReg;
    private String ativo;
    /**
     * Holds WorkflowGeometria objects rather than raw JSON strings; each one carries its JSON and
     * its own item code.
     */
    private List<WorkflowGeometria> geometriaJsonList;
    private List<WorkflowResposta> workflowFormRespostasList;

    public WorkflowItemEdicao(long cdWorkflowItemEdicao, long cdWorkflowEdicao, String cdItem, String workflowId, String workflowIdentification, String status, Date dataAtz, String estReg, String ativo, @Nullable List<WorkflowGeometria> geometriaJsonList, @Nullable List<WorkflowResposta> workflowFormRespostasList) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.cdWorkflowEdicao = cdWorkflowEdicao;
        this.cdItem = cdItem;
        this.workflowId = workflowId;
        this.workflowIdentification = workflowIdentification;
        this.status = status;
        this.dataAtz = dataAtz;
        this.estReg = estReg;
        this.ativo = ativo;

        // Each null list is replaced by its own empty ArrayList, so both getters return a non-null
        // list right after construction. Non-null lists are kept by reference, so the caller and
        // this item share them.
        if(geometriaJsonList != null){
            this.geometriaJsonList = geometriaJsonList;
        }else{
            this.geometriaJsonList = new ArrayList<>();
        }
        if(workflowFormRespostasList != null){
            this.workflowFormRespostasList = workflowFormRespostasList;
        }else{
            this.workflowFormRespostasList = new ArrayList<>();
        }

    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public long getCdWorkflowEdicao() {
        return cdWorkflowEdicao;
    }

    public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
        this.cdWorkflowEdicao = cdWorkflowEdicao;
    }

    public String getCdItem() {
        return cdItem;
    }

    public void setCdItem(String cdItem) {
        this.cdItem = cdItem;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDataAtz() {
        return dataAtz;
    }

    public void setDataAtz(Date dataAtz) {
        this.dataAtz = dataAtz;
    }

    public String getEstReg() {
        return estReg;
    }

    public void setEstReg(String estReg) {
        this.estReg = estReg;
    }

    public String getAtivo() {
        return ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public List<WorkflowGeometria> getGeometriaJsonList() {
        return geometriaJsonList;
    }

    /**
     * Stores its argument unchanged, null included, without the constructor's empty-list
     * substitution.
     */
    public void setGeometriaJsonList(List<WorkflowGeometria> geometriaJsonList) {
        this.geometriaJsonList = geometriaJsonList;
    }

    public List<WorkflowResposta> getWorkflowFormRespostasList() {
        return workflowFormRespostasList;
    }

    /**
     * Same as the geometry setter: the list is shared rather than copied, and null is accepted.
     */
    public void setWorkflowFormRespostasList(List<WorkflowResposta> workflowFormRespostasList) {
        this.workflowFormRespostasList = workflowFormRespostasList;
    }

    public String getWorkflowIdentification() {
        return workflowIdentification;
    }

    public void setWorkflowIdentification(String workflowIdentification) {
        this.workflowIdentification = workflowIdentification;
    }
}
