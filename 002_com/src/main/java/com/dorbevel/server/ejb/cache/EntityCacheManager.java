/*
 * Keeps the descriptors of beans whose entities are cached and acts on their caches at two points.
 * afterCompletion empties every cache when a transaction ends rolled back, and removeExpired, run
 * by CacheManagerTask, drops entries older than each bean's TTL. Registration and the descriptor
 * snapshot are synchronized on the single instance, but both loops work on a copied list.
 */
package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.util.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;

/**
 * Knows the beans whose entities are cached across transactions. A transaction that rolls back
 * may have left its changes in the caches, so they are emptied then.
 */
public class EntityCacheManager
{
  public static final boolean DEBUG = AbstractCacheManager.DEBUG;

  private static final EntityCacheManager INSTANCE = new EntityCacheManager();

  /**
   * Bean name to BeanDescriptor; registering a name again replaces the earlier descriptor.
   */
  private final Map descriptors = new HashMap();
  private TaskManager taskManager;

  public static EntityCacheManager instance()
  {
    return INSTANCE;
  }

  public static void debug(int level, String message)
  {
    AbstractCacheManager.debug(level, message);
  }

  public synchronized void registerDescriptor(String name, BeanDescriptor descriptor)
  {
    descriptors.put(name, descriptor);
  }

  /**
   * The task manager that wakes the CacheManagerTask.
   */
  public synchronized void registerCacheManagerTask(TaskManager taskManager)
  {
    this.taskManager = taskManager;
  }

  /**
   * The copy is taken under the lock so the loops need not hold it, and a bean registered
   * meanwhile cannot disturb their iteration.
   */
  private synchronized List getDescriptors()
  {
    return new ArrayList(descriptors.values());
  }

  public void beforeCompletion()
  {
    if (DEBUG)
      debug(2, "beforeCompletion, " + descriptors.size() + " cached beans");
  }

  public void afterCompletion(int status)
  {
    // Only a rollback empties caches; any other status leaves them as they are.
    if (status != Status.STATUS_ROLLEDBACK)
      return;
    for (Iterator i = getDescriptors().iterator(); i.hasNext(); )
    {
      BeanDescriptor descriptor = (BeanDescriptor)i.next();
      // Beans without a cache are skipped, and each cache is emptied whole, not just the entries
      // the transaction touched.
      if (descriptor.getCache() != null)
        descriptor.getCache().clear();
    }
    if (DEBUG)
      debug(1, "rollback, entity caches emptied");
  }

  void removeExpired()
  {
    for (Iterator i = getDescriptors().iterator(); i.hasNext(); )
    {
      BeanDescriptor descriptor = (BeanDescriptor)i.next();
      if (descriptor.getCache() != null)
      {
        // Each cache gets its own bean's TTL; the returned count serves only the debug message.
        int removed = descriptor.getCache().removeExpired(descriptor.getTTL());
        if (DEBUG && removed > 0)
          debug(2, removed + " expired entries of " + descriptor.getName() + " removed");
      }
    }
  }
}
