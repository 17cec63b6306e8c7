package com.dorbevel.server.ejb.cache;

/**
 * Changes of a transaction could not be brought into the entity cache.
 */
public class CacheManagerException extends Exception
{
  /**
   * Carries only a message; no cause is kept.
   */
  public CacheManagerException(String message)
  {
    super(message);
  }
}
