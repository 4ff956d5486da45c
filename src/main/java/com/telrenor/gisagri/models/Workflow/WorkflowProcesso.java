package com.telrenor.gisagri.models.Workflow;

/**
 * Um processo associado a um mapa de workflow: a chave do processo e o filtro do mapa (pode ser
 * null). Vira um WorkflowProcessoMapa quando a associação é gravada.
 */
public class WorkflowProcesso {
    private String processKey;
    private String filter;

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
