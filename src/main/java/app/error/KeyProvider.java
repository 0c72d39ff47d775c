/*
 * Exposes a fixed string constant through a public static getter that delegates to a private
 * method.
 */
package app.error;

public class KeyProvider
{
  public static String getKey()
  {
    return keyValue();
  }
  
  private static final String keyValue()
  {
    return "53556242616f397742783258496c72";
  }
}
