/*
 * FileFilter accepting files last modified strictly before the threshold; File.lastModified
 * returns 0 for a missing file, so such files pass for any threshold after the epoch. setThreshold
 * must precede accept.
 */
package app.error;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class ModifiedBeforeFilter implements FileFilter
{

    private Date threshold;

    public void setThreshold(Date threshold)
    {
        this.threshold = threshold;
    }

    public Date getThreshold()
    {
        return threshold;
    }

    @Override
    public boolean accept(File file)
    {
        if (file.lastModified() < threshold.getTime())
        {
            return true;
        }
        return false;
    }
}
