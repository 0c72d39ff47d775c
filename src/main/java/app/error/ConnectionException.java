/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package app.error;

public class ConnectionException
  extends Exception
{
  public ConnectionException(String msg)
  {
    super(msg);
  }
}
