package com.telrenor.gisagri.models.Workflow;

/**
 * Linha de resumo de um item de edição de workflow para a lista: código, nome (identificação) e
 * status.
 */
public class WorkflowItemViewObject {
    private long codigo;
    private String nome;
    private String status;

    public WorkflowItemViewObject(final long codigo, final String nome, final String status) {
        this.codigo = codigo;
        this.nome = nome;
        this.status = status;
    }

    public long getCodigo() {
        return codigo;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
