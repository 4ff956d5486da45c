package com.telrenor.gisagri.models.Workflow;

import java.util.Date;

/**
 * Linha de resumo de uma edição de workflow para a lista: código, nome, tipo (nome da definição
 * de processo), quantidade de itens ativos, status (mesmos valores de WorkflowEdicao) e data da
 * última alteração.
 */
public class WorkflowViewObject {
    private long codigo;
    private String nome;
    private String tipo;
    private int quantidadeItem;
    private String status;
    private Date data;

    public WorkflowViewObject(final long codigo,
                              final String nome,
                              final String tipo,
                              final int quantidadeItem,
                              final String status,
                              final Date data) {
        this.codigo = codigo;
        this.nome = nome;
        this.tipo = tipo;
        this.quantidadeItem = quantidadeItem;
        this.status = status;
        this.data = data;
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

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getQuantidadeItem() {
        return quantidadeItem;
    }

    public void setQuantidadeItem(int quantidadeItem) {
        this.quantidadeItem = quantidadeItem;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }
}
