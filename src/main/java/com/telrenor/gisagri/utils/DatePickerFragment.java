package com.telrenor.gisagri.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Escolha da data de um campo de data e hora no formato "dd/MM/yyyy - HH:mm" (data de medição
 * do evento). O dialog abre na data do campo e a data escolhida substitui só a data, mantendo a
 * hora que o campo já tem; a hora é escolhida pelo TimePickerFragment sobre o mesmo campo.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    static final String DATE_TIME_PATTERN = "dd/MM/yyyy - HH:mm";

    private EditText edtDateTime;

    /**
     * Campo onde a data é lida e escrita. Retorna o próprio fragment para ser mostrado em seguida.
     */
    public DatePickerFragment setDateTime(EditText edtDateTime) {
        this.edtDateTime = edtDateTime;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = readDateTime(edtDateTime);
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Sem campo (fragment recriado pelo sistema) não há onde escrever.
        if (edtDateTime == null) {
            return;
        }
        // Lido de novo na escolha, para manter a hora atual do campo.
        Calendar calendar = readDateTime(edtDateTime);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        edtDateTime.setText(formatDateTime(calendar));
    }

    /**
     * Data e hora do campo; a data e hora atuais se o campo não existe ou não está no formato.
     */
    static Calendar readDateTime(EditText edtDateTime) {
        Calendar calendar = Calendar.getInstance();
        if (edtDateTime != null) {
            try {
                calendar.setTime(dateTimeFormat().parse(edtDateTime.getText().toString()));
            } catch (ParseException e) {
                // Mantém a data e hora atuais.
            }
        }
        return calendar;
    }

    static String formatDateTime(Calendar calendar) {
        return dateTimeFormat().format(calendar.getTime());
    }

    private static SimpleDateFormat dateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN, new Locale("pt", "BR"));
        format.setLenient(false);
        return format;
    }
}
