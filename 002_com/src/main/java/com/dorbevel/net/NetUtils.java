/*
 * Keeps one shared IPv4 wildcard address, built from four zero bytes when the class loads.
 */
package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils
{
  /**
   * The wildcard address 0.0.0.0: bind on all interfaces.
   */
  public static final InetAddress ZERO_ADDRESS = zeroAddress();

  private static InetAddress zeroAddress()
  {
    try
    {
      return InetAddress.getByAddress(new byte[4]);
    }
    catch (UnknownHostException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }
}
