/*
 * Adapts a byte OutputStream onto a character Writer by decoding bytes with the named charset, or
 * with the platform default when none is given. Every write passes through decode, which holds
 * back in pending any multi-byte sequence that is split across writes. close decodes what remains
 * as end of input, then closes the writer. Malformed or unmappable bytes become replacement
 * characters instead of errors.
 */
package app.error;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class WriterOutputStream
  extends OutputStream
{
  protected Writer writer;
  protected String charsetName;
  /**
   * One-byte buffer shared by write(int) and close.
   */
  private byte[] single = new byte[1];
  private byte[] pending = new byte[0];
  private CharsetDecoder decoder;
  
  private void decode(byte[] b, int off, int len, boolean endOfInput)
    throws IOException
  {
    // The decoder is created lazily, so an unknown charset name surfaces on the first write or
    // close as UnsupportedEncodingException, not in the constructor.
    if (this.decoder == null) {
      try {
        Charset cs = this.charsetName == null ? Charset.defaultCharset() : Charset.forName(this.charsetName);
        this.decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      } catch (IllegalArgumentException e) {
        throw new UnsupportedEncodingException(this.charsetName);
      }
    }
    byte[] all = new byte[this.pending.length + len];
    System.arraycopy(this.pending, 0, all, 0, this.pending.length);
    System.arraycopy(b, off, all, this.pending.length, len);
    ByteBuffer in = ByteBuffer.wrap(all);
    // The buffer is sized so one pass normally fits. On overflow the loop writes the chars
    // produced so far, clears the buffer and decodes again.
    CharBuffer out = CharBuffer.allocate(all.length + 2);
    CoderResult r;
    do {
      r = this.decoder.decode(in, out, endOfInput);
      this.writer.write(out.array(), 0, out.position());
      out.clear();
    } while (r.isOverflow());
    // Bytes the decoder could not use yet, such as the first byte of a two-byte UTF-8 character,
    // are kept and prefixed to the next call's input.
    this.pending = new byte[in.remaining()];
    in.get(this.pending);
  }
  
  public WriterOutputStream(Writer w, String charsetName)
  {
    this.writer = w;
    this.charsetName = charsetName;
  }
  
  public WriterOutputStream(Writer w)
  {
    this.writer = w;
  }
  
  public void close()
    throws IOException
  {
    decode(this.single, 0, 0, true);
    this.writer.close();
    this.writer = null;
    this.charsetName = null;
  }
  
  public void flush()
    throws IOException
  {
    this.writer.flush();
  }
  
  public void write(byte[] byte_array)
    throws IOException
  {
    decode(byte_array, 0, byte_array.length, false);
  }
  
  public void write(byte[] byte_array, int off, int len)
    throws IOException
  {
    decode(byte_array, off, len, false);
  }
  
  public synchronized void write(int b)
    throws IOException
  {
    this.single[0] = ((byte)b);
    write(this.single);
  }
}
