package com.telrenor.gisagri.models.WorkflowTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Grupo de ferramentas do painel de workflow (MAP, SELECTION, EDIT, ...), com as ferramentas na
 * ordem em que foram adicionadas. A lista começa vazia.
 */
public class WorkflowGroupTool {
    private String id;
    private String name;
    private List<WorkflowTool> tools;

    public WorkflowGroupTool(String id, String name) {
        this.id = id;
        this.name = name;
        this.tools = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A própria lista do grupo, não uma cópia.
     */
    public List<WorkflowTool> getTools() {
        return tools;
    }

    public void setTools(List<WorkflowTool> tools) {
        this.tools = tools;
    }

    public void addTool(WorkflowTool tool) {
        if (tools == null) {
            tools = new ArrayList<>();
        }
        tools.add(tool);
    }
}
