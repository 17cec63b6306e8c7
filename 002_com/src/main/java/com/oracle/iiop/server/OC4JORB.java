package com.oracle.iiop.server;

/**
 * The server's ORB: an ORB that knows the address it listens on.
 */
public abstract class OC4JORB extends org.omg.CORBA.ORB
{
  protected IIOPServerConfig config;

  public IIOPServerConfig getConfig()
  {
    return config;
  }
}
