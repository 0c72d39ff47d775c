/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package app.error;

public class ConfigException
  extends Exception
{
  public ConfigException(String msg)
  {
    super(msg);
  }
}
