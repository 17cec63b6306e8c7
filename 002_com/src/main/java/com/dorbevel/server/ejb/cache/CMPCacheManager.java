/*
 * Holds the single CMPCacheManager, reached through instance(); all its behaviour comes from
 * AbstractCacheManager.
 */
package com.dorbevel.server.ejb.cache;

/**
 * Cache manager of container-managed entities.
 */
public class CMPCacheManager extends AbstractCacheManager
{
  private static final CMPCacheManager INSTANCE = new CMPCacheManager();

  public static CMPCacheManager instance()
  {
    return INSTANCE;
  }
}
