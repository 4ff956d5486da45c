/*
 * Describes one block of the sync screen: a name, its groups, whether search is shown and a block
 * type. The setters return the same instance, so a block can be built in one chained expression
 * such as new Bloco().setName(n).setType(t).
 */
package com.telrenor.gisagri.models.SyncCenter;

import java.util.ArrayList;

public class Bloco
{
    private String name;
    private ArrayList<Grupo> grupos;
    private String itemsSize;
    private boolean showSearch;
    private BlocoType type;

    public Bloco()
    {
    }

    public String getName()
    {
        return name;
    }

    public Bloco setName(String name)
    {
        this.name = name;
        return this;
    }

    public ArrayList<Grupo> getGrupos()
    {
        return grupos;
    }

    public Bloco setGrupos(ArrayList<Grupo> grupos)
    {
        this.grupos = grupos;

        return this;
    }

    public boolean isShowSearch()
    {
        return showSearch;
    }

    /**
     * Reuses the getter's name as a chainable setter; the boolean argument tells the two apart.
     */
    public Bloco isShowSearch(boolean showSearch)
    {
        this.showSearch = showSearch;
        return this;
    }

    public BlocoType getType()
    {
        return type;
    }

    public Bloco setType(BlocoType type)
    {
        this.type = type;
        return this;
    }

    /**
     * Each constant's text equals its name, so toString gives the same string as name(), for
     * example "NEED_TO_UPDATE".
     */
    public enum BlocoType
    {
        SEARCHING("SEARCHING"),
        INFO("INFO"),
        UPDATED("UPDATED"),
        NEED_TO_UPDATE("NEED_TO_UPDATE"),
        OTHERS("OTHERS"),
        OFFLINE("OFFLINE");

        String value;

        BlocoType(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }
}
