/*
 * Converts strings to and from Base64 through commons-codec, using UTF-8 or a named charset, and
 * builds random alphanumeric strings. Charset and encoding failures leave the encode and decode
 * methods unchecked through sneakyThrow. The encodeSafe variants catch those failures and return
 * the input unchanged.
 */
package app.error;

import org.apache.commons.codec.binary.Base64;

public class Base64Util
{
  public static String encode(String val)
  {
    try
    {
      return Base64.encodeBase64String(val.getBytes("UTF-8"));
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * If encoding throws, the original text comes back as it was, so a null input returns null
   * instead of throwing.
   */
  public static String encodeSafe(String val)
  {
    try
    {
      return encode(val);
    }
    catch (Exception ex) {}
    return val;
  }
  
  public static String encode(String val, String encoding)
  {
    try
    {
      return Base64.encodeBase64String(val.getBytes(encoding));
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public static String encodeSafe(String val, String encoding)
  {
    try
    {
      return encode(val, encoding);
    }
    catch (Exception ex) {}
    return val;
  }
  
  public static String decode(String val)
  {
    try
    {
      return new String(Base64.decodeBase64(val), "UTF-8");
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public static String decode(String val, String encoding)
  {
    try
    {
      return new String(Base64.decodeBase64(val), encoding);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Each character is drawn from the 62 letters and digits by scaling Math.random to an index, so
   * len 3 runs the loop three times and len 0 gives an empty string.
   */
  public static String randomString(int len)
  {
    String randomStr = "";
    while (len-- != 0)
    {
      int character = (int)(Math.random() * "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length());
      
      randomStr = randomStr + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(character);
    }
    return randomStr;
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is erased, so the original throwable leaves as it is. The RuntimeException
    // return type only lets callers write throw sneakyThrow(...) to satisfy the compiler.
    throw (T)thrown;
  }
}
