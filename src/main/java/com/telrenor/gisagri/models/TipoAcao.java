/*
 * Holds a TipoAcao's long code, dcrTipoAcao, abrevTipoAcao, dcrTabela, a Date dataReg and an
 * estReg string. The empty constructor leaves the code at 0 and the rest null, while the full
 * constructor sets all six in one call.
 */
package com.telrenor.gisagri.models;

import java.util.Date;

/**
 * Tipo ação
 */
public class TipoAcao {

	private long cdTipoAcao;
	private String dcrTipoAcao;
	private String abrevTipoAcao;
	private String dcrTabela;
	/**
	 * Stored as the same Date object passed in, in both the constructor and setDataReg, so later
	 * changes to that object show through getDataReg.
	 */
	private Date dataReg;
	private String estReg;

	public TipoAcao() {
	}

	public TipoAcao(final long cdTipoAcao, final String dcrTipoAcao, final String abrevTipoAcao, final String dcrTabela,
					final Date dataReg, final String estReg) {
		this.cdTipoAcao = cdTipoAcao;
		this.dcrTipoAcao = dcrTipoAcao;
		this.abrevTipoAcao = abrevTipoAcao;
		this.dcrTabela = dcrTabela;
		this.dataReg = dataReg;
		this.estReg = estReg;
	}

	public long getCdTipoAcao() {
		return this.cdTipoAcao;
	}

	public void setCdTipoAcao(final long cdTipoAcao) {
		this.cdTipoAcao = cdTipoAcao;
	}

	public String getDcrTipoAcao() {
		return this.dcrTipoAcao;
	}

	public void setDcrTipoAcao(final String dcrTipoAcao) {
		this.dcrTipoAcao = dcrTipoAcao;
	}

	public String getAbrevTipoAcao() {
		return this.abrevTipoAcao;
	}

	public void setAbrevTipoAcao(final String abrevTipoAcao) {
		this.abrevTipoAcao = abrevTipoAcao;
	}

	public String getDcrTabela() {
		return this.dcrTabela;
	}

	public void setDcrTabela(final String dcrTabela) {
		this.dcrTabela = dcrTabela;
	}

	public Date getDataReg() {
		return this.dataReg;
	}

	public void setDataReg(final Date dataReg) {
		this.dataReg = dataReg;
	}

	public String getEstReg() {
		return this.estReg;
	}

	public void setEstReg(final String estReg) {
		this.estReg = estReg;
	}

}
