/*
 * Records map actions as Acao rows. Each public method looks up an action type by a fixed
 * abbreviation, then inserts an entry with that type's code, the logged-in user's code, the given
 * map id and the current time.
 */
package com.telrenor.gisagri.utils;

import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Acao;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.models.TipoAcao;

import java.util.Date;

public class LogAcoes {
    public static void registerDownloadMapaRuntime(String cdMapaRuntime) {
        TipoAcao tipoAcao = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME");
        insertAcao(cdMapaRuntime, tipoAcao);
    }

    public static void registerVisualizacaoMapaRuntime(String cdMapaRuntime) {
        TipoAcao tipoAcao = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_RUNTIME");
        insertAcao(cdMapaRuntime, tipoAcao);
    }

    public static void registerDownloadMapaWorkflow(String idMapaWorkflow) {
        TipoAcao tipoAcao = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_WORKFLOW");
        insertAcao(idMapaWorkflow, tipoAcao);
    }

    public static void registerVisualizacaoMapaWorkflow(String idMapaWorkflow) {
        TipoAcao tipoAcao = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_WORKFLOW");
        insertAcao(idMapaWorkflow, tipoAcao);
    }

    /**
     * A null type, from an abbreviation the table does not return, skips the insert without any
     * message. Exceptions from reading the logged-in user or inserting the row go to
     * ExceptionManager and are not rethrown.
     */
    private static void insertAcao(String id, TipoAcao tipoAcao) {
        if (tipoAcao != null) {
            try {
                Acao acao = new Acao(tipoAcao.getCdTipoAcao(), GISagriApplication.getLoggedUser().getCdUsuario(), id, new Date());
                Database.TABLE_GIS_ACAO.insertAcao(acao);
            } catch (Exception e) {
                ExceptionManager.manageException("LogAcoes", "insertAcao", e);
            }
        }
    }

    /**
     * MapType.MAPA records the runtime visualization type; any other value, including null,
     * records the workflow visualization type.
     */
    public static void registerVisualizacaoMapa(String id, GISagriMap.MapType mapType) {
        insertAcao(id, mapType == GISagriMap.MapType.MAPA ? Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_RUNTIME") :
                Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_WORKFLOW"));
    }
}
