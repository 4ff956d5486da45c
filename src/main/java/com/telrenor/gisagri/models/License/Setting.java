package com.telrenor.gisagri.models.License;

/**
 * Configuração da licença (geral ou de um ambiente): {"Key": "...", "Value": "..."}.
 */
public class Setting
{
    private String Key;
    private String Value;

    public String getKey()
    {
        return Key;
    }

    public String getValue()
    {
        return Value;
    }
}
