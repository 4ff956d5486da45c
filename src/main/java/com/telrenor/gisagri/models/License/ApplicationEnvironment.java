package com.telrenor.gisagri.models.License;

import java.util.List;

/**
 * Ambiente da licença: {"ID": "DEV|QAS|PRD", "Settings": [{"Key": "...", "Value": "..."}]}.
 */
public class ApplicationEnvironment
{
    private String ID;
    private List<Setting> Settings;

    public String getID()
    {
        return ID;
    }

    /**
     * A própria lista, não uma cópia; null quando a resposta não traz configurações.
     */
    public List<Setting> getSettings()
    {
        return Settings;
    }
}
