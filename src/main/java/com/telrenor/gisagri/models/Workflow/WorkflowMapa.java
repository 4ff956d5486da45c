/*
 * A plain data holder for one map record: a numeric code, a string id, a path name, the zip path,
 * the layer names, a main field name and a download date. Its three constructors fill different
 * subsets of these fields, and any field a constructor does not take stays at its Java default (0
 * for the code, null for the rest) until a setter assigns it.
 */
package com.telrenor.gisagri.models.Workflow;

import java.util.Date;

public class WorkflowMapa {

	/**
	 * Stays 0 when the four-argument constructor is used, because that constructor never assigns
	 * it.
	 */
	private long cdWorkflowMapa;
	private String idWorkflowMapa;
	/**
	 * Only the seven-argument constructor or setNmPathMapa assign this field, so objects built
	 * with the other two constructors hold null here.
	 */
	private String nmPathMapa;
	private String dcrPathMapa; //caminho do zip
	private String dcrLayer; // nomes dos layers que sao usados
	private String dcrCampoPrincipal;
	/**
	 * Stays null for objects built with the four-argument constructor.
	 */
	private Date dataDownload;
	
	/**
	 * Builds a record without a numeric code, path name or date, for example before the record has
	 * a code assigned.
	 */
	public WorkflowMapa(String idWorkflowMapa, String dcrPathMapa,
                        String dcrLayer, String dcrCampoPrincipal) {
		super();
		this.idWorkflowMapa = idWorkflowMapa;
		this.dcrPathMapa = dcrPathMapa;
		this.dcrLayer = dcrLayer;
		this.dcrCampoPrincipal = dcrCampoPrincipal;
	}
	
	/**
	 * Sets every field except nmPathMapa, which therefore stays null.
	 */
	public WorkflowMapa(long cdWorkflowMapa, String idWorkflowMapa,
                        String dcrPathMapa, String dcrLayer, String dcrCampoPrincipal,
                        Date dataDownload) {
		super();
		this.cdWorkflowMapa = cdWorkflowMapa;
		this.idWorkflowMapa = idWorkflowMapa;
		this.dcrPathMapa = dcrPathMapa;
		this.dcrLayer = dcrLayer;
		this.dcrCampoPrincipal = dcrCampoPrincipal;
		this.dataDownload = dataDownload;
	}
	

	/**
	 * The only constructor that sets all seven fields.
	 */
	public WorkflowMapa(long cdWorkflowMapa, String idWorkflowMapa,  String nmPathMapa,
			String dcrPathMapa, String dcrLayer, String dcrCampoPrincipal,
			Date dataDownload) {
		super();
		this.cdWorkflowMapa = cdWorkflowMapa;
		this.idWorkflowMapa = idWorkflowMapa;
		this.nmPathMapa = nmPathMapa;
		this.dcrPathMapa = dcrPathMapa;
		this.dcrLayer = dcrLayer;
		this.dcrCampoPrincipal = dcrCampoPrincipal;
		this.dataDownload = dataDownload;
	}

	public long getCdWorkflowMapa() {
		return cdWorkflowMapa;
	}
	public void setCdWorkflowMapa(long cdWorkflowMapa) {
		this.cdWorkflowMapa = cdWorkflowMapa;
	}
	public String getIdWorkflowMapa() {
		return idWorkflowMapa;
	}
	public void setIdWorkflowMapa(String idWorkflowMapa) {
		this.idWorkflowMapa = idWorkflowMapa;
	}
	public String getDcrPathMapa() {
		return dcrPathMapa;
	}
	public void setDcrPathMapa(String dcrPathMapa) {
		this.dcrPathMapa = dcrPathMapa;
	}
	public String getDcrLayer() {
		return dcrLayer;
	}
	public void setDcrLayer(String dcrLayer) {
		this.dcrLayer = dcrLayer;
	}
	public String getDcrCampoPrincipal() {
		return dcrCampoPrincipal;
	}
	public void setDcrCampoPrincipal(String dcrCampoPrincipal) {
		this.dcrCampoPrincipal = dcrCampoPrincipal;
	}

	public Date getDataDownload() {
		return dataDownload;
	}

	public void setDataDownload(Date dataDownload) {
		this.dataDownload = dataDownload;
	}

	public String getNmPathMapa() {
		return nmPathMapa;
	}

	public void setNmPathMapa(String nmPathMapa) {
		this.nmPathMapa = nmPathMapa;
	}
	
	

}
