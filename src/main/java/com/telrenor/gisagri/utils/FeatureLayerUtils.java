package com.telrenor.gisagri.utils;

import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apoio ao editor de atributos de uma feature layer: quais campos são editáveis, os subtipos
 * (FeatureType) por nome e por valor, e a conversão do texto informado para o valor do atributo.
 */
public class FeatureLayerUtils {

    /**
     * Como o editor trata o campo: número inteiro, número decimal, data ou texto.
     */
    public enum FieldType {
        NUMBER, STRING, DECIMAL, DATE;

        /**
         * Inteiros (small integer, integer e object id) dão NUMBER, single e double DECIMAL, date
         * DATE, string, GUID, global id e XML STRING. Geometria, blob, raster, tipo desconhecido ou
         * campo null dão null.
         */
        public static FieldType determineFieldType(Field field) {
            if (field == null) return null;
            switch (field.getFieldType()) {
                case Field.esriFieldTypeSmallInteger:
                case Field.esriFieldTypeInteger:
                case Field.esriFieldTypeOID:
                    return NUMBER;
                case Field.esriFieldTypeSingle:
                case Field.esriFieldTypeDouble:
                    return DECIMAL;
                case Field.esriFieldTypeDate:
                    return DATE;
                case Field.esriFieldTypeString:
                case Field.esriFieldTypeGUID:
                case Field.esriFieldTypeGlobalID:
                case Field.esriFieldTypeXML:
                    return STRING;
                default:
                    return null;
            }
        }
    }

    /** Padrão de data que o editor também aceita além do formatter (ex.: "25/12/2019 14:30"). */
    private static final String DATE_PATTERN = "dd/MM/yyyy HH:mm";

    /**
     * Índices (em fields) dos campos que o usuário pode editar: campos marcados como editáveis
     * dos tipos inteiro, decimal, data e texto. Object id, global id, GUID, geometria, blob, raster e
     * XML ficam de fora. Ex.: [OBJECTID, NOME, AREA, SHAPE] dá [1, 2].
     */
    public static int[] createArrayOfFieldIndexes(Field[] fields) {
        List<Integer> indexes = new ArrayList<>();
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (isFieldValidForEditing(fields[i])) {
                    indexes.add(i);
                }
            }
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    private static boolean isFieldValidForEditing(Field field) {
        if (field == null || !field.isEditable()) return false;
        switch (field.getFieldType()) {
            case Field.esriFieldTypeSmallInteger:
            case Field.esriFieldTypeInteger:
            case Field.esriFieldTypeSingle:
            case Field.esriFieldTypeDouble:
            case Field.esriFieldTypeDate:
            case Field.esriFieldTypeString:
                return true;
            default:
                return false;
        }
    }

    /**
     * Nomes dos subtipos, na ordem recebida (as opções do spinner do campo de tipo). null dá um
     * array vazio.
     */
    public static String[] createTypeNameArray(FeatureType[] types) {
        if (types == null) return new String[0];
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }

    /**
     * Subtipos pelo valor do campo de tipo, como texto (o id do FeatureType). Ex.: "1" -> Pinus.
     */
    public static HashMap<String, FeatureType> createTypeMapByValue(FeatureType[] types) {
        HashMap<String, FeatureType> map = new HashMap<>();
        if (types != null) {
            for (FeatureType type : types) {
                map.put(type.getId(), type);
            }
        }
        return map;
    }

    /**
     * Converte o texto informado para o tipo do campo e, quando ele difere do valor atual do
     * graphic, grava-o em attrs (nome do campo -> valor) e retorna true. Valores iguais não são
     * gravados e dão false.
     *
     * Conversão: NUMBER dá Integer (sem casas decimais), DECIMAL Double (aceita vírgula como separador decimal), DATE
     * Long em milissegundos (o texto pode ser milissegundos, uma data no formatter ou no padrão
     * "dd/MM/yyyy HH:mm"), texto fica como está. Texto vazio num campo numérico ou de data vale
     * null, e texto vazio onde o valor atual é null conta como sem alteração.
     *
     * @throws IllegalArgumentException quando o texto não é um número ou data válida; a mensagem
     *                                  cita o campo e o valor
     */
    public static boolean setAttribute(Map<String, Object> attrs, Graphic oldGraphic, Field field,
                                       String value, DateFormat formatter) {
        Object oldValue = oldGraphic == null ? null : oldGraphic.getAttributeValue(field.getName());
        Object newValue = convert(field, value, formatter);

        if (!hasChanged(field, oldValue, newValue)) {
            return false;
        }
        attrs.put(field.getName(), newValue);
        return true;
    }

    private static Object convert(Field field, String value, DateFormat formatter) {
        FieldType type = FieldType.determineFieldType(field);
        if (type == null || type == FieldType.STRING) {
            return value;
        }
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || text.equals("null")) {
            return null;
        }
        try {
            switch (type) {
                case NUMBER:
                    // "5" e também "5.0" (um inteiro lido como decimal); "5.7" é inválido
                    double number = Double.parseDouble(text.replace(',', '.'));
                    if (number != Math.rint(number) || Math.abs(number) > Integer.MAX_VALUE) {
                        throw new NumberFormatException(text);
                    }
                    return Integer.valueOf((int) number);
                case DECIMAL:
                    if (text.indexOf('.') < 0) {
                        text = text.replace(',', '.');
                    } else {
                        // "1.234,5": o ponto é separador de milhar
                        if (text.indexOf(',') > text.indexOf('.')) {
                            text = text.replace(".", "").replace(',', '.');
                        } else {
                            text = text.replace(",", "");
                        }
                    }
                    return Double.valueOf(text);
                case DATE:
                    return parseDate(text, formatter);
                default:
                    return value;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("Valor inválido para o campo '" + field.getAlias() + "': " + value, e);
        }
    }

    private static Long parseDate(String text, DateFormat formatter) throws ParseException {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            // não são milissegundos
        }
        if (formatter != null) {
            try {
                return formatter.parse(text).getTime();
            } catch (ParseException e) {
                // tenta o padrão fixo
            }
        }
        return new SimpleDateFormat(DATE_PATTERN).parse(text).getTime();
    }

    private static boolean hasChanged(Field field, Object oldValue, Object newValue) {
        if (oldValue == null || (oldValue instanceof CharSequence && oldValue.toString().isEmpty())) {
            return !(newValue == null || (newValue instanceof CharSequence && newValue.toString().isEmpty()));
        }
        if (newValue == null) {
            return true;
        }
        FieldType type = FieldType.determineFieldType(field);
        if (type == FieldType.DATE) {
            Long oldMillis = toMillis(oldValue);
            return oldMillis == null || oldMillis.longValue() != ((Long) newValue).longValue();
        }
        if (newValue instanceof Number) {
            try {
                double oldNumber = oldValue instanceof Number ? ((Number) oldValue).doubleValue()
                        : Double.parseDouble(oldValue.toString().replace(',', '.'));
                return Double.compare(oldNumber, ((Number) newValue).doubleValue()) != 0;
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return !oldValue.toString().equals(newValue.toString());
    }

    private static Long toMillis(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Calendar) return ((Calendar) value).getTimeInMillis();
        if (value instanceof Date) return ((Date) value).getTime();
        try {
            return parseDate(value.toString(), null);
        } catch (Exception e) {
            return null;
        }
    }
}
