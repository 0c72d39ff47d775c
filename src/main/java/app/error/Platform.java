/*
 * Detects the host operating system once from the os.name system property and caches it in a
 * static field for later calls.
 */
package app.error;

import java.util.Locale;

public final class Platform
{

    protected static OperatingSystem platform;

    public static OperatingSystem getPlatform()
    {
        if (platform == null)
        {
            String osName = System.getProperty("os.name", "generic")
                    .toLowerCase(Locale.ENGLISH);

            // Mac is tested before Windows because "darwin" contains "win"; a missing property
            // falls back to "generic", which gives Other.
            if ((osName.indexOf("mac") >= 0) || (osName.indexOf("darwin") >= 0))
            {
                platform = OperatingSystem.MacOS;
            } else if (osName.indexOf("win") >= 0)
            {
                platform = OperatingSystem.Windows;
            } else if (osName.indexOf("nux") >= 0)
            {
                platform = OperatingSystem.Linux;
            } else
            {
                platform = OperatingSystem.Other;
            }
        }
        return platform;
    }
}
