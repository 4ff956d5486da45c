/*
 * Records one origin of a workflow geometry: its own code, the code of the WorkflowGeometria it
 * belongs to, a string key for the source geometry and a size stored as a double. All members are
 * plain accessors with no validation.
 */
package com.telrenor.gisagri.models.Workflow;

public class WorkflowGeometriaOrigem {
    private long cdWorkflowGeometriaOrigem;
    private long cdWorkflowGeometria;
    private String chaveGeometria;
    private double originalSize;

    /**
     * Arguments are stored in the given order. The two long codes are easy to swap: the first is
     * this record's code and the second is the owning geometry's.
     */
    public WorkflowGeometriaOrigem(long cdWorkflowGeometriaOrigem, long cdWorkflowGeometria, String chaveGeometria, double originalSize) {
        this.cdWorkflowGeometriaOrigem = cdWorkflowGeometriaOrigem;
        this.cdWorkflowGeometria = cdWorkflowGeometria;
        this.chaveGeometria = chaveGeometria;
        this.originalSize = originalSize;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public long getCdWorkflowGeometriaOrigem() {
        return cdWorkflowGeometriaOrigem;
    }

    public void setCdWorkflowGeometriaOrigem(long cdWorkflowGeometriaOrigem) {
        this.cdWorkflowGeometriaOrigem = cdWorkflowGeometriaOrigem;
    }

    public String getChaveGeometria() {
        return chaveGeometria;
    }

    public void setChaveGeometria(String chaveGeometria) {
        this.chaveGeometria = chaveGeometria;
    }

    public double getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(double originalSize) {
        this.originalSize = originalSize;
    }
}
