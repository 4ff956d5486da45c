package com.telrenor.gisagri.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converte as datas das respostas do servidor (licença, arquivos da Central, mapas) para Date.
 *
 * Aceita "yyyy-MM-dd'T'HH:mm:ss" com fração de segundo opcional (".SSS", com qualquer número de
 * dígitos) e fuso opcional ("Z", "+hh:mm", "+hhmm", "+hh"), o mesmo com espaço no lugar do "T"
 * ("yyyy-MM-dd HH:mm:ss", formato que o resto do app usa), sem segundos ("yyyy-MM-dd'T'HH:mm") e só
 * a data ("yyyy-MM-dd"). Sem fuso, a hora é a local do aparelho. Texto vazio ou null dá null; outro
 * formato lança JsonParseException.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Data inválida: " + json);
        }

        String text = json.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return parse(text);
    }

    private static Date parse(String text) throws JsonParseException {
        Matcher m = ISO_DATE.matcher(text);
        if (!m.matches()) {
            throw new JsonParseException("Formato de data não reconhecido: " + text);
        }

        String zone = m.group(8);
        Calendar calendar;
        if (zone == null) {
            calendar = Calendar.getInstance();
        } else if ("Z".equals(zone)) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } else {
            String digits = zone.substring(1).replace(":", "");
            String hours = digits.substring(0, 2);
            String minutes = digits.length() > 2 ? digits.substring(2) : "00";
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + zone.charAt(0) + hours + ":" + minutes));
        }
        calendar.clear();
        calendar.setLenient(false);

        calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        calendar.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        calendar.set(Calendar.HOUR_OF_DAY, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        calendar.set(Calendar.MINUTE, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
        calendar.set(Calendar.SECOND, m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));

        // A fração vira milissegundos: ".5" = 500, ".1234567" = 123.
        int millis = 0;
        String fraction = m.group(7);
        if (fraction != null) {
            String ms = (fraction + "00").substring(0, 3);
            millis = Integer.parseInt(ms);
        }
        calendar.set(Calendar.MILLISECOND, millis);

        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Data inválida: " + text, e);
        }
    }
}
