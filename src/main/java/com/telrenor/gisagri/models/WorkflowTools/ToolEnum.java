/*
 * Lists the workflow editing tools, each carrying an int that getName returns; for most constants
 * that int is an R.string resource id for the tool's label.
 */
package com.telrenor.gisagri.models.WorkflowTools;

import com.telrenor.gisagri.R;

public enum ToolEnum {
	/**
	 * NONE and SEARCH hold the plain numbers 0 and 1 rather than string resource ids, so code that
	 * resolves getName() as a resource must handle these two apart.
	 */
	NONE(0),
	SEARCH(1),
	SELECT_BY_DRAWING(R.string.workflow_tool_select_by_drawing),
	INTERSECT(R.string.workflow_tool_intersect),
	EDIT_VERTEX(R.string.workflow_tool_vtx_edit),
	AUTO_COLLECT(R.string.workflow_tool_auto_collect),
	COPY_GEOMETRY(R.string.workflow_tool_copy_geometry),
	MERGE(R.string.workflow_tool_merge),
	SPLIT(R.string.workflow_tool_split),
	EDIT_ATTRIBUTES(R.string.workflow_tool_edit_attrb),
	COPY_ATTRIBUTES(R.string.workflow_tool_copy_attributes),
	REGROUP(R.string.workflow_tool_regroup),
	HISTORY(R.string.workflow_tool_history),
	NEW_GEOMETRY(R.string.workflow_tool_new_geometry),
	NEW_ITEM(R.string.workflow_tool_new_item),
	SELECT_ITEM(R.string.workflow_tool_select_item),
	/**
	 * Both share one label resource, so getName cannot tell them apart; compare the constants
	 * themselves.
	 */
	SELECT_MERGED_ITEM_TO_GET_PROPERTIES(R.string.workflow_tool_select_item_to_get_properties),
	SELECT_COPIED_ITEM_TO_GET_PROPERTIES(R.string.workflow_tool_select_item_to_get_properties),
	SPLIT_AUTO_COLLECT(R.string.workflow_tool_split_auto_collect),
	SELECT_BY_DRAWING_AUTO_COLLECT(R.string.workflow_tool_select_by_drawing_auto_collect),
	INTERSECT_AUTO_COLLECT(R.string.workflow_tool_intersect_auto_collect);

	private int name;

	ToolEnum(int name) {
		this.name = name;
	}

    public int getName() {
        return name;
    }
}
