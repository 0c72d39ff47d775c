/*
 * Checked exception holding just a message; callers must declare or catch it.
 */
package app.error;

public class KeyException extends Exception
{

    public KeyException(String message)
    {
        super(message);
    }
}
