package com.telrenor.gisagri.models.GISagriLink.Sync;

/**
 * Camada do mapa do GISagriLink ("layer" e "layer_extra" no JSON): o nome da camada e o seu alias.
 */
public class GISagriLinkLayer
{
    private String name;
    private String alias;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }
}
