/*
 * Parses a date-time string from the database, trying a year-first pattern and then a day-first
 * one, both with a Brazilian Portuguese locale.
 */
package com.telrenor.gisagri.dao;

import com.telrenor.gisagri.utils.ExceptionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsDAO
{

    public static Date parseDBStringToDate(String strDate)
    {
        Date date = null;
        DateFormat frmt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt", "BR"));
        DateFormat frmt2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR"));

        try {
            date = frmt1.parse(strDate);
        }
        catch (Exception ex)
        {
            try {
                date = frmt2.parse(strDate);
            }
            catch (Exception ex2)
            {
                ExceptionManager.manageException("UtilsDAO", "parseDBStringToDate", ex2);
            }
        }

        // Null is returned when both patterns fail, including for null input; only the second
        // failure is logged.
        return date;
    }

}
