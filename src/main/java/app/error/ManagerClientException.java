/*
 * Checked exception that carries a connected Socket in its public client field.
 */
package app.error;

import java.net.Socket;

public class ManagerClientException
  extends Exception
{
  public Socket client = null;
  
  public ManagerClientException(Socket client)
  {
    this.client = client;
  }
}
