/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package app.error;

public class CommandException
  extends Exception
{
  public CommandException(String message)
  {
    super(message);
  }
}
