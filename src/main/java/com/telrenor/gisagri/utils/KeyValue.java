package com.telrenor.gisagri.utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Par código/descrição de um domínio de valores codificados. toString devolve a descrição, que é
 * o que um ArrayAdapter mostra; o código é o que se grava no atributo.
 */
public class KeyValue {

    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Um KeyValue por entrada do mapa (código -> descrição), na ordem de iteração do mapa.
     * Códigos e descrições são passados a texto; um mapa null dá uma lista vazia.
     */
    public static ArrayList<KeyValue> asList(Map<?, ?> map) {
        ArrayList<KeyValue> list = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                list.add(new KeyValue(String.valueOf(entry.getKey()),
                        entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return value;
    }
}
