package com.telrenor.gisagri.models.Workflow;

import com.telrenor.gisagri.fragments.DynamicFormFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Models one field of a dynamic workflow form: its key, type, label, a string property map, select
 * options, the answer list and UI flags for visibility, read-only and required. Answers are
 * written through setResposta or setValueResposta, which notify an optional RespostaChangeListener
 * after a change, while initResposta updates silently. Validity comes from the error text set
 * elsewhere and the visible flag.
 */
public class WorkflowFormData implements Cloneable
{
	public static String PROPERTY_TYPE_REQUIRED = "required",
			PROPERTY_NAME_NAME = "name",
			PROPERTY_NAME_SELECTION_FIELD = "selectionField",
			PROPERTY_NAME_USE_GEOMETRY_VALUE = "use_geometry_value",
			PROPERTY_PARENT_SELECT = "parent_select",

			FIELD_PERCENT_GEOMETRY_SIZE = "percent_geometry_size",
			FIELD_GEOMETRY_SIZE = "geometry_length",

			FIELD_GEO_ABREV = "UNIT_MEASURE_ABREV",

			FIELD_ID = "GEOMETRY_ID",
			FIELD_PROJECT = "CD_PROJETO",
			FIELD_FLAG_SPATIAL_UPDATE = "flag_spatial_update";

	private int id;
	private String processDefinitionKey;
	private String field;
	private String type;
	private String label;
	private int propertyCount;
	private HashMap<String, String> properties;
	private List<WorkflowFormDataSelect> select;
	private List<WorkflowResposta> listaResposta;

	private DynamicFormFragment context;

	private boolean visible = true;
	private boolean readOnly = false;
	private boolean required = false;

	private String mask = "";
	private String display = "";
	private String error = "";

	private String idDataSource;
	private RespostaChangeListener onRespostaChangeListener;

	private boolean isSelectAndHasChildren;

	/**
	 * Object.clone makes a shallow copy. Primitives and strings are copied, but properties,
	 * select, listaResposta, context and the listener stay shared with the original, so editing an
	 * answer in the copy changes the original too. The class implements Cloneable, so the catch
	 * path is not expected to run; if it did, null would be returned.
	 */
	public Object clone()
	{
		Object obj = null;
		try
		{
			obj = super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}
		return obj;
	}

	public String getMask()
	{
		return mask;
	}

	public void setMask(final String mask)
	{
		this.mask = mask;
	}


	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(final String display)
	{
		this.display = display;
	}

	public void setContext(final DynamicFormFragment context)
	{
		this.context = context;
	}

	public DynamicFormFragment getContext()
	{
		return context;
	}

	public int getId()
	{
		return id;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public String getProcessDefinitionKey()
	{
		return processDefinitionKey;
	}

	public void setProcessDefinitionKey(final String processDefinitionKey)
	{
		this.processDefinitionKey = processDefinitionKey;
	}

	public String getField()
	{
		return field;
	}

	public void setField(final String field)
	{
		this.field = field;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(final String label)
	{
		this.label = label;
	}

	public int getPropertyCount()
	{
		return propertyCount;
	}

	public void setPropertyCount(final int propertyCount)
	{
		this.propertyCount = propertyCount;
	}

	public HashMap<String, String> getProperties()
	{
		return properties;
	}

	public void setProperties(final HashMap<String, String> properties)
	{
		this.properties = properties;
	}

	public List<WorkflowFormDataSelect> getSelect()
	{
		return select;
	}

	public void setSelect(final List<WorkflowFormDataSelect> select)
	{
		this.select = select;
	}

	public List<WorkflowResposta> getListaResposta()
	{
		return listaResposta;
	}

	public void setListaResposta(final List<WorkflowResposta> listaResposta)
	{
		this.listaResposta = listaResposta;
	}

	/**
	 * An in-range index overwrites that answer's text. An index at or past the end does not pad
	 * the list; instead, one new WorkflowResposta tagged with this field's key is appended. For
	 * example, with two answers, index 5 creates the answer at position 2. The listener fires in
	 * both cases.
	 */
	public void setResposta(final String resposta, final int index)
	{
		if(index < this.listaResposta.size()){
			this.listaResposta.get(index).setResposta(resposta);
		}else{
			final WorkflowResposta workflowResposta = new WorkflowResposta();
			workflowResposta.setResposta(resposta);
			workflowResposta.setIdQuestao(this.getField());
			this.addResposta(workflowResposta);
		}
		if(onRespostaChangeListener != null) onRespostaChangeListener.onRespostaChange();
	}

	/**
	 * Notifies the listener only when initResposta actually changed an answer; out-of-range
	 * indexes are ignored, with no new answer and no notification.
	 */
	public void setValueResposta(final String value, final int index)
	{
		if(initResposta(value, index)){
			if(onRespostaChangeListener != null) onRespostaChangeListener.onRespostaChange();
		}
	}

	/**
	 * Overwrites an existing answer without notifying anyone and returns true; for an index beyond
	 * the list it leaves the list unchanged and returns false.
	 */
	public boolean initResposta(final String value, final int index)
	{
		boolean modifiedResponse = false;
		if(index < this.listaResposta.size()){
			this.listaResposta.get(index).setResposta(value); modifiedResponse = true;
		}
		return modifiedResponse;
	}

	/**
	 * Creates the answer list lazily, as an ArrayList, on the first add.
	 */
	public void addResposta(final WorkflowResposta obj)
	{
		if (this.listaResposta == null)
		{
			this.listaResposta = new ArrayList<>();
		}
		this.listaResposta.add(obj);
	}

	/**
	 * Creates the option list lazily as a LinkedList and appends options in call order.
	 */
	public void addSelect(final WorkflowFormDataSelect obj)
	{
		if (select == null)
			select = new LinkedList<>();
		select.add(obj);
	}

	/**
	 * Returns null both when no property map is set and when the key is absent, so callers cannot
	 * tell these two cases apart.
	 */
	public String getPropertyValue(final String propertyKey) {

		if(properties == null) return null;

		return this.properties.get(propertyKey);
	}

	public String getIdDataSource() {
		return idDataSource;
	}

	public void setIdDataSource(String idDataSource) {
		this.idDataSource = idDataSource;
	}

	public RespostaChangeListener getRespostaChangeListener() {
		return onRespostaChangeListener;
	}

	public void setRespostaChangeListener(RespostaChangeListener respostaChangeListener) {
		this.onRespostaChangeListener = respostaChangeListener;
	}

	public boolean isSelectAndHasChildren() {
		return isSelectAndHasChildren;
	}

	public void setSelectAndHasChildren(boolean selectAndHasChildren) {
		isSelectAndHasChildren = selectAndHasChildren;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * A hidden field always counts as valid; a visible one is valid only while error holds no
	 * text.
	 */
	public boolean isValid() {
		return error.equals("") || !this.visible;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public interface RespostaChangeListener{
		public void onRespostaChange();
	}

	/**
	 * Matches case-insensitively against FIELD_GEOMETRY_SIZE and the literal geometry_size, so
	 * both spellings of the size field are treated alike. The argument must be non-null.
	 */
	public boolean isGeometrySize(String field)
	{
		return field.equalsIgnoreCase(WorkflowFormData.FIELD_GEOMETRY_SIZE)
				|| field.equalsIgnoreCase("geometry_size");
	}
}
