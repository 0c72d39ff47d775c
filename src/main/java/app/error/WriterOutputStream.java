package app.error;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterOutputStream
  extends OutputStream
{
  protected Writer writer;
  protected String charsetName;
  private byte[] single = new byte[1];
  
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
    if (this.charsetName == null) {
      this.writer.write(new String(byte_array));
    } else {
      this.writer.write(new String(byte_array, this.charsetName));
    }
  }
  
  public void write(byte[] byte_array, int off, int len)
    throws IOException
  {
    if (this.charsetName == null) {
      this.writer.write(new String(byte_array, off, len));
    } else {
      this.writer.write(new String(byte_array, off, len, this.charsetName));
    }
  }
  
  public synchronized void write(int b)
    throws IOException
  {
    this.single[0] = ((byte)b);
    write(this.single);
  }
}
