/*
 * Describes one editing workflow record: numeric codes, a process id string, a description, a
 * status, an update date, a record-state string and the list of WorkflowItemEdicao items it owns.
 * The status field is a free String, and the WORKFLOW_STATUS_ constants give the values other code
 * can compare against. Apart from the constructor's null handling, every accessor reads or writes
 * its field directly with no validation.
 */
package com.telrenor.gisagri.models.Workflow;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowEdicao {
    private long cdWorkflowEdicao;
    private String processId;
    private long cdUsuario;
    private String dcrWorkflowEdicao;
    private String status;
    private Date dataAtz;
    private String estReg;
    private List<WorkflowItemEdicao> workflowItemEdicaoList;

    /**
     * String status values, compared by content; nothing here checks that setStatus receives one
     * of them.
     */
    public static final String WORKFLOW_STATUS_ALL = "ALL";
    public static final String WORKFLOW_STATUS_OPENED = "OPENED";
    public static final String WORKFLOW_STATUS_CLOSED = "CLOSED";
    public static final String WORKFLOW_STATUS_SUSPENDED = "SUSPENDED";
    public static final String WORKFLOW_STATUS_SYNCRONIZED = "SYNCRONIZED";
    public static final String WORKFLOW_STATUS_NOT_SUSPENDED = "NOT_SUSPENDED";

    public WorkflowEdicao(final long cdWorkflowEdicao,
                          final String processId,
                          final long cdUsuario,
                          final String dcrWorkflowEdicao,
                          final String status,
                          final Date dataAtz,
                          final String estReg,
                          @Nullable final List<WorkflowItemEdicao> workflowItemEdicaoList) {

        this.cdWorkflowEdicao = cdWorkflowEdicao;
        this.processId = processId;
        this.cdUsuario = cdUsuario;
        this.dcrWorkflowEdicao = dcrWorkflowEdicao;
        this.status = status;
        this.dataAtz = dataAtz;
        this.estReg = estReg;

        // A null item list is replaced by an empty ArrayList, so getWorkflowItemEdicaoList can be
        // iterated right after construction without a null check. A non-null list is kept by
        // reference rather than copied, so later changes made by the caller show up here.
        if(workflowItemEdicaoList != null){
            this.workflowItemEdicaoList = workflowItemEdicaoList;
        }else{
            this.workflowItemEdicaoList = new ArrayList<>();
        }
    }

    public long getCdWorkflowEdicao() {
        return cdWorkflowEdicao;
    }

    public void setCdWorkflowEdicao(long cdWorkflowEdicao) {
        this.cdWorkflowEdicao = cdWorkflowEdicao;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getDcrWorkflowEdicao() {
        return dcrWorkflowEdicao;
    }

    public void setDcrWorkflowEdicao(String dcrWorkflowEdicao) {
        this.dcrWorkflowEdicao = dcrWorkflowEdicao;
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

    public List<WorkflowItemEdicao> getWorkflowItemEdicaoList() {
        return workflowItemEdicaoList;
    }

    /**
     * Stores the argument as is, including null, unlike the constructor, which substitutes an
     * empty list.
     */
    public void setWorkflowItemEdicaoList(List<WorkflowItemEdicao> workflowItemEdicaoList) {
        this.workflowItemEdicaoList = workflowItemEdicaoList;
    }
}
