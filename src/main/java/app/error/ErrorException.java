package app.error;

/**
 * Checked exception carrying only a message for a failed request step.
 */
public class ErrorException extends Exception
{

    /**
     * Only the message is kept; no cause is chained to it.
     */
    public ErrorException(String message)
    {
        super(message);
    }
}
