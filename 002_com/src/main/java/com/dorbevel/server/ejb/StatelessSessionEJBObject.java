package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.SessionBean;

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
    // The object's view follows the home's.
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
    // Begins or suspends the transaction and makes the home the thread's container. end in the
    // finally block undoes both.
    TransactionDemarcation call = TransactionDemarcation.begin(home, interfaceMethod, local);
    Throwable failure = null;
    try
    {
      SessionBean bean = home.takeInstance();
      try
      {
        // Finds the public bean method with the interface method's name and parameter types.
        Method beanMethod = bean.getClass().getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
        Object result = beanMethod.invoke(bean, args);
        // The instance is returned here only after a normal result. The failure paths below decide
        // between pool and discard.
        home.returnInstance(bean);
        return result;
      }
      catch (InvocationTargetException e)
      {
        failure = e.getTargetException();
        // Application exceptions leave the instance fit for reuse and leave the transaction to
        // commit.
        if (!TransactionDemarcation.isSystemException(failure))
        {
          home.returnInstance(bean);
          throw failure;
        }
        // After a system exception the instance is discarded, not pooled.
        home.discardInstance(bean);
        home.log("Error in bean method " + interfaceMethod.getName(), failure);
        throw TransactionDemarcation.toClientException(failure, local);
      }
    }
    finally
    {
      // Rolls back, or marks for rollback, only on a system exception. A transaction begun for
      // this call still commits after an application exception.
      call.end(failure != null && TransactionDemarcation.isSystemException(failure));
    }
  }

  public com.dorbevel.server.ejb.deployment.BeanDescriptor getBeanDescriptor()
  {
    return home.getBeanDescriptor();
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
    // Only the reference to the transaction is dropped.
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
