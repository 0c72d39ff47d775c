/*
 * FileFilter accepting files last modified at or after the threshold, inclusive, so with equal
 * thresholds it and ModifiedBeforeFilter split any file set exactly. setThreshold must precede
 * accept.
 */
package app.error;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class ModifiedAfterFilter implements FileFilter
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
        if (file.lastModified() >= threshold.getTime())
        {
            return true;
        }
        return false;
    }
}
