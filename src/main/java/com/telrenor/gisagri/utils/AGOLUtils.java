package com.telrenor.gisagri.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AGOLUtils {

    /**
     * Retorna a quantidade de dias que o usuário está logado no AGOL
     *
     * @return quantidade de dias ou null se a data de login não estiver disponível
     */
    public static Long getTempoLogado() {

        String sDtESRILogin = PreferenceManager.getInstance().getGeneralPreferences("dateESRILogin");
        if (sDtESRILogin != null && !sDtESRILogin.isEmpty()) {
            try {

                // The date is parsed as dd/MM/yyyy with no time part, so it counts from midnight
                // in the device time zone. Any other format throws and ends up returning null.
                SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
                Date dtESRILogin = sf.parse(sDtESRILogin);

                // Integer division drops the partial day: 47 hours gives 1. A login date in the
                // future gives a negative count.
                return (new Date().getTime() - dtESRILogin.getTime()) / (1000 * 60 * 60 * 24);

            } catch (Exception ex) {
                ExceptionManager.manageException(AGOLUtils.class.getSimpleName(), "getTempoLogado", ex);
            }
        }

        return null;
    }


    /**
     * Retorna a quantidade de dias que faltam para o login no AGOL expirar
     *
     * @return dias restantes ou null se o tempo logado não estiver disponível
     */
    public static Long getTempoParaExpirar() {

        Long qtdDiasLogado = AGOLUtils.getTempoLogado();
        Long l = null;

        // A negative count from a future date is treated the same as no date, giving null.
        if (qtdDiasLogado != null && qtdDiasLogado >= 0) {

            // Long.parseLong throws NumberFormatException on a null or non-numeric value, and
            // nothing in this method catches it.
            long qtdDiasExpirar = Long.parseLong(PreferenceManager.getInstance().getGeneralPreferences("AgolDaysToExpire"));
            long diasRestantes = qtdDiasExpirar - qtdDiasLogado;

            l = new Long(diasRestantes);
        }

        return l;
    }


    /**
     * Verifica se a sessão do AGOL expirou
     */
    public static boolean isLoginExpirado() {

        Long qtdExpirar = AGOLUtils.getTempoParaExpirar();

        // Zero days left already counts as expired. A null result, meaning no usable login date,
        // never does.
        return qtdExpirar != null && qtdExpirar <= 0;
    }
}
