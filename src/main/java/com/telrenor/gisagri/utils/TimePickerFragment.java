package com.telrenor.gisagri.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Escolha da hora de um campo de data e hora no formato "dd/MM/yyyy - HH:mm". O dialog abre na
 * hora do campo, em 24 horas, e a hora escolhida substitui só a hora, mantendo a data que o
 * campo tem no momento da escolha (a escolhida antes no DatePickerFragment).
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private EditText edtDateTime;

    /**
     * Campo onde a hora é lida e escrita. Retorna o próprio fragment para ser mostrado em seguida.
     */
    public TimePickerFragment setDateTime(EditText edtDateTime) {
        this.edtDateTime = edtDateTime;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = DatePickerFragment.readDateTime(edtDateTime);
        return new TimePickerDialog(getActivity(), this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Sem campo (fragment recriado pelo sistema) não há onde escrever.
        if (edtDateTime == null) {
            return;
        }
        // Lido de novo na escolha, para manter a data atual do campo.
        Calendar calendar = DatePickerFragment.readDateTime(edtDateTime);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        edtDateTime.setText(DatePickerFragment.formatDateTime(calendar));
    }
}
