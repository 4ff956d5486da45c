/*
 * Links a form field (by integer id) and one of its select options (by string id) to a URL string,
 * through plain accessors with no checks.
 */
package com.telrenor.gisagri.models.Workflow;

public class WorkflowFormDataSource {
	private int idFormData;
	private String idFormDataSelect;
	private String url;

	public String getIdFormDataSelect() {
		return idFormDataSelect;
	}

	public void setIdFormDataSelect(String idFormDataSelect) {
		this.idFormDataSelect = idFormDataSelect;
	}

	public int getIdFormData() {
		return idFormData;
	}

	public void setIdFormData(final int idFormData) {
		this.idFormData = idFormData;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}
}
