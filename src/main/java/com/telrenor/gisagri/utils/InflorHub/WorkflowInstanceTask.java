/*
 * Holds the reported state of one workflow process instance (ended flag, suspended flag, current
 * task name) and writes it as a status onto the matching stored workflow item. Callers set the
 * fields, then call updateItemWorkflow, which loads the item by idProcessInstance, picks one
 * status string and saves the item back.
 */
package com.telrenor.gisagri.utils.InflorHub;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Workflow.WorkflowItemEdicao;

public class WorkflowInstanceTask {
    /**
     * Status strings stored in place of a task name, so a task whose name equals one of them
     * cannot be told apart from that state.
     */
    public static final String WORKFLOW_ITEM_STATUS_SUSPENDED = "SUSPENDED";
    public static final String WORKFLOW_ITEM_STATUS_ENDED = "ENDED";
    private String idProcessInstance;
    private boolean ended;
    private boolean suspended;

    private String taskName;

    public WorkflowInstanceTask(String idProcessInstance, boolean ended, boolean suspended, String taskName) {
        this.idProcessInstance = idProcessInstance;
        this.ended = ended;
        this.suspended = suspended;
        this.taskName = taskName;
    }

    public String getIdProcessInstance() {
        return idProcessInstance;
    }

    public void setIdProcessInstance(String idProcessInstance) {
        this.idProcessInstance = idProcessInstance;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Ended takes precedence over suspended, and both over the task name. With ended and suspended
     * both true the status is ENDED; with both false and taskName "Approve" it is "Approve". If no
     * item exists for idProcessInstance, nothing is written.
     */
    public void updateItemWorkflow() {
        WorkflowItemEdicao wf = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(idProcessInstance);

        if (wf != null) {

            if (this.ended) {
                wf.setStatus(WORKFLOW_ITEM_STATUS_ENDED);
            } else if (this.suspended) {
                wf.setStatus(WORKFLOW_ITEM_STATUS_SUSPENDED);
            } else {
                wf.setStatus(this.taskName);
            }

            //Update workflow instance

            Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(wf);
        }

    }
}
