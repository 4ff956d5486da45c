/*
 * Pairs an int cd_projeto with an abrev_unidade_medida string, both read and written only through
 * getters and setters; with no constructor, the code starts at 0 and the string null.
 */
package com.telrenor.gisagri.models;

/**
 * Classe responsável por ligar Projetos à Unidades de Medida
 */
public class ProjetoUnidadeMedida {

	private int cd_projeto;
	private String abrev_unidade_medida;

	public int getCd_projeto() {
		return this.cd_projeto;
	}

	public void setCd_projeto(final int cd_projeto) {
		this.cd_projeto = cd_projeto;
	}

	public String getAbrev_unidade_medida() {
		return this.abrev_unidade_medida;
	}

	public void setAbrev_unidade_medida(final String abrev_unidade_medida) {
		this.abrev_unidade_medida = abrev_unidade_medida;
	}
}
