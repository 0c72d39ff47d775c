/*
 * Runs the accept loop for the single-instance port. Each connection sends one line, which is
 * trimmed and matched against the command strings that InstanceGuard defines, and a match is
 * forwarded to InstanceGuard's notify methods. The new-instance, shutdown and manager commands are
 * acted on only for loopback callers, while the backup command is accepted from any address.
 * Manager and backup connections are not closed by the loop. Each is handed to a catch block
 * inside an exception that carries its socket, and the catch block passes it to InstanceGuard;
 * every other connection is closed after its line is read.
 */
package app.error;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

final class CommandListener
  implements Runnable
{
  final ServerSocket serverSocket;
  
  CommandListener(ServerSocket server)
  {
    this.serverSocket = server;
  }
  
  public void run()
  {
    boolean isStopped = false;
    
    // The loop ends when the server socket is found closed or when any I/O error occurs, including
    // one thrown by accept.
    while (!isStopped) {
      if (this.serverSocket.isClosed())
      {
        isStopped = true;
      }
      else
      {
        try
        {
          Socket clientSocket = this.serverSocket.accept();
          BufferedReader in = 
            new BufferedReader(new InputStreamReader(clientSocket
            
            .getInputStream()));
          String line = in.readLine();
          line = line == null ? null : line.trim();
          boolean fromLocalHost = clientSocket.getInetAddress() != null && 
            clientSocket.getInetAddress().isLoopbackAddress();
          // Trimming the constant as well as the line lets the constants keep their trailing
          // newline, which readLine has already dropped from the input.
          if (fromLocalHost && "$$NewInstance$$\n".trim().equals(line)) {
            InstanceGuard.notifyNewInstance();
          }
          if (fromLocalHost && "$$SHUTDOWN$$\n".trim().equals(line)) {
            InstanceGuard.notifyShutdown();
          }
          if (fromLocalHost && "$$MANAGERCOMM$$\n".trim().equals(line))
          {
            OutputStream out = clientSocket.getOutputStream();
            if (InstanceGuard.statusProvider != null) {
              out.write(
                InstanceGuard.statusProvider.toPropertiesString().getBytes());
            }
            out.close();
            // closing the stream ends the status reply, which the caller reads to its end
            throw new ManagerClientException(clientSocket);
          }
          if ("$$BACKUPCLIENTCOMM_KEY$$\n".trim().equals(line))
          {
            throw new BackupClientException(clientSocket);
          }
          in.close();
          clientSocket.close();
        }
        catch (ManagerClientException mce)
        {
          InstanceGuard.notifyManagerConnect(mce.client);
        }
        catch (BackupClientException bce)
        {
          InstanceGuard.notifyBackupConnect(bce.client);
        }
        catch (IOException ex)
        {
          isStopped = true;
        }
      }
    }
  }
}
