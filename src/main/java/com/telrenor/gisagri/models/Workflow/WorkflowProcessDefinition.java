/*
 * Holds one process definition's id, key, description, name and version, plus the workflow maps
 * linked to it; CollectMenuOption wraps one of these for a card of the collect menu. Each field is
 * set once by the constructor and can be replaced later through its setter, with no checks on any
 * value.
 */
package com.telrenor.gisagri.models.Workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Definição de processo (tabela processDefinition do banco de workflow) com os mapas de workflow
 * ligados a ela.
 */
public class WorkflowProcessDefinition {
    private String id;
    private String key;
    private String description;
    private String name;
    private long version;
    /**
     * Only the constructor turns a null list into an empty one; setWorkflowMapaList(null) stores
     * null, so after that call getWorkflowMapaList returns null.
     */
    private List<WorkflowMapa> workflowMapaList;

    /**
     * Uma lista de mapas null vira uma lista vazia; uma lista não null é guardada como veio.
     */
    public WorkflowProcessDefinition(final String id,
                                     final String key,
                                     final String description,
                                     final String name,
                                     final long version,
                                     final List<WorkflowMapa> workflowMapaList) {
        this.id = id;
        this.key = key;
        this.description = description;
        this.name = name;
        this.version = version;
        this.workflowMapaList = workflowMapaList != null ? workflowMapaList : new ArrayList<WorkflowMapa>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing maps through it changes
     * this definition.
     */
    public List<WorkflowMapa> getWorkflowMapaList() {
        return workflowMapaList;
    }

    /**
     * Stores the given list by reference; later changes the caller makes to that list show up
     * here.
     */
    public void setWorkflowMapaList(List<WorkflowMapa> workflowMapaList) {
        this.workflowMapaList = workflowMapaList;
    }
}
