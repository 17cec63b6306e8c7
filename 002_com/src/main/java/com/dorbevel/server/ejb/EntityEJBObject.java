package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;

/**
 * Base of the EJB objects of entity beans: one object per entity, identified by its home and
 * primary key. The generated subclass stores state and removes the entity.
 */
public abstract class EntityEJBObject extends AbstractEJBObject
{
  public DorbevelEntityContext context;

  public EntityEJBObject()
  {
    beanType = BEANTYPE_ENTITY;
  }

  public EntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    this();
    this.context = context;
  }

  /**
   * Brings the state the bean now holds into the entity cache of its commit option.
   */
  protected void stateChanged(ApplicationServerTransaction transaction)
  {
    EntityBeanDescriptor descriptor = (EntityBeanDescriptor)getMyHome().getBeanDescriptor();
    // The cache is updated only when the commit option is cacheable, a cache exists, and the
    // context holds a bean instance.
    if (descriptor.commitOption.isCacheable() && descriptor.getCache() != null && context != null && context.getObject() != null)
    {
      try
      {
        descriptor.updateCache(getPrimaryKey_X(), context.getObject());
      }
      catch (RemoteException e)
      {
        // stateChanged declares no checked exceptions, so the failure is rethrown unchecked with
        // its message only.
        throw new EJBException(e.getMessage());
      }
    }
  }

  /**
   * Hands the bean instance back to the home's pool; destroy drops it instead.
   */
  protected void releaseContext(boolean destroy)
  {
    if (context != null)
      ((EntityEJBHome)getMyHome()).passivateAndRelease(context, destroy);
    // The context is cleared in every case. __begin and confirmAlive then treat this object as a
    // removed entity.
    context = null;
  }

  public void removeAfterTransaction(ThreadState state) throws Exception
  {
    releaseContext(true);
  }

  public void endTransaction(ThreadState state, boolean committed)
  {
    transaction = null;
    // After a rollback the instance is dropped instead of pooled. After a commit the context is
    // kept.
    if (!committed && context != null)
      releaseContext(true);
  }

  public long getCurrentTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * Sets the primary key of the entity this object stands for.
   */
  public abstract void setPK_X(Object primaryKey);

  public EntityContextID getContextID()
  {
    try
    {
      return new EntityContextID(getMyHome(), getPrimaryKey_X());
    }
    catch (RemoteException e)
    {
      throw new EJBException(e.getMessage());
    }
  }

  public boolean getDelayUpdatesUntilCommit()
  {
    return ((EntityBeanDescriptor)getMyHome().getBeanDescriptor()).getDelayUpdatesUntilCommit();
  }

  /**
   * Writes pending changes to the database before the transaction commits.
   */
  public void prepare(ApplicationServerTransaction transaction) throws Exception
  {
    saveState(transaction);
  }

  /**
   * Reads an object that the generated code stored serialized in a binary column.
   */
  public static Object deSerialize(AbstractEJBHome home, InputStream in) throws SQLException
  {
    if (in == null)
      return null;
    try
    {
      EJBInputStream stream = new EJBInputStream(in, home);
      try
      {
        return stream.readObject();
      }
      finally
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
      throw new SQLException("Error reading serialized field: " + e);
    }
    catch (ClassNotFoundException e)
    {
      throw new SQLException("Class of serialized field not found: " + e.getMessage());
    }
  }

  /**
   * Prepares a call of a business method by the generated wrapper: enters the call and begins
   * the method's transaction.
   */
  protected Object __begin(java.lang.reflect.Method method) throws Exception
  {
    boolean local = !isRemote;
    if (context == null)
    {
      if (local)
        throw new javax.ejb.NoSuchObjectLocalException("Entity was removed");
      throw new java.rmi.NoSuchObjectException("Entity was removed");
    }
    ThreadState state = ThreadState.getCurrentState();
    if (local)
      startCallLocal(state, getMyHome().getBeanDescriptor().getCallTimeout(), false);
    else
      startCall(state, getMyHome().getBeanDescriptor().getCallTimeout(), false);
    TransactionDemarcation call;
    try
    {
      call = TransactionDemarcation.begin(getMyHome(), method, local);
    }
    catch (Exception e)
    {
      // begin failed after the call was entered, so the call is ended here. From the next step on,
      // __end ends both the transaction and the call.
      endCall(false);
      throw e;
    }
    try
    {
      __activate();
    }
    catch (Exception e)
    {
      __end(call, e);
      throw e;
    }
    return call;
  }

  /**
   * Gives this object a bean instance holding the entity's current state before a call.
   */
  protected void __activate() throws Exception
  {
    // A null object means no bean instance is bound yet. A lazy context holds an instance whose
    // state has not been loaded.
    if (context.getObject() == null)
      reActivateNew();
    else if (context.isLazy())
    {
      loadState(transaction);
      // The lazy flag is cleared only after loadState succeeds, so a failed load is tried again on
      // the next call.
      context.setLazy(false);
    }
  }

  /**
   * Reads the entity's state into the bean instance.
   */
  public abstract void loadState(ApplicationServerTransaction transaction) throws Exception;

  /**
   * Writes the entity's state after a call that ran outside a transaction; within one it is
   * written when the transaction prepares.
   */
  protected void __store() throws Exception
  {
    if (transaction == null)
      saveState(null);
  }

  /**
   * Takes a bean instance from the home for this entity and loads its state.
   */
  protected abstract void reActivateNew() throws RemoteException;

  /**
   * Writes the bean's state to the database within transaction (null: outside one).
   */
  public abstract void saveState(ApplicationServerTransaction transaction) throws RemoteException;

  /**
   * Ends a call begun with __begin and returns what the client gets thrown, if anything.
   */
  protected Throwable __end(Object call, Throwable failure)
  {
    if (failure == null)
    {
      try
      {
        __store();
      }
      catch (Exception e)
      {
        // A failure to store replaces the successful outcome. An SQLException becomes an
        // EJBException that keeps it as the cause.
        failure = e instanceof java.sql.SQLException ? new EJBException("Database error: " + e.getMessage(), e) : e;
      }
    }
    // This flag decides how the transaction ends, and whether the failure is logged and converted
    // for the client.
    boolean system = failure != null && TransactionDemarcation.isSystemException(failure);
    try
    {
      ((TransactionDemarcation)call).end(system);
    }
    catch (Exception e)
    {
      // A failure from ending the transaction is reported only if the call had none, so the first
      // failure is the one that wins.
      if (failure == null)
        failure = e;
    }
    try
    {
      // A RemoteException from endCall is ignored, so the outcome already found is what gets
      // returned.
      endCall(false);
    }
    catch (RemoteException e)
    {
    }
    // A null failure means success. A failure that is not a system exception is returned as it is,
    // without logging.
    if (!system)
      return failure;
    log("Error in entity bean method", failure);
    return TransactionDemarcation.toClientException(failure, !isRemote);
  }

  public com.dorbevel.server.ejb.deployment.BeanDescriptor getBeanDescriptor()
  {
    return getMyHome().getBeanDescriptor();
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return getMyHome();
  }

  protected void startCallInit()
  {
  }

  protected boolean isRecursive()
  {
    return ((EntityBeanDescriptor)getMyHome().getBeanDescriptor()).isReentrant();
  }

  public void log(String message, Throwable t)
  {
    getMyHome().log(message, t);
  }
}
