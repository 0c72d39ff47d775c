/*
 * Checked exception that carries a connected Socket in its public client field.
 */
package app.error;

import java.net.Socket;

public class BackupClientException
  extends Exception
{
  public Socket client = null;
  
  public BackupClientException(Socket client)
  {
    this.client = client;
  }
}
