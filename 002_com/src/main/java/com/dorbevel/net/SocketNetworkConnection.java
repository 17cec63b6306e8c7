/*
 * Adapts a java.net.Socket to NetworkConnection by passing each call straight to the socket, so
 * the socket's own rules govern the streams, the timeout and closing.
 */
package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketNetworkConnection implements NetworkConnection
{
  private final Socket socket;

  public SocketNetworkConnection(Socket socket)
  {
    this.socket = socket;
  }

  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  public InetAddress getLocalAddress()
  {
    return socket.getLocalAddress();
  }

  public int getPort()
  {
    return socket.getPort();
  }

  public void setTimeout(int timeout) throws IOException
  {
    // setSoTimeout takes milliseconds and treats 0 as no timeout.
    socket.setSoTimeout(timeout);
  }

  public String getTypeDescription()
  {
    return "socket " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
  }

  public void close() throws IOException
  {
    socket.close();
  }
}
