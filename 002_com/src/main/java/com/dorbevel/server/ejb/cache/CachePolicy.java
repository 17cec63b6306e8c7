package com.dorbevel.server.ejb.cache;

/**
 * Decides when an entry of the entity cache is too old to be used.
 */
public class CachePolicy
{
  /**
   * Entries live for the bean's TTL in seconds; a TTL of 0 or less, or Integer.MAX_VALUE, never
   * expires.
   */
  public static final CachePolicy DEFAULT_POLICY = new CachePolicy();

  public boolean isExpired(long storedAt, int ttl, long now)
  {
    // Seconds times 1000L gives milliseconds without int overflow. For example, a TTL of 60
    // expires an entry once it is more than 60000 ms old.
    return ttl > 0 && ttl != Integer.MAX_VALUE && now - storedAt > ttl * 1000L;
  }
}
