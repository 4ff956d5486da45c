/*
 * One name/value property row tied to a process definition through idProcessDefinition; plain data
 * with no logic, every field set by the constructor and each replaceable by its setter.
 */
package com.telrenor.gisagri.models.Workflow;

/**
 * Uma propriedade (nome/valor) de uma definição de processo, da tabela processDefinitionDetail.
 */
public class WorkflowProcessDefinitionDetail {
    /**
     * A long row key for this property, separate from the String idProcessDefinition of the
     * definition it belongs to.
     */
    private long id;
    private String idProcessDefinition;
    private String propertyName;
    /**
     * Kept as text with no conversion, whatever the property is; null is accepted.
     */
    private String propertyValue;

    /**
     * Stores the four values as given with no checks, so null strings pass straight through to the
     * getters.
     */
    public WorkflowProcessDefinitionDetail(final long id,
                                           final String idProcessDefinition,
                                           final String propertyName,
                                           final String propertyValue) {
        this.id = id;
        this.idProcessDefinition = idProcessDefinition;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdProcessDefinition() {
        return idProcessDefinition;
    }

    public void setIdProcessDefinition(String idProcessDefinition) {
        this.idProcessDefinition = idProcessDefinition;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
