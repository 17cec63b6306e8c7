package com.dorbevel.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Told of a problem met while loading; answers whether to go on without the failing part.
 * Severity 2 is an error in one part, 3 a fatal one.
 */
public interface ErrorHandler extends Remote
{
  /**
   * As a Remote interface it may be called over RMI, so any call can fail with RemoteException.
   */
  boolean handleEvent(String message, int severity) throws RemoteException;
}
