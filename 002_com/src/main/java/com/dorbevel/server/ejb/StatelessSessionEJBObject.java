package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

/**
 * The one EJB object of a stateless session home. Each call borrows a pooled bean instance and
 * runs the bean method under the transaction attribute of the interface method.
 */
public abstract class StatelessSessionEJBObject extends AbstractEJBObject
{
  public StatelessSessionEJBHome home;

  public StatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    this.home = home;
    setMyHome(home);
    beanType = BEANTYPE_SESSION;
    isRemote = !home.__isLocal();
  }

  /**
   * Calls the bean method matching interfaceMethod on a pooled instance. Application exceptions
   * reach the caller unchanged; system exceptions discard the instance, roll the container's
   * transaction back and reach the caller as EJBException (local) or RemoteException (remote).
   */
  protected Object __invoke(Method interfaceMethod, Object[] args) throws Throwable
  {
    boolean local = !isRemote;
    int attribute = home.getBeanDescriptor().getTransactionType(interfaceMethod, false, local);
    TransactionManager tm = (TransactionManager)(Object)home.getTransactionManager();
    Transaction suspended = null;
    boolean began = false;
    switch (attribute)
    {
      case ApplicationServerTransaction.TX_REQUIRED:
        if (tm.getTransaction() == null)
        {
          tm.begin();
          began = true;
        }
        break;
      case ApplicationServerTransaction.TX_REQUIRES_NEW:
        suspended = tm.suspend();
        tm.begin();
        began = true;
        break;
      case ApplicationServerTransaction.TX_NOT_SUPPORTED:
        suspended = tm.suspend();
        break;
      case ApplicationServerTransaction.TX_MANDATORY:
        if (tm.getTransaction() == null)
        {
          if (local)
            throw new TransactionRequiredLocalException("Transaction required for " + interfaceMethod.getName());
          throw new TransactionRequiredException("Transaction required for " + interfaceMethod.getName());
        }
        break;
      case ApplicationServerTransaction.TX_NEVER:
        if (tm.getTransaction() != null)
        {
          if (local)
            throw new EJBException("Method " + interfaceMethod.getName() + " must not be called in a transaction");
          throw new RemoteException("Method " + interfaceMethod.getName() + " must not be called in a transaction");
        }
        break;
    }

    try
    {
      SessionBean bean = home.takeInstance();
      try
      {
        Method beanMethod = bean.getClass().getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
        Object result = beanMethod.invoke(bean, args);
        home.returnInstance(bean);
        return result;
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getTargetException();
        boolean system = t instanceof RuntimeException || t instanceof Error || t instanceof RemoteException;
        if (!system)
        {
          home.returnInstance(bean);
          throw t;
        }
        home.discardInstance(bean);
        home.log("Error in bean method " + interfaceMethod.getName(), t);
        if (began)
        {
          tm.rollback();
          began = false;
        }
        else if (tm.getTransaction() != null)
          tm.setRollbackOnly();
        if (local)
          throw t instanceof EJBException ? t : new EJBException(t.toString(), t instanceof Exception ? (Exception)t : null);
        throw t instanceof RemoteException ? t : new RemoteException(t.toString(), t);
      }
      catch (NoSuchMethodException e)
      {
        home.returnInstance(bean);
        throw new EJBException("Bean class has no method " + interfaceMethod);
      }
    }
    finally
    {
      if (began)
        tm.commit();
      if (suspended != null)
        tm.resume(suspended);
    }
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return home;
  }

  protected void startCallInit()
  {
  }

  protected boolean isRecursive()
  {
    return false;
  }

  /**
   * A stateless object holds no transactional state, so the end of a transaction leaves nothing
   * to do.
   */
  public void endTransaction(ThreadState currentState, boolean rollback)
  {
    transaction = null;
  }

  public void log(String message, Throwable t)
  {
    home.log(message, t);
  }

  public String toString()
  {
    return "stateless session " + home.getBindingPath();
  }
}
