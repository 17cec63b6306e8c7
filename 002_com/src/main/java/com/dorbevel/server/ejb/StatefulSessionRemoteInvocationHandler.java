/*
 * Client-side proxy handler for one stateful session, remembering its id and checksum so the
 * session can be looked up again. When the session has migrated or the connection fails, it gets a
 * fresh reference from the cluster and repeats the call.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.lang.reflect.Method;

public class StatefulSessionRemoteInvocationHandler
  extends EJBHomeRemoteInvocationHandler
{
  protected long   id;
  protected long   checksum;
  /**
   * Reset at the start of every invoke and set through setTransactionSucceeded. It lets recovery
   * treat a void call as already done.
   */
  protected boolean transactionSucceeded;

  public StatefulSessionRemoteInvocationHandler(RMIConnection connection, String bindingPath, long id, long checksum)
  {
    super(connection, bindingPath);
    this.id = id;
    this.checksum = checksum;
  }

  public Object invoke(Object object, Method method, Object[] arguments) throws Throwable
  {
    transactionSucceeded = false;

    try
    {
      return super.invoke(object, method, arguments);
    }

    catch (SessionMigratedException e)
    {
      // A migrated session goes through the inherited recovery path, wrapped as a connection
      // error.
      return handleRecovery(new RMIConnectionException("Migrated EJB session", 1),object, method, arguments);
    }

    catch (RMIConnectionException t)
    {
      System.out.println("Primary Server went down going to get a fresh object elsewhere in the cluster");

      // Other connection failures are retried once on a fresh object, and a second failure
      // propagates.
      return super.invoke(getFreshObject(), method, arguments);
    }
  }

  protected DorbevelRemote getFreshObject() throws Throwable
  {
    connection.getServer().shuffleConnections();
    SessionContainer container = (SessionContainer)super.getFreshObject();
    try
    {
      if ( container == null)
        return null;
      // Asks the session container for this id and checksum. A null container gives null.
      return (DorbevelRemote)container.getRemoteSession(id,checksum);
    }
    catch ( Throwable t )
    {
      throw t;
    }
  }

  public int hashCode()
  {
    return (int)id;
  }

  public void setTransactionSucceeded()
  {
    transactionSucceeded = true;
  }

  protected Object handlePostInitialRecovery(RMIConnectionException e, Object object, Method method, Object[] args) throws Throwable
  {
    // A void method whose transaction already succeeded returns null instead of failing.
    if ( transactionSucceeded && method.getReturnType() == Void.TYPE )
      return null;

    throw e;
  }
}
