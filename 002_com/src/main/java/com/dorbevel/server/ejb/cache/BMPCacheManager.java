/*
 * Gives bean-managed entities one shared cache manager, created when the class loads.
 */
package com.dorbevel.server.ejb.cache;

/**
 * Cache manager of bean-managed entities.
 */
public class BMPCacheManager extends AbstractCacheManager
{
  private static final BMPCacheManager INSTANCE = new BMPCacheManager();

  public static BMPCacheManager instance()
  {
    return INSTANCE;
  }
}
