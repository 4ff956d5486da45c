/*
 * Describes a license type: a numeric code, the code of the application it belongs to, a display
 * name, a text identifier and a description, each behind a getter and setter.
 */
package com.telrenor.gisagri.models.License;

public class LicenseType
{
    private long Code;
    private long ApplicationCode;
    private String Name;
    /**
     * Text identifier held apart from the numeric Code; the two are set independently and nothing
     * here keeps them in step.
     */
    private String LicenseTypeID;
    private String Description;

    public long getCode()
    {
        return Code;
    }

    public void setCode(long code)
    {
        Code = code;
    }

    public long getApplicationCode()
    {
        return ApplicationCode;
    }

    public void setApplicationCode(long applicationCode)
    {
        ApplicationCode = applicationCode;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getLicenseTypeID()
    {
        return LicenseTypeID;
    }

    public void setLicenseTypeID(String licenseTypeID)
    {
        LicenseTypeID = licenseTypeID;
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        Description = description;
    }
}
