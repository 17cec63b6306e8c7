package com.dorbevel.server;

/**
 * Hands each transaction its own cache of enlisted entity beans.
 */
public class ApplicationServerTransactionEntityBeanCacheManager
{
  /**
   * Every call returns a new, empty cache; nothing is shared between callers.
   */
  public static ApplicationServerTransactionBeanCache getEntityBeanCache()
  {
    return new ApplicationServerTransactionBeanCache();
  }
}
