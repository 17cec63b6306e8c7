/*
 * Supplies a fresh HttpTunnelSocketImpl for each socket created through this SocketImplFactory.
 */
package com.dorbevel.net.http;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class HttpTunnelSocketImplFactory implements SocketImplFactory
{

  public HttpTunnelSocketImplFactory()
  {
  }

  public SocketImpl createSocketImpl()
  {
    return new HttpTunnelSocketImpl();
  }

}
