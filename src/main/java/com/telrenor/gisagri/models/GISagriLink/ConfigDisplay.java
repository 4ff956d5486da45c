package com.telrenor.gisagri.models.GISagriLink;

import android.support.annotation.Nullable;

/**
 * Textos que o app chamador pede para mostrar no mapa: title na barra e info no painel de
 * informação. Os dois podem ser null.
 */
public class ConfigDisplay {
    @Nullable
    private String title;
    @Nullable
    private String info;

    public ConfigDisplay(@Nullable String title, @Nullable String info) {
        this.title = title;
        this.info = info;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public String getInfo() {
        return info;
    }

    public void setInfo(@Nullable String info) {
        this.info = info;
    }
}
