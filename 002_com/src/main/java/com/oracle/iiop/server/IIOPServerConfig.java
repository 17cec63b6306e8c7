package com.oracle.iiop.server;

/**
 * Where the server's ORB listens.
 */
public class IIOPServerConfig
{
  private final String host;
  private final int port;

  public IIOPServerConfig(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }
}
