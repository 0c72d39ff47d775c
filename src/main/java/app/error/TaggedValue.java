/*
 * Immutable holder of an integer code, an enabled flag and a label; the constructor's value
 * argument becomes the enabled flag, and toString returns the label unchanged.
 */
package app.error;

public class TaggedValue
{

    private int code = 0;
    private boolean enabled = false;
    private String label = "";

    public TaggedValue(int code, boolean value, String label)
    {
        this.code = code;
        this.enabled = value;
        this.label = label;
    }

    public int getCode()
    {
        return code;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getLabel()
    {
        return label;
    }

    /** The label is the name of the row it was loaded from. */
    public String getName()
    {
        return label;
    }

    @Override
    public String toString()
    {
        return this.label;
    }
}
