/*
 * Fetches a status text from InstanceGuard.requestManagerStatus, parses it as properties and
 * exposes four flags plus an error message. It is a Runnable so the fetch can run on another
 * thread. loading starts true and is cleared only at the end of run, so the flags should be read
 * once isLoading returns false.
 */
package app.error;

public class LicenseChecker implements Runnable
{

    private boolean demo = false;
    private boolean licensed = false;
    private boolean loading = true;
    private boolean activated = false;
    private boolean expired = false;
    private ExtendedProperties properties = null;
    private String licenseError = "";
    public String configPath = "\\config.prop";
    public String configName = null;

    public LicenseChecker()
    {
        properties = new ExtendedProperties();
    }

    @Override
    public void run()
    {
        loading = true;
        String status = InstanceGuard.requestManagerStatus();
        // A null status leaves flags, properties and licenseError as they were, so a first failed
        // run reports every flag false and an empty error.
        if (!(status == null))
        {
            properties = new ExtendedProperties(status);
            demo = parseFlag(properties.getProperty("isDemo"));
            licensed = parseFlag(properties.getProperty("islicensed"));
            activated = parseFlag(properties.getProperty("isactivated"));
            expired = parseFlag(properties.getProperty("expired"));
            licenseError = properties.getProperty("licenseerror");
        }
        loading = false;
    }

    synchronized public boolean isLoading()
    {
        return loading;
    }

    public boolean isDemo()
    {
        return demo;
    }

    public boolean isActivated()
    {
        return activated;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public boolean isLicensed()
    {
        return licensed;
    }

    public ExtendedProperties getProperties()
    {
        return properties;
    }

    public String getLicenseError()
    {
        return licenseError;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so "1" or a missing key (null)
     * gives false.
     */
    public boolean parseFlag(String value)
    {
        return Boolean.parseBoolean(value);
    }
}
