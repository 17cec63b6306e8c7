package com.dorbevel.net;

import java.net.InetAddress;

/**
 * Knows the address of the remote party (a request's client, a connection's peer).
 */
public interface AddressContainer
{
  /**
   * The address of the remote party, not the local one.
   */
  InetAddress getInetAddress();
}
