package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

/**
 * Thrown when the call timeout ran out while waiting for a free bean instance.
 */
public class TimeoutExpiredException extends RemoteException
{
  public TimeoutExpiredException(String message)
  {
    // takeInstance throws this as a RemoteException when the call timeout runs out.
    super(message);
  }
}
