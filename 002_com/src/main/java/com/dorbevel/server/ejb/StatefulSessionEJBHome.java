package com.dorbevel.server.ejb;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.LongLinkedEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBObject;

import oracle.dms.instrument.StateIntf;
import oracle.oc4j.admin.management.callbackinterfaces.StatefulSessionBeanCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;
import oracle.oc4j.admin.management.mbeans.StatefulSessionBean;

/**
 *  The class implementing the direct (not-indirect) access to the
 *     stateful EJB.
 */
public abstract class StatefulSessionEJBHome
  extends AbstractEJBHome
  implements SessionContainer, SessionClusterInteraction,
    StatefulSessionBeanCallBackIf {

  /**
   * A null value means the id base is random.
   */
  private static final String DEFINED_INITIAL_ID
      = System.getProperty("ejb.sfsb.init.id", null);

  protected long currentID;
  LongHashMap instances = new LongHashMap();
  public long sessionTimeout;
  String storeFile;
  protected SessionReplicator
      replicator;

  public int
      replicationType;

  /**
   * Serialized session state, keyed by session id.
   */
  protected Hashtable
      stateTable = new Hashtable();

	/**
	 * Seconds since the epoch, used only by passivateOutOfResources to throttle its checks.
	 */
	private int lastResourceCheckInterval = (int)(System.currentTimeMillis() / 1000);

  // store the state handle for passivated instance count.
  protected StateIntf
      passivateInstancesState = null;

  /**
   * Create the dms handle for collecting passivated instance count.
   */
  private void setPassivatedInstancesIncState(int incValue) {
    // The DMS state is created on first use. If creation fails it stays null and is tried again on
    // the next call, and the count change for that call is dropped.
    if (passivateInstancesState == null) {
      try {
        passivateInstancesState
            = ApplicationServer.stateFactory().create(getBeanTypeNoun(),
                                                      "passivated_instances",
                                                      "count",
                                                      "Number of passivated instances",
                                                      0);
        passivateInstancesState.deriveMetric(511);
      }
      catch (Exception e) {
        if (ApplicationServer.DEBUG) e.printStackTrace();
      }
    }
    if (passivateInstancesState != null) {
      passivateInstancesState.increment(incValue);
    }
  }

  protected void incPassivatedInstancesState() {
    if (ApplicationServer.DMS_GATE) setPassivatedInstancesIncState(1);
  }

  protected void decPassivatedInstancesState() {
    if (ApplicationServer.DMS_GATE) setPassivatedInstancesIncState(-1);
  }

  public StatefulSessionEJBHome() {
    cacheCheckInterval = 30 * 1000;
    // The upper 32 bits start from a random int and the lower 32 bits start at zero, so ids issued
    // by different homes start far apart. For example, a random value of 5 gives 0x500000000 as
    // the first base id.
    currentID = ((long) EJBUtils.getRandomInt()) << 32;

    // The ejb.sfsb.init.id property overrides the random base. A leading "0x" makes it parse as
    // hex, anything else as decimal, and a value that cannot be parsed keeps the random base.
    if (DEFINED_INITIAL_ID != null) {
        try {
            int firstIndex = (DEFINED_INITIAL_ID.indexOf("0x") == 0) ? 2:0;
            int digit = (DEFINED_INITIAL_ID.indexOf("0x") == 0)? 16:10;
            currentID = Long.valueOf(DEFINED_INITIAL_ID.substring(firstIndex),digit).longValue();
        } catch  (NumberFormatException e) {
          if(OC4JServer.ejbClusterDebug)
            System.out.println("Ignored SFSB Initial ID: "+DEFINED_INITIAL_ID);
        }

    }

    // keep the session id non-negative
    if (currentID < 0) {
        if(OC4JServer.ejbClusterDebug)
            System.out.println("Remove signed bit from + "+currentID);
        // Clearing only the sign bit keeps the lower 63 bits. For example, a random int of -1
        // shifted left gives 0xFFFFFFFF00000000, which becomes 0x7FFFFFFF00000000.
        currentID &= Long.MAX_VALUE;
    }
  }

  /**
   * Synchronized so concurrent creators never get the same id. After Long.MAX_VALUE the counter
   * wraps to 0 instead of going negative, so ids stay non-negative.
   */
  public synchronized long getNextID() {
    if (Long.MAX_VALUE == currentID) {
      return (currentID = 0);
    }
    else {
      return (currentID = currentID + 1);
    }
  }

  public StatefulSessionEJBObject getEJBObject(long id) {
    StatefulSessionEJBObject retVal;
    synchronized (this) {
      // Returns null for an id with no live instance.
      retVal = (StatefulSessionEJBObject) instances.get(id);
      if(OC4JServer.ejbClusterDebug)
            System.out.println(this+"StatefulSessionEJBHome.getEJBObject("+id+")="
                    +retVal);
    }
    return retVal;
  }

  public File getPassivationDirectory(boolean create) {
    File dirFile = null;
    try {
      SessionBeanDescriptor sessionDescriptor
          = (SessionBeanDescriptor) getBeanDescriptor();
      EJBContainerConfig config = container.getConfig();

      // Returns null unless both the persistence URL and the bean's persistence filename are set.
      // It also returns null when the directory is missing and create is false, or when any step
      // throws.
      if (sessionDescriptor.getPerstistenceFilename() != null
          && config.getPersistenceURL() != null) {
        URL dirURL = ConfigUtils.getURL(config.getPersistenceURL(),
                                        sessionDescriptor.
                                        getPerstistenceFilename());
        dirFile = new File(dirURL.getFile());

        if (!dirFile.exists()) {
          if (create) {
            // Creating the parents of a "dummy" path inside dirFile creates dirFile itself.
            IOUtils.makePath(new File(dirFile.getCanonicalPath()
                                      + File.separator + "dummy"));
          }
          else {
            dirFile = null;
          }
        }

      }
    }
    catch (Throwable t) {
      // This throwing a nullpointer possibly
      // if this happens there is no persistence directory
      // so lets assume not
      dirFile = null;
    }
    return dirFile;
  }

  /**
   * Does all of the work for checking for available instances.
   * This function is called when requesting a bean.
   */
  public void checkMaxInstancesCount() throws
      Exception {
    // check if a limit was set.
    long newCallTimeout = getBeanDescriptor().getCallTimeout();
    long startTime = System.currentTimeMillis();

    // The count check and the final incActiveInstancesCount() both run under __poolLock, so two
    // callers cannot both take the last free slot.
    synchronized (getBeanDescriptor().__poolLock) {
      // A maximum of zero or less means no limit, and the loop is skipped.
      while (getBeanDescriptor().getMaxInstances() > 0 &&
             getBeanDescriptor().__activeInstancesCount >=
             getBeanDescriptor().getMaxInstances()) {

        // see if we have enabled long term passivation. and see
        // if we have any expired beans then passivate them out.
        if (getApplication().getServer().getSFSBEnablePassivation()) {
          // lets find the oldest bean and passivate it out.
          // first find an oldestBeanObject.
          StatefulSessionEJBObject oldestBeanObject = null;
          synchronized (this) {
            Iterator ids = instances.entrySet().iterator();
            StatefulSessionEJBObject object;
            // The scan stops early once another thread has brought the active count below the
            // maximum. The remaining call timeout is recomputed on every entry visited, and the
            // caller fails as soon as it runs out.
            startTime = System.currentTimeMillis();

            while (ids.hasNext() && getBeanDescriptor().__activeInstancesCount >=
                   getBeanDescriptor().getMaxInstances()) {
              object
                  = (StatefulSessionEJBObject) ( (LongLinkedEntry) ids.next()).
                  getValue();
              if (!object.isPassivated() && !object.isInCall() &&
                  object.allowPassivate) {
                if (oldestBeanObject == null) {
                  oldestBeanObject = object;
                }
                else {
                  if (oldestBeanObject.lastAccessedTime >
                      object.lastAccessedTime) {
                    oldestBeanObject = object;
                  }
                }
              }
              if (getBeanDescriptor().getCallTimeout() > 0) {
                if (newCallTimeout > 0) {
                  newCallTimeout = getBeanDescriptor().getCallTimeout() -
                      (System.currentTimeMillis() - startTime);
                }
                else {
                  updateWaitingForInstanceExpiredEvent();
                  throw new TimeoutExpiredException(
                      "timeout expired waiting for an instance");
                }
              }
            }
          }
          // Another thread may have released an instance during the scan, so check the limit again
          // before passivating anything.
          if (getBeanDescriptor().__activeInstancesCount <
              getBeanDescriptor().getMaxInstances()) {
            continue;
          }

          // ok now we found the object.
          try {
            // The candidate is checked again because it may have been called or passivated after
            // the home's lock was released. A successful passivation restarts the loop so the
            // limit is tested again.
            if (oldestBeanObject != null && !oldestBeanObject.isPassivated() &&
                !oldestBeanObject.isInCall() && oldestBeanObject.allowPassivate) {
              // passivate outside the lock on the instances
              if (oldestBeanObject.passivateBean()) continue;
            }

          }
          catch (Exception e) {
            log("Error in Stateful SessionBean passivation", e);
            debug("Error in Stateful SessionBean passivation: " + e.getMessage());
          }

        }

        // we got here probably because we didn't
        // get a passivatedObject to swap out.
        try {
          debug("Waiting for a context instance on " +
                getBeanDescriptor().__poolLock);

          // startTime is reset before each wait so that the deduction after the wait covers only
          // that wait. For example, a 5000 ms timeout with a 3000 ms wait leaves 2000 ms.
          startTime = System.currentTimeMillis();
          incWaitingForInstance();

          // a zero timeout waits without limit, a negative one skips the wait
          if (newCallTimeout >= 0) {
            getBeanDescriptor().__poolLock.wait(newCallTimeout);
          }
        }
        catch (InterruptedException ex) {
          debug("Caught interruptedException: " + ex.getMessage());
        }
        finally {
          decWaitingForInstance();
          // The remaining time is reduced after every wakeup, including an interrupt. Once it
          // reaches zero or less, the caller gets TimeoutExpiredException instead of waiting
          // again.
          if (getBeanDescriptor().getCallTimeout() > 0) {
            newCallTimeout = getBeanDescriptor().getCallTimeout() -
                (System.currentTimeMillis() - startTime);
            // end call timeout.
            if (newCallTimeout <= 0) {
              updateWaitingForInstanceExpiredEvent();
              throw new TimeoutExpiredException(
                  "timeout expired waiting for an instance");
            }
          }
        }
        debug("Wokeup from the wait");
      }

      // increment the instance count.
      incActiveInstancesCount();
    }

  }

  public void remove(long id) {
  if(OC4JServer.ejbClusterDebug)
            System.out.println(this+"StatefulSessionEJBHome.remove("+id+")");
    // An unknown id yields null, and the exception from using it is caught and logged like any
    // removal failure.
    StatefulSessionEJBObject sfsbObject
        = (StatefulSessionEJBObject) instances.get(id);
    try {
      sfsbObject.remove_X();
    }
    catch (Throwable t) {
      log("Error removing session id " + id, t);
    }
  }

  public void removeUnusedCache(boolean synchronousReplication) {}

  public void setCacheCheckInterval() {
    // sessionTimeout is in milliseconds. The checker runs at the smallest positive interval among
    // the current value, the session timeout, and, with passivation on, the idle time and resource
    // check interval. For example, 30000, 20000, 10 s and 60 s give 10000.
    if ( (sessionTimeout > 0) && (sessionTimeout < cacheCheckInterval)) {
      cacheCheckInterval = sessionTimeout;
    }

    if (getApplication().getServer().getSFSBEnablePassivation()) {
      long idletimeInMillis
          = ( (SessionBeanDescriptor) getBeanDescriptor()).getIdletime() * 1000L;
      long resourceCheckIntervalInMillis
          = ( (SessionBeanDescriptor) getBeanDescriptor()).
          getResourceCheckInterval() * 1000L;

      if (( (cacheCheckInterval <= 0) && (idletimeInMillis > 0))
          || (idletimeInMillis < cacheCheckInterval) && (idletimeInMillis > 0)) {
        cacheCheckInterval = idletimeInMillis;
      }

      if ( ( (cacheCheckInterval <= 0) && (resourceCheckIntervalInMillis > 0))
          || (resourceCheckIntervalInMillis < cacheCheckInterval) &&
          (resourceCheckIntervalInMillis > 0)) {
        cacheCheckInterval = resourceCheckIntervalInMillis;
      }

    }
  }

  public void cleanUpMaintenance() {
    removeTimedOutSessions();

    // server is configured for long term
    // passivation. we now do the following:
    // 1. see which session beans are ready for passivation.
    // 2. see what sessions if any can be swapped out due to resources.
    if (getApplication().getServer().getSFSBEnablePassivation()) {
      passivateIdleSessions();
      passivateOutOfResources();
    }
  }

  /**
   * This method must be kept separate from invalidateSessions()
   * because it is notified every cleanup for session timeout
   * and invalidateSessions can be called on redeploy/application stop
   */
  public void removeTimedOutSessions() {
    if (sessionTimeout <= 0) {
      return;
    }

    long currentTime = System.currentTimeMillis();
    long invalidationTime = currentTime - sessionTimeout;
    List itemsToRemove = new ArrayList();

    // Expired sessions are collected under the lock and removed only after it is released, so
    // remove_X runs outside this home's monitor.
    synchronized (this) {
      Iterator ids = instances.entrySet().iterator();
      StatefulSessionEJBObject object;

      while (ids.hasNext()) {
        object
            = (StatefulSessionEJBObject) ( (LongLinkedEntry) ids.next()).
            getValue();

        if (object.lastAccessedTime < invalidationTime && !object.isInCall()) {
          itemsToRemove.add(object);
        }
        // if this happened the user probably changed the
        // system time to some time before the lastaccessedtime
        // in which case we need to reset our clocks.
        else if (object.lastAccessedTime > currentTime) {
          // A lastAccessedTime in the future is pulled back to now, so the timeout counts from the
          // present.
          object.lastAccessedTime = currentTime;
        }
      }
    }

    if(OC4JServer.ejbClusterDebug)
        if (itemsToRemove.size() > 0)
          System.out.println(this+"StatefulSessionEJBHome.removeTimedOutSessions...");
    for (int i = 0; i < itemsToRemove.size(); i++) {
      try {
        StatefulSessionEJBObject object
            = (StatefulSessionEJBObject) itemsToRemove.get(i);
        // The bean may have entered a call after the lock was released, so its state is checked
        // again before removal.
        if (!object.isInCall() && object.lastAccessedTime < currentTime) {
          object.remove_X();
        }
      }
      catch (Throwable t) {
        log("Error removing timed out session", t);
      }
    }
  }

  /**
   * here we just see what session beans can be swapped out.
   * they have not been accessed up until the idletime
   */
  public void passivateIdleSessions() {
    if ( ( (SessionBeanDescriptor) getBeanDescriptor()).getIdletime() <= 0) {
      return;
    }

    long currentTime = System.currentTimeMillis();

    List itemsToPassivate = new ArrayList();

    // map to list here
    synchronized (this) {
      Iterator ids = instances.entrySet().iterator();
      StatefulSessionEJBObject object;

      while (ids.hasNext()) {
        object
            = (StatefulSessionEJBObject) ( (LongLinkedEntry) ids.next()).
            getValue();

        // check if we are passivated
        // and if we can swap it out to disk.
        if (!object.isPassivated() && !object.isInCall() &&
            object.allowPassivate &&
            currentTime - object.lastAccessedTime >=
            ( (SessionBeanDescriptor) getBeanDescriptor()).getIdletime() * 1000L) {
          itemsToPassivate.add(object);

        }
        // if this happened the user probably changed the
        // system time to some time before the lastaccessedtime
        // in which case we need to reset our clocks.
        else if (object.lastAccessedTime > currentTime) {
          object.lastAccessedTime = currentTime;
        }
        // The clock is refreshed per entry, so a long scan compares each bean against the current
        // time.
        currentTime = System.currentTimeMillis();
      }
    }

    if(OC4JServer.ejbClusterDebug)
        if (itemsToPassivate.size() > 0)
          System.out.println(this+"StatefulSessionEJBHome.passivateIdleSessions...");
    // go through the passivatable objects now and see what can be swapped out.
    for (int i = 0; i < itemsToPassivate.size(); i++) {
      try {
        StatefulSessionEJBObject object
            = (StatefulSessionEJBObject) itemsToPassivate.get(i);
        // The same eligibility is checked again outside the lock, because a call may have started
        // in between.
        if (!object.isPassivated() && !object.isInCall() &&
            object.allowPassivate &&
            object.lastAccessedTime < currentTime) {
          // this is an ok candidate to be passivated out.
          object.passivateBean();
        }
      }
      catch (Throwable t) {
        log("Error in Stateful SessionBean passivation", t);
        debug("Error in Stateful SessionBean passivation: " + t.getMessage());
      }
    }
  }

  /**
   * here we see if theres enough memory/max session bean count to do
   * any swapping out to disk.
   */
  public void passivateOutOfResources() {
    int memoryThreshold
        = ( (SessionBeanDescriptor) getBeanDescriptor()).getMemoryThreshold();
    int maxInstancesThreshold
        = ( (SessionBeanDescriptor) getBeanDescriptor()).
        getMaxInstancesThreshold();
    int resourceCheckInterval
        = ( (SessionBeanDescriptor) getBeanDescriptor()).
        getResourceCheckInterval();
    int passivateCount
        = ( (SessionBeanDescriptor) getBeanDescriptor()).getPassivateCount();

    // Returns without work when checks or passivation are disabled. It also returns when neither
    // the memory threshold nor an instance threshold with a positive maximum is set.
    if (resourceCheckInterval <= 0
        || passivateCount <= 0
        // if all of these negative we have no default values
        || (memoryThreshold <= 0
            && (maxInstancesThreshold <= 0
                || getBeanDescriptor().getMaxInstances() <= 0))) {
      // just return bail out.
      return;
    }

    // This is in seconds, like lastResourceCheckInterval. The check only proceeds when now is past
    // last + interval.
    int currentTime = (int) (System.currentTimeMillis() / 1000);
    if (resourceCheckInterval + lastResourceCheckInterval >= currentTime) {
      return;
    }
    // The stored value is already now + interval, so the next check needs another full interval on
    // top of it. For example, with an interval of 60 and a check at 1000, the stored value is 1060
    // and the next check runs only after 1120.
    lastResourceCheckInterval = currentTime + resourceCheckInterval;

    boolean memoryPassivate = false;
    boolean maxInstancesPassivate = false;
    if (memoryThreshold > 0) {
      double freeMemory = Runtime.getRuntime().freeMemory();
      double totalMemory = Runtime.getRuntime().totalMemory();
      // Percent of the current heap in use. For example, a total of 512 MB with 128 MB free gives
      // 75.
      int memoryUsed = (int) Math.round( (totalMemory - freeMemory) /
                                        totalMemory * 100);
      if (memoryUsed >= memoryThreshold) {
        memoryPassivate = true;
      }
    }

    if (maxInstancesThreshold > 0 && getBeanDescriptor().getMaxInstances() > 0) {
      // we have a max instance count.
      // get the amount of beans we create
      int maxInstancesPercentage
          = (int) Math.round(getBeanDescriptor().__activeInstancesCount /
                             (double) getBeanDescriptor().getMaxInstances() *
                             100.0);
      if (maxInstancesPercentage >= maxInstancesThreshold) {
        maxInstancesPassivate = true;
      }
    }

    if (memoryPassivate || maxInstancesPassivate) {
      // we have breached somthing.
      // lets check out the activated features.
      StatefulSessionEJBObject[]
          lruBeans = null;
      int insertPos = 0;
      int i = 0;
      int sessionPassivateCount = 0;
      synchronized (this) {
        if (instances.size() <= 0) {
          // nothing to passivate.
          return;
        }
        Iterator ids = instances.entrySet().iterator();
        // The array is sized to all instances, but only the first insertPos slots are filled with
        // candidates. Only that prefix is sorted and walked.
        lruBeans = new StatefulSessionEJBObject[instances.size()];
        StatefulSessionEJBObject object;

        while (ids.hasNext()) {
          object
              = (StatefulSessionEJBObject) ( (LongLinkedEntry) ids.next()).
              getValue();
          if (!object.isPassivated() && !object.isInCall() &&
              object.allowPassivate) {
            lruBeans[insertPos] = object;
            insertPos++;
          }
        }
        // check to see if we have any elements in there..
        if (insertPos > 0) {
          // sort the array by LRU,then later swap out base on lru.
          quickSortForLRU(lruBeans, insertPos);
        }

      }
      // Beans are passivated oldest first, since the sort is ascending by lastAccessedTime. At
      // most passivateCount successful passivations happen per check. A bean that became busy or
      // passivated since the sort is skipped and does not count.
      while (i < insertPos && lruBeans[i] != null) {
        try {
          StatefulSessionEJBObject object = lruBeans[i];
          if (!object.isPassivated() && !object.isInCall() &&
              object.allowPassivate) {
            // this is an ok candidate to be passivated out.
            object.passivateBean();
            sessionPassivateCount++;
            if (sessionPassivateCount >= passivateCount) {
              break;
            }
          }
        }
        catch (Throwable t) {
          log("Error in Stateful SessionBean passivation", t);
          debug("Error in Stateful SessionBean passivation: " + t.getMessage());
        }
        i++;
      } // end while passivate count is over.

      if (OC4JServer.ejbClusterDebug)
        if (passivateCount > 0) {
          System.out.println(this+"StatefulSessionEJBHome.passivateOutOfResources...");
        }
    }
  }

  /**
   * Sorts arrayOfBeans[lo0..hi0], both ends inclusive, ascending by lastAccessedTime. The middle
   * element is the pivot and is parked at hi0 during partitioning, then placed at its final slot.
   */
  private void quickSortForLRU(StatefulSessionEJBObject[] arrayOfBeans,
                               int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    StatefulSessionEJBObject tempObject;

    if (lo >= hi) {
      return;
    }
    // Two elements are ordered by a single compare and swap.
    if (lo == hi - 1) {
      if (arrayOfBeans[lo].lastAccessedTime > arrayOfBeans[hi].lastAccessedTime) {
        tempObject = arrayOfBeans[lo];
        arrayOfBeans[lo] = arrayOfBeans[hi];
        arrayOfBeans[hi] = tempObject;
      }
      return;
    }
    StatefulSessionEJBObject pivotObject = arrayOfBeans[ (lo + hi) / 2];
    arrayOfBeans[ (lo + hi) / 2] = arrayOfBeans[hi];
    arrayOfBeans[hi] = pivotObject;

    while (lo < hi) {
      while ( (arrayOfBeans[lo].lastAccessedTime <=
               pivotObject.lastAccessedTime) && lo < hi) {
        lo++;
      }
      while ( (pivotObject.lastAccessedTime <=
               arrayOfBeans[hi].lastAccessedTime)
             && lo < hi) {
        hi--;
      }
      if (lo < hi) {
        tempObject = arrayOfBeans[lo];
        arrayOfBeans[lo] = arrayOfBeans[hi];
        arrayOfBeans[hi] = tempObject;
      }
    }

    // When partitioning ends, lo equals hi. The element there moves to hi0 and the pivot takes its
    // sorted position.
    arrayOfBeans[hi0] = arrayOfBeans[hi];
    arrayOfBeans[hi] = pivotObject;

    quickSortForLRU(arrayOfBeans, lo0, lo - 1);
    quickSortForLRU(arrayOfBeans, hi + 1, hi0);
  }

  private void quickSortForLRU(StatefulSessionEJBObject[] arrayOfBeans,
                               int arrayLength) {
    // An arrayLength of 0 or 1 returns at once.
    quickSortForLRU(arrayOfBeans, 0, arrayLength - 1);
  }

  public void invalidateSessions() {
    List itemsToRemove;
    synchronized (this) {
      // A snapshot, so removal runs without holding the home's lock. Sessions that are in a call
      // are left alone.
      itemsToRemove = new ArrayList(instances.values());
    }
    if(OC4JServer.ejbClusterDebug)
        if (itemsToRemove.size() > 0)
          System.out.println(this+"StatefulSessionEJBHome.invalidateSessions...");
    for (int i = 0; i < itemsToRemove.size(); i++) {
      try {
        StatefulSessionEJBObject object
            = (StatefulSessionEJBObject) itemsToRemove.get(i);
        if (!object.isInCall()) {
          object.remove_X();
        }
      }
      catch (Throwable t) {
        log("Error removing session", t);
      }
    }
  }

  public void setInstances(LongHashMap instances) {
    if(OC4JServer.ejbClusterDebug)
        System.out.println(this+"StatefulSessionEJBHome.setInstances...");
    this.instances = instances;
  }

  public LongHashMap getInstances() {
    return instances;
  }

  synchronized void setCurrentID(long currentID) {
    this.currentID = currentID;
  }

  synchronized long getCurrentID() {
    return currentID;
  }

  public StatefulSessionEJBObject getSession(long id, long checksum) {
    User user = ThreadState.getCurrentState().getUser();
    return getSession(id, checksum, user == null ? null : user.getName());
  }

  public StatefulSessionEJBObject getSession(long id, long checksum,
                                             String username) {
    return getSession(id, checksum, username, true);
  }

    /**
     * lookup indicates whether it is the first attempt of
     * the <code>getSession</code> call or not. This parameter enables
     * us to put a session request into the cluster. We need
     * this flag because if the home cannot find a session object in
     * memory, it should not request the session again and
     * retry <code>getSession</code> endlessly.
     * The first attempt does the retry only if we are running under
     * cluster. Otherwise (in non-cluster case), <code>null</code> is
     * returned when no session state is known.
     */
  public StatefulSessionEJBObject getSession(long id, long checksum,
                                             String username,
                                             boolean lookup) {
    /* Look into the base classes hash tables
     * Handle collaboration then if necessary
     * and if not found there then construct a new StatefulSessionEJBObject
     * return it.
     */
      synchronized (instances) {
          StatefulSessionEJBObject retVal
              = (StatefulSessionEJBObject) instances.get(id);
          if(OC4JServer.ejbClusterDebug)
                  System.out.println(this+" StatefulSessionEJBHome.getSession("
                          +id+"#"+checksum+":"+username+")="+retVal);
          // A matching id with a different checksum is treated as not found.
          if (retVal != null && retVal.checksum == checksum) {
              return retVal;
          }

          User user = null;

          // The user is resolved only when there is no cluster service. Without a user, the
          // non-cluster path returns null.
          if (container.clusterService == null && username != null) {
              user = getApplication().getUserManager().getUser(username);
          }

          EJBInternalInputStream in = null;
          byte[] b = getSessionState(id);
          if (b != null && b.length > 0) {
              // Failures while reading the stored state are printed and ignored, and the lookup
              // continues as if no state was found.
              try {
                  in = new EJBInternalInputStream(
                          new java.io.ByteArrayInputStream(b), this);
                  in.readSession(this, id, checksum);
              } catch (IOException ioex) {
                  ioex.printStackTrace();
              } catch (ClassNotFoundException clex) {
                  clex.printStackTrace();
              } catch (Throwable t) {
                  t.printStackTrace();
              }
          }

          // if the cluster service is available, we ask
          // the group for the session and retry once.
          if (container.clusterService != null && lookup) {
              // request the session and if present then retry
              container.clusterService.requestSession(bindingPath, id,
                  checksum);
              // The retry passes lookup=false, so a cluster request happens at most once per call.
              return getSession(id, checksum, username, false);
          } else {
              if (b == null || b.length == 0) {
                  return null;
              }
              if (user == null) {
                  return null;
              }

              /* Someone is issuing a bogus request so lets create an instance
               * so we can throw a NoSuchObjectException or NoSuchEJBException
               */
              
              StatefulSessionContext context
                      = new StatefulSessionContext();
              if (!isRemote) {
                  context.localHome = this;
              } else {
                  context.remoteHome = this;
              }
              retVal = getWrapperInstance(context, id, checksum, user);
              retVal.invalidated = true;

              return retVal;
          }
      }
  }


    public abstract StatefulSessionEJBObject getWrapperInstance(
        StatefulSessionContext context, long id, long checksum,User user);

    /**
     * Method that reads in migrated sessions from some serialised
     * data in a byte array.
     */
    public void migrateSessions(byte[] data) {
        try {
            container.restoreSessions
                (this, new ByteArrayInputStream(data),
                 ThreadState.getCurrentState(), false);
        } catch (IOException e) {
            container.getApplication()
                .log("Error restoring sessions for '"+bindingPath+
                     "' when migrated through cluster", e);
        }
    }

    public void setPeer(SessionClusterInteraction peer) {

        // Only a ClusterSessionReplicator takes a peer, and any other replicator ignores the call.
        if ((Object) replicator instanceof ClusterSessionReplicator) {
            ((ClusterSessionReplicator) (Object) replicator)
                .setPeer(peer);
        }
    }
  public boolean __isLocal() {
    return false;
  }

  public void setSessionState(long id, byte data[]) {
    // Keys are the decimal string of the id, so put and get must both go through Long.toString.
    stateTable.put(Long.toString(id), data);
  }

  public byte[] getSessionState(long id) {
    return (byte[]) stateTable.get(Long.toString(id));
  }

    public EJBObject getRemoteSession(long id, long checksum)
        throws RemoteException
    {
      // Throws ClassCastException if this home returns a local object. A missing session comes
      // back as null.
      RemoteStatefulSessionEJBObject obj =
          (RemoteStatefulSessionEJBObject) getSession(id,checksum);
      return (EJBObject) obj;
    }

  /**
   * realizes the EjbBase MBean for the Stateful Session Bean.
   */
  public EjbBase getMBean(String appName, String ejbModuleName, String name) {
    return new StatefulSessionBean(this,appName,ejbModuleName,name);
  }

}
