package com.telrenor.gisagri.models.Workflow;

/**
 * Uma opção de uma pergunta de seleção do formulário: id é o valor gravado na resposta e value o
 * texto mostrado. O spinner mostra toString(), que é value.
 */
public class WorkflowFormDataSelect {
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
