package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import oracle.oc4j.admin.management.mbeans.EjbBase;

/**
 * Home of a stateless session bean. All clients share one EJB object; each call borrows a bean
 * instance from the pool held by the bean descriptor and gives it back afterwards. The generated
 * subclass creates the bean and wrapper instances.
 */
public abstract class StatelessSessionEJBHome extends AbstractEJBHome
{
  /**
   * Created on first use and shared by all clients.
   */
  private AbstractEJBObject singleton;

  /**
   * A new instance of the bean class.
   */
  protected abstract SessionBean createBean();

  /**
   * A new EJB object (wrapper) for this home.
   */
  protected abstract AbstractEJBObject createWrapper();

  /**
   * Synchronized so that concurrent first calls still get one wrapper.
   */
  public synchronized AbstractEJBObject getSingletonInstance()
  {
    if (singleton == null)
      singleton = createWrapper();
    return singleton;
  }

  /**
   * Takes a pooled instance, or creates one when the pool is empty and the max-instances limit
   * allows, else waits up to the call timeout for one to come back.
   */
  public SessionBean takeInstance() throws RemoteException
  {
    BeanDescriptor desc = getBeanDescriptor();
    long timeout = desc.getCallTimeout();
    long start = System.currentTimeMillis();
    synchronized (desc.__poolLock)
    {
      // A caller waits only when the pool is empty and active plus pooled instances have reached
      // max-instances. For example, max 10 with 10 active waits. A max of 0 or less means no
      // limit.
      while (desc.__pool.isEmpty() && desc.getMaxInstances() > 0
             && desc.__activeInstancesCount + desc.__poolCount >= desc.getMaxInstances())
      {
        // With a timeout of 5000 ms and 1200 ms gone, left is 3800. A timeout of 0 or less gives
        // left 0, and wait(0) waits until notified with no limit.
        long left = timeout <= 0 ? 0 : timeout - (System.currentTimeMillis() - start);
        if (timeout > 0 && left <= 0)
        {
          updateWaitingForInstanceExpiredEvent();
          throw new TimeoutExpiredException("timeout expired waiting for an instance");
        }
        incWaitingForInstance();
        try
        {
          // An interrupt only ends the wait early, and the loop checks the pool again.
          desc.__poolLock.wait(left);
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
          // Decremented in finally, so the waiting count stays right however wait returns.
          decWaitingForInstance();
        }
      }
      // The slot is counted as active before the lock is released. Other callers then see it while
      // newInstance runs outside the lock.
      incActiveInstancesCount();
      if (!desc.__pool.isEmpty())
      {
        decPoolCount();
        // Taken from the end, so the instance returned last is reused first.
        return (SessionBean)desc.__pool.remove(desc.__pool.size() - 1);
      }
    }
    // The instance is created outside the lock, so a slow ejbCreate does not hold up other
    // callers.
    try
    {
      return newInstance();
    }
    catch (RuntimeException e)
    {
      // Gives back the slot counted above when creation fails with a RuntimeException.
      releaseSlot();
      throw e;
    }
  }

  /**
   * Creates a bean and runs setSessionContext and ejbCreate on it, as the container does for a
   * new stateless instance.
   */
  protected SessionBean newInstance() throws RemoteException
  {
    SessionBean bean = createBean();
    // Stateless beans also get a StatefulSessionContext. Only the home and wrapper of this home's
    // own view are filled in.
    StatefulSessionContext context = new StatefulSessionContext();
    context.object = bean;
    if (__isLocal())
    {
      context.localHome = this;
      context.localWrapper = getSingletonInstance();
    }
    else
    {
      context.remoteHome = this;
      context.remoteWrapper = getSingletonInstance();
    }
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer old = state.contextContainer;
    try
    {
      // While setSessionContext runs, the thread's container is the SetContextContextContainer, so
      // the context can tell that phase apart. ejbCreate then runs with the home as container.
      state.contextContainer = setContextContextContainer;
      context.inSetContext = true;
      bean.setSessionContext(context);
      // If setSessionContext throws, this flag stays true, but the bean and its context are never
      // handed out.
      context.inSetContext = false;
      state.contextContainer = this;
      // Stateless beans have a no-argument ejbCreate. getMethod finds it only when it is public.
      Method create = bean.getClass().getMethod("ejbCreate", new Class[0]);
      create.invoke(bean, new Object[0]);
    }
    catch (InvocationTargetException e)
    {
      // The bean's exception becomes the cause when it is an Exception. An Error is named only in
      // the message.
      throw new EJBException("Error creating instance of " + beanName + ": " + e.getTargetException(),
                             e.getTargetException() instanceof Exception ? (Exception)e.getTargetException() : null);
    }
    catch (NoSuchMethodException e)
    {
      throw new EJBException("Stateless session bean " + beanName + " has no ejbCreate() method");
    }
    catch (IllegalAccessException e)
    {
      throw new EJBException("ejbCreate() of " + beanName + " is not accessible");
    }
    finally
    {
      // The caller's container is restored even when creation fails.
      state.contextContainer = old;
    }
    return bean;
  }

  /**
   * Puts the instance back into the pool and wakes one waiting caller.
   */
  public void returnInstance(SessionBean bean)
  {
    BeanDescriptor desc = getBeanDescriptor();
    synchronized (desc.__poolLock)
    {
      // The pool count rises and the active count falls under the same lock, so the total that
      // takeInstance checks stays the same.
      desc.__pool.add(bean);
      incPoolCount();
      decActiveInstancesCount();
      // notify wakes one waiter, because one returned instance serves one caller.
      desc.__poolLock.notify();
    }
  }

  /**
   * Drops an instance after a system exception; it is not reused and gets no ejbRemove.
   */
  public void discardInstance(SessionBean bean)
  {
    // The bean is not put back. Only its slot is freed, so a waiter may create a new instance.
    releaseSlot();
  }

  private void releaseSlot()
  {
    BeanDescriptor desc = getBeanDescriptor();
    synchronized (desc.__poolLock)
    {
      decActiveInstancesCount();
      desc.__poolLock.notify();
    }
  }

  /**
   * Removes pooled instances down to min-instances, or all of them when deep is set, calling
   * ejbRemove on each.
   */
  public void removeUnusedCache(boolean deep)
  {
    BeanDescriptor desc = getBeanDescriptor();
    // A home without a descriptor has no pool.
    if (desc == null)
      return;
    // deep removes every pooled instance. Otherwise min-instances are kept; for example, 5 pooled
    // with a minimum of 2 removes three.
    int keep = deep ? 0 : desc.getMinInstances();
    while (true)
    {
      SessionBean bean;
      synchronized (desc.__poolLock)
      {
        if (desc.__pool.size() <= keep)
          return;
        // One instance is taken per lock hold, and ejbRemove runs outside the lock so callers are
        // not held up.
        bean = (SessionBean)desc.__pool.remove(desc.__pool.size() - 1);
        decPoolCount();
      }
      try
      {
        bean.ejbRemove();
      }
      catch (Throwable t)
      {
        // A failing ejbRemove is logged and the loop goes on. The instance is already out of the
        // pool.
        log("Error removing pooled instance", t);
      }
    }
  }

  public boolean __isLocal()
  {
    return !isRemote;
  }

  /**
   * Stateless session beans publish no management bean of their own.
   */
  public EjbBase getMBean(String appName, String mbeanType, String moduleLocation)
  {
    return null;
  }
}
