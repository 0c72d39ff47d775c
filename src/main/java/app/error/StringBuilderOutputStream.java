/*
 * Appends each int passed to write to a shared StringBuilder as one char cast, with no charset
 * decoding.
 */
package app.error;

import java.io.OutputStream;

public class StringBuilderOutputStream
  extends OutputStream
{
  protected StringBuilder buffer;
  
  public StringBuilderOutputStream(StringBuilder buffer)
  {
    this.buffer = buffer;
  }
  
  public void write(int b)
  {
    this.buffer.append((char)b);
  }
}
