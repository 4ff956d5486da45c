package com.telrenor.gisagri.fragments.main;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.menus.MenuOfflineMaps;
import com.telrenor.gisagri.models.Map;

import java.util.Iterator;
import java.util.List;

/**
 * "Meus mapas" da central de sincronizacao: a lista de MenuOfflineMaps (GPS, deslizar, modo de
 * selecao, abrir o mapa) com os mapas que o usuario logado baixou ou relacionou a si
 * (GIS_DOWN_RUNTIME_USUARIO), como o card de download os conta.
 */
public class MenuMyMaps extends MenuOfflineMaps {

    @Override
    protected List<Map> loadMaps() {
        List<Map> maps = super.loadMaps();
        for (Iterator<Map> it = maps.iterator(); it.hasNext(); ) {
            if (!Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(it.next())) {
                it.remove();
            }
        }
        return maps;
    }
}
