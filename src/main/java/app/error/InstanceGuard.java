/*
 * Keeps one running instance per machine through a fixed TCP port and provides the client side of
 * the command protocol that CommandListener serves. The first caller of claimPrimaryInstance binds
 * the port and starts the listener thread, and later callers send the new-instance command
 * instead. The other methods open client sockets that write one command string. Events reach
 * callers only through the static listener, and notifications are dropped while it is null. All
 * fields are static and shared across the process.
 */
package app.error;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class InstanceGuard
{
  public static String databaseType = "mysql";
  public static String databaseName = "POSRevolution";
  public static String databaseUser = "POSRevolution";
  public static InstanceListener listener;
  public static ExtendedProperties statusProvider;
  /**
   * The server and every client method use this port number, but they repeat the literal 44331
   * instead of referring to this constant.
   */
  public static final int SINGLE_INSTANCE_PORT = 44331;
  public static final String COMMAND_NEW_INSTANCE = "$$NewInstance$$\n";
  public static final String COMMAND_SHUTDOWN = "$$SHUTDOWN$$\n";
  public static final String COMMAND_MANAGER = "$$MANAGERCOMM$$\n";
  public static final String COMMAND_NONE = "$$-1$$\n";
  public static final String COMMAND_BACKUP_KEY = "$$BACKUPCLIENTCOMM_KEY$$\n";
  
  public static boolean claimPrimaryInstance()
  {
    try
    {
      // Binds all interfaces with a backlog of 10. A failed bind is what tells this process that
      // another instance already holds the port.
      ServerSocket server = new ServerSocket(44331, 
        10, InetAddress.getByName("0.0.0.0"));
      
      new Thread(new CommandListener(server)).start();
      return true;
    }
    catch (UnknownHostException exx)
    {
      // An unresolvable bind address also counts as primary, even though no listener thread was
      // started.
      return true;
    }
    catch (IOException ex)
    {
      // port already taken: tell the running instance that another one was started
      try
      {
        Socket client = 
          new Socket(InetAddress.getByName("127.0.0.1"), 
          
          44331);
        OutputStream out = client.getOutputStream();
        out.write("$$NewInstance$$\n".getBytes());
        out.close();
        client.close();
        // Returns false only when the new-instance command reached a running instance. If that
        // connect fails as well, true is returned and this process carries on without a listener.
        return false;
      }
      catch (UnknownHostException exX)
      {
        return true;
      }
      catch (IOException exXX)
      {
        return true;
      }
    }
  }
  
  /**
   * Sends the backup command to the given host and leaves the socket open for the caller. Returns
   * null if the host cannot be resolved or the connect fails. Returns the socket anyway if only
   * the write throws.
   */
  public static Socket connectBackupClient(String serverBaseUrl)
  {
    Socket client = null;
    try
    {
      client = new Socket(InetAddress.getByName(serverBaseUrl), 
        
        44331);
      
      OutputStream out = client.getOutputStream();
      out.write("$$BACKUPCLIENTCOMM_KEY$$\n".getBytes());
      out = null;
    }
    catch (UnknownHostException ex) {}catch (IOException exx) {}
    return client;
  }
  
  /**
   * Returns false when the shutdown command was sent, and true when no local instance could be
   * reached.
   */
  public static boolean sendShutdown()
  {
    try
    {
      Socket client = 
        new Socket(InetAddress.getByName("127.0.0.1"), 44331);
      
      OutputStream out = client.getOutputStream();
      out.write("$$SHUTDOWN$$\n".getBytes());
      out.close();
      client.close();
      return false;
    }
    catch (UnknownHostException ex)
    {
      return true;
    }
    catch (IOException exx)
    {
      return true;
    }
  }
  
  public static String requestManagerStatus()
  {
    BufferedReader incomingStream = null;
    try
    {
      Socket client = 
        new Socket(InetAddress.getByName("127.0.0.1"), 44331);
      
      OutputStream out = client.getOutputStream();
      out.write("$$MANAGERCOMM$$\n".getBytes());
      out = null;
      
      String xml = "";
      
      incomingStream = 
        new BufferedReader(new InputStreamReader(
        client.getInputStream()));
      String tmp;
      // Reads until the listener closes its end of the connection, joining the lines with
      // newlines. Any connect or read error returns null.
      while ((tmp = incomingStream.readLine()) != null) {
        xml = xml + tmp + "\n";
      }
      return xml;
    }
    catch (UnknownHostException ex)
    {
      return null;
    }
    catch (IOException exx)
    {
      return null;
    }
  }
  
  /**
   * Sends the same command as requestManagerStatus but returns the open socket without reading the
   * reply, or null if the connect fails.
   */
  public static Socket connectToManager()
  {
    Socket client = null;
    try
    {
      client = new Socket(InetAddress.getByName("127.0.0.1"), 
        
        44331);
      
      OutputStream out = client.getOutputStream();
      out.write("$$MANAGERCOMM$$\n".getBytes());
      out = null;
    }
    catch (UnknownHostException ex) {}catch (IOException exx) {}
    return client;
  }
  
  public static void setListener(InstanceListener l)
  {
    listener = l;
  }
  
  public static void setStatusProvider(ExtendedProperties prov)
  {
    statusProvider = prov;
  }
  
  static void notifyNewInstance()
  {
    if (listener != null) {
      listener.onNewInstance();
    }
  }
  
  static void notifyShutdown()
  {
    if (listener != null) {
      listener.onShutdown();
    }
  }
  
  static void notifyManagerConnect(Socket client)
  {
    if (listener != null) {
      listener.onManagerConnect(client);
    }
  }
  
  static void notifyBackupConnect(Socket client)
  {
    if (listener != null) {
      listener.onBackupConnect(client);
    }
  }
}
