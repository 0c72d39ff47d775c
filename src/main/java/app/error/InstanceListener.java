/*
 * Callbacks that InstanceGuard invokes for another start, a shutdown request, and manager or
 * backup client connections.
 */
package app.error;

import java.net.Socket;

public abstract interface InstanceListener
{
  public abstract void onNewInstance();
  
  public abstract void onShutdown();
  
  public abstract void onManagerConnect(Socket paramSocket);
  
  public abstract void onBackupConnect(Socket paramSocket);
}
