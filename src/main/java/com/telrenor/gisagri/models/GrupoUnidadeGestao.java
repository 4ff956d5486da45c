/*
 * Holds one group as an IDatabaseEntity: an Integer code, a description and an optional list of
 * UnidadeGestao. Identity rests on the code alone, since equals and hashCode read only
 * cdGrupoUnidadeGestao, while toString shows only the description.
 */
package com.telrenor.gisagri.models;

import java.util.List;

public class GrupoUnidadeGestao implements IDatabaseEntity {

	private String dcrGrupoUnidadeGestao;
	private Integer cdGrupoUnidadeGestao;
	private List<UnidadeGestao> listUnidadeGestao;

	/**
	 * Leaves the code null; equals treats that as equal only to another null code, and hashCode
	 * maps it to 0.
	 */
	public GrupoUnidadeGestao() {
	}

	public GrupoUnidadeGestao(int cdGrupoUnidadeGestao, String dcrGrupoUnidadeGestao) {
		this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
		this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
	}

	public GrupoUnidadeGestao(int cdGrupoUnidadeGestao, String dcrGrupoUnidadeGestao,
							  List<UnidadeGestao> listUnidadeGestao) {
		this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
		this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
		this.listUnidadeGestao = listUnidadeGestao;
	}

	public Integer getCdGrupoUnidadeGestao() {
		return cdGrupoUnidadeGestao;
	}

	public void setCdGrupoUnidadeGestao(Integer cdGrupoUnidadeGestao) {
		this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
	}

	public String getDcrGrupoUnidadeGestao() {
		return dcrGrupoUnidadeGestao;
	}

	public void setDcrGrupoUnidadeGestao(String dcrGrupoUnidadeGestao) {
		this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
	}

	public List<UnidadeGestao> getListUnidadeGestao() {
		return listUnidadeGestao;
	}

	public void setListUnidadeGestao(List<UnidadeGestao> listUnidadeGestao) {
		this.listUnidadeGestao = listUnidadeGestao;
	}

	@Override
	public String toString() {
		return this.dcrGrupoUnidadeGestao;
	}

	/**
	 * Compares codes only, so two groups with code 5 are equal even with different descriptions or
	 * lists; the argument is cast straight to this type, so it must be a non-null
	 * GrupoUnidadeGestao.
	 */
	@Override
	public boolean equals(final Object obj) {
		Integer otherCd = ((GrupoUnidadeGestao) obj).cdGrupoUnidadeGestao;
		return this.cdGrupoUnidadeGestao == null ? otherCd == null : this.cdGrupoUnidadeGestao.equals(otherCd);
	}

	@Override
	public int hashCode() {
		return this.cdGrupoUnidadeGestao == null ? 0 : this.cdGrupoUnidadeGestao.hashCode();
	}
}
