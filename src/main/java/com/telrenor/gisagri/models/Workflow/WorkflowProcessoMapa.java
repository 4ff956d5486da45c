/*
 * A plain data holder linking a process key to a map id (a string of the same kind as
 * idWorkflowMapa in WorkflowMapa) with a filter string. One constructor leaves the numeric code at
 * 0; the other sets it.
 */
package com.telrenor.gisagri.models.Workflow;

public class WorkflowProcessoMapa {

	/**
	 * Stays 0 when the three-argument constructor is used.
	 */
	private long cdWorkflowProcMapa;
	private String processKey;
	private String idWorkflowMapa;
	private String filter;

	/**
	 * Builds a link without a numeric code.
	 */
	public WorkflowProcessoMapa(String processKey, String idWorkflowMapa, String filter) {
		super();
		this.processKey = processKey;
		this.idWorkflowMapa = idWorkflowMapa;
		this.filter = filter;
	}
	
	public WorkflowProcessoMapa(long cdWorkflowProcMapa, String processKey,
                                String idWorkflowMapa, String filter) {
		super();
		this.cdWorkflowProcMapa = cdWorkflowProcMapa;
		this.processKey = processKey;
		this.idWorkflowMapa = idWorkflowMapa;
		this.filter = filter;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getIdWorkflowMapa() {
		return idWorkflowMapa;
	}

	public void setIdWorkflowMapa(String idWorkflowMapa) {
		this.idWorkflowMapa = idWorkflowMapa;
	}

	public long getCdWorkflowProcMapa() {
		return cdWorkflowProcMapa;
	}

	public void setCdWorkflowProcMapa(long cdWorkflowProcMapa) {
		this.cdWorkflowProcMapa = cdWorkflowProcMapa;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}	
	
	
}
