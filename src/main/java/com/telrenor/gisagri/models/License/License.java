/*
 * Represents a license that links a customer, an application and a license type, together with its
 * key, authorization and expiration times and lists of environments and settings. The fields are
 * public and also have accessors, so callers can bypass the setters.
 */
package com.telrenor.gisagri.models.License;

import java.util.Date;
import java.util.List;

public class License
{
    public long Code;
    /**
     * Each field shares its type's simple name; in an expression such as Customer = customer the
     * name resolves to the field, while in a declaration it still names the type.
     */
    public Customer Customer;
    public Application Application;
    public LicenseType LicenseType;
    public String LicenseKey;
    public Date AuthorizationTime;
    public Date ExpirationTime;
    public List<ApplicationEnvironment> Environments;
    public List<Setting> Settings;

    public long getCode()
    {
        return Code;
    }

    public void setCode(long code)
    {
        Code = code;
    }

    public Customer getCustomer()
    {
        return Customer;
    }

    public void setCustomer(Customer customer)
    {
        Customer = customer;
    }

    public Application getApplication()
    {
        return Application;
    }

    public void setApplication(Application application)
    {
        Application = application;
    }

    public LicenseType getLicenseType()
    {
        return LicenseType;
    }

    public void setLicenseType(LicenseType licenseType)
    {
        LicenseType = licenseType;
    }

    public String getLicenseKey()
    {
        return LicenseKey;
    }

    public void setLicenseKey(String licenseKey)
    {
        LicenseKey = licenseKey;
    }

    public Date getAuthorizationTime()
    {
        return AuthorizationTime;
    }

    public void setAuthorizationTime(Date authorizationTime)
    {
        AuthorizationTime = authorizationTime;
    }

    public Date getExpirationTime()
    {
        return ExpirationTime;
    }

    public void setExpirationTime(Date expirationTime)
    {
        ExpirationTime = expirationTime;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this license; it is
     * null until set.
     */
    public List<ApplicationEnvironment> getEnvironments()
    {
        return Environments;
    }

    public void setEnvironments(List<ApplicationEnvironment> environments)
    {
        Environments = environments;
    }

    public List<Setting> getSettings()
    {
        return Settings;
    }

    public void setSettings(List<Setting> settings)
    {
        Settings = settings;
    }
}
