package com.telrenor.gisagri.models.License;

/**
 * Aplicação da licença. Vem na resposta do licenciamento, mas o app não lê nenhum campo dela.
 */
public class Application
{
    private long Code;
    private String Name;
    private String Description;

    public long getCode()
    {
        return Code;
    }

    public String getName()
    {
        return Name;
    }

    public String getDescription()
    {
        return Description;
    }
}
