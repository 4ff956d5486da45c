/*
 * Pairs a feature class name with two numeric codes; each setter returns this so calls chain, as
 * in new FeatureEdicao().setCdFtrEdit(1).setCdGrpEdit(2).setNmFClass(name).
 */
package com.telrenor.gisagri.models;

public class FeatureEdicao {
	private long cdFtrEdit;
	
	private long cdGrpEdit;
	
	private String nmFClass;
	
	public FeatureEdicao() {}

	public FeatureEdicao(long cdFtrEdit, long cdGrpEdit, String nmFClass) {
        this.cdFtrEdit = cdFtrEdit;
        this.cdGrpEdit = cdGrpEdit;
        this.nmFClass = nmFClass;
    }

    public long getCdFtrEdit() {
		return cdFtrEdit;
	}

	public FeatureEdicao setCdFtrEdit(long cdFtrEdit) {
		this.cdFtrEdit = cdFtrEdit;
        return this;
	}

	public long getCdGrpEdit() {
		return cdGrpEdit;
	}

	public FeatureEdicao setCdGrpEdit(long cdGrpEdit) {
		this.cdGrpEdit = cdGrpEdit;
        return this;
	}

	public String getNmFClass() {
		return nmFClass;
	}

	public FeatureEdicao setNmFClass(String nmFClass) {
		this.nmFClass = nmFClass;
        return this;
	}
}
