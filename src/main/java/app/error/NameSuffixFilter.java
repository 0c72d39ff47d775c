/*
 * FilenameFilter passing names that end with the suffix, e.g. ".log" accepts "app.log" but not
 * "app.LOG"; the directory is ignored and setSuffix must precede accept.
 */
package app.error;

import java.io.File;
import java.io.FilenameFilter;

public class NameSuffixFilter implements FilenameFilter
{

    private String suffix;

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    public String getSuffix()
    {
        return suffix;
    }

    @Override
    public boolean accept(File dir, String name)
    {
        if (name.endsWith(suffix))
        {
            return true;
        }
        return false;
    }
}
