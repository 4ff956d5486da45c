/*
 * Converts hemisphere-suffixed coordinates to signed doubles and turns a last-synchronization date
 * into a localized relative label. Both formatting methods compare the date's year and day of year
 * with the current calendar and pick among today, yesterday, weekday-name and full-date templates
 * from the app's string resources, which they reach through GISagriApplication's static context.
 * Any exception while formatting is logged through ExceptionManager and replaced by an error
 * string resource.
 */
package com.telrenor.gisagri.utils;

import com.telrenor.gisagri.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Extentions {
    /**
     * FORMATA COORDENADA EM GRAUS PARA GRAUS DECIMAIS
     *
     * @param coordenada coordenada em graus
     * @return VALOR FORMATADO
     */
    public static double toDecimalDegress(String coordenada) {
        // The last character is always dropped, so the input must be a decimal number followed by
        // one hemisphere letter: "23.5S" becomes "-23.5" and parses to -23.5, while "46.6E" gives
        // 46.6; an empty string makes substring throw, and other malformed text makes parseDouble
        // throw NumberFormatException.
        String retorno;
        // An S or W anywhere in the text selects the negative sign.
        if (coordenada.contains("S") || coordenada.contains("W")) {
            retorno = "-" + coordenada.substring(0, coordenada.length() - 1);
        } else {
            retorno = coordenada.substring(0, coordenada.length() - 1);
        }

        return Double.parseDouble(retorno);
    }

    /**
     * FORMATA A DATA DE ATUALIZAÇÃO
     *
     * @param dataAtz data de atualização
     * @return DATA DE ATUALIZAÇÃO FORMATADO
     */
    public static String formatTextLastSync(Date dataAtz) {
        if(dataAtz == null)
            return "";

        try {

            Calendar calendarData = Calendar.getInstance();
            calendarData.setTime(dataAtz);

            Calendar calendarHoje = Calendar.getInstance();
            DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");

            DateFormat off = new SimpleDateFormat("HH:mm");
            DateFormat formatoDiaSemana = new SimpleDateFormat("EEEE");

            // Same year and same day of year gives the "today" label with hour and minute, e.g.
            // 14:05.
            if (calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR))
                    && calendarHoje.get(Calendar.DAY_OF_YEAR) == (calendarData.get(Calendar.DAY_OF_YEAR))) {
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        GISagriApplication.getAppContext().getString(R.string.label_today),
                        off.format(dataAtz));
            } else if (calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR))
                    && (calendarHoje.get(Calendar.DAY_OF_YEAR)) - (calendarData.get(Calendar.DAY_OF_YEAR)) == 1) {
                // A day-of-year difference of exactly 1 in the same year gives "yesterday"; dates
                // on either side of a year boundary never match this or the next branch because
                // their years differ, so they get the full-date form.
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        GISagriApplication.getAppContext().getString(R.string.label_yesterday),
                        off.format(dataAtz));
            } else if ((calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR)))
                    && (calendarHoje.get(Calendar.DAY_OF_YEAR)) - (calendarData.get(Calendar.DAY_OF_YEAR)) < 5) {
                // Differences below 5 show the weekday name, e.g. synced on day 100 and viewed on
                // day 103; a date later in the current year gives a negative difference and also
                // lands here.
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        formatoDiaSemana.format(dataAtz),
                        off.format(dataAtz));
            } else {
                // Every remaining case, including any other year, shows only dd/MM/yyyy through a
                // separate template.
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_dia),
                        formater.format(dataAtz));
            }
        } catch (Exception e) {
            // Returns the error label instead of rethrowing, so callers always get a displayable
            // string.
            ExceptionManager.manageException("Extentions", "formatTextLastSync", e);
            return GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_error);
        }
    }

    /**
     * Produces the same labels and fallbacks as formatTextLastSync, branch for branch, so a change
     * to one has to be repeated in the other to keep them matching.
     */
    public static String formatTextLastSyncAuto(Date dataAtz) {
        if(dataAtz == null)
            return "";

        try {

            Calendar calendarData = Calendar.getInstance();
            calendarData.setTime(dataAtz);

            Calendar calendarHoje = Calendar.getInstance();
            DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");

            DateFormat off = new SimpleDateFormat("HH:mm");
            DateFormat formatoDiaSemana = new SimpleDateFormat("EEEE");

            if (calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR))
                    && calendarHoje.get(Calendar.DAY_OF_YEAR) == (calendarData.get(Calendar.DAY_OF_YEAR))) {
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        GISagriApplication.getAppContext().getString(R.string.label_today),
                        off.format(dataAtz));
            } else if (calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR))
                    && (calendarHoje.get(Calendar.DAY_OF_YEAR)) - (calendarData.get(Calendar.DAY_OF_YEAR)) == 1) {
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        GISagriApplication.getAppContext().getString(R.string.label_yesterday),
                        off.format(dataAtz));
            } else if ((calendarHoje.get(Calendar.YEAR) == (calendarData.get(Calendar.YEAR)))
                    && (calendarHoje.get(Calendar.DAY_OF_YEAR)) - (calendarData.get(Calendar.DAY_OF_YEAR)) < 5) {
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao),
                        formatoDiaSemana.format(dataAtz),
                        off.format(dataAtz));
            } else {
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_dia),
                        formater.format(dataAtz));
            }
        } catch (Exception e) {
            ExceptionManager.manageException("Extentions", "formatTextLastSync", e);
            return GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_error);
        }
    }
}
