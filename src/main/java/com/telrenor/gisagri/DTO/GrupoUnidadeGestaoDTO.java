/*
 * Describes a group of management units: a numeric code, a name and the list of unit codes that
 * belong to the group, all set together by the constructor and changeable through setters.
 */
package com.telrenor.gisagri.DTO;

import java.util.List;

public class GrupoUnidadeGestaoDTO {
    private int cdGrupoUnidadeGestao;
    private String nomGrupoUnidadeGestao;
    private List<Integer> listCdUnidadeGestao;

    /**
     * The constructor and the list setter keep the caller's list object itself, so later changes
     * to that list show through this DTO.
     */
    public GrupoUnidadeGestaoDTO(int cdGrupoUnidadeGestao, String nomGrupoUnidadeGestao, List<Integer> listCdUnidadeGestao){
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
        this.nomGrupoUnidadeGestao = nomGrupoUnidadeGestao;
        this.listCdUnidadeGestao = listCdUnidadeGestao;
    }

    public int getCdGrupoUnidadeGestao() {
        return cdGrupoUnidadeGestao;
    }

    public void setCdGrupoUnidadeGestao(int cdGrupoUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
    }

    public String getNomGrupoUnidadeGestao() {
        return nomGrupoUnidadeGestao;
    }

    public void setNomGrupoUnidadeGestao(String nomGrupoUnidadeGestao) {
        this.nomGrupoUnidadeGestao = nomGrupoUnidadeGestao;
    }

    public List<Integer> getListCdUnidadeGestao() {
        return listCdUnidadeGestao;
    }

    public void setListCdUnidadeGestao(List<Integer> listCdUnidadeGestao) {
        this.listCdUnidadeGestao = listCdUnidadeGestao;
    }
}
