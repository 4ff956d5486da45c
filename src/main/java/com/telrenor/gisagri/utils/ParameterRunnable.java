package com.telrenor.gisagri.utils;

import java.util.ArrayList;

/**
 * Runnable que leva valores: quem dispara o callback grava os valores com setValores (ex.: a
 * resposta de uma requisição, ou a Exception de uma falha na posição 0) e depois chama run(); a
 * subclasse anônima sobrescreve run() e lê getValores().
 *
 * Os valores começam null, até que alguém chame setValores.
 */
public class ParameterRunnable implements Runnable {

    private ArrayList<Object> valores;

    public ArrayList<Object> getValores() {
        return valores;
    }

    public void setValores(ArrayList<Object> valores) {
        this.valores = valores;
    }

    /**
     * Não faz nada; as subclasses sobrescrevem.
     */
    @Override
    public void run() {
    }
}
