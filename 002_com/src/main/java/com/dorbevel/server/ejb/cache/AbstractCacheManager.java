package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

/**
 * Base of the cache managers of BMP and CMP entities; the generated entity code reads cached
 * state through clone.
 */
public abstract class AbstractCacheManager extends CachePolicy
{
  /**
   * Read once from the system property ejb.cache.debug when the class loads; later changes to the
   * property are not seen.
   */
  public static final boolean DEBUG = Boolean.getBoolean("ejb.cache.debug");

  public static void debug(int level, String message)
  {
    System.out.println("[EJB cache " + level + "] " + Thread.currentThread().getName() + ": " + message);
  }

  /**
   * The cached state of the entity with key copied into dest, or null when not cached.
   */
  public Object clone(Object key, BeanDescriptor descriptor, Object dest)
  {
    return descriptor.cloneFromCache(key, dest);
  }
}
