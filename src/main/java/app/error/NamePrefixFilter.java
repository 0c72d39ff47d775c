/*
 * FilenameFilter passing names that start with the prefix, case-sensitively and ignoring the
 * directory; an empty prefix passes every name, and setPrefix must precede accept.
 */
package app.error;

import java.io.File;
import java.io.FilenameFilter;

public class NamePrefixFilter implements FilenameFilter
{

    private String prefix;

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    @Override
    public boolean accept(File dir, String name)
    {
        if (name.startsWith(prefix))
        {
            return true;
        }
        return false;
    }
}
