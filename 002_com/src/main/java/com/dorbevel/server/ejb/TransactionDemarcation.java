package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

/**
 * The container's side of one call of a bean method: the transaction it begins, suspends or
 * requires according to the method's transaction attribute, ended after the call. During the call
 * the bean's home is the thread's component, whose java:comp/env the bean sees.
 */
public class TransactionDemarcation
{
  private final TransactionManager manager;
  /**
   * Holds the transaction suspended at begin, which end resumes. It is null when nothing was
   * suspended.
   */
  private Transaction suspended;
  /**
   * True only when this call began the transaction, so end commits or rolls back only its own.
   */
  private boolean began;
  private ThreadState state;
  private ContextContainer caller;

  private TransactionDemarcation(TransactionManager manager)
  {
    this.manager = manager;
  }

  public static TransactionDemarcation begin(AbstractEJBHome home, Method method, boolean local) throws Exception
  {
    TransactionManager manager = home.getTransactionManager();
    TransactionDemarcation call = new TransactionDemarcation(manager);
    // Any other attribute leaves the current transaction, or its absence, unchanged.
    switch (home.getBeanDescriptor().getTransactionType(method, false, local))
    {
      case ApplicationServerTransaction.TX_REQUIRED:
        // Joins the caller's transaction when one is active.
        if (manager.getTransaction() == null)
        {
          manager.begin();
          call.began = true;
        }
        break;
      case ApplicationServerTransaction.TX_REQUIRES_NEW:
        // suspend returns null when no transaction is active, and end then resumes nothing.
        call.suspended = manager.suspend();
        manager.begin();
        call.began = true;
        break;
      case ApplicationServerTransaction.TX_NOT_SUPPORTED:
        call.suspended = manager.suspend();
        break;
      case ApplicationServerTransaction.TX_MANDATORY:
        if (manager.getTransaction() == null)
        {
          // Local clients get the local exception type. Remote ones get
          // TransactionRequiredException, a RemoteException.
          if (local)
            throw new TransactionRequiredLocalException("Transaction required for " + method.getName());
          throw new TransactionRequiredException("Transaction required for " + method.getName());
        }
        break;
      case ApplicationServerTransaction.TX_NEVER:
        if (manager.getTransaction() != null)
        {
          if (local)
            throw new EJBException("Method " + method.getName() + " must not be called in a transaction");
          throw new RemoteException("Method " + method.getName() + " must not be called in a transaction");
        }
        break;
    }
    // The container is switched only after the transaction step succeeds, so a failure above
    // leaves the thread as it was.
    call.state = ThreadState.getCurrentState();
    call.caller = call.state.contextContainer;
    call.state.contextContainer = home;
    return call;
  }

  /**
   * Ends the call: a transaction begun for it commits, or rolls back after a system error; after
   * a system error a caller's transaction is marked for rollback. A suspended transaction is
   * resumed.
   */
  public void end(boolean systemError) throws Exception
  {
    try
    {
      // Only a transaction begun here is committed or rolled back. A caller's transaction is at
      // most marked rollback-only.
      if (began)
      {
        if (systemError)
          manager.rollback();
        else
          manager.commit();
      }
      else if (systemError && manager.getTransaction() != null)
        manager.setRollbackOnly();
    }
    finally
    {
      // Restored in finally, so the caller's container comes back even when commit or rollback
      // throws. Resuming afterwards brings back the suspended transaction once this call's own has
      // ended.
      state.contextContainer = caller;
      if (suspended != null)
        manager.resume(suspended);
    }
  }

  /**
   * Whether t is a system exception, which discards the instance and the transaction.
   */
  public static boolean isSystemException(Throwable t)
  {
    // Unchecked exceptions, errors and RemoteException count as system exceptions. Other checked
    // exceptions are application exceptions.
    return t instanceof RuntimeException || t instanceof Error || t instanceof RemoteException;
  }

  /**
   * A system exception as the client of the given view receives it.
   */
  public static Throwable toClientException(Throwable t, boolean local)
  {
    // Local clients get EJBException. An Error survives only in the message, as the cause must be
    // an Exception.
    if (local)
      return t instanceof EJBException ? t : new EJBException(t.toString(), t instanceof Exception ? (Exception)t : null);
    // Remote clients get a RemoteException with the original exception attached as its cause.
    return t instanceof RemoteException ? t : new RemoteException(t.toString(), t);
  }
}
