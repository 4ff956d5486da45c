/*
 * Plain mutable record of one answer: its own code, the code of the edit item it belongs to, the
 * question id and the answer text.
 */
package com.telrenor.gisagri.models.Workflow;

public class WorkflowResposta {
    private long cdWorkflowResposta;
    private long cdWorkflowItemEdicao;
    private String idQuestao;
    private String resposta;

    /**
     * Leaves both codes at 0 and both strings null until the setters fill them.
     */
    public WorkflowResposta() {
    }

    /**
     * Sets all four fields at once, in declaration order.
     */
    public WorkflowResposta(long cdWorkflowResposta, long cdWorkflowItemEdicao, String idQuestao, String resposta) {
        this.cdWorkflowResposta = cdWorkflowResposta;
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.idQuestao = idQuestao;
        this.resposta = resposta;
    }

    public long getCdWorkflowResposta() {
        return cdWorkflowResposta;
    }

    public void setCdWorkflowResposta(long cdWorkflowResposta) {
        this.cdWorkflowResposta = cdWorkflowResposta;
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public String getIdQuestao() {
        return idQuestao;
    }

    public void setIdQuestao(String idQuestao) {
        this.idQuestao = idQuestao;
    }

    public String getResposta() {
        return resposta;
    }

    public void setResposta(String resposta) {
        this.resposta = resposta;
    }
}
