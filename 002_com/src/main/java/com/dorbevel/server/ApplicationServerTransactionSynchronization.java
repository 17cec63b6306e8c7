/*
 * Tracks everything a JTA transaction enlists and drives it through completion as a
 * javax.transaction Synchronization. Beans come in through registerBean: entity beans go to a
 * shared entity bean cache, other beans go into a growing session bean array, and stateful ones
 * get afterBegin; database connections are kept one per container in a flat pair array.
 * beforeCompletion takes either the commit path (session beforeCompletion, entity prepare,
 * deletion of removed entities) or the rollback path (deletion of created entities).
 * afterCompletion closes the connections, ends each bean's transaction and resets the connection,
 * session bean and entity cache state, and handleResume points the beans back at this object when
 * it is an ApplicationServerTransaction.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.cache.CacheManagerException;
import com.dorbevel.server.ejb.cache.EntityCacheManager;
import com.dorbevel.util.ClassOptimizerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ApplicationServerTransactionSynchronization
    implements Synchronization
{
  /**
   * Has to be set through setTransaction before registration or completion. Its status is read and
   * setRollbackOnly is called on it throughout, and registered beans are linked to it.
   */
  private Transaction transaction;


  // database connections, stored as (container, connection) pairs
  private Object[] connections;
  /**
   * Counts pairs in connections, not array slots: pair i sits at index 2i (the container) and
   * index 2i+1 (its connection).
   */
  private int      connectionsLength;
  // session bean caching
  private AbstractEJBObject[] sessionBeans = new AbstractEJBObject[10];
  /**
   * Number of used slots at the front of sessionBeans; every loop ignores the slots beyond it.
   */
  private int                 sessionBeanCount;

  // created entities
  private List createdEntities;
  // removed entities
  private List removedEntities;
  // a shared threadstate instance - to avoid TL lookups
  protected ThreadState threadState;
  //
  private boolean sessionBeforeCompletionCalled;
  // debugging the transaction
  public static boolean DEBUG = false;

  /**
   * Obtained once when the object is created. It holds the registered entity beans and answers the
   * cached-entity lookups.
   */
  private ApplicationServerTransactionBeanCache entityBeanCache = ApplicationServerTransactionEntityBeanCacheManager.getEntityBeanCache();


  /**
   * The stored thread state is passed to each bean's endTransaction and removeAfterTransaction
   * calls.
   */
  public ApplicationServerTransactionSynchronization(ThreadState threadState)
  {
    this.threadState = threadState;
  }


  public void handleResume()
  {
    // Does nothing unless this object is also an ApplicationServerTransaction. When it is, every
    // registered entity bean, session bean, created entity and removed entity is pointed at it
    // again as its current transaction.
    if (this instanceof ApplicationServerTransaction)
    {
      // this code tells the session beans and entity beans that this
      // transaction object is their current transaction
      ApplicationServerTransaction ast = (ApplicationServerTransaction) this;

      // handle the entity beans
      List _entitybeans = entityBeanCache.getAllbeans(false);

      for (int i = 0; i < _entitybeans.size(); i++)
      {
        ( (AbstractEJBObject) _entitybeans.get(i)).transaction = ast;
      }

      // handle session beans
      for (int i = 0; i < sessionBeanCount; i++)
      {
        AbstractEJBObject obj = sessionBeans[i];
        obj.transaction = ast;
      }

      if (createdEntities != null)
      {
        for (int i = 0; i < createdEntities.size(); i++)
        {
          ( (EntityEJBObject) createdEntities.get(i)).transaction = ast;
        }
      }

      if (removedEntities != null)
      {
        for (int i = 0; i < removedEntities.size(); i++)
        {
          ( (EntityEJBObject) removedEntities.get(i)).transaction = ast;
        }
      }
    }
  }

  public void setTransaction(Transaction trans)
  {
    transaction = trans;
  }


  /**
   * Adds obj keyed by itself, so the map's equals and hashCode decide what counts as the same
   * bean. If an equal but different object is already there, a message is printed and the first
   * one is kept; this way endTransaction sees each equal bean once.
   */
  private void addToMapNoDup(HashMap map, AbstractEJBObject obj)
  {
    Object o = map.get(obj);
    if (o != null)
    {
      if (o != obj)
      {
        System.out.println(
            "APSTS.addToMapNoDup()!!!!! inconsistency?!!!!");
      }
      return;
    }
    map.put(obj, obj);
  }


  /**
   * Called when a transaction has ultimately completed, after any (global)
   * rollbacks or commits have been performed, this instance and all of its
   * associated components should be released for reuse by other transactions.
   */
  protected void freeResources()
  {
    if (DEBUG)
      debug("freeResources(): begin");

    try
    {
      // Connections are closed with rollback set to true only when the final status is
      // STATUS_ROLLEDBACK; any other status closes them as not rolled back.
      boolean rollback = (transaction.getStatus() == Status.STATUS_ROLLEDBACK);

     // Each close failure is logged and the loop goes on, so one failing connection does not stop
     // the others from being closed.
     for (int i = 0; i < connectionsLength; i++)
      {
        try
        {
          ( (DataSourceConnection) connections[i * 2 + 1]).close(rollback);
        }
        catch (Throwable e)
        {
          log("Error freeing connection after TX", e);
        }

      }


      // Entity beans end their transaction before session beans do.
      endTransaction(entityBeanCache.getAllbeans(true));

      // give up transaction association
      {
        // Session beans are first gathered into a map so that a bean stored twice, for example
        // through registerBean with check false, receives endTransaction only once.
        HashMap _tmp = new HashMap(sessionBeanCount);
        for (int i = 0; i < sessionBeanCount; i++)
        {
          AbstractEJBObject obj = sessionBeans[i];

          try
          {
            if (obj != null)
              addToMapNoDup(_tmp, obj);
          }
          catch (Throwable t)
          {
            addException(t);
            ( (AbstractEJBObject) obj).getEJBHome_X().log(
                "Error while delisting bean from TX",
                t);
          }

        }
        endTransaction(_tmp);
      }

    }
    catch (javax.transaction.SystemException sex)
    {
      sex.printStackTrace(System.out);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // These resets run even when a step above threw, so counts and the entity cache start empty
    // for the next transaction.
    connectionsLength = 0;
    sessionBeanCount = 0;
    entityBeanCache.clear();

    if (DEBUG)
      debug("freeResources(): end");
  }


  /**
   * Ends the transaction of each bean in the map, passing whether the status is STATUS_COMMITTED
   * at that moment. The first Throwable stops the loop and is logged through the failing bean's
   * home, so the beans after it in the map are not ended.
   */
  private void endTransaction(HashMap obs)
  {
    AbstractEJBObject ws = null;
    try
    {
      Iterator it = obs.values().iterator();
      while (it.hasNext())
      {
        ws = (AbstractEJBObject) it.next();
        ws.endTransaction(this.threadState, transaction.getStatus() == Status.
                          STATUS_COMMITTED);
      }
    }
    catch (Throwable t)
    {
      addException(t);
      ( ( (AbstractEJBObject) ws).getEJBHome_X()).log(
          "Error while delisting bean from TX", t);
    }
  }


  /**
   * Same as the map version, applied to the entity bean list: the committed flag is read for each
   * bean, and the first failure ends the loop.
   */
  private void endTransaction(List _entitybeans)
  {
    AbstractEJBObject ast = null;
    try
    {

      for (int i = 0; i < _entitybeans.size(); i++)
      {
        ast = (AbstractEJBObject) _entitybeans.get(i);
        ast.endTransaction(threadState, transaction.getStatus() ==
                           Status.STATUS_COMMITTED);
      }

    }
    catch (Throwable t)
    {
      addException(t);
      ast.getMyHome().log("Error while delisting bean from TX", t);
    }
  }

  /**
   * Removes the given bean from the beans registered in this transaction.
   */
  public void removeBean(AbstractEJBObject wrapper)
  {
    // Entity beans are dropped from the entity cache. For session beans, the last used slot is
    // moved into the removed one, so order is not kept: removing slot 1 of [a,b,c] leaves [a,c].
    if (wrapper instanceof EntityEJBObject)
      entityBeanCache.removeInstance( (EntityEJBObject) wrapper);
    else
    {
      for (int i = 0; i < sessionBeanCount; i++)
      {
        if (sessionBeans[i] == wrapper)
        {
          sessionBeans[i] = sessionBeans[--sessionBeanCount];
          sessionBeans[sessionBeanCount] = null;
          return;
        }
      }
    }
  }


  public AbstractEJBObject getCachedEntityObject(EntityContextID _contextID,
                                                 boolean _remote)
  {

    // The lookup may return any copy of the entity for this context id. A bean with caching off is
    // treated as not cached, and only a usable bean is attached to this transaction.
    EntityEJBObject _bean = entityBeanCache.getEntityObject_AnyCopy(_contextID,
        _remote);

    if (_bean == null)
    {
      // not cached
      return null;
    }

    if (_bean.isCachingOff())
    {
      System.out.println("APSTS.getCachedEntityObject(): isCachingOff!!! returning null!!!!");
      return null;
    }
    else
    {
      // attach the cached bean to this transaction
      _bean.transaction = (ApplicationServerTransaction) this;
      return _bean;
    }

  }

  /**
   * Same lookup as getCachedContextInstance, but it returns null instead of throwing when the
   * lookup fails for any reason.
   */
  public DorbevelEntityContext getCachedLocalContextInstance(EntityContextID
      _contextID)
  {
    DorbevelEntityContext _context = null;
    try
    {
      _context = getCachedContextInstance(_contextID);
    }
    catch (java.rmi.RemoteException ex)
    {
      // ignored
    }
    catch (Throwable t)
    {
      // ignored
    }
    return _context;
  }


  public DorbevelEntityContext getCachedContextInstance(EntityContextID
      _contextID) throws java.rmi.RemoteException
  {

    return entityBeanCache.getEntityContext(_contextID);

  }


  public void tInstance(DorbevelEntityContext context)
  {

  }



  /**
   * Hook for subclasses to reject work on a transaction that can no longer
   * be used.
   * @throws RollbackException
   */
  protected void checkStatus(boolean migrated) throws
      javax.transaction.RollbackException
  {}




  /**
   * Registers with the duplicate check. A RollbackException from checkStatus is swallowed and
   * reported as false, the same value returned for a bean that is already registered.
   */
  public synchronized boolean registerBeanUnchecked(AbstractEJBObject wrapper)
  {
    try
    {
      return registerBean(wrapper);
    }
    catch (javax.transaction.RollbackException e)
    {
      // ignore
    }
    return false;
  }

  /**
   * Registers the specified entity bean in this transaction.
   */
  public synchronized boolean registerEntityBean(EntityEJBObject bean,
      EntityContextID _contextID,
      boolean _checkForDup) throws RollbackException
  {
    // The status is checked before the null test, so a rejected transaction is reported ahead of a
    // null bean. The entity cache does the duplicate check and the context setup, and its result
    // is returned.
    checkStatus(false);
    if (bean == null)
    {
      throw new NullPointerException("Bean instance was null");
    }

    bean.transaction = (ApplicationServerTransaction) transaction;
    // registers and performs dup check & ctxt init
    return entityBeanCache.registerBean(bean, _contextID, _checkForDup);
  }


  /**
   * Registers the bean, skipping it if it is already registered.
   */
  public synchronized boolean registerBean(AbstractEJBObject wrapper) throws
      javax.transaction.RollbackException
  {
    return registerBean_X(wrapper, true);
  }

  /**
   * Registers the bean, optionally checking for duplicates.
   */
  public synchronized boolean registerBean(AbstractEJBObject wrapper,
                                           boolean check) throws
      javax.transaction.RollbackException
  {
    return registerBean_X(wrapper, check);
  }


  /**
   * Returns true when afterBegin succeeds. On failure the error is printed and logged, the
   * transaction is marked rollback-only, the bean's transaction is cleared, and false tells
   * registerBean_X not to store the bean.
   */
  private boolean invoke_sfsb_afterBegin(StatefulSessionEJBObject sfsb)
  {
    // stateful session beans may need after begin advise
    try
    {
      sfsb.afterBegin();
      return true;
    }
    catch (Throwable t)
    {
      System.out.println("error in trying to execute after begin");
      t.printStackTrace();
      addException(t);
      ( (AbstractEJBObject) sfsb).getMyHome().log(t);

      try
      {
        transaction.setRollbackOnly();
      }
      catch (SystemException e)
      {
        addException(e);
      }

      sfsb.transaction = null;
    }
    return false;
  }


  /**
   * Registers the specified bean in this transaction. Entity beans go to the
   * entity bean cache, other beans to the session bean list.
   */
  public synchronized boolean registerBean_X(AbstractEJBObject wrapper,
                                             boolean check) throws
      javax.transaction.RollbackException
  {
    // Entity beans go through registerEntityBean with their own context id; every other bean is
    // handled in the else branch.
    if (wrapper == null)
    {
      throw new NullPointerException("Bean instance was null");
    }

    if (wrapper instanceof EntityEJBObject)
    {
      EntityEJBObject _bean = ( (EntityEJBObject) wrapper);
      return registerEntityBean(_bean, _bean.getContextID(), check);
    }
    else
    {
      // all stateless beans and stateful session beans

      checkStatus(false);
      // The duplicate check compares by identity, so with check false the same bean can take
      // several slots.
      if (check)
      {
        for (int i = 0; i < sessionBeanCount; i++)
        {
          if (sessionBeans[i] == wrapper)
          {
            return false;
          }
        }
      }

      // The cast decides whether afterBegin applies; a ClassCastException means the bean is not
      // stateful and needs no callback. afterBegin runs before the bean is stored, so a bean whose
      // callback fails is never added.
      try
      {
        // only stateful session beans get the after begin callback
        StatefulSessionEJBObject sfsb = (StatefulSessionEJBObject) wrapper;
        boolean retval = invoke_sfsb_afterBegin(sfsb);
        if (!retval)
          return false;
      }
      catch (ClassCastException cce)
      {
        // session bean not instance of SFSB;no callback required
      }

      // expand sync cache arrays
      if (sessionBeanCount >= sessionBeans.length)
      {
        // The array doubles when full: the eleventh bean grows it from 10 to 20 slots and is then
        // stored at index 10.
        AbstractEJBObject[] _tmpArr = sessionBeans;
        sessionBeans = new AbstractEJBObject[ (_tmpArr.length * 2)];
        System.arraycopy(_tmpArr, 0, sessionBeans, 0, _tmpArr.length);
      }
      sessionBeans[sessionBeanCount++] = wrapper;

      wrapper.transaction = (ApplicationServerTransaction) transaction;

      return true;
    }
  }


  private synchronized boolean isDuplicate(AbstractEJBObject wrapper)
  {
    System.out.println("!!!APST.isDuplicate()!!!");
    Thread.dumpStack();
    return false;
  }


  /**
   * Records a newly created entity. It is first dropped from the removed list, so remove followed
   * by create counts only as created, and it is then registered so the rollback path can delete
   * it.
   */
  public void addCreatedEntity(EntityEJBObject wrapper) throws RollbackException
  {
    checkStatus(false);
    if (DEBUG)
      debug("add created entity ", wrapper);
    if (createdEntities == null)
      createdEntities = new ArrayList(15);
    createdEntities.add(wrapper);
    wrapper.transaction = (ApplicationServerTransaction) this;

    if (removedEntities != null)
      removedEntities.remove(wrapper);

    registerBean(wrapper);
  }

   /**
    * Mirror of addCreatedEntity: a removed entity leaves the created list, and on commit
    * handle_removed_entities deletes it.
    */
   public void addRemovedEntity(EntityEJBObject wrapper)
      throws RollbackException
   {
      checkStatus(false);
      debug("add removed entity ", wrapper);
      if (removedEntities == null)
        removedEntities = new ArrayList(15);

      if (createdEntities != null)
          createdEntities.remove(wrapper);
      removedEntities.add(wrapper);
      wrapper.transaction = (ApplicationServerTransaction) this;

      registerBean(wrapper);
   }



  /**
   * Remote form of getLocalConnection: an EJBException becomes an OrionRemoteException with the
   * same message and cause.
   */
  public synchronized DataSourceConnection getConnection(DataSourceConnectionContainer resource) throws
      java.rmi.RemoteException
  {
    try
    {
      return getLocalConnection(resource);
    }
    catch (javax.ejb.EJBException e)
    {
      throw new com.dorbevel.server.rmi.OrionRemoteException(e.getMessage(),
          e.getCausedByException());
    }

  }

  /**
   * Get a data source connection at the container, that is, this connection is allocated to the thread context and is shareable within
   * this thread.
   * @param resource DataSourceConnectionContainer
   * @return DataSourceConnection
   */
  public synchronized DataSourceConnection getLocalConnection(DataSourceConnectionContainer resource)
  {

    if (DEBUG)
    {
      debug("getLocalConnection(container): begin"
            + "--container = " + resource);
    }

    try
    {
      // A rejected transaction comes out as an EJBException that wraps the RollbackException.
      checkStatus(false);
    }
    catch (javax.transaction.RollbackException e)
    {
      javax.ejb.EJBException ex = new javax.ejb.EJBException(
          "Transaction was rolled back: "
          + e.getMessage(), e);

      throw ex;
    }

    // Connections are shared per container within the transaction. The container is matched by
    // identity and its existing connection is returned, so each container gets at most one
    // connection here.
    if (connections != null)
    {
      for (int i = 0; i < connectionsLength; i++)
      {
        if (connections[i * 2] == resource)
        {
          return (DataSourceConnection) connections[i * 2 + 1];
        }
      }
    }

    debug("db connection to ", resource);

    DataSourceConnection dataSourceConnection;
    try
    {
      // A new connection is built for this transaction. An SQLException is logged and rethrown as
      // an EJBException, and nothing is stored.
      dataSourceConnection = ClassOptimizerFactory.getInstance().
          getDataSourceConnectionContainer(resource, (ApplicationServerTransaction) this);
    }
    catch (java.sql.SQLException sql)
    {
      log("Error allocating db connection", sql);
      javax.ejb.EJBException ex = new javax.ejb.EJBException(
          "Error allocating db connection: "
          + sql, sql);

      throw ex;

    }

    try
    {
      // Pending statements are flushed and the isolation mode is applied before the connection is
      // recorded, so a failure at this step leaves it out of the pair array.
      dataSourceConnection.flushStatements();
      // here the isolation mode has to be set if any
      dataSourceConnection.setIsolationModeIfAny();
    }
    catch (java.sql.SQLException ex)
    {
      javax.ejb.EJBException ejb =
          new javax.ejb.EJBException(
          "Error enlisting connection resource, SQLException : " + ex, ex);
      throw ejb;
    }

    if (connections == null)
    {
      connections = new Object[4]; // room for 2 connections for starters
    }

    // Grows when the pairs fill the array. With two pairs, 2*2 >= 4, so the array doubles to 8 and
    // the third pair goes at indexes 4 and 5.
    if ( (2 * connectionsLength) >= connections.length)
    {
      Object[] _tmpArr = connections;
      connections = new Object[ (_tmpArr.length * 2)];
      System.arraycopy(_tmpArr, 0, connections, 0, _tmpArr.length);
    }
    connections[connectionsLength * 2] = resource;
    connections[connectionsLength * 2 + 1] = dataSourceConnection;
    connectionsLength++;

    if (DEBUG)
      debug("getLocalConnection(container): end");

    return dataSourceConnection;
  }


  /**
   * Runs beforeCompletion on every stateful session bean. A failure marks the transaction
   * rollback-only, and the loop continues with the next bean.
   */
  private void invoke_sfsb_beforeCompletion()
  {

    for (int i = 0; i < sessionBeanCount; i++)
    {
      if (sessionBeans[i] instanceof StatefulSessionEJBObject)
      {
        StatefulSessionEJBObject sessionBean = (StatefulSessionEJBObject)
            sessionBeans[i];
        try
        {
          sessionBean.beforeCompletion();
        }
        catch (Throwable t)
        {
          addException(t);
          sessionBean.getMyHome().log(t);

          // Stop if this happen
          try
          {
            transaction.setRollbackOnly();
          }
          catch (javax.transaction.SystemException e)
          {
            addException(e);
          }
        }

      }
    }

  }


  /**
   * Invokes prepare on the entity beans participating in this transaction
   * that delay their updates until commit.
   */
  public boolean invokePrepareOnEntityBeans()
  {

    // Only entity beans that have caching on and delay updates until commit are prepared. Each
    // failure marks the transaction rollback-only and sets a rollback message, the loop keeps
    // going, and the result is false if any bean failed.
    boolean error = false;
    EntityEJBObject _entitybean = null;

    List _allEntityBeans = entityBeanCache.getAllbeans(false);

    for (int i = 0; i < _allEntityBeans.size(); i++)
    {
      _entitybean = (EntityEJBObject) _allEntityBeans.get(i);

      try
      {
        if (!_entitybean.isCachingOff())
        {
          if (_entitybean.getDelayUpdatesUntilCommit())
            _entitybean.prepare( (ApplicationServerTransaction) this);
        }
      }
      catch (Throwable t)
      {
        addException(t);
        try
        {
          transaction.setRollbackOnly();
        }
        catch (javax.transaction.SystemException e)
        {
          addException(e);
        }
        setRollbackMessage("Error preparing bean instance: " + t);
        error = true;
      }

    }

    return !error;

  }


  /**
   * Each removed entity is deleted after the transaction and then dropped from the entity cache,
   * even when the deletion threw.
   */
  private void handle_removed_entities()
  {
    if (removedEntities != null)
    {
      for (int i = 0; i < removedEntities.size(); i++)
      {
        EntityEJBObject ent = (EntityEJBObject) removedEntities.get(i);

        try
        {
          ent.removeAfterTransaction(threadState);
        }
        catch (Throwable t)
        {
          addException(t);
          log("Error when removing transactionally removed entity-bean", t);
        }
        if (DEBUG)
          debug("removed entity ", ent);
        entityBeanCache.removeInstance(ent);
      }
    }

  }


  /**
   * Called before completion when the transaction is to commit: runs the
   * stateful session beans' beforeCompletion, prepares the entity beans and
   * removes the transactionally removed entities.
   */
  protected void prepareComponentsSuccess()
  {
    if (DEBUG)
      debug("prepareComponentsSuccess(): begin");

    try
    {
      // Session callbacks run first because they may mark the transaction rollback-only. The
      // status is read afterwards, and a rollback mark, an unreadable status or a failed prepare
      // skips the deletion of removed entities.
      invoke_sfsb_beforeCompletion();

      int tx = -1;
      try
      {
        tx = transaction.getStatus();
      }
      catch (SystemException e1)
      {
        e1.printStackTrace();
        return;
      }

      if (tx == Status.STATUS_MARKED_ROLLBACK)
        return;

      // invoke prepare on the entity-beans
      boolean prepared = invokePrepareOnEntityBeans();
      if (!prepared)
        return;

      handle_removed_entities();

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // Statements are flushed on every exit, including the early returns above.
      flushStatements();

      if (DEBUG)
        debug("prepareComponentsSuccess(): end");
    }

  }


  /**
   * Rollback the new entitybeans which were inserted.
   */
  public void prepareComponentsRollback()
  {

    if (DEBUG)
      debug("prepareComponentsRollback(): begin");

    try
    {
      // Every created entity is deleted and all of its copies leave the entity cache. A failed
      // delete is logged, and the next entity is still handled.
      if (createdEntities != null)
      {
        for (int i = 0; i < createdEntities.size(); i++)
        {
          EntityEJBObject ent = (EntityEJBObject) createdEntities.get(i);

          try
          {
            ent.removeAfterTransaction(threadState);
          }
          catch (Throwable t)
          {
            addException(t);
            log(
                "Error when removing transactionally created entity-bean", t);
          }
          if (DEBUG)
          {
            debug("removed created entity ", ent);
          }

          entityBeanCache.removeAllInstances(ent.getContextID());

        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      flushStatements();

      if (DEBUG)
        debug("prepareComponentsRollback(): end");
    }

  }


  /**
   * Invokes the beforeCompletion callback for all participating
   * stateful session beans.
   */
  protected void callSessionBeforeCompletion()
  {
    if (DEBUG)
      debug("callSessionBeforeCompletion(): begin");

    // The flag makes this run at most once for the life of this object, since freeResources does
    // not clear it.
    if (!sessionBeforeCompletionCalled)
    {
      sessionBeforeCompletionCalled = true;

      for (int i = 0; i < sessionBeanCount; i++)
      {
        AbstractEJBObject bean = sessionBeans[i];
        if (bean instanceof StatefulSessionEJBObject)
        {
          try
          {
            ( (StatefulSessionEJBObject) bean).beforeCompletion();
          }
          catch (Throwable t)
          {
            addException(t);
            bean.getEJBHome_X().log(t);

            // Stop if this happen
            try
            {
              // A failure to mark the transaction rollback-only is ignored here, unlike in
              // invoke_sfsb_beforeCompletion.
              transaction.setRollbackOnly();
            }
            catch (SystemException e)
            {}
          }
        }
      }
    }

    if (DEBUG)
      debug("callSessionBeforeCompletion(): end");

  }


  /**
   * Flushes the pending statements of all connections enlisted in this
   * transaction.
   */
  protected synchronized void flushStatements()
  {
    // Flush failures are logged for each connection, and the remaining connections are still
    // flushed.
    if (connections != null)
    {
      for (int i = 0; i < connectionsLength; i++)
      {
        try
        {
          ( (DataSourceConnection) connections[i * 2 + 1]).flushStatements();
        }
        catch (java.sql.SQLException e)
        {
          log("Error closing statements after TX", e);
        }
      }
    }
  }


  /**
   * This method is called by the transaction support to indicate that
   * the transaction will shortly be commited.
   */
  public void beforeCompletion()
  {

    // The commit path is chosen unless the status is rolling back or marked rollback; if the
    // status cannot be read, the rollback path is taken.
    boolean do_prepareComponentsSuccess = true;
    try
    {
      do_prepareComponentsSuccess =
          (transaction.getStatus() != Status.STATUS_ROLLING_BACK &&
           transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK);
    }
    catch (SystemException e)
    {
      do_prepareComponentsSuccess = false;
    }

    if (do_prepareComponentsSuccess)
    {
      prepareComponentsSuccess();
    }
    else
    {

      prepareComponentsRollback();

    }
  }


  /**
   * Releases the transaction's resources once it has completed.
   */
  public synchronized void afterCompletion(int type)
  {

    // Runs for every completion status. The argument is not read, because freeResources takes the
    // status from the transaction itself.
    freeResources();
  }


  /**
   * Logs to the application of the calling thread's context container when there is one. That
   * container is read from the current ThreadState rather than the stored one, and any failure
   * there falls back to the global server log.
   */
  protected void log(String msg, Throwable t)
  {
    ThreadState ts = ThreadState.getCurrentState();
    try
    {
      if (ts.contextContainer != null && ts.contextContainer.getApplication() != null)
      {
        ts.contextContainer.getApplication().log(msg, t);
        return;
      }
    }
    catch (Throwable t1)
    {
      // no need to handle
    }
    logToGlobalServer(msg, t);
  }

  protected void logToGlobalServer(String msg, Throwable t)
  {
    ApplicationServer.instance.log(msg, t);
  }


  public void log(String message)
  {
  }


  protected void addException(Throwable t)
  {
  }

  protected void setRollbackMessage(String msg)
  {
  }

  /**
   * Prefixes the message with the current thread's state so that lines from different threads can
   * be told apart.
   */
  protected void debug(String msg)
  {
    System.out.println("Thr[" +
                       ThreadState.getCurrentState().toString() +
                       "]-ApplicationServerTransactionSynchronization." +
                       msg);
  }

  protected void debug(String msg, Object component)
  {
  }

  public ThreadState getThreadState()
  {
    return threadState;
  }

  // shared cache access
  EntityCacheManager _sharedCache = EntityCacheManager.instance();

  public void mergeChangesToCache()
  {
    System.out.println("!!!APSTS.mergeChangesToCache()!!");
    Thread.dumpStack();
  }

  public void prepareChangesToCache() throws CacheManagerException
  {
    System.out.println("!!!APSTS.prepareChangesToCache()!!");
    Thread.dumpStack();
  }


}
