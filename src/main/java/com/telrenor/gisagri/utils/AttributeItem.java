package com.telrenor.gisagri.utils;

import android.view.View;

import com.esri.core.map.Field;

/**
 * Uma linha do editor de atributos: o campo, o valor atual (o do graphic no começo, depois o que
 * o usuário informa: texto, código do domínio ou número) e a view em que o valor é editado.
 */
public class AttributeItem {

    private Field field;
    private Object value;
    private View view;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * O valor como foi guardado (String, Integer, Long de data, CharSequence...), ou null.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
