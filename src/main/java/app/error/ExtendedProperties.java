/*
 * Extends java.util.Properties with loading from text, streams or files, saving back to a
 * remembered path, merging, array views of keys, values and entries, JSON-like and key=value text
 * dumps, and typed getters. The path recorded by the File constructor, load(String), setFile or
 * setFilePath is the one save() writes to. The constructors, load(String) and saveToFile swallow
 * every exception, so failures show up only as missing entries or an unwritten file. Typed getters
 * read through getProperty and convert with the protected helpers; the numeric and boolean ones
 * return 0 or false for an absent key.
 */
package app.error;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExtendedProperties extends Properties
{

    /**
     * Null until a path is given, in which case save() passes null to new File and throws
     * NullPointerException.
     */
    private String filePath;

    public ExtendedProperties()
    {}

    /**
     * Parses properties text such as a=1 and b=2 on separate lines; a parse error is ignored and
     * keeps whatever entries were read before it.
     */
    public ExtendedProperties(String content)
    {
        try
        {
            this.load(new StringReader(content));
        } catch (Exception e)
        {
        }
    }

    public ExtendedProperties(InputStream inputStream)
    {
        try
        {
            this.load(inputStream);
        } catch (Exception e)
        {
        }
    }

    public ExtendedProperties(File file)
    {
        // The path is stored before opening, so even when the file is missing or unreadable save()
        // later writes to it.
        filePath = file.getPath();
        try (FileInputStream inputStream = new FileInputStream(file))
        {
            this.load(inputStream);
        } catch (Exception e)
        {
        }
    }

    /**
     * Loads the properties file at path (read errors leave the entries read so far) and keeps
     * the path for save().
     */
    public ExtendedProperties load(String path)
    {
        filePath = path;
        try (FileInputStream inputStream = new FileInputStream(path))
        {
            this.load(inputStream);
        } catch (Exception e)
        {
        }
        return this;
    }

    public void setFile(File file)
    {
        filePath = file.getPath();
    }

    public void setFilePath(String path)
    {
        this.filePath = path;
    }

    /**
     * Doubles each backslash before storing, e.g. the value C:\temp is kept as C:\\temp.
     */
    public void putEscaped(String key, String value)
    {
        this.put(key, value.replace("\\", "\\\\"));
    }

    public void removeKey(String key)
    {
        if (containsKey(key))
        {
            super.remove(key);
        }
    }

    public void saveAs(String path)
    {
        saveToFile(new File(path));
    }

    public void save()
    {
        saveToFile(new File(this.filePath));
    }

    /**
     * Overwrites the file with store output, whose header comment carries the current time; write
     * errors are ignored and never reach the caller.
     */
    public void saveToFile(File file)
    {
        try (FileWriter writer = new FileWriter(file))
        {
            this.store(writer,
                    "Content as at " + new Date());
        } catch (Exception e)
        {
        }
    }

    public ExtendedProperties merge(ExtendedProperties toMerge)
    {
        // Entries of toMerge overwrite same-named keys here; returns this so calls can be chained.
        this.putAll(toMerge);
        return this;
    }

    public String[] getSortedKeys()
    {
        String[] keys = getKeys();
        Arrays.sort(keys);
        return keys;
    }

    public String[] getKeys()
    {
        String[] keys = new String[this.size()];
        // count starts at -1 and is pre-incremented, so the first key lands at index 0; order is
        // the table's enumeration order, not insertion order.
        int count = -1;
        Enumeration<Object> keys2 = this.keys();
        while (keys2.hasMoreElements())
        {
            keys[++count] = keys2.nextElement().toString();
        }
        return keys;
    }

    public String[] getValues()
    {
        String[] values = new String[this.size()];
        int count = -1;
        for (Object value : this.values())
        {
            values[++count] = value.toString();
        }
        return values;
    }

    public String[][] getEntries()
    {
        // Each row is {key, value} taken from one entry, so pairs stay matched whatever order the
        // hash table yields.
        String[][] entries = new String[this.size()][2];
        int count = -1;
        Set<Map.Entry<Object, Object>> entrySet = this.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet)
        {
            ++count;
            entries[count][0] = entry.getKey().toString();
            entries[count][1] = entry.getValue().toString();
        }
        return entries;
    }

    public String toJsonString()
    {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Object, Object>> entrySet = this.entrySet();
        for (Map.Entry<Object, Object> current : entrySet)
        {
            Object currentValue = current.getValue();
            if (currentValue != null)
            {
                sb.append("'" + current.getKey() + "':'"
                        + currentValue.toString() + "',");
            }
        }
        String string = sb.toString();
        // Each pair ends with a comma and trimTrailing drops the last one: a=1 and b=2 give
        // 'a':'1','b':'2', and then {'a':'1','b':'2'} in table order; an empty table gives {}.
        return "{" + trimTrailing(string, ',') + "}";
    }

    /**
     * Writes raw key=value lines with no escaping, each ending in a newline; an empty table gives
     * an empty string.
     */
    public String toPropertiesString()
    {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Object, Object>> entrySet = this.entrySet();
        for (Map.Entry<Object, Object> current : entrySet)
        {
            Object currentValue = current.getValue();
            if (currentValue != null)
            {
                sb.append(current.getKey() + "=" + currentValue.toString()
                        + "\n");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return null;
    }

    /**
     * Removes at most one trailing remove character, so "a,," becomes "a,"; null and empty input
     * come back unchanged.
     */
    protected String trimTrailing(String string, char remove)
    {
        if (string == null)
        {
            return null;
        } else if (string.equalsIgnoreCase(""))
        {
            return string;
        } else
        {
            int length = string.length();
            if (string.charAt(length - 1) == remove)
            {
                return string.substring(0, length - 1);
            }
        }
        return string;
    }

    protected float getFloat(String string)
    {
        if (string == null || string.isEmpty())
        {
            return 0f;
        } else
        {
            // Throws NumberFormatException on non-numeric text, unlike toInt and getLong.
            return Float.parseFloat(string);
        }
    }

    /**
     * Null or empty gives 0; as with getFloat, other non-numeric text makes parseDouble throw.
     */
    protected double getDouble(String string)
    {
        if (string == null || string.isEmpty())
        {
            return 0d;
        } else
        {
            return Double.parseDouble(string);
        }
    }

    /**
     * Null, empty or "false" give 0. Only the text before the first dot is parsed, so "3.9" gives
     * 3 and "-2.7" gives -2; anything Integer.parseInt then rejects, like "abc" or "3000000000",
     * gives 0.
     */
    protected int toInt(String string)
    {
        if (string == null || string.isEmpty())
        {
            return 0;
        } else if (string.equals("false"))
        {
            return 0;
        } else
        {
            if (string.contains("."))
            {
                String[] split = string.split("\\.");
                string = split[0];
            }
            try
            {
                return Integer.parseInt(string);
            } catch (Exception e)
            {
                return 0;
            }
        }
    }

    protected long getLong(String string)
    {
        if (string == null || string.isEmpty())
        {
            return 0L;
        } else
        {
            // Same truncation as toInt, e.g. "7.2" gives 7; "false" becomes 0 through the catch.
            if (string.contains("."))
            {
                String[] split = string.split("\\.");
                string = split[0];
            }
            try
            {
                return Long.parseLong(string);
            } catch (Exception e)
            {
                return 0L;
            }
        }
    }

    /**
     * Only "1" or "true" in any case are true; "0", "", null, "yes" and all other text are false.
     */
    protected boolean toBoolean(String string)
    {
        if (string == null)
        {
            return false;
        } else if (string.equals("1"))
        {
            return true;
        } else if (string.equals("0"))
        {
            return false;
        } else if (string.equals(""))
        {
            return false;
        } else
        {
            return string.equalsIgnoreCase("true");
        }
    }

    public String getString(String s)
    {
        // getProperty returns null for an absent key and also for a value stored through put that
        // is not a String.
        return getProperty(s);
    }

    public boolean getBoolean(String k)
    {
        return toBoolean(getProperty(k));
    }

    public boolean getFlag(String k)
    {
        Object property = getProperty(k);
        return toBoolean((String) property);
    }

    public long getLongValue(String k)
    {
        return getLong(getProperty(k));
    }

    public int getIntValue(String k)
    {
        return toInt(getProperty(k));
    }

    /**
     * getInt and getIntProperty both delegate to getIntValue, so all three give the same toInt
     * result.
     */
    public int getInt(String k)
    {
        return getIntValue(k);
    }

    public int getIntProperty(String k)
    {
        return getIntValue(k);
    }

    /** Whether the flag property k is on ("1" or "true"). */
    public boolean isAccessAllowedCsv(String k)
    {
        return getBoolean(k);
    }

    public double getDoubleValue(String k)
    {
        return getDouble(getProperty(k));
    }

    public float getFloatValue(String k)
    {
        Object property = getProperty(k);
        return getFloat((String) property);
    }
}
