package com.dorbevel.server.ejb.cache;

/**
 * Periodic task that drops expired entries from the entity caches; the task manager wakes it at
 * the smallest TTL of the cached beans.
 */
public class CacheManagerTask implements Runnable
{
  private static final CacheManagerTask INSTANCE = new CacheManagerTask();

  private int wakeInterval = Integer.MAX_VALUE;

  public static CacheManagerTask instance()
  {
    return INSTANCE;
  }

  /**
   * Milliseconds between runs; Integer.MAX_VALUE while no bean expires its entries.
   */
  public synchronized int getWakeInterval()
  {
    return wakeInterval;
  }

  /**
   * Takes a bean's TTL in seconds into account.
   */
  public synchronized void updateTTL(int ttl)
  {
    // Only ever shrinks the interval. The long product avoids int overflow, and since it is below
    // an int it fits back; for example, a TTL of 30 gives 30000 ms.
    if (ttl > 0 && ttl != Integer.MAX_VALUE && ttl * 1000L < wakeInterval)
      wakeInterval = ttl * 1000;
  }

  public void run()
  {
    EntityCacheManager.instance().removeExpired();
  }
}
