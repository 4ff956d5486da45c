/*
 * Pairs a WorkflowEdicao with an optional thumbnail Bitmap and an optional
 * WorkflowProcessDefinition. The constructors fill more of these in turn: the empty one none, the
 * two-argument one the option and thumbnail, and the three-argument one all three. Any field a
 * constructor skips stays null until its setter runs.
 */
package com.telrenor.gisagri.models;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.telrenor.gisagri.models.Workflow.WorkflowEdicao;
import com.telrenor.gisagri.models.Workflow.WorkflowProcessDefinition;

/**
 * Recent Menu Option
 */
public class RecentMenuOption {

	private Bitmap thumbnail;
	private WorkflowEdicao option;
	/**
	 * Null whenever the object came from the empty or two-argument constructor and
	 * setProcessDefinition was not called.
	 */
	private WorkflowProcessDefinition processDefinition;

	public RecentMenuOption() {
	}

	public RecentMenuOption(final WorkflowEdicao option, @Nullable final Bitmap thumbnail) {
		this.thumbnail = thumbnail;
		this.option = option;
	}

	public RecentMenuOption(final WorkflowEdicao option,
							@Nullable final WorkflowProcessDefinition processDefinition,
							@Nullable final Bitmap thumbnail) {
		this.thumbnail = thumbnail;
		this.option = option;
		this.processDefinition = processDefinition;
	}

	public Bitmap getThumbnail() {
		return this.thumbnail;
	}

	public void setThumbnail(final Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public WorkflowEdicao getOption() {
		return this.option;
	}

	public void setOption(final WorkflowEdicao option) {
		this.option = option;
	}

	public WorkflowProcessDefinition getProcessDefinition() {
		return this.processDefinition;
	}

	public void setProcessDefinition(final WorkflowProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}
}
