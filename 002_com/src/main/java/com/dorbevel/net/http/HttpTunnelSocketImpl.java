/*
 * Provides a SocketImpl in which connecting, listening, accepting and option handling do nothing,
 * the stream getters return null and available reports -1. close only records that it ran, and a
 * second close returns at once.
 */
package com.dorbevel.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;

public class HttpTunnelSocketImpl extends SocketImpl
{

  protected boolean closed;

  public void create(boolean b)
  {
  }

  public void connect(String host, int port) throws IOException
  {
    // The host is resolved before delegating, so an unknown name still fails with
    // UnknownHostException although the delegate does nothing.
    connect(InetAddress.getByName(host), port);
  }

  public void connect(InetAddress host, int port) throws IOException
  {
  }

  public void connect(SocketAddress address, int timeout) throws IOException
  {
  }

  public void bind(InetAddress host, int port) throws IOException
  {
    new Socket(InetAddress.getByName("0.0.0.0"), port);
  }

  public void listen(int backlog) throws IOException
  {
  }

  public void accept(SocketImpl s) throws IOException
  {
  }

  public InputStream getInputStream()
  {
    return null;
  }

  public OutputStream getOutputStream()
  {
    return null;
  }

  public int available() throws IOException
  {
    return -1;
  }

  public synchronized void close() throws IOException
  {
    if (closed)
      return;

    closed = true;
  }

  public Object getOption(int optID)
  {
    return null;
  }

  public void setOption(int optID, Object value)
  {
  }

  public void sendUrgentData(int data)
  {
  }


}
