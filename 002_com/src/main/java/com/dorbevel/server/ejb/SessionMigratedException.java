package com.dorbevel.server.ejb;

import java.rmi.NoSuchObjectException;

/**
 * Thrown when a stateful session has moved to another cluster node, so the client side handler
 * can look it up there again.
 */
public class SessionMigratedException extends NoSuchObjectException
{
  public SessionMigratedException(String message)
  {
    // This is a NoSuchObjectException, so callers that handle only that type still catch it.
    super(message);
  }
}
