package com.telrenor.gisagri.utils;

/**
 * Uma opção marcável do diálogo de sincronização: o nome mostrado e a abreviação que identifica
 * o que sincronizar ("mapa", "basemap", "cubo"). Começa desmarcada.
 */
public class SyncOption {

    private String name;
    private String abrev;
    private boolean checked = false;

    public SyncOption(String name, String abrev) {
        this.name = name;
        this.abrev = abrev;
    }

    public String getName() {
        return name;
    }

    public String getAbrev() {
        return abrev;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }

    @Override
    public String toString() {
        return name;
    }
}
