/*
 * Checked exception built from a message string alone, without a wrapped cause.
 */
package app.error;

public class ValueException extends Exception
{

    public ValueException(String message)
    {
        super(message);
    }
}
