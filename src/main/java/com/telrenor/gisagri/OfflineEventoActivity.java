/*
 * Shows the details of one stored event, read-only, looked up by the GUID that the starting intent
 * passes under PARAM_EVENTO. onCreate sets up the toolbar with an up button, fetches the event
 * from the local table and, when it exists, uses its name as the title and calls showInformation.
 * showInformation fills each detail text view with a field of the event, or with an empty string
 * when the field is absent. The toolbar's home item closes the screen.
 */
package com.telrenor.gisagri;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Evento;

public class OfflineEventoActivity extends AppCompatActivity {

  /**
   * Intent extra key; the caller stores the event GUID as a String under it.
   */
  public static final String PARAM_EVENTO = "evento";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    setContentView(R.layout.activity_offline_evento);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The starting intent must carry extras, since getExtras() returns null when there are none; a
    // missing key gives a null GUID for the lookup.
    final String guid = getIntent().getExtras().getString(PARAM_EVENTO);
    final Evento evento = Database.TABLE_CFG_EVENTO.getEventoByGUID(guid);

    // When no event matches, the title and the text views keep their layout defaults.
    if (evento != null) {
      getSupportActionBar().setTitle(evento.getNomeDesenho());
      showInformation(evento);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // The up arrow just finishes this activity, returning to the screen below it in the back
      // stack.
      case android.R.id.home:
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }


  private void showInformation(final Evento evento) {
    final TextView eventoNameTitle = (TextView) findViewById(R.id.detail_evt_txt_nm_title);
    final TextView eventoName = (TextView) findViewById(R.id.detail_evt_txt_nm);
    final TextView eventoType = (TextView) findViewById(R.id.detail_evt_txt_tpevt);
    final TextView eventoDsc = (TextView) findViewById(R.id.detail_evt_txt_dsc);
    final TextView eventoReg = (TextView) findViewById(R.id.detail_evt_txt_reg);
    final TextView eventoPrj = (TextView) findViewById(R.id.detail_evt_txt_proj);
    final TextView eventoQtd = (TextView) findViewById(R.id.detail_evt_txt_qtaf);
    final TextView eventoDt = (TextView) findViewById(R.id.detail_nevt_txt_dt_med);
    final TextView eventoTitUser = (TextView) findViewById(R.id.detail_evt_lbl_user);
    // The user label and its value are always hidden on this screen, whatever the event holds.
    eventoTitUser.setVisibility(View.GONE);
    final TextView eventoUser = (TextView) findViewById(R.id.detail_evt_txt_user);
    eventoUser.setVisibility(View.GONE);

    // Each view is null-checked, and each missing value along a getter chain falls back to an
    // empty string rather than the text "null".
    if (eventoNameTitle != null) {
      eventoNameTitle.setText(evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");
    }

    if (eventoName != null) {
      eventoName.setText(evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");
    }

    if (eventoType != null) {
      eventoType.setText(evento != null && evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null ? evento.getTipoEvento().getDcrTipoEvento() : "");
    }

    if (eventoDsc != null) {
      eventoDsc.setText(evento != null && evento.getDcrEvento() != null ? evento.getDcrEvento() : "");
    }

    if (eventoReg != null) {
      eventoReg.setText(evento != null && evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null ? evento.getRegiao().getDcrRegiao() : "");
    }

    if (eventoPrj != null) {
      eventoPrj.setText(evento != null && evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null ? evento.getProjeto().getNomProjeto() : "");
    }

    if (eventoQtd != null) {
      // The quantity and the unit description are joined with a space: for example, quantity 12
      // with unit "ha" shows "12 ha", and with no unit it shows "12 " with a trailing space.
      eventoQtd.setText(evento != null ? evento.getQuantidade() + " " + (evento.getUnidadeMedida() != null ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "") : "");
    }

    if (eventoDt != null) {
      eventoDt.setText(evento != null && evento.getDateString() + "" != null ? evento.getDateString() + "" : "");
    }

  }

}
