package com.telrenor.gisagri.models.License;

/**
 * Cliente da licença: {"Name": "...", "IdentityCustom": {...}}. IdentityCustom (logo, ícone e
 * banner do cliente) pode faltar.
 */
public class Customer
{
    private String Name;
    private Customization IdentityCustom;

    public String getName()
    {
        return Name;
    }

    public Customization getIdentityCustom()
    {
        return IdentityCustom;
    }
}
