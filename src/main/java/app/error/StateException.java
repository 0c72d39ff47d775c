/*
 * Checked exception whose only state is the message passed to Exception.
 */
package app.error;

public class StateException extends Exception
{

    public StateException(String message)
    {
        super(message);
    }
}
