/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package app.error;

public class FileException extends Exception
{

    public FileException(String message)
    {
        super(message);
    }
}
